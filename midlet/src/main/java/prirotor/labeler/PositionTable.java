package prirotor.labeler;

/**
 * A structure that determines how text labels are positioned around a point.
 */
public class PositionTable {
	private static final int[] offsetsA = { -4, -2, 0 };
	private static final int[] offsetsB = { -1, -2, 0 };
	private static final int[] offsetsC = {  4, 0 };
	private static final int[] offsetsD = { -1, 0 };

	private static final int[] offsetsE = { -3, -2, -1 };
	private static final int[] offsetsF = { -2, 0, -2 };
	private static final int[] offsetsG = {  4, 2, 0 };
	private static final int[] offsetsH = { -2, 0, -1 };

	private static final int[] offsetsI = { -2 };
	private static final int[] offsetsJ = { 0 };
	private static final int[] offsetsK = { 2 };
	private static final int[] offsetsL = { 0 };

	/**
	 * Default position table: three row offsets and two column offsets.
	 */
	public static PositionTable DEFAULT = new PositionTable(offsetsA, offsetsB, offsetsC, offsetsD);
	/**
	 * Position table with three row offsets and three column offsets.
	 */
	public static PositionTable RING = new PositionTable(offsetsE, offsetsF, offsetsG, offsetsH);
	/**
	 * Same positions as RING, with the flipped flag set.
	 */
	public static PositionTable ALTERNATE = new PositionTable(offsetsE, offsetsF, offsetsG, offsetsH, true);
	/**
	 * Position table with a single position.
	 */
	public static PositionTable SPARSE = new PositionTable(offsetsI, offsetsJ, offsetsK, offsetsL);

	// help for generating the table
	final int[] rowOffsets;
	private int[] rowWeights;
	final int[] colOffsets;
	private int[] colWeights;
	private byte scale = 0;
	byte[] rowIndex;
	byte[] colIndex;
	byte[] rowDelta;
	byte[] colDelta;
	private boolean flipped = false;
	private int limit = 500;

	public PositionTable(int[] rowOffsets, int[] rowWeights, int[] colOffsets, int[] colWeights) {
		this.rowOffsets = rowOffsets;
		this.rowWeights = rowWeights;
		this.colOffsets = colOffsets;
		this.colWeights = colWeights;
		buildTable();
	}

	public PositionTable(int[] rowOffsets, int[] rowWeights, int[] colOffsets, int[] colWeights,
			boolean flipped) {
		this.rowOffsets = rowOffsets;
		this.rowWeights = rowWeights;
		this.colOffsets = colOffsets;
		this.colWeights = colWeights;
		this.flipped = flipped;
		buildTable();
	}

	public int getLimit() { return limit; }

	/* Orders every row/column combination by the sum of its row and column
	 * weights, highest sum first, and stores the row and column indexes
	 * in that order. */
	private void buildTable() {
		// Indexes are stored as bytes, so each offsets array may hold at most 127 entries, and
		// each weights array must be as long as its offsets array. With no entries, total is 0 and
		// the loop never runs.
		int total = rowOffsets.length * colOffsets.length;
		rowIndex = new byte[total];
		colIndex = new byte[total];
		int filled = 0;
		// Starting above every sum makes the first pass pick the highest sum.
		int bound = 2147483647;
		while (filled < total) {
			int below = bound;
			int best = -2147483648;
			int row = 0;
			while (row < this.rowOffsets.length) {
				int col = 0;
				while (col < this.colOffsets.length) {
					int sum;
					// Only sums strictly below the previous bound count, so each pass finds the
					// next lower distinct sum.
					if ((sum = this.rowWeights[row] + this.colWeights[col]) < below && sum > best) {
						best = sum;
					}
					col++;
				}
				row++;
			}
			bound = best;
			// Every pair with that sum is written in row-major order, so ties keep that order.
			// Each pair has exactly one sum, so filled ends at total. Example with DEFAULT weights
			// {-1,-2,0} and {-1,0}: (2,1)=0, then (0,1) and (2,0)=-1, then (0,0) and (1,1)=-2,
			// then (1,0)=-3.
			for (byte r = 0; r < rowOffsets.length; r++) {
				for (byte c = 0; c < colOffsets.length; c++) {
					if (rowWeights[r] + colWeights[c] == bound) {
						rowIndex[filled] = r;
						colIndex[filled++] = c;
					}
				}
			}
		}
		buildDeltas();
	}

	// sets delta arrays
	private void buildDeltas() {
		int count = rowIndex.length;
		rowDelta = new byte[count];
		colDelta = new byte[count];
		for (int n = 0; n < count; n++) {
			if (rowOffsets[rowIndex[n]] == 0) {
				rowDelta[n] = scale;
			} else if (rowOffsets[rowIndex[n]] == -4) {
				rowDelta[n] = (byte)-scale;
			} else {
				rowDelta[n] = 0;
			}
			if (colOffsets[colIndex[n]] == 4) {
				colDelta[n] = scale;
			} else if (colOffsets[colIndex[n]] == 0) {
				colDelta[n] = (byte)-scale;
			} else {
				colDelta[n] = 0;
			}
		}
	}
}
