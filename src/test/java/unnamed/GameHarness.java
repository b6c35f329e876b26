package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;

import BrineVan.AppContext;

/**
 * Starts the stand-in servers and the game the way the host does (MicroEmulator headless,
 * unnamed.GameMidlet), and drives it through the canvas' own key input. One game per test JVM.
 */
public class GameHarness {
	static Process qq, game;

	static void startServers(boolean withQq) throws Exception {
		int qqPort = freePort(), gamePort = freePort();
		if (withQq) {
			qq = stub("qq_server.py", qqPort);
		}
		game = stub("game_server.py", gamePort);
		System.setProperty("qq.server", "socket://127.0.0.1:" + qqPort);
		System.setProperty("game.server", "127.0.0.1:" + gamePort);
		System.setProperty("game.gateway", "http://127.0.0.1:" + gamePort + "/");
		Thread.sleep(700);
	}

	/** Starts both stand-ins and the game, and waits for the title menu. */
	static void start() throws Exception {
		startServers(true);
		launch();
		waitFor(() -> menu(4) != null && menu(4).dataId == 13568, 15000);
	}

	static void launch() {
		new Thread(() -> org.microemu.app.Headless.main(
				new String[] { "--appclassloader", "system", "unnamed.GameMidlet" })).start();
	}

	static Process stub(String name, int port) throws Exception {
		return new ProcessBuilder("python3", "stubs/" + name, "" + port).inheritIO()
				.directory(new File(System.getProperty("user.dir"))).start();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean waitFor(Check c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (c.ok()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Presses and releases a key on the game canvas, then lets a few frames run. */
	static void key(int keyCode) throws Exception {
		GameController.player.keyPressed(keyCode);
		GameController.player.keyReleased(keyCode);
		Thread.sleep(350);
	}

	/** Taps the game canvas at x, y, then lets a few frames run. */
	static void tap(int x, int y) throws Exception {
		GameController.player.pointerPressed(x, y);
		GameController.player.pointerReleased(x, y);
		Thread.sleep(400);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

	static Menu menu(int slot) {
		return Screen.layers[slot] instanceof Menu ? (Menu) Screen.layers[slot] : null;
	}

	/** The topmost menu. */
	static Menu top() {
		for (int i = Screen.layers.length - 1; i > 0; i--) {
			if (Screen.layers[i] instanceof Menu) {
				return (Menu) Screen.layers[i];
			}
		}
		return null;
	}

	/** Main menu row (0 包袱 … 6 辅助) from the map, then row sub of its submenu. */
	static void mainMenu(int row, int sub) throws Exception {
		key(FIRE);
		if (!waitFor(() -> menu(1) != null && menu(1).dataId == 8192, 3000)) {
			throw new AssertionError("no main menu");
		}
		for (int i = 0; i < row; i++) {
			key(RIGHT);
		}
		for (int i = 0; i < sub; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	static String label(Menu m, int row) {
		MenuItem it = (MenuItem) m.items.elementAt(row);
		return it.label != null ? it.label : it.lines[0];
	}

	static Displayable current() {
		return AppContext.display.getCurrent();
	}

	/** Chooses the command with this label on the current form, as its soft key would. */
	static void command(String label) throws Exception {
		Displayable d = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector v = (Vector) commands.invoke(d);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) listener.invoke(d)).commandAction(c, d);
				Thread.sleep(300);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Starts everything, logs in and closes the notices with 开始游戏: the hero on the map. */
	static void enterWorld() throws Exception {
		start();
		login();
		key(FIRE);
	}

	/** 登录游戏 on the title, OK on form 49; waits until the map is shown. */
	static void login() throws Exception {
		key(FIRE);
		if (!waitFor(() -> current() instanceof Form, 5000)) {
			throw new AssertionError("no login form");
		}
		command("确定");
		if (!waitFor(() -> Screen.layers[0] == GameController.gameInstance && current() == GameController.player, 15000)) {
			throw new AssertionError("no map");
		}
		Thread.sleep(500);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what the host printed meanwhile, once it contains text. */
	static String printed(Action a, String text) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			a.run();
			waitFor(() -> seen.toString("UTF-8").contains(text), 3000);
			return seen.toString("UTF-8");
		} finally {
			System.setOut(out);
		}
	}

	@AfterClass
	public static void stop() {
		if (qq != null) {
			qq.destroy();
		}
		if (game != null) {
			game.destroy();
		}
	}
}
