/*
 * Comparator that orders PDF dictionaries, which compare casts its arguments to, by the T string
 * getOldestT finds along each one's Parent chain, falling back to their NM strings when the T
 * values tie. Arguments that are equal by equals compare as 0 before any cast. All four working
 * byte arrays are released in a finally block, whichever branch is taken.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TAnnotSortFunc extends TObject implements Comparator
{

    final public int compare(Object X, Object Y)
    {
        TAnnotSortFuncCompareVars frame = new TAnnotSortFuncCompareVars();
        int result;
        byte[] NMA;
        byte[] NMB;
        byte[] LastTA;
        byte[] LastTB;
        TElPDFDictionary ObjA;
        TElPDFDictionary ObjB;
        
        result = 0;
        NMA = new byte[0];
        NMB = new byte[0];
        LastTA = new byte[0];
        LastTB = new byte[0];
        ObjA = null;
        ObjB = null;
        
        if (X.equals(Y))
        {
            result = 0;
        }
        else
        {
            byte[][] ref = new byte[][] { NMA };
            SBUtils.setLength(ref, 0);
            NMA = ref[0];
            
            ref = new byte[][] { NMB };
            SBUtils.setLength(ref, 0);
            NMB = ref[0];
            
            try
            {
                ObjA = (TElPDFDictionary)X;
                ObjB = (TElPDFDictionary)Y;
                
                LastTA = getOldestT(frame, ObjA);
                LastTB = getOldestT(frame, ObjB);
                
                // When no dictionary in a chain has a non-empty T, getOldestT returns an empty
                // array, so such entries are compared by their empty T values here.
                result = SBUtils.compareBuffers(LastTA, LastTB);
                
                if (result == 0)
                {
                    NMA = SBPDFCore.getStringObjectFromDictionary(ObjA, "NM", false);
                    NMB = SBPDFCore.getStringObjectFromDictionary(ObjB, "NM", false);
                    
                    // On a T tie, an A without NM gives 1 (0 if B also lacks NM); otherwise a B without NM gives -1.
                    // Entries lacking NM therefore go after those that have one.
                    if ((NMA != null ? NMA.length : 0) == 0)
                    {
                        result = ((NMB != null ? NMB.length : 0) == 0) ? 0 : 1;
                    }
                    else if ((NMB != null ? NMB.length : 0) == 0)
                    {
                        result = -1;
                    }
                    else
                    {
                        result = SBUtils.compareArrays(NMA, NMB);
                    }
                }
            }
            finally
            {
                SBUtils.releaseArray(new byte[][] { NMA });
                
                SBUtils.releaseArray(new byte[][] { NMB });
                
                SBUtils.releaseArray(new byte[][] { LastTA });
                
                SBUtils.releaseArray(new byte[][] { LastTB });
            }
        }
        
        return result;
    }
    
    /**
     * Walks from Dict up through each Parent and overwrites the result whenever a non-empty T is
     * found, so the topmost ancestor's T wins: a dictionary with T "b" whose parent has T "a"
     * yields "a".
     */
    public static final byte[] getOldestT(TAnnotSortFuncCompareVars frame, TElPDFDictionary Dict)
    {
        byte[] result;
        String CurrT;
        TElPDFObject Obj;
        TElPDFDictionary Curr;
        
        result = new byte[0];
        CurrT = "";
        Obj = null;
        Curr = null;
        
        Curr = Dict;        
        result = SBUtils.emptyArray();
        
        while (Curr != null)
        {
            Obj = Curr.getItemByName("T");
            
            if (Obj instanceof TElPDFString)
            {
                CurrT = ((TElPDFString)((Obj instanceof TElPDFString) ? Obj : null)).getStr();
                
                if ((CurrT == null ? 0 : CurrT.length()) > 0)
                {
                    result = SBUtils.bytesOfString(CurrT);
                }
            }
            
            Obj = Curr.getItemByName("Parent");
            
            // An indirect Parent is resolved through getObj().getObj(); if the reference has no
            // target, Obj stays the reference itself, which is not a dictionary, so the walk
            // stops.
            if (Obj instanceof TElPDFRef)
            {
                if (((TElPDFRef)((Obj instanceof TElPDFRef) ? Obj : null)).getObj() != null)
                {
                    Obj = ((TElPDFRef)((Obj instanceof TElPDFRef) ? Obj : null)).getObj().getObj();
                }
            }
            
            // A Parent written directly as a dictionary is followed as well; any other type or a
            // missing Parent ends the walk.
            if (Obj instanceof TElPDFDictionary)
            {
                Curr = (TElPDFDictionary)((Obj instanceof TElPDFDictionary) ? Obj : null);
            }
            else
            {
                Curr = null;
            }
        }
        
        return result;
    }
    
    public TAnnotSortFunc()
    {
        super();
        
        
    }
    
    
}
