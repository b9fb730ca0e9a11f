/*
 * Holds an RSA public key as modulus and exponent bytes for the domain-key classes, and converts
 * it to and from base64 text. load decodes the base64, checks a DER structure (an outer SEQUENCE
 * holding an algorithm SEQUENCE with the rsaEncryption OID and a BIT STRING), parses the BIT
 * STRING body as a SEQUENCE of two INTEGERs and stores them; save builds the same structure in
 * reverse and base64-encodes it. generate fills the fields from a fresh key pair and returns the
 * private key bytes to the caller. The inherited FAvailable and FRevoked flags link the methods:
 * load and generate set them, and save reads them to decide what to write. An empty text string
 * stands for a revoked key in both directions.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRSA;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TSBMathProgressFunc;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * Keeps the public RSA components as plain byte arrays; the availability and revocation flags and
 * the key type live in the base class.
 */
public class TElDKRSAPublicKey
    extends TElDKPublicKey
{
/**
 * Public exponent bytes; empty until load or generate fills them, and emptied again by clear.
 */
protected byte[] FExponent;

/**
 * Modulus bytes; load fills them with the full DER INTEGER content.
 */
protected byte[] FModulus;

public  TElDKRSAPublicKey()
{
    super();
    // Marks this key with type 0; the field belongs to the base class.
    super.FKeyType = 0;
    // Both arrays start empty rather than null, so length checks and copies elsewhere see zero
    // bytes.
    FExponent = SBUtils.emptyArray();
    FModulus = SBUtils.emptyArray();
}

@Override
public void assign(TElDKPublicKey Source)
{
    // A source of another key type goes to the base class alone, so this key's modulus and
    // exponent are left as they were.
    if (!(Source instanceof TElDKRSAPublicKey)) 
        super.assign(Source);
    else
    {
        // Clearing first drops this key's old arrays before the source's components are taken in;
        // base-class state is assigned last, after the RSA fields.
        this.clear();
        this.FModulus = SBStrUtils.sbCopy(((TElDKRSAPublicKey)Source).FModulus);
        this.FExponent = SBStrUtils.sbCopy(((TElDKRSAPublicKey)Source).FExponent);
        super.assign(Source);
    }
}

@Override
public void clear()
{
    {
        // Each array is wrapped in a one-element array so releaseArray can replace it, and the
        // result is read back into the field; the same holder pattern passes arrays and sizes by
        // reference throughout this class.
        byte[][] Ref0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref0, 0);
        Ref0[0] = this.FModulus;
        SBUtils.releaseArray(Ref0);
        this.FModulus = Ref0[0];
    }
    {
        byte[][] Ref1 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref1, 0);
        Ref1[0] = this.FExponent;
        SBUtils.releaseArray(Ref1);
        this.FExponent = Ref1[0];
    }
    super.clear();
}

@Override
public TElDKPublicKey clone_2()
{
    TElDKPublicKey result = null;
    // A fresh RSA key is filled through assign, so the RSA branch there copies the modulus and
    // exponent.
    result = new TElDKRSAPublicKey();
    result.assign(this);
    return result;
}

/**
 * Generates a key pair of Bits bits, keeps the public modulus and exponent in this object, and
 * returns the private key bytes produced by SBRSA.generate. The private exponent buffer is scratch
 * space only. Throws EElDomainKeysError if generation fails, after emptying every buffer.
 */
public final byte[] generate(int Bits)
{
    byte[] result = new byte[0];
    byte[] PvtExp = new byte[0];
    int ModulusSize = 0;
    int ExponentSize = 0;
    int PvtExpSize = 0;
    int PvtKeySize = 0;
    // Old components are released before sizes are requested, so nothing from a previous key is
    // mixed with the new one.
    this.clear();
    ExponentSize = 0;
    ModulusSize = ExponentSize;
    PvtExpSize = ModulusSize;
    PvtKeySize = ExponentSize;
    // First call with zero sizes only reports the required buffer sizes
    {
        byte[][] Mod0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Mod0, 0);
        byte[][] Exp0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Exp0, 0);
        byte[][] Pvt0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Pvt0, 0);
        byte[][] Res0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Res0, 0);
        Mod0[0] = this.FModulus;
        int[] ModSize0 = new int[1];
        ModSize0[0] = ModulusSize;
        Exp0[0] = this.FExponent;
        int[] ExpSize0 = new int[1];
        ExpSize0[0] = ExponentSize;
        Pvt0[0] = PvtExp;
        int[] PvtSize0 = new int[1];
        PvtSize0[0] = PvtExpSize;
        Res0[0] = result;
        int[] ResSize0 = new int[1];
        ResSize0[0] = PvtKeySize;
        // The boolean result of this sizing call is ignored; only the four sizes written back
        // through the one-element holders are used.
        SBRSA.generate(Bits, Mod0, ModSize0, Exp0, ExpSize0, Pvt0, PvtSize0, Res0, ResSize0, new TSBMathProgressFunc(), null);
        this.FModulus = Mod0[0];
        ModulusSize = ModSize0[0];
        this.FExponent = Exp0[0];
        ExponentSize = ExpSize0[0];
        PvtExp = Pvt0[0];
        PvtExpSize = PvtSize0[0];
        result = Res0[0];
        PvtKeySize = ResSize0[0];
    }
    {
        // Each buffer is grown to the size just reported so the second call has room to write
        // into.
        byte[][] Ref2 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref2, 0);
        Ref2[0] = this.FModulus;
        SBUtils.setLength(Ref2, ModulusSize);
        this.FModulus = Ref2[0];
    }
    {
        byte[][] Ref3 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref3, 0);
        Ref3[0] = this.FExponent;
        SBUtils.setLength(Ref3, ExponentSize);
        this.FExponent = Ref3[0];
    }
    {
        byte[][] Ref4 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref4, 0);
        Ref4[0] = PvtExp;
        SBUtils.setLength(Ref4, PvtExpSize);
        PvtExp = Ref4[0];
    }
    {
        byte[][] Ref5 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref5, 0);
        Ref5[0] = result;
        SBUtils.setLength(Ref5, PvtKeySize);
        result = Ref5[0];
    }
    {
        byte[][] Mod1 = new byte[1][];
        system.fpc_initialize_array_dynarr(Mod1, 0);
        byte[][] Exp1 = new byte[1][];
        system.fpc_initialize_array_dynarr(Exp1, 0);
        byte[][] Pvt1 = new byte[1][];
        system.fpc_initialize_array_dynarr(Pvt1, 0);
        byte[][] Res1 = new byte[1][];
        system.fpc_initialize_array_dynarr(Res1, 0);
        Mod1[0] = this.FModulus;
        int[] ModSize1 = new int[1];
        ModSize1[0] = ModulusSize;
        Exp1[0] = this.FExponent;
        int[] ExpSize1 = new int[1];
        ExpSize1[0] = ExponentSize;
        Pvt1[0] = PvtExp;
        int[] PvtSize1 = new int[1];
        PvtSize1[0] = PvtExpSize;
        Res1[0] = result;
        int[] ResSize1 = new int[1];
        ResSize1[0] = PvtKeySize;
        // The same call with sized buffers now produces the key and writes the actual lengths back
        // into the size holders.
        boolean Res = SBRSA.generate(Bits, Mod1, ModSize1, Exp1, ExpSize1, Pvt1, PvtSize1, Res1, ResSize1, new TSBMathProgressFunc(), null);
        this.FModulus = Mod1[0];
        ModulusSize = ModSize1[0];
        this.FExponent = Exp1[0];
        ExponentSize = ExpSize1[0];
        PvtExp = Pvt1[0];
        PvtExpSize = PvtSize1[0];
        result = Res1[0];
        PvtKeySize = ResSize1[0];
        // On failure every buffer, including the one that would be returned, is released before
        // throwing, so no partial key material stays in the fields.
        if (!Res)
        {
            {
                byte[][] Ref6 = new byte[1][];
                system.fpc_initialize_array_dynarr(Ref6, 0);
                Ref6[0] = this.FModulus;
                SBUtils.releaseArray(Ref6);
                this.FModulus = Ref6[0];
            }
            {
                byte[][] Ref7 = new byte[1][];
                system.fpc_initialize_array_dynarr(Ref7, 0);
                Ref7[0] = this.FExponent;
                SBUtils.releaseArray(Ref7);
                this.FExponent = Ref7[0];
            }
            {
                byte[][] Ref8 = new byte[1][];
                system.fpc_initialize_array_dynarr(Ref8, 0);
                Ref8[0] = PvtExp;
                SBUtils.releaseArray(Ref8);
                PvtExp = Ref8[0];
            }
            {
                byte[][] Ref9 = new byte[1][];
                system.fpc_initialize_array_dynarr(Ref9, 0);
                Ref9[0] = result;
                SBUtils.releaseArray(Ref9);
                result = Ref9[0];
            }
            throw new EElDomainKeysError("Cannot generate DNS key");
        }
    }
    {
        // Trimming to the lengths written by the second call drops any spare room left over from
        // the sizes reported by the first call.
        byte[][] Ref10 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref10, 0);
        Ref10[0] = this.FModulus;
        SBUtils.setLength(Ref10, ModulusSize);
        this.FModulus = Ref10[0];
    }
    {
        byte[][] Ref11 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref11, 0);
        Ref11[0] = this.FExponent;
        SBUtils.setLength(Ref11, ExponentSize);
        this.FExponent = Ref11[0];
    }
    {
        byte[][] Ref12 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref12, 0);
        Ref12[0] = result;
        SBUtils.setLength(Ref12, PvtKeySize);
        result = Ref12[0];
    }
    {
        // The private exponent is not kept; only the public parts stay in this object, and the
        // private key goes back to the caller.
        byte[][] Ref13 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref13, 0);
        Ref13[0] = PvtExp;
        SBUtils.releaseArray(Ref13);
        PvtExp = Ref13[0];
    }
    // A generated key counts as available and not revoked, so save will encode it.
    super.FAvailable = true;
    super.FRevoked = false;
    return result;
}

/**
 * Parses base64 text holding a DER SubjectPublicKeyInfo-shaped structure into the modulus and
 * exponent and returns true on success. A null or empty string is accepted as a revoked key. Any
 * mismatch with the expected shape returns false.
 */
@Override
public boolean load(String Data)
{
    byte[] S = new byte[0];
    byte[] DataBuf = new byte[0];
    byte[] KeyBuf = new byte[0];
    boolean result = false;
    int Size = 0;
    int Dummy = 0;
    TElASN1ConstrainedTag ASN = null;
    TElASN1ConstrainedTag Tag = null;
    TElASN1CustomTag T = null;
    TElASN1CustomTag T1 = null;
    int ModulusSize = 0;
    int ExponentSize = 0;
    // Fields are set only on the success path below, so every false result leaves the components
    // empty from this clear.
    this.clear();
    S = SBUtils.emptyArray();
    // Null and empty strings both skip parsing and take the revoked branch at the end.
    if ((Data == null ? 0 : Data.length()) != 0)
    {
        result = false;
    // DataBuf holds the base64 characters exactly as given.
    DataBuf = SBUtils.bytesOfString(Data);
    Size = DataBuf != null ? DataBuf.length : 0;
    {
        // KeyBuf is sized to the text length because base64 never decodes to more bytes than its
        // input; for example, 8 characters give at most 6 bytes.
        byte[][] Ref14 = new byte[1][];
        system.fpc_initialize_array_dynarr(Ref14, 0);
        Ref14[0] = KeyBuf;
        SBUtils.setLength(Ref14, Size);
        KeyBuf = Ref14[0];
    }
    {
        byte[][] Buf0 = new byte[1][];
        system.fpc_initialize_array_dynarr(Buf0, 0);
        Buf0[0] = KeyBuf;
        int[] Size0 = new int[1];
        Size0[0] = Size;
        // The decoder writes the decoded length back into Size; processing continues only when it
        // returns zero.
        Dummy = SBEncoding.base64Decode(DataBuf, Buf0, Size0);
        KeyBuf = Buf0[0];
        Size = Size0[0];
    }
    if (Dummy == 0)
    {
        {
            // The text bytes are no longer needed once decoding has succeeded, and KeyBuf is
            // trimmed to the decoded length.
            byte[][] Ref15 = new byte[1][];
            system.fpc_initialize_array_dynarr(Ref15, 0);
            Ref15[0] = DataBuf;
            SBUtils.releaseArray(Ref15);
            DataBuf = Ref15[0];
        }
        {
            byte[][] Ref16 = new byte[1][];
            system.fpc_initialize_array_dynarr(Ref16, 0);
            Ref16[0] = KeyBuf;
            SBUtils.setLength(Ref16, Size);
            KeyBuf = Ref16[0];
        }
        // Text that decodes to no bytes returns false.
        if (Size != 0)
        {
            // ASN is freed in the finally block on every path, including an exception from the
            // parser.
            ASN = TElASN1ConstrainedTag.createInstance();
            try 
            {
                if (ASN.loadFromBuffer(KeyBuf))
                {
                    {
                        byte[][] Ref17 = new byte[1][];
                        system.fpc_initialize_array_dynarr(Ref17, 0);
                        Ref17[0] = KeyBuf;
                        SBUtils.releaseArray(Ref17);
                        KeyBuf = Ref17[0];
                    }
                    // The top level must hold exactly one element, a constructed SEQUENCE (tag
                    // 48), with exactly two children: the algorithm SEQUENCE and the key BIT
                    // STRING.
                    if (ASN.getCount() == 1)
                    {
                        T = ASN.getField(0);
                        if ((T.getTagId() & 0xFF) == 48 && T.getIsConstrained())
                        {
                            Tag = (TElASN1ConstrainedTag)T;
                            if (Tag.getCount() == 2)
                            {
                                T = Tag.getField(0);
                                if ((T.getTagId() & 0xFF) == 48 && T.getIsConstrained())
                                {
                                    // Algorithm identifier: OID followed by parameters
                                    if (((TElASN1ConstrainedTag)T).getCount() == 2)
                                    {
                                        T = ((TElASN1ConstrainedTag)T).getField(0);
                                        // The first algorithm element must be an OBJECT IDENTIFIER
                                        // (tag 6) whose content equals SB_OID_RSAENCRYPTION; the
                                        // second element is counted but its content is not
                                        // examined.
                                        if (((int)T.getTagId() & 0xFF) == 6 && SBUtils.compareContent(((TElASN1SimpleTag)T).getContent(), TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION)))
                                        {
                                            T = Tag.getField(1);
                                            // Tag 3 is a BIT STRING, whose content starts with a
                                            // count of unused bits.
                                            if ((T.getTagId() & 0xFF) == 3)
                                            {
                                                S = ((TElASN1SimpleTag)T).getContent();
                                                // At least two bytes are required: the unused-bits
                                                // byte plus at least one byte of key data.
                                                if ((S != null ? S.length : 0) >= 2)
                                                {
                                                    // ASN is reused for the inner key structure, so the
                                                    // outer tree is cleared before the second parse.
                                                    ASN.clear();
                                                    // Only a zero unused-bits count is accepted; the
                                                    // bytes from offset 1 onward are parsed as the inner
                                                    // DER.
                                                    if ((S[0] & 0xFF) == 0)
                                                    {
                                                        if (ASN.loadFromBuffer(S, 1, (S != null ? S.length : 0) - 1))
                                                        {
                                                            // The inner parse must give one SEQUENCE holding
                                                            // exactly two INTEGERs (tag 2): the modulus first,
                                                            // then the exponent.
                                                            if (ASN.getIsConstrained() && ASN.getCount() == 1)
                                                            {
                                                                T = ASN.getField(0);
                                                                if (T.getIsConstrained() && (T.getTagId() & 0xFF) == 48)
                                                                {
                                                                    Tag = (TElASN1ConstrainedTag)T;
                                                                    if (Tag.getCount() == 2)
                                                                    {
                                                                        T = Tag.getField(0);
                                                                        T1 = Tag.getField(1);
                                                                        if ((T.getTagId() & 0xFF) == 2 && (T1.getTagId() & 0xFF) == 2)
                                                                        {
                                                                            S = ((TElASN1SimpleTag)T).getContent();
                                                                            // An empty modulus INTEGER leaves the field as the
                                                                            // empty array from clear rather than failing the
                                                                            // load.
                                                                            ModulusSize = S != null ? S.length : 0;
                                                                            if (ModulusSize > 0)
                                                                            {
                                                                                {
                                                                                    byte[][] Ref18 = new byte[1][];
                                                                                    system.fpc_initialize_array_dynarr(Ref18, 0);
                                                                                    Ref18[0] = this.FModulus;
                                                                                    SBUtils.setLength(Ref18, ModulusSize);
                                                                                    this.FModulus = Ref18[0];
                                                                                }
                                                                                // Contents are copied byte for byte, including any
                                                                                // leading zero byte that DER uses to keep the
                                                                                // INTEGER positive; for example, a 2048-bit modulus
                                                                                // with its top bit set arrives as 257 bytes.
                                                                                SBUtils.sbMove(((TElASN1SimpleTag)T).getContent(), 0, this.FModulus, 0, ModulusSize);
                                                                            }
                                                                            S = ((TElASN1SimpleTag)T1).getContent();
                                                                            ExponentSize = S != null ? S.length : 0;
                                                                            // The exponent follows the same rule; for example,
                                                                            // an exponent of 65537 is the three bytes 01 00 01.
                                                                            if (ExponentSize > 0)
                                                                            {
                                                                                {
                                                                                    byte[][] Ref19 = new byte[1][];
                                                                                    system.fpc_initialize_array_dynarr(Ref19, 0);
                                                                                    Ref19[0] = this.FExponent;
                                                                                    SBUtils.setLength(Ref19, ExponentSize);
                                                                                    this.FExponent = Ref19[0];
                                                                                }
                                                                                SBUtils.sbMove(((TElASN1SimpleTag)T1).getContent(), 0, this.FExponent, 0, ExponentSize);
                                                                            }
                                                                            // Only this path marks the key available and not
                                                                            // revoked, which save needs in order to encode it.
                                                                            super.FAvailable = true;
                                                                            super.FRevoked = false;
                                                                            result = true;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // If the outer parse fails, the decoded bytes are released here rather than in
                    // the success branch.
                    byte[][] Ref17 = new byte[1][];
                    system.fpc_initialize_array_dynarr(Ref17, 0);
                    Ref17[0] = KeyBuf;
                    SBUtils.releaseArray(Ref17);
                    KeyBuf = Ref17[0];
                }
            }
            finally 
            {
                SBUtils.freeAndNil(new Object[]{ASN});
            }
        }
    }
    }
    else
    {
        // An empty string stands for a revoked key: it is marked available but revoked, and the
        // load still reports success.
        super.FAvailable = true;
        super.FRevoked = true;
        result = true;
    }
    return result;
}

/**
 * Encodes the key as base64 text in the same DER structure that load reads, and writes it into
 * Data. A key that is not available returns false, and a revoked key returns true; in both cases
 * Data stays empty, which matches what load accepts.
 */
@Override
public boolean save(TSBString Data)
{
    byte[] Buffer = new byte[0];
    byte[] DataBytes = new byte[0];
    boolean result = false;
    TElASN1ConstrainedTag ASN = null;
    TElASN1ConstrainedTag Tag = null;
    TElASN1SimpleTag STag = null;
    int Size = 0;
    result = false;
    // Data is emptied before any check, so every false result and the revoked case leave it empty.
    TSBString.assign(SBStrUtils.EmptyString).fpcDeepCopy(Data);
    if (super.FAvailable)
    {
        // A revoked key has nothing to encode and skips straight to returning true.
        if (!super.FRevoked)
        {
            ASN = TElASN1ConstrainedTag.createInstance();
            try 
            {
                try 
                {
                    // The first tree is the inner key: a definite-length SEQUENCE (tag 48) of two
                    // INTEGERs (tag 2), the modulus then the exponent.
                    ASN.setUndefSize(false);
                    ASN.setTagId((byte)48);
                    STag = (TElASN1SimpleTag)ASN.getField(ASN.addField(false));
                    STag.setTagId((byte)2);
                    STag.setContent(SBUtils.cloneArray(FModulus));
                    STag = (TElASN1SimpleTag)ASN.getField(ASN.addField(false));
                    STag.setTagId((byte)2);
                    STag.setContent(SBUtils.cloneArray(FExponent));
                    // saveToBuffer runs twice. The first call, with an empty buffer and size 0,
                    // learns the encoded length, and its boolean is ignored. The second call
                    // writes into a buffer of that length.
                    Size = 0;
                    Buffer = SBUtils.emptyArray();
                    {
                        byte[][] Buf1 = new byte[1][];
                        system.fpc_initialize_array_dynarr(Buf1, 0);
                        Buf1[0] = Buffer;
                        int[] Size1 = new int[1];
                        Size1[0] = Size;
                        ASN.saveToBuffer(Buf1, Size1);
                        Buffer = Buf1[0];
                        Size = Size1[0];
                    }
                    // A zero length from the sizing call ends the method with false.
                    if (Size != 0)
                    {
                        {
                            byte[][] Ref20 = new byte[1][];
                            system.fpc_initialize_array_dynarr(Ref20, 0);
                            Ref20[0] = Buffer;
                            SBUtils.setLength(Ref20, Size);
                            Buffer = Ref20[0];
                        }
                        {
                            byte[][] Buf2 = new byte[1][];
                            system.fpc_initialize_array_dynarr(Buf2, 0);
                            Buf2[0] = Buffer;
                            int[] Size2 = new int[1];
                            Size2[0] = Size;
                            boolean Saved2 = ASN.saveToBuffer(Buf2, Size2);
                            Buffer = Buf2[0];
                            Size = Size2[0];
                            if (Saved2)
                            {
                                {
                                    // The second call wrote the actual length, and the buffer is
                                    // trimmed to it before being wrapped.
                                    byte[][] Ref21 = new byte[1][];
                                    system.fpc_initialize_array_dynarr(Ref21, 0);
                                    Ref21[0] = Buffer;
                                    SBUtils.setLength(Ref21, Size);
                                    Buffer = Ref21[0];
                                }
                                if (Size != 0)
                                {
                                    // The same ASN object is rebuilt as the outer structure: a
                                    // SEQUENCE holding the algorithm SEQUENCE (the rsaEncryption
                                    // OID with tag 6, then a NULL with tag 5) and a BIT STRING
                                    // (tag 3).
                                    ASN.clear();
                                    ASN.setUndefSize(false);
                                    ASN.setTagId((byte)48);
                                    Tag = (TElASN1ConstrainedTag)ASN.getField(ASN.addField(true));
                                    Tag.setTagId((byte)48);
                                    STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                                    STag.setTagId((byte)6);
                                    STag.setContent(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION));
                                    STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
                                    STag.setTagId((byte)5);
                                    STag = (TElASN1SimpleTag)ASN.getField(ASN.addField(false));
                                    STag.setTagId((byte)3);
                                    // The BIT STRING content is a zero unused-bits byte followed
                                    // by the inner DER, the same prefix load checks for; for
                                    // example, a 270-byte inner key gives 271 bytes of content.
                                    STag.setContent(SBUtils.sbConcatArrays((byte)0, Buffer));
                                    // The inner encoding is now held by the tag, so Buffer is
                                    // emptied and reused for the two-pass save of the outer tree.
                                    Size = 0;
                                    Buffer = SBUtils.emptyArray();
                                    {
                                        byte[][] Buf3 = new byte[1][];
                                        system.fpc_initialize_array_dynarr(Buf3, 0);
                                        Buf3[0] = Buffer;
                                        int[] Size3 = new int[1];
                                        Size3[0] = Size;
                                        ASN.saveToBuffer(Buf3, Size3);
                                        Buffer = Buf3[0];
                                        Size = Size3[0];
                                    }
                                    if (Size != 0)
                                    {
                                        {
                                            byte[][] Ref22 = new byte[1][];
                                            system.fpc_initialize_array_dynarr(Ref22, 0);
                                            Ref22[0] = Buffer;
                                            SBUtils.setLength(Ref22, Size);
                                            Buffer = Ref22[0];
                                        }
                                        {
                                            byte[][] Buf4 = new byte[1][];
                                            system.fpc_initialize_array_dynarr(Buf4, 0);
                                            Buf4[0] = Buffer;
                                            int[] Size4 = new int[1];
                                            Size4[0] = Size;
                                            boolean Saved4 = ASN.saveToBuffer(Buf4, Size4);
                                            Buffer = Buf4[0];
                                            Size = Size4[0];
                                            if (Saved4)
                                            {
                                                {
                                                    byte[][] Ref23 = new byte[1][];
                                                    system.fpc_initialize_array_dynarr(Ref23, 0);
                                                    Ref23[0] = Buffer;
                                                    SBUtils.setLength(Ref23, Size);
                                                    Buffer = Ref23[0];
                                                }
                                                if (Size != 0)
                                                {
                                                    // Base64 encoding uses the same two passes: a query
                                                    // with size 0, then a buffer of the reported length,
                                                    // then a trim to the written length.
                                                    Size = 0;
                                                    DataBytes = SBUtils.emptyArray();
                                                    {
                                                        byte[][] Buf5 = new byte[1][];
                                                        system.fpc_initialize_array_dynarr(Buf5, 0);
                                                        Buf5[0] = DataBytes;
                                                        int[] Size5 = new int[1];
                                                        Size5[0] = Size;
                                                        SBEncoding.base64Encode(Buffer, Buf5, Size5, false);
                                                        DataBytes = Buf5[0];
                                                        Size = Size5[0];
                                                    }
                                                    if (Size != 0)
                                                    {
                                                        {
                                                            byte[][] Ref24 = new byte[1][];
                                                            system.fpc_initialize_array_dynarr(Ref24, 0);
                                                            Ref24[0] = DataBytes;
                                                            SBUtils.setLength(Ref24, Size);
                                                            DataBytes = Ref24[0];
                                                        }
                                                        {
                                                            byte[][] Buf6 = new byte[1][];
                                                            system.fpc_initialize_array_dynarr(Buf6, 0);
                                                            Buf6[0] = DataBytes;
                                                            int[] Size6 = new int[1];
                                                            Size6[0] = Size;
                                                            boolean Encoded6 = SBEncoding.base64Encode(Buffer, Buf6, Size6, false);
                                                            DataBytes = Buf6[0];
                                                            Size = Size6[0];
                                                            if (Encoded6)
                                                            {
                                                                {
                                                                    byte[][] Ref25 = new byte[1][];
                                                                    system.fpc_initialize_array_dynarr(Ref25, 0);
                                                                    Ref25[0] = DataBytes;
                                                                    SBUtils.setLength(Ref25, Size);
                                                                    DataBytes = Ref25[0];
                                                                }
                                                                // The encoded bytes become the text placed into
                                                                // Data, and true is returned only after this
                                                                // assignment.
                                                                TSBString.assign(SBUtils.stringOfBytes(DataBytes)).fpcDeepCopy(Data);
                                                                {
                                                                    byte[][] Ref26 = new byte[1][];
                                                                    system.fpc_initialize_array_dynarr(Ref26, 0);
                                                                    Ref26[0] = DataBytes;
                                                                    SBUtils.releaseArray(Ref26);
                                                                    DataBytes = Ref26[0];
                                                                }
                                                                result = true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are swallowed unless the default handler asks to propagate them
                    if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                }
                finally 
                {
                    // ASN is freed whether the encoding succeeded, failed or threw.
                    SBUtils.freeAndNil(new Object[]{ASN});
                }
            }
            finally 
            {
                {
                    // The outer finally releases Buffer even when the handler above rethrows.
                    byte[][] Ref27 = new byte[1][];
                    system.fpc_initialize_array_dynarr(Ref27, 0);
                    Ref27[0] = Buffer;
                    SBUtils.releaseArray(Ref27);
                    Buffer = Ref27[0];
                }
            }
        }
        else
        result = true;
    }
    return result;
}

/**
 * Returns the field array itself, so any change the caller makes to it changes this key.
 */
public byte[] getExponent()
{
    byte[] result = new byte[0];
    result = FExponent;
    return result;
}

/**
 * Like getExponent, this hands out the stored array, which stays empty until load or generate
 * succeeds.
 */
public byte[] getModulus()
{
    byte[] result = new byte[0];
    result = FModulus;
    return result;
}

/**
 * Ignores c and builds a plain instance; create looks this method up by name.
 */
public static TElDKRSAPublicKey create__fpcvirtualclassmethod__(Class c)
{
    TElDKRSAPublicKey result = null;
    result = new TElDKRSAPublicKey();
    return result;
}

/**
 * Builds a procedure variable bound to c and the name create__fpcvirtualclassmethod__, copies it
 * into procVar, then invokes it and returns the result as this class.
 */
public static TElDKRSAPublicKey create(Class c)
{
    VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
    TElDKRSAPublicKey result = null;
    (new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(procVar);
    result = procVar.invoke();
    return result;
}

/**
 * Narrows the base procedure-variable type so that invoke returns a typed TElDKRSAPublicKey.
 */
private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
{
    public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
    {
    super(inst, methodName, argTypes);
    }

    public VirtualClassMethodProcVar(TMethod meth)
    {
    super(meth);
    }

    public VirtualClassMethodProcVar()
    {
    }

    /**
     * Calls the bound method through invokeObjectFunc with an empty argument array and casts the
     * result.
     */
    public final TElDKRSAPublicKey invoke()
    {
        TElDKRSAPublicKey result = null;
        Object[] argsCopy = new Object[]{};
        Object[] args = argsCopy;
        result  = (TElDKRSAPublicKey)invokeObjectFunc(args);
    return result;
    }
}

}
