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

import se.pridatra.lp.com.CommListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsManager;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.MenuScreen;
import se.pridatra.lp.gui.RouteEntryScreen;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.SeparatedTokenizer;
import se.pridatra.lp.util.Station;
import se.pridatra.lp.util.Tile;
import se.pridatra.lp.util.TrackedRoute;

public class CommandServer extends Thread implements CommListener
{
	private ServerSocketConnection serverConnection = null;
	private boolean stopped = false;

	public static int port = 13081;

	private static String pendingCommand = null;
	private static short pendingKey = 0;
	private static CommandServer instance = null;
	private static MapItem activeRequest = null;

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
			serverConnection =
				(ServerSocketConnection)Connector.open("socket://:" + port);
		}
		catch (Throwable e)
		{
			Lightpilot.logError("Failed to start command server", e);
			return;
		}

		Lightpilot.log("Established command server on port " + port);

		while (!stopped)
		{
			try
			{
				SocketConnection socketConnection =
					(SocketConnection)serverConnection.acceptAndOpen();
				Lightpilot.log("CommandServer: accept");
				handleCommand(
					socketConnection.openDataInputStream(),
					socketConnection.openDataOutputStream());
				socketConnection.close();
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

				byte[] outData = executeCommand(commandString).getBytes("UTF-8");
				out.writeInt(outData.length);
				out.write(outData);
			}
		}
		finally
		{
			in.close();
			if (out != null)
			{
				out.close();
			}
		}
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		if (length < 0)
		{
			throw new IOException("Invalid command length: " + length);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(length, 4096)];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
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
		byte[] buf = new byte[4096];
		int pos = 0;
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
					out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));

					String url = new String(buf, 0, pos, "UTF-8");
					int idx = url.indexOf("cmd");
					if (idx > 0)
					{
						int eq = url.indexOf('=');
						int end = url.indexOf(' ', eq);

						executeCommand(DrawUtil.urlDecode(url.substring(eq + 1, end)));
					}

					break;
				}
			}
			else
			{
				headers = 0;
				if (data)
				{
					buf[pos++] = (byte)val;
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
		if (pendingCommand != null)
		{
			executeCommand(pendingCommand);
		}
	}

	public static String executeCommand(String commandString)
	{
		SeparatedTokenizer tokenizer = new SeparatedTokenizer(commandString, ';');

		int command = tokenizer.nextInt();

		String result = "0";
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
							Station station = Station.findByKey(country);

							if (station == null)
							{
								station = Station.findByLabel(country);
							}

							if (station != null)
							{
								country = station.key;
							}
						}
						else
						{
							country = "";
						}

						address.countryCode = country;
						address.title = city == null ? "" : city;
						address.type = street == null ? "" : street;
						address.firstName = number == null ? "" : number;
					}

					if (ix == 0 && iy == 0 && address != null)
					{
						// No coordinates given, use the address

						MapItem destination = new MapItem((byte)3,
							title, address, null);
						destination.description = description;
						destination.url = url;
						destination.links = links;

						RouteEntryScreen reScr = (RouteEntryScreen)Lightpilot.getScreen(1);
						RouteEntryScreen.open(0, address);

						if (command == 1)
						{
							reScr.requestRoute(destination, 1);
						}
						else if (command == 2)
						{
							reScr.requestRoute(destination, 2);
						}
						else if (command == 3)
						{
							reScr.requestRoute(destination, 3);
						}
					}
					else
					{
						MapItem item = new MapItem(
								(byte)3, title, address, new GeoPoint(ix, iy));

						item.description = description;
						item.url = url;
						item.links = links;

						if (command == 1)
						{
							pendingCommand = commandString;

							ItemDetailScreen.showSingleItemAt(item, true, 0, 0);

							if (pendingKey != 0)
							{
								item.runAction(pendingKey, null);
							}
							else
							{
								activeRequest = item;

								Vector options = new Vector();
								options.addElement(new MenuCommand(TextTable.texts[150], (short)2));
								options.addElement(new MenuCommand(TextTable.texts[151], (short)140));
								MenuScreen ms = new MenuScreen(getInstance(),
										TextTable.texts[162], options, 0, false);

								Lightpilot.setScreen(ms);
							}
						}
						else if (command == 2)
						{
							ItemDetailScreen.showSingleItemAt(item, true, 0, 0);
							item.runAction((short)3, null);
						}
						else if (command == 3)
						{
							FavouritesScreen fs = (FavouritesScreen)Lightpilot.getScreen(2);
							fs.addDestination(item);
						}
					}

					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					break;

				case 4:
					GpsPosition pos = Lightpilot.locator.position;
					long now = System.currentTimeMillis();
					int age = (int)((now - pos.timestamp) / 1000L);

					StringBuffer sb = new StringBuffer();
					sb.append("0;").append(pos.latitude).append(";").append(pos.longitude).append(";");
					sb.append(pos.satellites / 10).append(";");

					sb.append(pos.getScreenAngle()).append(";");
					sb.append(0).append(";");
					sb.append(pos.age).append(";");
					sb.append(pos.altitude).append(";");
					sb.append(pos.timestamp).append(";");
					sb.append(age);

					result = sb.toString();
					break;

				case 5:
					break;

				case 6:
					if (!Settings.keepGpsOn)
					{
						GpsManager.setEnabled(false);
					}
					break;

				case 7: //Update route entry screen
					Address aTo = new Address();
					aTo.countryCode = emptyToNull(tokenizer.nextToken());
					aTo.title = emptyToNull(tokenizer.nextToken());
					aTo.type = emptyToNull(tokenizer.nextToken());
					aTo.firstName = emptyToNull(tokenizer.nextToken());

					RouteEntryScreen routeScr = (RouteEntryScreen)Lightpilot.getScreen(1);
					routeScr.fillFromRequest(aTo);

					Lightpilot.navigateTo(1, true);
					routeScr.handleCommand((short)18, (Object)null);

					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					break;

				case 8:
				case 9:
					String sKey = tokenizer.nextToken();
					String sFrom = tokenizer.nextToken();
					String sTo = tokenizer.nextToken();

					Station station = Station.findByKey(sKey);

					if (station != null)
					{
						int direction = command == 8 ? 0 : 1;
						Tile stop = command == 8 ? station.toStop : station.fromStop;

						if (stop != null)
						{
							TrackedRoute route = new TrackedRoute(sKey, sTo, sFrom, direction, stop.order);
							ServerRequest request = ServerRequest.createYwpRequest(route, 0,
								Lightpilot.getScreen(11));
							Lightpilot.showFormDefault(TextTable.texts[270], request);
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

					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					break;

				case 10: //Get search categories
					SearchCategory[] cats = SearchCategory.categories;
					if (cats != null)
					{
						int visible = countVisible(cats);
						StringBuffer buf = new StringBuffer();
						buf.append("0;");
						buf.append(visible);

						for (int i = 0; i < cats.length; i++)
						{
							SearchCategory category = cats[i];

							if (category.hasRoutes)
							{
								SearchCategory[] children = category.children;
								int childVisible = children == null ? 0 : countVisible(children);

								buf.append(";");
								buf.append(category.id);
								buf.append(";");
								buf.append(category.toString());
								buf.append(";");

								if (childVisible > 0)
								{
									buf.append(childVisible);
									for (int k = 0; k < children.length; k++)
									{
										SearchCategory child = children[k];
										if (child.hasRoutes)
										{
											buf.append(";");
											buf.append(child.id);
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
					int centerX = tokenizer.nextInt();
					int centerY = tokenizer.nextInt();
					int maxCount = tokenizer.nextInt();
					String text = emptyToNull(tokenizer.nextToken());

					GeoPoint center = new GeoPoint(centerX, centerY);

					SearchQuery query = new SearchQuery();
					query.flags = 1;
					query.maxResults = maxCount;
					query.text = text;
					query.area = new MapItem((byte)3, "", null, center);
					query.position = center;

					ServerRequest request = ServerRequest.createLocalSearchRequest(query,
						Lightpilot.getScreen(8));
					Lightpilot.showFormDefault(TextTable.texts[270], request);

					Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
					break;

				default:
					Lightpilot.log("CommandServer: Unknown command " + command);
					break;
			}
		}
		catch (Exception e)
		{
			Lightpilot.logError("command", e);
			result = "-1";
		}

		return result;
	}

	private static int countVisible(SearchCategory[] cats)
	{
		int visible = 0;
		for (int i = 0; i < cats.length; i++)
		{
			if (cats[i].hasRoutes)
			{
				visible++;
			}
		}

		return visible;
	}

	private static String emptyToNull(String s)
	{
		return s == null || s.length() == 0 ? null : s;
	}

	public void onEvent(ServerRequest request, int status, Object data)
	{
	}

	public void forwardKey(short guiCommand, Object data)
	{
		if (activeRequest != null)
		{
			pendingKey = guiCommand;
			activeRequest.runAction(guiCommand, data);
		}
	}

	public void onEventStatus(ServerRequest request, int status, int errorCode, Object data)
	{
	}
}
