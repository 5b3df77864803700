/*
 * Opens a tiled dataset and answers class-based range queries over it. open asks the tile loader
 * to bind a source and blocks until load has parsed the file header and root cluster, with load,
 * fail and awaitLoad sharing loadState under the lock object. readClasses turns the
 * class-definition entry into ClassInfo objects and tags types with data offsets. iterate visits
 * or loads the tiles that intersect the requested ranges, wraps them in a GeoIterator and trims
 * the shared BufferPool by how much the load grew it. initCache must run before any instance is
 * built.
 */
package prirotor;

import com.mivalor.debug.DebugLog;
import java.io.IOException;
import java.util.Hashtable;
import prirotor.cache.PageStore;
import prirotor.context.BitReader;
import prirotor.context.BlockSource;
import prirotor.misc.ObjectList;

public final class GeoDataset {
	/**
	 * Shared by every dataset and keyed by class name; only classes at positions 0 to 47 read
	 * under a RegionNode root go in.
	 */
	private static Hashtable classCache;
	private short coordSystemId, metaDataId;
	/**
	 * Constructor defaults; readClasses replaces them for Level roots by looking the classes up by
	 * name.
	 */
	short datasetInfoId, subtileInfoId, datasetInfoItemId;

	public String getName() {
		return name;
	}

	private final Object lock;

	final ObjectList classes;

	private short formatVersion, subVersion;
	private String sourceName, errorMessage;
	private Cluster root, pendingCluster;
	private Loader loader;
	private boolean readOnly, closed, ready;
	private byte precision;
	private double averageValue;
	private int levelCount, revision, maxLevel, reservedBytes, maxDepth;
	private int[] levelTiles, levelLimits;
	private final BufferPool budget;
	/**
	 * 1 while loading, 0 after a successful load, 2 after fail; awaitLoad reads it under the lock.
	 */
	private short loadState;
	private final TileLoader tileLoader;
	private int featureFlags;
	private final String name;

	private String getTimestampKey() {
		// The timestamp is kept next to the dataset's pages under the loader's prefixed name.
		return tileLoader.prefixedKey(getName()) + "_timestamp";
	}

	final void load(BlockSource src) {
		try {
			try {
				BitReader bits = new BitReader();
				// A 12-byte header: a 32-bit signature, 32 feature flag bits, then a 16-bit format
				// version and a 16-bit subversion.
				src.readInto(bits, 12);
				// file signature
				if (bits.readBits(32) != 1702257010)
					throw new GeoException("Not a valid RAVE file!");
				featureFlags = bits.readBits(32);
				formatVersion = (short) bits.readBits(16);
				subVersion = (short) bits.readBits(16);
				// An odd version above 1 counts as the even one below it and must then fall in 1
				// to 4; version 5 reads as 4 and is accepted, version 6 is rejected, and a
				// negative subversion also fails.
				boolean even0 = (formatVersion > 1) && (formatVersion / 2 * 2 != formatVersion);
				short bigLevel = formatVersion;
				if (even0)
					bigLevel--;
				if (bigLevel <= 0 || bigLevel > 4 || subVersion < 0)
					throw new GeoException(
							"Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
			} catch (GeoException e) {
				fail(e.getMessage());
				return;
			}
			if (root == null)
				root = hasBigLevels() ? (Cluster) new Level(this, null, (short) 0) : new RegionNode(this, null, (short) 0);
			try {
				root.load(this, src);
			} catch (GeoException e) {
				fail(e.getMessage());
				return;
			}
			// averageValue is the mean tile-to-limit ratio over all levels; with the constructor
			// defaults each ratio is 1/200000.
			double avg = 0;
			for (int i = 0; i < getLevelCount(); i++)
				avg += getLevelRatio(i);
			averageValue = avg / getLevelCount();
			loadState = 0;
		} finally {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	final void fail(String errorMessage) {
		synchronized (lock) {
			loadState = 2;
			this.errorMessage = errorMessage;
			lock.notifyAll();
		}
	}

	final void setPendingCluster(Cluster cluster) {
		synchronized (this) {
			pendingCluster = cluster;
		}
	}

	private synchronized void flushPendingCluster() {
		if (pendingCluster == null)
			return;
		((Level) root).attachChild(pendingCluster, 0, null);
		pendingCluster = null;
	}

	static void initCache() {
		classCache = new Hashtable();
	}

	protected GeoDataset(String name, TileLoader header, BufferPool budget) {
		if (classCache == null)
			throw new RuntimeException(
					"GeoDataset not initialized - make sure GeoDatabase.init() is called before using GeoDataset.");
		this.lock = new Object();
		this.classes = new ObjectList();

		// Starts in the loading state with two levels of one tile per 200000, which storeHeader
		// later replaces.
		loadState = 1;
		levelCount = 2;
		levelTiles = new int[] { 1, 1 };
		levelLimits = new int[] { 200000, 200000 };
		revision = 0;
		reservedBytes = 0;
		maxLevel = 0;
		ready = true;
		precision = 3;
		readOnly = false;

		datasetInfoId = 47;
		datasetInfoItemId = 0;
		subtileInfoId = 24;
		coordSystemId = 44;
		metaDataId = 41;
		featureFlags = 0;

		closed = false;
		tileLoader = header;
		this.name = name;

		maxDepth = 20;
		this.budget = budget;
		errorMessage = "";
	}

	public final double getLevelRatio(int level) throws IndexOutOfBoundsException {
		return (double) levelTiles[level] / (double) levelLimits[level];
	}

	public final int getLevelForScale(double scale) {
		// Counts halvings: a ratio of 8 gives 8, 4 and 2 above 1 and so level 3; a ratio of 1 or
		// less gives 0, and the loop stops at 32.
		int ratio = (int) (scale / averageValue);
		int level = 0;
		while ((level < 32) && (ratio >> level) > 1)
			level++;
		return level;
	}

	final boolean hasExtendedIndex() {
		return (featureFlags & 0x10000) != 0;
	}

	public final boolean hasBigLevels() {
		return (featureFlags & 0x2000000) != 0;
	}

	public final boolean hasExtraFlag() {
		return (featureFlags & 0x4000000) != 0;
	}

	public final void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public final int getMaxLevel() {
		return maxLevel;
	}

	final int getMaxBoundsLevel() {
		return maxLevel;
	}

	public final int getLevelCount() {
		return levelCount;
	}

	public final int getRevision() {
		return revision;
	}

	public final byte getPrecision() {
		return precision;
	}

	public final Loader getLoader() {
		return loader;
	}

	final TileLoader getTileLoader() {
		return tileLoader;
	}

	final BufferPool getBudget() {
		return budget;
	}

	final Cluster getRootCluster() {
		return root;
	}

	final Evaluator createCursor() {
		// Big-level datasets decode with ArrayEvaluator, others with SegmentDecoder.
		return hasBigLevels() ? (Evaluator) (new ArrayEvaluator()) : (Evaluator) (new SegmentDecoder());
	}

	final void setLoader(Loader loader) {
		this.loader = loader;
	}

	final void readClasses(ClassTable ft) throws GeoException {
		for (int i = 0; i < ft.getFirstCount(); i++) {
			// Each row describes one class: column 0 name, 2 superclass id, 3 field list, 8 string
			// references; rows are 1-based, so class i sits on row i + 1.
			String className = ft.createFeature(i + 1, 0, root).getString();
			ClassInfo info = null;
			boolean addToCache = false;
			// Under a RegionNode root the first 48 classes are shared through the static cache, so
			// a class built by another dataset is reused as is.
			if (i <= 47 && root instanceof RegionNode) {
				info = (ClassInfo) classCache.get(className);
				if (info != null)
					classes.add(info);
				addToCache = true;
			}
			if (info == null) {
				info = new ClassInfo(className, (short) i);
				classes.add(info);
				short superId = ft.createFeature(i + 1, 2, root).getShort();
				// Superclass and field class ids must name classes read earlier or negative
				// registry ids, otherwise classInfoFromFile throws.
				if (superId != 0)
					info.setSuperClass(classInfoFromFile(superId));
				Cursor fb = ft.createFeature(i + 1, 3, root);
				int num = fb.size();
				for (int j = 0; j < num; j++) {
					Cursor fvb = fb.child(j);
					// Each field cursor holds the name at sibling 0, the class id at 2 and an
					// array flag at 3.
					byte isArray = fvb.sibling(3).getByte();
					String fieldName = fvb.sibling(0).getString();
					short fieldClassId = fvb.sibling(2).getShort();
					// Version 5 files store field class ids XORed with 0x153, which is undone
					// before the lookup.
					ClassInfo arrayInfo = classInfoFromFile(formatVersion == 5 ? (short) (fieldClassId ^ 0x153) : fieldClassId);
					// Array fields become a code 11 cell whose left side holds the item class,
					// except item class -15, which becomes a field of registry type -25; plain
					// fields are flattened through addField.
					if (isArray == 1)
						if (arrayInfo.getClassId() == -15)
							info.addField(fieldName, TypeRegistry.typeById(-25));
						else
							info.addField(new GeoCell(fieldName, (short) 11, TypeRegistry.typeAt(11), 1, arrayInfo));
					else
						info.addField(fieldName, arrayInfo);
				}
				Cursor sb = ft.createFeature(i + 1, 8, root);
				int num2 = sb.size();
				for (int j = 0; j < num2; j++)
					info.addStringRef(sb.child(j).getString());
				if (addToCache)
					classCache.put(className, info);
			}
		}
		// The table is cleared once all classes are built, so its rows cannot be read again.
		ft.clear();
		if (root instanceof RegionNode) {
			// RegionNode datasets tag the fixed ids 1, 3 and 6 with offsets 1 to 3, and later
			// classes by whether they derive from class 7, 8 or 10, checked in that order.
			getClassInfo((short) 1).setDataOffset((short) 1);
			getClassInfo((short) 3).setDataOffset((short) 2);
			getClassInfo((short) 6).setDataOffset((short) 3);
			for (int i = 7; i < classes.size(); i++)
				if (((ClassInfo) classes.get(i)).isInstanceOf((short) 7))
					((ClassInfo) classes.get(i)).setDataOffset((short) 4);
				else if (((ClassInfo) classes.get(i)).isInstanceOf((short) 8))
					((ClassInfo) classes.get(i)).setDataOffset((short) 5);
				else if (((ClassInfo) classes.get(i)).isInstanceOf((short) 10))
					((ClassInfo) classes.get(i)).setDataOffset((short) 6);
		} else if (root instanceof Level) {
			datasetInfoItemId = getClassId("DatasetInfoItem");
			ClassInfo ci = lookupClass("CoordinateSystem");
			// 0x7FFF stands for an absent class here and in the coordinate ids below.
			coordSystemId = ci == null ? (short) 0x7FFF : ci.getClassId();
			ci = lookupClass("MetaData");
			metaDataId = ci == null ? (short) 0x7FFF : ci.getClassId();
			ci = lookupClass("DatasetInfo");
			datasetInfoId = ci == null ? datasetInfoItemId : ci.getClassId();
			ci = lookupClass("SubtileInfo");
			if (ci != null)
				subtileInfoId = ci.getClassId();
			short coord2Id = 0x7FFF;
			short coord2PathId = 0x7FFF;
			short coord2RingId = 0x7FFF;
			int num = classes.size();
			int i = 0;
			// If a coordinate name appears more than once, the last class with that name wins.
			while (i < num) {
				ci = (ClassInfo) classes.get(i);
				if (ci.getName().equals("Coord2"))
					coord2Id = ci.getClassId();
				else if (ci.getName().equals("Coord2Path"))
					coord2PathId = ci.getClassId();
				else if (ci.getName().equals("Coord2Ring"))
					coord2RingId = ci.getClassId();
				i++;
			}
			i = 0;
			while (i < classes.size()) {
				ci = (ClassInfo) classes.get(i);
				short fieldIdx = ci.getParentIndex();
				// Walks the slots until nextFieldIndex returns 0x7FFF, tagging the class by its
				// first field whose class is one of the three coordinate types and recording that
				// field's index.
				while (fieldIdx != 0x7FFF) {
					short classId = ci.getFieldClass(fieldIdx).getClassId();
					if (classId == coord2Id) {
						ci.setDataOffset((short) 7);
						ci.setFirstFieldIndex(fieldIdx);
						break;
					} else if (classId == coord2PathId) {
						ci.setDataOffset((short) 8);
						ci.setFirstFieldIndex(fieldIdx);
						break;
					} else if (classId == coord2RingId) {
						ci.setDataOffset((short) 9);
						ci.setFirstFieldIndex(fieldIdx);
						break;
					}
					fieldIdx = ci.nextFieldIndex(fieldIdx);
				}
				i++;
			}
		}
	}

	private ClassInfo classInfoFromFile(short id) throws GeoException {
		// Negative ids also pass this check and resolve from the type registry.
		if (id < classes.size()) {
			try {
				ClassInfo ci = getClassInfo(id);
				if (ci != null)
					return ci;
			} catch (IndexOutOfBoundsException e) {
			}
		}
		throw new GeoException("Unknown class id " + id);
	}

	private ClassInfo lookupClass(String className) {
		int n = classes.size();
		for (int i = 0; i < n; i++)
			if (classes.get(i) != null && ((ClassInfo) classes.get(i)).getName().equals(className))
				return (ClassInfo) classes.get(i);
		// Names the file does not define fall back to the built-in registry.
		return TypeRegistry.findType(className);
	}

	private short getClassId(String className) throws GeoException {
		ClassInfo ci = lookupClass(className);
		if (ci == null)
			throw new GeoException("Unknown class name " + className);
		return ci.getClassId();
	}

	public final ClassInfo getClassInfo(short id) throws IndexOutOfBoundsException {
		// Non-negative ids index the file's class list; negative ids come from the registry and
		// fail when unknown.
		if (id >= 0)
			return (ClassInfo) classes.get((int) id);
		ClassInfo ci = TypeRegistry.typeById(id);
		if (ci == null) {
			throw new IndexOutOfBoundsException();
		}
		return ci;
	}

	public final ClassInfo findClassInfo(String name) throws IllegalArgumentException {
		ClassInfo ci = lookupClass(name);
		if (ci == null)
			throw new IllegalArgumentException(name);
		return ci;
	}

	public final Cursor2 iterate(String className, int[] levelRanges, int[] levelRangesEnd, int level)
			throws GeoException {
		int timer = 0;
		int lastMax = 0;
		Request request = new Request();
		int sleepTime = 5;
		Cursor2 cur;
		// Repeats the non-blocking query with one shared Request until the cursor reports enough
		// for the level.
		while (!(cur = iterate(className, levelRanges, levelRangesEnd, level, request)).hasAtLeast(level)) {
			int s = ((GeoIterator) cur).getTiles().size();
			// The timer restarts whenever the tile count reaches a new high, so the timeout fires
			// only after 20000 ms of sleeping without progress.
			if (s > lastMax) {
				timer = 0;
				lastMax = s;
			}
			if (timer > 20000) // if no tile loaded in 20s, give up
				throw new GeoException("Timeout in getIterator (level=" + cur.count() + ")");
			if (closed)
				throw new GeoException("Dataset closed");
			try {
				Thread.sleep(sleepTime);
				timer += sleepTime;
				// Polling starts at 5 ms and slows to 50 ms once more than 50 ms have passed.
				if (timer > 50)
					sleepTime = 50;
			} catch (InterruptedException ex) {
				// Restores the interrupt flag before turning the interrupt into an exception.
				Thread.currentThread().interrupt();
				throw new GeoException("Interrupted in getIterator (level=" + cur.count() + ")");
			}
		}
		return cur;
	}

	public final Cursor2 iterate(String className, int[] levelRanges, int[] levelRangesEnd, int level, Request request)
			throws GeoException {
		int actualLevel = level;
		short classId = getClassId(className);
		if (request == null)
			request = new Request();
		// In ready or big-level datasets the class alignment is the top level, otherwise the
		// header's recommended level; big-level queries above it are clamped down.
		int currentMaxLevel = (ready || hasBigLevels()) ? (int) ((ClassInfo) classes.get(classId)).getAlignment()
				: maxLevel;
		// level is too big
		if (hasBigLevels() && level > currentMaxLevel)
			actualLevel = currentMaxLevel;
		boolean isFinal = true;
		if (!readOnly && !hasExtraFlag())
			isFinal = ((Level) root).visit(actualLevel, levelRanges, levelRangesEnd, request);
		if (hasExtraFlag())
			flushPendingCluster();

		ObjectList tiles = new ObjectList();
		int resultingLevel = actualLevel;

		int[] maxSection = new int[1];
		// check if the current region intersects the dataset
		boolean isRegionWithinBounds = GeoCell.isInsideBounds(levelRanges, levelRangesEnd, ((Level) root).getMinBounds(),
				((Level) root).getMaxBounds());
		if ((actualLevel <= currentMaxLevel) && isRegionWithinBounds) {
			int currentUseCount = budget.getUseCount();
			((Level) root).load(tiles, actualLevel, levelRanges, levelRangesEnd, maxDepth, budget, maxSection);
			// The result level is the requested one when nothing loaded or a final big-level
			// answer came back, otherwise the first tile's own level.
			resultingLevel = tiles.size() == 0 || (isFinal && hasBigLevels()) ? level
					: ((Level) tiles.get(0)).getTileLevel();
			if (!hasExtraFlag()) {
				isFinal = isFinal || maxSection[0] == 100;
				// The budget is trimmed to the growth from this load scaled by 2 to the level
				// difference times 1.2; 100 units grown with tiles one level above the request
				// gives 2 × 1.2 × 100 = 240.
				float ratio = (float) (1 << (resultingLevel - actualLevel)) * 1.2f;
				int delta = budget.getUseCount() - currentUseCount;
				int newSize = (int) (ratio * (float) delta);
				budget.trim(newSize);
			}
		}
		// Never reports a level below the one asked for.
		if (resultingLevel < level)
			resultingLevel = level;

		return new GeoIterator(tiles, classId, resultingLevel, this, levelRanges, levelRangesEnd, isFinal, ready);
	}

	public final void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * loader must have been set. Setting closed makes the blocking iterate throw on its next
	 * round.
	 */
	public final void close() {
		// Reserved bytes are returned to the pool's capacity before the pages are released.
		if (reservedBytes > 0)
			budget.setCapacity(budget.getCapacity() - reservedBytes);
		release(false);
		closed = true;
		loader.removeTask(this);
	}

	final void storeHeader(int levelCount, int recLevel, int[] levelTiles, int[] levelLimits, String sourceName,
			String timestamp, int revision) {
		String storedTimestamp;
		PageStore dcache = loader.getCache();
		byte[] storedTimestampBytes = dcache.load(getTimestampKey());
		boolean tstampChanged;
		// A missing or case-insensitively different timestamp evicts every cached page under the
		// dataset's key and stores the new timestamp; cache write errors are ignored and the
		// header is updated anyway.
		if (storedTimestampBytes == null)
			tstampChanged = true;
		else {
			storedTimestamp = new String(storedTimestampBytes);
			tstampChanged = !storedTimestamp.equalsIgnoreCase(timestamp);
		}
		if (tstampChanged) {
			try {
				dcache.evict(tileLoader.prefixedKey(getName()));
				dcache.store(getTimestampKey(), (byte) 0, timestamp.getBytes());
			} catch (IOException e) {
			}
		}

		this.sourceName = sourceName;
		this.levelCount = levelCount;
		this.maxLevel = recLevel;
		this.levelTiles = levelTiles;
		this.levelLimits = levelLimits;
		this.revision = revision;
	}

	public final void release(boolean reopen) {
		// Drops every page this dataset owns from the pool; with reopen, the source is bound
		// again.
		budget.evictOwner(this);
		if (reopen)
			tileLoader.bindSource(this);
	}

	final void open() {
		int errorFlag = awaitLoad();
		if (errorFlag == 0) {
			// Only RegionNode roots get corners built; other roots clear ready, which turns off
			// bounds filtering in later iterators.
			if (root instanceof RegionNode)
				((RegionNode) root).buildCorners();
			else
				ready = false;
		} else
			throw new IllegalArgumentException("Can not open dataset " + name + ". " + errorMessage);
	}

	private int awaitLoad() {
		short errorFlag;
		synchronized (lock) {
			loadState = 1;
			tileLoader.bindSource(this);
			// If loading already ended during binding, the state is no longer 1 and the wait is
			// skipped.
			if (loadState == 1) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					DebugLog.error("Interrupted while waiting for tileLoader.getRoot()", e);
				}
			}
			errorFlag = loadState;
		}
		return errorFlag;
	}

}
