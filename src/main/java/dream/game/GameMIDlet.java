/*
 * Ties the MIDlet lifecycle to one GameCanvas: the constructor builds it and stores the instance
 * statically, startApp shows it and starts the game, destroyApp clears the display and instance.
 */
package dream.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	public static GameMIDlet instance;
	private static GameCanvas view;
	private static Display display;

	public GameMIDlet() {
		instance = this;
		display = Display.getDisplay(this);
		view    = new GameCanvas(this,display);
	}

	public void startApp() {
		if(view != null ) {
			display.setCurrent(view);
			view.startGame();
		}
	}

	public void pauseApp() {
		notifyPaused();

	}
	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();

		instance = null;
	}
    

}
