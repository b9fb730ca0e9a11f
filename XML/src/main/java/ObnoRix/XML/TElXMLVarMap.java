/*
 * Maps XPath variable names to values kept in two parallel lists, where index i in FNames always
 * matches index i in FValues. Only node sets, booleans, numbers and strings are accepted. The map
 * owns its values: replacing, deleting or clearing frees the old object, and Destroy clears before
 * freeing the lists. Names are matched with fpc_unicodestr_compare_equal, where 0 means equal.
 */
package ObnoRix.XML;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLVarMap extends TObject {
    /**
     * Kept the same length as FValues; each operation changes both lists together.
     */
    protected ArrayList FNames = new ArrayList();
    protected ArrayList FValues = new ArrayList();
    public void Destroy() {
        clear();
        Object[] FNamesHldr1 = new Object[] { FNames};
        SBUtils.freeAndNil(FNamesHldr1);
        FNames = (ArrayList)FNamesHldr1[0];
        Object[] FValuesHldr1 = new Object[] { FValues};
        SBUtils.freeAndNil(FValuesHldr1);
        FValues = (ArrayList)FValuesHldr1[0];
        super.Destroy();
    }

    /**
     * Allows you to add a variable with an arbitrary value to the variable map.
     */
    public final void add(String VarName, TObject Value) {
        int i;
        int k;

        // A null value or any other type is rejected with EElXMLPathError before the map changes.
        if(Value == null || !((Value instanceof TElXMLNodeSet) || (Value instanceof TElBoolean) || (Value instanceof TElNumber) || (Value instanceof TElString)))
            throw new EElXMLPathError(725083, "Incorrect value");
        // k is the last index; an empty map skips the search and appends directly.
        k = FNames.getCount() - 1;
        if(k >= 0)
        {
            i = 0 ;
            while(true)
            {
                // For an existing name, the old value is freed and replaced in place, so names
                // stay unique and their order is kept.
                if(system.fpc_unicodestr_compare_equal((String)FNames.getItem(i), VarName) == 0)
                {
                    ((TObject)FValues.getItem(i)).Free();
                    FValues.setItem(i, Value);
                    return;
                }

                if(k == i)
                    break;
                i++;
            }
        }
        // Appended to both lists so that the indices stay aligned.
        FNames.add(VarName);
        FValues.add(Value);
    }

    public final void addNodeList(String VarName, TElXMLNodeSet Value) {
        add(VarName, Value);
    }

    public final void addBoolean(String VarName, boolean Value) {
        TElBoolean localValue = null;
        // The wrapper is built with its NaN flag cleared, and add then takes ownership of it.
        localValue = new TElBoolean();
        localValue.m_bValue = Value ;
        localValue.m_bIsNaN = false ;
        add(VarName, localValue);
    }

    public final void addNumber(String VarName, double Value) {
        TElNumber localValue = null;
        localValue = new TElNumber();
        localValue.setReal(Value);
        localValue.m_bIsNaN = false ;
        add(VarName, localValue);
    }

    public final void addString(String VarName, String Value) {
        TElString localValue = null;
        localValue = new TElString();
        localValue.m_sValue = Value ;
        localValue.m_bIsNaN = false ;
        add(VarName, localValue);
    }

    /**
     * Use this method to clear the map.
     */
    public final void clear() {
        int i ;
        int k ;

        k = FValues.getCount() - 1;
        if(k >= 0)
        {
            i = 0 ;
            // Visits indices 0 to k; with 3 items k is 2, and the loop stops once i becomes 3.
            do
            {
                ((TObject)FValues.getItem(i)).Free() ;
                // Each slot is nulled after its object is freed, before both lists are emptied.
                FValues.setItem(i, null) ;
                i++;
            }
            while(k != i - 1);
        }

        FValues.clear();
        FNames.clear();
    }

    /**
     * Allows you to delete a variable by the name.
     */
    public final void delete(String VarName) {
        int i ;
        int k ;

        k = FNames.getCount() - 1;
        if(k >= 0)
        {
            i = 0 ;
            do
            {
                if(system.fpc_unicodestr_compare_equal((String)FNames.getItem(i), VarName) == 0)
                {
                    ((TObject)FValues.getItem(i)).Free() ;
                    // The same index is removed from both lists; only the first match is deleted,
                    // and an unknown name does nothing.
                    FValues.removeAt(i);
                    FNames.removeAt(i);
                    return ;
                }
                i++;
            }
            while(k != i - 1);
        }
    }

    /**
     * Returns a variable value by its name.
     */
    public final TObject getValue(String VarName) {
        TObject result = null;
        int i ;
        int k ;

        result = null;
        k = FNames.getCount() - 1;
        if(k >= 0)
        {
            i = 0 ;
            do
            {
                // The caller receives the map-owned object itself; null is returned for an unknown
                // name or an empty map.
                if(system.fpc_unicodestr_compare_equal((String)FNames.getItem(i), VarName) == 0)
                {
                    result = (TObject)FValues.getItem(i);
                    return result;
                }
                i++;
            }
            while(k != i - 1);
        }
        return result;
    }
}
