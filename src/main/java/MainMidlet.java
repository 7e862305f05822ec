/*
 * MIDlet entry point that either runs the main-app hooks or first shows a VservManager start
 * screen, depending on VservManager.startMainApp. Later it shows a closing screen after stopping
 * the game canvas.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	static MainMidlet midlet;
	public MonkeyGameCanvas gameCanvas;

	private static Display display;

	public void startMainApp() {

	}

	protected void startApp() {

		if (VservManager.startMainApp) {
			startMainApp();
		} else {
			// isStartInstanceRunning keeps repeated startApp calls from opening the start screen
			// more than once.
			if(isStartInstanceRunning){
				return;
			}
			isStartInstanceRunning=true;
			configHashTable = new Hashtable();
			configHashTable.put("appId", "YOUR_APP_ID");
			new VservManager(this, configHashTable).showAtStart();
		}
	}


	public void pauseMainApp() {

	}

	public void pauseApp() {
		if (!VservManager.startMainApp) {
			return;

		}
		pauseMainApp();
	}

	public void destroyMainApp(boolean uncond) {

	}

	public void destroyApp(boolean uncond) {
		destroyMainApp(uncond);
	}

	static Hashtable configHashTable;
	static boolean isStartInstanceRunning=false;

	/**
	 * display is assigned only here, so setScreen and showAdAtEnd need this method to run first.
	 */
	public void constructorMainApp() {
		midlet = this;
    	gameCanvas = new MonkeyGameCanvas(midlet);
    	display = Display.getDisplay(midlet);
    	display.setCurrent(gameCanvas);
	}

	/**
	 * The canvas thread is stopped and the app torn down before the midlet is handed to the end
	 * screen.
	 */
	public void showAdAtEnd() {
		gameCanvas.stopThread();
		display.setCurrent(null);
		midlet.destroyApp(true);
		// Config hashtable
		configHashTable = new Hashtable();
		configHashTable.put("appId", "YOUR_APP_ID");
		new VservManager(midlet,configHashTable).showAtEnd();
	}

	/**
	 * 
	 * @param d
	 *            the displayable to set for the application
	 */
	public static void setScreen(Displayable d) {
		display.setCurrent(d);
	}

}
