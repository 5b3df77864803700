package prirotor;

import prirotor.misc.ObjectList;

/**
 * A tree structured layer that keeps track of its tile bounds and
 * loads its child tiles by level.
 */
class Level extends Cluster
{  
  // used to keep track of the tiles and subtiles
  protected int[] minXY;
  protected int[] maxXY;
  
  private ClassTable subtileTable;
  private int tileLevel;

  /**
   * minXY and maxXY are sized by the dataset level count until a dataset info entry replaces them
   * with the dimension.
   */
  Level(GeoDataset info, Level parent, short index) {
    super(info, parent, index);
    tileLevel = info.getMaxLevel();
    minXY = new int[info.getLevelCount()];
    maxXY = new int[info.getLevelCount()];
  }

  void afterEntry(int pos) throws GeoException {

    // do some additional generic data collection, then done
    short type = entries[pos].getInfo().getClassId();
        
    // Class id -15 holds names. Column 0 has running end offsets, and column 1 holds the
    // concatenated characters.
    if (type == -15) {

      ClassTable data = entries[pos];
            
        this.names = new ObjectList();
        
        // the first array holds the end offset of each concatenated string
        int[] sizes = (int[])data.getValue(0);
           
        // and then an array follows that holds all the concatenated values
        char[] bytes;
        // If the character column is null, names stays empty. With sizes {3,7}, the names are
        // chars 0-2 and 3-6.
        if ((bytes = (char[])data.getValue(1)) != null) {
           
          int start = 0;
          for (int i = 0; i < sizes.length; i++) {
            this.names.add(new String(bytes, start, sizes[i]-start));
            start = sizes[i];
          }
        }
  
        // wipe the table
        data.clear();
        
    } else if (type == getDataset().datasetInfoItemId && getDataset().hasBigLevels()) {
    	
    	Level root;
      ClassTable timMat = entries[pos];
      int[] matrix = (int [])timMat.getValue(0);

      // At least 5 ints are required. Indices 0-3 are stored as min x, max x, min y, max y.
      if (timMat.getFirstCount() < 5)
        throw new GeoException("Data format error, missing dataset info items.");

    //hand over various map properties
        root = (Level) getDataset().getRootCluster();
        root.minXY[0] = matrix[ 0];
        root.minXY[1] = matrix[2];
        root.maxXY[0] = matrix[1];    
        root.maxXY[1] = matrix[3];
        
        String projectname = "";
        int tr = matrix[4];
        projectname += Integer.toString(tr);
        // Indices 5-8 reach storeHeader only when there are at least 9 ints. Index 9 is optional
        // and defaults to 0.
        if(timMat.getFirstCount() >= 9) {
          int[] low  = new int[2];
          int[] high = new int[2];
          low [0] = matrix[ 5];
          low [1] = matrix[ 6];
          high[0] = matrix[ 7];
          high[1] = matrix[ 8];
          int dscrc = 0;
          if(timMat.getFirstCount() > 9) 
            dscrc = matrix[9];
          getDataset().storeHeader(2 /* dimension */, 0 /* level limit */, low, high, "" /* longName   */, 
              projectname /* keyname*/, dscrc);             
        }
        timMat.clear();
      
    } else if (type == getDataset().datasetInfoId) {

      ClassTable data = entries[pos];
      ClassInfo headInfo = getDataset().getClassInfo(getDataset().datasetInfoId);
      
      // mandatory parameters
      tileLevel = data.createFeature(1, headInfo.indexOf("rootLevel"), this).getShort();
      short dimension = data.createFeature(1, headInfo.indexOf("dimension"), this).getShort();
      
      minXY = new int[dimension];
      maxXY = new int[dimension];
      
      int[] resNum = new int[dimension];
      int[] resDen = new int[dimension];
  
      Cursor curs = data.createFeature(1, headInfo.indexOf("resolutionNumerator"), this);
      Cursor curs2 = data.createFeature(1, headInfo.indexOf("resolutionDenominator"), this);
      // Per-dimension values are consecutive fields read at the cursor's row.
      for (short i = 0; i < dimension; i++) {
        resNum[i] = curs.getIntAt(i);
        resDen[i] = curs2.getIntAt(i);
      }
      
      // optional parameters

      // we get longName always, the rest is optional
      String longName = data.createFeature(1, headInfo.indexOf("longName"), this).getString();
      // if we have class levels, set many more properties
      String date = "";
      int crc32 = 0;
      short tRef = headInfo.indexOf("classMaxLevels");
      // Properties and bounds are read only when the header class has more than classMaxLevels+3
      // fields.
      if (headInfo.getArrayLength() > tRef + 3) {
      // if properties provided a date, use it
      short bRef = headInfo.indexOf("properties");
      Cursor props;
		  if ((props = data.createFeature(1, bRef, this)).hasStore()){
		    int num = props.size();
		    for (int i = 0; i < num; i++) {
		      Cursor prop = props.child(i);
		      String field = prop.getStringAt(prop.path().indexOf("name"));    
		      if (field.equals("date"))
		      date = prop.getStringAt(prop.path().indexOf("value"));
		      else if (field.equals("_dsver_"))
		        crc32 = Integer.parseInt(prop.getStringAt(prop.path().indexOf("value")));
		    	} // end of for
		  	  } // end of if
      	 if (headInfo.getArrayLength() > bRef + 5) {
      	 // the bounds array provides the extent of the root cluster
          int[] bounds;
          Cursor boundsCursor;
          bounds = (int[])(boundsCursor = data.createFeature(1, headInfo.indexOf("bounds"), this)).getValue();
          int bStart = boundsCursor.start();
          int bCount = boundsCursor.size();
          Level root = (Level) getDataset().getRootCluster();
          root.minXY[0] = bounds [bStart + 0];
          root.minXY[1] = bounds [bStart + 1];
          // The first half of the bounds holds the min coordinates and the second half the max.
          // For bCount 4, max x sits at bStart+2.
          root.maxXY[0] = bounds [ bCount / 2 + bStart + 0];
          root.maxXY[1] = bounds [ bCount / 2 + bStart + 1];
          }
      }
      //final run for the tree and cull handlers
      getDataset().storeHeader(dimension, tileLevel, resNum, resDen, longName, date, crc32);

      // fix alignment (full level wide)
      for(int i = 0; i < getDataset().classes.size(); i++)
        ((ClassInfo)getDataset().classes.get(i)).setAlignment((short)getDataset().getMaxLevel());
      
      // we have detailled classMaxLevels
        Cursor maxLevels; 
        // classMaxLevels is read whatever the field count check above returned.
        maxLevels = data.createFeature(1, tRef, this);
        // set according class alignments
        for (int i = 0; i < maxLevels.size(); i++) {
          Cursor entry = maxLevels.child(i);
          getDataset().getClassInfo(
            entry.lookup("classId").getShort()).
            setAlignment((short)entry.lookup("maxLevel").getByte());
          } // end of for
      
      data.clear();
      
    }
    
  }

  void onLoaded() throws GeoException {
    
    subtileTable = findEntry(getDataset().subtileInfoId);

    // Big-level data without a root level gets 99 when it has children, and 0 otherwise.
    if (getDataset().hasBigLevels() && tileLevel == 0){
      if(getChildCount()>0)
    	  tileLevel=99;
      else tileLevel=0;
    }
  }

  /**
   * Column 1 of row pos+1 gives a row whose columns 2 and 3 hold the max corner. The row before it
   * holds the min corner.
   */
  protected final void getChildBounds(int pos, int[] bounds) {
    int base = subtileTable.getInt(pos+1, (short)1);
    int x = subtileTable.getInt(base, (short)2);
    int y = subtileTable.getInt(base, (short)3);
    bounds[0] = x;
    bounds[1] = y;
  }

  protected final void getParentBounds(int pos, int[] bounds) {
    int base = subtileTable.getInt(pos+1, (short)1);
    int x = subtileTable.getInt(base-1, (short)2);
    int y = subtileTable.getInt(base-1, (short)3);
    bounds[0] = x;
    bounds[1] = y;
  }

  private int levelOf(int pos) {
    return subtileTable.getByte(pos+1);
  }

  private boolean hasLevels() {
    // A missing index table, or one with 4 or fewer rows, counts as having no per-child levels,
    // and children then inherit this level.
    if (subtileTable == null || subtileTable.size() <= 4)
    return false;
    else 
      return true;
  }

  protected final int getCount() {
    return minXY.length;
  }

  protected final int getTileLevel() {
    return tileLevel;
  }

  protected final void setTileLevel(int level) {
    tileLevel = level;
  }

  // local functions
  //-----------------

  private boolean collect(int targetLevel, int[] min, int[] max, ObjectList targets) {
    
    boolean loaded = true;
    
    // nothing to collect at or above our own level
    if (this.tileLevel <= targetLevel) {
        return true;
    }
    
    boolean compact = !hasLevels();  
    
    // queue jobs for visible children that are not loaded yet
    for (short i = 0; i < getChildCount(); i++) {
        
        if (getChildAt(i) != null)
            continue;
  
        // When child levels are known, children below the requested level are not queued.
        if (!compact && levelOf(i) < targetLevel)
            continue;  
  
        if (!overlaps(min, max, i))
            continue;

        // One job is queued per unloaded visible child, and any such job makes the result false.
        LoadJob queue = new LoadJob(this, getEntryClass(i), getEntryIndex(i), i);
        targets.add(queue);
        loaded = false;

    }
    
    // go through all children for checking if any are under the given level
    if (targetLevel < (compact ? this.tileLevel - 1 : this.tileLevel)) {

        for (int i = 0; i < getChildCount(); i++) {
            
            // Column 0 holds 1-based child positions.
            short child = (short)(subtileTable.getInt(i+1, (short)0)-1);
            
            if (compact || levelOf(i) >= targetLevel)
                if (getChildAt(child) != null)
                    if (overlaps(min, max, i)) {
                        if(!((Level)getChildAt(child)).collect(targetLevel, min, max, targets)){
                            loaded = false;
            }
          }
        }
    }
  
    return loaded;
  }

  protected final int[] getMaxBounds() {
    return maxXY;
  }

  protected final int[] getMinBounds() {
    return minXY;
  }

  // exposure of internal variables
  
  protected final ClassTable getSubtileTable() {
    return subtileTable;
  }

  /**
   * Collects all tiles up to the given level that are 
   * visible inside the given parameters
   */
  protected void load(ObjectList jobs, int targetLevel, int[] min, int[] max, int pages, BufferPool lock, int[] progress) {
    
    // Nothing is loaded when the requested level is above this tile's.
    if (targetLevel > this.tileLevel)
        return;

  
    synchronized (getDataset()) {

      // Cancel any previous jobs working on this dataset
      getDataset().getTileLoader().cancelJobsFor(getDataset());
    
    // Pre-build a list of jobs to work on, and find out how many there are
    progress[0] = 100;
    int maxJobs = countLevels(jobs, targetLevel, min, max, lock);
    // This is the share of known jobs among all expected ones. With 3 jobs and maxJobs 9, it is
    // 300/12 = 25.
    progress[0] = (maxJobs == 0) ? 100 : (100 * jobs.size()) / (maxJobs + jobs.size());
  }
    
  // Finally: sort the queue by level, lowest levels first
  if (jobs.size() > 1) {

      int maxLev = 0;
      int minLev = 31;
      
      // Count all the levels needed in this queue
      int size = jobs.size();
      
      for (int i=0; i<size; i++){

          int level = ((Level)jobs.get(i)).tileLevel;
          
          // Levels of 31 and above are left out of the maximum but still count toward the minimum.
          if (level<31 && level>maxLev)
              maxLev = level;

          if (level < minLev)
              minLev = level;
      }

      // See if there are multiple levels
      if (maxLev > minLev) {
      
          // ... if there are, the list is broken down into sections of levels
          int cp = 0;
          
          // Entries are grouped level by level, lowest first, by swapping matches forward from cp.
          for (int lev=minLev; lev<=maxLev; lev++) {
          
              int val = lev;
              int pos = cp;
              ObjectList list = jobs;
              int size2 = list.size();
              for (int j = pos; j < size2; j++) {
              
                  if (((Level)list.get(j)).tileLevel == val) {
              
                      Object temp = list.get(pos);
                      list.set(pos, list.get(j));
                      list.set(j, temp);
                      pos++;
                  }
          }

          cp = pos;
      }
  }
}     
    
} // end of load
  
/**
 * Counts up the number of tiles and adds the ones needing loading to the
 * ObjectList passed in
 */
 
private int countLevels(ObjectList jobs, int yield, int[] min, int[] max, BufferPool lock) {

  int total = 0;
  
  int level = tileLevel;
  Cluster cur = this;
  short start = 0;
  // Entries with a class id above datasetInfoId mark this tile as holding level data.
  short datasetInfoId = (short)(getDataset().datasetInfoId+1);
    
  boolean foundLevel = false;
  for (int i = start; i < cur.entries.length; i++) {
      if (cur.entries[i].getInfo().getClassId() >= datasetInfoId) {
          foundLevel = true;
          break;
      }
  }
  
  if (foundLevel)
    jobs.add(this);
  
  // check children, if necessary
  if (level > yield) {

    short count = getChildCount();
    for (int i = 0; i < count; i++) {
      short index = (short)(subtileTable.getInt(i+1, (short)0) - 1);
      Level child = (Level)getChildAt(index);
      if (overlaps(min, max, i))
        if (child != null)
        	total += child.countLevels(jobs, yield, min, max, lock);
        else
        	total += 1 << (level-1-yield);
    }
  }
  cacheEntry = lock.release(cacheEntry);
  return total;
}  
  /**
   * Requests all visible tiles up to the given level; returns true if 
   * all of them were already loaded
   */
  protected final boolean visit(int yield, int[] min, int[] max, Request request) {
	  
      ObjectList job = new ObjectList();
      // Earlier jobs for this dataset are cancelled under the dataset lock before new ones are
      // collected and requested.
      synchronized (getDataset()) {
    	  getDataset().getTileLoader().cancelJobsFor(getDataset());
      	  boolean ready = collect(yield, min, max, job);
          getDataset().getTileLoader().requestTiles(job, yield, min, max, request);
          return ready;
      }
  }
  
  /**
   * Checks if the bounds (supplied) overlap with the child entry
   */
  protected final boolean overlaps(int[] min, int[] max, int pos) {

    int base = subtileTable.getInt(pos+1, (short)1);
    int xmin = subtileTable.getInt(base-1, (short)2);
    int ymin = subtileTable.getInt(base-1, (short)3);
    int xmax = subtileTable.getInt(base, (short)2);
    int ymax = subtileTable.getInt(base, (short)3);
    // A tile touching the query's max edge counts as overlapping. A tile whose max equals the
    // query's min does not.
    if (xmin <= max[0] && 
        xmax >  min[0] &&
        ymin <= max[1] &&
        ymax >  min[1]) 
      return true;
    else
      return false;
  }
  
  Cluster createChild(short pos) {
    Level newChild = new Level(getDataset(), this, pos); 
    newChild.level = getEntryClass(pos);
    // baseOffset and stride are copied only when the child's class equals this layer's level.
    if (newChild.level == level) {
      int[] range = getRange(pos);
      newChild.baseOffset = range[0];
      newChild.stride = range[1];
    }
    
    if (hasLevels())
      newChild.tileLevel = levelOf(pos);
    else
      newChild.tileLevel = tileLevel;

    int[] childMin = newChild.minXY;
    int[] childMax = newChild.maxXY;
    // The child's min corner comes from row base-1 and its max corner from row base.
    getParentBounds(pos, childMin);
    getChildBounds(pos, childMax);
    return newChild;
    }
  
} // EOF
