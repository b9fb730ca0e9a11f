/*
 * Holds the three hash lists of an ATSHashIndex attribute (certificate, revocation-info and
 * attribute hashes) and tests whether a given certificate, CRL or OCSP response appears in them.
 * load parses the encoded attribute, sets FHashAlgorithm either from an embedded algorithm
 * identifier or to a fixed default, and fills the lists through readHashes with TElCMSHash
 * entries. The three Present methods serialize their object, hash it with FHashAlgorithm and
 * search the matching list for an equal value. Call load before these checks: until then every
 * list is empty and each check returns false. clear frees the entries, and Destroy calls it before
 * releasing the lists.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElATSHashIndexProcessor extends TObject {
    /**
     * Hash algorithm used both to read the stored hashes and to hash candidates in the Present
     * methods; load overwrites the constructor value in every successful path.
     */
    protected int FHashAlgorithm;
    /**
     * Each of the three lists owns its TElCMSHash entries; clear frees them, so callers must not
     * keep the entry objects after clear or Destroy.
     */
    protected ArrayList FCertHashes;
    protected ArrayList FRevInfoHashes;
    protected ArrayList FAttrHashes;

    /**
     * Returns the stored array reference itself, not a copy, so changing the returned bytes
     * changes the stored hash; an out-of-range Index is passed straight to the list.
     */
    protected final byte[] getCertHash(int Index) {
        byte[] result = new byte[0];
        result = ((TElCMSHash)FCertHashes.getItem(Index)).FHashValue;
        return result;
    }

    public final int getCertHashesCount() {
        int result = 0;
        result = FCertHashes.getCount();
        return result;
    }

    protected final byte[] getRevInfoHash(int Index) {
        byte[] result = new byte[0];
        result = ((TElCMSHash)FRevInfoHashes.getItem(Index)).FHashValue;
        return result;
    }

    public final int getRevInfoHashesCount() {
        int result = 0;
        result = FRevInfoHashes.getCount();
        return result;
    }

    protected final byte[] getAttributeHash(int Index) {
        byte[] result = new byte[0];
        result = ((TElCMSHash)FAttrHashes.getItem(Index)).FHashValue;
        return result;
    }

    public final int getAttributeHashesCount() {
        int result = 0;
        result = FAttrHashes.getCount();
        return result;
    }

    /**
     * The three lists are created empty here and stay allocated until Destroy, which is why the
     * accessors and checks never test them for null.
     */
    public TElATSHashIndexProcessor() {
        super();
        FHashAlgorithm = 32767;
        FCertHashes = new ArrayList();
        FRevInfoHashes = new ArrayList();
        FAttrHashes = new ArrayList();
    }

    /**
     * The Object[] holders exist because freeAndNil takes its target by reference through a
     * one-element array; after each call the field is read back, leaving it null.
     */
    public void Destroy() {
        Object[] argCertHashes = new Object[1];
        Object[] argRevInfoHashes = new Object[1];
        Object[] argAttrHashes = new Object[1];
        // clear must come first, while the lists still exist, so that each TElCMSHash entry is
        // freed before its list is released.
        clear();
        argCertHashes[0] = FCertHashes;
        SBUtils.freeAndNil(argCertHashes);
        FCertHashes = (ArrayList)argCertHashes[0];
        argRevInfoHashes[0] = FRevInfoHashes;
        SBUtils.freeAndNil(argRevInfoHashes);
        FRevInfoHashes = (ArrayList)argRevInfoHashes[0];
        argAttrHashes[0] = FAttrHashes;
        SBUtils.freeAndNil(argAttrHashes);
        FAttrHashes = (ArrayList)argAttrHashes[0];
        super.Destroy();
    }

    /**
     * Frees every entry in each list, then empties the list; the lists themselves stay usable for
     * a later load.
     */
    public final void clear() {
        int i = 0;
        int Stop1 = 0;
        Stop1 = FCertHashes.getCount() - 1;
        i = 0;
        // Pascal-style loop: i is stepped back to -1 so the first pass of the do-while lands on 0
        // and the last on Stop1. With 3 entries Stop1 is 2 and i takes 0, 1, 2; with none Stop1 is
        // -1 and the body is skipped.
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                ((TElCMSHash)FCertHashes.getItem(i)).Free();
            }
            while (!(Stop1 <= i));
        }
        FCertHashes.clear();
        Stop1 = FRevInfoHashes.getCount() - 1;
        i = 0;
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                ((TElCMSHash)FRevInfoHashes.getItem(i)).Free();
            }
            while (!(Stop1 <= i));
        }
        FRevInfoHashes.clear();
        Stop1 = FAttrHashes.getCount() - 1;
        i = 0;
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                ((TElCMSHash)FAttrHashes.getItem(i)).Free();
            }
            while (!(Stop1 <= i));
        }
        FAttrHashes.clear();
    }

    /**
     * Parses the DER bytes Buffer[StartIndex .. StartIndex+Count-1]; any structural mismatch
     * throws EElCMSError 9241. Entries are appended to the current lists without calling clear, so
     * call clear first when reloading.
     */
    public final void load(byte[] Buffer, int StartIndex, int Count) {
        byte[] HashAlgOID = new byte[0];
        byte[] HashAlgParams = new byte[0];
        TElASN1ConstrainedTag Tag = null;
        TElASN1ConstrainedTag Root = null;
        TElASN1CustomTag field = null;
        int CurrIndex = 0;
        byte[][] argHashAlgOID = new byte[1][];
        byte[][] argHashAlgParams = new byte[1][];
        Object[] argTag = new Object[1];
        Tag = new TElASN1ConstrainedTag();
        try {
            // loadFromBuffer fills Tag as a container, and the attribute value must be its only
            // child, a SEQUENCE (tag 0x30), checked next.
            if (!Tag.loadFromBuffer(Buffer, StartIndex, Count)) {
                throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
            }
            if ((Tag.getCount() != 1) || !((TElASN1CustomTag)Tag.getField(0)).checkType((byte)(0x30), true)) {
                throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
            }
            Root = (TElASN1ConstrainedTag)Tag.getField(0);
            // Four sequences: hash algorithm identifier plus the three hash lists;
            // three sequences: hash lists only, with the default algorithm
            if ((((Root.getCount() == 4) && ((TElASN1CustomTag)Root.getField(0)).checkType((byte)(0x30), true)) && ((TElASN1CustomTag)Root.getField(1)).checkType((byte)(0x30), true)) && ((TElASN1CustomTag)Root.getField(2)).checkType((byte)(0x30), true)) {
                // Reached only when the first three children are SEQUENCEs and there are four; the
                // fourth must also be a SEQUENCE or the attribute is rejected.
                if (((TElASN1CustomTag)Root.getField(3)).checkType((byte)(0x30), true)) {
                    CurrIndex = 1;
                    field = Root.getField(0);
                    argHashAlgOID[0] = HashAlgOID;
                    argHashAlgParams[0] = HashAlgParams;
                    // The first SEQUENCE is an AlgorithmIdentifier; a nonzero result from
                    // processAlgorithmIdentifier means it could not be read. The parameters are
                    // read but not used further.
                    if (SBPKCS7Utils.processAlgorithmIdentifier(field, argHashAlgOID, argHashAlgParams, false) != 0) {
                        throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
                    } else {
                        HashAlgOID = argHashAlgOID[0];
                        HashAlgParams = argHashAlgParams[0];
                        // The OID is mapped to an algorithm constant; the hash lists then start at
                        // child 1, which is why CurrIndex is 1.
                        FHashAlgorithm = SBConstants.getHashAlgorithmByOID(HashAlgOID);
                    }

                } else {
                    throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
                }
            } else if ((((Root.getCount() == 3) && ((TElASN1CustomTag)Root.getField(0)).checkType((byte)(0x30), true)) && ((TElASN1CustomTag)Root.getField(1)).checkType((byte)(0x30), true)) && ((TElASN1CustomTag)Root.getField(2)).checkType((byte)(0x30), true)) {
                // With no algorithm identifier the lists start at child 0.
                CurrIndex = 0;
                FHashAlgorithm = 28932;
            } else {
                throw new EElCMSError(9241, "Invalid ATSHashIndex attribute");
            }

            // The three lists always come in the fixed order certificates, revocation info,
            // attributes, starting at CurrIndex.
            readHashes((TElASN1ConstrainedTag)Root.getField(CurrIndex), FCertHashes);
            readHashes((TElASN1ConstrainedTag)Root.getField(CurrIndex + 1), FRevInfoHashes);
            readHashes((TElASN1ConstrainedTag)Root.getField(CurrIndex + 2), FAttrHashes);
        }
        finally
        {
            // Runs on success and on every thrown error, so the parsed tag tree is always
            // released.
            argTag[0] = Tag;
            SBUtils.freeAndNil(argTag);
            Tag = (TElASN1ConstrainedTag)argTag[0];
        }

    }

    /**
     * Appends one TElCMSHash to List for each OCTET STRING (tag 0x04) child of Seq; children with
     * any other tag are skipped without error, so an empty or mixed sequence is accepted.
     */
    public static final void readHashes(TElASN1ConstrainedTag Seq, ArrayList List) {
        int i = 0;
        int Stop1 = 0;
        TElCMSHash Hash = null;
        Stop1 = Seq.getCount() - 1;
        i = 0;
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                if (((TElASN1CustomTag)Seq.getField(i)).checkType((byte)(0x04), false)) {
                    Hash = new TElCMSHash();
                    // The content is cloned so the entry does not share the tag's buffer, which
                    // load frees once parsing ends.
                    Hash.FHashValue = SBUtils.cloneArray(((TElASN1SimpleTag)Seq.getField(i)).getContent());
                    List.add(Hash);
                }

            }
            while (!(Stop1 <= i));
        }
    }

    /**
     * Returns true as soon as the hash of the certificate's saved encoding equals any stored
     * certificate hash; a certificate whose encoding differs in any byte is not found.
     */
    public final boolean certPresent(TElX509Certificate Cert) {
        byte[] Buf = new byte[0];
        byte[] Hash = new byte[0];
        boolean result = false;
        TElHashFunction HF = null;
        int Size = 0;
        int i = 0;
        int Stop1 = 0;
        result = false;
        Size = 0;
        byte[][] argBuf = new byte[1][];
        int[] argSize = new int[1];
        Object[] argHF = new Object[1];
        argBuf[0] = Buf;
        argSize[0] = Size;
        // Two-pass save: called with an empty buffer and Size 0, this reports the needed length in
        // Size; the buffer is then sized and the second call fills it.
        Cert.saveToBuffer(argBuf, argSize);
        Buf = argBuf[0];
        Size = argSize[0];
        argBuf[0] = Buf;
        SBUtils.setLength(argBuf, Size);
        Buf = argBuf[0];
        argBuf[0] = Buf;
        argSize[0] = Size;
        Cert.saveToBuffer(argBuf, argSize);
        Buf = argBuf[0];
        Size = argSize[0];
        // A null crypto provider is passed, and the algorithm is whatever load set, so a hash made
        // with another algorithm can never match.
        HF = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
        try {
            HF.update(Buf, 0, Size);
            Hash = HF.finish();
        }
        finally
        {
            argHF[0] = HF;
            SBUtils.freeAndNil(argHF);
            HF = (TElHashFunction)argHF[0];
        }

        // The serialized certificate is released right after hashing; only Hash is needed for the
        // comparison.
        argBuf[0] = Buf;
        SBUtils.releaseArray(argBuf);
        Buf = argBuf[0];
        Stop1 = getCertHashesCount() - 1;
        i = 0;
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                // compareMem compares the stored bytes with the computed hash; the loop breaks on
                // the first match, so duplicate entries do not change the result.
                if (SBUtils.compareMem(getCertHashes(i), Hash)) {
                    result = true;
                    break;
                }

            }
            while (!(Stop1 <= i));
        }

        // Hash is released on both outcomes before returning.
        argBuf[0] = Hash;
        SBUtils.releaseArray(argBuf);
        Hash = argBuf[0];
        return result;
    }

    /**
     * Same flow as certPresent but with the CRL's saved encoding, searched in the revocation-info
     * list.
     */
    public final boolean crlPresent(TElCertificateRevocationList Crl) {
        byte[] Buf = new byte[0];
        byte[] Hash = new byte[0];
        boolean result = false;
        TElHashFunction HF = null;
        int Size = 0;
        int i = 0;
        int Stop1 = 0;
        result = false;
        Size = 0;
        int[] argSize = new int[1];
        byte[][] argBuf = new byte[1][];
        Object[] argHF = new Object[1];
        argSize[0] = Size;
        // Size starts at 0 so this first save only reports the length used to size Buf for the
        // next save.
        Crl.saveToBuffer(Buf, argSize);
        Size = argSize[0];
        argBuf[0] = Buf;
        SBUtils.setLength(argBuf, Size);
        Buf = argBuf[0];
        argSize[0] = Size;
        Crl.saveToBuffer(Buf, argSize);
        Size = argSize[0];
        HF = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
        try {
            HF.update(Buf, 0, Size);
            Hash = HF.finish();
        }
        finally
        {
            argHF[0] = HF;
            SBUtils.freeAndNil(argHF);
            HF = (TElHashFunction)argHF[0];
        }

        argBuf[0] = Buf;
        SBUtils.releaseArray(argBuf);
        Buf = argBuf[0];
        // CRLs and OCSP responses share this revocation-info list, so either kind of hash can
        // match here.
        Stop1 = getRevInfoHashesCount() - 1;
        i = 0;
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                if (SBUtils.compareMem(getRevInfoHashes(i), Hash)) {
                    result = true;
                    break;
                }

            }
            while (!(Stop1 <= i));
        }

        argBuf[0] = Hash;
        SBUtils.releaseArray(argBuf);
        Hash = argBuf[0];
        return result;
    }

    /**
     * The hash is taken not over the bare response but over a [1] tagged wrapper holding the OCSP
     * response OID and the response bytes, which is the form compared with the revocation-info
     * hashes.
     */
    public final boolean ocspResponsePresent(TElOCSPResponse OcspResponse) {
        TSBInteger CSize = new TSBInteger();
        byte[] CBuf = new byte[0];
        byte[] Hash = new byte[0];
        boolean result = false;
        TElASN1ConstrainedTag CTag = null;
        TElASN1SimpleTag STag = null;
        TElASN1SimpleTag SCntTag = null;
        TElHashFunction HF = null;
        int i = 0;
        int Stop1 = 0;
        result = false;
        byte[][] argCBuf = new byte[1][];
        Object[] argCTag = new Object[1];
        Object[] argHF = new Object[1];
        CTag = new TElASN1ConstrainedTag();
        try {
            // 0xA1 is the DER context-specific constructed tag [1] that wraps both child fields.
            CTag.setTagId((byte)(0xA1));
            STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
            STag.setTagId((byte)(0x06));
            // First child: an OBJECT IDENTIFIER (tag 0x06) carrying the OCSP response OID.
            STag.setContent(TByteArrayConst.assign(SBOCSPCommon.SB_OID_OCSP_RESPONSE));
            SCntTag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
            // With its header turned off, the second child writes its content as-is, so the
            // response's own encoding appears verbatim inside the wrapper.
            SCntTag.setWriteHeader(false);
            // CSize is reset to 0 before the sizing call, same two-pass pattern as certPresent.
            TSBInteger.assign(0).fpcDeepCopy(CSize);
            OcspResponse.save(CBuf, 0, CSize);
            argCBuf[0] = CBuf;
            SBUtils.setLength(argCBuf, TSBInteger.assign(CSize));
            CBuf = argCBuf[0];
            OcspResponse.save(CBuf, 0, CSize);
            argCBuf[0] = CBuf;
            // Second resize trims CBuf to the length reported by the filling call.
            SBUtils.setLength(argCBuf, TSBInteger.assign(CSize));
            CBuf = argCBuf[0];
            SCntTag.setContent(CBuf);
            argCBuf[0] = CBuf;
            SBUtils.releaseArray(argCBuf);
            CBuf = argCBuf[0];
            // The response copy is released and CSize reset so the same buffer variable can now
            // size and hold the whole wrapper encoding.
            TSBInteger.assign(0).fpcDeepCopy(CSize);
            CTag.saveToBuffer(CBuf, CSize);
            argCBuf[0] = CBuf;
            SBUtils.setLength(argCBuf, TSBInteger.assign(CSize));
            CBuf = argCBuf[0];
            CTag.saveToBuffer(CBuf, CSize);
            // After this trim CBuf holds exactly CSize bytes of the wrapper, which is what gets
            // hashed below.
            argCBuf[0] = CBuf;
            SBUtils.setLength(argCBuf, TSBInteger.assign(CSize));
            CBuf = argCBuf[0];
        }
        finally
        {
            argCTag[0] = CTag;
            SBUtils.freeAndNil(argCTag);
            CTag = (TElASN1ConstrainedTag)argCTag[0];
        }

        // Hashing happens after CTag is freed, since only CBuf and CSize are needed now.
        HF = new TElHashFunction(FHashAlgorithm, (TElCustomCryptoProvider)null);
        try {
            HF.update(CBuf, 0, TSBInteger.assign(CSize));
            Hash = HF.finish();
        }
        finally
        {
            argHF[0] = HF;
            SBUtils.freeAndNil(argHF);
            HF = (TElHashFunction)argHF[0];
        }

        argCBuf[0] = CBuf;
        SBUtils.releaseArray(argCBuf);
        CBuf = argCBuf[0];
        // Searched in the same revocation-info list as crlPresent, stopping at the first equal
        // hash.
        Stop1 = getRevInfoHashesCount() - 1;
        i = 0;
        if (Stop1 >= i) {
            i -= 1;
            do {
                i += 1;
                if (SBUtils.compareMem(getRevInfoHashes(i), Hash)) {
                    result = true;
                    break;
                }

            }
            while (!(Stop1 <= i));
        }

        argCBuf[0] = Hash;
        SBUtils.releaseArray(argCBuf);
        Hash = argCBuf[0];
        return result;
    }

    /**
     * Public accessor over getCertHash; the same shared-array and index rules apply.
     */
    public final byte[] getCertHashes(int Index) {
        byte[] result = new byte[0];
        result = getCertHash(Index);
        return result;
    }

    public final byte[] getRevInfoHashes(int Index) {
        byte[] result = new byte[0];
        result = getRevInfoHash(Index);
        return result;
    }

    public final byte[] getAttributeHashes(int Index) {
        byte[] result = new byte[0];
        result = getAttributeHash(Index);
        return result;
    }

    /**
     * Before any load this returns the constructor value; afterwards it reflects either the
     * embedded identifier or the default set in load.
     */
    public int getHashAlgorithm() {
        int result = 0;
        result = FHashAlgorithm;
        return result;
    }

}
