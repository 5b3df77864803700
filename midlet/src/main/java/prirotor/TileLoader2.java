/*
 * Loads geodata from a remote server and a local page cache. start opens the database and blocks
 * until report parses the reply, storing a session handle and the dataset names; every later
 * request carries that handle. Tile jobs are fetched from the cache or batched into DatasetRead
 * requests whose streamed replies readTileStream parses and caches, adding child jobs through
 * addTiles. Server error codes sent in place of a size either fail the work or, for an expired
 * handle, start a reconnect through refreshHandle and park the work in pendingJobs until the new
 * handle arrives. Shared job and handle state is guarded by this object's monitor.
 */
package prirotor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import prirotor.cache.PageStore;
import prirotor.context.ArrayBlockSource;
import prirotor.context.DecryptingStream;
import prirotor.context.LineReader;
import prirotor.util.StringUtil;
import prirotor.map.draw.GlyphRenderer;
import prirotor.misc.DataLoader;
import prirotor.misc.ObjectList;
import prirotor.misc.Reporter;
import com.mivalor.debug.DebugLog;

final class TileLoader2 extends TileLoader implements Reporter {
   /**
    * Work waiting for a valid handle, each entry Object[]{tag, reporter, dataset, query};
    * retryPending resends the entries and clears the list.
    */
   private final ObjectList pendingJobs = new ObjectList();
   private final String key;
   private final String cacheToken;
   private final int appId;
   private final boolean secure;
   private final PageStore tileCache;
   private final boolean online;
   private final String baseUrl;
   /**
    * Session handle from DatabaseOpen; null while no open or reconnect reply has stored one, which
    * holds back tile requests.
    */
   private String handle = null;
   /**
    * When the handle was stored, in milliseconds; refreshHandle reconnects only once it is over a
    * minute old.
    */
   private long handleTime = 0L;
   private final Reporter listener;
   private boolean closed = false;
   /**
    * Set after the first cache-store failure so later ones are not logged again.
    */
   private boolean cacheFailed = false;
   /**
    * Handle cleared by refreshHandle, put back by reportText if the reconnect fails.
    */
   private String lastHandle = null;

   TileLoader2(final String url, String credentials, int appId, Reporter listener, PageStore cache, boolean offline) throws GeoException {
      super(url, pathOf(url));
      // Server endpoint base: the url up to "geodata/" with "PriroTorServer2_0" appended; endpoint
      // names such as /DatabaseOpen are added to it.
      this.baseUrl = new StringBuffer().append(url.substring(0, url.indexOf("geodata/"))).append("PriroTorServer2_0").toString();
      this.listener = listener;
      // A blank placeholder keeps the charAt(0) calls below valid; it yields an empty key and
      // secure false.
      if(credentials == null || credentials.length() == 0) {
         credentials = " ";
      }

      String keySpec = credentials;
      String token = null;
      // 'M' marks a key with further '|'-separated parts; a part starting with 'C' carries the cache token
      if(credentials.charAt(0) == 77) {
         String[] parts;
         keySpec = (parts = StringUtil.split(credentials.substring(1), '|'))[0];
         if(parts.length > 1 && parts[1].charAt(0) == 67) {
            token = parts[1].substring(1);
         }
      }

      // The first character of the key part selects secure ('S') mode and the rest is the key; for
      // "MSabc|Cxyz" this gives secure true, key "abc" and cache token "xyz".
      this.secure = keySpec.charAt(0) == 83;
      this.key = keySpec.substring(1);
      this.cacheToken = token;
      this.appId = appId;
      this.tileCache = cache;
      this.online = !offline;
   }

   private static String pathOf(String url) {
      String marker = "/geodata/";
      int start;
      // If the marker is absent indexOf gives -1, so start is -1 + 9 = 8, below the marker length
      // 9, and the url is rejected; otherwise the path is whatever follows the marker.
      if((start = url.indexOf(marker) + marker.length()) < marker.length()) {
         throw new IllegalArgumentException(new StringBuffer().append("Illegal url ").append(url).append(" (must contain ").append(marker).append(")").toString());
      } else {
         return url.substring(start);
      }
   }

   public final synchronized void start() throws GeoException {
      // Empties the dataset-name queue, which the open reply refills.
      this.queue.setSize(0);
      if(this.online) {
         // State 1 means opening; report sets 0 for OK, 3 for AccessDenied and 2 for other
         // failures, and reportText sets 2 when the request itself fails.
         this.state = 1;
         String params = new StringBuffer().append("db=").append(this.keyPrefix).append("&appid=").append(this.appId).append("&key=").append(this.key).toString();
         String serverUrl = this.baseUrl;
         // Rewrites "http:..." to "https:..." by keeping everything from the colon on.
         if(this.secure & this.baseUrl.startsWith("http:")) {
            serverUrl = new StringBuffer().append("https").append(this.baseUrl.substring(4)).toString();
         }

         // The reply returns to report or reportText tagged "odbid"; those methods compare tags by
         // reference, which holds because equal string literals are the same object.
         DataLoader.getInstance().queueLoad(new StringBuffer().append(serverUrl).append("/DatabaseOpen").toString(), params, false, this, "odbid", this.tileCache, new StringBuffer().append("open").append(this.keyPrefix).toString(), false);

         try {
            // Waits on this object's monitor until report or reportText changes the state and
            // calls notifyAll; an interrupt ends the wait, and a state still 1 then fails below.
            while(this.getState() == 1) {
               this.wait();
            }
         } catch (InterruptedException e) {
         }

         if(this.getState() != 0) {
            // buffer holds the detail lines of the open reply or the failure message.
            throw new GeoException(new StringBuffer().append("Failed to open ").append(this.getName()).append(": ").append(this.buffer).toString());
         }
      } else {
         // Offline, the loader is ready at once and works from the cache only.
         this.state = 0;
      }

   }

   protected final void onStop() {
      // Marks the loader closed so reportText stops reconnecting.
      this.closed = true;
      if(this.state == 0) {
         if(this.online) {
            String params = new StringBuffer().append("handle=").append(this.handle).toString();
            String closeUrl = new StringBuffer().append(this.baseUrl).append("/DatabaseClose").toString();
            // The close request is sent without a reporter, so its reply is ignored.
            DataLoader.getInstance().queueLoadDefault(closeUrl, params, false, (Reporter)null, (Object)null);
         }

         this.state = 1;
      }
   }

   private static LineReader newReader(InputStream stream) {
      InputStreamReader reader;
      try {
         // Reply text is read as ISO-8859-1, falling back to the platform default encoding where
         // that name is unsupported.
         reader = new InputStreamReader(stream, "ISO-8859-1");
      } catch (UnsupportedEncodingException e) {
         reader = new InputStreamReader(stream);
      }

      return new LineReader(reader);
   }

   /**
    * Reply format: status line, handle line, '|'-separated dataset names, then detail lines up to
    * an "<EOM>" line; an IOException empties status so the caller sees a failed open.
    */
   private static void readOpenReply(InputStream stream, StringBuffer status, StringBuffer newHandle, StringBuffer datasets, StringBuffer details) {
      try {
         LineReader reader = newReader(stream);
         status.append(reader.readLine());
         newHandle.append(reader.readLine());
         datasets.append(reader.readLine());
         String line = reader.readLine();

         while(!line.equals("<EOM>")) {
            details.append(line);
            // Reaching end of input before "<EOM>" counts as a malformed reply.
            if(reader.isEof()) {
               throw new IOException("Invalid reply from database open");
            }

            line = reader.readLine();
         }
      } catch (IOException e) {
         status.setLength(0);
         DebugLog.error("Failed to open database", e);
      }
   }

   public final void unbindSource(GeoDataset dataset) {
      String name = dataset.getName();
      String params = new StringBuffer().append("handle=").append(this.handle).append("&").append("ds=").append(name).toString();
      // The root tile's cache key is tileKey(name, 1, 0), the same key handleError removes after a
      // failed open.
      String rootKey = tileKey(name, 1, 0);
      boolean hasData = this.tileCache.exists(rootKey);
      // Offline use is only possible with the root already cached.
      if(!this.online && !hasData) {
         throw new RuntimeException("offline and no data in getRoot");
      } else {
         String openUrl = new StringBuffer().append(this.baseUrl).append("/DatasetOpen").toString();
         // The reply reaches report tagged with the dataset, which checks the size header and
         // loads the root.
         DataLoader.getInstance().queueRequest(openUrl, params, false, rootKey, (byte)1, this, dataset, this.tileCache, false);
      }
   }

   private synchronized void refreshHandle() {
      if(this.online) {
         if(this.handle != null) {
            // Only an existing handle older than 60000 ms is renewed; clearing it makes
            // buildTileQuery return null and findJobByState hold back new jobs until the "rdbid"
            // reply stores a new one.
            if(System.currentTimeMillis() - this.handleTime > 60000L) {
               String params = new StringBuffer().append("db=").append(this.keyPrefix).append("&appid=").append(this.appId).append("&key=").append(this.key).append("&oldhandle=").append(this.handle).toString();
               this.lastHandle = this.handle;
               this.handle = null;
               String serverUrl = this.baseUrl;
               if(this.secure & this.baseUrl.startsWith("http:")) {
                  serverUrl = new StringBuffer().append("https").append(this.baseUrl.substring(4)).toString();
               }
               // The old handle goes along as oldhandle; the reply is handled in report under tag
               // "rdbid".
               DataLoader.getInstance().load(new StringBuffer().append(serverUrl).append("/DatabaseOpen").toString(), params, false, this, "rdbid");
            }
         }
      }
   }

   private synchronized void retryPending() {
      try {
         for(int i = 0; i < this.pendingJobs.size(); ++i) {
            Object[] job = (Object[])this.pendingJobs.get(i);
            GeoDataset dataset = (GeoDataset)job[2];
            String query = (String)job[3];
            // A dataset without a query is a failed DatasetOpen, so it is reopened.
            if(dataset != null && query == null) {
               this.unbindSource(dataset);
            } else {
               // replace the old handle in the stored query with the current one
               String currentHandle = this.handle;
               String marker = "handle=";
               // For "handle=A&ds=x" and current handle B: start is 7, end is the index of the
               // first '&' after it, and the rebuilt query is "handle=B&ds=x".
               int start = query.indexOf(marker) + marker.length();
               int end = query.indexOf("&", start);
               String head = query.substring(0, start);
               String tail = query.substring(end);
               query = new StringBuffer().append(head).append(currentHandle).append(tail).toString();
               this.requestDynamic(query, job);
            }
         }
      } finally {
         // Cleared even on an exception, so each queued job is resent at most once per call.
         this.pendingJobs.clear();
      }

   }

   private synchronized void enqueue(Object tag, Reporter reporter, GeoDataset dataset, String query) {
      this.pendingJobs.add(new Object[]{tag, reporter, dataset, query});
      // With a handle present the job goes out at once; otherwise it waits for the reconnect
      // reply, whose OK branch calls retryPending.
      if(this.handle != null) {
         this.retryPending();
      }

   }

   // codes 999990..999999 are server error codes sent in place of a data size
   private boolean handleError(int code, Object tag, Reporter reporter, GeoDataset dataset, String query) {
      boolean noQuery = query == null;
      if(code >= 999990 && code <= 999999) {
         // Code 999996, and 999998 on a dynamic query, mean the handle must be renewed and the
         // work retried; any other code fails it, through reporter when one is given, else by
         // failing the dataset with "Not found" for 999997 or "code=<n>".
         if(code != 999996 && (code != 999998 || noQuery)) {
            if(reporter != null) {
               reporter.reportText(GEODATA_EVENT, tag, (Object)null, "Failed to load data");
            } else {
               dataset.fail(code == 999997?"Not found":new StringBuffer().append("code=").append(code).toString());
            }
         } else {
            this.refreshHandle();
            this.enqueue(tag, reporter, dataset, query);
         }

         // A null tag marks a DatasetOpen reply, whose cached root entry is removed.
         if(tag == null) {
            this.tileCache.remove(tileKey(dataset.getName(), 1, 0));
         }

         return true;
      } else {
         return false;
      }
   }

   private void requestDynamic(String query, Object[] job) {
      String dynamicUrl = new StringBuffer().append(this.baseUrl).append("/DatasetDynamic").toString();
      // The job array travels as the tag, so its reply lands in report's Object[] branch.
      DataLoader.getInstance().queueLoadDefault(dynamicUrl, query, false, this, job);
   }

   protected final void onTileReady(Level level) {
      String name = level.getDataset().getName();

      // Touches the cache key of the level and of every ancestor, passing order 1 for the given
      // level and one more per step up; a level with two ancestors gives 1, 2, 3.
      for(int order = 1; level != null; level = (Level)level.getParent()) {
         this.tileCache.touch(tileKey(name, level.getLevel(), level.getDepth()), order);
         ++order;
      }

   }

   private synchronized String buildTileQuery(LoadJob job) {
      // No handle means a reconnect is pending; the caller then sends nothing and leaves the job
      // as it is.
      if(this.handle == null) {
         return null;
      }
      Request request = job.request;
      StringBuffer query;
      (query = new StringBuffer(200)).append("handle=");
      query.append(this.handle);
      query.append('&');
      query.append("ds=");
      query.append(job.tile.getDataset().getName());
      query.append('&');
      int revision;
      // Revision 0 omits the v parameter.
      if((revision = job.tile.getDataset().getRevision()) != 0) {
         query.append("v=");
         query.append(revision);
         query.append('&');
      }

      query.append("bounds=");
      query.append(request.minCorner[0]);
      query.append('+');
      query.append(request.minCorner[1]);
      query.append('+');
      query.append(request.maxCorner[0]);
      query.append('+');
      query.append(request.maxCorner[1]);
      query.append('&');
      query.append("level=");
      query.append(request.priority);
      query.append('&');
      query.append("tileinfo=");
      Request snapshot;
      (snapshot = new Request()).priority = request.getPriority();
      snapshot.minCorner = request.getMin();
      snapshot.maxCorner = request.getMax();
      job.prior = snapshot;
      byte count = 0;

      // at most 25 tiles are asked for in one request
      for(int i = 0; i < this.jobs.size(); ++i) {
         LoadJob other;
         // Batches every not-yet-started job of the same request, plus this one, whose child slot
         // is still empty; each adds seven '+'-separated numbers: parent bounds (2), child bounds
         // (2), tile level minus one, x and y.
         if((other = (LoadJob)this.jobs.get(i)).request == request && (other.state == LoadJob.NONE || other == job)) {
            Level tile = other.tile;
            int dims = tile.getCount();
            short index = tile.findChildIndex(other.x, other.y);
            if(tile.getChildAt(index) == null) {
               int[] parentBounds = new int[dims];
               tile.getParentBounds(index, parentBounds);
               int[] childBounds = new int[dims];
               tile.getChildBounds(index, childBounds);
               if(count > 0) {
                  query.append("+");
               }

               query.append(parentBounds[0]);
               query.append('+');
               query.append(parentBounds[1]);
               query.append('+');
               query.append(childBounds[0]);
               query.append('+');
               query.append(childBounds[1]);
               query.append('+');
               query.append(tile.getTileLevel() - 1);
               query.append('+');
               query.append(other.x);
               query.append('+');
               query.append(other.y);
               // Marked LOADING with the snapshot so tileReceived can match its record in the
               // reply stream.
               other.state = LoadJob.LOADING;
               other.prior = snapshot;
               ++count;
            }
         }

         if(count >= 25) {
            break;
         }
      }

      return query.toString();
   }

   protected final LoadJob findJobByState(int state) {
      // While online without a handle, no not-yet-started job is handed out, so requests wait for
      // the reconnect.
      return this.online && state == LoadJob.NONE && this.handle == null?null:super.findJobByState(state);
   }

   private synchronized void addTiles(Cluster cluster, LoadJob job) {
      Level level = (Level)cluster;
      Request request = job.request;
      Request prior = job.prior;
      // Children are added only when the loaded cluster is above the level wanted by the current
      // request or by the snapshot that fetched it.
      if(cluster != null && (request.priority < level.getTileLevel() || prior.priority < level.getTileLevel())) {
         int dims = level.getCount();

         for(short index = 0; index < level.getChildCount(); ++index) {
            if(level.getChildAt(index) == null) {
               int[] parentBounds = new int[dims];
               int[] childBounds = new int[dims];
               level.getParentBounds(index, parentBounds);
               level.getChildBounds(index, childBounds);
               int newState;
               // Children inside the snapshot's bounds are marked LOADING with the snapshot, so
               // records for them in the running stream are matched by tileReceived; others inside
               // the current request's bounds wait as NONE, and the rest are skipped.
               if(prior.priority < level.getTileLevel() && GeoCell.isInsideBounds(prior.minCorner, prior.maxCorner, parentBounds, childBounds)) {
                  newState = LoadJob.LOADING;
               } else {
                  if(request.priority >= level.getTileLevel() || !GeoCell.isInsideBounds(request.minCorner, request.maxCorner, parentBounds, childBounds)) {
                     continue;
                  }

                  newState = LoadJob.NONE;
               }

               LoadJob newJob;
               (newJob = new LoadJob(level, level.getEntryClass(index), level.getEntryIndex(index), index)).request = request;
               newJob.prior = newState == LoadJob.LOADING?prior:null;
               newJob.state = newState;

               int i;
               // A job with the same key is replaced rather than duplicated.
               for(i = 0; i < this.jobs.size(); ++i) {
                  if(((LoadJob)this.jobs.get(i)).sameKeyAs(newJob)) {
                     break;
                  }
               }

               if(i == this.jobs.size()) {
                  this.jobs.add(newJob);
               } else {
                  this.jobs.set(i, newJob);
               }
            }
         }
      }

      int cost;
      // Here the request cost can only drop; a lower computed priority is stored and the request
      // refreshed.
      if((cost = this.computePriority(request)) < request.cost) {
         request.cost = (short)cost;
         request.refresh();
      }

   }

   /**
    * Matches a streamed record to the job with the same x, y and dataset that has a snapshot; with
    * no match it returns null and the caller neither parses nor caches it, otherwise it parses the
    * child, marks the job DONE, adds its children and returns the cache key.
    */
   private final String tileReceived(byte[] data, int length, int x, int y, GeoDataset dataset) throws GeoException {
      ArrayBlockSource source = new ArrayBlockSource(data, length);
      LoadJob job = null;
      synchronized(this) {
         for(int i = 0; i < this.jobs.size(); ++i) {
            boolean sameY = (job = (LoadJob)this.jobs.get(i)).y == y;
            boolean sameX = job.x == x;
            boolean sameDataset = job.tile.getDataset() == dataset;
            boolean requested = job.prior != null;
            if(sameY && sameX && sameDataset && requested) {
               break;
            }
            // Reset so a loop that finds no match leaves job null.
            job = null;
         }

         if(job == null) {
            return null;
         }
      }

      // Parsing runs outside the lock; only the lookup needed it.
      Cluster child = job.tile.getChild(job.level, source);
      job.result = (Level)child;
      job.state = LoadJob.DONE;
      this.addTiles(child, job);
      this.evictJobs();
      return tileKey(job.tile.getDataset().getName(), job.x, job.y);
   }

   protected final void loadJob(LoadJob job) throws IOException, GeoException {
      try {
         switch(job.state) {
         case LoadJob.LOADING:
            String cacheKey = tileKey(job.tile.getDataset().getName(), job.x, job.y);
            // The cache is tried first; with a cache token, stored bytes pass through decryptArray
            // before use, as readTileStream applies it before storing.
            byte[] data = this.tileCache.load(cacheKey);
            if (this.cacheToken != null && data != null) {
               DecryptingStream.decryptArray(data, job.tile.getDataset().getName(), job.x, job.y, this.key);
            }

            this.onTileReady(job.tile);
            if(data != null) {
               this.loadTile(job, new ArrayBlockSource(data, data.length));
            } else if(this.online) {
               String readUrl = new StringBuffer().append(this.baseUrl).append("/DatasetRead").toString();
               String query = this.buildTileQuery(job);
               Request prior = job.prior;
               if(query != null) {
                  // Queries over 200 characters set the third argument; the snapshot is the tag,
                  // so the reply stream is attached to the matching job in report.
                  DataLoader.getInstance().load(readUrl, query, query.length() > 200, this, (Object)prior);
               }
            } else {
               // Offline with nothing cached, loadTile gets a null source.
               this.loadTile(job, (ArrayBlockSource)null);
            }
            break;
         case LoadJob.WAITINGS_STREAM:
            this.readTileStream(job);
            break;
         }
      } catch(Throwable e) {
         // Any failure cancels the job and closes its stream.
         job.state = LoadJob.CANCELED;
         if(job.stream != null) {
            job.stream.close();
            job.stream = null;
         }

         DebugLog.error("TileLoader", e);
      }

   }

   private synchronized void failPending() {
      for(int i = 0; i < this.jobs.size(); ++i) {
         LoadJob job;
         // Every unfinished job is cancelled and every open stream closed, ignoring close errors.
         if((job = (LoadJob)this.jobs.get(i)).state != LoadJob.DONE) {
            job.state = LoadJob.CANCELED;
         }

         if(job.stream != null) {
            try {
               job.stream.close();
            } catch (IOException e) {
            }

            job.stream = null;
         }
      }

   }

   private boolean handleTileError(LoadJob job, int code) {
      if(code >= 999990 && code <= 999999) {
         // An expired handle resets all jobs sent under the same snapshot to NONE, so they are
         // batched again once a new handle exists; other error codes cancel every unfinished job.
         if(code == 999996) {
            this.refreshHandle();
            synchronized(this) {
               for(short i = 0; i < this.jobs.size(); ++i) {
                  LoadJob other;
                  if((other = (LoadJob)this.jobs.get(i)).prior == job.prior) {
                     other.state = LoadJob.NONE;
                  }
               }
            }
         } else {
            this.failPending();
            DebugLog.logError(new StringBuffer().append("createTile: ").append(code).toString());
         }

         return true;
      } else {
         return false;
      }
   }

   // each record starts with a 10-byte header holding the data size and the tile position
   private void readTileStream(LoadJob job) throws IOException, GeoException {
      InputStream stream = job.stream;
      byte[] header = new byte[10];
      // Reads records until fewer than 10 header bytes remain; the first header field is the body
      // size or an error code.
      while(StringUtil.readFully(stream, header, 10) == 10) {
         int size;
         if(this.handleTileError(job, size = GlyphRenderer.readFirstField(header))) {
            stream.close();
            return;
         }

         // Sizes outside 0..200000 are rejected before the body is allocated.
         if(size < 0 || size > 200000) {
            throw new GeoException("Read failed. Illegal data.");
         }

         byte[] body = new byte[size];
         if(StringUtil.readFully(stream, body, size) != size) {
            throw new GeoException("Read failed");
         }

         String cacheKey;
         // x and y come from the second and third header fields.
         if((cacheKey = this.tileReceived(body, size, GlyphRenderer.readSecondField(header), GlyphRenderer.readThirdField(header), job.tile.getDataset())) != null) {
            try {
               if (this.cacheToken != null) {
                  // tileReceived has already parsed the plain body; the bytes after decryptArray
                  // are what gets cached, matching loadJob's use of decryptArray when reading them
                  // back.
                  DecryptingStream.decryptArray(body, job.tile.getDataset().getName(), GlyphRenderer.readSecondField(header), GlyphRenderer.readThirdField(header), this.key);
               }
               this.tileCache.store(cacheKey, job.tile.getDataset().getPrecision(), body);
               this.onTileReady(job.tile);
            } catch (OutOfMemoryError e) {
               DebugLog.error("TileLoader failed to cache", e);
            } catch (Throwable e) {
               if(!this.cacheFailed) {
                  DebugLog.error("TileLoader failed to cache", e);
               }

               this.cacheFailed = true;
            }
         }
      }

      stream.close();
      // If the stream ended without a record for this job's own tile, its state is still
      // WAITINGS_STREAM and it is cancelled.
      if(job.state == LoadJob.WAITINGS_STREAM) {
         DebugLog.warning("TileLoader invalid status");
         job.state = LoadJob.CANCELED;
      }

      job.stream = null;
   }

   public final void report(Object event, Object tag, Object extra, Object data) {
      // With ERROR_EVENT and a tag other than the open tags, data is a DatasetRead reply stream
      // handed to the job whose snapshot is the tag; the job becomes WAITINGS_STREAM, which
      // loadJob reads through readTileStream, and notifyAll wakes waiters.
      if(event == DataLoader.ERROR_EVENT) {
         if (tag != "odbid" && tag != "rdbid") {
            synchronized(this) {
               boolean matched = false;

               for (int i = 0, size = this.jobs.size(); i < size; ++i) {
                  LoadJob job;
                  if ((job = (LoadJob) this.jobs.get(i)).prior == tag) {
                     if (job.state != LoadJob.LOADING) {
                        DebugLog.warning("TileLoader wrong status 2");
                     }

                     job.stream = (InputStream) data;
                     job.state = LoadJob.WAITINGS_STREAM;
                     matched = true;
                     break;
                  }
               }

               if (!matched) {
                  DebugLog.warning("TileLoader, missing matching job");
               }

               this.notifyAll();
               return;
            }
         } else {
            // For the open tags, data is the DatabaseOpen reply stream; it is closed on every
            // path, and any error is rethrown after closing.
            InputStream stream = (InputStream)data;
            try {
               boolean reconnect = tag == "rdbid";
               StringBuffer status = new StringBuffer();
               StringBuffer newHandle = new StringBuffer();
               StringBuffer datasets = new StringBuffer();
               readOpenReply(stream, status, newHandle, datasets, this.buffer);
               synchronized(this) {
                  // The first open stores the new handle, sets state, fills the dataset queue and wakes
                  // start(); a reconnect stores it only when the status is OK.
                  if(!reconnect) {
                     this.handle = newHandle.toString();
                     this.handleTime = System.currentTimeMillis();
                     String result;
                     if ((result = status.toString()).equals("OK")) {
                        String[] names = StringUtil.split(datasets.toString(), '|');

                        for (int i = 0; i < names.length; ++i) {
                           String name;
                           if ((name = names[i]).length() > 0) {
                              this.queue.addElement(name);
                           }
                        }

                        this.state = 0;
                     } else if (result.equals("AccessDenied")) {
                        this.state = 3;
                     } else {
                        this.state = 2;
                     }

                     this.notifyAll();
                  } else if (status.toString().equals("OK")) {
                     this.handle = newHandle.toString();
                     this.handleTime = System.currentTimeMillis();
                  }
               }

               // A reconnect reply sends everything that waited for the new handle; a refused or
               // unreadable one is a failed reconnect.
               if (tag == "rdbid") {
                  if (status.toString().equals("OK")) {
                     this.retryPending();
                  } else {
                     this.reportText(event, tag, (Object)null, status.toString());
                  }
               }
            } catch (Throwable e) {
               try {
                  stream.close();
               } catch (IOException e1) {
                  DebugLog.error("Failed to close InputStream in TileLoader", e1);
               }

               throw e;
            }

            try {
               stream.close();
            } catch (IOException e) {
               DebugLog.error("Failed to close InputStream in TileLoader", e);
            }

         }
      } else if (tag instanceof GeoDataset) {
         // DatasetOpen reply: a 10-byte header whose first field is the size or an error code,
         // then the body; a 110-byte reply allows a size up to 100.
         byte[] reply = (byte[]) data;
         GeoDataset dataset = (GeoDataset)tag;
         int size = GlyphRenderer.readFirstField(reply);
         if(!this.handleError(size, (Object)null, (Reporter)null, dataset, (String)null)) {
            if(size < 0 || size > 200000 || size > reply.length - 10) {
               dataset.fail("Illegal tile size");
               return;
            }

            byte[] body = new byte[size];
            System.arraycopy(reply, 10, body, 0, size);
            dataset.load(new ArrayBlockSource(body, size));
         }
      } else if (tag instanceof Object[]) {
         // DatasetDynamic reply: the whole reply is parsed as the root's child 0 and stored as the
         // dataset's pending cluster, then the reporter, if any, is told of success or failure.
         byte[] reply = (byte[]) data;
         Object[] pending;
         Object jobTag = (pending = (Object[])tag)[0];
         Reporter reporter = (Reporter)pending[1];
         GeoDataset dataset = (GeoDataset)pending[2];
         String query = (String)pending[3];
         if(!this.handleError(GlyphRenderer.readFirstField(reply), jobTag, reporter, dataset, query)) {
            ArrayBlockSource source = new ArrayBlockSource(reply, reply.length);

            try {
               source.reset();
            } catch (GeoException e) {
               DebugLog.error("TileLoaderRemote, connector.offset throw", e);
               return;
            }

            Cluster root = (Level)dataset.getRootCluster();

            try {
               dataset.setPendingCluster(root.getChild((short)0, source));
            } catch (GeoException e) {
               if(reporter != null) {
                  reporter.reportText(GEODATA_EVENT, jobTag, (Object)null, "Failed to load data");
               }
               DebugLog.error("Failed to load dynamic tile", e);
               return;
            }

            if(reporter != null) {
               reporter.report(GEODATA_EVENT, jobTag, (Object)null, (Object)null);
            }
         }
      }

   }

   public final void reportText(Object event, Object tag, Object extra, String message) {
      // A failed reconnect is passed to the listener; unless the loader is closed, the old handle
      // is restored if none arrived and, being older than a minute, refreshHandle at once tries
      // again.
      if(tag == "rdbid") {
         DebugLog.logError("Failed to reconnect!");
         if(this.listener != null && !this.closed) {
            this.listener.reportText("reconnect error", (Object)null, (Object)null, message);
            if(!this.closed) {
               synchronized(this) {
                  if(this.handle == null) {
                     this.handle = this.lastHandle;
                  }
                  this.refreshHandle();
               }
            }
         }

      } else if(tag instanceof GeoDataset) {
         ((GeoDataset)tag).fail(message);
      } else if(tag == "odbid") {
         synchronized(this) {
            // A failed open request stores its message for start's exception and wakes start with
            // state 2.
            this.buffer.setLength(0);
            this.buffer.append(message);
            this.state = 2;
            this.notifyAll();
         }
      }

   }

   public final void bindSource(GeoDataset dataset) {
      // Passes the dataset's prefixed key to the cache's evict.
      String cacheKey = this.prefixedKey(dataset.getName());
      this.tileCache.evict(cacheKey);
   }
}
