/*
 * The XAdES kind of ASiC signature. It owns a list of signature entries, one per added
 * certificate, plus an optional XML document. addSignatureEntry builds each entry from a
 * certificate and picks its signature method from that certificate. The index accessor returns
 * null for a bad index instead of throwing. Destroy frees every entry, then the list, then the
 * document, before the base destroy.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMDocument;

public class TElASiCXAdESSignature extends TElASiCSignature
{
    public ArrayList FSignatureEntries;
  
    public TElXMLDOMDocument FXMLDocument;
    
    public final TElASiCXAdESSignatureEntry getSignatureEntries(int Index)
    {
        TElASiCXAdESSignatureEntry result = null;
    
        // A bad index such as -1 or getSignatureEntryCount() yields null, so callers must check
        // the result.
        if ((Index < 0) || (FSignatureEntries.getCount() <= Index))
            result = null;
        else result = (TElASiCXAdESSignatureEntry)FSignatureEntries.getItem(Index);
        return result;
    }
    
    
    public final int getSignatureEntryCount()
    {
        int result = 0;
        result = FSignatureEntries.getCount();
        return result;
    }
    
    
    public final void clearSignatureEntries()
    {
        int index = 0;
        int last = FSignatureEntries.getCount() - 1;
        index = 0;
        // The loop visits indexes 0 to Count-1: index is dropped to -1 so the pre-increment
        // reaches 0 first, and an empty list skips the body entirely.
        if (last >= index)
        {
            index--;
            do
            {
                index++;
                ((TElASiCXAdESSignatureEntry)FSignatureEntries.getItem(index)).Free();
            }
            while (!(last == index));
        }
        // Emptying the list after freeing means it never keeps references to freed entries.
        FSignatureEntries.clear();
    }
    

    public TElASiCXAdESSignature()
    {
        super();
        super.FSignatureType = TSBASiCSignatureType.astXAdESSignature;
        FSignatureEntries = new ArrayList();
        FXMLDocument = null;
    }

    @Override
    public void Destroy()
    {
        clearSignatureEntries();
        Object[] entriesHolder = new Object[] { FSignatureEntries };
        SBUtils.freeAndNil(entriesHolder);
        FSignatureEntries = (ArrayList) entriesHolder[0];
        if (FXMLDocument != null)
        {
            Object[] documentHolder = new Object[] { FXMLDocument };
            SBUtils.freeAndNil(documentHolder);
            FXMLDocument = (TElXMLDOMDocument) documentHolder[0];
        }
        super.Destroy();
    }

    public final int addSignatureEntry(TElX509Certificate Certificate)
    {
        int result = 0;
        TElASiCXAdESSignatureEntry SigEntry = null;
        SigEntry = new TElASiCXAdESSignatureEntry();
        SigEntry.setSigningCertificate(Certificate);
        // The certificate is set first, so the entry's processor exists before the method chosen
        // for that certificate is stored.
        SigEntry.setSignatureMethod(SBASiCContainer.chooseSignatureMethod(Certificate));
        // The returned value is the new entry's position in the list.
        result = FSignatureEntries.add(SigEntry);
        return result;
    }

    public TElXMLDOMDocument getXMLDocument()
    {
        TElXMLDOMDocument result = null;
        result = FXMLDocument;
        return result;
    }
}
