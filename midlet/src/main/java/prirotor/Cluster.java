/*
 * Holds one node of a cluster tree: load reads a length-prefixed header, a table describing each
 * entry, each entry's data into a ClassTable typed from the dataset's class list, and then an
 * optional table describing child clusters. Children are built from that child table on request
 * and kept in a fixed slot array through attachChild and detachChild. baseOffset and stride place
 * a node's entries in a shared numbering used by getRange and getKey. Subclasses hook into loading
 * through beforeEntry, afterEntry and onLoaded, which do nothing here.
 */
package prirotor;

import prirotor.context.BitReader;
import prirotor.context.BlockSource;
import prirotor.context.ListNode;
import prirotor.misc.ObjectList;

class Cluster {

	protected int baseOffset;
	protected int level;
	protected int stride;
	private Cluster parent;
	private short index;
	private GeoDataset dataset;
	private ClassTable schema;

	/**
	 * One table per data entry, in the order the description rows list them.
	 */
	protected ClassTable[] entries;

	/**
	 * Sized from the child table's row count in load; slots stay null until attachChild fills
	 * them.
	 */
	private Cluster[] children;
	protected ObjectList names;

	/**
	 * Budget slot from BufferPool.acquire when attached with a budget; while it is null, a
	 * non-root node cannot take children under a budget.
	 */
	protected ListNode cacheEntry;

	private Cluster() {
	}

	Cluster(GeoDataset dataset, Cluster parent, short index) {
		schema = new ClassTable();
		this.dataset = dataset;
		baseOffset = level = 0;
		// Without a range from a parent, a node starts at offset 0 with stride 1.
		stride = level = 1;
		this.parent = parent;
		this.index = index;
		cacheEntry = null;
		children = new Cluster[0];
		entries = new ClassTable[0];
	}

	void beforeEntry(int i) throws GeoException {
	}

	void afterEntry(int i) throws GeoException {
	}

	void onLoaded() throws GeoException {
	}

	/**
	 * Negative ids also pass the size check and resolve through getClassInfo to the type registry;
	 * any failed lookup becomes a schema mismatch error.
	 */
	private static ClassInfo lookupClassInfo(GeoDataset dataset, short id) throws GeoException {
		ClassInfo ci = null;
		if (id < dataset.classes.size()) {
			try {
				ci = dataset.getClassInfo(id);
			} catch (IndexOutOfBoundsException e) {
				ci = null;
			}
		}
		if (ci == null)
			throw new GeoException("Missing class info. Database does not match schema");
		return ci;
	}

	private static int entryLength(ClassTable table, int row) throws GeoException {
		// Column 1 of an entry's description row holds the byte count of that entry's data.
		int length = table.getInt(row, (short) 1);
		if (length < 0)
			throw new GeoException("Invalid entry length " + length);
		return length;
	}

	private void readEntries(ClassTable source, int start, long end, GeoDataset dataset) throws GeoException {
		// Description rows are 1-based, so entry i is typed from row i + 1.
		for (int i = start; i < end; i++) {
			ClassInfo e_ci = lookupClassInfo(dataset, source.getShort(i + 1, (short) 0));
			entries[i].setInfo(e_ci);
			entries[i].allocate();
		}
	}

	Cluster createChild(short index) {
		Cluster cluster = new Cluster(dataset, this, index);
		// Column 0 of the child table gives the child's level; a child on the parent's level
		// inherits a range from getRange, others keep offset 0 and stride 1.
		cluster.level = getEntryClass(index);
		if (cluster.level == level) {
			int[] range = getRange(index);
			cluster.baseOffset = range[0];
			cluster.stride = range[1];
		}
		return cluster;
	}

	final void load(GeoDataset dataset, BlockSource source) throws GeoException {
		boolean isCompleteClusterInfo = false;
		BitReader bits = new BitReader();
		// The 6-byte header holds three 16-bit values; only the middle one, the length of the
		// description block, is used.
		source.readInto(bits, 6);
		bits.readBits(16);
		int dataInfoLength = bits.readBits(16);
		bits.readBits(16);
		source.readInto(bits, dataInfoLength);
		ClassTable table0 = new ClassTable();
		table0.setInfo(TypeRegistry.classInfoType());
		table0.allocate();
		table0.readData(bits);
		int entryCount = table0.getFirstCount();
		short subclusterID = TypeRegistry.subclusterInfoType().getClassId();
		// A last row typed as subcluster info describes children rather than data, so it is
		// dropped from the entry count and read after the entries.
		boolean hasSubclusterInfoEntry = entryCount > 0
				&& table0.getShort(entryCount, (short) 0) == subclusterID;
		if (hasSubclusterInfoEntry)
			entryCount--;
		entries = new ClassTable[entryCount];
		for (int i = 0; i < entryCount; i++) {
			entries[i] = new ClassTable();
		}
		// When classes are already known, every entry is typed before reading; otherwise types are
		// resolved one at a time until the class definitions arrive.
		if (dataset.classes.size() > 0) {
			readEntries(table0, 0, entryCount, dataset);
			isCompleteClusterInfo = true;
		}
		for (int i = 0; i < entryCount; i++) {
			short typeID = 0;
			ClassInfo ci;
			if (!isCompleteClusterInfo) {
				typeID = table0.createFeature(i + 1, 0, this).getShort();
				ci = lookupClassInfo(dataset, typeID);
				entries[i].setInfo(ci);
				entries[i].allocate();
			}
			source.readInto(bits, entryLength(table0, i + 1));
			beforeEntry(i);
			entries[i].readData(bits);
			// An entry of type -24 carries the class definitions: they are read into the dataset,
			// then all later entries are typed at once from the description table.
			if (!isCompleteClusterInfo && typeID == -24) {
				this.dataset.readClasses(entries[i]);
				readEntries(table0, i + 1, entryCount, dataset);
				isCompleteClusterInfo = true;
			}
			afterEntry(i);
		}
		if (hasSubclusterInfoEntry) { // read subcluster info
			source.readInto(bits, entryLength(table0, entryCount + 1));
			schema.setInfo(TypeRegistry.subclusterInfoType());
			schema.allocate();
			schema.readData(bits);
			// Only the slot count is set here; the children themselves are created on demand.
			children = new Cluster[schema.getFirstCount()];
		}
		onLoaded();
	}

	final void reset() {
		cacheEntry = null;
	}

	final int getEntryClass(int entryIndex) {
		return schema.getInt(entryIndex + 1, (short) 0);
	}

	final int getEntryIndex(int entryIndex) {
		return schema.getInt(entryIndex + 1, (short) 1);
	}

	final short findChildIndex(int entryClass, int entryIndex) throws IllegalArgumentException {
		for (short i = 0; i < (short) children.length; i++) {
			if (getEntryIndex(i) == entryIndex && getEntryClass(i) == entryClass)
				return i;
		}
		throw new IllegalArgumentException();
	}

	final Cluster getChild(short index, BlockSource source) throws GeoException {
		// A child not yet attached is built and, when a source is given, loaded, but it is not
		// stored in the slot array.
		if (children[index] != null)
			return children[index];
		Cluster child = createChild(index);
		if (source != null)
			child.load(dataset, source);
		return child;
	}

	final GeoDataset getDataset() {
		return dataset;
	}

	final Cluster getParent() {
		return parent;
	}

	/**
	 * The root reports 0 when it starts at offset 0 and -1 otherwise; other nodes read column 1 of
	 * their row in the parent's child table.
	 */
	final int getDepth() {
		if (parent == null) {
			if (baseOffset == 0)
				return 0;
			return -1;
		}
		return parent.getEntryIndex(index);
	}

	final int getLevel() {
		return level;
	}

	final int getEntryCount() {
		int res = 0;
		for (int i = 0; i < entries.length; i++) {
			res += entries[i].computeTotal();
		}
		return res;
	}

	final int[] getRange(int entryIndex) {
		// Example: stride 1, offset 0 and 3 children give entry 1 the offset 2 and a stride of 4,
		// so sibling ranges interleave.
		int stride = this.stride * ((short) children.length + 1);
		int offset = this.stride * (entryIndex + 1) + baseOffset;
		return new int[] { offset, stride };
	}

	final Cluster getChildAt(short index) {
		return children[index];
	}

	final short getIndex() {
		return index;
	}

	final short getChildCount() {
		return (short) children.length;
	}

	final ClassTable addEntry(ClassInfo ci) {
		ClassTable[] newEntries = new ClassTable[entries.length + 1];
		for (int i = 0; i < newEntries.length - 1; i++) {
			newEntries[i] = entries[i];
		}
		newEntries[newEntries.length - 1] = new ClassTable();
		newEntries[newEntries.length - 1].setInfo(ci);
		newEntries[newEntries.length - 1].allocate();
		// The assignment happens before the index is computed, so the returned table is the new
		// last element.
		return (entries = newEntries)[entries.length - 1];
	}

	final ClassTable findEntry(short classId) {
		for (int i = 0; i < entries.length; i++) {
			ClassInfo ci;
			if ((ci = entries[i].getInfo()) != null && ci.getClassId() == classId)
				return entries[i];
		}
		return null;
	}

	final boolean attachChild(Cluster child, int index, BufferPool budget) {
		// Attaching needs an empty in-range slot, a child with a parent, and either a parent that
		// is the root, a parent that already holds a budget slot, or no budget at all.
		if (index < children.length && children[index] == null
				&& child.parent != null
				&& (child.parent.parent == null || child.parent.cacheEntry != null || budget == null)) {
			children[index] = child;
			if (budget != null)
				child.cacheEntry = budget.acquire(child, cacheEntry);
			return true;
		}
		return false;
	}

	final void detachChild(Cluster child) {
		for (short i = 0; i < (short) children.length; i++) {
			// Matches by reference and clears only the first such slot.
			if (children[i] == child) {
				children[i] = null;
				return;
			}
		}
		System.err.println("removeChild: Cluster child not found");
	}

	final long getKey(int entryIndex) {
		int l = level;
		// baseOffset fills the upper 32 bits, level starts at bit 22 and the entry index sits
		// below; base 2, level 1, entry 5 gives (2 << 32) | (1 << 22) | 5.
		return ((long) baseOffset << 32) | (((long) l << 22) | entryIndex);
	}

	final String getName(int itemIndex) {
		// Item indexes are 1-based while the name list is 0-based.
		return (String) names.get(itemIndex - 1);
	}
}
