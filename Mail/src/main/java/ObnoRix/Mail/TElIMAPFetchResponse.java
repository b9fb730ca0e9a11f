/*
 * Collects FETCH response lines in a growable array, tagged by whether they came from a UID fetch.
 * Lines are looked up by position or by ID. append merges another response into this one by ID,
 * creating a line when none matches and then copying the source line onto it. The response owns
 * its lines: clear, which Destroy also calls, frees each one and leaves an empty array.
 */
package ObnoRix.Mail;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElIMAPFetchResponse extends TObject
{
    protected boolean FUID;
    protected TElIMAPFetchResponseLine[] FLines;

    public final int getCount()
    {
        int result = 0;
        result = (((FLines != null)) ? (FLines.length) : (0));
        return result;
    }

    public TElIMAPFetchResponse(boolean UID)
    {
        FUID = UID;
    }

    @Override
    public void Destroy()
    {
        clear();
        super.Destroy();
    }

    /**
     * Resizes the array by one slot and stores Line in the new last slot; it does not check
     * whether a line with the same ID is already present.
     */
    public final void add(TElIMAPFetchResponseLine Line)
    {
        int Index = 0;
        Index = (((FLines != null)) ? (FLines.length) : (0));
        FLines = (TElIMAPFetchResponseLine[])(system.fpc_setlength_dynarr_generic(FLines, new TElIMAPFetchResponseLine[Index + 1], false, true));
        FLines[Index] = Line;
    }

    public final TElIMAPFetchResponseLine get(int Index)
    {
        TElIMAPFetchResponseLine result = null;
        result = FLines[Index];
        return result;
    }

    /**
     * Scans the lines in order and returns the first whose FID equals ID, or null if none matches.
     */
    public final TElIMAPFetchResponseLine getByID(int ID)
    {
        TElIMAPFetchResponseLine result = null;
        int Index = 0;
        result = null;                
        for (Index = 0; Index <= getCount() - 1; ++Index)
            if ((FLines[Index].FID == ID))
            {
                result = FLines[Index];
                return result;
            }
        return result;
    }

    public final void append(TElIMAPFetchResponse Source)
    {
        int Index = 0;
        TElIMAPFetchResponseLine SrcLine = null;
        TElIMAPFetchResponseLine DstLine = null;
        // Lines from a UID fetch and lines from a plain fetch are never mixed: on a mismatch, the
        // existing lines are freed and the source's flag is adopted.
        if ((Source.getUID() != FUID))
        {
            clear();
            FUID = Source.getUID();            
        }
        for (Index = 0; Index <= Source.getCount() - 1; ++Index)
        {
            SrcLine = Source.getLines(Index);
            DstLine = getByID(SrcLine.getID());
            if ((DstLine == null))
            {
                DstLine = new TElIMAPFetchResponseLine(SrcLine.getID());
                this.add(DstLine);
            }
            DstLine.copyFrom(SrcLine);
        }
    }

    public final void clear()
    {
        int Index = 0;                
        // Each slot is freed through freeAndNil and the returned reference is written back before
        // the whole array is replaced.
        for (Index = 0; Index <= (((FLines != null)) ? (FLines.length) : (0)) - 1; ++Index)
        {
            Object[] args = new Object[1];
            args[0] = FLines[Index];
            SBUtils.freeAndNil(args);
            TElIMAPFetchResponseLine line = (TElIMAPFetchResponseLine)args[0];
            FLines[Index] = line;
        }        
        FLines = new TElIMAPFetchResponseLine[0];
    }

    public boolean getUID()
    {
        boolean result = false;
        result = FUID;
        return result;
    }

    public final TElIMAPFetchResponseLine getLines(int Index)
    {
        Object error = null;
        TElIMAPFetchResponseLine result = get(Index);
        return result;
    }


    public TElIMAPFetchResponse() {}
}
