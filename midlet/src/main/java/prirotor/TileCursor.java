package prirotor;

import prirotor.misc.ObjectList;

/*
 * Cursor over the items of the tiles of the inner set. It counts how often
 * each item occurs in the inner set and yields those items whose count lies
 * within [minValue, maxValue].
 */
public final class TileCursor extends DelegatingNode
{
    /**
     * Counts are stored as ints and compared with these short limits.
     */
    private final short maxValue;
    private final short minValue;

    // These are for temporary data preservation

    private short typeIndex;
    private int[][] counts;
    private ObjectList tiles;
    private int tileIndex;
    private int itemIndex;
    private ClassTable currentLayer;
    private Level currentTile;
    private ClassTable currentData;

    public TileCursor(Cursor2 set) throws GeoException
    {
        super(set);
        // The default range [1, 32767] yields every item that occurs at least once in the inner
        // set.
        minValue = 1;   //!!! parameter
        maxValue = 32767;
        tileIndex = 0;
        itemIndex = 0;
        currentLayer = null;
        typeIndex = 0;  //!!! Parameter
        loadCounts();
    }

    public TileCursor(Cursor2 set, int minValue, int maxValue)
        throws GeoException
    {
        super(set);
        this.minValue = (short)minValue;
        // Larger limits are clamped to 32767 so the cast to short cannot wrap; 40000 becomes
        // 32767, not a negative value.
        this.maxValue = maxValue > 32767? (short)32767: (short)maxValue;
        tileIndex = 0;
        itemIndex = 0;
        currentLayer = null;
        typeIndex = 0;  //!!! Parameter
        loadCounts();
    }

    /*
     * Resets the inner set and counts the items again.
     */
    public final void resetAll() throws GeoException
    {
        // The inner set must be reset before counting, because counting consumes it through
        // next().
        super.resetAll();  // !!! is it right to spread downwards?
        loadCounts();
    }

    /*
     * This method counts, per tile and item, how often the items of the
     * inner set occur, then positions the cursor on the first tile that
     * has data for the type.
     */
    private void loadCounts() throws GeoException
    {
        // With no tile list nothing is counted and the cursor is left as it was.
        tiles = getHandle();
        if( tiles == null ) return;
        tileIndex = 0;
        itemIndex = 0;
        // The class id of the inner schema picks, in each tile, the layer whose items are counted.
        typeIndex = getInner().schema().getClassId();

        // Make up a table of counters, one per item of each tile layer
        counts = new int[tiles.size()][];
        for( int i = 0; i < tiles.size(); i++ )
        {
            ClassTable layer;
            if((layer = ((Level)tiles.get(i)).
                findEntry(typeIndex)) != null )
                counts[i] = new int[layer.getFirstCount()];
            else counts[i] = null;
        }

        // Count how often each item occurs in the inner set.

        Evaluator features = getInner().features();
        // Index of the tile of the previous item; consecutive items from one tile then skip the
        // linear search.
        int tile = 0;

        while(getInner().next(features))
        {
            // Find the tile the item belongs to: the tile of the previous
            // item is tried first, otherwise all tiles are searched.
            Level currentTile;
            // Tiles are matched by identity, not by equality.
            if(
                (currentTile = (Level)features.getOwner()) !=
                    (Level)tiles.get(tile))
            {
                for( tile = 0; tile < tiles.size(); tile++ )
                    if( (Level)tiles.get(tile) == currentTile ) break;
                // An owner that is not among the tiles is raised as an Error, not as a
                // GeoException.
                if( tile >= tiles.size() )
                    throw new Error("Tile not found");
            }
            // The low 22 bits hold a 1-based item number; 0x400005 & 0x3fffff is 5, which is
            // counter index 4.
            counts[tile][((int)features.getLong() & 0x3fffff) - 1]++;
        }
        advanceTile();
    }

    /*
     * This simple method searches for a tile having data for the type from
     * the current tile on (inclusive). It is needed because some tiles can
     * have no data.
     */
    private void advanceTile()
    {
         // Switch to the first valid tile
        while( tileIndex < tiles.size())
            if( (currentLayer = ((Level)tiles.get(tileIndex)).
                findEntry(typeIndex)) != null) break;
            else tileIndex++;
        // When no tile remains, currentTile and currentData keep their earlier values; next()
        // stops before using them.
        if(tileIndex < tiles.size())
        {
            currentTile = (Level)tiles.get(tileIndex);
            currentData = currentLayer;
        }
    }

    /*
     * Binds the next item whose count lies within the limits.
     */
    public final boolean next(Evaluator features) throws GeoException
    {
        while( tileIndex < tiles.size() )
        {
            // currentLayer is the layer of tileIndex as chosen by advanceTile().
            if( itemIndex >= currentLayer.getFirstCount() )
            {
                // Switch to the next tile
                tileIndex++;
                advanceTile();
                itemIndex = 0;
                continue;
            }
            // Skip items whose count is outside the limits
            if(counts[tileIndex][itemIndex] < minValue ||
                counts[tileIndex][itemIndex] > maxValue)
            {
                itemIndex++;
                continue;
            }
            // Bind the item
            features.assign(
                currentData,
                currentTile,
                (short)0,
                itemIndex,
                (short)0,
                null);
            // Move past the bound item
            itemIndex++;
            return true;
        }
        // All items are checked.
        return false;
    }

    /**
     * Only the position is reset; the counts of the last loadCounts() are reused, and only
     * resetAll() counts again.
     */
    public final void reset()
    {
        tileIndex = 0;
        itemIndex = 0;
        advanceTile();
    }
}
