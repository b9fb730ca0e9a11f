/*
 * One signer inside an XAdES signature. It holds the signing certificate, a signature method code,
 * a validity state, an optional verifier, a lazily built XAdES processor and an owned list of data
 * object references. Setting the certificate creates the processor if needed and replaces the
 * certificates in its storage with the new one. addReference derives each reference's hash
 * algorithm from the current signature method. A method change after references exist does not
 * update them. Destroy frees the references, the list, the verifier and the processor.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XMLSecurity.SBXMLSec;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;

import org.freepascal.rtl.TObject;

public class TElASiCXAdESSignatureEntry extends TObject
{
    public ArrayList FReferences;
  
    public TElX509Certificate FSigningCertificate;
  
    public short FSignatureMethod;
  
    public TSBASiCSignatureValidity FValidity;
  
    public TElXMLVerifier FVerifier;
  
    public TElXAdESProcessor FXAdESProcessor;
    
    public final int getReferenceCount()
    {
        int result = 0;
        result = FReferences.getCount();
        return result;
    }
    
    
    public final TElASiCDataObjectReference getReferences(int Index)
    {
        TElASiCDataObjectReference result = null;
    
        if ((Index < 0) || (FReferences.getCount() <= Index))
            result = null;
        else result = (TElASiCDataObjectReference)FReferences.getItem(Index);
        return result;
    }
    
    
    // Lazily creates the XAdES signer that holds the signing certificate
    public final TElXAdESProcessor getXAdESProcessor()
    {
        TElXAdESProcessor result = null;
        TElXAdESSigner XAdESSigner = null;
        // On the first call the signer gets fixed version and form codes and a signing time taken
        // from the UTC clock at this moment. It also gets a new in-memory certificate store that
        // it is marked as owning.
        if (FXAdESProcessor == null)
        {
            XAdESSigner = new TElXAdESSigner(null);
            FXAdESProcessor = XAdESSigner;
            XAdESSigner.setXAdESVersion((short) 3);
            XAdESSigner.setXAdESForm((short) 3);
            XAdESSigner.setSigningTime(SBUtils.utcNow());
            XAdESSigner.setSigningCertificates(new TElMemoryCertStorage(null));
            XAdESSigner.setOwnSigningCertificates(true);
        }
        result = FXAdESProcessor;
        return result;
    }
    
    
    public final void setSigningCertificate(TElX509Certificate Value)
    {
        // Passing the same reference again does nothing; any other value, including null, rewrites
        // the signer's certificate storage.
        if (FSigningCertificate != Value)
        {
            // getXAdESProcessor creates the processor if absent. The cast branch is skipped only
            // when FXAdESProcessor already holds a processor that is not a signer, and then only
            // the field is updated.
            if (getXAdESProcessor() instanceof TElXAdESSigner)
            {
                ((TElXAdESSigner)FXAdESProcessor).getSigningCertificates().clear();
                ((TElXAdESSigner)FXAdESProcessor).getSigningCertificates().add(Value, false);
            }
            FSigningCertificate = Value;
        }
    }
    
    
    public final void clearReferences()
    {
        int index = 0;
        int last = FReferences.getCount() - 1;
        index = 0;
        // Same forward loop as the signature list: it frees each reference, then the list is
        // emptied.
        if (last >= index)
        {
            index--;
            do
            {
                index++;
                ((TElASiCDataObjectReference)FReferences.getItem(index)).Free();
            }
            while (!(last == index));
        }
        FReferences.clear();
    }
    

    public TElASiCXAdESSignatureEntry()
    {
        super();
        FReferences = new ArrayList();
        FSigningCertificate = null;
        // Default method code, used until the owner sets one; addSignatureEntry replaces it right
        // after setting the certificate.
        FSignatureMethod = 2;
        FValidity = TSBASiCSignatureValidity.asvUnknown;
        FVerifier = null;
        FXAdESProcessor = null;
    }

    @Override
    public void Destroy()
    {
        clearReferences();
        Object[] referencesHolder = new Object[] { FReferences };
        SBUtils.freeAndNil(referencesHolder);
        FReferences = (ArrayList) referencesHolder[0];
        // The verifier and processor are each freed only if one exists, since both may still be
        // null.
        if (FVerifier != null)
        {
            Object[] verifierHolder = new Object[] { FVerifier };
            SBUtils.freeAndNil(verifierHolder);
            FVerifier = (TElXMLVerifier) verifierHolder[0];
        }
        if (FXAdESProcessor != null)
        {
            Object[] processorHolder = new Object[] { FXAdESProcessor };
            SBUtils.freeAndNil(processorHolder);
            FXAdESProcessor = (TElXAdESProcessor) processorHolder[0];
        }
        super.Destroy();
    }

    public final int addReference(TElZipArchiveDirectoryEntry Entry)
    {
        int result = 0;
        TElASiCDataObjectReference Ref = null;
        Ref = new TElASiCDataObjectReference();
        Ref.setEntry(Entry);
        // The hash algorithm is derived in two steps: signature method to digest method, then
        // digest method to hash algorithm. References take whatever method is current when they
        // are added.
        Ref.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.getDigestMethodFromSignatureMethod(FSignatureMethod)));
        // The new reference's list position is returned.
        result = FReferences.add(Ref);
        return result;
    }

    public TElXMLVerifier getVerifier()
    {
        TElXMLVerifier result = null;
        result = this.FVerifier;
        return result;
    }

    public TElX509Certificate getSigningCertificate()
    {
        TElX509Certificate result = null;
        result = this.FSigningCertificate;
        return result;
    }

    public short getSignatureMethod()
    {
        short result = 0;
        result = this.FSignatureMethod;
        return result;
    }

    public void setSignatureMethod(short Value)
    {
        this.FSignatureMethod = Value;
    }

    public TSBASiCSignatureValidity getValidity()
    {
        TSBASiCSignatureValidity result = TSBASiCSignatureValidity.asvUnknown;
        result = this.FValidity;
        return result;
    }

    public void setValidity(TSBASiCSignatureValidity Value)
    {
        this.FValidity = Value;
    }
}
