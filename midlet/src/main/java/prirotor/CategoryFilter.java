/*
 * Filters an inner cursor's rows by a small-integer category read from one attribute: next
 * advances the inner cursor until the current row's category bit is clear in a mask, so categories
 * switched off with setBit are skipped.
 */
package prirotor;

public final class CategoryFilter extends DelegatingNode {
	/**
	 * Bit n set means category n is rejected; the initial 0 accepts every category.
	 */
	private int value = 0;
	private final short attribute;

	public CategoryFilter(Cursor2 inner, short attribute) {
		super(inner);
		this.attribute = attribute;
	}

	public final void setBit(short bit, boolean enabled) {
		if (enabled) {
			this.value &= ~(1 << bit);
		} else {
			this.value |= 1 << bit;
		}
	}

	public final boolean isClear(short bit) {
		return (1 << bit & this.value) == 0;
	}

	public final boolean next(Evaluator evaluator) throws GeoException {
		Cursor2 inner;
		short type = (inner = this.getInner()).schema().getFieldClass(this.attribute).getElementType();

		while (inner.next(evaluator)) {
			Cursor cursor = evaluator;
			short category;
			switch (type) {
			case 0:
			case 1:
				category = (short) cursor.getIntAt(this.attribute);
				break;
			case 2:
			case 3:
			case 12:
				category = cursor.getShortAt(this.attribute);
				break;
			case 4:
				category = (short) cursor.getByteAt(this.attribute);
				break;
			default:
				throw new GeoException("Unsupported attribute type in CategoryFilter");
			}

			if (this.isClear(category)) {
				return true;
			}
		}

		return false;
	}
}
