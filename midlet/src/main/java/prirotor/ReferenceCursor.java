package prirotor;

/*
 * A cursor that follows a reference attribute of the objects of the inner
 * set and yields the referenced objects. The attribute may be a single
 * reference or an array of references, each either a shortRef or a
 * LinkRefRev.
 */
public final class ReferenceCursor extends DelegatingNode
{
    // Execution mode: 0 shortRef, 1 LinkRefRev, 2 shortRef array,
    // 3 LinkRefRev array
    private int mode;

    // Attribute representing the reference in objects of the array
    private final String attributeName;
    /**
     * Class id of the referenced class, as reported by schema().
     */
    private int refIndex;
    private short attributeIndex;

    // Projection for reference array processing
    private Cursor currentBatch = new Cursor();
    /**
     * For the array modes, the index of the next element of currentBatch to yield.
     */
    private int position;

    public ReferenceCursor(Cursor2 set, String attribute)
        throws GeoException
    {
        super(set);
        // Pre-set behaviour relations information
        refIndex = 0;
        position = -1;
        attributeName = attribute;
        resolveReference();
    }

    /*
     * Resets the inner set and resolves the reference attribute again.
     */
    public final void resetAll() throws GeoException
    {
        super.resetAll();  // !!! is it right to spread downwards?
        currentBatch = new Cursor();
        resolveReference();
    }

    private void resolveReference() throws GeoException
    {
        // With no root inner set, mode and refIndex keep their previous values.
        if( getRootInner() == null ) return;
        // Find the attribute and decide by its class how the references
        // are stored; reject attributes that are not references.
        ClassInfo currentClass = getInner().schema();
        attributeIndex = currentClass.indexOf(attributeName);
        ClassInfo mediumClass =
            currentClass.getFieldClass(attributeIndex);
        // Array attributes and single attributes are handled separately.
        if( mediumClass.isArray() )
        {
            // An array can either be the reference list (shortRef array)
            // or a list of LinkRefRev.
            if( mediumClass.getArrayItemClass() ==
                TypeRegistry.typeAt(11) )
            {
                // List of shortRefs
                refIndex = currentClass.getNestedClass(attributeIndex).
                    getClassId();
                mode = 2;
            }
            else if( mediumClass.getArrayItemClass().getName().
                equals("LinkRefRev") )
            {
                // LinkRef list
                refIndex = mediumClass.
                    getArrayItemClass().
                    getNestedClass((short)0).
                    getClassId();
                mode = 3;
            }
            else throw new GeoException("Attribute is not a reference");
        }
        else
        {
            if( mediumClass == TypeRegistry.typeAt(11) )
            {
                // shortRef field
                refIndex = currentClass.getNestedClass(attributeIndex).
                    getClassId();
                mode = 0;
            }
            else if( mediumClass.getName().equals("LinkRefRev") )
            {
                // LinkRef field
                refIndex = mediumClass.
                    getNestedClass((short)0).
                    getClassId();
                mode = 1;
            }
            else throw new GeoException("Attribute is not a reference");
        }
    }

    /*
     * Yields the next object referenced by the attribute.
     */
    public final boolean next(Evaluator features) throws GeoException
    {
        // Separate buffer for the items of the inner set
        Evaluator copy = getInner().features();
        Cursor selection;
        switch(mode)
        {
            case 0:
                // Inner objects whose reference is null are skipped.
                while(getInner().next(copy))
                {
                    if( (selection = copy.firstAt(attributeIndex)) != null )
                    {
                        features.copyFrom(selection);
                        return true;
                    }
                }
                return false;
            case 1:
                // This mode has no null check, so every inner object gives exactly one result.
                if(getInner().next(copy))
                {
                    features.copyFrom(copy.sibling(attributeIndex).
                        firstAt((short)0));
                    return true;
                }
                return false;
            case 2:
                while( currentBatch.isNull() || position >=
                    currentBatch.size() )
                {
                    if(getInner().next(copy))
                    {
                        currentBatch = copy.sibling(attributeIndex);
                        position = 0;
                        // An empty array is skipped, and the loop fetches the next inner object.
                        if(currentBatch.size() <= 0) continue;
                        break;
                    } else return false;
                }
                if(currentBatch.isNull() || position >=
                    currentBatch.size())
                    return false;
                features.copyFrom(currentBatch.child(position).first());
                // The position is kept between calls, so the rest of the array is yielded before
                // the next inner object is read.
                position++;
                return true;
            case 3:
                while( currentBatch.isNull() || position >=
                    currentBatch.size() )
                {
                    if(getInner().next(copy))
                    {
                        currentBatch = copy.sibling(attributeIndex);
                        position = 0;
                        if(currentBatch.size() <= 0) continue;
                        break;
                    } else return false;
                }
                if(currentBatch.isNull() || position >=
                    currentBatch.size())
                    return false;
                features.copyFrom(
                    currentBatch.child(position).firstAt((short)0));
                position++;
                return true;
        }
        return false;
    }

    public final ClassInfo schema()
    {
        // The schema is that of the referenced class, not of the inner set.
        return dataset().getClassInfo((short)refIndex);
    }
}
