/*
 * Entry point that stores itself statically so quit can call notifyDestroyed, shows the game
 * canvas, and loads all music when the class initializes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class nutty_kitchenMIDlet extends MIDlet {

	public static nutty_kitchenMIDlet instance;
	public static MusicPlayer musicPlayer = new MusicPlayer();
	
	public nutty_kitchenMIDlet() {
		instance = this;
		Display.getDisplay(instance).setCurrent(new KitchenCanvas());
	}

	public final void startApp() {}
	public final void pauseApp() {}
	public final void destroyApp(boolean unconditional) {}
	public static void quit() { instance.notifyDestroyed(); }
}
