// Stand-in for nasdaq.com's real-time quote page, for running and testing the
// ticker where nasdaq.com can't be reached. It is not part of the program.
// Start: java stubs/QuoteServer.java <port> [quotes file, stubs/quotes.txt by default]
// The program reaches it as its HTTP proxy, the URL in run.java left as it is:
// java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> -jar target/stock-ticker.jar
// The quotes file is read at each request, one line a symbol:
// SYMBOL lastSale previousClose todaysHigh todaysLow volume

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class QuoteServer
{

	public static void main(String[] args) throws IOException
	{
		final String quotes = args.length > 1 ? args[1] : "stubs/quotes.txt";
		int port = Integer.parseInt(args[0]);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, quotes));
		server.start();
		System.out.println("Quote stand-in on port " + port + ", quotes from " + quotes);
	}

	// Answers /symbol/<SYMBOL>/real-time, asked in proxy form (absolute URL) or not
	private static void answer(HttpExchange exchange, String quotes) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		String symbol = path.length > 2 ? path[2].toUpperCase(Locale.ROOT) : "";
		String page = "<p>" + symbol + " is an unknown symbol.</p>\n";

		for (String line : Files.readAllLines(Paths.get(quotes)))
		{
			String[] quote = line.trim().split("\\s+");
			if (quote.length == 6 && quote[0].equalsIgnoreCase(symbol))
				page = quotePage(symbol, quote);
		}

		byte[] body = ("<html><body>\n" + page + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}// End answer

	// The quote in the lines WebSiteReader.search reads. Its % change block looks
	// for the value from where the net change block left off, so the % change tag
	// is longer than the net change one.
	private static String quotePage(String symbol, String[] quote)
	{
		double lastSale = Double.parseDouble(quote[1]);
		double previousClose = Double.parseDouble(quote[2]);
		double change = lastSale - previousClose;
		String netChange = String.format(Locale.ROOT, "%.2f", Math.abs(change));
		String percent = String.format(Locale.ROOT, "%.2f", Math.abs(change) / previousClose * 100);
		String arrow = "<span></span>";

		if (change < 0)
			arrow = "<img src=\"http://content.nasdaq.com/images/redArrowSmall_tp.gif\">";
		else if (change > 0)
			arrow = "<img src=\"http://content.nasdaq.com/images/greenArrowSmall_tp.gif\">";
		else
			netChange = "unch";

		return "<div class=\"genTable ndls\" style=\"width: 220px; margin-bottom:12px;\">\n"
				+ "<div class=\"ndls_label_qn\"><b>" + symbol + "'s Real-Time Quote</b></div>\n"
				+ "<div id=\"qwidget_LastSale\">" + quote[1] + "</div>\n"
				+ "<div id=\"qwidget_NetChange\">" + netChange + "</div>\n"
				+ arrow + "\n"
				+ "<div id=\"qwidget_PctChange\" class=\"qwidget_percent\">" + percent + "%</div>\n"
				+ "<div id=\"qwidget_TodaysHigh\">" + quote[3] + "</div>\n"
				+ "<div id=\"qwidget_TodaysLow\">" + quote[4] + "</div>\n"
				+ "<div id=\"qwidget_PreviousClose\">" + quote[2] + "</div>\n"
				+ "<div id=\"qwidget_Volume\">" + quote[5] + "</div>\n"
				+ "</div>\n";
	}// End quotePage

}
