/*
 * Builds and shows one window per stock: a two-column grid of captions and quote labels, two
 * editable fields for shares bought and price paid, and an Options menu. The labels and fields are
 * public so that run can fill them with quotes and read them back, and run calls updateGainLoss
 * and alertTriggered after a quote arrives. Menu choices go through actionPerformed, which either
 * changes this window's alerts and asks run to save, asks run to resize the fonts, or opens
 * another window beside this one. Closing the window hands over to run.quit.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// The window of one stock, filled by run.updateUI
public class stockGUI implements ActionListener
{
	public JFrame mainWindow;
	public JLabel loading, currentPrice, change, percent, lastClose, name, volume, todayHigh, todayLow;
	public JTextField numBought, amountBought;

	JLabel gainLoss;
	private JLabel gainLossCaption;
	private JPanel panel;
	private URL passUrl;
	private String symbol;
	/**
	 * The place given at construction and kept for saving; moving the window on screen does not
	 * change it, only setX and setY do.
	 */
	private double x, y;
	private double highAlert = 0.0010, lowAlert = 0.0010;// 0.0010 is "no alert"
	/**
	 * actionPerformed only passes a chosen size on to run, so this field changes through
	 * setFontSize.
	 */
	private int fontSize = 12;

	public stockGUI(double[] location, URL url, int index, double[] shares)
	{
		// The URL is kept for getPassUrl, and its path gives the symbol: /symbol/msft/real-time
		// splits into "", symbol, msft and real-time, so index 2 is msft and the title becomes
		// MSFT.
		passUrl = url;

		// The symbol is in the URL: .../symbol/<SYMBOL>/real-time
		symbol = url.getPath().split("/")[2].toUpperCase();
		x = location[0];
		y = location[1];

		name = new JLabel(symbol);
		loading = new JLabel("loading");
		currentPrice = new JLabel();
		change = new JLabel();
		percent = new JLabel();
		lastClose = new JLabel();
		volume = new JLabel();
		todayHigh = new JLabel();
		todayLow = new JLabel();
		// Saved amounts come back as text; number turns 5.0 into "5" and keeps 40.5 as "40.5".
		numBought = new JTextField(number(shares[0]), 6);
		amountBought = new JTextField(number(shares[1]), 6);
		gainLoss = new JLabel();

		// Zero rows means any number of rows in two columns, so each caption and value added in
		// turn fill one row, and the order of the adds below sets the layout.
		panel = new JPanel(new GridLayout(0, 2, 8, 2));
		panel.add(name);
		panel.add(loading);
		row("Price", currentPrice);
		row("Change", change);
		row("Change %", percent);
		row("Last close", lastClose);
		row("Volume", volume);
		row("Today's high", todayHigh);
		row("Today's low", todayLow);
		row("Shares bought", numBought);
		row("Bought at", amountBought);
		// Only this caption is kept, so that updateGainLoss can hide it together with its value;
		// the call with 0 hides the row because the price label is still empty.
		gainLossCaption = row("Gain/Loss", gainLoss);
		updateGainLoss(0);

		mainWindow = new JFrame(symbol);
		mainWindow.add(panel);

		// The user's controls
		JMenu menu = new JMenu("Options");
		menu.add("Set high alert").addActionListener(this);
		menu.add("Set low alert").addActionListener(this);
		menu.add("Font size").addActionListener(this);
		menu.add("Add stock").addActionListener(this);
		mainWindow.setJMenuBar(new JMenuBar());
		mainWindow.getJMenuBar().add(menu);

		// Closing the window saves everything and ends the program
		mainWindow.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				run.quit();
			}
		});

		// Fonts are set before pack and placement so that the window is sized for its text.
		updateFonts();
		mainWindow.setLocation((int) x, (int) y);
		mainWindow.setVisible(true);

	}// END CONSTRUCTOR

	/**
	 * Adds a caption and its value as one grid row and returns the caption label.
	 */
	private JLabel row(String caption, Component value)
	{
		JLabel label = new JLabel(caption);
		panel.add(label);
		panel.add(value);
		return label;
	}

	// Whole numbers without ".0", as run checks the fields for "0"
	private static String number(double value)
	{
		return value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
	}

	// 0 hides the gain/loss, 1 shows it at the current price
	public void updateGainLoss(int show)
	{
		try
		{
			// The gain is (price − bought at) × shares, e.g. (47.12 − 40) × 10 = 71.20; below zero
			// it shows red, otherwise green. An empty or non-numeric value in any of the three
			// hides the row, whatever show asked for.
			double gain = (Double.parseDouble(currentPrice.getText()) - Double.parseDouble(amountBought.getText()))
					* Double.parseDouble(numBought.getText());

			gainLoss.setText(String.format("%.2f", gain));
			gainLoss.setForeground(gain < 0 ? Color.RED : new Color(1, 150, 0));
		} catch (NumberFormatException numberException)
		{
			show = 0;// Not a number in the fields
		}
		gainLossCaption.setVisible(show == 1);
		gainLoss.setVisible(show == 1);
	}

	// Tells the user once: the alert goes back to "no alert"
	public void alertTriggered(int type, String title, double alertPrice)
	{
		// type 0 is the high alert and any other value the low one; the reset is saved at once so
		// the alert is not told again after a restart.
		if (type == 0)
			highAlert = 0.0010;
		else
			lowAlert = 0.0010;
		run.saveAlert();

		// Told on the event thread, so that the updates go on while the message is open
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(mainWindow, title + " went " + (type == 0 ? "above your high" : "below your low")
						+ " alert of " + alertPrice);
			}
		});
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();

		// Both alert items start with Set, and the item's text picks which alert changes; Cancel
		// gives null and changes nothing. Of the four menu items, Add stock is the one left for
		// the last branch.
		if (command.startsWith("Set"))
		{
			String answer = JOptionPane.showInputDialog(mainWindow, command + " at the price:");
			if (answer == null)
				return;
			try
			{
				if (command.equals("Set high alert"))
					highAlert = Double.parseDouble(answer);
				else
					lowAlert = Double.parseDouble(answer);
				// Saved only after a good parse, so a bad answer leaves both alerts and the file
				// as they were.
				run.saveAlert();
			} catch (NumberFormatException numberException)
			{
				JOptionPane.showMessageDialog(mainWindow, "\"" + answer + "\" is not a price. The alert was not changed.");
			}
		}
		else if (command.equals("Font size"))
		{
			// Offers the listed sizes with this window's size preselected; the answer is an
			// Integer, or null on cancel, and run applies it.
			Object size = JOptionPane.showInputDialog(mainWindow, "Font size:", command, JOptionPane.QUESTION_MESSAGE,
					null, new Integer[] { 10, 12, 14, 16, 18, 20, 24 }, fontSize);
			if (size != null)
				run.updateFonts((Integer) size);
		}
		else
			addStock();
	}

	// A new window for a symbol the user names, if the stocks site knows it
	private void addStock()
	{
		String answer = JOptionPane.showInputDialog(mainWindow, "Symbol of the stock to add:");
		if (answer == null)
			return;
		// A blank answer opens nothing, as a cancelled one does.
		answer = answer.trim();
		if (answer.isEmpty())
			return;
		try
		{
			// The symbol goes into the same path shape that the constructor reads back at index 2.
			URL url = new URL("http://www.nasdaq.com/symbol/" + answer + "/real-time");

			if (WebSiteReader.isValidStock(url))
			{
				// The new window sits just right of this one at the same height, starts with no
				// shares and takes the next index; run.updateFonts then gives it this window's
				// font size.
				run.list.add(new stockGUI(new double[] { x + mainWindow.getWidth(), y }, url, run.list.size(), new double[2]));
				run.updateFonts(fontSize);
			}
			else
				JOptionPane.showMessageDialog(mainWindow, answer.toUpperCase() + " is an unknown symbol.");
		} catch (MalformedURLException urlException)
		{
			JOptionPane.showMessageDialog(mainWindow, "Could not connect to the stocks site...");
		}
	}

	// Applies the window's font size to its text
	public void updateFonts()
	{
		// deriveFont keeps each component's font family and style and changes only the size; menu
		// items are not in the panel and keep theirs. pack then fits the window to the new text.
		for (Component component : panel.getComponents())
			component.setFont(component.getFont().deriveFont((float) fontSize));
		mainWindow.pack();
	}

	public URL getPassUrl()
	{
		return passUrl;
	}

	public String getSymbol()
	{
		return symbol;
	}

	public void setSymbol(String symbol)
	{
		this.symbol = symbol;
	}

	/**
	 * The stored place, not the window's current location.
	 */
	public double getX()
	{
		return x;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(double y)
	{
		this.y = y;
	}

	public double getHighAlert()
	{
		return highAlert;
	}

	public void setHighAlert(double highAlert)
	{
		this.highAlert = highAlert;
	}

	public double getLowAlert()
	{
		return lowAlert;
	}

	public void setLowAlert(double lowAlert)
	{
		this.lowAlert = lowAlert;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

}
