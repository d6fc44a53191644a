/*
 * Drives the real game inside the MicroEmulator and checks it only through its fields. Each test
 * runs restart, which pauses any running Game, clears the statics that outlive a Midlet, starts a
 * new Midlet and waits until its Game has loaded and is the current screen. Tests then press keys
 * through the emulator's display and poll Game, Unit, Config and Resources with waitFor until the
 * expected state appears, and stop pauses the game afterwards. The score tests put an HTTP server
 * on loopback port 18003, and the tile test uses PngTileLoader without the game.
 */
package dalbelio.SilentStorm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import emu.Emu;
import scoreserver.ScoreServer;

public class GameTest
{
	Midlet	midlet;
	Game	game;

	@Before
	public void restart() throws Exception
	{
		Emu.setUp("org/microemu/device/default/device.xml");
		// restart is also called in the middle of a test, so a game may still be running here; it
		// is paused before Game.instance is cleared.
		if (Game.instance != null)
		{
			Game.instance.pause();
		}
		Game.instance = null;
		// These statics survive a new Midlet, so they are zeroed; the settings store is not, which
		// is what the save and sound tests rely on.
		Resources.score = Config.soundMode = GameData.firstSetting = 0;
		midlet = new Midlet();
		Emu.start(midlet);
		game = Game.getInstance();
		// Keys sent before this point could reach another screen or a game that has not finished
		// loading.
		waitFor(() -> game.loaded && Display.getDisplay(midlet).getCurrent() == game);
	}

	@After
	public void stop()
	{
		game.pause();
	}

	interface Condition
	{
		boolean holds();
	}

	static void waitFor(Condition condition) throws InterruptedException
	{
		// Polls at most 500 times at 20 ms, about ten seconds, then asserts the condition once
		// more, so a timeout fails the test.
		for (int i = 0; i < 500 && !condition.holds(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(condition.holds());
	}

	void keys(int... codes) throws InterruptedException
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		for (int code : codes)
		{
			// Each code gets a press and then a release, in the given order.
			display.keyPressed(code);
			display.keyReleased(code);
		}
	}

	static Player player()
	{
		try
		{
			// The player is a private static field, so reflection reads it; a missing field
			// becomes an AssertionError that fails the test.
			Field field = SoundPlayer.class.getDeclaredField("player");
			field.setAccessible(true);
			return (Player)field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	Unit unit(int i)
	{
		return (Unit)game.units.elementAt(i);
	}

	void place(int i, int x, int y)
	{
		unit(i).x = x;
		unit(i).y = y;
	}

	/** Leaves one enemy with 6 hit points next to the player's first unit and shoots it. */
	void win() throws InterruptedException
	{
		unit(4).stats[22] = unit(5).stats[22] = 0;
		unit(3).stats[22] = 6;
		place(3, 1, 13);
		keys(-5, -1, -5);
		// After the shot, the test waits until game.side is 2 and a banner is set, then requires
		// the victory banner.
		waitFor(() -> game.side == 2 && game.banner != -1);
		assertEquals(Game.T_VICTORY, game.banner);
	}

	@Test
	public void startsToItsMap()
	{
		// Both teams start with three units, and the map, images, font image and text table are
		// loaded, with T_NUMBER + 2 text entries.
		assertEquals(3, game.count(0));
		assertEquals(3, game.count(1));
		assertNotNull(Resources.tileMap);
		assertNotNull(Resources.images[37]);
		assertNotNull(Resources.images[1]);
		assertNotNull(Resources.fontImages[12]);
		assertEquals(Game.T_NUMBER + 2, Resources.textData.length);
	}

	@Test
	public void playerUnitMovesAndAttacks() throws Exception
	{
		keys(-5, -1, -1, -1, -5);
		waitFor(() -> unit(0).y == 11);
		// Unit 0 ends at y 11 with 700 action points; the attack below costs 400, as the wait for
		// 300 shows.
		assertEquals(700, unit(0).stats[23]);
		place(3, 1, 10);
		keys(-1, -5);
		waitFor(() -> unit(0).stats[23] == 300);
		assertTrue(unit(3).stats[22] < 30);
	}

	@Test
	public void aiUnitsMoveAndAttack() throws Exception
	{
		keys(-6);
		waitFor(() -> game.turn == 1);
		// After the AI turn, unit 5 has left (10, 1).
		assertFalse(unit(5).x == 10 && unit(5).y == 1);
		// Enemy unit 5 is put next to unit 0, so the next AI turn can hit it and bring it below 30
		// hit points.
		place(5, 8, 8);
		place(0, 8, 9);
		keys(-6);
		waitFor(() -> game.turn == 2);
		assertTrue(unit(0).stats[22] < 30);
	}

	@Test
	public void gameEndsWhenOneSideIsGoneAndTellsWhenNoServer() throws Exception
	{
		win();
		// Nothing listens on port 18003 in this test, so the score request ends with T_FAILED.
		waitFor(() -> game.message == Game.T_FAILED);
	}

	@Test
	public void scoreServerRankIsShown() throws Exception
	{
		HttpServer server = ScoreServer.start(18003);
		try
		{
			win();
			waitFor(() -> game.message == Game.T_LINE);
			assertEquals(1, game.request.result);
			byte[] line = Resources.textData[Game.T_LINE];
			// The rank reply is written into the end of the T_LINE text; its last four bytes are
			// compared with fixed values.
			assertArrayEquals(new byte[] { 34, 34, 35, 0 }, new byte[] { line[line.length - 4], line[line.length - 3], line[line.length - 2], line[line.length - 1] });
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void scoreReplyFieldsAreRead() throws Exception
	{
		// The reply sits in an array so the handler lambda sees the change made between the two
		// runs.
		String[] reply = { "OK|2" };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18003), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply[0].length());
			exchange.getResponseBody().write(reply[0].getBytes("ISO-8859-1"));
			exchange.close();
		});
		server.start();
		try
		{
			ScoreRequest request = new ScoreRequest(game);
			request.command = "5";
			// the rank field may end the reply
			request.run();
			assertEquals(2, request.result);
			// an empty rank field is a failure
			reply[0] = "OK||";
			request.run();
			assertEquals(1, request.result);
			assertEquals(2, request.state);
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void savedGameLoadsAfterRestart() throws Exception
	{
		// Ten ids are registered before saving; after the restart all ten come back in order, the
		// last being 10.
		for (int id = 1; id <= 10; id++)
		{
			game.addSavedId(id);
		}
		// Key 42 (Canvas.KEY_STAR) saves after the move; key 35 (KEY_POUND) below loads.
		keys(-5, -1, -1, -5, 42);
		waitFor(() -> game.message == Game.T_SAVED);
		restart();
		assertEquals(14, unit(0).y);
		// A unit is added to secondUnits before loading, so the check that it is empty afterwards
		// shows the load replaced the list.
		game.addNewUnit(game.secondUnits);
		keys(35);
		waitFor(() -> game.message == Game.T_LOADED);
		assertEquals(12, unit(0).y);
		assertEquals(800, unit(0).stats[23]);
		assertEquals(6, game.units.size());
		// the saved list was empty, and all ten ids come back
		assertEquals(0, game.secondUnits.size());
		assertEquals(10, game.savedIds.size());
		assertEquals(10, ((Integer)game.savedIds.lastElement()).intValue());
	}

	@Test
	public void soundSettingIsKept() throws Exception
	{
		waitFor(() -> player() != null && player().getState() == Player.STARTED);
		Player first = player();
		// Key 48 (KEY_NUM0) mutes; after the restart Config.soundMode is still 1 and the same key
		// sets it back to 0.
		keys(48);
		waitFor(() -> game.message == Game.T_SOUND_OFF);
		restart();
		// the new game's music closes the muted player
		waitFor(() -> first.getState() == Player.CLOSED);
		assertEquals(1, Config.soundMode);
		keys(48);
		waitFor(() -> Config.soundMode == 0);
	}

	@Test
	public void pauseAndResume() throws Exception
	{
		keys(-5, -1, -5);
		waitFor(() -> unit(0).y == 13);
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		// The loop thread gets up to two seconds to end after the pause.
		game.thread.join(2000);
		assertFalse(game.thread.isAlive());
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(game.thread.isAlive());
		assertEquals(13, unit(0).y);
		// a quick pause and resume leaves one loop
		Thread first = game.thread;
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertFalse(first.isAlive());
		assertTrue(game.thread.isAlive());
		// exit stops the loop
		keys(-7);
		game.thread.join(2000);
		assertFalse(game.thread.isAlive());
	}

	@Test
	public void tileRotatesClockwise()
	{
		PngTileLoader loader = new PngTileLoader();
		loader.loadSection("/ts1.jbg", 0, (byte)0);
		loader.loadSection("/ts1.pal", 0, (byte)1);
		loader.loadSection("/ts1.tsp", 0, (byte)2);
		Image plain = loader.toImage();
		loader.rotate(true);
		Image turned = loader.toImage();
		int w = plain.getWidth(), h = plain.getHeight();
		int[] before = new int[w * h], after = new int[w * h];
		plain.getRGB(before, 0, w, 0, 0, w, h);
		turned.getRGB(after, 0, h, 0, 0, h, w);
		// clockwise, the bottom left pixel goes to the top left
		for (int y = 0; y < w; y++)
		{
			for (int x = 0; x < h; x++)
			{
				assertEquals(before[(h - 1 - x) * w + y], after[y * h + x]);
			}
		}
	}
}
