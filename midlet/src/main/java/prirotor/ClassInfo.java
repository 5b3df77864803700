/*
 * Describes one record type as a flat array of field cells, built by appending cells, copying a
 * superclass's cells, or flattening a nested type's cells into consecutive slots. Readers then
 * walk that flat layout by index: nextFieldIndex jumps over the slots taken by a flattened field,
 * and the array helpers read the first two cells of an array-shaped type. A type with no cells
 * counts as a single leaf slot. The data offset and first field index start unset and are filled
 * in afterwards by the dataset loader to tag types.
 */
package prirotor;

import prirotor.misc.ObjectList;

public class ClassInfo {
	private final String name;
	private final short classId;
	private short dataOffset;
	private short alignment;
	private ClassInfo superClass;
	/**
	 * Null until the first cell is added; isEmpty and both length helpers rely on that.
	 */
	private GeoCell[] fields = null;
	private final ObjectList stringRefs;
	private short firstFieldIndex;

	ClassInfo(String label, short classId) {
		this.stringRefs = new ObjectList();
		// Same sentinel that nextFieldIndex returns past the last slot, so an unset value means no
		// matching field was found.
		this.firstFieldIndex = 32767;
		this.name = label;
		this.classId = classId;
		this.superClass = null;
		this.dataOffset = 0;
		this.alignment = 0;
	}

	/**
	 * Each call reallocates the array one longer and copies every existing cell.
	 */
	final void addField(GeoCell gc) {
		GeoCell[] nf;
		if (fields == null) {
			nf = new GeoCell[1];
		} else {
			nf = new GeoCell[fields.length + 1];
			System.arraycopy(fields, 0, nf, 0, fields.length);
		}
		nf[nf.length - 1] = gc;
		fields = nf;
	}

	final void addField(String label, ClassInfo ci) {
		// A leaf type becomes one cell; id -25 gets code 1, any other leaf gets the code from
		// getElementType.
		if (ci.isEmpty()) {
			addField(new GeoCell(label, ci.getClassId() == -25 ? (short) 1 : ci.getElementType(),
					ci, 1, null));
			return;
		}
		// Otherwise the nested type's cells are copied in order: the first keeps the given label
		// and points at the nested type itself, the rest get empty labels and their index raised
		// by one, so one nested field takes as many slots as the nested type has cells.
		GeoCell gc0 = ci.fields[0];
		short gc0code = gc0.getCode();
		GeoCell field = new GeoCell(label, gc0code, ci, 1, gc0.getLeft());
		addField(field);
		for (short i = 1; i < ci.getArrayLength(); i++) {
			field = ci.fields[i];
			short code = field.getCode();
			field = new GeoCell("", code, field.getRight(), field.getIndex() + 1, field.getLeft());
			addField(field);
		}
	}

	public final boolean isEmpty() {
		return fields == null;
	}

	public final String getName() {
		return name;
	}

	public final short getClassId() {
		return classId;
	}

	public final short getElementType() {
		// Registry ids map to -(id + 1), so id -5 gives 4; any other id gives 12.
		if (TypeRegistry.isValidTypeId(getClassId()))
			return (short) -(getClassId() + 1);
		return 12;
	}

	public final short getDataOffset() {
		return dataOffset;
	}

	public final short getFirstFieldIndex() {
		return firstFieldIndex;
	}

	final short getAlignment() {
		return alignment;
	}

	final void setDataOffset(short offset) {
		this.dataOffset = offset;
	}

	final void setFirstFieldIndex(short firstFieldIndex) {
		this.firstFieldIndex = firstFieldIndex;
	}

	final void setAlignment(short alignment) {
		this.alignment = alignment;
	}

	public final ClassInfo getSuperClass() {
		return superClass;
	}

	final void setSuperClass(ClassInfo ci) {
		// Inherited cells are appended to the current list, so this must run before the type's own
		// fields are added to keep them first; readClasses calls it in that order.
		for (short i = 0; i < ci.getArrayLength(); i++)
			addField(ci.fields[i]);
		this.superClass = ci;
	}

	final short getArrayLength() {
		// Unlike getFieldCount, a type with no cells reports one slot, which is the width a leaf
		// takes when flattened.
		return (short) (fields == null ? 1 : fields.length);
	}

	final GeoCell getField(short index) {
		return fields[index];
	}

	final int getFieldCount() {
		return fields == null ? 0 : fields.length;
	}

	final void addStringRef(String ref) {
		stringRefs.add(ref);
	}

	final int getFieldSize(short fieldIndex) {
		ClassInfo c = fields[fieldIndex].getRight();
		// Descends through each first cell's type until reaching an array-shaped type, then
		// returns the slot count of the type held in that array's second cell.
		while (!c.isArray())
			c = c.fields[0].getRight();
		return c.fields[1].getRight().getArrayLength();
	}

	public final short getParentIndex() {
		return 0;
	}

	public final short nextFieldIndex(short index) throws IllegalArgumentException {
		try {
			// A cell whose right type does not match is a flattened nested field, so the index
			// jumps by that type's slot count instead of one.
			if (fields[index].isRightMismatch())
				index += fields[index].getRight().getArrayLength();
			else
				index++;
			if (index < getArrayLength())
				return index;
			return 32767;
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}
	}

	public final boolean isArray() {
		if (fields != null) {
			GeoCell f0 = fields[0];
			// Array-shaped means the first cell has code 13 and is not a flattened nested field;
			// the item type then sits in the second cell.
			return f0.getCode() == 13 && !f0.isRightMismatch();
		}
		return false;
	}

	public final boolean isInstanceOf(short classId) {
		return getClassId() == classId || (getSuperClass() != null && getSuperClass().isInstanceOf(classId));
	}

	public final ClassInfo getArrayItemClass() throws GeoException {
		if (!isArray())
			throw new GeoException("getArrayItemClass() on a non array object");
		return fields[1].getRight();
	}

	public final short indexOf(String name) throws IllegalArgumentException {
		for (short i = 0; i < getFieldCount(); i++)
			if (fields[i].getLabel().equals(name))
				return i;
		throw new IllegalArgumentException(name);
	}

	public final ClassInfo getFieldClass(short index) throws IndexOutOfBoundsException {
		try {
			return fields[index].getRight();
		} catch (Exception e) {
			throw new IndexOutOfBoundsException();
		}
	}

	public final ClassInfo getNestedClass(short index) throws IndexOutOfBoundsException {
		try {
			// For an array-typed field the nested class comes from the left side of the following
			// cell.
			return fields[index].getRight().isArray() ? fields[(short) (index + 1)].getLeft() : fields[index].getLeft();
		} catch (Exception e) {
			throw new IndexOutOfBoundsException();
		}
	}

}
