/*
 * Downloads a list of hybrid map partitions one at a time through a MapLoader, serving both as the
 * loader's listener and as its storage query. loadItems fills the list and sums the sizes of
 * failed items. onShow starts at index 0, or first deletes the first partition and lets onDeleted
 * start. downloadCurrent requests one item; the loader callbacks mark that item and call
 * advanceItem, which moves to the next item or, after the last one, shows a 15-second retry
 * countdown or a final state. Progress callbacks update the item and put a time estimate in the
 * title. The busy flag, guarded by this object's lock, stops new requests once a stop is
 * confirmed.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import prirotor.maploader.Connection2;
import prirotor.maploader.ConnectionFactory;
import prirotor.maploader.HttpStatusException;
import prirotor.maploader.MapLoader;
import prirotor.maploader.MapLoaderListener;
import prirotor.maploader.Partition;
import prirotor.maploader.PartitionEntry;
import prirotor.maploader.PartitionStorage;
import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.TextTable;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.hybrid.DownloadProgressWidget;
import se.pridatra.lp.hybrid.HybridItem;
import se.pridatra.lp.hybrid.HybridSettings;
import se.pridatra.lp.hybrid.UrlDownloader;
import se.pridatra.lp.util.DrawUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ListBox;

public final class MapDownloadScreen2 extends Page implements MapLoaderListener, PartitionStorage {
   /**
    * Set by startLoader and called from loadItems, onCode and several callbacks, so startLoader
    * must run first.
    */
   private MapDownloadScreen listener;
   private ListBox itemList;
   /**
    * Position of the item being downloaded; reaching the item count means the run is over.
    */
   private int currentIndex;
   private MapLoader mapLoader;
   /**
    * Set under the lock by command 105 and cleared by loadItems; downloadCurrent reads it under
    * the same lock before requesting.
    */
   private boolean busy;
   /**
    * True after a stop removed the current partition; the next onDownloadStarted or error 6 then
    * finishes through command 0 instead of notifying the listener.
    */
   private boolean mapRequested;
   /**
    * Set by shouldUpdate when the card is missing or too small, and stops the automatic retry
    * countdown.
    */
   private boolean lowSpace;
   private int retryCount;
   /**
    * Sum of the lengths of the failed items listed by loadItems, used as the denominator of the
    * time estimate.
    */
   private long totalSize;
   /**
    * Bytes of the items already passed; advanceItem adds currentBytes to it.
    */
   private long downloadedBytes;
   private long currentBytes;
   /**
    * Bytes already present for the current item when shouldUpdate accepted it, so that shown
    * progress continues from there.
    */
   private long baseOffset;
   private long startTime;
   private String errorMessage;

   public MapDownloadScreen2(MainCanvas parent) {
      super(parent, 1, 50);
      this.itemList = new ListBox(this, false);
      this.addItem(this.itemList);
      this.title = TextTable.texts[671];
      this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[167], (short)7, 1) };
   }

   public void startLoader(MapDownloadScreen screen, String mapDir) {
      // The loader is created only once; later calls just replace the listener.
      if(this.mapLoader == null) {
         this.mapLoader = new MapLoader(this, mapDir, "pridatra/hybrid/", new ConnectionFactory() {
            public Connection2 openConnection(String href) throws IOException, HttpStatusException {
               // Each connection the loader opens is a UrlDownloader that has already started
               // fetching the href.
               UrlDownloader urlLoader = new UrlDownloader();
               urlLoader.download(href);
               return urlLoader;
            }
         }, 1, this);
      }

      this.listener = screen;
   }

   public void loadItems(Vector items) {
      // Any download run by the listener is stopped before the list is rebuilt.
      this.listener.stopDownload();
      this.title = TextTable.texts[671];
      this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[167], (short)7, 1) };
      this.itemList.clearItems();
      this.totalSize = 0L;
      int itemCount = items.size();

      for(int i = 0; i < itemCount; ++i) {
         HybridItem item = (HybridItem)items.elementAt(i);
         // Only items that report failed or done are listed, and only failed ones add their length
         // to totalSize.
         if(item.isFailed() || item.isDone()) {
            this.itemList.addItem(new DownloadProgressWidget(item));
            if(item.isFailed()) {
               this.totalSize += item.getLength();
            }
         }
      }

      if(itemCount > 0) {
         this.itemList.setSelectedIndex(0);
      }

      synchronized(this) {
         this.busy = false;
      }

      // Resets the per-run state, so a fresh run again allows up to 60 retries.
      this.errorMessage = null;
      this.mapRequested = false;
      this.lowSpace = false;
      this.retryCount = 0;
   }

   public void onShow() {
      int itemCount = this.itemList.getCount();
      if(itemCount > 0) {
         // When the local version can't be read, every item is marked done and the screen goes
         // straight to its final state.
         String currentName = this.getCurrentPartitionName();
         if(currentName != null) {
            String[] pending = new String[itemCount];

            int i;
            for(i = 0; i < itemCount; ++i) {
               pending[i] = ((DownloadProgressWidget)this.itemList.getItem(i)).getName();
            }

            HybridSettings.setEntries(pending, true);
            // If the local version matches the first item's version, or there is no loader,
            // downloading starts now. Otherwise the first item's partition is deleted, and
            // onDeleted starts the download.
            if(currentName.equals(((DownloadProgressWidget)this.itemList.getItem(0)).getVersion()) || this.mapLoader == null) {
               this.currentIndex = 0;
               this.downloadedBytes = 0L;
               this.startTime = System.currentTimeMillis();
               this.downloadCurrent();
            } else {
               this.mapLoader.deletePartition(((DownloadProgressWidget)this.itemList.getItem(0)).getVersion());
            }
         } else {
            for(int i = 0; i < itemCount; ++i) {
               ((DownloadProgressWidget)this.itemList.getItem(i)).setDone();
            }

            this.title = TextTable.texts[673];
            this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[161], (short)0, 1) };
            Lightpilot.currentCanvas().refreshCommands();
         }
      }

   }

   public void layout() {
      // Places the list below a 26-pixel header with one pixel of gap.
      this.itemList.setBounds(0, 26 + 1, this.width, this.height - 26 - 2);
   }

   public void onCode(short cmd) {
      switch(cmd) {
      case 105:
         synchronized(this) {
            // Blocks further requests from downloadCurrent before the current partition is
            // removed.
            this.busy = true;
         }

         Partition part = this.mapLoader != null ? this.mapLoader.getCurrentPartition() : null;
         if(part != null && this.mapLoader != null) {
            // The finish is deferred until the loader reports the removal through
            // onDownloadStarted or error 6.
            this.mapRequested = true;
            this.mapLoader.removePartition(part);
            break;
         }
         // Nothing to stop: finish the screen as for command 0
      case 0:
         int itemCount = this.itemList.getCount();
         // With items still left and no stop in progress, the user is asked to confirm instead of
         // finishing. Reached from command 105, busy is true, so this branch always finishes.
         if(this.currentIndex < itemCount && !this.busy) {
            this.onCode((short)7);
         } else {
            int successCount = 0;

            for(int skipped = 0; skipped < itemCount; ++skipped) {
               // Each item is finalised and successes are counted; the last-update time is touched
               // only if at least one item succeeded.
               if(((DownloadProgressWidget)this.itemList.getItem(skipped)).tryFinish()) {
                  ++successCount;
               }
            }

            if(successCount > 0) {
               HybridSettings.touchLastUpdate();
            }

            HybridSettings.setEntries((String[])null, true);
            this.listener.startDownload(true);
            Lightpilot.goBack(47);
         }
         break;
      case 7:
         // A yes answer sends command 105, the confirmed stop.
         Lightpilot.showDialog(new ConfirmDialog(TextTable.texts[167], TextTable.texts[674], TextTable.texts[159], TextTable.texts[160], this, (short)105, (short)-1, (short)-1, null));
         break;
      case 76:
         Lightpilot.clearDialog();
         // A retry from the countdown starts again at the first item.
         this.currentIndex = 0;
         this.downloadCurrent();
         break;
      case 77:
         Lightpilot.clearDialog();
         this.title = TextTable.texts[673];
         this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[161], (short)0, 1) };
            Lightpilot.currentCanvas().refreshCommands();
         break;
      default:
         break;
      }

   }

   public void releaseLoader() {
      if(this.mapLoader != null) {
         // Cancels and drops the loader so that the next startLoader builds a new one.
         this.mapLoader.cancel(true);
         this.mapLoader = null;
      }

      this.itemList.clearItems();
   }

   public String getCurrentPartitionName() {
      String partName = null;

      try {
         if(this.mapLoader != null) {
            // Returns null when there is no loader or the version read throws IOException.
            partName = this.mapLoader.getLocalVersion();
         }
      } catch (IOException e) {
      }

      return partName;
   }

   public long getFileSize(PartitionEntry ref) {
      // -1 means unknown: there is no loader or sizeOf threw.
      long fileSize = -1L;

      try {
         if(this.mapLoader != null) {
            fileSize = this.mapLoader.sizeOf(ref);
         }
      } catch (Exception e) {
         fileSize = -1L;
      }

      return fileSize;
   }

   public boolean isCardMounted() {
      boolean cardMounted = false;

      try {
         // The system property wins when set and counts as mounted only for "1"; otherwise the
         // loader's local readiness decides, and any exception means not mounted.
         String value = System.getProperty("CardMounted");
         if(value != null) {
            cardMounted = value.equals("1");
         } else if(this.mapLoader != null) {
            cardMounted = this.mapLoader.isLocalReady();
         }
      } catch (Exception e) {
         cardMounted = false;
      }

      return cardMounted;
   }

   public long getCardAvailSize() {
      long availSize = -1L;

      try {
         String value = System.getProperty("CardAvailSize");
         if(value != null) {
            // A property value that is not a number makes parseLong throw, which yields -1
            // (unknown); shouldUpdate doesn't block on -1.
            availSize = Long.parseLong(value);
         } else if(this.mapLoader != null) {
            availSize = this.mapLoader.getLocalSize();
         }
      } catch (Exception e) {
         availSize = -1L;
      }

      return availSize;
   }

   public void listPartitions() {
      if(this.mapLoader != null) {
         this.mapLoader.listPartitions();
      }

   }

   public void removePartition(Partition currentItem) {
      if(this.mapLoader != null) {
         this.mapLoader.removePartition(currentItem);
      }

   }

   public void downloadCurrent() {
      DownloadProgressWidget currentItem = (DownloadProgressWidget)this.itemList.getItem(this.currentIndex);
      // Items reporting failed are skipped without a request; this can recurse through advanceItem
      // over consecutive failed items.
      if(currentItem.isFailed()) {
         this.advanceItem();
      } else {
         currentItem.setPaused();

         try {
            // The request is made only while not busy and with a loader, under the same lock as
            // the stop. If busy, nothing is requested and the index doesn't move.
            synchronized(this) {
               if(!this.busy && this.mapLoader != null) {
                  Lightpilot.log("Partition descriptor file size: " + currentItem.createEntry().getManifest().getEntrySize("Transportation2/1.rlib"));
                  this.mapLoader.downloadPartition(currentItem.createEntry());
               }
            }
         } catch (IllegalStateException e) {
            currentItem.setDone();
            this.advanceItem();
         } catch (IllegalArgumentException e) {
            currentItem.setDone();
            this.advanceItem();
         }

      }
   }

   public void advanceItem() {
      // Folds the finished item's bytes into the total before moving on, so the estimate covers
      // passed items.
      this.downloadedBytes += this.currentBytes;
      this.currentBytes = 0L;
      ++this.currentIndex;
      int itemCount = this.itemList.getCount();
      if(this.currentIndex < itemCount) {
         this.downloadCurrent();
      } else {
         int successCount = 0;

         // After the last item, the items reporting done are counted to decide between a retry and
         // a final state.
         for(int failMessage = 0; failMessage < itemCount; ++failMessage) {
            if(((DownloadProgressWidget)this.itemList.getItem(failMessage)).isDone()) {
               ++successCount;
            }
         }

         if(successCount > 0) {
            // Retries only when space wasn't the cause and fewer than 60 countdowns were shown: at
            // retryCount 59 one more runs, and at 60 the run ends through command 77.
            if(!this.lowSpace && this.retryCount < 60) {
               // Adds the last error message on a new line when it is non-empty.
               final String dialogText = this.errorMessage != null && this.errorMessage.length() > 0?TextTable.texts[701] + "\n" + this.errorMessage:TextTable.texts[701];
               // Counts down 15 seconds, then retries via command 76; cancelling sends 77
               DialogScreen panel = new DialogScreen(1, "") {
                  private Listener listener;
                  private String message;
                  private int labelY;
                  private TextBlock richText;
                  private boolean extraRow;
                  private long startMillis = System.currentTimeMillis();
                  private long now = 0L;

                  {
                     this.message = dialogText;
                     // Ticks and the cancel answer are routed back to the outer screen's onCode.
                     this.listener = MapDownloadScreen2.this;
                     this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[167], (short)7, 1) };
                     this.canScroll();
                  }

                  public boolean canScroll() {
                     // The countdown row sits below the message box: with lineHeight 16,
                     // shadowOffset is 8, labelY is the old height plus 2, and the height grows by
                     // 28.
                     int shadowOffset = ListScreen.defaultStyle.lineHeight / 2;
                     this.richText = new TextBlock(this.message, ListScreen.defaultStyle, this.contentWidth());
                     this.addMessageBox(this.richText, 0);
                     this.labelY = this.height + shadowOffset / 4;
                     this.height += 10 + shadowOffset + 10;
                     if(this.extraRow) {
                        this.height += ListScreen.lineHeight + 5;
                     }

                     return true;
                  }

                  public void paintExtra(Graphics g) {
                     g.setColor(Colors.palette[10]);
                     // Seconds left, clamped at 0: with 4200 ms elapsed, 10800 / 1000 gives 10.
                     // now is updated only on a tick, so the number changes once per second.
                     long remaining = (15000L - (this.now - this.startMillis)) / 1000L;
                     String timeText = DrawUtil.replacePlaceholder(TextTable.texts[718], String.valueOf(remaining > 0L?remaining:0L));
                     ListScreen.defaultStyle.drawCentered(g, timeText, this.originX + this.width / 2, this.originY + this.labelY + 1);
                  }

                  public void onCode(short command) {
                     switch(command) {
                     case 7:
                        this.listener.onCode((short)77);
                        break;
                     case 114:
                        // Ticks act only while this dialog is the current one, so dismissing it
                        // ends the one-second chain.
                        if(Lightpilot.currentDialog == this) {
                           this.now = System.currentTimeMillis();
                           if(this.now - this.startMillis > 15000L) {
                              this.listener.onCode((short)76);
                           } else {
                              Lightpilot.controller.schedule(1000L, (short)114, this);
                              this.updateDisplay(true);
                           }
                        }
                     }

                  }
               };
               Lightpilot.showDialog(panel);
               // The first tick runs at once, painting the count and starting the one-second
               // chain.
               panel.onCode((short)114);
               // The error is cleared and one retry is counted for each countdown shown.
               this.errorMessage = null;
               ++this.retryCount;
            } else {
               this.onCode((short)77);
               // Out of space, the last message is shown after the final state is set.
               if(this.lowSpace && this.errorMessage != null) {
                  Lightpilot.showMessage(TextTable.texts[713], this.errorMessage, null);
               }

               this.errorMessage = null;
            }
         } else {
            // No item reported done, so a different final title is shown and hybrid settings are
            // enabled.
            this.title = TextTable.texts[672];
            this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[161], (short)0, 1) };
            Lightpilot.currentCanvas().refreshCommands();
            HybridSettings.setEnabled(true);
         }
      }

      this.updateDisplay(false);
   }

   public void onDownloadStarted(Partition partition) {
      // Forwarded to the listener unless a stop is removing the partition, in which case the
      // screen finishes.
      if(!this.mapRequested) {
         this.listener.onDownloadFinished(partition);
      } else {
         this.mapRequested = false;
         this.onCode((short)0);
      }

   }

   public void onPartitionRefsListed(PartitionEntry[] requestedResources) {
      this.listener.onTilesLoaded(requestedResources);
   }

   public void onDeleted(String part) {
      // Runs after the deletion requested by onShow and starts the run with a fresh byte count and
      // clock.
      this.currentIndex = 0;
      this.downloadedBytes = 0L;
      this.startTime = System.currentTimeMillis();
      this.downloadCurrent();
   }

   public void onUpToDate(Partition partition) {
      ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).setDone();
      this.advanceItem();
   }

   public void onUpdated(Partition partition) {
      ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).setFailed();
      this.advanceItem();
   }

   /**
    * The item shows baseOffset plus progress, so a resumed item counts the bytes it already had.
    */
   public void onProgress(Partition partition, long progress) {
      ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).setDownloaded(this.baseOffset + progress);
      this.currentBytes = progress;
      long downloaded = this.downloadedBytes + this.currentBytes;
      // The estimate starts only beyond 1% of the total. For example, a total of 1000000, 250000
      // downloaded and 30000 ms elapsed give a ratio of 3.0 and 90 seconds, which is shown as 1
      // minute by integer division.
      if(downloaded > 0L && this.totalSize > 0L && (double)downloaded / (double)this.totalSize > 0.01D) {
         double left = (double)(this.totalSize - downloaded) / (double)downloaded;
         long seconds = left < 0.0D?0L:(long)((double)(System.currentTimeMillis() - this.startTime) * left / 1000.0D);
         this.title = TextTable.texts[671] + " " + (seconds > 60L?TextTable.texts[675] + ": " + seconds / 60L + " " + TextTable.texts[20]:TextTable.texts[675] + ": " + seconds + " " + TextTable.texts[22]);
      }

      this.updateDisplay(false);
   }

   public void onError(int error, Exception ex) {
      switch(error) {
      case 3:
         this.listener.onError(error, ex);
         break;
      // Error 4 fails only the current item and keeps its message for the retry dialog; error 5
      // ends the whole run by moving the index past the last item.
      case 4:
         ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).setDone();
         this.errorMessage = ex != null?ex.getMessage():null;
         this.advanceItem();
         break;
      case 5:
         this.currentIndex = this.itemList.getCount();

         for(int i = 0; i < this.currentIndex; ++i) {
            ((DownloadProgressWidget)this.itemList.getItem(i)).setDone();
         }

         this.title = TextTable.texts[673];
         this.menuItems = new ActionCommand[] { ActionCommand.create(TextTable.texts[161], (short)0, 1) };
            Lightpilot.currentCanvas().refreshCommands();
         if(ex != null) {
            Lightpilot.showMessage(TextTable.texts[673], ex.getMessage(), null);
         }

         this.updateDisplay(false);
         break;
      case 6:
         // Handled like onDownloadStarted: forwarded unless a stop is in progress.
         if(!this.mapRequested) {
            this.listener.onError(error, ex);
         } else {
            this.mapRequested = false;
            this.onCode((short)0);
         }
      }

      if(ex != null) {
         Lightpilot.log("MapLoader error: " + error + " - " + ex.getMessage());
      }

   }

   public void onHttpError(int error, HttpStatusException ex) {
      switch(error) {
      // Marks the current item done and advances, then falls through to the logging; other codes
      // are only logged.
      case 4:
         ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).setDone();
         this.errorMessage = ex != null?ex.getMessage():null;
         this.advanceItem();
      default:
         if(ex != null) {
            Lightpilot.log("MapLoader HTTP error: " + error + " - " + ex.getMessage());
         }

      }
   }

   public boolean shouldUpdate(Partition partition, int numRefs, long totalSize) {
      boolean shouldUpdate = false;
      // Refuses the update when no card is mounted or a known free size is below the needed size,
      // setting lowSpace so that no retry follows.
      if(!this.isCardMounted()) {
         this.errorMessage = TextTable.texts[717];
         this.lowSpace = true;
      } else {
         long availSize = this.getCardAvailSize();
         if(availSize != -1L && availSize < totalSize) {
            this.errorMessage = TextTable.texts[684];
            this.lowSpace = true;
         } else {
            // Sets the item's total to the bytes it already has plus the new size: 200 already
            // present and 800 to fetch gives 1000.
            this.baseOffset = ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).getDownloaded();
            ((DownloadProgressWidget)this.itemList.getItem(this.currentIndex)).setTotal(this.baseOffset + totalSize);
            shouldUpdate = true;
         }
      }

      return shouldUpdate;
   }

   public String formatName(String name, long offset, String label) {
      // The label is ignored: "a" with offset 512 gives "a!512".
      return name + '!' + offset;
   }

   public void onPartitionsListed(Partition[] parts) {
   }

   public boolean supportsResume() {
      return true;
   }

   public String resolvePath(String name) {
      return "";
   }
}
