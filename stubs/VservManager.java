// Stand-in for the ad SDK's VservManager (not served): it shows no ad. At start it hands on to
// the game, and at the end it lets the MIDlet finish.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    public static boolean startMainApp = false;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        MainMidlet main = (MainMidlet) midlet;
        main.constructorMainApp();
        startMainApp = true;
        main.startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
