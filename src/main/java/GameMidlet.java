/*
 * Entry point that creates one GameScreen the first time it starts, reuses it on later starts, and
 * shows it; on destroy it ends the game before telling the platform it has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	// --- QUẢN LÝ INSTANCE ---
	private static GameMidlet instance;
	private static Display display;

	private static GameScreen gameScreen;

	public GameMidlet() {
		// exitApp reaches destroyApp through this static reference.
		instance = this;
		display = Display.getDisplay(this);
	}

	public void startApp() throws MIDletStateChangeException {
		// Chỉ tạo gameScreen khi chưa có
		if (gameScreen == null) {
			gameScreen = new GameScreen();
		}
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (gameScreen != null) {
			// The game is ended before notifyDestroyed, while the MIDlet is still active.
			gameScreen.endGame();
		}
		notifyDestroyed();
	}

	// Thoát ứng dụng, bỏ qua mọi lỗi
	public static void exitApp() {
		try {
			instance.destroyApp(false);
		} catch (Exception e) {
		}
	}
}
