/*
 * Keeps one node of a spatial tile tree and builds this node's tables from its parent's tables
 * when it loads. For each entry class, collectValues finds which parent rows this node uses.
 * applyLevel and relinkNodes then group those rows into runs of consecutive numbers and copy each
 * run with transferChunk. While copying, references are renumbered through levelSets, a map from
 * parent row to child row that also drives the remap and reorder chains. Weight curves are rebuilt
 * in afterEntry by interpolateRow from the parent's coarse values and stored details. After
 * onLoaded caches the coordinate, weight and mesh tables, the node can build bounding boxes,
 * border point rings and per-area tile selections.
 */
package prirotor;

import com.mivalor.debug.DebugLog;
import com.mivalor.storage.IntArrayView;
import prirotor.misc.GeometryUtil;
import prirotor.misc.ObjectList;

/**
 * A tree level whose tables are filled from its parent during loading; beforeEntry and afterEntry
 * run per entry, then onLoaded.
 */
final class RegionNode extends Level
{
	// per-dimension center of this node, (min+max)/2
	private int deltas[];

	/**
	 * deltas gets one slot per dataset level; createChild or afterEntry fills it with the midpoint
	 * of the node's bounds.
	 */
	RegionNode(GeoDataset parent,RegionNode gpNode,short lev)
	{
		super(parent,gpNode,lev);
		IntList levelSet = new IntList();
		deltas=new int[parent.getLevelCount()];
	}

	/**
	 * levelSets runs parallel to the parent's entries, so the first parent entry with a matching
	 * class id picks the map; returns null when no parent entry has that class. Requires levelSets
	 * to exist, which beforeEntry or onLoaded ensures.
	 */
	private IntList findLevelSet(short geoClass)
	{
		for(int i=0;i<levelSets.length;i++)
			if(getParent().entries[i].getInfo().getClassId()==geoClass)
				return levelSets[i];
		return null;
	}

	/**
	 * Returns the 1-based parent row numbers this node uses for class 'which', read from the class
	 * 26 index table. With the extended index that table sits in the parent and rows are keyed by
	 * this node's index; otherwise it sits in this node with key 0. The root, or a missing or
	 * unmatched table, gives an empty view.
	 */
	final IntArrayView collectValues(short which)
	{
		if(getParent()==null)
			return new IntArrayView(null,0,0);
		short bord=0;

		ClassTable siblingSort;
		if(getDataset().hasExtendedIndex())
		{
			siblingSort = getParent().findEntry((short)26);
			bord=getIndex();
		}
		else
		{
			siblingSort = findEntry((short) 26);
		}

		// The first row whose field 0 is the class and field 1 the key wins; its field 2 slice is
		// returned without copying.
		if(siblingSort!=null)
			for(short i=1;i<=siblingSort.getFirstCount();i++)
			{
				Cursor feat=new Cursor(siblingSort,this,(short)0,(i-1),(short)0,null);
				if(feat.getShortAt((short)0)==which && feat.getShortAt((short)1)==bord)
				{
					int size = feat.sizeAt(2);
					int start = feat.startAt(2);
					int[] data = (int[])feat.getValueAt((short)2);
					return new IntArrayView(data,start,size);
				}
			}
		return new IntArrayView(null,0,0);
	}

	// copy the used rows of the 'geoClass' table from the parent
	private void applyLevel(short geoClass) throws GeoException
	{
		// Nothing is derived for the root, for a class the parent lacks, or when the parent table
		// has no rows.
		if(getParent()==null) return;
		ClassTable parent=getParent().findEntry(geoClass);
		if(parent==null) return;
		if(parent.getFirstCount()==0) return;
		ClassTable child=findEntry(geoClass);
		if(child==null)
			child=addEntry(parent.getInfo());
		ClassInfo info=this.getDataset().getClassInfo(geoClass);
		// Used row numbers are 1-based, so get(i)-1 below is the 0-based parent row.
		IntArrayView usedFeatures=collectValues(geoClass);
		int numOfUsedFeats=usedFeatures.getLength();
		int[] userCount=new int[1];
		int start=0,nextUsed=0;
		Cursor children=null;
		int userLabel=32767;
		// Classes 10 and 8 can have stored override records (tables 20 and 23) that supply
		// replacement data for some used rows; nextUsed is their count, and start is nonzero only
		// for class 10.
		if(child.getInfo().isInstanceOf((short)10))
		{
			children = findFirstCell((short)20, geoClass, userCount);
			start=userCount[0];
			userLabel=0;
			nextUsed=start;
		}
		else if(child.getInfo().isInstanceOf((short)8))
		{
			children = findFirstCell((short)23, geoClass, userCount);
			nextUsed=userCount[0];
			userLabel=0;
		}
		// Without override records the simpler run grouping in the else branch is enough.
		if(nextUsed!=0)
		{
			int currused=0;
			int i=0;
			while(i<numOfUsedFeats)
			{
				int firstUser=usedFeatures.get(i)-1;
				boolean inheriting=false;
				int nextIndex=Integer.MAX_VALUE;
				// nextIndex is the row key of the next unconsumed override, or MAX_VALUE once all
				// are consumed, so no used row can match it.
				if(currused<nextUsed)
					nextIndex=children.child(currused).getIntAt((short)userLabel);
				int firstInChunk=1;
				if(usedFeatures.get(i)==nextIndex)
				{
					inheriting=true;
				}
				else
				{
					// Grows the run while parent rows stay consecutive, stopping before the
					// override row. Example: used 4,5,6,9 with next override key 6 stops at 6,
					// then the check below adds it, giving a 3-row run with inheriting set.
					while(i+firstInChunk<numOfUsedFeats && usedFeatures.get(i+firstInChunk)-1==firstUser+firstInChunk)
					{
						if(usedFeatures.get(i+firstInChunk)==nextIndex)
							break;
						else
							firstInChunk++;
					}
					if(i+firstInChunk<numOfUsedFeats && usedFeatures.get(i+firstInChunk)-1==firstUser+firstInChunk && usedFeatures.get(i+firstInChunk)==nextIndex)
					{
						inheriting=true;
						firstInChunk++;
					}
				}
				// Each transferChunk call returns the last field index it consumed, so +1 moves to
				// the next field or field group until the parent's whole field list is copied.
				for(int j=0;j<parent.size();j=transferChunk(parent,j,firstUser,firstInChunk,info,child)+1)
				{}

				i+=firstInChunk;

				if(inheriting)
				{
					// For class 10 the override record holds a size array that is copied element
					// by element into a feature grown by the same size.
					if(start!=0)
					{
						Cursor yidfeat=children.child(currused).sibling(1);
						int da[]=new int[1];
						int[] values=yidfeat.readSizes(da);
						int sstart=da[0];
						int ssize=yidfeat.size();
						Cursor srcGeofeat=child.createFeature(child.getFirstCount(),0,this);
						srcGeofeat.shift(ssize);
						int apu[]=new int[1];
						int[] cells=srcGeofeat.readSizes(apu);
						int dstart=apu[0];
						for(int j=0;j<ssize;j++)
						{
							cells[j+dstart]=values[j+sstart];
						}
					}
					else
					{
						// For class 8 the override holds one int and one boolean, written into
						// fields 0 and 1 of the feature.
						Cursor sunit=children.child(currused).sibling(1);
						Cursor uname=child.createFeature(child.getFirstCount(),0,this);
						uname.sibling(0).setInt(sunit.getIntAt((short)0));
						uname.sibling(1).setBoolean(sunit.getBooleanAt((short)1));
					}
					// Each override record is matched at most once, in order, so override keys
					// must ascend like the used rows.
					currused++;
				}
			}
		}
		else
		{
			int firstInChunk;
			for(int i=0;i<numOfUsedFeats;i+=firstInChunk)
			{
				// Example: used rows 2,3,4,7 give runs (1,3) and (6,1) as 0-based start and
				// length.
				int Fuser=usedFeatures.get(i)-1;
				firstInChunk=1;
				while(i+firstInChunk<numOfUsedFeats && usedFeatures.get(i+firstInChunk)-1==Fuser+firstInChunk)
				{
					firstInChunk++;
				}
				for(int j=0;j<parent.size();j=transferChunk(parent,j,Fuser,firstInChunk,info,child)+1)
				{}
			}
		}
	}

	// copy the parent's coordinates used by this node
	private void propagate() throws GeoException
	{
		RegionNode parentNode=(RegionNode) getParent();
		if(parentNode==null) return;
		// The class 1 level set must already exist. It is filled here before any referencing table
		// is copied, so coordinate references can be renumbered.
		IntList from=findLevelSet((short)1);
		if(from==null) return;
		ClassTable srcGeos=parentNode.coords;
		if(srcGeos==null) return;
		ClassTable goal=findEntry((short)1);
		if(goal==null)
			goal=addEntry(getDataset().getClassInfo((short)1));
		// Sized to the parent's row count so any parent row can be mapped; rows not used keep 0.
		from.setSize(srcGeos.getFirstCount());
		int Count=goal.getFirstCount();
		IntArrayView usedFeatures=collectValues((short)1);
		for(int i=0;i<usedFeatures.getLength();i++)
				if(usedFeatures.get(i)!=0)
				{
					from.set(usedFeatures.get(i)-1,i+1);	// locate the source shape to this level
					Count++;										// extend it to its final length
				}
		goal.resize(Count);

		for(int Cat=0;Cat<getCount();Cat++)
		{
			// Column 0 holds a boolean per row and columns 1..getCount() hold the coordinate per
			// dimension, both copied in used-row order.
			int[] sourceI=(int[]) srcGeos.getRaw(1+Cat);
			int[] targetI=(int[]) goal.getRaw(1+Cat);
			for(int i=0;i<Count;i++)
				targetI[i]=sourceI[usedFeatures.get(i)-1];
		}
		boolean sourceB[]=(boolean[])srcGeos.getRaw(0);
		boolean targetB[]=(boolean[])goal.getRaw(0);
		for(int i=0;i<Count;i++)
			targetB[i]=sourceB[usedFeatures.get(i)-1];
	}

	// rebuild the finer weights of a border curve from the parent's coarse weights and the stored details
	private void interpolateRow(int sdelta,int tdelta,ClassTable srcGeos,int skey,int dkey,int ddelta,int scount,ClassTable details,ClassTable goal,int delta[])
	{
		// tdelta is a signed length of the parent's weight range (negative means walk it
		// backwards); the new row holds |tdelta| plus scount values. skey and dkey are stored as
		// the curve's two endpoint keys in fields 0 and 1.
		int countSize=Math.abs(tdelta)+scount;
		goal.fit();
		int index=goal.getCount(3);

		Cursor coordFeat=goal.createFeature(goal.getFirstCount(),2,this);
		coordFeat.shift(countSize);
		((int[])goal.getValue(0))[goal.getCount(0)-1]=skey;
		((int[])goal.getValue(1))[goal.getCount(1)-1]=dkey;

		for(int Cat=0;Cat<getCount();Cat++)
		{
			int[] sourceX=(int[])srcGeos.getValue(3+Cat);
			int start=sdelta+tdelta;
			int[] values=(int[])details.getValue(1+Cat);
			int end=ddelta+scount;
			int[] targetX=(int[])goal.getValue(3+Cat);
			int shift = delta[Cat];
			int pos=index;
			int sfrom=sdelta;
			int dfrom=ddelta;
			// With no details for the row, each parent value is only moved by the dimension shift
			// and halved, in the walking direction.
			if(end-ddelta==0)
			{
				if(start<sdelta)
				{
					for(int j=sdelta;j>start;j--)
							targetX[pos++]=(sourceX[j]+shift)/2;
				}
				else
				{
					for(int j=sdelta;j<start;j++)
							targetX[pos++]=(sourceX[j]+shift)/2;
				}
			}
			else if(start-sdelta==0)
			{
				System.arraycopy(values, ddelta, targetX, index, end - ddelta);
			}
			else
			{
				int count=Math.abs(start-sdelta);
				int tasoa=count+end-ddelta;
				// number of passes: the smallest n>=1 with count<<n >= tasoa
				long lcount=count;
				long lvalues=end-ddelta;
				int laskuri;
				if(lcount==0L)
					laskuri=0;
				else
				{
					int bits=1;
					long total=lvalues+lcount;
					while((lcount<<bits)<total)
						bits++;
					laskuri=bits;
				}
				int originalter=laskuri;
				while(laskuri>0)
				{
					// chunk is the output length of this pass, tasoa rounded up by halving once
					// per remaining pass; sxstart is the number of details consumed, each turning
					// one value into two. In the example pass 1 writes 6 values at index+6 and
					// pass 2 writes all 12 from index.
					int chunk=tasoa;
					for(int i=0;i<laskuri-1;i++)
						chunk=(chunk+1)/2;
					int sxstart=chunk-count;
					int dstop=dfrom+sxstart;
					int dydstart=index+tasoa-count-sxstart;
					if(start<sfrom)
					{
						int sx=sfrom;
						int dyd=dydstart;

						for(int i=dfrom;i!=dstop;i++)
						{
							int zero=sourceX[sx]+shift;
							// The parity term makes zero-syx and zero+syx both even, so both
							// halvings are exact and the pair sums to zero. Example: zero=7,
							// detail 2 gives syx=5 and outputs 1 and 6.
							int syx=values[i]*2+Math.abs(zero%2);
							targetX[dyd++]=(zero-syx)/2;
							targetX[dyd++]=(zero+syx)/2;
							sx--;
						}
						// A parent value left without a detail is carried over halved.
						if(sx!=start)
							targetX[dyd]=(sourceX[sx]+shift)/2;
					}
					else
					{
						int sx=sfrom;
						int dyd=dydstart;
						for(int i=dfrom;i!=dstop;i++)
						{
							int zero=sourceX[sx]+shift;
							int syx=values[i]*2+Math.abs(zero%2);
							targetX[dyd++]=(zero-syx)/2;
							targetX[dyd++]=(zero+syx)/2;
							sx++;
						}
						if(sx!=start)
							targetX[dyd]=(sourceX[sx]+shift)/2;
					}
					// Values written by a later pass are doubled to restore the scale that the
					// first pass halved.
					if(laskuri!=originalter)
						for(int k=dydstart;k<index+tasoa;k++)
							targetX[k]=targetX[k]<<1;
					laskuri--;
					if(laskuri>0)
					{
						// the next pass refines the values just written
						sfrom=dydstart;
						// Later passes read forward from the values just written, and shift is 0
						// because the dimension shift was already applied in pass one.
						start=dydstart+count+sxstart;
						sourceX=targetX;
						dfrom+=sxstart;
						count+=sxstart;
						shift=0;
					}
				}
			}
		}
	}

	// remember the chained renumbering of a border curve; negative entries mark reversed curves
	private void makeRemap(int mapped,int index,boolean reversed)
	{
		// The array has one slot per used class 3 row and is created on first use for each load;
		// onLoaded resets it.
		if(remap==null || remap.length==0)
			remap=new int[collectValues((short)3).getLength()];
		// Child rows built from the same parent curve form a circular list. Example: rows 2 then 5
		// from one curve give remap[1]=5 and remap[4]=2, and transferChunk follows it until it
		// returns to the start.
		if(mapped!=0)
		{
			int next=remap[mapped-1];
			remap[mapped-1]=reversed ? -index : index;
			remap[index-1]=next;
		}
		else
			remap[index-1]=reversed ? -index : index;
	}

	// remember the chained renumbering of a node
	private void makeReorder(int index,int linked)
	{
		if(reorder==null || reorder.length==0)
			reorder=new int[collectValues((short)6).getLength()];
		// A link is made only when the linked node already has a chain entry; otherwise the node
		// is a chain of one pointing to itself.
		if(linked!=0 && reorder[linked-1]!=0)
		{
			int next=reorder[linked-1];
			reorder[linked-1]=index;
			reorder[index-1]=next;
		}
		else
			reorder[index-1]=index;
	}

	/**
	 * Appends rows usedStartPos to usedStartPos+usedNum-1 (0-based) of field childLoc, plus the
	 * fields grouped with it, from srcCat to result. It returns the last field index consumed.
	 * Offset fields hold cumulative end positions, so row r spans starter[r-1] to starter[r], and
	 * row 0 starts at 0.
	 */
	private int transferChunk(ClassTable srcCat, int childLoc,int usedStartPos,int usedNum,ClassInfo info, ClassTable result)
	{
		ClassInfo srcCinfo=info;
		// A field whose right class is 5 is an offset, reference, orientation triple; references
		// missing from this level are dropped, so each row's new length is counted.
		if(srcCinfo.getField((short)childLoc).getRight().getClassId()==5)
		{
			IntList	from=findLevelSet(srcCinfo.getField((short)(childLoc+1)).getLeft().getClassId());
			int start,dst,count;
			int[] starter=(int[])srcCat.getValue(childLoc);
			dst=result.getCount(childLoc);
			result.setCount(childLoc,dst+usedNum);
			int[] srcArcs=(int[])srcCat.getValue(childLoc+1);
			boolean[] orientation=(boolean[])srcCat.getValue(childLoc+2);
			for(int i=0;i<usedNum;i++)
			{
				if(i+usedStartPos==0)
					start=0;
				else
					start=starter[i+usedStartPos-1];
				int stop=starter[i+usedStartPos];
				count=0;
				if(from!=null && from.getSize()!=0)
				{
					for(int srcConn=start;srcConn<stop;srcConn++)
					{
						if(srcArcs[srcConn]!=0 && from.get(srcArcs[srcConn]-1)!=0)
						{
							int dstIx=from.get(srcArcs[srcConn]-1);
							// A nonzero remap entry replaces the mapped row with its chained
							// entry, and a negative value flips the copied orientation.
							if(remap!=null && remap.length!=0 && remap[dstIx-1]!=0)
								dstIx=remap[dstIx-1];
							boolean reversed= dstIx<0;
							int mdstIx=Math.abs(dstIx);
							int dstConn=result.getCount(childLoc+1);
							result.grow(childLoc+1);
							result.setLast(childLoc+1,mdstIx);
							result.grow(childLoc+2);
							if(reversed)
								result.setLastBool(childLoc+2,!orientation[srcConn]);
							else
								result.setLastBool(childLoc+2,orientation[srcConn]);

							count++;
							// A curve split into several child rows appends every chain member
							// after the first, so one parent reference can become several.
							if(remap!=null && remap.length!=0 && remap[mdstIx-1]!=0)
							{
								int firstNewConn=remap[mdstIx-1];
								int nextNewConn=firstNewConn;
								while(Math.abs(nextNewConn)!=mdstIx)
								{
									boolean newReversed= nextNewConn<0;
									int newLast=Math.abs(nextNewConn);
									result.grow(childLoc+1);
									result.setLast(childLoc+1,newLast);
									result.grow(childLoc+2);
									if(newReversed)
										result.setLastBool(childLoc+2,!orientation[srcConn]);
									else
										result.setLastBool(childLoc+2,orientation[srcConn]);
									nextNewConn=remap[newLast-1];
									count++;
								}
								// When the source orientation is set, the appended run is reversed
								// in both arrays so the members are listed in travel order.
								if(orientation[srcConn])
								{
									int len=result.getCount(childLoc+1);
									int[] dstArcs=(int[])result.getValue(childLoc+1);
									int tmp;
									for(int lo=dstConn,hi=(len-1);lo<hi;lo++,hi--)
									{
										tmp=dstArcs[lo];
										dstArcs[lo]=dstArcs[hi];
										dstArcs[hi]=tmp;
									}
									boolean[] dstOrientation=(boolean[])result.getValue(childLoc+2);
									for(int lo=dstConn,hi=len-1;lo<hi;lo++,hi--)
									{
										boolean flag=dstOrientation[lo];
										dstOrientation[lo]=dstOrientation[hi];
										dstOrientation[hi]=flag;
									}
								}
							}
						}
					}
				}
				int[] dstStarter=(int[])result.getValue(childLoc);
				// Stores the cumulative end, e.g. previous end 5 plus 2 kept references gives 7.
				dstStarter[i+dst]=i+dst == 0 ? count : dstStarter[(i+dst)-1]+count;
			}
			return childLoc+2;
		}
		else if(srcCinfo.getField((short)childLoc).getRight().getClassId()==4)
		{
			IntList	from=findLevelSet(srcCinfo.getField((short)childLoc).getLeft().getClassId());
			int dst=result.getCount(childLoc);
			result.setCount(childLoc,dst+usedNum);
			boolean[] srcCat2=(boolean[])srcCat.getValue(childLoc + 1);
			result.setCount(childLoc+1,dst+usedNum);
			boolean[] target2=(boolean[])result.getValue(childLoc+1);
			int[] target=(int[])result.getValue(childLoc);
			for(int i=0;i<usedNum;i++)
			{
				int value;
				if((value=((int[])srcCat.getValue(childLoc))[i+usedStartPos])!= 0)
					value = (from.get(value-1));
				target[dst+i]=value;
				target2[dst+i]=srcCat2[i+usedStartPos];
			}
			return childLoc+1;
		}
		// list of references
		else if(srcCinfo.getField((short)childLoc).getCode()==13 && srcCinfo.getFieldSize((short)childLoc)==1 && srcCinfo.getField((short)(childLoc+1)).hasLeft())
		{
			// References that have no row at this level are skipped, and each row's end offset is
			// the running count of kept references.
			IntList	from=findLevelSet(srcCinfo.getField((short)(childLoc+1)).getLeft().getClassId());
			int[] targetCoords=(int[])srcCat.getValue(childLoc+1);
			int destCoord=childLoc+1;
			int start;
			if(usedStartPos==0)
				start=0;
			else start=((int[])srcCat.getValue(childLoc))[usedStartPos-1];
			for(int i=usedStartPos;i<usedStartPos+usedNum;i++)
			{
				int stop=((int[])srcCat.getValue(childLoc))[i];
				for(int j=start;j<stop;j++)
				{
					int value;
					if((value=targetCoords[j])!= 0)
					{
						if(from != null && from.getSize()!=0&&from.get(value-1)!=0)
						{
							result.grow(destCoord);
							result.setLast(destCoord,from.get(value-1));
						}
					}
				}
				result.grow(childLoc);
				result.setLast(childLoc,result.getCount(childLoc+1));
				start=stop;
			}
			return destCoord;
		}
		// nested group of attributes
		else if(srcCinfo.getField((short)childLoc).getCode()==13)
		{
			// A group covers groupSize following fields; each sub-field is copied recursively over
			// the inner rows spanned by the chosen outer rows.
			int groupSize=srcCinfo.getFieldSize((short)childLoc);

			int start=usedStartPos==0?0 : ((int[])srcCat.getValue(childLoc))[usedStartPos-1];
			int stop=((int[])srcCat.getValue(childLoc))[usedStartPos+usedNum-1];

			int i;
			for(i=childLoc;i+1<=childLoc+groupSize && stop-start>=0;i=transferChunk(srcCat, i+1,start,stop-start,srcCinfo,result))
			{}

			// Offsets are rebased onto what result already holds. Example: source ends 3,7,10 for
			// rows 1..2 with destination end 5 give 5+4=9 and 9+3=12.
			int srcPrev=usedStartPos==0?0 : ((int[])srcCat.getValue(childLoc))[usedStartPos-1];
			int dstPrev = result.getCount(childLoc)==0? 0:  ((int[])result.getValue(childLoc))[result.getCount(childLoc)-1];
			for(int j=usedStartPos;j<usedStartPos+usedNum;j++)
			{
				result.grow(childLoc);
				int srcCur=((int[])srcCat.getValue(childLoc))[j];
				int dstCur=dstPrev+(srcCur-srcPrev);
				result.setLast(childLoc,dstCur);
				dstPrev=dstCur;
				srcPrev=srcCur;
			}
			return i;
		}
		else if(srcCinfo.getField((short)childLoc).hasLeft())
		{
			// A single reference field is renumbered through its class's level set; 0 stays 0.
			IntList from=findLevelSet(srcCinfo.getField((short)childLoc).getLeft().getClassId());
			int dst=result.getCount((short)childLoc);
			result.setCount(childLoc,dst+usedNum);
			for(int i=0;i<usedNum;i++)
			{
				int ii=((int[])srcCat.getValue(childLoc))[usedStartPos+i];
				if(ii!=0)
				{
					ii=(from.get(ii-1));
				}
				((int[])result.getValue(childLoc))[dst+i]=ii;
			}
			return childLoc;
		}
		else //Plain data
		{
			// The count is grown before the copy, so a failed copy is only logged and leaves the
			// new slots as they were.
			int dst=result.getCount((short)childLoc);
			result.setCount(childLoc,dst+usedNum);
			try
			{
				if (usedNum > 0)
					System.arraycopy(srcCat.getValue(childLoc), usedStartPos, result.getValue(childLoc), dst, usedNum);
			}
			catch(Exception exp)
			{
				DebugLog.logError(exp.toString());
			}
			return childLoc;
		}
	}

	/**
	 * Derives the class 6 table from the parent's cached mesh, using override cells from table 17
	 * in the same run-grouping way as applyLevel.
	 */
	private void relinkNodes() throws GeoException
	{
		if(getParent() == null) return;
		ClassTable pn =((RegionNode)getParent()).mesh;
		if(pn == null) return;
		if(pn.getFirstCount()==0) return;
		ClassTable childNodes=findEntry((short)6);
		if(childNodes==null)
			childNodes=addEntry(pn.getInfo());
		ClassInfo info=getDataset().getClassInfo((short)6);
		int[] userCount=new int[1];
		Cursor uchild=findFirstCell((short) 17, (short) 0, userCount);
		int kattavasti=userCount[0];
		IntArrayView useds=collectValues((short)6);
		int userAmount=useds.getLength();

		int j=0;

		IntList pnLevel = findLevelSet((short)6);
		if(pnLevel==null)
		{
			System.out.println("That strange favourite island bug again..");
			pnLevel = new IntList();
		}
		pnLevel.setSize(pn.getFirstCount());

		// Each used parent row maps to its 1-based child row. With overrides present, a parent row
		// already mapped is chained to the new row through makeReorder.
		for(int m=0;m<userAmount;m++) {
			if (kattavasti != 0) {
				int farbeinNum = pnLevel.get(useds.get(m) - 1);
				makeReorder(m + 1,farbeinNum);
			}
			pnLevel.set(useds.get(m) - 1, m + 1);
		}

		int i=0;
		while(i<userAmount)
		{
			int firstInsideChildren=useds.get(i)-1;
			boolean joukossa=false;
			int nextUserNumber= j<kattavasti ? uchild.child(j).getIntAt((short)0) : Integer.MAX_VALUE;
			int insideCount=1;
			if(useds.get(i)==nextUserNumber)
			{
				joukossa=true;
			}
			else
			{
				while(i+insideCount<userAmount && useds.get(i+insideCount)-1==firstInsideChildren+insideCount)
				{
					if(useds.get(i + insideCount) == nextUserNumber)
						break;
					else
						insideCount++;
				}
				if(i+insideCount<userAmount && useds.get(i+insideCount)-1==firstInsideChildren+insideCount && useds.get(i+insideCount)==nextUserNumber)
				{
					joukossa=true;
					insideCount++;
				}
			}
			// An override row is taken out of the copied run and its data is written from the
			// override record below; i then steps past it.
			if(joukossa)
				insideCount--;
			if(insideCount>0)
			{
				for(int k=0;k<pn.size();k=transferChunk(pn,k,firstInsideChildren,insideCount,info,childNodes)+1)
				{}
				i+=insideCount;
			}
			if(joukossa)
			{

				Cursor sunit=uchild.child(j).sibling(1);

				int apuind[]=new int[1];
				int[] values=sunit.readSizes(apuind);
				int sstart=apuind[0];
				int boolArrTmp[]=new int[1];
				boolean[] oldBirders=sunit.readFlags(boolArrTmp);
				int startBirders=boolArrTmp[0];

				int ssize=sunit.size();
				// The new feature gets both the sizes and the flags of the override record,
				// element by element.
				childNodes.fit();
				Cursor dchunk=childNodes.createFeature(childNodes.getFirstCount(),0,this);
				dchunk.shift(ssize);
				int iapuind[]=new int[1];
				int[] dvalues=dchunk.readSizes(iapuind);
				int iapudstart=iapuind[0];
				int boolArrTmp2[]=new int[1];
				boolean[] dbords=dchunk.readFlags(boolArrTmp2);
				int iapuborders=boolArrTmp2[0];

				for(int L=0;L<ssize;L++)
				{
					dvalues[L+iapudstart]=values[L+sstart];
					dbords[L+iapuborders]=oldBirders[L+startBirders];
				}
				j++;
				i++;
			}
		}
	}

	/**
	 * Ensures every class that info's fields reference is present before info's own table is
	 * copied, since transferChunk needs those classes' level sets; only one level of references is
	 * handled here.
	 */
	private void processChildren(ClassInfo info) throws GeoException
	{
		for(int i=0;i<info.getFieldCount();i++)
			if(info.getField((short)i).hasLeft())
			{
				short childType=info.getField((short)i).getLeft().getClassId();
				if(findEntry(childType)==null)
				{
					if(childType == (short)6)
						relinkNodes();
					else
						applyLevel(childType);
				}
			}
	}

	/**
	 * Searches table gName (in the parent when the extended index is on) for the first 1-based row
	 * whose field 0 equals this node's key and, when umClass is nonzero, whose field 5 equals
	 * umClass. Returns a cursor on field 1 of that row, and startInd[0] gets its size, or 0 when
	 * none is found.
	 */
	private Cursor findFirstCell(short gName,short umClass,int[] startInd)
	{
		if(getParent()==null)
			return null;
		short bord=0;
		ClassTable sg;
		if(getDataset().hasExtendedIndex())
		{
			sg = getParent().findEntry(gName);
			bord=getIndex();
		}
		else
		{
			sg = findEntry(gName);
		}
		int start=0;
		Cursor cell=null;
		if(sg!= null)
		for(int i=0;i<sg.getFirstCount();i++)
		{
			if((sg.getShort(i + 1, (short) 0) == bord) && (umClass==0 || (umClass!=0 && umClass==sg.getShort(i+1,(short)5))))
			{
				start=i+1;
				cell=sg.createFeature(start,1,this);
				break;
			}
		}
		startInd[0]=cell!=null ? cell.size() : 0;
		return cell;
	}

	// create the child node 'geoClass' one level below this node
	final Cluster createChild(short geoClass)
	{
		RegionNode child=new RegionNode(getDataset(),this,geoClass);
		// A child on the same entry class level takes its base offset and stride from getRange.
		child.level=getEntryClass(geoClass);
		if(child.level==level)
		{
			int[] apu=getRange((int) geoClass);
			child.baseOffset=apu[0];
			child.stride=apu[1];
		}
		child.setTileLevel(getTileLevel()-1);

		int min[]=child.getMinBounds();
		int max[]=child.getMaxBounds();
		int dt[] = child.deltas;
		// deltas become the bounds midpoint, e.g. min 100 and max 300 give 200; Java division
		// rounds halves toward zero.
		getParentBounds(geoClass,min);
		getChildBounds(geoClass,max);
		for(int i=0;i<min.length;i++)
			dt[i]=(max[i]+min[i])/2;

		return child;
	}
	final int[] getDeltas() {
		return deltas;
	}
	private boolean isDeepLevel(short geoType)
	{
		// Classes numbered above the dataset info class count as deep levels, whose tables are
		// derived from the parent.
		return (geoType>=(short)(getDataset().datasetInfoId+1));
	}

	// derive the tables needed by entry 'numb' from the parent
	final void beforeEntry(int numb) throws GeoException
	{
		// Level sets are created once, one per parent entry. With the extended index, coordinates
		// are copied first so later tables can renumber coordinate references.
		if(levelSets==null && getParent()!=null)
		{
			levelSets=new IntList[getParent().entries.length];
			for(int i=0;i<getParent().entries.length;i++)
				levelSets[i]=new IntList();
			if(getDataset().hasExtendedIndex())
			{
				propagate(); //propagate nodes
			}
		}
		ClassInfo info;
		short geoType=(info=entries[numb].getInfo()).getClassId();
		// Class 1 is handled by propagate and class 3 by afterEntry for class 14, so both return
		// here.
		switch(geoType){
		case 1:
			return;
		case 6:
			relinkNodes();
			break;
		default:
			if(isDeepLevel(geoType))
			{
				processChildren(info);
				applyLevel(geoType);
			}
			break;
		case 3:
			return;
		}
	}

	// some attributes do not depend on anything else, so in general you can calculate them without regard of others
	final void afterEntry(int numb) throws GeoException
	{
		super.afterEntry(numb);
		short geoType=entries[numb].getInfo().getClassId();

		if(geoType==1)
		{
			// Only the root takes its bounds from its own coordinates: the second-to-last row is
			// the minimum and the last row the maximum.
			if(getParent()==null)
			{
				int[] min=this.getMinBounds();
				int[] max=this.getMaxBounds();
				int delta[] = this.deltas;
				ClassTable sds = this.findEntry((short)1);
				int count=sds.getFirstCount();
				for(int i=0;i<min.length;i++)
				{
					min[i]=sds.getInt(count-1,(short)(i+1));
					max[i]=sds.getInt(count,(short)(i+1));
					delta[i]=(max[i]+min[i])/2;
				}
			}
		}
		else if(geoType==14)
		{
			if(this.findEntry((short)14)!=null)
			{
				if(this.findEntry((short)3)==null)
					this.addEntry(this.getDataset().getClassInfo((short)3));
				ClassTable leftCat = this.findEntry((short)14);
				ClassTable target = this.findEntry((short)3);
				ClassTable pcat=((RegionNode)this.getParent()).weights;
				// One weight row is added per class 14 row. The capacity estimate reserves the
				// parent's whole weight data when this is the only child, else three values per
				// detail.
				target.resize(target.getFirstCount() + leftCat.getFirstCount());

				int weightLen=target.getCount(3);
				if(this.getParent().getChildCount()==1)
					weightLen+=pcat.getCount(3)+pcat.getCount(1);
				else
					weightLen+=3*leftCat.getCount(1);
				for(int i=0;i<this.getCount();i++)
					target.ensureCapacity(3+i,weightLen);
				int userCount[]=new int[1];
				Cursor userChildren=this.findFirstCell((short)13,(short)0,userCount);
				int kattavasti=userCount[0];
				IntList pnLevel=this.findLevelSet((short)1);
				IntArrayView useds=this.collectValues((short)3);
				IntList levelSets=this.findLevelSet((short)3);
				// Sized to the parent's weight rows so each parent curve can map to its latest
				// child row, which makeRemap and transferChunk then chain.
				levelSets.setSize(pcat.getFirstCount());
				int j=0,i=1;
				int imax = leftCat.getFirstCount();
				int[] plogical=(int[])pcat.getRaw(2),pcoordsc=(int[])pcat.getRaw(0),pcoordsn=(int[])pcat.getRaw(1);
				int[] cLimits = (int[])leftCat.getRaw(0);
				// The shift between parent and child centers is scaled by the tile size so it
				// matches the parent's stored weight values before halving.
				int scale[]=GeometryUtil.subtract(((RegionNode)this.getParent()).deltas,this.deltas);

				scale=GeometryUtil.scale(scale,(1<<(this.getTileLevel()+1)));

				while(i<=imax)
				{
					int qpos=useds.get(i-1);
					int qfar=j<kattavasti ? userChildren.child(j).getIntAt((short)0) : Integer.MAX_VALUE;
					// Stored rows give an offset and signed length into the parent's curve range
					// and their own endpoints; the endpoints are renumbered through the coordinate
					// level set when the extended index is on.
					if(qpos==qfar)        // this row has its own weights stored
					{
						Cursor caddr=userChildren.child(j);
						int woffset=caddr.getIntAt((short)1);
						int wstart=(qpos== 1 ? 0 : plogical[qpos-2])+woffset;
						int wlen=caddr.getIntAt((short)2);
						int ca=caddr.getIntAt((short)3);
						int cb=caddr.getIntAt((short)4);
						if(this.getDataset().hasExtendedIndex())
						{
							ca=pnLevel.get(ca-1);
							cb=pnLevel.get(cb-1);
						}
						int cstart=i==1 ? 0 : ((int[])leftCat.getRaw(0))[i-2];
						this.interpolateRow(wstart,wlen,pcat,ca,cb,cstart,((int[])leftCat.getRaw(0))[i-1]-cstart,leftCat,target,scale);
						int mapped=levelSets.get(qpos-1);
						// A row is reversed when its length is negative, or zero with offset 1.
						boolean norev=!(wlen < 0 || (wlen == 0 && woffset == 1));
						this.makeRemap(mapped,i,!norev);
						levelSets.set(qpos-1,i);
						i++;
						j++;
						continue;
					}
					int used;
					// Rows without an override take the parent curve's whole range and its
					// endpoints, renumbered through the coordinate level set.
					for(;i<=imax && (used=useds.get(i-1))!=qfar;i++)
					{
						int wstart=used==1 ? 0 : plogical[used-2];
						int wlen=plogical[used-1]-wstart;
						int ca=i==1 ? 0 : cLimits[i-2];
						int cb=cLimits[i-1]-ca;
						this.interpolateRow(wstart,wlen,pcat,pnLevel.get(pcoordsc[used-1]-1),pnLevel.get(pcoordsn[used-1]-1),ca,cb,leftCat,target,scale);
						levelSets.set(used-1,i);
					}
				}
				// The detail rows are emptied once turned into weights.
				leftCat.clear();
			}
		}
		else if(geoType==getDataset().datasetInfoId)
		{
			deltas = new int[getDataset().getLevelCount()];
		}
		else if(geoType==26 && !(getDataset().hasExtendedIndex()))
		{
			// Without the extended index the class 26 index table is in this node, so coordinates
			// can only be copied once that entry is loaded.
			propagate();
		}
	}

	// derive the tables missing on this level and cache the common ones
	final void onLoaded() throws GeoException
	{
		super.onLoaded();
		if(getParent()!=null)
		{
			if(levelSets==null || levelSets.length==0)
			{
				levelSets=new IntList[getParent().entries.length];
				for(int i=0;i<levelSets.length;i++)
					levelSets[i]=new IntList();
			}

			// Deep classes the node did not load itself are derived from the parent after all
			// entries are read.
			for(int i=0;i<getParent().entries.length;i++)
			{
				ClassTable entry;
				short rType=(entry=getParent().entries[i]).getInfo().getClassId();
				if(isDeepLevel(rType))
				{
					if(findEntry(rType)==null)
					{
						processChildren(entry.getInfo());
						applyLevel(rType);
					}
				}
			}
		}
		coords=findEntry((short)1);
		weights=findEntry((short)3);
		mesh=findEntry((short)6);
		// The chains are only valid during one load, so the next load rebuilds them.
		remap=null;
		reorder=null;
		if(!(getDataset().hasExtendedIndex()))
		{
			for(int i=0;i<entries.length;i++)
				if(entries[i]!=null)
				{
					short vc=entries[i].getInfo().getClassId();
					if(vc==15 || vc==21 || vc==18)
						entries[i].clear();
				}
		}
	}

	final ClassTable getCoords()
	{
		return coords;
	}

	final ClassTable getWeights()
	{
		return weights;
	}

	final void readBounds(Cursor startall, int[] bounds)
	{
		for(short i=0;i<getCount();i++)
			{
				bounds[i]=startall.getIntAt((short)(1+i));
			}
	}

	// build the bounding boxes of all the cell side-trapezoids and the cell flags, once
	final void computeBoundingBoxes()
	{
		// Double-checked build: the volatile field is tested, then tested again under the lock,
		// and published only when complete.
		if(weights==null || bounds!= null) return;
		synchronized(this)
		{
			if(bounds!= null) return;
			int properLen=getCount()*2;
			// Each weight row i takes 2*getCount() ints starting at i*2*getCount(): per-dimension
			// minimums, then maximums.
			int[] bounds=new int[weights.getFirstCount()*properLen];
			int[] src=(int[])weights.getValue(0),
			dst=(int[])weights.getValue(1),
			lens=(int[])weights.getValue(2);
			int[][] flds=new int[getCount()][];
			int[][] cds=new int[getCount()][];
			for(int j=0;j<getCount();j++)
			{
				flds[j]=(int[])weights.getValue(3+j);
				cds[j]=(int[])coords.getValue(1+j);
			}
			int side=getTileLevel();
			for(int i=0;i<weights.getFirstCount();i++)
			{
				int locstart=i*properLen;            // Remember you must put the min coords first and the max coords second
				int locend=locstart+getCount();       // in the trapezoid bounding box structure
				int ns=src[i],ds=dst[i];
				for(int j=0;j<getCount();j++)
				{
					// Fields 0 and 1 of a weight row are 1-based coordinate rows of the curve's
					// endpoints, which start the box.
					bounds[locstart+j]=Math.min(cds[j][ns-1],cds[j][ds-1]);
					bounds[locend+j]=Math.max(cds[j][ns-1],cds[j][ds-1]);
				}
				int l=i== 0 ? 0 : lens[i-1],u=lens[i];
				for(int j=l;j<u;j++)
				{
					for(int k=0;k<getCount();k++)
					{
						int value=flds[k][j];
						int size=deltas[k];
						// Stored weights are shifted down by the tile level and moved by the
						// center to become coordinates before widening the box.
						value >>= side;
						value+=size;
						if(value<bounds[locstart+k])
							bounds[locstart+k]=value;
						if(value>bounds[locend+k])
							bounds[locend+k]=value;
					}
				}
			}

			if(mesh != null && cellFlags==null)
			{
				cellFlags=new byte[mesh.getFirstCount()];
				int[] offsets=(int[]) mesh.getValue(0);
				int[] sides=(int[]) mesh.getValue(1);
				boolean[] dirs=(boolean[]) mesh.getValue(2);
				for(int i=0;i<mesh.getFirstCount();i++)
				{
					int l=i== 0 ? 0 : offsets[i-1];
					int u=offsets[i];
					if(u-l==0)
						cellFlags[i]=15;
					else
					{
						cellFlags[i]=0;
						int lastx=0,key=0;
						for(int j=l;j<u;j++)
						{
							int index=sides[j];
							int x,y;
							x=src[index-1];
							y=dst[index-1];
							// A set direction flag means the side is walked backwards, so its
							// endpoints are swapped.
							if(dirs[j])
							{
								int tmp=x;
								x=y;
								y=tmp;
							}
							// Where one side does not end at the next side's start, the gap runs
							// along the node edge, and GeoCell.sideMask adds its flags. The
							// closing gap from the last end back to the first start is added after
							// the loop.
							if(x!=lastx && lastx!=0)
								cellFlags[i]|=GeoCell.sideMask(this,lastx,x);
							lastx=y;
							if(j==l)
								key=x;
						}
						if(key!=lastx)
							cellFlags[i]|=GeoCell.sideMask(this,lastx,key);
					}
				}
			}

			this.bounds=bounds;
		}
	}

	final void getBounds(int i, int[] min, int[] max)
	{
		// i is a 1-based weight row.
		int baseMin=(i-1)*(getCount()*2);
		int baseMax=baseMin+getCount();
		for(int j=0;j<getCount();j++)
		{
			min[j]=bounds[baseMin+j];
			max[j]=bounds[baseMax+j];
		}
	}

	final void extendBounds(int i, int[] min, int[] max)
	{
		// Widens min and max to take in the box of 1-based row i.
		int baseMin=(i-1)*(getCount()*2);
		int baseMax=baseMin+getCount();
		for(int j=0;j<getCount();j++)
		{
			if(bounds[baseMin+j]<min[j])
				min[j]=bounds[baseMin+j];
			if(bounds[baseMax+j]>max[j])
				max[j]=bounds[baseMax+j];
		}
	}

	final void getCellBounds(int i, int[] min, int[] max)
	{
		byte flags;
		// Each flag bit pushes one corner out to the node's own bounds on dimensions 0 and 1: bit
		// 1 max x and min y, bit 2 max x and max y, bit 4 min x and max y, bit 8 min x and min y.
		// With no flags min and max stay as passed.
		if((flags=cellFlags[i-1])!=0)
		{
			if((flags&1)!=0)
			{
				max[0]=getMaxBounds()[0];
				min[1]=getMinBounds()[1];
			}
			if((flags&2)!=0)
			{
				max[0]=getMaxBounds()[0];
				max[1]=getMaxBounds()[1];
			}
			if((flags&4)!=0)
			{
				min[0]=getMinBounds()[0];
				max[1]=getMaxBounds()[1];
			}
			if((flags&8)!=0)
			{
				min[0]=getMinBounds()[0];
				min[1]=getMinBounds()[1];
			}
		}
	}

	// insert a border point into the matrix, keeping the keys sorted
	private final void insertKey(int x,int y)
	{
		// keys stays ascending and parallel to matrix points. A point whose key is already present
		// is ignored; otherwise later points move up one slot.
		int distant=GeoCell.edgeDistance(x,y,minXY,maxXY);
		int insertPos=keys.length;
		for(int i=0;i<keys.length;i++)
		{
			if(distant == keys[i])
				return;
			else if(distant<keys[i])
			{
				insertPos=i;
				break;
			}
		}
		int nPts=keys.length+1;
		matrix.appendSlot();
		int[] nKeys=new int[nPts];
		if(insertPos!= 0)
			System.arraycopy(keys,0,nKeys,0,insertPos);
		if(insertPos!=keys.length)
		{
			matrix.copyRangeFrom(matrix,insertPos,(nPts-1)-insertPos,insertPos+1);
			System.arraycopy(keys,insertPos,nKeys,insertPos+1,nPts-1-insertPos);
		}
		matrix.setX(insertPos,x);
		matrix.setY(insertPos,y);
		keys=nKeys;
		keys[insertPos]=distant;
	}

	private void propagateEdges(int levNum,int yLow,int yHigh,int xCoord,boolean xExtends,boolean toMax,RegionNode child)
	{
		// At the target level this node is a neighbor sharing the line xCoord. Each node's edge
		// endpoints that fall strictly inside the other's span are added, so both record the
		// shared junction points.
		if(getTileLevel()==levNum)
		{
			if(xExtends)
			{
				if(minXY[0]<yLow && maxXY[0]>yLow)
					insertKey(yLow,xCoord);
				if(minXY[0]<yHigh && maxXY[0]>yHigh)
					insertKey(yHigh,xCoord);
			}
			else
			{
				if(minXY[1]<yLow && maxXY[1]>yLow)
					insertKey(xCoord,yLow);
				if(minXY[1]<yHigh && maxXY[1]>yHigh)
					insertKey(xCoord,yHigh);
			}
			if(xExtends)
			{
				int cMin=minXY[0];
				int cMax=maxXY[0];
				if(child.minXY[0]<cMin && child.maxXY[0]>cMin)
					child.insertKey(cMin,xCoord);
				if(child.minXY[0]<cMax && child.maxXY[0]>cMax)
					child.insertKey(cMax,xCoord);
			}
			else
			{
				int cMin=minXY[1];
				int cMax=maxXY[1];
				if(child.minXY[1]<cMin && child.maxXY[1]>cMin)
					child.insertKey(xCoord,cMin);
				if(child.minXY[1]<cMax && child.maxXY[1]>cMax)
					child.insertKey(xCoord,cMax);
			}
			return;
		}
		for(short i=0;i<getChildCount();i++)
			if(getChildAt(i)!= null)
			{
				RegionNode n=(RegionNode) getChildAt(i);
				// Only descends into children that overlap the span and lie on the far side of the
				// line: their minimum equals the line when toMax, else their maximum.
				if(xExtends)
					if(n.minXY[0]<yHigh && n.maxXY[0]>yLow &&((toMax && n.minXY[1]==xCoord)||(!toMax && n.maxXY[1]==xCoord)))
						n.propagateEdges(levNum,yLow,yHigh,xCoord,xExtends,toMax,child);
					else{}
				else
					if(n.minXY[1]<yHigh && n.maxXY[1]>yLow &&((toMax && n.minXY[0]==xCoord)||(!toMax && n.maxXY[0]==xCoord)))
						n.propagateEdges(levNum,yLow,yHigh,xCoord,xExtends,toMax,child);
					else{}
			}
		return;
	}

	// build the corner points and add the border points shared with the neighbours
	final void buildCorners()
	{
		// Corner keys 0, 1<<29, 1<<30 and 3<<29 sort the four corners in the order min/min,
		// max/min, max/max, min/max.
		matrix=new PointArray(2,4);
		keys=new int[4];
		matrix.setX(0,minXY[0]);
		matrix.setY(0,minXY[1]);
		keys[0]=0;
		matrix.setX(1,maxXY[0]);
		matrix.setY(1,minXY[1]);
		keys[1]=1<<29;
		matrix.setX(2,maxXY[0]);
		matrix.setY(2,maxXY[1]);
		keys[2]=1<<30;
		matrix.setX(3,minXY[0]);
		matrix.setY(3,maxXY[1]);
		keys[3]=3<<29;

		RegionNode sn=(RegionNode) getParent();
		// Climbs to the first ancestor whose edge differs on this side, because only there can a
		// neighbor across that edge be found.
		while(sn!= null && sn.minXY[0]==minXY[0])
			sn=(RegionNode) sn.getParent();
		if(sn!= null) sn.propagateEdges(getTileLevel(),minXY[1],maxXY[1],minXY[0],false,false,this);

		sn=(RegionNode) getParent();
		while(sn!= null && sn.maxXY[0]==maxXY[0])
			sn=(RegionNode) sn.getParent();
		if(sn!= null) sn.propagateEdges(getTileLevel(),minXY[1],maxXY[1],maxXY[0],false,true,this);

		sn=(RegionNode) getParent();
		while(sn!= null && sn.minXY[1]==minXY[1])
			sn=(RegionNode) sn.getParent();
		if(sn!= null) sn.propagateEdges(getTileLevel(),minXY[0],maxXY[0],minXY[1],true,false,this);

		sn=(RegionNode) getParent();
		while(sn!= null && sn.maxXY[1]==maxXY[1])
			sn=(RegionNode) sn.getParent();
		if(sn!= null) sn.propagateEdges(getTileLevel(),minXY[0],maxXY[0],maxXY[1],true,true,this);
	}

	final PointArray getMatrix()
	{
		return matrix;
	}

	final int[] getKeys()
	{
		return keys;
	}

	final int computeKey(int i)
	{
		// Fields 1 and 2 of coordinate row i are x and y, giving the same edge key as insertKey.
		int x=coords.getInt(i,(short)1);
		int y=coords.getInt(i,(short)2);
		return GeoCell.edgeDistance(x,y,minXY,maxXY);
	}

	protected final void loadCells(ObjectList store,int minLevel,int[]x,int[]y,int limit,BufferPool bp,int[] outPropor)
	{
		if(minLevel>getTileLevel()) return;
		synchronized(getDataset())
		{
			// Queued tile jobs for this dataset are cancelled before levels are counted.
			getDataset().getTileLoader().cancelJobsFor(getDataset());
			int bestLvl=minLevel,maxPropor=0;
			while(minLevel<=getTileLevel())
			{
				int total=countCells(store,minLevel,x,y,bp);
				// Percent of found nodes, e.g. 30 found and 10 missing give 75; a level with none
				// missing gives 100.
				outPropor[0]=total==0 ? 100 : (100*store.size())/(total+store.size());
				if(outPropor[0]>=limit) return;  // an acceptable level found
				store.clear();
				if(outPropor[0]>maxPropor)
				{
					// we found a level better than any previous, so remember it
					maxPropor=outPropor[0];
					bestLvl=minLevel;
				}
				// The pool is used only on the first pass.
				bp=null;
				minLevel++;
			}
			System.out.println("Returning best level "+bestLvl);
			// If no level reaches the limit, the best one is collected again, because store was
			// cleared after each pass.
			int total=countCells(store,bestLvl,x,y,bp); // now we must put it to store as well
			outPropor[0]=total==0 ? 100 : (100*store.size())/(total+store.size());
		}
	}

	// collect the nodes of level 'minLevel' overlapping the area; returns the number of missing ones
	private int countCells(ObjectList cloudy,int minLevel,int[]x,int[]y,BufferPool bp)
	{
		int total=0;
		if(getTileLevel()==minLevel)
		{
			cloudy.add(this);
		}
		if(getTileLevel()>minLevel)
		{
			short size=getChildCount();
			for(int i=0;i<size;i++)
			{
				// Children are reached in the order of the subtile table, whose field 0 is a
				// 1-based child slot, while overlaps tests slot i.
				RegionNode nc=(RegionNode) getChildAt((short)(getSubtileTable().getInt(i+1,(short)0)-1));
				if(overlaps(x,y,i))
				{
					if(nc!= null)
						total+=nc.countCells(cloudy,minLevel,x,y,bp);
					else
						total+=1<<(getTileLevel()-1-minLevel);
				}
			}
		}
		if(bp!= null) cacheEntry=bp.release(cacheEntry);
		return total;
	}

	// -- Internals
	private IntList[] levelSets;
	/**
	 * coords, weights and mesh are set in onLoaded and read by the bounds, cell flag and key
	 * methods.
	 */
	private ClassTable coords;
	private ClassTable weights;
	private ClassTable mesh;
	// some caching buffers
	private int[] remap; // chained renumbering of border curves; a negative entry marks a reversed curve
	private int[] reorder; // chained renumbering of nodes

	// bounding boxes of the border curves, min coords first and max coords second
	private volatile int[] bounds;
	// per-cell side flags, 15 for cells without border curves
	private byte[] cellFlags;

	/**
	 * Border points of this node; keys holds each point's edge key in the same order.
	 */
	private PointArray matrix;

	private int[] keys;
}
