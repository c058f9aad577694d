/*
 * Scrapes a stock quote page fetched from a URL, reading it line by line. search skips lines until
 * a marker div appears and then fills a caller-supplied array by slot: 0 last price, 1 signed
 * change, 2 signed percent change, 3 previous close, 4 name, 5 volume, 6 today's high, 7 today's
 * low. isValidStock reads a page and returns false if it finds either of two error phrases. Both
 * print read errors to stderr instead of throwing them.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WebSiteReader extends Thread
{

	/**
	 * Fills info in place and returns the same array, so info needs at least eight slots. Slots
	 * whose markers never appear keep their old values, and on an error the array is returned as
	 * filled so far.
	 */
	public static String[] search(String[] info, URL urlSent)
	{
		
		try
		{
			URLConnection urlConn = null;
			InputStreamReader inStream = null;
			BufferedReader buff = null;

			String nextLine, temp;
			urlConn = urlSent.openConnection();
			inStream = new InputStreamReader(urlConn.getInputStream());
			buff = new BufferedReader(inStream);
			int index = 0, index2 = 0;
			// up carries the sign for the percent change and is set by the change block earlier on
			// the page; there gates parsing until the table starts; unch marks an unchanged price.
			boolean up = true, there = false, unch = false;
			
			// Any non-null value lets the loop begin.
			nextLine = "aaa";
			while (nextLine != null)
			{

				nextLine = buff.readLine();
				if (nextLine == null) continue;

				// Once set, there stays true, so every later line is scanned.
				if(nextLine.contains("<div class=\"genTable ndls\" style=\"width: 220px; margin-bottom:12px;\">"))
					there = true;
				if(!there) continue;
				

				if (nextLine.contains(">-<"))
					up = false;

				// Name of the stock
				if(nextLine.contains("<div class=\"ndls_label_qn\"><b>"))
				{
					
					// The name is the text between "<b>" and the first "'s", so "<b>Acme's" gives
					// "Acme".
					index2 = nextLine.indexOf("'s");
					index = nextLine.indexOf("<b>") + 3;
					info[4] = nextLine.substring(index, index2);
				}

				// Last price
				if (nextLine.contains("_LastSale"))
				{
					// Takes the text between the first '>' and the next '<', so a line ending in
					// ">12.34</span>" gives "12.34".
					index = nextLine.indexOf('>') + 1;
					index2 = nextLine.indexOf('<', index);
					info[0] = nextLine.substring(index, index2);
				}

				// Change
				if (nextLine.contains("_NetChange"))
				{
					index = nextLine.indexOf('>') + 1;
					index2 = nextLine.indexOf('<', index);
					
					temp = nextLine.substring(index, index2);
					if(temp.equals("unch"))unch = true;

					// The arrow image is on the line after the change, so one more line is read;
					// the checks below then test that new line.
					nextLine = buff.readLine();

					if (nextLine
							.contains("http://content.nasdaq.com/images/redArrowSmall_tp.gif")) // If
																									// price
																									// is
																									// going
																									// down
					{
						info[1] = "-" + temp;
						up = false;
					} else
					{
						info[1] = "+" + temp;
						up = true;
					}

				}
				// % Change
				if (nextLine.contains("_PctChange") && !unch)
				{
					index = nextLine.indexOf('>', index) + 1;
					// The -1 drops the character just before the closing '<', and a '%' is
					// appended below.
					index2 = nextLine.indexOf('<', index) - 1;
					temp = nextLine.substring(index, index2);

					if (!up)
						info[2] = "-" + temp + "%";
					else
						info[2] = "+" + temp + "%";

				}
				// Once unch is set, every later line resets info[2].
				if(unch) info[2] = "0.00%";

				// Today's High, with Today's Low on the following line
				if (nextLine.contains("_TodaysHigh"))
				{
					index = nextLine.indexOf("_TodaysHigh") + 1;
					index = nextLine.indexOf('>', index) + 1;
					index2 = nextLine.indexOf('<', index);
					info[6] = nextLine.substring(index, index2);

					// Today's low is expected on the line right after the high.
					nextLine = buff.readLine();

					index = nextLine.indexOf("_TodaysLow");
					index = nextLine.indexOf('>', index) + 1;
					index2 = nextLine.indexOf('<', index);
					info[7] = nextLine.substring(index, index2);

				}

				// Previous Close
				if (nextLine.contains("_PreviousClose"))
				{
					index = nextLine.indexOf("_PreviousClose");
					index = nextLine.indexOf('>', index) + 1;
					index2 = nextLine.indexOf('<', index);
					info[3] = nextLine.substring(index, index2);
				}
				
				//Volume
				if(nextLine.contains("_Volume"))
				{
					index = nextLine.indexOf("_Volume");
					index = nextLine.indexOf('>', index) + 1;
					index2 = nextLine.indexOf('<', index);
					info[5] = nextLine.substring(index, index2);
				}
			}

		} catch (MalformedURLException urlException)
		{
			System.err.println("Please check the URL:"
					+ urlException.toString());
		
		} catch (IOException ioException)
		{
			System.err.println("Can't read  from the Internet: "
					+ ioException.toString());
			
		}
		 
		return info;
	}

	/**
	 * Reads the whole page and returns true only if neither error phrase appears and reading
	 * succeeds.
	 */
	public static boolean isValidStock(URL sent)
	{
		String nextLine = "";
		URLConnection urlConn = null;
		InputStreamReader inStream = null;
		BufferedReader buff = null;
		
		try
		{
			urlConn = sent.openConnection();
			inStream = new InputStreamReader(urlConn.getInputStream());
			buff = new BufferedReader(inStream);
 
			while (nextLine != null)
			{
				nextLine = buff.readLine();
	
				if (nextLine == null) continue;
				
				// Checking whether or not it is a valid stock
				if(nextLine.contains("is an unknown symbol.")) return false;
				
				if(nextLine.contains("Please check the URL for proper spelling or try one of the options below:")) return false;
				
				
			}//end while loop
			
			
		
		}//end try
		catch (MalformedURLException urlException)
		{
			System.err.println("Please check the URL:"
					+ urlException.toString());
			// A failed connection counts as an invalid symbol.
			return false;
		
		} catch (IOException ioException)
		{
			System.err.println("Can't read  from the Internet: "
					+ ioException.toString());
			return false;
			
		}
		
		return true;
	}
	
}
