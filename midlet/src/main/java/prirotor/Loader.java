package prirotor;

import java.util.Random;
import java.util.Vector;

/**
 * Primary Loader object used as root for loading different sub-datasets.
 * The openTask call acts as a factory for spawning jobs.
 */
 
public final class Loader {
  
  /**
   * Type and cache setup runs once per class load, even when release later shuts DataLoader down.
   */
  private static boolean initialized = false;
  
  /**
   * Sets up the shared loader resources; call this one before load functions
   */
  public static synchronized void init() {
    // add ourselves to the ref. count
    refCount++;
	// make sure our comm. threads are going
	if (!prirotor.misc.DataLoader.isRunning())
	  prirotor.misc.DataLoader.initialize();
	// initialize all basic type and class resources
	if (!initialized) {
      TypeRegistry.ensureInitialized();
      GeoDataset.initCache();
      initialized = true;
    }
  }
  
  /**
   * Call this before exiting our program, so we shut down comm. 
   * @param globalStatic true if we can safely assume that all streams are 
   * closed
   */
  public static synchronized void release(boolean globalStatic) {
    // reduce the ref. count
    refCount--;
    // Each init must be matched by one release. Extra releases drive refCount below zero and
    // repeat the shutdown.
    if (refCount <= 0)
      prirotor.misc.DataLoader.shutdown(globalStatic);
  }
    
  // private members
  //--------------
  
  private final TileLoader source;
  private final prirotor.cache.PageStore cache;
  private final Vector tasks = new Vector(); 
  private final BufferPool lock = new BufferPool();

  // <ref. count for loader general resources & services)> 
  private static int refCount = 0;  
  
  /**
   * One seed is drawn per class load and shared by every HTTP loader.
   */
  private static final int SEED = new Random().nextInt(); 
                                  // the random seed for transactions
                                  
  // only intended to be created by open<resp>
  //----------------------------
  private Loader(prirotor.cache.PageStore cache, String url, String prefix, prirotor.misc.Reporter reporter, boolean sync) throws GeoException{ 

    //ensure our global resources are available
    init();  
    
    // A null cache falls back to the cache shared through DataLoader.
    if (cache != null)
      this.cache = cache;
    else
      this.cache = prirotor.misc.DataLoader.getInstance().getCache();

    TileLoader newLoader;
    // Any location starting with "http", including "https", is remote. Everything else is a file
    // path.
    if (url.startsWith("http"))
        newLoader = new TileLoader2(url, prefix, SEED, reporter, this.cache, sync); // add seed
    else {
      // file-mode: check if we provided an arg to limit cache size 
      int i = url.indexOf('[');  
      // A '[' at position 0 is not a size suffix. "maps/d[2048]" opens "maps/d" with 2048 KB.
      if (i > 0) {
        // cache size in KB
        long maxSize = parseSize(url, i);
        newLoader = new FileTileLoader(url.substring(0, i), prefix, maxSize);
      } else
        newLoader = new FileTileLoader(url, prefix);
     }
    
    source = newLoader;
    source.start();
  }

  // SIMPLE open Calls
  // -----------------

  public static Loader open(String base, String prefix, prirotor.misc.Reporter reporter, prirotor.cache.PageStore cache, boolean sync) throws GeoException {
    // Backslashes are turned into slashes before the scheme test and the '[' split.
    base = base.replace('\\', '/');

    try {
      return new Loader(cache, base, prefix, reporter, sync);
    } catch(GeoException e) {
      // undo the reference taken by init() in the constructor
      release(false);
      throw e;
    }   
  }  
  
  public static Loader open(String base, String prefix, prirotor.misc.Reporter reporter) throws GeoException {
    return open(base, prefix, reporter, null, false);
  }  
  
  /**
   * Parses a long number embedded inside the given string
   */
  private static long parseSize(String s, int i) {
    // At least one digit must follow the '[', and a non-digit must follow the digits. Otherwise
    // parsing throws. "[512]" gives 524288 bytes.
    int j=i+1;
    while ("0123456789".indexOf(s.charAt(j))>=0) j++;
    
    return 1024L * Long.parseLong(s.substring(i+1, j));
    }
    
  public static Loader open(String base, String prefix) throws GeoException {
    return open(base, prefix, null);
  }  
  
  // MAIN PUBLIC FUNCTIONS
  //----------------------
    
  /**
   * Closes all tasks, then the file (or URL stream, both off RAM & disk)
   */
  public final void close() {

    // close all tasks
    while (tasks.size() != 0) {
      // This loop ends only because each close removes its task through removeTask.
      GeoDataset task = (GeoDataset)(tasks.elementAt(0)); 
      task.close(); // note that the task will remove
                    // itself from the list 
                    // through our removeTask
    }

    // nothing more to do if the source is already closed
    int status = getStatus();
    if (status == 1)
      return;
    
    source.stop();    
    
    // shut down communicators if the source was still connected
    if (status == 0)
      release(true);

  }

  /**
  * Gets the URL/filename and prefix used to connect to the data
  */
  public final String getLocation() {
    return source.getName();
  }  
  
  /**
  * Gets the status of the transfer
  */
  public final int getStatus() {
    return source.getState(); 
  }

  /**
   * Creates a new data reader (task)
   */
  public final GeoDataset openTask(String prefix) {
    
    // Tasks open only while the source state is 0. In any other state the result is null.
    if (source.getState() != 0)
      return null;

    // All tasks of a loader share its BufferPool.
    GeoDataset newTask = new GeoDataset(prefix, source, lock);
    newTask.setLoader(this);
    newTask.open();
    
    tasks.addElement(newTask);

    return newTask;      
  }

  final void removeTask(GeoDataset task) {
    tasks.removeElement(task);  
  }  
  
  final prirotor.cache.PageStore getCache() {
    return cache;
  }
  
} // EOF
