/*
 * Application entry point. The constructor does all the setup: it stores itself as instance,
 * builds a GameScreen on this MIDlet's Display, sets GameScreen.running, starts a thread running
 * the screen and shows it. startApp and pauseApp do nothing. quit, which destroyApp also calls,
 * clears the flag and instance and reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ZhengCheng extends MIDlet {
	public static ZhengCheng instance;

	public GameScreen screen;

	public ZhengCheng() {
		instance = this;
		screen = new GameScreen(Display.getDisplay(this));
		// Set before the thread starts, so the flag is already true when the thread begins.
		GameScreen.running = true;
		new Thread(screen).start();
		screen.showScreen();
	}
        // 覆盖MIDlet的方法，用于启动应用程序
	public void startApp() throws MIDletStateChangeException {
		
	}
        // 覆盖MIDlet的方法，用于暂停应用程序
	public void pauseApp() {
		
	}
        // 覆盖MIDlet的方法，用于销毁应用程序
	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		quit();
	}
        // 结束游戏并注销类
	public final void quit() {
		instance = null;
		GameScreen.running = false;
		notifyDestroyed();
	}
}
