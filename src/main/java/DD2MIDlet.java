/*
 * Holds the running MIDlet in a static field so exitApp can be called statically; startApp puts
 * the one GameCanvas built in the constructor on the Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DD2MIDlet extends MIDlet
{

	private GameCanvas gameCanvas = null;

	public static Display display;

	static DD2MIDlet instance;

	public DD2MIDlet()
	{
		instance = this;
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(display);
	}


	public void startApp()
	{
		display.setCurrent(gameCanvas);
	}


	public void pauseApp()
	{
	}


	public void destroyApp(boolean unconditional)
	{
		GameCanvas.active = false;
	}

	
	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

}
