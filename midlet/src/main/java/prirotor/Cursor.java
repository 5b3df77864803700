package prirotor;

/**
 * A pointer to an instance of a ClassTable which can be used to read the 
 * values of the object in an efficient manner.
 * Most of the methods are only valid for fields that are of the correct 
 * type (struct, array or value).
 * The get<type> for arrays are array indexers and not API functions for 
 * scaled or coded array data.
 *
 * Operations on an unopened or incompletely loaded dataset or otherwise
 * invalid reads will throw a RuntimeException!  
 */
public class Cursor {
  /**
   * base selects a column of store, index a row in that column, and count the nesting depth below
   * the table's root class; child and deeperInto step one column and one level deeper.
   */
  protected short base;
  protected short count;
  protected int index;
  protected ClassTable store;
  private Cluster owner;

  /**
   * Special instance of the Options class attached to the cursor
   */
  protected Sentinel schema;

  /**
   * A wildcard 'constructor'
   */
  public Cursor() {
  }
  
  /**
   * Constructor for instantiating actual data cursors (also
   * by other classes)
   */
  Cursor(ClassTable store, Cluster owner, short base, int index, short count, Sentinel schema) {
    this.store = store;
    this.owner = owner;
    this.schema = schema;
    this.base = base;
    this.count = count;
    this.index = index;
  }

  /**
   * Allows cursors to be reused among instances
   */
  final void assign(ClassTable store, Cluster owner, short base, int index, short count, Sentinel schema) {
    this.store = store;
    this.owner = owner;
    this.schema = schema;
    this.base = base;
    this.count = count;
    this.index = index;
  }

  /**
   * Allows copying of cursors between instances
   */
  final void copyFrom(Cursor source) {
    assign(source.store, source.owner, source.base, source.index, source.count, source.schema);
  }

 /**
   * Gives the [virtual] ClassInfo this path corresponds to
   * If the path is out of range, an exception will be thrown!
   */
  public final ClassInfo path() {
    ClassInfo info;
    
    if (count == 0)
      return store.getInfo(); // root classinfo

    // A depth of one or more starts at the element type of the base field, then keeps descending
    // through field 0 of each element type until the depth given by count is reached.
    info = store.getInfo().getField(base).getRight();
    
    for (int i = store.getInfo().getField(base).getIndex(); i < count; i++) 
      info = info.getField((short)0).getRight();
      
    return info;
  }  
  
  /**
   * Gets the i'th int inside array or indexed string
   * If the object is out of range, an exception will be thrown!
   */
  public final int getInt() throws ClassCastException {
    return ((int[])store.getValue(base))[index];
  }

  /**
   * Gets the i'th int inside array or indexed string
   * If the object is out of range, an exception will be thrown!
   */
  public final int getIntAt(short fieldIndex) throws ClassCastException {
    return ((int[])store.getValue(base + fieldIndex))[index];
  }

  /**
   * Allows values to be updated inside the table
   */
  final void setInt(int value) {
    ((int[])store.getValue(base))[index] = value;
  }
  
  /**
   * Gets the i'th short inside array 
   */
  public final short getShort() throws ClassCastException {
    return ((short[])store.getValue(base))[index];
  }
  
  /**
   * Gets the i'th short inside array
   */
  public final short getShortAt(short fieldIndex) throws ClassCastException {
    return ((short[])store.getValue(base + fieldIndex))[index];
  }  

  /**
   * Gets the i'th byte inside array 
   */
  public final byte getByte() throws ClassCastException {
    return ((byte[])store.getValue(base))[index];
  }
  
  /**
   * Gets the i'th byte inside array
   */
  public final byte getByteAt(short fieldIndex) throws ClassCastException {
    return ((byte[])store.getValue(base + fieldIndex))[index];
  }  

  /**
   * Gets the i'th boolean inside array
   */
  public final boolean getBooleanAt(short fieldIndex) throws ClassCastException {
    return ((boolean[])store.getValue(base + fieldIndex))[index];
  }  

  /**
   * Allows values to be updated inside the table
   */
  final void setBoolean(boolean value) {
    ((boolean[])store.getValue(base))[index] = value;
  }

  /**
   * Returns how many values are associated with the current element
   */
  public final int size() throws ClassCastException {
    // Count columns hold running end offsets, so an element's size is its end minus the previous
    // element's end. With {3,5,9}, index 2 gives 9-5 = 4 and index 0 gives 3.
    int[] values = (int[])store.getValue(base);
    if (index == 0)
      return values[index];  
    else      
      return values[index]-values[index-1];
  } 

  final int sizeAt(int fieldIndex) {
    // The column number is narrowed to short here, so a sum above 32767 wraps.
    int[] values = (int[])store.getValue((short)(base + fieldIndex));
    if (index == 0)
      return values[index];  
    else      
      return values[index]-values[index-1];
  }
  
  /**
   * Gets the i'th child of an array object
   */
  public final Cursor child(int i) throws ClassCastException {
    // Turns the element-local child number into an absolute row of the next column. With counts
    // {3,5}, index 1 and i = 2, the result is row 5. i is not checked against size().
    int[] counts = (int[])store.getValue(base); 

    if (index == 0)
      i += 0;
    else
      i += counts[index-1];

    // The child lives in the column right after the count column, one level deeper, and shares
    // store, owner and schema.
    return new Cursor(store, owner, 
        (short)(base+1), i, (short)(count+1), schema); 
  }

   final Cursor childInto(int i, Cursor intoCursor) {
     // used for enumeration

     int[] counts = (int[])store.getValue(base); 

     if (index == 0)
       i += 0;
     else
       i += counts[index-1];

     intoCursor.assign(store, owner, (short)(base+1), i, (short)(count+1), schema);

     return intoCursor;
   }

  /**
   * Gets a String representation of the object <br>
   * The path can have any type, either a string field inside the
   * object itself or a reference to a String field. 
   */
  public final String getString() throws ClassCastException {
    int index1, index2, len;
    int[] counts = (int[])store.getValue(base);

    // Any first field index other than 13 treats the count value as an index into the owner's
    // names. Only 13 reads characters stored in place in column base+1.
    if (store.getInfo().getField(base).getCode() != 13)
      return owner.getName(counts[index]); 

    // get the actual string in place

    if (index == 0)
      index1 = 0;
    else
      index1 = counts[index-1];

    index2 = counts[index];
    len = index2-index1;

    // An element with no characters, or with an end below its start, gives an empty string.
    if (len>0) 
      return new String(
          (char[])store.getValue(base + 1),
          index1, len);
    else
      return "";
  }

  /**
   * Gets a String representation of the object <br>
   * The path can have any type, either a string field inside the
   * object itself or a reference to a String field. 
   */
  public final String getStringAt(short fieldIndex) throws ClassCastException {
    int index1, index2, len;

    int[] counts = (int[])store.getValue(base + fieldIndex);
    
    // Class id -25 resolves through the owner's names. Any other class reads in-place characters
    // from the column after the count column.
    if (store.getInfo().getFieldClass(fieldIndex).getClassId() == -25)
      return owner.getName(counts[index]); 

    // get the actual string in place

    if (index == 0)
      index1 = 0;
    else
      index1 = counts[index-1];

    index2 = counts[index];
    len = index2-index1;

    if (len>0) 
      return new String(
          (char[])store.getValue(base + 1 + fieldIndex),
          index1, len);
    else
      return "";
  }

  /**
   * Used for reading stringlist data
   */
  final int[] readSizes(int[] startRef) {
    // The element's start offset is passed back in startRef[0], and the values column base+1 is
    // returned, so callers read from startRef[0] up to the element's size.
    int[] counts = (int[])store.getValue(base);
    
    if (index == 0)
      startRef[0] = 0;
    else     
      startRef[0] = counts[index-1];

    return (int[])store.getValue(base + 1 + 0);
  }

  /**
   * Gets the start index of an instance in an array that
   * references an external array. This will only succeed if the field 
   * was declared inside the file without a size dimension.
   */
  public final int start() throws ClassCastException {
    // The start is the previous element's end offset. The first element always starts at 0.
    int[] counts = (int[])store.getValue(base);
    
    if (index == 0)
      return 0;
    else  
      return counts[index-1];
  }  

  final int startAt(int fieldIndex) {
    int[] counts = (int[])store.getValue((short)(base + fieldIndex));
    
    if (index == 0)
      return 0;
    else  
      return counts[index-1];
  }  

  /**
   * Gets the referenced array field directly, using the cursor as index 
   */
  public final Object getValue() throws ClassCastException {
    return getValueAt((short)0);
  }
  
  /**
   * Gets an array field directly, using the cursor as index
   * Note that this call will <b>not</b> reset the cursor
   */
  public final Object getValueAt(short fieldIndex) throws ClassCastException {
    // The 1 skips the count column, so field 0 is column base+1.
    return store.getValue(base + 1 + fieldIndex);
  }  

  /**
   * Used for reading booleans data
   */
  final boolean[] readFlags(int[] startRef) {
    int[] counts = (int[])store.getValue(base);
    
    if (index == 0)
      startRef[0] = 0;
    else     
      startRef[0] = counts[index-1];

    // Flags come from column base+2, the second column after the count column.
    return (boolean[])store.getValue(base + 1 + 1);
  }

  /**
  * Checks if the cursor points to a table
  */
  final boolean hasStore() {
    if (store!=null)
      return true;
    else
      return false;
  }
  
  /**
  * Gets the layer owning the cursor
  */
  final Cluster getOwner() {
    return owner;
  }
  
  /**
   * Resizes the current element to the given number of values and
   * adjusts the counts of the nested fields
   */
  final void shift(int count) {
	// nRest is the requested count minus the current size. It is positive when growing and
	// negative when shrinking, and it is added to every nested column's count.
	ClassTable ct; int fieldSize; int value=index; int iBase; int nRest=count-size();
	// The loop variable is a column number that walks the nested columns base+1 to
	// base+getFieldSize(base).
	for(iBase=(ct=store).getInfo().getFieldSize(base),fieldSize=base+1; fieldSize<=base+iBase; fieldSize++){
		ct.setCount(fieldSize,ct.getCount(fieldSize)+nRest);
		// In nested in-place columns, the nRest new tail slots receive the last earlier end
		// offset, so the added elements start out empty.
		if((ct.getInfo().getField((short)fieldSize).getCode())==13){
			int[] iva=(int[])ct.getValue(fieldSize); int iIndex;
			int start_index=(iIndex=ct.getCount(fieldSize))>nRest?iva[(iIndex-nRest)-1]:0;
			for(int i=0; i<nRest; i++) iva[(iIndex-i)-1]=start_index;
			// skip the nested fields of the array
			fieldSize+=ct.getInfo().getFieldSize((short)fieldSize);}}
	int[] iva=(int[])ct.getValue(base);
	// The element's own end offset moves by nRest.
	iva[value]+=nRest; for(value=value+1; value<ct.getCount(base); value++) iva[value]=iva[value-1];
	}
  
  /**
   * Gets the first item of each specified path
   */
  public final Cursor first() {
    // The stored int is a 1-based row in the item class's table, and 0 means no item. The returned
    // cursor sits at that table's root with no schema.
    int length = getInt();
    if (length == 0)
      return null;
    
    ClassInfo type = store.getInfo().getField(base).getLeft(); 
    ClassTable newTable = owner.findEntry(type.getClassId());
    return new Cursor(newTable, owner, (short)0, length-1, (short)0, null);
  }

  public final Cursor firstAt(short fieldIndex) {
    int length = getIntAt(fieldIndex);
    if (length == 0)
      return null;
    
    ClassInfo type = store.getInfo().getField((short)(base+fieldIndex)).getLeft(); 
    ClassTable newTable = owner.findEntry(type.getClassId());
    return new Cursor(newTable, owner, (short)0, length-1, (short)0, null);
  }

  /**
   * Gets the first instance of the array field directly, using the cursor 
   *  as index <br>
   * The cursor is locally copied.  
   */
  final Cursor firstInto(Cursor cursor) {
    int length = getInt();
    if (length == 0)
      return null;
    
    ClassInfo type = store.getInfo().getField(base).getLeft();
    
    cursor.assign(owner.findEntry(type.getClassId()), owner, (short)0, length-1, (short)0, null);

    return cursor;
  }
  
  final Cursor firstChildInto(Cursor temp) {
	    int length = getInt();
	    if (length == 0)
	      return null;

	    ClassInfo type = store.getInfo().getField((short)(base+0)).getLeft(); 
	    temp.assign(owner.findEntry(type.getClassId()), owner, (short)0, length-1, (short)0, null);

	    return temp;
	  }
  

  /**
   * Gets the sibling of an object for which a path was provided
   */
    public final Cursor sibling(int i) {
    // Field 0 goes one level deeper, while any other field is a sibling column whose depth is
    // reset to 1.
    return new Cursor(store, owner, 
        (short)(base+i), index, 
        i==0 ? (short)(count+1) : (short)1, 
        schema);
    }

  /**
   * Moves into the first field of the current element
   */
  final Cursor deeperInto(Cursor temp) {
    // cheat, we know we want the first anyway
    temp.assign(store, owner, 
        (short)(base+0), index, (short)(count+1), schema);
    return temp;
  }

  /**
   * Finds the cursor for artificial field (note that the
   * lookup has a performance penalty)
   */
  public final Cursor lookup(String fieldName) throws IllegalArgumentException {
    short idx = path().indexOf(fieldName);
    // 32767 marks a field name that was not found
    if (idx != 32767)
      return sibling(idx);
    else
      throw new IllegalArgumentException();
    }

  /**
   * Checks if an object pointed to by the cursor is [virtually] null
   */
  public final boolean isNull() {
      // Only a cursor without a table counts as null. A cursor with a table but out-of-range
      // indices does not.
      if (store == null)
      return true;
    else
            return false;
    }

  /**
  * Gets the alternative key id (for 'long' class ids only)
  */
  public final long getLong() {
    // Keys are addressed one past the cursor's row.
    return owner.getKey(index + 1);
  } 

} // EOF
