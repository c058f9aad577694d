/*
 * Drives the ticker end to end. A local HTTP server, started once, answers the quote requests.
 * Each test writes save.sav, starts run, picks menu items and answers dialogs as a user would,
 * then checks labels, colours, alerts and the saved file. run's static list and private timer are
 * shared across tests, so save.sav is deleted before each test, and the timer is stopped and every
 * window disposed after it. The program waits on the event thread while the test thread answers
 * its dialogs, so menu clicks are queued and not run directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The jobs of the ticker through run and stockGUI as the program joins them, with
// quotes from the nasdaq.com stand-in in stubs/, reached as the JVM's HTTP proxy
public class StockTickerTest
{
	private static final Path SAVE = Paths.get("save.sav");
	private static final Color GREEN = new Color(1, 150, 0);

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// Fields per line: symbol, last sale, previous close, today's high, today's low and
		// volume; the numbers the tests expect are worked from these.
		Files.write(Paths.get("quotes.txt"), ("MSFT 47.12 46.60 48.00 46.50 25123456\n"
				+ "AAPL 112.40 114.18 114.90 111.85 41876543\nGOOG 530.00 530.00 534.20 526.10 1543210\n").getBytes());
		// Binding port 0 takes a free port; the socket is closed again so that the quote server
		// can bind the same number.
		ServerSocket free = new ServerSocket(0);
		String port = "" + free.getLocalPort();
		free.close();
		QuoteServer.main(new String[] { port, "quotes.txt" });
		// The JVM's plain HTTP requests now go through the quote server, so the program's own URLs
		// need no change.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@Before
	public void noSaveFile() throws Exception
	{
		Files.deleteIfExists(SAVE);
	}

	@After
	public void closeWindows() throws Exception
	{
		// Stopping the timer keeps a later tick from updating the windows of the next test.
		timer().stop();
		for (Window window : Window.getWindows())
			window.dispose();
	}

	@Test
	public void defaultStartOpensMsftAndCreatesTheSaveFile() throws Exception
	{
		// run is built on its own thread because its constructor waits on the launch dialog, which
		// answer closes from here; join then waits for the start to finish.
		Thread program = new Thread(() -> new run());
		program.start();
		assertEquals("Launching with default configuration", answer(null));
		program.join();

		assertEquals(1, run.list.size());
		assertEquals("MSFT", run.list.get(0).getSymbol());
		assertPlace(300, 0, run.list.get(0));
		assertEquals(0, Files.size(SAVE));
		assertTrue(timer().isRunning());
	}

	@Test
	public void startFromSaveBringsBackEveryWindow() throws Exception
	{
		// After the first line each window takes eight lines: symbol, x, y, shares bought, bought
		// at, high alert, low alert and font size. So MSFT opens at 10, 20 with 5 shares at 40.5
		// and a high alert of 50.
		start("2\nMSFT\n10.0\n20.0\n5\n40.5\n50.0\n0.001\n16\nAAPL\n400.0\n300.0\n0\n0\n0.001\n100.0\n12\n");
		stockGUI msft = run.list.get(0), aapl = run.list.get(1);

		assertEquals(2, run.list.size());
		assertPlace(10, 20, msft);
		assertEquals("AAPL", aapl.mainWindow.getTitle());
		assertPlace(400, 300, aapl);
		assertEquals("5", msft.numBought.getText());
		assertEquals("40.5", msft.amountBought.getText());
		assertEquals(50.0, msft.getHighAlert(), 0);
		assertEquals(100.0, aapl.getLowAlert(), 0);
		// The first window's font size goes to every window
		assertEquals(16, aapl.name.getFont().getSize());
		assertTrue(timer().isRunning());

		// A save.sav cut short: the windows before the cut come back and run
		start("2\nMSFT\n10.0\n20.0\n5\n40.5\n50.0\n0.001\n16\nAAPL\n400.0\n");
		assertEquals(1, run.list.size());
		assertEquals(16, run.list.get(0).name.getFont().getSize());
		assertTrue(timer().isRunning());
	}

	@Test
	public void updateShowsQuotesUpInGreenDownInRed() throws Exception
	{
		// XYZQ is not in quotes.txt, so its window gets the failed-update text.
		start(save(window("MSFT", 0), window("AAPL", 300), window("GOOG", 600), window("XYZQ", 900)));
		// The timer fires again while the update still runs: no second update
		assertEquals(1, update(2));
		stockGUI msft = run.list.get(0), aapl = run.list.get(1);

		assertEquals("MSFT", msft.mainWindow.getTitle());
		// Worked from quotes.txt: 47.12 − 46.60 = +0.52 and 0.52 / 46.60 = 1.12%. For AAPL, 112.40
		// − 114.18 = −1.78, or −1.56%, and GOOG's equal prices give 0.00%. Volume comes before the
		// day's high and low because texts joins the labels in that order.
		assertEquals("MSFT 47.12 +0.52 +1.12% 46.60 25123456 48.00 46.50", texts(msft));
		assertEquals(GREEN, msft.currentPrice.getForeground());
		assertEquals(GREEN, msft.percent.getForeground());
		assertEquals(GREEN, msft.todayHigh.getForeground());
		assertEquals(Color.RED, msft.todayLow.getForeground());
		assertFalse(msft.loading.isVisible());

		assertEquals("AAPL 112.40 -1.78 -1.56% 114.18 41876543 114.90 111.85", texts(aapl));
		assertEquals(Color.RED, aapl.change.getForeground());
		assertEquals("0.00%", run.list.get(2).percent.getText());
		assertEquals("Could not Update...", run.list.get(3).name.getText());
	}

	@Test
	public void gainLossShowsOnceSharesAndPriceAreTyped() throws Exception
	{
		start(save(window("MSFT", 0)));
		stockGUI msft = run.list.get(0);
		// With both fields at 0 from window(), the update leaves the row hidden.
		update(1);
		assertFalse(msft.gainLoss.isVisible());

		msft.numBought.setText("10");
		msft.amountBought.setText("40");
		update(1);
		assertTrue(msft.gainLoss.isVisible());
		// (47.12 − 40) × 10 = 71.20 in green; with 50 paid, (47.12 − 50) × 10 = −28.80 in red.
		assertEquals("71.20", msft.gainLoss.getText());
		assertEquals(GREEN, msft.gainLoss.getForeground());

		msft.amountBought.setText("50");
		update(1);
		assertEquals("-28.80", msft.gainLoss.getText());
		assertEquals(Color.RED, msft.gainLoss.getForeground());

		// An empty shares field fails to parse, which hides the row.
		msft.numBought.setText("");
		update(1);
		assertFalse(msft.gainLoss.isVisible());
	}

	@Test
	public void highAlertIsToldOnceAndLowAlertIsKept() throws Exception
	{
		start(save(window("MSFT", 0)));
		stockGUI msft = run.list.get(0);
		choose(msft, "Set high alert");
		// A non-number brings a second dialog, whose message is read here, and the alert keeps its
		// no-alert value of 0.001.
		answer("abc");
		assertTrue(answer(null).contains("not a price"));
		assertEquals(0.001, msft.getHighAlert(), 0);

		choose(msft, "Set high alert");
		answer("45");
		choose(msft, "Set low alert");
		answer("40");
		// 47.12 is above 45, so one update tells the high alert and resets it; the low alert of 40
		// is below the price and stays.
		run.updateUI();
		assertEquals("MSFT went above your high alert of 45.0", answer(null));
		assertEquals(0.001, msft.getHighAlert(), 0);

		// start(null) reloads the file that saveAlert wrote, showing that both the reset high
		// alert and the kept low one were saved.
		start(null);
		msft = run.list.get(0);
		assertEquals(0.001, msft.getHighAlert(), 0);
		assertEquals(40.0, msft.getLowAlert(), 0);
		choose(msft, "Set low alert");
		answer("50");
		// A low alert of 50 is above 47.12, so the price counts as below it.
		run.updateUI();
		assertEquals("MSFT went below your low alert of 50.0", answer(null));
	}

	@Test
	public void fontSizeGoesToEveryWindowAndComesBack() throws Exception
	{
		start(save(window("MSFT", 0), window("AAPL", 300)));
		choose(run.list.get(0), "Font size");
		// The combo's value is set to the Integer 20, and the second window's change shows that
		// run applied the size to it too.
		answer(20);
		assertEquals(20, run.list.get(1).volume.getFont().getSize());

		// Closing saves, so the restart reads the size back from the file.
		close(run.list.get(0));
		start(null);
		assertEquals(20, run.list.get(1).getFontSize());
	}

	@Test
	public void addStockRefusesAnUnknownSymbolAndOpensAKnownOne() throws Exception
	{
		start(save(window("MSFT", 0)));
		choose(run.list.get(0), "Add stock");
		// XYZQ is not in quotes.txt, so it is refused and no window is added.
		answer("XYZQ");
		assertEquals("XYZQ is an unknown symbol.", answer(null));
		assertEquals(1, run.list.size());

		choose(run.list.get(0), "Add stock");
		// Lower case is accepted: the window's symbol comes from the URL path in upper case, and
		// one update fills its price.
		answer("aapl");
		update(1);
		assertEquals("112.40", run.list.get(1).currentPrice.getText());

		close(run.list.get(0));
		start(null);
		assertEquals("AAPL", run.list.get(1).getSymbol());
	}

	@Test
	public void closingAWindowSavesAllAndAnEmptyFieldDoesNotBreakTheNextStart() throws Exception
	{
		String save = save(window("MSFT", 0), window("AAPL", 300));
		start(save);
		run.list.get(0).numBought.setText("");
		close(run.list.get(1));
		// The first "\n0\n" in the text is MSFT's shares line, as the 0.0 lines do not match, so
		// the file must hold an empty line there.
		assertEquals(save.replaceFirst("\n0\n", "\n\n"), new String(Files.readAllBytes(SAVE)));

		start(null);
		assertEquals(2, run.list.size());
		// The empty line comes back as 0, and the start still finishes with the timer running.
		assertEquals("0", run.list.get(0).numBought.getText());
		assertTrue(timer().isRunning());
	}

	@Test
	public void anyOtherExitSavesThroughTheShutdownHook() throws Exception
	{
		String save = save(window("MSFT", 10));
		Files.write(SAVE, save.getBytes());
		// A separate JVM runs the program from the same class path, so its exit does not end the
		// tests.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				Paths.get(run.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), "run")
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
		// Lines are read until one starts with size:, and then the file is emptied. After the
		// destroyed process ends the file must be whole again, so it was written on the way out.
		while (!out.readLine().startsWith("size:"))
			;
		Files.write(SAVE, new byte[0]);
		program.destroy();
		program.waitFor();
		assertEquals(save, new String(Files.readAllBytes(SAVE)));
	}

	private static String window(String symbol, int x)
	{
		// One window: the symbol, x, y 0.0, shares and bought at 0, both alerts at 0.001 (no
		// alert) and font size 12.
		return symbol + "\n" + x + ".0\n0.0\n0\n0\n0.001\n0.001\n12\n";
	}

	private static String save(String... windows)
	{
		return "2\n" + String.join("", windows);
	}

	// Starts the program as main does, from the save.sav given (or the one there)
	private static void start(String save) throws Exception
	{
		// Null keeps the save.sav already there, such as one that a close wrote.
		if (save != null)
			Files.write(SAVE, save.getBytes());
		// list is null only before the first start; otherwise the previous timer is stopped so
		// that it no longer ticks.
		if (run.list != null)
			timer().stop();
		new run();
	}

	// The display may first report a new window at another place, so its place is waited for
	private static void assertPlace(int x, int y, stockGUI window) throws Exception
	{
		// Up to 50 checks 100 ms apart, about five seconds, before the final assertion reports the
		// place.
		for (int wait = 0; wait < 50 && !window.mainWindow.getLocation().equals(new Point(x, y)); wait++)
			Thread.sleep(100);
		assertEquals(new Point(x, y), window.mainWindow.getLocation());
	}

	private static Timer timer() throws Exception
	{
		// run keeps its timer in a private static field, which is read by reflection.
		Field timer = run.class.getDeclaredField("timer");
		timer.setAccessible(true);
		return (Timer) timer.get(null);
	}

	// Ticks of the timer, as it runs them; gives back how many updates of every window ran
	private static int update(int ticks) throws Exception
	{
		// Threads alive before the ticks are left out, so only threads started by these updates
		// are counted.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		for (int tick = 0; tick < ticks; tick++)
			run.updateUI();
		int updates = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
			{
				// Unnamed threads get names starting with Thread-; each is joined for up to 20
				// seconds so that its labels are filled before the test reads them.
				thread.join(20000);
				updates++;
			}
		return updates;
	}

	private static String texts(stockGUI window)
	{
		return String.join(" ", window.name.getText(), window.currentPrice.getText(), window.change.getText(),
				window.percent.getText(), window.lastClose.getText(), window.volume.getText(),
				window.todayHigh.getText(), window.todayLow.getText());
	}

	// The user picks an item of the window's menu
	private static void choose(stockGUI window, String item)
	{
		// Options is the only menu on the bar, at index 0.
		JMenu menu = window.mainWindow.getJMenuBar().getMenu(0);
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getText().equals(item))
			{
				JMenuItem chosen = menu.getItem(i);
				// The click is queued rather than run, so the test thread stays free to answer the
				// modal dialog that the action opens.
				SwingUtilities.invokeLater(() -> chosen.doClick());
			}
	}

	// Answers the dialog that the program shows (null: no input) and gives back its message
	private static String answer(Object input) throws Exception
	{
		// Polls up to 100 times, 100 ms apart, for a showing dialog.
		for (int wait = 0; wait < 100; wait++)
		{
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
				{
					// The option pane is the dialog's first content component.
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					SwingUtilities.invokeAndWait(() -> {
						if (input != null)
							pane.setInputValue(input);
						// Setting a value closes the dialog and ends the wait of the code that
						// showed it; any input is set first so that an input dialog returns it.
						pane.setValue(JOptionPane.OK_OPTION);
					});
					// Lets the action that showed the dialog finish
					SwingUtilities.invokeAndWait(() -> {});
					return pane.getMessage().toString();
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog shown");
	}

	// The user closes the window; the program's exit is stopped so that the test goes on
	private static void close(stockGUI window)
	{
		// Every exitVM permission check throws, so a System.exit reached from closing becomes a
		// SecurityException that is caught below; other permissions pass.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
				if (permission.getName().startsWith("exitVM"))
					throw new SecurityException("exit");
			}
		});
		try
		{
			// dispatchEvent runs the closing listener on this thread before it returns.
			window.mainWindow.dispatchEvent(new WindowEvent(window.mainWindow, WindowEvent.WINDOW_CLOSING));
			fail("the program did not exit");
		} catch (SecurityException exit)
		{
		} finally
		{
			// The manager is removed whatever happens, so later tests and exits are not blocked.
			System.setSecurityManager(null);
		}
	}
}
