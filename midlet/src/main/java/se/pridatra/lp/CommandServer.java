/*
 * Runs a background socket server that turns text commands into navigation actions. Each
 * connection is read either as a length-prefixed UTF-8 command, answered with a length-prefixed
 * UTF-8 reply, or as an HTTP GET whose cmd query value is run, with only a bare 200 header sent
 * back. executeCommand splits the command on semicolons, waits for a GPS position, and then
 * dispatches on the first number to show destinations, report the position, search or drive
 * screens. The static pendingCommand, pendingKey and activeRequest fields tie a type 1 command to
 * the answer its confirm popup gives in onCode, so a later repeat can replay the chosen key.
 */
package se.pridatra.lp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

import se.pridatra.lp.com.Listener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.AddressSearchForm;
import se.pridatra.lp.gui.ConfirmPopup;
import se.pridatra.lp.gui.DestinationScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.RouteSearchScreen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CompassBar;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.RouteItem;
import se.pridatra.lp.util.SeparatedTokenizer;

/**
 * Lazily created singleton whose thread starts in the constructor; it also acts as the listener
 * for the confirm popup that command 1 shows.
 */
public class CommandServer extends Thread implements Listener
{
	private ServerSocketConnection serverConnection = null;
	private boolean stopped = false;

	/**
	 * Read once, when run opens the server socket; changing it afterwards does not move a running
	 * server.
	 */
	public static int port = 13081;

	/**
	 * Last type 1 command string, kept so resendPending can run it again; reset clears it.
	 */
	private static String pendingCommand = null;
	/**
	 * GUI code the user chose in the confirm popup; zero means none, and while set a repeated type
	 * 1 command forwards it to view 7 instead of asking again.
	 */
	private static short pendingKey = 0;
	private static CommandServer instance = null;
	/**
	 * Destination awaiting the popup's answer; onCode forwards codes only while this is non-null.
	 */
	private static RouteItem activeRequest = null;

	public static CommandServer getInstance()
	{
		if (instance == null)
		{
			instance = new CommandServer();
		}

		return instance;
	}

	private CommandServer()
	{
		start();
	}

	public void run()
	{
		try
		{
			// If this fails, the thread logs the error and ends, so no command is ever served.
			serverConnection =
				(ServerSocketConnection)Connector.open("socket://:" + port);
		}
		catch (Throwable e)
		{
			Lightpilot.logError("Failed to start command server", e);
			return;
		}

		Lightpilot.log("Established command server on port " + port);

		// Connections are handled one at a time on this thread; any error is logged and the loop
		// goes on to accept the next client.
		while (!stopped)
		{
			try
			{
				SocketConnection socketConnection =
					(SocketConnection)serverConnection.acceptAndOpen();
				try
				{
					Lightpilot.log("CommandServer: accept");
					handleCommand(
						socketConnection.openDataInputStream(),
						socketConnection.openDataOutputStream());
				}
				finally
				{
					socketConnection.close();
				}
			}
			catch (Throwable e)
			{
				Lightpilot.logError("CommandServer error", e);
			}
		}
	}

	private void handleCommand(DataInputStream in, DataOutputStream out) throws IOException
	{
		try
		{
			// The first four bytes are a big-endian length, unless the client sent an HTTP
			// request, whose "GET " prefix reads as 0x47455420.
			int length = in.readInt();

			if (length == 0x47455420)	// GET
			{
				handleHttp(in, out);
			}
			else
			{
				String commandString = new String(readBytes(in, length), "UTF-8");

				Lightpilot.log(
						"[CommandServer.handleCommand]: commandString = " + commandString);

				// The reply mirrors the request framing: the UTF-8 bytes of the result, prefixed
				// by their count.
				byte[] outData = executeCommand(commandString).getBytes("UTF-8");
				out.writeInt(outData.length);
				out.write(outData);
			}
		}
		finally
		{
			// Both streams are closed even when handling fails; run closes the socket itself.
			in.close();
			if (out != null)
			{
				out.close();
			}
		}
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		// Negative lengths are rejected, while zero yields an empty array without reading.
		if (length < 0)
		{
			throw new IOException("Invalid command length: " + length);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The buffer is capped at 4096 bytes, so for example a length of 10000 needs at least
		// three reads, and more if read returns short counts.
		byte[] chunk = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// A stream that ends before length bytes arrive raises EOFException rather than
			// returning a partial command.
			if (n == -1)
			{
				throw new EOFException();
			}
			bytes.write(chunk, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	private void handleHttp(DataInputStream in, DataOutputStream out) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// headers counts consecutive CR or LF bytes, and four in a row (CRLF CRLF) end the header
		// block. Only the request line is kept, since data turns false at the first line break;
		// "GET " was already consumed as the length, so buf starts at the path.
		int headers = 0;
		boolean data = true;

		while (true)
		{
			int val = in.read();

			if (val == -1)
			{
				break;
			}
			else if (val == '\r' || val == '\n')
			{
				data = false;
				headers++;
				if (headers == 4)
				{
					// The 200 header is written before the command runs, and the command's result
					// is never sent back.
					out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));

					String url = new String(buf.toByteArray(), "UTF-8");
					int idx = url.indexOf("?cmd=");
					if (idx < 0)
					{
						idx = url.indexOf("&cmd=");
					}
					if (idx > 0)
					{
						// eq points at the "=" of "cmd=", and the value runs to the next space or
						// to an earlier "&". For example, "/?cmd=4%3B HTTP/1.0" gives idx 1, eq 5
						// and end 10, so "4%3B" is decoded and run.
						int eq = idx + 4;
						int end = url.indexOf(' ', eq);
						int amp = url.indexOf('&', eq);
						if (amp >= 0 && amp < end)
						{
							end = amp;
						}

						executeCommand(DrawUtil.urlDecode(url.substring(eq + 1, end)));
					}

					break;
				}
			}
			else
			{
				// Any other byte restarts the line-break count, so the single CRLF between two
				// headers never reaches four.
				headers = 0;
				if (data)
				{
					buf.write(val);
				}
			}
		}
	}

	/** 
	 * Clears the pending command and the active request.
	 */
	public static void reset()
	{
		pendingCommand = null;
		pendingKey = 0;
		activeRequest = null;
	}

	public static void resendPending()
	{
		// Replays the last type 1 command, which shows the destination again and, if a popup
		// answer was stored, applies that answer again.
		if (pendingCommand != null)
		{
			executeCommand(pendingCommand);
		}
	}

	public static String executeCommand(String commandString)
	{
		// Fields are separated by ";"; the first is the command number and the meaning of the rest
		// depends on it.
		SeparatedTokenizer tokenizer = new SeparatedTokenizer(commandString, ';');

		int command = tokenizer.nextInt();

		// "0" is returned for success, for commands with no payload and for unknown commands. "-1"
		// is returned for any exception, and commands 8 to 10 can also return "1" or "2".
		String result = "0";
		// Blocks the calling thread, polling every 200 ms, until a locator with a position exists;
		// an interrupt does not end the wait.
		while (Lightpilot.locator == null || Lightpilot.locator.position == null)
		{
			try
			{
				Thread.sleep(200L);
			}
			catch (InterruptedException e)
			{
				// IGNORE
			}
		}

		try
		{
			switch (command)
			{
				case 1:
				case 2:
				case 3:
					// The fields are x, y, title, url, links, description, country, city, street
					// and number. Empty fields count as absent, and absent coordinates become 0.
					String x = emptyToNull(tokenizer.nextToken());
					String y = emptyToNull(tokenizer.nextToken());
					int ix = x == null ? 0 : Integer.parseInt(x);
					int iy = y == null ? 0 : Integer.parseInt(y);
					String title = emptyToNull(tokenizer.nextToken());
					String url = emptyToNull(tokenizer.nextToken());
					String links = emptyToNull(tokenizer.nextToken());
					String description = emptyToNull(tokenizer.nextToken());
					String country = emptyToNull(tokenizer.nextToken());
					String city = emptyToNull(tokenizer.nextToken());
					String street = emptyToNull(tokenizer.nextToken());
					String number = emptyToNull(tokenizer.nextToken());

					// An absent title falls back to a fixed entry of the text table.
					if (title == null)
					{
						title = TextTable.texts[8];
					}

					Address address = null;
					if (country != null || city != null || street != null || number != null)
					{
						address = new Address();
						if (country != null)
						{
							// The country field is tried first as a code, then as a
							// case-insensitive name; if neither matches, the raw text is stored as
							// the code.
							Country station = Country.findByCode(country);

							// Else the country given by its name
							for (int i = 0; station == null && i < Country.listed.length; i++)
							{
								if (Country.listed[i] != null && Country.listed[i].name.equalsIgnoreCase(country))
								{
									station = Country.listed[i];
								}
							}

							if (station != null)
							{
								country = station.code;
							}
						}
						else
						{
							country = "";
						}

						address.countryCode = country;
						address.city = city == null ? "" : city;
						address.postalCode = street == null ? "" : street;
						address.street = number == null ? "" : number;
					}

					if (ix == 0 && iy == 0 && address != null)
					{
						// No coordinates given, use the address

						// The address form looks the address up; its result list or
						// details screen offers navigate, map and save.
						AddressSearchForm reScr = (AddressSearchForm)Lightpilot.getView(1);
						reScr.applyAddress(address);
						Lightpilot.navigateTo(1, true);
						reScr.onCode((short)18);
					}
					else
					{
						RouteItem item = new RouteItem(
								(byte)3, title, address, new GeoPoint(ix, iy));

						item.comment = description;
						item.url = url;
						item.hint = links;

						// Type 1 asks the user to confirm, type 2 sends code 3 to view 7 directly,
						// and type 3 only stores the point in favourites.
						if (command == 1)
						{
							// Stored so that resendPending can repeat this request.
							pendingCommand = commandString;

							DestinationScreen.showDestination(item, true);

							// If the user already answered an earlier popup, that answer is
							// applied again without a new dialog.
							if (pendingKey != 0)
							{
								Lightpilot.getView(7).onCode(pendingKey);
							}
							else
							{
								activeRequest = item;

								// This server is the popup's listener, so the chosen code arrives
								// in onCode.
								ConfirmPopup ms = new ConfirmPopup(TextTable.texts[162], title,
										TextTable.texts[150], TextTable.texts[151], getInstance(),
										(short)2, (short)140, (short)0, null);

								Lightpilot.showDialog(ms);
							}
						}
						else if (command == 2)
						{
							DestinationScreen.showDestination(item, true);
							Lightpilot.getView(7).onCode((short)3);
						}
						else if (command == 3)
						{
							FavouritesScreen fs = (FavouritesScreen)Lightpilot.getView(2);
							fs.addDestination(item);
						}
					}

					// Brings the current canvas to the front after the screen change.
					Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
					break;

				case 4:
					CompassBar pos = Lightpilot.locator.position;
					long now = System.currentTimeMillis();
					// Whole seconds since the fix timestamp, truncated.
					int age = (int)((now - pos.timestamp) / 1000L);

					// Degrees, speed and the screen angle 90 - bearing (0..359), as the reply always gave them
					StringBuffer sb = new StringBuffer();
					sb.append("0;").append(pos.latitude / 100000f).append(";").append(pos.longitude / 100000f).append(";");
					sb.append(pos.speed / 10).append(";");

					// Adding 450 keeps the value positive before the modulo: a bearing of 90 gives
					// 0, 0 gives 90, and 359 gives 91. The coordinates above are divided by
					// 100000, so 5933000 is written as 59.33, and speed uses integer division by
					// 10.
					sb.append((450 - pos.bearing) % 360).append(";");
					sb.append(0).append(";");
					sb.append(pos.precision).append(";");
					sb.append(pos.altitude).append(";");
					sb.append(pos.timestamp).append(";");
					sb.append(age);

					result = sb.toString();
					break;

				case 5:
					// Accepted and answered with "0" without doing anything.
					break;

				case 6:
					// Stops positioning only when the setting does not require it to stay on.
					if (!Settings.keepGpsOn)
					{
						Lightpilot.locator.stop();
					}
					break;

				case 7: //Update route entry screen
					Address aTo = new Address();
					// The fields are country code, city, postal code and street. Empty ones stay
					// null here, unlike commands 1 to 3, which store empty strings.
					aTo.countryCode = emptyToNull(tokenizer.nextToken());
					aTo.city = emptyToNull(tokenizer.nextToken());
					aTo.postalCode = emptyToNull(tokenizer.nextToken());
					aTo.street = emptyToNull(tokenizer.nextToken());

					AddressSearchForm routeScr = (AddressSearchForm)Lightpilot.getView(1);
					routeScr.applyAddress(aTo);

					Lightpilot.navigateTo(1, true);
					routeScr.onCode((short)18);

					Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
					break;

				case 8:
				case 9:
					String sKey = tokenizer.nextToken();
					String sFrom = tokenizer.nextToken();
					String sTo = tokenizer.nextToken();

					// The fields are country code, from and to. An unknown code replies "1", and a
					// country whose rank for this direction is zero replies "2" and sends no
					// request.
					Country station = Country.findByCode(sKey);

					if (station != null)
					{
						// Command 8 uses direction 0 and rankHigh, command 9 uses direction 1 and
						// rankLow; the request receives the to field before the from field.
						int direction = command == 8 ? 0 : 1;
						int stop = command == 8 ? station.rankHigh : station.rankLow;

						if (stop != 0)
						{
							ServerRequest request = ServerRequest.createYwpRequest(sKey, sTo, sFrom, null,
								direction, stop, Lightpilot.getView(15));
							Lightpilot.showRequest(TextTable.texts[270], request);
						}
						else
						{
							result = "2";
						}
					}
					else
					{
						result = "1";
					}

					Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
					break;

				case 10: //Get search categories
					// The reply is "0;count", then for each searchable category its code, name and
					// child count, followed by code and name for each searchable child, e.g.
					// "0;1;12;Food;2;121;Cafe;122;Bar". Counts come from countVisible, so they
					// match the entries written, and "1" means no categories are loaded.
					Vector cats = SearchCategory.searchableCategories;
					if (cats != null)
					{
						int visible = countVisible(cats);
						StringBuffer buf = new StringBuffer();
						buf.append("0;");
						buf.append(visible);

						for (int i = 0; i < cats.size(); i++)
						{
							SearchCategory category = (SearchCategory)cats.elementAt(i);

							if (category.isSearchable)
							{
								Vector children = category.subcategories;
								int childVisible = children == null ? 0 : countVisible(children);

								buf.append(";");
								buf.append(category.code);
								buf.append(";");
								buf.append(category.toString());
								buf.append(";");

								if (childVisible > 0)
								{
									buf.append(childVisible);
									for (int k = 0; k < children.size(); k++)
									{
										// The first subcategory entry is the "all" label, a String
										Object child = children.elementAt(k);
										if (child instanceof SearchCategory && ((SearchCategory)child).isSearchable)
										{
											buf.append(";");
											buf.append(((SearchCategory)child).code);
											buf.append(";");
											buf.append(child.toString());
										}
									}
								}
								else
								{
									buf.append(0);
								}
							}
						}

						result = buf.toString();
					}
					else
					{
						result = "1";
					}

					break;

				case 11: //Search
					// The fields are center x, center y, maximum results and text; the center
					// serves as both the query position and its target.
					int centerX = tokenizer.nextInt();
					int centerY = tokenizer.nextInt();
					int maxCount = tokenizer.nextInt();
					String text = emptyToNull(tokenizer.nextToken());

					GeoPoint center = new GeoPoint(centerX, centerY);

					SearchQuery query = new SearchQuery();
					query.count = maxCount;
					query.pattern = text;
					query.target = new RouteItem((byte)3, "", null, center);
					query.position = center;

					// The nearby form takes the reply: its place choices set as when it opens (#destName of a no-hit message)
					((RouteSearchScreen)Lightpilot.getView(9)).updateOptions(0, null);
					ServerRequest request = ServerRequest.createLocalSearchRequest(query,
						Lightpilot.getView(9));
					// View 9 is the request's listener and receives the results; this call returns
					// "0" without waiting for them.
					Lightpilot.showRequest(TextTable.texts[270], request);

					Lightpilot.instance.display.setCurrent(Lightpilot.currentCanvas());
					break;

				default:
					Lightpilot.log("CommandServer: Unknown command " + command);
					break;
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a malformed number, is logged and becomes "-1"; screen
			// changes already made stay in place.
			Lightpilot.logError("command", e);
			result = "-1";
		}

		return result;
	}

	/**
	 * Counts only entries that are searchable SearchCategory objects; other objects, such as the
	 * leading String label, are skipped.
	 */
	private static int countVisible(Vector cats)
	{
		int visible = 0;
		for (int i = 0; i < cats.size(); i++)
		{
			if (cats.elementAt(i) instanceof SearchCategory && ((SearchCategory)cats.elementAt(i)).isSearchable)
			{
				visible++;
			}
		}

		return visible;
	}

	/**
	 * Null and empty both become null, so callers test one case.
	 */
	private static String emptyToNull(String s)
	{
		return s == null || s.length() == 0 ? null : s;
	}

	public void onEvent(int status, int errorCode, Object data)
	{
	}

	/**
	 * Code 0 from the popup clears all pending state. Any other code is kept for replay and passed
	 * to view 7, but only while a destination awaits confirmation.
	 */
	public void onCode(short guiCommand)
	{
		if (guiCommand == 0)
		{
			reset();
		}
		else if (activeRequest != null)
		{
			pendingKey = guiCommand;
			Lightpilot.getView(7).onCode(guiCommand);
		}
	}

	public void onData(int status, Object data)
	{
	}
}
