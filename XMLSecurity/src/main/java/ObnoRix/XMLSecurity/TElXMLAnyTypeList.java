/*
 * Keeps an ordered list of TElXMLAnyType items that it owns: delete, clear and Destroy free the
 * items they remove. Items enter through add or insert, which store the object given, or through
 * assign, which replaces the whole content with deep copies of another list's items.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLAnyTypeList extends TObject
{
    protected ArrayList FItems = new ArrayList();

    public final int getCount()
    {
        int result = 0;
        result = FItems.getCount();
        return result;
    }

    public final TElXMLAnyType getItem(int Index)
    {
        TElXMLAnyType result = null;
        // Valid indexes run from 0 to getCount()-1. With 3 items, index 3 throws error 724995.
        if( (Index < 0) || (getCount() <= Index) )
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        
        result = (TElXMLAnyType) FItems.getItem(Index);
        return result;
    }

    @Override
    public void Destroy()
    {
        clear();
        Object[] tmpObjVar2 = new Object[1];
        tmpObjVar2[0] = FItems;
        SBUtils.freeAndNil(tmpObjVar2);
        FItems = (ArrayList) tmpObjVar2[0];
        super.Destroy();
    }

    /**
     * Each copy is a new TElXMLAnyType built for AVersion, so its namespace comes from AVersion
     * while its name and value come from the source item. An empty source leaves this list empty.
     */
    public final void assign(TElXMLAnyTypeList Source, short AVersion)
    {
        int i = 0;
        TElXMLAnyType Item = null;
        clear();
        final int stop1 = Source.FItems.getCount() - (1);
        if( i <= stop1 )
        {
            i--;
            do
            {
                i++;
                Item = new TElXMLAnyType(AVersion);
                Item.assign((TElXMLAnyType)Source.FItems.getItem(i));
                FItems.add(Item);
            }
            while( !(i==stop1) );
        }
    }

    /**
     * A null item is not stored and -1 is returned. Otherwise the result is the index reported by
     * FItems.add.
     */
    public final int add(TElXMLAnyType AItem)
    {
        int result = 0;
        if( AItem == null )
        {
            result = -1;
        }
        else
        {
            result = FItems.add(AItem);
        }
        
        return result;
    }

    /**
     * Unlike add, no null check is made here, and index handling is left to FItems.insert.
     */
    public final void insert(int Index, TElXMLAnyType AItem)
    {
        FItems.insert(Index,AItem);
    }

    public final void delete(int Index)
    {
        if( (Index < 0) || (getCount() <= Index) )
        {
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        }
        
        ((TElXMLAnyType) FItems.getItem(Index)).Free();
        FItems.removeAt(Index);
    }

    public final void clear()
    {
        int i = 0;
        final int stop1 = FItems.getCount() - (1);
        if( i <= stop1 )
        {
            i--;
            do
            {
                // Each item is freed and its slot set to null before the list itself is emptied.
                i++;
                ((TElXMLAnyType) FItems.getItem(i)).Free();
                FItems.setItem(i, null);
            }
            while( !(i==stop1) );
        }
        FItems.clear();
    }
}
