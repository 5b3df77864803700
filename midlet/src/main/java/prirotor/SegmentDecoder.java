/*
 * Decodes geometry at a cursor position, choosing the layout from path().getDataOffset(). In
 * readPoints, layouts 1 and 4 hold a single point, 2 and 5 hold a block of delta-coded
 * coordinates, and 3 and 6 hold a range of blocks. readPoint, readPoints, readPointsIndexed and
 * readBounds each switch on that value and walk child or sibling cursors to the stored fields.
 * Blocks are expanded by emitBlock. Ranges are expanded by emitRange, which chains blocks, fills
 * gaps from the owner node's key and matrix tables through emitSegment, and closes back to the
 * first key. Integer.MIN_VALUE marks coordinates that cannot be resolved.
 */
package prirotor;

import prirotor.misc.GeometryUtil;

final class SegmentDecoder extends Evaluator {
    public final void readPoint(int[] parts) throws RaveException {
        int[] vals;
        Cursor cur;

        switch (path().getDataOffset()) {
            case 3: {
                Cursor a=sibling(0);
                // An empty range yields the midpoint of the owner's min and max bounds, for
                // example min (0,10) and max (8,20) give (4,15).
                if (a.size()==0) {
                    vals = GeometryUtil.divide(
                        GeometryUtil.add(((Level)getOwner()).getMinBounds(),
                            ((Level)getOwner()).getMaxBounds()), 2);
                    for (int i = 0; i<vals.length; i++)
                        parts[i]=vals[i];
                    return;
                }
                cur=a.child(0).firstInto(new SegmentDecoder()).firstChildInto(
                    new SegmentDecoder());
                break;
            }
            // Works like case 3 but one level deeper, reaching the range through the first child
            // of sibling 0. An empty outer list sets every coordinate to Integer.MIN_VALUE.
            case 6: {
                Cursor a=sibling(0);
                Evaluator eval=new SegmentDecoder();
                if (a.size()>0) {
                    a=a.child(0).firstInto(eval);
                    a=a.sibling(0);
                    if (a.size()==0) {
                        vals = GeometryUtil.divide(
                            GeometryUtil.add(((Level)getOwner()).getMinBounds(),
                                ((Level)getOwner()).getMaxBounds()), 2);
                        for (int i = 0; i<vals.length; i++)
                            parts[i]=vals[i];
                        return;
                    }
                    cur=a.child(0).firstInto(eval).firstChildInto(eval);
                } else { // nothing to resolve: all coordinates undefined
                    for (int i = 0; i<((Level)getOwner()).getCount(); i++)
                        parts[i]=Integer.MIN_VALUE;
                    return;
                }
                break;
            }
            case 4: {
                // Index 0 means no point and leaves parts unchanged. Otherwise it is a 1-based row
                // of the coordinate table, whose column 1+i holds axis i.
                int index=getInt();
                if (index==0) return;
                ClassTable ct=((RegionNode)getOwner()).getCoords();
                for (short i = 0; i<((Level)getOwner()).getCount(); i++) {
                    vals=(int[])ct.getRaw(1+i);
                    parts[i]=vals[index-1];
                }
                return;
            }
            case 1: {
                cur=this;
                break;
            }
            case 2: {
                cur=firstChildInto(new SegmentDecoder());
                break;
            }
            case 5: {
                Cursor a=firstChildInto(new SegmentDecoder());
                if (a!=null) {
                    cur=a.firstChildInto(new SegmentDecoder());
                } else {
                    for (int i = 0; i<((Level)getOwner()).getCount(); i++)
                        parts[i]=Integer.MIN_VALUE;
                    return;
                }
                break;
            }
            default: throw new RaveException();
        }
        // Every layout that breaks out of the switch ends here. It reads one int per dimension of
        // the owning level from the sibling at index 1 of the cursor it reached.
        cur = cur.sibling(1);
        for (short i = 0; i<((Level)getOwner()).getCount(); i++)
            parts[i]=cur.getIntAt(i);
    }

    public final void readPoints(PointArray pointstore) throws RaveException {
        int[] vals;
        Cursor cur;
        pointstore.setDimension(((Level)getOwner()).getCount());
        // With a schema attached nothing is decoded: only the dimension is set, and the point
        // count keeps its previous value.
        if (schema!=null) {
            if (path().getDataOffset()!=3) {
                path().getDataOffset();
            }
            return;
        }

        switch (path().getDataOffset()) {
            case 1: {
                pointstore.setCount(1);
                vals=new int[pointstore.getDimension()];
                cur=sibling(1);
                for (short i = 0; i<vals.length; i++)
                    vals[i]=cur.getIntAt(i);
                pointstore.setPoint(0, vals);
                return;
            }
            case 2: {
                // The count is reset before appending, so each call replaces the previous contents
                // of pointstore.
                pointstore.setCount(0);
                emitBlock(pointstore, (RegionNode)getOwner(), this, false, false);
                return;
            }
            case 3: {
                pointstore.setCount(0);
                emitRange(pointstore, this, (RegionNode)getOwner());
                return;
            }
            case 6: {
                pointstore.setCount(0);
                Cursor a=sibling(0);
                if (a.size()>0) {
                    emitRange(pointstore,
                        a.child(0).firstInto(new SegmentDecoder()),
                        (RegionNode)getOwner());
                }
                return;
            }
            case 4: {
                pointstore.setCount(1);
                vals=new int[pointstore.getDimension()];
                readPoint(vals);
                pointstore.setPoint(0, vals);
                return;
            }
            case 5: {
                pointstore.setCount(0);
                Cursor a=firstChildInto(new SegmentDecoder());
                if (a!=null) {
                    // Field 1 tells whether the block is stored in reverse order; emitBlock then
                    // reverses the points it writes.
                    boolean inverted=getBooleanAt((short)1);
                    emitBlock(pointstore, (RegionNode)getOwner(), a,
                        inverted, false);
                }
                return;
            }
            default: throw new RaveException();
        }
    }

    /**
     * Appends one corner of the box spanned by the two points. With the minimum as reference,
     * modes 0 to 3 give (max x, min y), (max x, max y), (min x, max y) and (min x, min y), tracing
     * the four corners in order.
     */
    private static void emitPair(int mode, int[] referencePoint,
        int[] deltaPoint, PointArray out) {
        out.appendSlot();
        if (mode<2)
            out.setX(out.getCount()-1, deltaPoint[0]);
        else
            out.setX(out.getCount()-1, referencePoint[0]);
        if ((mode>0)&&(mode<3))
            out.setY(out.getCount()-1, deltaPoint[1]);
        else
            out.setY(out.getCount()-1, referencePoint[1]);
    }

    /**
     * Appends the matrix points whose keys come after sourceKey up to targetKey along the node's
     * key list, wrapping past its end. Nothing is added when either id is 0, when either key is
     * Integer.MAX_VALUE, or when no stored key separates them.
     */
    private static void emitSegment(PointArray out, RegionNode node,
        int sourceId, int targetId) {
        // get segment coordinates and index range
        int[] segmentKeys;
        int segmentCount, segmentStart, segmentEnd, i;
        int sourceKey, targetKey;
        if (sourceId==0 || targetId==0) return;
        sourceKey=node.computeKey(sourceId);
        targetKey=node.computeKey(targetId);
        if (sourceKey==Integer.MAX_VALUE || targetKey==Integer.MAX_VALUE)
            return; // partial segment omitted
        segmentKeys=node.getKeys();

        segmentCount=segmentKeys.length;
        segmentStart=segmentEnd=0;
        // segmentStart is the first index from 1 whose key exceeds sourceKey, or 0 when none does.
        // segmentEnd is found the same way for targetKey.
        for (i=1; i<segmentCount; i++) {
            if (sourceKey<segmentKeys[i]) {
                segmentStart=i;
                break;
            }
        }
        // The target lies in the source's key interval and not before the source, so no stored
        // point separates them.
        if (segmentStart>0 && targetKey>=sourceKey &&
            targetKey<segmentKeys[segmentStart] &&
            targetKey>segmentKeys[segmentStart-1]) {
            return;
        }
        for (i=1; i<segmentCount; i++) {
            if (targetKey<segmentKeys[i]) {
                segmentEnd=i;
                break;
            }
        }

        // we need to emit interior coordinates
        if (segmentStart==segmentEnd) {
            // When both fall in the same interval but the target is before the source, the walk
            // goes all the way round. Adding segmentCount means the index test never matches, so
            // all segmentCount points are emitted starting at segmentStart.
            if (targetKey<sourceKey)
                segmentEnd+=segmentCount;
            else
                return;
        }

        int j = 0, index;
        PointArray matrix = node.getMatrix();
        // Walks indices cyclically from segmentStart and stops before segmentEnd. For example,
        // with 4 keys, start 3 and end 1, it appends matrix points 3 and 0.
        while (j<segmentCount) {
            index = (segmentStart+j)%segmentCount;
            if (index == segmentEnd) return;
            j++;
            out.append(matrix.getX(index), matrix.getY(index));
        }
    }

    /**
     * Each listed segment id selects row id-1 of the node's weight table, whose fields 0 and 1 are
     * its start and end keys. The blocks are emitted in list order into one outline.
     */
    private static void emitRange(PointArray out, Cursor range,
        RegionNode node) {
        int[] keys;
        boolean[] flips;
        int segments, base;

        range=range.deeperInto(range);
        segments = range.size();
        // An empty range becomes the four corners of the node's bounding box, produced by emitPair
        // modes 0 to 3.
        if (segments==0) { // emit bounding box for empty range
            emitPair(0, node.getMinBounds(), node.getMaxBounds(), out);
            emitPair(1, node.getMinBounds(), node.getMaxBounds(), out);
            emitPair(2, node.getMinBounds(), node.getMaxBounds(), out);
            emitPair(3, node.getMinBounds(), node.getMaxBounds(), out);
            return;
        }
        keys = (int[])range.getValue();
        base = range.start();
        flips = (boolean[])range.getValueAt((short)1);

        Cursor segment = null;
        if (segments > 0)
            segment=new Cursor();

        int segmentId, lastKey, currentKey, curKeyStart, curKeyEnd;
        lastKey = 0;

        int firstKey = 0;
        for (int i = 0; i < segments; i++) {
            segmentId = keys[base+i];
            // start and end key of current segment
            segment.assign(node.getWeights(), node,
                (short)0, segmentId-1,
                (short)0, null);

            curKeyStart = segment.getIntAt((short)0);
            curKeyEnd = segment.getIntAt((short)1);
            // A flipped segment is walked from its end key to its start key, so the two keys are
            // swapped for the continuity test.
            if (flips[base+i]) {
                currentKey = curKeyEnd;
                // keysection starts with end key of segment
                curKeyEnd = curKeyStart;
            } else {
                currentKey = curKeyStart;
                // keysection starts with start key of segment
            }
            boolean cont = true;
            // If this segment does not start where the previous one ended, the gap is bridged with
            // emitSegment and the block keeps both endpoint rows. Otherwise connect=true drops the
            // shared first row. A lastKey of 0 means there is no previous segment.
            if (currentKey!=lastKey) {
                cont = false;
                if (lastKey!=0) {
                    emitSegment(out, node, lastKey, currentKey);
                }
            }
            emitBlock(out, node, segment, flips[base+i], cont);
            lastKey=curKeyEnd;

            if (i==0) {
                firstKey = currentKey;
            }
        }
        // Closes the outline from the last end key back to the first segment's start key, unless
        // it already ends there.
        if (firstKey!=lastKey)
            emitSegment(out, node, lastKey, firstKey);
    }

    /**
     * Appends one block: an endpoint row from the coordinate table at keyMin, the delta rows from
     * field 2 onward, and an endpoint row at keyMax. When inverted, the points written are
     * reversed.
     */
    private static void emitBlock(PointArray out, RegionNode node,
        Cursor block, boolean inverted, boolean connect) {
        // get start and end key of block
        int keyMin=block.getIntAt((short)0);
        int keyMax=block.getIntAt((short)1);

        int[] refPt;
        int blocksize;
        int blockbase;
        int index;
        int[] deltaPt;
        int coord;
        int i, c;

        // determine size of new block
        blocksize=block.sizeAt(2);
        int base = blockbase = out.getCount();
        // Makes room for the deltas plus two endpoint rows, or one row when connect drops the
        // shared one. For example, 10 existing points and 5 deltas without connect give a target
        // of 17 and a capacity hint of 17*3/2+3 = 28.
        int target=out.getCount()+blocksize+(connect?1:2);
        out.resizeTo(target, // target size
            target*3/2+3); // resize hint

        refPt=new int[node.getCount()];
        // With connect, the row shared with the previous block is skipped. For a forward block
        // that is keyMin; for an inverted block it is keyMax, because the reversal moves keyMin to
        // the end.
        if (!connect || inverted) {
            loadRow(keyMin, node, refPt);
            out.setPoint(base++, refPt); // first row: reference point
        }

        c = node.getCount();
        int shift = node.getTileLevel();
        int offset = block.startAt(2);
        for (short d = 0; d < c; d++) {
            // Each stored delta is shifted right by the node's tile level and then offset by the
            // node's delta for that axis. For example, delta 40 at level 2 with offset 100 gives
            // 110.
            coord = node.getDeltas()[d];
            deltaPt=(int[])block.getValueAt((short)(2+d));
            for (i = 0; i<blocksize; i++)
                out.setCoord(i+base, d, (deltaPt[i+offset]>>shift)+coord);
        }

        if (!connect || !inverted) {
            loadRow(keyMax, node, refPt);
            out.setPoint(out.getCount()-1, refPt);
        }
        if (inverted) {
            // Reversing everything from blockbase turns the whole block around, endpoint rows
            // included.
            out.reverseRange(blockbase, out.getCount()-blockbase);
        }
    }

    /**
     * Copies 1-based row index of the coordinate table into target, taking column 1+i for axis i.
     * The index must be at least 1.
     */
    private static void loadRow(int index, RegionNode node, int[] target) {
        int[] blockFirst;
        ClassTable ct=node.getCoords();
        for (short i = 0; i<target.length; i++) {
            blockFirst=(int[])ct.getRaw(1+i);
            target[i]=blockFirst[index-1];
        }
    }

    /**
     * For layout 6, each range is decoded in turn, and idx[i] receives the point count after range
     * i, so idx holds each range's end offset. Any other layout gives a single range ending at the
     * total count.
     */
    public final void readPointsIndexed(PointArray points, IntList idx)
        throws RaveException {

        points.setDimension(((RegionNode)getOwner()).getCount());
        if (path().getDataOffset()==6) {
            // A ready schema leaves points and idx untouched, apart from the dimension set above.
            if (schema!=null && schema.isReady()) return;
            points.setCount(0);
            Cursor a=sibling(0);
            int n, i;
            n=a.size();
            idx.setSize(n);
            Evaluator eval=new SegmentDecoder();
            Cursor cur;
            for (i=0; i<n; i++) {
                cur=a.childInto(i, eval).firstInto(eval);
                // A range without a store collapses the whole result to zero points with a single
                // end offset of 0.
                if (!cur.hasStore()) {
                    points.setCount(0);
                    idx.setSize(1);
                    idx.set(0, 0);
                    return;
                }
                emitRange(points, cur,
                    (RegionNode)getOwner());
                idx.set(i, points.getCount());
            }
        } else {
            readPoints(points);
            idx.setSize(1);
            idx.set(0, points.getCount());
        }
    }

    /**
     * Unions the bounds of every key listed in field 0, then calls getCellBounds for the range's
     * 1-based index on that box. With no keys, the node's full bounds are copied instead.
     */
    private static void applyRange(Cursor range,
        int[] minbounds, int[] maxbounds) {
        int[] keys;
        int base;
        int count;
        RegionNode node;
        keys = (int[])range.getValueAt((short)0);
        base = range.startAt(0);
        count = range.sizeAt(0);
        node = (RegionNode)range.getOwner();

        if (count>0) {
            node.getBounds(keys[base], minbounds, maxbounds);
            for (int i = 1; i<count; i++) {
                node.extendBounds(keys[base+i], minbounds, maxbounds);
            }
            node.getCellBounds(range.index+1, minbounds, maxbounds);
        } else {
            for (int i=0; i<minbounds.length; i++) {
                minbounds[i] = node.getMinBounds()[i];
                maxbounds[i] = node.getMaxBounds()[i];
            }
        }

    }

    /**
     * Reads one stored point into minbounds and copies it to maxbounds, giving a box of zero size.
     */
    private static void applyFilter(Cursor filter,
        int[] minbounds, int[] maxbounds) {
        ((RegionNode)filter.getOwner()).readBounds(filter, minbounds);
        for (int i = 0; i<maxbounds.length; i++)
            maxbounds[i] = minbounds[i];
    }

    public final void readBounds(int[] minbounds, int[] maxbounds) {
        Cursor a;
        // With a schema attached, nothing is written and the caller's arrays keep their values.
        if (schema!=null) return;
        ((RegionNode)getOwner()).computeBoundingBoxes();

        switch (path().getDataOffset()) {
            case 3: {
                applyRange(this, minbounds, maxbounds);
                return;
            }
            case 6: {
                a=deeperInto(new SegmentDecoder());
                if (a.size()>0) {
                    applyRange(a.childInto(0, a).firstInto(a), minbounds, maxbounds);
                } else {
                    for (int i = 0; i<((Level)getOwner()).getCount(); i++)
                        minbounds[i]=maxbounds[i]=Integer.MIN_VALUE;
                }
                return;
            }
            case 1: {
                applyFilter(this, minbounds, maxbounds);
                return;
            }
            case 4: {
                a=firstChildInto(new ArrayEvaluator());
                applyFilter(a, minbounds, maxbounds);
                return;
            }
            case 2: {
                ((RegionNode)getOwner()).getBounds(index+1, minbounds, maxbounds);
                return;
            }
            case 5: {
                Cursor field=firstChildInto(new ArrayEvaluator());
                // No child field means the position is unresolved, so every axis is set to
                // Integer.MIN_VALUE.
                if (field!=null) {
                    ((RegionNode)getOwner()).getBounds(field.index+1, minbounds, maxbounds);
                } else {
                    for (int i = 0; i<((Level)getOwner()).getCount(); i++)
                        minbounds[i]=maxbounds[i]=Integer.MIN_VALUE;
                }
                return;
            }
            default: throw new RaveException();
        }
    }
}
