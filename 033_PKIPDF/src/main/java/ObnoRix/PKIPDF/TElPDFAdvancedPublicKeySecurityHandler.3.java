package ObnoRix.PKIPDF;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.PDF.SBPDFSecurity;
import ObnoRix.PDF.TElPDFFile;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PKI.TElCMSProperty;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler
{
    /**
     * Copies certificates and CRLs from RevInfo into the CMS container, and OCSP responses into
     * the revocation values of signature 0 only. Each CMS signature other than the first is left
     * untouched.
     */
    public static final void $internalSignHash$452$addRevInfoToCMS(final $SBPAdES$$_fpc_nestedvars$88 parentFp, TElPDFPublicKeyRevocationInfo RevInfo)
    {
        int J = 0;
        byte[] item = new byte[0];

        try
        {
            byte[][] itemRef = new byte[][] { item };
            SBUtils.setLength(itemRef, 0);
            item = itemRef[0];
            for(int svarI=0, svarC=RevInfo.getCertificates().getCount()-1; svarI<=svarC; svarI++)
            {
                parentFp.$self.FCMS.getCertificates().add(RevInfo.getCertificates().getCertificate(svarI), false);
            }
            for(int svarI=0, svarC=RevInfo.getCRLCount()-1; svarI<=svarC; svarI++)
            {
                parentFp.$self.FCMS.getCRLs().add(RevInfo.getCRL(svarI));
            }
            // Revocation values are marked included only when there is at least one OCSP response.
            // With none, the property is left as it was.
            if (RevInfo.getOCSPResponseCount() > 0)
            {
                ((TElCMSProperty)parentFp.$self.FCMS.getSignature(0).getRevocationValues()).setIncluded(true);
                for(int svarI=0, svarC=RevInfo.getOCSPResponseCount()-1; svarI<=svarC; svarI++)
                {
                    // addOCSPResponse returns the index of the new slot, and the raw response
                    // bytes are loaded into exactly that slot.
                    J = parentFp.$self.FCMS.getSignature(0).getRevocationValues().addOCSPResponse();
                    item = RevInfo.getOCSPResponse(svarI);
                    parentFp.$self.FCMS.getSignature(0).getRevocationValues().getOCSPResponse(J).load(item, 0, (item  != null) ? item.length : 0);
                }

            }

        }
        finally
        {
            // item is released on every exit path, including when an add or load throws.
            byte[][] itemRef = new byte[][] { item };
            SBUtils.releaseArray(itemRef);
            item = itemRef[0];
        }
    }

    /**
     * Returns the OCSP data re-encoded by saveFull, or a copy of the input unchanged if loading or
     * saving throws anything. The caller therefore always gets bytes, even for malformed input,
     * and null input gives whatever cloneArray makes of null.
     */
    public static final byte[] $internalSignHash$452$convertToFullResponse(final $SBPAdES$$_fpc_nestedvars$88 parentFp, byte[] OcspData)
    {
        byte[] result = new byte[0];
        TElOCSPResponse ocsp = null;
        TSBInteger size = new TSBInteger();

        try
        {
            ocsp = new TElOCSPResponse();
            try
            {
                ocsp.load(OcspData, 0, (OcspData  != null) ? OcspData.length : 0);
                result = SBUtils.emptyArray();
                TSBInteger.assign(0).fpcDeepCopy(size);
                // first call only reports the needed size
                ocsp.saveFull(result, 0, size);
                byte[][] resultRef = new byte[][] { result };
                // The buffer is sized from the reported length. The second saveFull fills it, and
                // the length is trimmed again to the size that call actually wrote.
                SBUtils.setLength(resultRef, TSBInteger.assign(size));
                result = resultRef[0];
                ocsp.saveFull(result, 0, size);
                resultRef = new byte[][] { result };
                SBUtils.setLength(resultRef, TSBInteger.assign(size));
                result = resultRef[0];
            }
            finally
            {
                Object[] ocspRef = new Object[] { ocsp };
                SBUtils.freeAndNil(ocspRef);
                ocsp = (TElOCSPResponse) ocspRef[0];
            }

        }
        catch (java.lang.Throwable e)
        {
            result = SBUtils.cloneArray(OcspData);
        }
        return result;
    }

	/**
	 * Builds one adbe-revocationInfoArchival signed attribute on the first CMS signature: SEQUENCE
	 * { [0] SEQUENCE of CRLs, [1] SEQUENCE of OCSP responses, [2] SEQUENCE of (OID, OCTET STRING)
	 * pairs }. Each tagged branch is present only if A or B has entries of that kind, and A's
	 * entries always come before B's. If neither has CRLs, OCSP responses or other info, no
	 * attribute is added at all.
	 */
	public static final void $internalSignHash$452$addRevInfoToAdbeRevInfoArchivalAttribute(final $SBPAdES$$_fpc_nestedvars$88 parentFp, TElPDFPublicKeyRevocationInfo RevInfoA, TElPDFPublicKeyRevocationInfo RevInfoB)
    {
    	int J = 0;
        int itemSize = 0;
        byte[] item = new byte[0];
        TElASN1ConstrainedTag seq = null;
        TElASN1ConstrainedTag exp = null;
        TElASN1ConstrainedTag otherInfo = null;
        TElASN1SimpleTag cnt = null;

        try
        {
            // Nothing is built or appended when all six counts are zero.
            if ((RevInfoA.getCRLCount() > 0) || (RevInfoA.getOCSPResponseCount() > 0) || (RevInfoA.getOtherInfo().getCount() > 0) ||
                (RevInfoB.getCRLCount() > 0) || (RevInfoB.getOCSPResponseCount() > 0) || (RevInfoB.getOtherInfo().getCount() > 0))
            {
                seq = TElASN1ConstrainedTag.createInstance();
                try
                {
                    // SEQUENCE
                    seq.setTagId((byte) 48);
                    if ((RevInfoA.getCRLCount() > 0) || (RevInfoB.getCRLCount() > 0))
                    {
                        exp = (TElASN1ConstrainedTag) seq.getField(seq.addField(true));
                        // [0] constructed, context-specific
                        exp.setTagId((byte) -96);
                        // Inner SEQUENCE that holds the CRL encodings directly.
                        exp = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                        exp.setTagId((byte) 48);
                        for(int svarI=0, svarC=RevInfoA.getCRLCount()-1; svarI<=svarC; svarI++)
                        {
                            // Two-pass save. The first call, with a buffer that may be too small,
                            // only yields the size. The second writes into a buffer of that size,
                            // and its result decides whether the CRL is kept.
                            itemSize = 0;
                            int[] itemSizeRef = new int[] { itemSize };
                            RevInfoA.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            byte[][] itemRef = new byte[][] { item };
                            SBUtils.setLength(itemRef, itemSize);
                            item = itemRef[0];
                            itemSizeRef = new int[] { itemSize };
                            int saveResult = RevInfoA.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            // A CRL whose second save returns nonzero is skipped without error, so
                            // the archived list can be shorter than the input count.
                            if (saveResult == 0)
                            {
                                itemRef = new byte[][] { item };
                                SBUtils.setLength(itemRef, itemSize);
                                item = itemRef[0];
                                cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                                // The saved bytes are already a complete DER CRL, so no extra tag
                                // or length is written around them.
                                cnt.setWriteHeader(false);
                                cnt.setContent(SBUtils.cloneArray(item));
                            }

                        }
                        for(int svarI=0, svarC=RevInfoB.getCRLCount()-1; svarI<=svarC; svarI++)
                        {
                            itemSize = 0;
                            int[] itemSizeRef = new int[] { itemSize };
                            RevInfoB.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            byte[][] itemRef = new byte[][] { item };
                            SBUtils.setLength(itemRef, itemSize);
                            item = itemRef[0];
                            itemSizeRef = new int[] { itemSize };
                            int saveResult = RevInfoB.getCRL(svarI).saveToBuffer(item, itemSizeRef);
                            itemSize = itemSizeRef[0];
                            if (saveResult == 0)
                            {
                                itemRef = new byte[][] { item };
                                SBUtils.setLength(itemRef, itemSize);
                                item = itemRef[0];
                                cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                                cnt.setWriteHeader(false);
                                cnt.setContent(SBUtils.cloneArray(item));
                            }

                        }

                    }
                    if ((RevInfoA.getOCSPResponseCount() > 0) || (RevInfoB.getOCSPResponseCount() > 0))
                    {
                        exp = (TElASN1ConstrainedTag) seq.getField(seq.addField(true));
                        // [1] constructed, context-specific
                        exp.setTagId((byte) -95);
                        exp = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                        exp.setTagId((byte) 48);
                        for(int svarI=0, svarC=RevInfoA.getOCSPResponseCount()-1; svarI<=svarC; svarI++)
                        {
                            cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                            cnt.setWriteHeader(false);
                            // OCSP entries are stored as full responses; see
                            // convertToFullResponse, which falls back to the raw bytes on failure.
                            cnt.setContent($internalSignHash$452$convertToFullResponse(parentFp, RevInfoA.getOCSPResponse(svarI)));
                        }
                        for(int svarI=0, svarC=RevInfoB.getOCSPResponseCount()-1; svarI<=svarC; svarI++)
                        {
                            cnt = (TElASN1SimpleTag) exp.getField(exp.addField(false));
                            cnt.setWriteHeader(false);
                            cnt.setContent($internalSignHash$452$convertToFullResponse(parentFp, RevInfoB.getOCSPResponse(svarI)));
                        }

                    }
                    if ((RevInfoA.getOtherInfo().getCount() > 0) || (RevInfoB.getOtherInfo().getCount() > 0))
                    {
                        exp = (TElASN1ConstrainedTag) seq.getField(seq.addField(true));
                        // [2] constructed, context-specific
                        exp.setTagId((byte) -94);
                        exp = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                        exp.setTagId((byte) 48);
                        for(int svarI=0, svarC=RevInfoA.getOtherInfo().getCount()-1; svarI<=svarC; svarI++)
                        {
                            otherInfo = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                            otherInfo.setTagId((byte) 48);
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            // OBJECT IDENTIFIER
                            cnt.setTagId((byte) 6);
                            cnt.setContent(RevInfoA.getOtherInfo().getOID(svarI));
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            // OCTET STRING
                            cnt.setTagId((byte) 4);
                            cnt.setContent(RevInfoA.getOtherInfo().getValue(svarI));
                        }
                        for(int svarI=0, svarC=RevInfoB.getOtherInfo().getCount()-1; svarI<=svarC; svarI++)
                        {
                            otherInfo = (TElASN1ConstrainedTag) exp.getField(exp.addField(true));
                            otherInfo.setTagId((byte) 48);
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            cnt.setTagId((byte) 6);
                            cnt.setContent(RevInfoB.getOtherInfo().getOID(svarI));
                            cnt = (TElASN1SimpleTag) otherInfo.getField(otherInfo.addField(false));
                            cnt.setTagId((byte) 4);
                            cnt.setContent(RevInfoB.getOtherInfo().getValue(svarI));
                        }

                    }
                    // The whole structure is saved with the same size-then-fill pattern, and item
                    // ends trimmed to the encoded length.
                    itemSize = 0;
                    byte[][] itemRef = new byte[][] { item };
                    int[] itemSizeRef = new int[] { itemSize };
                    seq.saveToBuffer(itemRef, itemSizeRef);
                    item = itemRef[0];
                    itemSize = itemSizeRef[0];
                    itemRef = new byte[][] { item };
                    SBUtils.setLength(itemRef, itemSize);
                    item = itemRef[0];
                    itemRef = new byte[][] { item };
                    itemSizeRef = new int[] { itemSize };
                    seq.saveToBuffer(itemRef, itemSizeRef);
                    item = itemRef[0];
                    itemSize = itemSizeRef[0];
                    itemRef = new byte[][] { item };
                    SBUtils.setLength(itemRef, itemSize);
                    item = itemRef[0];
                }
                finally
                {
                    // The ASN.1 tree is freed even if encoding throws. item already holds the
                    // bytes, so freeing here does not lose them.
                    Object[] seqRef = new Object[] { seq };
                    SBUtils.freeAndNil(seqRef);
                    seq = (TElASN1ConstrainedTag) seqRef[0];
                }

                // Appends at the current count, so custom signed attributes already present stay
                // in place.
                J = parentFp.$self.FCMS.getSignature(0).getCustomSignedAttributes().getCount();
                parentFp.$self.FCMS.getSignature(0).getCustomSignedAttributes().setCount(J + 1);
                parentFp.$self.FCMS.getSignature(0).getCustomSignedAttributes().setAttribute(J, TByteArrayConst.assign(SBPDFSecurity.SB_OID_ADBE_REVOCATION_INFO_ARCHIVAL));
                parentFp.$self.FCMS.getSignature(0).getCustomSignedAttributes().getValue(J).add(item);
            }

        }
        finally
        {
            byte[][] itemRef = new byte[][] { item };
            SBUtils.releaseArray(itemRef);
            item = itemRef[0];
        }
    }

    /**
     * The base initialization runs first, then the signature type is checked. Only ordinal 1
     * passes, and every other type throws with code 721412.
     */
    @Override
    protected void preInitializeSigning(TElPDFFile F)
    {
        super.preInitializeSigning(F);

        switch (this.getSignatureType().fpcOrdinal())
        {
            case 1:
                break;
            default:
                throw new EElPDFAdvancedPublicKeySecurityHandlerError(721412, "Bad signature type (only PKCS#7/CMS signatures are supported by this handler)");
        }

    }

    /**
     * Both the PDF and the PKI license types must be present before any signing happens. A missing
     * one throws EElLicenseError, and no hash is signed.
     */
    protected byte[] signHash(byte[] Hash, int StartIndex, int Count)
    {
        byte[] result = new byte[0];
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltPDF))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        result = internalSignHash(Hash, StartIndex, Count, false);
        return result;
    }

}
