/*
 * Holds the revocation data attached to a CMS object as one property: a list of CRLs, a list of
 * OCSP responses and an optional other-type pair, converted to and from a DER SEQUENCE. getValue
 * builds the encoding from the lists and caches it in FValue. setValue parses an encoding back
 * into the lists. Every mutator sets FRecalculateValue, so the next getValue rebuilds the encoding
 * instead of returning the cached bytes. Decoding clears all three parts first, so a parse
 * replaces rather than merges earlier content.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;

/**
 * Encoded layout is SEQUENCE { [0] SEQUENCE OF CRL, [1] SEQUENCE OF OCSP response, [2] SEQUENCE {
 * OID, value } }, with each of the three parts optional but kept in that order.
 */
public class TElCMSRevocationValues extends TElCMSProperty
{
    /**
     * Content bytes of the OID naming the other revocation type. A non-empty array is what makes
     * getValue emit the [2] part.
     */
    protected byte[] FOtherRevType;
    /**
     * Complete encoded element (header included) that follows the OID inside [2]. It is written
     * verbatim on encode.
     */
    protected byte[] FOtherRevValues;
    /**
     * Owns its TElCertificateRevocationList items; removeCRL and clearCRLs call Free on them
     * before dropping them.
     */
    protected ArrayList FCRLs = new ArrayList();
    protected ArrayList FOCSPResponses = new ArrayList();

    /**
     * Identifies this property by the revocation-values OID constant, returned as a fresh byte
     * array.
     */
    protected byte[] getObjectID()
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_OID_REVOCATION_VALUES);
        return result;
    }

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

    /**
     * Returns the DER encoding, either the cached copy or a freshly built tree. The caller
     * receives its own clone, separate from the copy cached in FValue.
     */
    protected byte[] getValue()
    {
        TSBInteger Size = new TSBInteger();
        byte[] result = new byte[0];
        int I = 0;
        byte[] Buf = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag ExpTag = null;
        TElASN1ConstrainedTag Seq = null;
        TElASN1SimpleTag STag = null;
        Buf = SBUtils.emptyArray();

        try {
            // When nothing changed since the last build or parse, a clone of the cached encoding
            // is returned and no tree is built.
            if (!FRecalculateValue) {
                result = SBUtils.cloneArray(FValue);
                return result;
            }
            Tag = TElASN1ConstrainedTag.createInstance();
            try {
                // Tag 48 is a constructed SEQUENCE, the outer wrapper holding the optional [0],
                // [1] and [2] parts.
                Tag.setTagId((byte) 48);

                // CRLs
                if (getCRLCount() > 0) {
                    // Tag 160 is context-specific constructed [0]; it wraps an inner SEQUENCE (48)
                    // that lists every CRL. The part is omitted entirely when there are no CRLs.
                    ExpTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
                    ExpTag.setTagId((byte) 160);
                    Seq = (TElASN1ConstrainedTag) (ExpTag.getField(ExpTag.addField(true)));
                    Seq.setTagId((byte) 48);

                    for (I = 0; I < getCRLCount(); I ++) {
                        STag = (TElASN1SimpleTag) (Seq.getField(Seq.addField(false)));
                        // With the header suppressed, the content set below is emitted as-is,
                        // because each CRL buffer is already a complete encoded element.
                        STag.setWriteHeader(false);
                        // Two-pass save. The first call, made with Size reset to 0, reports the
                        // required length into Size (say 1200), and the buffer is grown to that
                        // length. The second call fills it, and the second setLength trims it to
                        // the size actually written.
                        TSBInteger.assign(0).fpcDeepCopy(Size);
                        getCRL(I).saveToBuffer(Buf, Size);
                        byte[][] bufRef = new byte[][] { Buf };
                        SBUtils.setLength(bufRef, TSBInteger.assign(Size));
                        Buf = bufRef[0];
                        getCRL(I).saveToBuffer(Buf, Size);
                        bufRef = new byte[][] { Buf };
                        SBUtils.setLength(bufRef, TSBInteger.assign(Size));
                        Buf = bufRef[0];
                        STag.setContent(Buf);
                    }
                }

                // OCSP responses
                if (getOCSPResponseCount() > 0) {
                    ExpTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
                    // Tag 161 is [1], holding the OCSP responses in the same way as the CRLs.
                    ExpTag.setTagId((byte) 161);
                    Seq = (TElASN1ConstrainedTag) (ExpTag.getField(ExpTag.addField(true)));
                    Seq.setTagId((byte) 48);

                    for (I = 0; I < getOCSPResponseCount(); I ++) {
                        STag = (TElASN1SimpleTag) (Seq.getField(Seq.addField(false)));
                        STag.setWriteHeader(false);
                        TSBInteger.assign(0).fpcDeepCopy(Size);
                        // saveBasic from offset 0 supplies each response's encoded bytes, using
                        // the same measure-then-fill sequence as the CRL loop.
                        getOCSPResponse(I).saveBasic(Buf, 0, Size);
                        byte[][] bufRef = new byte[][] { Buf };
                        SBUtils.setLength(bufRef, TSBInteger.assign(Size));
                        Buf = bufRef[0];
                        getOCSPResponse(I).saveBasic(Buf, 0, Size);
                        bufRef = new byte[][] { Buf };
                        SBUtils.setLength(bufRef, TSBInteger.assign(Size));
                        Buf = bufRef[0];
                        STag.setContent(Buf);
                    }
                }

                // other values
                if ((FOtherRevType != null ? FOtherRevType.length : 0) > 0) {
                    ExpTag = (TElASN1ConstrainedTag) Tag.getField(Tag.addField(true));
                    ExpTag.setTagId((byte) 162);
                    Seq = (TElASN1ConstrainedTag) (ExpTag.getField(ExpTag.addField(true)));
                    Seq.setTagId((byte) 48);
                    STag = (TElASN1SimpleTag) (Seq.getField(Seq.addField(false)));
                    // Tag 6 is OBJECT IDENTIFIER, so FOtherRevType must hold only the OID content
                    // bytes, without a header.
                    STag.setTagId((byte) 6);
                    STag.setContent(FOtherRevType);
                    STag = (TElASN1SimpleTag) (Seq.getField(Seq.addField(false)));
                    STag.setWriteHeader(false);
                    STag.setContent(FOtherRevValues);
                }

                // The whole tree is serialized with the same measure, allocate, fill and trim
                // sequence used for each item.
                TSBInteger.assign(0).fpcDeepCopy(Size);
                Tag.saveToBuffer(result, Size);
                byte[][] resultRef = new byte[][] { result };
                SBUtils.setLength(resultRef, TSBInteger.assign(Size));
                result = resultRef[0];
                Tag.saveToBuffer(result, Size);
                resultRef = new byte[][] { result };
                SBUtils.setLength(resultRef, TSBInteger.assign(Size));
                result = resultRef[0];
            } finally {
                Object[] tagRef = new Object[] { Tag };
                SBUtils.freeAndNil(tagRef);
                Tag = (TElASN1ConstrainedTag) tagRef[0];
            }

            // The old cache is released and replaced by a clone of the result. FRecalculateValue
            // is not reset here, so it keeps whatever value it had before this call.
            byte[][] valueRef = new byte[][] { FValue };
            SBUtils.releaseArray(valueRef);
            FValue = valueRef[0];
            FValue = SBUtils.cloneArray(result);
        } finally {
            byte[][] bufRef = new byte[][] { Buf };
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        return result;
    }

    /**
     * Parses an encoding into the lists. Structural errors at the top level throw EElCMSError
     * 9219, but items that fail to load are silently dropped.
     */
    protected void setValue(byte[] value)
    {
        byte[] Buf = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag Seq = null;
        TElASN1ConstrainedTag Sub = null;
        int CurrIndex = 0;
        int I = 0;
        int Size = 0;
        int Index = 0;
        boolean Err = false;

        // Clearing first empties the lists and the other-type pair and sets the recalculation
        // flag, so leftovers from an earlier value cannot mix with the new one.
        clear();
        super.setValue(value);
        Buf = SBUtils.emptyArray();
        Tag = TElASN1ConstrainedTag.createInstance();
        try {
            if (!Tag.loadFromBuffer(value)) {
                throw new EElCMSError(9219, "Invalid revocation values");
            }
            // Exactly one top-level element is accepted, and it must be a constructed SEQUENCE;
            // trailing data or a different tag is rejected.
            if (Tag.getCount() != 1 || !Tag.getField(0).checkType((byte) 48, true)) {
                throw new EElCMSError(9219, "Invalid revocation values");
            }
            Seq = (TElASN1ConstrainedTag) Tag.getField(0);
            if (Seq.getCount() <= CurrIndex) {
                // incomplete structure: the value stays marked for recalculation
                return;
            } else {
                // CurrIndex advances only when the expected tag is found, so absent parts are
                // skipped. For example, with only [1] and [2] present, [1] is matched at index 0
                // and [2] at index 1.
                if (Seq.getField(CurrIndex).checkType((byte) 160, true)) {
                    Sub = (TElASN1ConstrainedTag) (Seq.getField(CurrIndex));
                    if (Sub.getCount() == 1 && Sub.getField(0).checkType((byte) 48, true)) {
                        Sub = (TElASN1ConstrainedTag)(Sub.getField(0));
                        for (I = 0; I < Sub.getCount(); I++) {
                            Size = 0;
                            byte[][] bufRef = new byte[][] { Buf };
                            int[] sizeRef = new int[] { Size };
                            // Serializing the child element again, header included, yields the
                            // complete CRL encoding that loadFromBuffer expects.
                            Sub.getField(I).saveToBuffer(bufRef, sizeRef);
                            Buf = bufRef[0];
                            Size = sizeRef[0];
                            bufRef = new byte[][] { Buf };
                            SBUtils.setLength(bufRef, Size);
                            Buf = bufRef[0];
                            bufRef = new byte[][] { Buf };
                            sizeRef = new int[] { Size };
                            Sub.getField(I).saveToBuffer(bufRef, sizeRef);
                            Buf = bufRef[0];
                            Size = sizeRef[0];
                            bufRef = new byte[][] { Buf };
                            SBUtils.setLength(bufRef, Size);
                            Buf = bufRef[0];
                            Index = addCRL();
                            try {
                                // A return of 0 counts as success. Any other code marks the
                                // freshly added CRL for removal, so the list keeps only CRLs that
                                // parsed.
                                if (getCRL(Index).loadFromBuffer(Buf) == 0) {
                                    Err = false;
                                } else {
                                    Err = true;
                                }
                            } catch (Exception e) {
                                // The shared handler decides whether the exception propagates. If
                                // it does not, the failure is treated like a non-zero result code.
                                if (SBUtils.defaultExceptionHandler(e)) {
                                    throw e;
                                }
                                Err = true;
                            }
                            if (Err) {
                                removeCRL(Index);
                            }
                        }
                    }
                    CurrIndex ++;
                }
                // Returning here, or at the later checks, skips the final reset of
                // FRecalculateValue. addCRL and clear left it true, so the next getValue rebuilds
                // the encoding from the parsed lists rather than reusing the input bytes.
                if (Seq.getCount() <= CurrIndex) {
                    return;
                } else {
                    if (Seq.getField(CurrIndex).checkType((byte) 161, true)) {
                        Sub = (TElASN1ConstrainedTag) (Seq.getField(CurrIndex));
                        if (Sub.getCount() == 1 && Sub.getField(0).checkType((byte) 48, true)) {
                            Sub = (TElASN1ConstrainedTag)(Sub.getField(0));
                            for (I = 0; I < Sub.getCount(); I++) {
                                Size = 0;
                                byte[][] bufRef = new byte[][] { Buf };
                                int[] sizeRef = new int[] { Size };
                                Sub.getField(I).saveToBuffer(bufRef, sizeRef);
                                Buf = bufRef[0];
                                Size = sizeRef[0];
                                bufRef = new byte[][] { Buf };
                                SBUtils.setLength(bufRef, Size);
                                Buf = bufRef[0];
                                bufRef = new byte[][] { Buf };
                                sizeRef = new int[] { Size };
                                Sub.getField(I).saveToBuffer(bufRef, sizeRef);
                                Buf = bufRef[0];
                                Size = sizeRef[0];
                                bufRef = new byte[][] { Buf };
                                SBUtils.setLength(bufRef, Size);
                                Buf = bufRef[0];
                                Index = addOCSPResponse();
                                try {
                                    // Load receives the full element bytes with offset 0 and the
                                    // measured Size. A thrown exception that the handler swallows
                                    // causes the added response to be removed.
                                    getOCSPResponse(Index).load(Buf, 0, Size);
                                } catch (Exception e) {
                                    if (SBUtils.defaultExceptionHandler(e)) {
                                        throw e;
                                    }
                                    removeOCSPResponse(Index);
                                }
                            }
                        }
                        CurrIndex ++;
                    }
                    if (Seq.getCount() <= CurrIndex) {
                        return;
                    } else {
                        if (Seq.getField(CurrIndex).checkType((byte) 162, true)) {
                            Sub = (TElASN1ConstrainedTag) (Seq.getField(CurrIndex));
                            if (Sub.getCount() == 1 && Sub.getField(0).checkType((byte) 48, true)) {
                                Sub = (TElASN1ConstrainedTag)(Sub.getField(0));
                                // The [2] sequence must hold exactly two elements, and the first
                                // must be an OID. Otherwise the pair is ignored and stays empty
                                // from clear().
                                if (Sub.getCount() == 2 && Sub.getField(0).checkType((byte) 6, false)) {
                                    FOtherRevType = ((TElASN1SimpleTag) Sub.getField(0)).getContent();
                                    Size = 0;
                                    byte[][] bufRef = new byte[][] { Buf };
                                    int[] sizeRef = new int[] { Size };
                                    Sub.getField(1).saveToBuffer(bufRef, sizeRef);
                                    Buf = bufRef[0];
                                    Size = sizeRef[0];
                                    bufRef = new byte[][] { Buf };
                                    SBUtils.setLength(bufRef, Size);
                                    Buf = bufRef[0];
                                    bufRef = new byte[][] { Buf };
                                    sizeRef = new int[] { Size };
                                    Sub.getField(1).saveToBuffer(bufRef, sizeRef);
                                    Buf = bufRef[0];
                                    Size = sizeRef[0];
                                    bufRef = new byte[][] { Buf };
                                    SBUtils.setLength(bufRef, Size);
                                    Buf = bufRef[0];
                                    // A clone is stored because Buf is released in the finally
                                    // block below.
                                    FOtherRevValues = SBUtils.cloneArray(Buf);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            Object[] tagRef = new Object[] { Tag };
            SBUtils.freeAndNil(tagRef);
            Tag = (TElASN1ConstrainedTag) tagRef[0];
            byte[][] bufRef = new byte[][] { Buf };
            SBUtils.releaseArray(bufRef);
            Buf = bufRef[0];
        }
        // Reached only when decoding ran through every check, making the input bytes held by
        // super.setValue the current cached encoding.
        FRecalculateValue = false;
    }

    /**
     * The argument is cloned so later changes by the caller do not affect the stored type, and the
     * flag forces a rebuild.
     */
    public final void setOtherRevType(byte[] value)
    {
        FOtherRevType = SBUtils.cloneArray(value);
        FRecalculateValue = true;
    }

    public final void setOtherRevValues(byte[] value)
    {
        FOtherRevValues = SBUtils.cloneArray(value);
        FRecalculateValue = true;
    }

    public final TElCertificateRevocationList getCRL(int index)
    {
        TElCertificateRevocationList result = null;
        result = (TElCertificateRevocationList) FCRLs.getItem(index);
        return result;
    }

    public final TElOCSPResponse getOCSPResponse(int index)
    {
        TElOCSPResponse result = null;
        result = (TElOCSPResponse) FOCSPResponses.getItem(index);
        return result;
    }

    /**
     * The lists are emptied through their clear methods before the list objects themselves are
     * freed, and only then are the byte arrays released and the base destroyed.
     */
    public void Destroy()
    {
        clearCRLs();
        clearOCSPResponses();

        Object[] crlRef = new Object[] { FCRLs };
        SBUtils.freeAndNil(crlRef);
        FCRLs = (ArrayList) crlRef[0];

        Object[] ocspRef = new Object[] { FOCSPResponses };
        SBUtils.freeAndNil(ocspRef);
        FOCSPResponses = (ArrayList) ocspRef[0];
        byte[][] revTypeRef = new byte[][] { FOtherRevType };
        byte[][] revValuesRef = new byte[][] { FOtherRevValues };
        SBUtils.releaseArrays(revTypeRef, revValuesRef);
        FOtherRevType = revTypeRef[0];
        FOtherRevValues = revValuesRef[0];
        super.Destroy();
    }

    /**
     * Appends an empty CRL and returns its index for the caller to fill through getCRL. setValue
     * relies on this to load each item in place.
     */
    public final int addCRL()
    {
        int result = 0;
        result = FCRLs.add(new TElCertificateRevocationList(null));
        FRecalculateValue = true;
        return result;
    }

    /**
     * Appends an empty OCSP response and returns its index, which setValue uses to load the
     * response and to remove it again on failure.
     */
    public final int addOCSPResponse()
    {
        int result = 0;
        result = FOCSPResponses.add(new TElOCSPResponse());
        FRecalculateValue = true;
        return result;
    }

    /**
     * The CRL is freed before removeAt, while getItem can still reach it. Higher indices then
     * shift down by one.
     */
    public final void removeCRL(int index)
    {
        ((TElCertificateRevocationList) FCRLs.getItem(index)).Free();
        FCRLs.removeAt(index);
        FRecalculateValue = true;
    }

    public final void removeOCSPResponse(int index)
    {
        FOCSPResponses.removeAt(index);
        FRecalculateValue = true;
    }

    public final void clearCRLs()
    {
        int I = 0;

        for (I = 1; I <= FCRLs.getCount(); I++) {
            ((TElCertificateRevocationList) FCRLs.getItem(I - 1)).Free();
        }

        ((java.util.ArrayList)FCRLs).clear();
        FRecalculateValue = true;
    }

    public final void clearOCSPResponses()
    {
        ((java.util.ArrayList)FOCSPResponses).clear();
        FRecalculateValue = true;
    }

    /**
     * Leaves every part empty and the flag set, so the next getValue encodes an empty SEQUENCE.
     */
    public final void clear()
    {
        clearCRLs();
        clearOCSPResponses();
        FOtherRevType = SBUtils.emptyArray();
        FOtherRevValues = SBUtils.emptyArray();
        FRecalculateValue = true;
    }

    /**
     * Returns the stored array itself rather than a copy. Changing its contents does not set
     * FRecalculateValue.
     */
    public byte[] getOtherRevType()
    {
        return this.FOtherRevType;
    }

    public byte[] getOtherRevValues()
    {
        return this.FOtherRevValues;
    }
}
