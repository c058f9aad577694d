import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Holds one stockGUI per window, refreshes them every 5 seconds and keeps them in save.sav. The
 * file has the browser number on the first line, then 8 lines per window: symbol, x, y, shares,
 * buy price, high alert, low alert, font size. Every writer below and the reader in the
 * constructor must keep this order.
 */
public class run extends Thread implements ActionListener
{
	public static LinkedList<stockGUI> list;

	private static Timer timer;
	private static Thread updater;// The update that runs now, if any
	public static int webBrowser = 2;
	
	public static void main(String[] args)
	{
		// Creates the run class
		new run();
	}

	public run()
	{

		URL myUrl = null;

		String saveMe;
		double[] location = new double[2];
		boolean firstRun = true;
		double[] shares = new double[2];
		
		list = new LinkedList<stockGUI>();

		// Each tick calls actionPerformed, which calls updateUI.
		timer = new Timer(5000, this);

		// Runs once the program closes
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{

				try
				{
					FileWriter fstream = new FileWriter("save.sav");// Creates a filewriter/reader

					BufferedWriter out = new BufferedWriter(fstream);// Creates buffered writer

					// The FileWriter above has already emptied save.sav, so an empty list leaves
					// an empty file.
					if (list.size() > 0)
					{

						out.write(webBrowser + "\n");
						for (int i = 0; i < list.size(); i++)
						{

							// Start writing
							out.write(list.get(i).getSymbol() + "\n");

							out.write(list.get(i).getX() + "\n");
							out.write(list.get(i).getY() + "\n");
							out.write(list.get(i).numBought.getText() + "\n");
							out.write(list.get(i).amountBought.getText() + "\n");
							out.write(list.get(i).getHighAlert() + "\n");
							out.write(list.get(i).getLowAlert() + "\n");
							out.write(list.get(i).getFontSize() + "\n");
						}
						
						// Close out
						System.out.println("Done writing");

						System.out.println("Closed file");
						out.close();

					}// End if statement

				} catch (IOException ioException)
				{
					JOptionPane
							.showMessageDialog(null,
									"Could not save to file. Your information was not saved.");
					System.err.println("IO Error: " + ioException.toString());

				}// End catch
				finally
				{
					System.out.println("Closing program...");
				}

			}// END runnable

		});// END shutdownhook

		try
		{
			FileInputStream fstream = new FileInputStream("save.sav");

			DataInputStream in = new DataInputStream(fstream);

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			
			
			// An empty file gives null here, and the defaults are used.
			saveMe = br.readLine();
			if(saveMe != null) webBrowser = Integer.parseInt(saveMe);
			
			int o = 0;
			// Each pass reads exactly 8 lines. A short or unparsable record throws and stops
			// loading, and the windows added before it are kept.
			while (saveMe != null)
			{
				saveMe = br.readLine();
				if (saveMe == null) continue;
				
				System.out.println(saveMe);
				// Symbol
				myUrl = new URL(
						"http://www.nasdaq.com/symbol/" + saveMe + "/real-time");

				// X Position
				saveMe = br.readLine();
				location[0] = Double.parseDouble(saveMe);
				// Y Position
				saveMe = br.readLine();
				location[1] = Double.parseDouble(saveMe);

				// Number of Shares Bought
				saveMe = br.readLine();
				// Empty share fields load as 0.
				shares[0] = saveMe.isEmpty() ? 0 : Double.parseDouble(saveMe);

				// Amount bought stock at
				saveMe = br.readLine();
				shares[1] = saveMe.isEmpty() ? 0 : Double.parseDouble(saveMe);

				// list.size() before the add is this window's index in list.
				list.add(new stockGUI(location, myUrl, list.size(), shares));

				// Sets the alerts
				list.get(o).setHighAlert(Double.parseDouble(br.readLine()));
				list.get(o).setLowAlert(Double.parseDouble(br.readLine()));

				// Sets the size of the font
				list.get(o).setFontSize(Integer.parseInt(br.readLine()));
				
				System.out.println("size: " + list.get(o).getFontSize());
				
				o++;

				firstRun = false;

			}// End while save.sav exists
		} // END TRY
		catch (IOException | NumberFormatException | NullPointerException e)
		{

			System.err
					.println("Can't read from save file, creating new save file and running default launch");

		}

		// The windows read before any bad line run on
		if (!firstRun)
		{
			// Every window takes the font size of the first one.
			run.updateFonts(list.get(0).getFontSize());
			timer.start();
		}

		// Launches default configuration
		if (firstRun)
		{
			JOptionPane.showMessageDialog(null,
					"Launching with default configuration");
			try
			{

				// Creates a new save file, dont worry if it already exists, we
				// already checked that

				new File("save.sav");

				// Creates a filewriter/reader
				new FileWriter("save.sav");

				myUrl = new URL(
						"http://www.nasdaq.com/symbol/msft/real-time");

				// The default window shows msft at 300,0 with no shares.
				location[0] = 300;
				location[1] = 0;
				shares[0] = 0;
				shares[1] = 0;

				stockGUI firstWindow = new stockGUI(location, myUrl, 0, shares);
				list.add(firstWindow);

				timer.start();

			} catch (MalformedURLException urlException)
			{
				JOptionPane.showMessageDialog(null,
						"Could not connect to the stocks site...");
				System.err.println("Please check the URL:"
						+ urlException.toString());
			} catch (IOException ioException)
			{
				JOptionPane
						.showMessageDialog(null,
								"Could not read connect to the internet\nPlease check your internet connection.");
				System.err.println("IO Error:: " + ioException.toString());

			}
		}// END IF

	}// END CONSTRUCTOR

	
	/**
	 * Writes even when list is empty. The finally always exits, and the shutdown hook then writes
	 * the file again.
	 */
	public static void quit()
	{
		//Saves all the shit
		try
		{
			FileWriter fstream = new FileWriter("save.sav");// Creates a filewriter/reader

			BufferedWriter out = new BufferedWriter(fstream);// Creates buffered writer

			
				// Write the browser type
				out.write(webBrowser + "\n");
				for (int i = 0; i < list.size(); i++)
				{

					// Start writing
					out.write(list.get(i).getSymbol() + "\n");

					out.write(list.get(i).getX() + "\n");
					out.write(list.get(i).getY() + "\n");
					out.write(list.get(i).numBought.getText() + "\n");
					out.write(list.get(i).amountBought.getText() + "\n");
					out.write(list.get(i).getHighAlert() + "\n");
					out.write(list.get(i).getLowAlert() + "\n");
					out.write(list.get(i).getFontSize() + "\n");
				}
				
				// Close out
				out.close();


		} catch (IOException ioException)
		{
			JOptionPane.showMessageDialog(null,"Could not save to file. Your information was not saved.");
			System.err.println("IO Error: " + ioException.toString());

		}// End catch
		finally
		{
			System.exit(0);
		}
		
	}
	public static void updateUI()
	{
		// One update at a time: a tick while the last one still runs is skipped
		if (updater != null && updater.isAlive())
			return;

		// Together with the restart below, the next tick comes 5 seconds after this update starts.
		timer.setDelay(5000);

		updater = new Thread(new Runnable()
		{

			public void run()
			{
				for (int i = 0; i < list.size(); i++)
				{

					Color green = new Color(1, 150, 0);

					// Loading screen
					list.get(i).loading.setVisible(true);
					
					// 8 slots, matching the indices search fills.
					String[] update = new String[8];
					update = WebSiteReader.search(update, list.get(i).getPassUrl());

				try	{			run.sleep(500);		
				 } 			catch (InterruptedException e) {System.err.println("Couldn't sleep" );e.printStackTrace();			}
					// A failed fetch waits another 1500 ms, on top of the 500 ms above.
					if (update[0] == null)
					{

						try
						{
							run.sleep(1500);						
						} 	catch (InterruptedException e)
						{ System.err.println("Couldn't sleep");e.printStackTrace();}

		
					}
					// Checks if there was a good connection
					if (update[0] != null)
					{
						//Changes the title of the jframe to the name of the stock
						list.get(i).mainWindow.setTitle(update[4]);
						
						// Updates values that can be seen by user
						list.get(i).currentPrice.setText(update[0]);
						list.get(i).change.setText(update[1]);
						list.get(i).percent.setText(update[2]);
						list.get(i).lastClose.setText(update[3]);
						list.get(i).name.setText(update[4]);
						list.get(i).volume.setText(update[5]);
						list.get(i).todayHigh.setText(update[6]);
						list.get(i).todayHigh.setForeground(green);
						list.get(i).todayLow.setText(update[7]);
						list.get(i).todayLow.setForeground(Color.RED);

						// Sets the symbol
						list.get(i).setSymbol(update[4]);

						// check if there is value for the shares bought and
						// prices bought
						if (list.get(i).amountBought.getText().equals("0")
								|| list.get(i).numBought.getText().equals("0")
								|| list.get(i).amountBought.getText().equals(".")
								|| list.get(i).amountBought.getText().equals("0.")
								|| list.get(i).amountBought.getText().equals("0.0")) {
							// Updates the gain/loss to hidden value
							list.get(i).updateGainLoss(0);
						
						}
						else 
						{
							if (list.get(i).amountBought.getText().length() != 0 && list.get(i).numBought.getText().length() !=  0)
							{
								
								// Updating the shares/buy
								// Updates the gain/loss to show the values

								list.get(i).updateGainLoss(1);

								
							}
							else
							{
							list.get(i).updateGainLoss(0);
							}
						}//end else

						// Update X and Y of the location of the window
						list.get(i).setX(list.get(i).mainWindow
								.getLocationOnScreen().getX());
						list.get(i).setY(list.get(i).mainWindow
								.getLocationOnScreen().getY());

						// Sets colors of text depending on if the stock is up
						// or down
						if (update[1].charAt(0) == '-')
						{
							list.get(i).change.setForeground(Color.RED);
							list.get(i).currentPrice.setForeground(Color.RED);
							list.get(i).percent.setForeground(Color.RED);

						} else
						{

							list.get(i).change.setForeground(green);
							list.get(i).currentPrice.setForeground(green);
							list.get(i).percent.setForeground(green);

						}

						list.get(i).loading.setVisible(false);
						
						// Check if stock has gone above/below alert price
						if (Double.parseDouble(list.get(i).currentPrice.getText()) >= list
								.get(i).getHighAlert()
								&& list.get(i).getHighAlert() != 0.0010)
							list.get(i).alertTriggered(0, list.get(i).mainWindow.getTitle(),
									list.get(i).getHighAlert());

						else if (Double.parseDouble(list.get(i).currentPrice.getText()) < list
								.get(i).getLowAlert()
								&& list.get(i).getLowAlert() != 0.0010)
							list.get(i).alertTriggered(1,list.get(i).mainWindow.getTitle(),
									list.get(i).getLowAlert());

					}// End if theres a good connection
					else
					{
						list.get(i).name.setText("Could not Update...");
						System.err.println("Error connecting to internet");

					}

				}// End for loop

			}// End run function

		});// End updating info thread
		updater.start();

		timer.restart();
		
	}// end updateUI method

	/**
	 * Unlike quit, this writes the window title in the symbol slot and the current on-screen
	 * position.
	 */
	public static void saveAlert()
	{

		try
		{
			FileWriter fstream = new FileWriter("save.sav");// Creates a filewriter/reader

			BufferedWriter out = new BufferedWriter(fstream);// Creates buffered writer

			// Write the browser type
			out.write(webBrowser + "\n");
			for (int i = 0; i < list.size(); i++)
			{

				// Start writing
				out.write(list.get(i).mainWindow.getTitle() + "\n");

				out.write(list.get(i).mainWindow.getLocationOnScreen().getX() + "\n");
				out.write(list.get(i).mainWindow.getLocationOnScreen().getY() + "\n");
				out.write(list.get(i).numBought.getText() + "\n");
				out.write(list.get(i).amountBought.getText() + "\n");
				out.write(list.get(i).getHighAlert() + "\n");
				out.write(list.get(i).getLowAlert() + "\n");
				out.write(list.get(i).getFontSize() + "\n");
			}
			
			// Close out
			out.close();

		} catch (IOException ioException)
		{
			JOptionPane.showMessageDialog(null,"Could not save to file. Your information was not saved.");
			System.err.println("IO Error: " + ioException.toString());

		}// End catch

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		updateUI();
		
	}
	

	//Changes the size of all the fonts
	public static void updateFonts(int size)
	{

		for ( int i = 0; i < list.size(); i++)
		{
			list.get(i).setFontSize(size);
			list.get(i).updateFonts();
			
		}
	}

		
}
