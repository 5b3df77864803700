/*
 * Shows which map partitions are on the memory card, fetches the server's list of maps and starts
 * their synchronization through the loader screen (view 50). onShow picks a file root, starts the
 * loader and requests the list; setFiles stores it and asks the loader to list partitions;
 * onTilesLoaded and onDownloadFinished update item states. updateStatus then rebuilds the list and
 * commands. A background thread (run) fetches file sizes item by item and resumes at progress
 * between starts. Fields read by several threads are guarded by the lock on this, and
 * statusMessage and the list contents by the lock on listWidget; cancelled, set by reset, makes
 * late callbacks discard their results.
 */
package se.pridatra.lp.gui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.hybrid.HybridSettings;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ListBox;
import prirotor.maploader.Partition;
import prirotor.maploader.PartitionEntry;

/**
 * Skärm för att synkronisera kort.
 */
public final class MapDownloadScreen extends Page implements Runnable {
	// Skärm för att starta synkronisering av kort via nätet.
	private ListBox listWidget;
	/**
	 * Server list sorted by DrawUtil.sortArrayByDistance, or a list rebuilt from card entries in
	 * onTilesLoaded; null until fetched and again after reset.
	 */
	private HybridItem[] mapFiles;
	/**
	 * Partition name the loader reports for the card; an empty value lets onCode(1) go ahead as if
	 * versions matched.
	 */
	private String activeRoot;
	/**
	 * Version of the first map after sorting; done items are compared against it.
	 */
	private String targetRoot;
	/**
	 * Set from downloader.isCardMounted() on each onShow; false also when no root was found.
	 */
	private boolean cardAvailable;
	private MapDownloadScreen2 downloader;
	private HybridItem selectedItem;
	/**
	 * Number of items countAvailable counted in updateStatus; zero hides the menu and lets
	 * onCode(1) go ahead whatever the versions.
	 */
	private int enabledCount;
	/**
	 * Server items whose names were among the saved entries; a non-empty vector makes onCode(1)
	 * ask whether to continue them first.
	 */
	private Vector pendingItems;
	/**
	 * Set by reset and cleared by onShow, always under the lock on this, so data from requests
	 * still running is dropped after leaving.
	 */
	private boolean cancelled;
	private SearchResultsScreen partitionChooser;
	private String statusMessage;
	/**
	 * Free bytes on the chosen partition, -1 until onShow has measured it; handed to the partition
	 * chooser.
	 */
	private long availableBytes = -1L;
	private boolean wifiIgnored;
	/**
	 * Fallback roots, matched ignoring case, when the saved path is not among the listed roots.
	 */
	private static final String[] cardRootNames = new String[] { "sdcard", "sdcard/", "e:", "e:/", "mmc", "mmc/" };
	private boolean running;
	/**
	 * Index of the next item run will size; incremented after each item, so a restart without
	 * clean goes on where it stopped.
	 */
	private int progress;
	/**
	 * Polled by run after each item; run clears it together with running when it ends.
	 */
	private boolean stopRequested;

	public MapDownloadScreen(MainCanvas gw) {
		super(gw, 1, 47);
		listWidget = new ListBox(this, false);
		addItem(listWidget);
		title = TextTable.texts[685];
	}

	public boolean isBusy() {
		return true;
	}

	public boolean isFocused() {
		return true;
	}

	public boolean tryBack() {
		return false;
	}

	public void onShow() {
		// Cleared under the lock because the request callbacks check it on other threads.
		synchronized (this) {
			cancelled = false;
		}

		statusMessage = null;
		listWidget.clearItems();

		String[] roots = DrawUtil.listFileRoots();
		String savedRoot = HybridSettings.getPath();
		String foundRoot = null;
		// Gå igenom alla tillgängliga partitioner (såväl flash som SD etc)
		if (roots != null) {
			// The loop runs only when a path was saved; it keeps the saved root if the device
			// still lists it.
			for (int i = 0; savedRoot != null && i < roots.length; i++) {
				Lightpilot.log("Cardpaths: " + roots[i]);
				Lightpilot.log("savedRoot" + savedRoot);
				// Använd existerande partition om korten redan är synkade.
				if (savedRoot.equalsIgnoreCase(roots[i])) {
					foundRoot = savedRoot;
					Lightpilot.log("Root: " + foundRoot);
					break;
				}
			}

			// Each root is tried against every name in cardRootNames; the first root that matches
			// is used.
			for (int i = 0; foundRoot == null && i < roots.length; i++) {
				// Automatisk val av partition. Matcha givna namn.
				for (int j = 0; j < cardRootNames.length; j++) {
					if (roots[i].equalsIgnoreCase(cardRootNames[j])) {
						foundRoot = roots[i];
						Lightpilot.log("Root: " + foundRoot);
						break;
					}
				}
			}
		}

		cardAvailable = false;
		if (foundRoot != null) {
			// The loader is created only once per visit; reset releases it and sets it to null.
			if (downloader == null) {
				// Har vi valt en partition, välj denna.
				downloader = (MapDownloadScreen2) Lightpilot.getView(50);
				// Adds a trailing slash unless present, e.g. "e:" becomes "e:/" while "sdcard/" is
				// kept; the length check keeps charAt from getting -1 on an empty root.
				downloader.startLoader(this, foundRoot.length() > 0 && foundRoot.charAt(foundRoot.length() - 1) == '/' ? (foundRoot) : foundRoot + "/");
			}

			cardAvailable = downloader.isCardMounted();
			if (cardAvailable) {
				if (savedRoot == null || !savedRoot.equalsIgnoreCase(foundRoot))
					HybridSettings.setPath(foundRoot);

				// Hämta aktuell storlek på vald partition.
				availableBytes = downloader.getCardAvailSize();

				// Kolla aktuell version på vald partition
				activeRoot = downloader.getCurrentPartitionName();
				// With a partition on the card and no list yet, the list is requested and the
				// method returns; updateStatus runs later via setFiles or onError.
				if (activeRoot != null && mapFiles == null) {
					// Hämta listan med tillgängliga kort.
					ServerRequest req = ServerRequest.createHybridListRequest(this);
					Lightpilot.showRequest(TextTable.texts[686], req);
					return;
				}
			}
		}

		updateStatus();
	}

	public void layout() {
		listWidget.setBounds(0, 26 + 1, width, height - 26 - 2 - ListScreen.scrollMetrics.lineHeight - 2);
	}

	public void paint(Graphics g) {
		super.paint(g);
		TextBlock info = null;

		// statusMessage is read under the list lock because updateStatus writes it there.
		synchronized (listWidget) {
			if (statusMessage != null)
				info = new TextBlock(statusMessage, ListScreen.defaultStyle, width - 2 * 36);
		}
		if (info != null) {
			g.setColor(Colors.palette[3]);
			info.centered = true;
			// Vertical position is 27 plus twice the larger of 26 and the line height, e.g. 27 +
			// 2·26 = 79 when the line height is 20.
			info.paintItems(g, 36, 26 + 1 + 2 * Math.max(26, ListScreen.defaultStyle.lineHeight));
		}
		TextBlock text3 = new TextBlock("Copyright © Prirotor by Mivalor", ListScreen.scrollMetrics, width - 2);
		int bansk = ListScreen.scrollMetrics.measureWidth("Copyright © Prirotor by Mivalor");
		g.setColor(0x404040);
		// Centred when the text fits within width - 2, otherwise drawn from x = 1.
		text3.paintItems(g, bansk < width - 2 ? (width - ListScreen.scrollMetrics.measureWidth("Copyright © Prirotor by Mivalor")) / 2 : 1, height - ListScreen.scrollMetrics.lineHeight);
	}

	// Listan med kort har hämtats.
	public void setFiles(HybridItem[] files) {
		if (files != null && files.length > 0) {
			// After sorting, the first element's version becomes the target version.
			DrawUtil.sortArrayByDistance(files, 0);
			String version = files[0].getVersion();

			// Räkna ut vilka kort som eventuellt väntar på synk.
			String entries[] = HybridSettings.getEntries();
			Vector pending = null;
			// Each saved entry name is matched against the server names and the first hit is
			// queued; the saved entries are then cleared so they are asked about only once.
			if (entries != null && entries.length > 0) {
				pending = new Vector();
				int fc = files.length;
				for (int i = 0; i < entries.length; i++) {
					String entryName = entries[i];
					for (int j = 0; j < fc; j++) {
						HybridItem f = files[j];
						if (entryName.equals(f.getName())) {
							pending.addElement(f);
							break;
						}
					}
				}
				HybridSettings.setEntries(null, false);
			}

			// Results are stored only if the screen was not reset meanwhile.
			synchronized (this) {
				if (!cancelled) {
					mapFiles = files;
					targetRoot = version;
					pendingItems = pending;
				}
			}
		}

		String currentRoot = null;
		MapDownloadScreen2 activeDownloader = null;
		// Copies are taken under the lock so the check below does not race with reset.
		synchronized (this) {
			if (!cancelled) {
				currentRoot = activeRoot;
				activeDownloader = downloader;
			}
		}
		Lightpilot.clearDialog();

		// When the card already has a partition, a form with cancel command 7 is shown while
		// listPartitions runs. Otherwise the status is rebuilt directly.
		if (currentRoot != null && currentRoot.length() > 0 && activeDownloader != null) {
			Lightpilot.showRequest(TextTable.texts[686], null, true, (short) 7, this);
			activeDownloader.listPartitions();
		} else
			updateStatus();
	}

	public void onData(int type, Object data) {
		if (type == 47) {
			// Type 47 carries the server's map list.
			setFiles((HybridItem[]) data);
		} else
			super.onData(type, data);
	}

	public void onEvent(int type, int code, Object data) {
		if (type == 47) {
			// A type 47 event without data still clears the dialog and rebuilds the status through
			// setFiles.
			setFiles(null);
		} else
			super.onEvent(type, code, data);
	}

	public void run() {
		HybridItem[] list = null;
		MapDownloadScreen2 activeDownloader = null;
		int i = 0;
		// The snapshot is taken only when neither cancelled nor stopped; otherwise list stays null
		// and the thread only clears its flags.
		synchronized (this) {
			if (!cancelled && !stopRequested) {
				list = mapFiles;
				activeDownloader = downloader;
				i = progress;
			}
		}

		if (list != null && activeDownloader != null) {
			HybridItem current = null;
			int n = list.length;
			for (/**/; i < n; i++) {
				HybridItem focusedItem = list[i];

				// Only items not yet done need a size from the loader; done ones drop their
				// override with -1.
				if (!focusedItem.isDone())
					// Hämta filstorlek för kort som inte är klara.
					focusedItem.setOverrideLength(activeDownloader.getFileSize(new PartitionEntry(focusedItem, focusedItem)));
				else
					focusedItem.setOverrideLength(-1L);

				synchronized (this) {
					// Progress counts the item just handled before the stop check, so a later
					// resume skips it.
					progress++;
					if (cancelled || stopRequested)
						break;
				}
			}
		}

		// Always reached, so startDownload can start a new thread afterwards.
		synchronized (this) {
			running = false;
			stopRequested = false;
		}
	}

	/**
	 * clean restarts from the first item; a thread is started only when none runs, a list and
	 * loader exist and items remain, e.g. progress 5 of 5 starts nothing.
	 */
	public synchronized void startDownload(boolean clean) {
		if (clean)
			progress = 0;
		if (!cancelled && !running) {
			if (mapFiles != null && progress < mapFiles.length && downloader != null) {
				running = true;
				Thread t = new Thread(this);
				t.start();
			}
		}
	}

	public synchronized void stopDownload() {
		// Only sets a flag; the thread stops after its current item.
		if (running)
			stopRequested = true;
	}

	public void onCode(short cmd) {
		String text = null;
		switch (cmd) {
		case 0:
			reset();
			Lightpilot.popHistory();
			break;
		case 1:
			if (cardAvailable && targetRoot != null) {
				HybridItem focused = (HybridItem) listWidget.getSelectedItem();
				if (focused != null && focused.isPending()) {
					// Going ahead needs a card with no partition name, the same version as the
					// server, or no counted items.
					if (targetRoot != null && (activeRoot.length() == 0 || activeRoot.equals(targetRoot) || enabledCount == 0)) {
						text = System.getProperty("WiFiEnabled");

						// Asks only when the property exists, is not "1" and the user has not
						// already accepted; yes comes back as 176.
						if (text != null && !text.equals("1") && !wifiIgnored) {
							ConfirmDialog dia = new ConfirmDialog(TextTable.texts[702], TextTable.texts[710], TextTable.texts[159], TextTable.texts[160], this, (short) 176, (short) -1, (short) -1, null);
							Lightpilot.showDialog(dia);
							break;
						}

						// Yes comes back as 76 to continue the pending items, no as 77 to drop
						// them.
						if (pendingItems != null && pendingItems.size() > 0) {
							ConfirmDialog dia = new ConfirmDialog(TextTable.texts[687], TextTable.texts[688], TextTable.texts[159], TextTable.texts[160], this, (short) 76, (short) 77, (short) -1, null);
							Lightpilot.showDialog(dia);
							break;
						}

						pendingItems = null;

						// When every listed map is already counted there is nothing to choose, so
						// a message is shown instead of the chooser.
						if (enabledCount == mapFiles.length)
							// Uppdatering behöver inte går vidare
							Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[679], null);
						else {
							if (partitionChooser == null)
								partitionChooser = (SearchResultsScreen) Lightpilot.getView(48);
							partitionChooser.setItems(mapFiles, availableBytes);
							Lightpilot.navigateTo(48, true);
						}
					} else if (targetRoot != null && enabledCount > 0 && !activeRoot.equals(targetRoot)) {
						Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[720], null);
					} else
						Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[689], null);
				}
			} else {
				// Tom lista?!
				setFocus(-1);
				updateDisplay(false);
			}
			break;
		case 77:
			pendingItems = null;
			// Re-enters case 1 with no pending items, so the next checks run.
			onCode((short) 1);
			break;
		case 176:
			// tillåt nätverk trots att vi inte kör på WiFi.
			wifiIgnored = true;
			// Re-enters case 1, which now passes the WiFi check.
			onCode((short) 1);
			break;
		case 76:
			// Fortsätt synkronisering
			for (int i = 0; i < pendingItems.size(); i++) {
				HybridItem hi = (HybridItem) pendingItems.elementAt(i);
				hi.markFailed();
				hi.setVersion(targetRoot);
			}
			countAvailable(mapFiles, true);
			downloader.loadItems(pendingItems);
			pendingItems = null;
			Lightpilot.navigateTo(50, true);
			break;
		case 12:
			Lightpilot.log("Item do delete: " + selectedItem.getDisplayName());
			// Removal confirmed in the dialog built by case 1300, which stored selectedItem.
			downloader.removePartition(selectedItem);
			break;
		case 1300:
			// Meny: ta bort vald partition
			selectedItem = (HybridItem) listWidget.getSelectedItem();
			if (selectedItem != null && selectedItem.isDone()) {
				// The size thread is stopped while the dialog is up; cancelling it sends 105,
				// which resumes without resetting progress.
				stopDownload();
				ConfirmDialog dia = new ConfirmDialog(TextTable.texts[697], DrawUtil.replacePlaceholder(TextTable.texts[691], selectedItem.getDisplayName()), TextTable.texts[159], TextTable.texts[160], this, (short) 12, (short) 105, (short) -1, null);
				Lightpilot.showDialog(dia);
			}
			break;
		case 1301:
			// Meny: synk. Rensa innehållet och återskapa
			if (targetRoot != null && enabledCount > 0 && !activeRoot.equals(targetRoot)) {
				ConfirmDialog dia = new ConfirmDialog(TextTable.texts[692], TextTable.texts[719], TextTable.texts[159], TextTable.texts[160], this, (short) 1304, (short) -1, (short) -1, null);
				Lightpilot.showDialog(dia);
			} else
				Lightpilot.showMessage(TextTable.texts[5], TextTable.texts[694], null);
			break;
		case 1304:
			// Synka om alla kort som redan är klara.
			activeRoot = targetRoot;
			Vector pendingList = new Vector();
			synchronized (listWidget) {
				int n = listWidget.getCount();
				for (int i = 0; i < n; i++) {
					HybridItem focusedItem = (HybridItem) listWidget.getItem(i);
					// The header row is in the list too; only items already done are re-queued.
					if (focusedItem.isDone()) {
						focusedItem.markFailed();
						focusedItem.setVersion(targetRoot);
						focusedItem.setOverrideLength(-1L);
						pendingList.addElement(focusedItem);
					}
				}
			}
			countAvailable(mapFiles, true);
			downloader.loadItems(pendingList);
			Lightpilot.navigateTo(50, true);
			break;
		case 105:
			// Borttagning avbruten, fortsätt hämta storlekar.
			startDownload(false);
			break;
		case 1302:
			// Slå på automatisk sökning
			HybridSettings.setEnabled(true);
			break;
		case 1303:
			// Hybridfunktionen ut
			HybridSettings.setEnabled(false);
			Lightpilot.showMessage(TextTable.texts[695], TextTable.texts[696], null);
			break;
		case 7:
			// Avbryt
			Lightpilot.clearDialog();
			break;
		default:
			break;
		}
	}

	public void reset() {
		// Hybrid mode is turned off when leaving with nothing counted, then settings are saved in
		// either case.
		if (enabledCount == 0 && HybridSettings.isEnabled()) {
			HybridSettings.setEnabled(false);
		}
		HybridSettings.saveSettings();

		synchronized (this) {
			// Makes in-flight callbacks discard their results.
			cancelled = true;
			activeRoot = null;
			targetRoot = null;
			mapFiles = null;
		}

		synchronized (listWidget) {
			statusMessage = null;
		}

		if (downloader != null) {
			downloader.releaseLoader();
			downloader = null;
		}

		if (partitionChooser != null) {
			partitionChooser.dispose();
			partitionChooser = null;
		}

		listWidget.clearItems();

		pendingItems = null;
		selectedItem = null;
	}

	public Vector collectMenuItems() {
		Vector vector = new Vector();
		// No menu while nothing is counted.
		if (enabledCount != 0) {
			HybridItem focusedItem = (HybridItem) listWidget.getSelectedItem();
			if (focusedItem != null && focusedItem.isDone())
				vector.addElement(new MenuCommand(TextTable.texts[697], (short) 1300));

			vector.addElement(new MenuCommand(TextTable.texts[692], (short) 1301));

			Vector vectorSub = new Vector();
			MenuCommand subCommand = new MenuCommand(TextTable.texts[698], (short) 1302);
			subCommand.setChecked(HybridSettings.isEnabled());
			vectorSub.addElement(subCommand);

			subCommand = new MenuCommand(TextTable.texts[699], (short) 1303);
			subCommand.setChecked(!HybridSettings.isEnabled());
			vectorSub.addElement(subCommand);

			// The submenu entries act as a choice of two; chkIndex marks the active one.
			int chkIndex = HybridSettings.isEnabled() ? 0 : 1;
			vector.addElement(new MenuCommand(TextTable.texts[700], (short) 1302, "", null, vectorSub, chkIndex));
		}

		return vector;
	}

	private void updateStatus() {
		HybridItem[] list = null;
		Vector toSync = null;
		String currentRoot = null;
		String target = null;
		synchronized (this) {
			if (!cancelled) {
				list = mapFiles;
				toSync = pendingItems;
				currentRoot = activeRoot;
				target = targetRoot;
			}
		}

		// Pending items that are all done by now need no question, so they are dropped.
		if (toSync != null && toSync.size() > 0) {
			int count = toSync.size();
			int right = 0;
			for (int i = 0; i < count; i++) {
				if (((HybridItem) toSync.elementAt(i)).isDone())
					right++;
			}
			if (right == count) {
				toSync = null;
				pendingItems = null;
			}
		}

		String subtext = "";
		synchronized (listWidget) {
			listWidget.clearItems();
			statusMessage = null;
			enabledCount = 0;

			// The first matching case sets the message: no card, no list, nothing counted, or no
			// target version.
			if (!cardAvailable) {
				// Inget kort syns.
				statusMessage = TextTable.texts[703];
			} else if (list == null) {
				// Hittills har vi inte hämtat listan med kartor, visa inte
				// heller aktuellt innehåll.
				statusMessage = TextTable.texts[704];
			} else {
				enabledCount = countAvailable(list, false);

				if (enabledCount == 0) {
					// Tydligen inga kartor aktiva.
					statusMessage = TextTable.texts[705];
					// With nothing counted only the header row is shown, the text chosen by
					// whether items are pending.
					String listText = (toSync != null && toSync.size() > 0) ? TextTable.texts[701] : TextTable.texts[702];
					listWidget.addItem(new HybridItem(listText, "downloadmaps_26x26"));
				} else if (target == null) {
					// Inget innehåll
					statusMessage = TextTable.texts[704];
				} else {
					// Lägg till rubrik
					String listText = (toSync != null && toSync.size() > 0) ? TextTable.texts[701] : TextTable.texts[702];
					listWidget.addItem(new HybridItem(listText, "downloadmaps_26x26"));

					int n = list.length;
					for (int i = 0; i < n; i++) {
						// Lägg på dem som är "klara" i listan.
						if (list[i].isDone())
							listWidget.addItem(list[i]);
					}

					// The title says whether the card version differs from the server's or shows
					// the last update time.
					if (!currentRoot.equals(target))
						subtext = TextTable.texts[706];
					else
						subtext = TextTable.texts[707] + " " + HybridSettings.getLastUpdate();
				}
			}
		}

		title = subtext.length() > 0 ? TextTable.texts[685] + " " + subtext : TextTable.texts[685];
		// Index 1 is the first map after the header row; otherwise the header is selected.
		listWidget.setSelectedIndex(cardAvailable && enabledCount > 0 && target != null ? 1 : 0);
		if (cardAvailable && enabledCount > 0 || HybridSettings.isEnabled()) {
			// The menu's commands (a submenu's in its place) become the screen's commands.
			Vector menu = collectMenuItems();
			// Walked backwards so inserted entries don't shift ones not yet visited; e.g. [A, B(X,
			// Y)] becomes [A, X, Y].
			for (int i = menu.size() - 1; i >= 0; i--) {
				MenuCommand command = (MenuCommand) menu.elementAt(i);
				for (int j = 0; command.submenu != null && j < command.submenu.size(); j++)
					menu.insertElementAt(command.submenu.elementAt(j), i + 1 + j);
				if (command.submenu != null)
					menu.removeElementAt(i);
			}
			menuItems = new ActionCommand[menu.size()];
			for (int i = 0; i < menu.size(); i++) {
				MenuCommand command = (MenuCommand) menu.elementAt(i);
				// Each command gets its 1-based position as the third argument.
				menuItems[i] = ActionCommand.create(command.getLabel(), command.commandId, i + 1);
			}
		} else {
			// With a card and a list but nothing counted, only a single command with code 1 is
			// offered.
			if (cardAvailable && enabledCount == 0 && list != null)
				menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[181], (short) 1, 1) };
			else
				menuItems = null;
		}
		if (!(cardAvailable && target != null))
			setFocus(-1);
		Lightpilot.currentCanvas().refreshCommands();
		updateDisplay(false);
	}

	public void onError(int type, Exception e) {
		switch (type) {
		// Type 3: the list could not be fetched; the status is rebuilt without it and the error
		// shown.
		case 3:
			// Kunde inte hämta listan med kort från servern.
			Lightpilot.clearDialog();
			updateStatus();
			if (e != null)
				Lightpilot.showMessage(TextTable.texts[708], TextTable.texts[708] + ": " + e.toString(), null);
			break;
		case 6:
			// Kommunikationsproblem.
			if (e != null)
				Lightpilot.showMessage(TextTable.texts[709], TextTable.texts[709] + ": " + e.toString(), null);
			break;
		default:
			break;
		}
	}

	public void onDownloadFinished(Partition partition) {
		HybridItem[] list = null;
		String root = null;
		synchronized (this) {
			if (!cancelled) {
				list = mapFiles;
				root = targetRoot;
			}
		}

		if (root != null && list != null) {
			HybridItem next = null;

			// Markera kortet som färdigladdat
			int n = list.length;
			for (int i = 0; i < n; i++) {
				HybridItem item = list[i];
				// The first item whose name matches the finished partition is marked loaded with
				// the target version.
				if (partition.getName().equals(item.getName())) {
					item.markLoaded();
					item.setOverrideLength(-1L);
					item.setVersion(root);
					break;
				}
			}
		}
		// Sizes are fetched again from the first item, then the status is rebuilt.
		startDownload(true);
		updateStatus();
	}

	public void onTilesLoaded(PartitionEntry[] tiles) {
		HybridItem[] list = null;
		String currentRoot = null;
		String target = null;
		synchronized (this) {
			if (!cancelled) {
				list = mapFiles;
				currentRoot = activeRoot;
				target = targetRoot;
			}
		}

		if (target != null && list != null) {
			// Matching items are marked completed and take the card's version.
			for (int i = 0; i < tiles.length; i++) {
				PartitionEntry source = tiles[i];

				int n = list.length;
				for (int j = 0; j < n; j++) {
					if (source.getPartition().getName().equals(list[j].getName())) {
						list[j].markCompleted();
						list[j].setVersion(currentRoot);
						break;
					}
				}
			}

			// The size thread starts only when the card's version equals the server's.
			if (currentRoot != null && currentRoot.equals(target)) {
				startDownload(true);
			}
		} else if (tiles != null && tiles.length > 0) {
			// Listan med kort är inte hämtad. Skapa den utifrån
			// posterna.
			HybridItem[] newList = new HybridItem[tiles.length];
			for (int i = 0; i < tiles.length; i++) {
				PartitionEntry source = tiles[i];
				// Each entry becomes a completed item named after its partition, with one part per
				// manifest entry and that entry's size.
				HybridItem dest = new HybridItem(source.getPartition().getName(), source.getPartition().getName(), source.getPartition().getVersion());
				dest.markCompleted();
				for (int j = 0; j < source.getManifest().getEntryCount(); j++) {
					dest.addPart(source.getManifest().getEntryName(j), source.getManifest().getEntrySize(source.getManifest().getEntryName(j)));
				}
				newList[i] = dest;
			}

			synchronized (this) {
				// The rebuilt list is kept only when the card reported a partition name and the
				// screen was not reset.
				if (!cancelled && currentRoot != null) {
					mapFiles = newList;
				}
			}
		}

		Lightpilot.clearDialog();
		updateStatus();
	}

	public static int countAvailable(HybridItem[] items, boolean markDuplicates) {
		// Two marker objects compared by identity: ok for a name seen once, duplicate for one seen
		// again.
		Object ok = new Object();
		Object duplicate = new Object();
		Object data;
		String fileName;
		int countAvail = 0;
		int range = 0;
		Hashtable partitions = new Hashtable();

		// A null array counts as empty, so the result is 0.
		int itemCount = items != null ? items.length : 0;
		for (int i = 0; i < itemCount; i++) {
			HybridItem item = items[i];
			if (!item.isDone()) {
				// Bara räkna med de som redan är klara
				continue;
			}

			int n = item.getEntryCount();
			for (int j = 0; j < n; j++) {
				data = partitions.get(item.getEntryName(j));
				// Without markDuplicates a second done item with the same name turns ok into
				// duplicate; with it every name stays ok.
				if (data == null)
					partitions.put(item.getEntryName(j), ok);
				else if (!markDuplicates && data == ok)
					partitions.put(item.getEntryName(j), duplicate);
			}
		}

		// Hantera de som plötsligt blivit misslyckade. Markera dem
		// med rätt storlek.
		if (markDuplicates) {
			// Failed items are sized by parts no done item holds and each part is added to the
			// table, so a part shared by two failed items counts once; e.g. done A with {x, y} and
			// failed B with {y, z:5} gives B 5.
			for (int i = 0; i < itemCount; i++) {
				HybridItem item = items[i];
				// Bara räkna med de som inte blivit uppdaterade ännu.
				if (!item.isFailed())
					continue;

				// Lägg på bara de filer som inte redan har en partition.
				int n = item.getEntryCount();
				long totalSum = 0L;
				for (int j = 0; j < n; j++) {
					if (partitions.containsKey(item.getEntryName(j)))
						continue;

					totalSum += item.getPartLength(j);
					// Markera att vi har denna.
					partitions.put(item.getEntryName(j), ok);
				}

				// Ange hur många byte det behövs upptaga...
				item.setMeasuredLength(totalSum);
			}
		}

		for (int i = 0; i < itemCount; i++) {
			HybridItem item = items[i];
			// Bara räkna med de som inte blivit uppdaterade ännu.
			if (markDuplicates && item.isLoaded() || !markDuplicates && item.isDone()) {
				// Lägg på bara de filer som inte redan har en partition.
				int n = item.getEntryCount();
				long totalSum = 0L;
				for (int j = 0; j < n; j++) {
					// Without markDuplicates only parts held by one done item count; e.g. done A
					// {x:3, y:4} and C {y:4, z:2} give A 3, C 2 and return 2.
					if (markDuplicates && !partitions.containsKey(item.getEntryName(j)) || !markDuplicates && partitions.get(item.getEntryName(j)) == ok) {
						totalSum += item.getPartLength(j);
					}
				}
				// Ange hur många byte det behövs upptaga...
				item.setMeasuredLength(totalSum);
				countAvail++;
			}
		}

		return countAvail;
	}

}
