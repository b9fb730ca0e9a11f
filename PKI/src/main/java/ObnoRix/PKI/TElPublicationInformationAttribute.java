/*
 * Holds a control attribute made of a hash algorithm identifier, a list of certificate hash byte
 * strings and a TElPKIPublicationInfo, and converts it to and from a DER SEQUENCE { algorithm,
 * SEQUENCE OF OCTET STRING, publication info }. saveToBuffer and loadFromBuffer each build a
 * temporary tag tree, walk the three items in that order and free the tree in finally. The
 * publication info object is created in the constructor, handed out by getPubInfo for editing and
 * loaded in place, while the hash list is replaced as a whole on load. The hash algorithm must be
 * set before saving.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPublicationInformationAttribute extends TElControlAttribute
{
    /**
     * Destroy frees this when it is set, so an identifier passed to setHashAlgorithm becomes owned
     * by this object.
     */
    TElAlgorithmIdentifier FHashAlgorithm = null;
    /**
     * Each element is one hash, written as its own OCTET STRING; the array reference given to
     * setCertHashes is stored and returned as is.
     */
    byte[][] FCertHashes;
    /**
     * Created in the constructor and freed unconditionally in Destroy; there is no setter, so
     * callers change it through getPubInfo.
     */
    TElPKIPublicationInfo FPubInfo;

    public byte[] getOID() 
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_PUBLISH_CERT);
        return result;
    }

    public final TElAlgorithmIdentifier getHashAlgorithm() 
    {
        TElAlgorithmIdentifier result = null;
        result = FHashAlgorithm;
        return result;
    }

    public final void setHashAlgorithm(TElAlgorithmIdentifier Value) 
    {
        FHashAlgorithm = Value;
    }

    public final byte[][] getCertHashes() 
    {
        byte[][] result = new byte[0][];
        system.fpc_initialize_array_dynarr(result, 0);
        result = FCertHashes;
        return result;
    }

    public final void setCertHashes(byte[][] Value) 
    {
        FCertHashes = Value;
    }

    public final TElPKIPublicationInfo getPubInfo() 
    {
        TElPKIPublicationInfo result = null;
        result = FPubInfo;
        return result;
    }

    /**
     * Starts with FCertHashes resized to length 0 through SBUtils.setLength and with a new
     * TElPKIPublicationInfo, which Destroy later frees.
     */
    public TElPublicationInformationAttribute()
    {
        byte[][][] tempVar = new byte[1][][];
        system.fpc_initialize_array_dynarr(tempVar, 0);
        byte[][][] tempVar2 = tempVar;
        tempVar2[0] = this.FCertHashes;
        SBUtils.setLength(tempVar2, 0);
        this.FCertHashes = tempVar2[0];
        this.FPubInfo = new TElPKIPublicationInfo();
    }

    public void Destroy() 
    {
        if (FHashAlgorithm != null)
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = FHashAlgorithm;
            SBUtils.freeAndNil(tempVar);
            FHashAlgorithm = (TElAlgorithmIdentifier)tempVar[0];
        };
        Object[] tempVar2 = new Object[1];
        tempVar2[0] = FPubInfo;
        SBUtils.freeAndNil(tempVar2);
        FPubInfo = (TElPKIPublicationInfo)tempVar2[0];
        super.Destroy();
    }

    /**
     * Requires FHashAlgorithm to be set; the second child is given tag 0x30 here because this
     * method fills it with one OCTET STRING per hash, rather than another object's saveToTag
     * shaping it.
     */
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) 
    {
        boolean result = false;
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1SimpleTag STag = null;
        int i = 0;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            ((TElASN1CustomTag)CTag).setTagId((byte)0x30);
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            this.FHashAlgorithm.saveToTag(CT);
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            ((TElASN1CustomTag)CT).setTagId((byte)0x30);
            // A null FCertHashes counts as length 0, so the loop is skipped and an empty SEQUENCE
            // is written; with two hashes, i runs 0 and 1 and two OCTET STRING children are added.
            for (i = 0; i <= ((this.FCertHashes != null ? this.FCertHashes.length : 0) - 1); i++)
            {
                STag = (TElASN1SimpleTag)CT.getField(CT.addField(false));
                ((TElASN1CustomTag)STag).setWriteHeader(false);
                STag.setContent(SBASN1.writeOctetString(this.FCertHashes[i]));
            }
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            // The third child's tag and contents are left to TElPKIPublicationInfo.saveToTag.
            this.FPubInfo.saveToTag(CT);
            result = CTag.saveToBuffer(Buffer, StartIndex, Size);
        }
        finally
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = CTag;
            SBUtils.freeAndNil(tempVar);
            CTag = (TElASN1ConstrainedTag)tempVar[0];
        }
        return result;
    }

    /**
     * Throws EElCertificateRequestError on any mismatch; the third child is not type-checked here
     * and is left to FPubInfo.loadFromTag, which fills the existing object.
     */
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) 
    {
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag SubCT = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1SimpleTag STag = null;
        int i = 0;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            // The order of the || matters: when parsing fails, the count and field checks are not
            // evaluated.
            if (!CTag.loadFromBuffer(Buffer, StartIndex, Size) || 
                (CTag.getCount() != 1) || 
                !CTag.getField(0).checkType((byte)0x30, true))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");

            SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
            if (!((TElASN1CustomTag)SubCT).checkType((byte)0x30, true) || 
                (SubCT.getCount() != 3) || 
                !SubCT.getField(0).checkType((byte)0x30, true) || 
                !SubCT.getField(1).checkType((byte)0x30, true))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");

            this.FHashAlgorithm = TElAlgorithmIdentifier.<TElAlgorithmIdentifier>createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag)SubCT.getField(0));
            CT = (TElASN1ConstrainedTag)SubCT.getField(1);
            byte[][][] tempVar = new byte[1][][];
            system.fpc_initialize_array_dynarr(tempVar, 0);
            byte[][][] tempVar2 = tempVar;
            tempVar2[0] = this.FCertHashes;
            // FCertHashes is resized to the number of children of the hash SEQUENCE before it is
            // filled; for example, three OCTET STRINGs give length 3, and an empty SEQUENCE gives
            // length 0.
            SBUtils.setLength(tempVar2, CT.getCount());
            this.FCertHashes = tempVar2[0];
            for (i = 0; i <= (CT.getCount() - 1); i++)
            {
                STag = (TElASN1SimpleTag)CT.getField(i);
                // Each child must be a primitive OCTET STRING (0x04); a mismatch at any index
                // throws, with earlier entries already filled and FHashAlgorithm already replaced.
                if (!((TElASN1CustomTag)STag).checkType((byte)0x04, false))
                    throw new EElCertificateRequestError(
                        "Control attribute values is corrupted");

                this.FCertHashes[i] = STag.getContent();
            }
            CT = (TElASN1ConstrainedTag)SubCT.getField(2);
            this.FPubInfo.loadFromTag(CT);
        }
        finally
        {
            Object[] tempVar3 = new Object[1];
            tempVar3[0] = CTag;
            SBUtils.freeAndNil(tempVar3);
            CTag = (TElASN1ConstrainedTag)tempVar3[0];
        }
    }

    /**
     * Ignores c and always returns a new instance; create resolves this method by its name.
     */
    public static TElPublicationInformationAttribute create__fpcvirtualclassmethod__(Class c)
    {
        TElPublicationInformationAttribute result = null;
        result = new TElPublicationInformationAttribute();
        return result;
    }

    // Virtual class constructor: resolves create__fpcvirtualclassmethod__ on the given class by name
    public static TElPublicationInformationAttribute create(Class c)
    {
        VirtualCreateProcVar procVar = new VirtualCreateProcVar();
        TElPublicationInformationAttribute result = null;
        Class[] tempVar = new Class[1];
        tempVar[0] = Class.class;
        // Looks up the method on c with one Class parameter, copies it into procVar and invokes
        // it, casting the result to this type.
        new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", tempVar).fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }

    private static final class VirtualCreateProcVar extends FpcBaseProcVarType
    {
        public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualCreateProcVar()
        {
        }

        public final TElPublicationInformationAttribute invoke()
        {
            TElPublicationInformationAttribute result = null;
            Object[] tempVar = new Object[0];
            result = (TElPublicationInformationAttribute)invokeObjectFunc(tempVar);
            return result;
        }
    }

}
