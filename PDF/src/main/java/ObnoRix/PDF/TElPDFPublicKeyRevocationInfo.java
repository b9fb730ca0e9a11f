/*
 * Collects PDF revocation data in four parts: CRL objects, OCSP responses kept as byte arrays, a
 * memory certificate storage, and an RDN of other information. Entries are added in two steps.
 * addCRL and addOCSPResponse create an empty slot and return its index, then the caller fills that
 * slot through getCRL or setOCSPResponse. assign copies all four parts from another instance, and
 * clear and isEmpty cover the same four parts. Destroy empties both lists before freeing the
 * containers.
 */
package ObnoRix.PDF;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TSBBaseObject;

public class TElPDFPublicKeyRevocationInfo extends TSBBaseObject
{

    /**
     * Owns its CRL objects, which are freed in removeCRL and clearCRLs.
     */
    protected ArrayList FCRLs = new ArrayList();
    protected ArrayList FOCSPResponses = new ArrayList();
    /**
     * Created in the constructor and freed in Destroy.
     */
    protected TElMemoryCertStorage FCertificates;
    protected TElRelativeDistinguishedName FOtherInfo = new TElRelativeDistinguishedName();

    public final int getCRLCount()
    {
        int result = 0;
        result = FCRLs.getCount();
        return result;
    }

    public final int getOCSPResponseCount()
    {
        int result = 0;
        result = FOCSPResponses.getCount();
        return result;
    }

    public final TElCertificateRevocationList getCRL(int Index)
    {
        TElCertificateRevocationList result = null;
        result = ((TElCertificateRevocationList)FCRLs.getItem(Index));
        return result;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public final byte[] getOCSPResponse(int Index)
    {
        byte[] result = new byte[0];
        result = ((byte[])FOCSPResponses.getItem(Index));
        return result;
    }

    /**
     * Stores a clone, so the caller's array can be reused.
     */
    public final void setOCSPResponse(int Index, byte[] Value)
    {
        FOCSPResponses.setArrays(Index, SBUtils.cloneArray(Value));
    }

    public TElPDFPublicKeyRevocationInfo()
    {
        super();
        FCertificates = new TElMemoryCertStorage(null);
    }

    public void Destroy()
    {
        clearCRLs();
        clearOCSPResponses();
        Object[] certificatesRef = new Object[] { FCertificates };
        SBUtils.freeAndNil(certificatesRef);
        FCertificates = (TElMemoryCertStorage)certificatesRef[0];
        Object[] crlsRef = new Object[] { FCRLs };
        SBUtils.freeAndNil(crlsRef);
        FCRLs = (ArrayList)crlsRef[0];
        Object[] responsesRef = new Object[] { FOCSPResponses };
        SBUtils.freeAndNil(responsesRef);
        FOCSPResponses = (ArrayList)responsesRef[0];
        Object[] otherInfoRef = new Object[] { FOtherInfo };
        SBUtils.freeAndNil(otherInfoRef);
        FOtherInfo = (TElRelativeDistinguishedName)otherInfoRef[0];
        super.Destroy();
    }

    /**
     * Same as assign(Source, true), which replaces the current contents.
     */
    public final void assign(TElPDFPublicKeyRevocationInfo Source)
    {
        assign(Source, true);
    }

    /**
     * With Clear false, Source's entries are appended after the existing ones. When a CRL copy
     * throws, defaultExceptionHandler decides the outcome. If it returns true the exception
     * propagates, and if false only the half-filled slot is removed and copying goes on. For
     * example, if the second of three source CRLs fails and the handler returns false, two CRLs
     * are added.
     */
    public final void assign(TElPDFPublicKeyRevocationInfo Source, boolean Clear)
    {
        int I = 0;
        int Idx = 0;
        if (Clear)
        {
            clear();
        }
        Source.FCertificates.exportTo(FCertificates);
        for (int stop = Source.FCRLs.getCount() - 1, I_ = 0; I_ <= stop; I_++)
        {
            I = I_;
            Idx = addCRL();
            try
            {
                ((TElCertificateRevocationList)getCRL(Idx)).assign(((TElCertificateRevocationList)Source.FCRLs.getItem(I)));
            }
            catch (Exception ex)
            {
                if (SBUtils.defaultExceptionHandler(ex))
                {
                    throw ex;
                }
                else
                {
                    removeCRL(Idx);
                }
            }
        }
        for (int stop1 = Source.FOCSPResponses.getCount() - 1, I_ = 0; I_ <= stop1; I_++)
        {
            I = I_;
            Idx = addOCSPResponse();
            // setOCSPResponse clones, so the two instances never share response arrays.
            setOCSPResponse(Idx, Source.getOCSPResponse(I));
        }
        FOtherInfo.assign(Source.FOtherInfo);
    }

    public final int addCRL()
    {
        int result = 0;
        result = FCRLs.add(new TElCertificateRevocationList(null));
        return result;
    }

    /**
     * Frees the CRL before removing its slot, which shifts later indices down by one.
     */
    public final void removeCRL(int Index)
    {
        ((TElCertificateRevocationList)FCRLs.getItem(Index)).Free();
        FCRLs.removeAt(Index);
    }

    public final void clearCRLs()
    {
        int I = 0;
        for (int stop = FCRLs.getCount() - 1, I_ = 0; I_ <= stop; I_++)
        {
            I = I_;
            ((TElCertificateRevocationList)FCRLs.getItem(I)).Free();
            FCRLs.setItem(I, null);
        }
		((java.util.ArrayList)FCRLs).clear();
    }

    /**
     * Compares each stored CRL with sameCRL and stops at the first match; an empty list returns
     * false.
     */
    public final boolean containsCRL(TElCertificateRevocationList Crl)
    {
        boolean result = false;
        int I = 0;
        result = false;
        for (int stop = FCRLs.getCount() - 1, I_ = 0; I_ <= stop; I_++)
        {
            I = I_;
            if (getCRL(I).sameCRL(Crl, true))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public final int addOCSPResponse()
    {
        int result = 0;
        result = FOCSPResponses.add_2(SBUtils.emptyArray());
        return result;
    }

    /**
     * Empties the slot before removing it, which shifts later indices down by one.
     */
    public final void removeOCSPRespose(int Index)
    {
        FOCSPResponses.setArrays(Index, SBUtils.emptyArray());
        FOCSPResponses.removeAt(Index);
    }

    public final void clearOCSPResponses()
    {
        int I = 0;
        for (int stop = FOCSPResponses.getCount() - 1, I_ = 0; I_ <= stop; I_++)
        {
            I = I_;
            FOCSPResponses.setArrays(I, SBUtils.emptyArray());
        }
		((java.util.ArrayList)FOCSPResponses).clear();
    }

    /**
     * A null Response counts as length 0. A stored response matches only when its length equals
     * RespLen and compareMem finds the first RespLen bytes equal.
     */
    public final boolean containsOCSPResponse(byte[] Response)
    {
        byte[] V = new byte[0];
        boolean result = false;
        int RespLen = 0;
        int I = 0;
        result = false;
        V = SBUtils.emptyArray();
        RespLen = Response != null ? Response.length : 0;
        try
        {
            for (int stop = getOCSPResponseCount() - 1, I_ = 0; I_ <= stop; I_++)
            {
                I = I_;
                V = getOCSPResponse(I);
                if (((V != null ? V.length : 0) == RespLen) && SBUtils.compareMem(Response, 0, V, 0, RespLen))
                {
                    result = true;
                    break;
                }
            }
        }
        finally
        {
            byte[][] valueRef = new byte[][] { V };
            SBUtils.releaseArray(valueRef);
            V = valueRef[0];
        }
        return result;
    }

    /**
     * Empties all four parts, the same ones isEmpty checks.
     */
    public final void clear()
    {
        FCertificates.clear();
        clearCRLs();
        clearOCSPResponses();
        FOtherInfo.clear();
    }

    /**
     * True only when certificates, OCSP responses, CRLs and other-info entries all number zero.
     */
    public final boolean isEmpty()
    {
        boolean result = false;
        if ((FCertificates.getCount() != 0) || (FOCSPResponses.getCount() != 0) ||
            (FCRLs.getCount() != 0) || (FOtherInfo.getCount() != 0))
        {
            result = false;
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Returns the live storage, so changes made through it affect this object.
     */
    public TElMemoryCertStorage getCertificates()
    {
        TElMemoryCertStorage result = null;
        result = FCertificates;
        return result;
    }

    public TElRelativeDistinguishedName getOtherInfo()
    {
        TElRelativeDistinguishedName result = null;
        result = FOtherInfo;
        return result;
    }


}
