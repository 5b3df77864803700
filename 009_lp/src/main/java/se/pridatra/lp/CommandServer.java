/*
 * Runs a socket listener thread that accepts connections one at a time and turns each into a
 * command for the app. A client either sends a 4-byte length followed by UTF-8 text and gets a
 * length-prefixed UTF-8 reply, or sends an HTTP GET whose cmd query value carries the same text
 * and gets only a bare 200 header. executeCommand splits the text on semicolons, waits for a first
 * GPS fix, then uses the leading number to drive screens, favourites or searches, or to build a
 * status reply. The static pending fields link a shown item to the user's later menu choice, which
 * arrives in forwardEvent. loadLandmarks feeds parsed landmark files into the same screens.
 */
package se.pridatra.lp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import se.pridatra.lp.com.ActionListener;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.gui.AddressSearchScreen;
import se.pridatra.lp.gui.ChoiceScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.ItemListScreen;
import se.pridatra.lp.gui.ItemPagerScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.localsearch.Category;
import se.pridatra.lp.localsearch.SearchFilter;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CameraSite;
import se.pridatra.lp.util.Country;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapSymbol;
import se.pridatra.lp.util.MapUtil;
import se.pridatra.lp.util.PlaceItem;
import se.pridatra.lp.util.Site;
import se.pridatra.lp.util.Tokenizer;

public class CommandServer extends Thread implements ActionListener {
	private ServerSocketConnection serverConnection = null;
	private boolean stopped = false;
	/**
	 * Read only in run when the socket is opened, so changing it after the thread has started does
	 * not move the listening port.
	 */
	public static int port = 13081;
	
	/**
	 * Full text of the last command 1 that carried coordinates; runPendingCommand replays it.
	 */
	private static String pendingCommand = null;
	/**
	 * Remembers which action to perform. Zero is used for no action.
	 */
	private static short pendingEvent = 0;
	/**
	 * Created lazily by getInstance; the private constructor keeps other code from making more
	 * instances.
	 */
	private static CommandServer instance = null;
	/**
	 * Item waiting for the navigation choice.
	 */
	private static PlaceItem pendingItem = null;
	
	public static CommandServer getInstance() {
		if (instance == null) {
			instance = new CommandServer();
		}	
		return instance;
	}
	
	private CommandServer() {
		
	}
	
	/**
	 * Opens the listening socket, or logs and ends the thread if that fails, then serves
	 * connections one after another on this thread until stopped is true; a slow client or a
	 * command waiting for GPS holds up every later connection.
	 */
	public void run() {
		try {
			serverConnection = (ServerSocketConnection) Connector.open("socket://:" + port);
		} catch (Throwable e) {
			Lightpilot.logError("Failed to start command server", e);
			return;
		}
		Lightpilot.log("Established command server on port " + port);
		while (!stopped) {
			try {
				StreamConnectionNotifier notifier = serverConnection;
				SocketConnection socketConnection = (SocketConnection) notifier.acceptAndOpen();				
				Lightpilot.log("CommandServer: accept");
				try {
					DataInputStream in = socketConnection.openDataInputStream();
					DataOutputStream out = socketConnection.openDataOutputStream();				
					handleConnection(in, out);	
				} finally {
					// Closing in finally releases the socket even when handleConnection throws.
					socketConnection.close();
				}
			} catch (Throwable e) {
				// Any error, including one from accept, is logged and the loop goes on to the next
				// client.
				Lightpilot.logError("CommandServer error", e);
			}
		}
	}

	/**
	 * Framing: a big-endian 4-byte length read by readInt, then that many UTF-8 bytes; the reply
	 * uses the same framing. Example: sending 00 00 00 01 followed by '5' runs the query command
	 * and gets back 00 00 00 01 '0'.
	 */
	private void handleConnection(DataInputStream in, DataOutputStream out)
			throws IOException {
		try {
			int firstInt = in.readInt();
			// The first four bytes are compared with a fixed value that the code treats as the
			// start of a browser request; they are already consumed, so handleHttpRequest reads
			// the request line from after them.
			if (firstInt == 1195725856) { // HTTP request from browser
				handleHttpRequest(in, out);
				return;
			}
			int length = firstInt;
			// Negative lengths are rejected before anything is read; a length of zero reads
			// nothing and yields an empty command string.
			if (length < 0) {
				throw new IOException("Invalid command length " + length);
			}
			byte[] b = readBytes(in, length);
			String commandString = new String(b, "UTF-8");
			Lightpilot.log("[CommandServer.handleCommand]: commandString = " + commandString);
			
			String response = executeCommand(commandString);
			byte[] responseBytes = response.getBytes("UTF-8");
			out.writeInt(responseBytes.length);
			out.write(responseBytes);		
		} finally {
			// Only the streams are closed here; run closes the socket itself.
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Loops because read can return fewer bytes than asked, taking at most 4096 per pass, so a
	 * 10000-byte command needs at least three passes (4096, 4096, 1808). If the stream ends before
	 * length bytes have arrived, EOFException is thrown.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1) {
				throw new EOFException();
			}
			data.write(chunk, 0, n);
			remaining -= n;
		}
		return data.toByteArray();
	}

	// Curl request looks like:
	// GET http://127.0.0.1:13081/?cmd=5;HelloWorld;48291234;11123456; HTTP/1.0
	// User-Agent: Blahonga 2.0
	private void handleHttpRequest(DataInputStream in, DataOutputStream out)
			throws IOException {
		// Only the request line is kept; the header lines are read and thrown away.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// keep the first line, read until four consecutive line break characters
		int nlCount = 0;
		int c;
		boolean firstLine = true;
		// nlCount counts consecutive CR or LF characters and any other byte resets it, so the loop
		// stops at the blank line after the headers (CR LF CR LF); firstLine turns false at the
		// first CR or LF.
		while ((c = in.read()) != -1) {
			char ch = (char) c;
			if (ch == '\r' || ch == '\n') {
				firstLine = false;
				nlCount++;
				if (nlCount == 4) {
					// found two \r or newlines -> valid request
					break;
				}
			} else {
				nlCount = 0;
				if (firstLine) {
					buffer.write(c);					
				}
			}
		}
		// The stream ended before that blank line: nothing is written back and no command runs.
		if(c == -1) {
			// Invalid request
			return;
		}
		// The 200 header is written before the command is even looked for, and the command's
		// result is never sent, so a browser always receives an empty success.
		String response = "HTTP/1.0 200 OK\r\n\r\n";
		out.write(response.getBytes("UTF-8"));
		String line = new String(buffer.toByteArray(), "UTF-8");
		int cmdIndex = line.indexOf("?cmd=");
		if (cmdIndex < 0) {
			cmdIndex = line.indexOf("&cmd=");
		}
		// A match at index 0 is not taken; the kept line begins with the target, e.g. "/?cmd=5;Hi
		// HTTP/1.0" gives cmdIndex 1.
		if (cmdIndex > 0) {
			// eqIndex points at '='. Trace: in "/?cmd=5;Hi HTTP/1.0" eqIndex is 5 and the first
			// blank is at 10, so the value is substring(6, 10) = "5;Hi"; an '&' before the blank
			// ends the value earlier.
			int eqIndex = cmdIndex + 4;
			int blankIndex = line.indexOf((int)' ', eqIndex);
			int ampIndex = line.indexOf((int)'&', eqIndex);
			if (ampIndex >= 0 && ampIndex < blankIndex) {
				blankIndex = ampIndex;
			}
			String url = line.substring(eqIndex + 1, blankIndex);
			// Cutting happens on the raw text, so a separator written in encoded form does not end
			// the value; decoding comes after.
			url = MapUtil.urlDecode(url);
			executeCommand(url);
		}
	}
	
	/**
	 * Forgets the replayable command, the remembered menu choice and the item awaiting a choice,
	 * so the next command 1 prompts again and forwardEvent does nothing until a new item is
	 * pending.
	 */
	public static void clearState() {
		pendingCommand = null;
		pendingEvent = 0;
		pendingItem = null;
	}


	/**
	 * Executes the last remembered show-location command again.
	 */
	public static void runPendingCommand() {
		// Goes through executeCommand, so it waits for a GPS fix like any other command and, once
		// pendingEvent is set, runs the remembered action without asking.
		if (pendingCommand != null) {
			executeCommand(pendingCommand);
		}
	}
	

	/**
	 * The text is semicolon-separated with the command id first. Returns "0" by default and "-1"
	 * when a command throws; commands 4 and 10 build data replies, and 8 and 9 may return "1" or
	 * "2".
	 */
	public static String executeCommand(String commandString) {
		Tokenizer tok = new Tokenizer(commandString, ';');
		int commandId = tok.nextInt();
		String result = "0";
		// Wait here for GPS receiver to be initialized at bootup
		while (Lightpilot.gpsReceiver == null || Lightpilot.gpsReceiver.lastFix == null) {
			// Polls every 200 ms with no time limit, so every command, including an unknown one,
			// waits until a receiver and its first fix exist; interrupts are ignored.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}			
		}		
		try {
			switch (commandId) {
			case 1: // Go to location (show item)
			case 2: // Navigate to location
			case 3: // Favourites (add destination)
			{
				// Field order: x, y, name, url, phone, note, country, locality, postal code,
				// street; empty fields become null and a missing x or y becomes 0.
				String x = nullIfEmpty(tok.nextToken());
				String y = nullIfEmpty(tok.nextToken());			
				int xVal = x == null ? 0 : Integer.parseInt(x);
				int yVal = y == null ? 0 : Integer.parseInt(y);
				String itemName = nullIfEmpty(tok.nextToken());
				String url = nullIfEmpty(tok.nextToken()); 
				String phone = nullIfEmpty(tok.nextToken()); 
				String note = nullIfEmpty(tok.nextToken());
				String country = nullIfEmpty(tok.nextToken());
				String locality = nullIfEmpty(tok.nextToken());
				String postalCode = nullIfEmpty(tok.nextToken());
				String street = nullIfEmpty(tok.nextToken());
				
				if (itemName == null) {
					itemName = StringTable.strings[6];
				}
				
				Address address = null;
				// An address is built only if at least one address field was sent; inside it,
				// absent parts become "", and locality, postal code and street go into name, note
				// and firstName.
				if (country != null || locality != null || postalCode != null || street != null) {
					address = new Address();
					if (country != null) {
						// The country is tried as a code, then as a name, and stored as the
						// matched code; a value that matches neither is kept as sent.
						Country countryMatch = Country.findByCode(country);
						if (countryMatch == null) { // try by name
							countryMatch = Country.findByName(country);
						}
						if (countryMatch != null) {
							country = countryMatch.code;
						}
					} else {
						country = "";
					}
					address.countryCode = country;
					address.name = locality != null ? locality : "";
					address.note = postalCode != null ? postalCode : ""; 
					address.firstName = street != null ? street : "";					
				}
				
				// Both coordinates 0 plus an address means no position was given, so the place is
				// resolved by address search, with the command id (1, 2 or 3) passed as the search
				// mode; e.g. "2;;;Home;;;;;Oslo" puts Oslo in the locality field.
				if (xVal == 0 && yVal == 0 && address != null) {
					PlaceItem item = new PlaceItem((byte) 3,
							itemName, address, null);
					item.note = note;
					item.url = url;
					item.extraInfo = phone;					
					AddressSearchScreen addressScreen = (AddressSearchScreen) Lightpilot
							.getScreen(1);
					AddressSearchScreen.open(0, address);
					if (commandId == 1) {
						addressScreen.submitSearch(item, 1);
					} else if (commandId == 2) {
						addressScreen.submitSearch(item, 2);
					} else if (commandId == 3) {
						addressScreen.submitSearch(item, 3);
					}
					Lightpilot.instance.display.setCurrent(Lightpilot.getMainScreen());
					break;
				}
				// Otherwise the item gets the coordinates as sent, which is (0, 0) when neither
				// coordinates nor an address were given.
				PlaceItem item = new PlaceItem((byte) 3, itemName,
						address, new GeoPoint(xVal, yVal));
				item.note = note;
				item.url = url;
				item.extraInfo = phone;
				
				if (commandId == 1) {
					// Geo location
					pendingCommand = commandString;
					ItemPagerScreen.showItem(item, true, 0, 0);
					// After the user has chosen once through forwardEvent, later command 1 calls
					// repeat that action directly; until then the item is parked in pendingItem
					// and a two-entry menu (events 2 and 140) is shown.
					if (pendingEvent != 0) {
						item.runAction(pendingEvent, null);
					} else {
						pendingItem = item;
						Vector items = new Vector();
						items.addElement(new MenuCommand(StringTable.strings[132], (short) 2));
						items.addElement(new MenuCommand(StringTable.strings[133], (short) 140));
						ChoiceScreen cs = new ChoiceScreen(getInstance(), StringTable.strings[144], items, 0, false);
						Lightpilot.showChoice(cs);
					}
				} else if (commandId == 2) {
					// Navigate to location
					ItemPagerScreen.showItem(item, true, 0, 0);
					// Command 2 runs action 3 at once, with no menu.
					item.runAction((short)3, null);													
				} else if (commandId == 3) {
					// Add to favorites
					FavouritesScreen fs = (FavouritesScreen) Lightpilot.getScreen(2);
					// Command 3 only stores the item; after that just the main screen is shown.
					fs.addDestination(item);
				}				
				Lightpilot.instance.display.setCurrent(Lightpilot.getMainScreen());
				break;
			}
			case 4: // Send back current GPS position
			{
				// Reply: "0;lat;lon;speed;bearing;0;lockCount;accuracy;fixtime;ageSeconds", all
				// taken from the last fix; distance moved is always 0.
				GpsFix fix = Lightpilot.gpsReceiver.lastFix;
				int latMicro = fix.latitude;
				int longiMicro = fix.longitude;
				int speedMetersPerSec = fix.speedKmh / 10;
				int bearing = fix.bearingFromEast();
				int distanceMoved = 0;
				int lockCount = fix.lockCount;
				int accuracyMeters = fix.accuracy;
				long fixtime = fix.timestamp;
				// Whole seconds, truncated: a fix taken 2500 ms ago reports 2.
				int ageInSeconds = (int)((System.currentTimeMillis() - fixtime) / 1000); 
				
				StringBuffer answer = new StringBuffer();
				answer.append("0;");
				answer.append(latMicro);
				answer.append(";");
				answer.append(longiMicro);
				answer.append(";");
				answer.append(speedMetersPerSec);
				answer.append(";");
				answer.append(bearing);
				answer.append(";");
				answer.append(distanceMoved);
				answer.append(";");
				answer.append(lockCount);
				answer.append(";");
				answer.append(accuracyMeters);
				answer.append(";");
				answer.append(fixtime);
				answer.append(";");
				answer.append(ageInSeconds); 
				
				result = answer.toString();
				break;
			}
			case 5:  // Query service
				// NOP always succeeds
				break;
			case 6: // Keep backlight on
				// Power saving is left as it is while recording.
				if (!Settings.recording) {
					GpsReceiver.setPowerSaving(false);
				}
				break;
			case 7: // Send search query to address search page
			{
				// Here empty fields stay null rather than becoming "" as in commands 1 to 3;
				// locality, postal code and street again go into name, note and firstName.
				Address searchAddress = new Address();
				searchAddress.countryCode = nullIfEmpty(tok.nextToken());
				searchAddress.name = nullIfEmpty(tok.nextToken());
				searchAddress.note = nullIfEmpty(tok.nextToken());
				searchAddress.firstName = nullIfEmpty(tok.nextToken());
				AddressSearchScreen addrS = (AddressSearchScreen) Lightpilot.getScreen(1);
				addrS.addItem(searchAddress);
				// The address is added to screen 1, which is shown and sent event 18 before the
				// main screen is made current again.
				Lightpilot.showScreen(1, true);
				addrS.handleEvent((short)18, null);
				Lightpilot.instance.display.setCurrent(Lightpilot.getMainScreen());
				break;
			}
			case 8: // Add camera
			case 9: // Add info site
			{
				// Fields: country code, site name, site code; the country is looked up by code
				// only.
				String country = tok.nextToken();
				String siteName = tok.nextToken();
				String siteCode = tok.nextToken();
				Country countryInfo = Country.findByCode(country);
				if (countryInfo != null) {
					// A camera (8) gets type 0 and the country's altIcon, an info site (9) gets
					// type 1 and icon; the symbol's order is passed to the site.
					int type = commandId == 8 ? 0 : 1;
					MapSymbol symbol = commandId == 8 ? countryInfo.altIcon : countryInfo.icon;
					if (symbol != null) {						
						Site site = new Site(country, siteCode, siteName, type, symbol.order);
						ServerRequest request = ServerRequest.createPoiRequest(site, 0, Lightpilot.getScreen(11));
						Lightpilot.startRequest(StringTable.strings[250], request);
					} else {
						// "2" means the country is known but lacks the symbol this command needs.
						result = "2";
					}
				} else {
					result = "1"; // Unknown country
				}
				Lightpilot.instance.display.setCurrent(Lightpilot.getMainScreen());
				break;
			}
			case 10: // Get highlighted categories
			{
				// Reply: "0;count", then per category ";order;name;childCount" followed by
				// ";order;name" for each child; "1" if nothing is highlighted.
				Vector highlighted = Category.highlighted;
				if (highlighted != null) {
					int count1 = highlighted.size();
					StringBuffer answer1 = new StringBuffer();
					answer1.append("0;");
					answer1.append(count1);
					for (int i = 0; i < count1; i++) {
						Category parentCat = (Category)highlighted.elementAt(i);
						int index = parentCat.order;
						Vector children = parentCat.children;
						int childCount = children == null ? 0 : children.size();
						answer1.append(";");
						answer1.append(index);
						answer1.append(";");
						answer1.append(parentCat.toString());
						answer1.append(";");
						if(childCount > 0) {
							// Skip a leading String element
							int startChildIndex = 0;
							// A String at the head of children is skipped and not counted; e.g.
							// Food (order 4) with children ["x", Pizza (order 7)] adds
							// ";4;Food;1;7;Pizza".
							if(childCount > 0 && children.elementAt(0) instanceof String) {
								startChildIndex = 1;
							}
							answer1.append(childCount - startChildIndex);
							for (int j = startChildIndex; j < childCount; j++) {
								Category child = (Category)children.elementAt(j);
								answer1.append(";");
								answer1.append(child.order);
								answer1.append(";");
								answer1.append(child.toString());
							}
						} else {
							answer1.append(0);
						}
					}
					result = answer1.toString();
				} else {
					result = "1";
				}
				break;
			}
			case 11: // Get address
			{
				// Fields: two coordinates given to GeoPoint in the order sent, a third number that
				// becomes the filter offset, and an optional query.
				int longiDegs = tok.nextInt();
				int latDegs = tok.nextInt();
				int maxItems = tok.nextInt();
				String query = nullIfEmpty(tok.nextToken());
				
				GeoPoint geoPoint = new GeoPoint(longiDegs, latDegs);
				SearchFilter filter = new SearchFilter();
				// Asks for a single result; the filter's category is a blank place item at the
				// same point.
				filter.limit = 1;
				filter.offset = maxItems;			
				filter.query = query;
				filter.category = new PlaceItem((byte) 3, "", null, geoPoint);
				filter.position = geoPoint;
				ServerRequest request = ServerRequest.createLocalSearchRequest(filter, Lightpilot.getScreen(8));
				Lightpilot.startRequest(StringTable.strings[250], request);
				Lightpilot.instance.display.setCurrent(Lightpilot.getMainScreen());
				break;
			}
			default:
				Lightpilot.log("CommandServer: Unknown command " + commandId);
			}
		} catch (Exception e) {
			Lightpilot.logError("command", e);
			result = "-1";			
		}
		return result;
	}
	
	/**
	 * Maps both null and "" to null, so later checks need only a null test.
	 */
	private static String nullIfEmpty(String s) {
		if (s == null || s.length() == 0) {
			return null;
		} else {
			return s;
		}
	}

	public void onCommandComplete(ServerRequest req, int reason, Object response) {
		// Not used
	}
	
	/**
	 * A choice that arrives while no item is pending is dropped; otherwise it is kept in
	 * pendingEvent, so later command 1 calls skip the menu, and run on the pending item.
	 */
	public void forwardEvent(short event, Object data) {
		if (pendingItem != null) {
			pendingEvent = event;
			pendingItem.runAction(event, data);
		}
	}

	public void onCommandProgress(ServerRequest request, int nbrBytes,
			int totalBytes, Object source) {
		// Not used
	}

	/**
	 * Parses the file named by the Connector URL with LandmarkParser; the stream is closed even if
	 * parsing fails, and any error is logged and rethrown.
	 */
	public static void loadLandmarks(String filename) throws Exception {
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			LandmarkParser handler = new LandmarkParser();
			InputStream fis = Connector.openInputStream(filename);
			try {
				parser.parse(fis, handler);
			} finally {
				fis.close();
			}
			Vector landmarks = handler.getLandmarks();
			// For a single landmark with coordinates, the menu is offered every time without
			// checking pendingEvent, and pendingCommand is left unset; one with only an address
			// goes to address search in mode 1, and one with neither does nothing. Zero or several
			// landmarks go to the list on screen 9.
			if(landmarks.size() == 1) {
				// Only one item -> show details
				PlaceItem item = (PlaceItem)landmarks.elementAt(0);
				if(item.coordinate != null) {
					ItemPagerScreen.showItem(item, true, 0, 0);
					pendingItem = item;
					Vector items = new Vector();
					items.addElement(new MenuCommand(StringTable.strings[132], (short) 2));
					items.addElement(new MenuCommand(StringTable.strings[133], (short) 140));
					ChoiceScreen cs = new ChoiceScreen(getInstance(), StringTable.strings[144], items, 0, false);
					Lightpilot.showChoice(cs);
				} else if(item.address != null) {
					AddressSearchScreen addressScreen = (AddressSearchScreen) Lightpilot.getScreen(1);
					AddressSearchScreen.open(0, item.address);
					addressScreen.submitSearch(item, 1);					
				}
			} else {
				ItemListScreen itemList = (ItemListScreen)Lightpilot.getScreen(9);
				CameraSite source = new CameraSite(6, landmarks);				
				itemList.setSource(source, 0);
				Lightpilot.showScreen(9, true);
			}
		} catch (Exception e) {
			Lightpilot.logError("landmark", e);
			throw e;
		}
	}
}
