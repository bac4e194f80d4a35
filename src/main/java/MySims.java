/*
 * Runs the MIDlet lifecycle: the first startApp builds one GameCanvas2, shows it and runs it on
 * its own thread; pausing calls hideNotify, and exit saves if chapters exist.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MySims extends MIDlet
{

	public static Display display;
	public static GameCanvas2 game;
	public Thread thread;
	public boolean started;

	public final void startApp()
	{
		// startApp runs again on each resume, so this flag stops a second canvas and thread from
		// being created.
		if (started)
		{
			game.showNotify();
			return;
		}

		game = new GameCanvas2(this);
		display = Display.getDisplay(this);

		started = true;

		display.setCurrent(game);

		thread = new Thread(game);
		thread.start();
	}

	public final void pauseApp()
	{
		game.hideNotify();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (game.chapters != null)
			game.saveGame();
	}

	public static void releaseGame()
	{
		if (game != null)
		{
			game.ready = false;
			
			if (game.chapters != null)
				game.saveGame();

			game = null;
		}
	}
}
