/*
 * Holds a control attribute made of a key-generation algorithm identifier, a MAC algorithm
 * identifier and a witness byte string, and converts it to and from a DER SEQUENCE of those three
 * items in that order. saveToBuffer builds the SEQUENCE in a temporary tag tree and writes it out,
 * while loadFromBuffer parses a buffer, checks its shape and then replaces all three fields. Both
 * identifiers are owned by the instance and freed in Destroy, and both must be set before saving.
 * create builds instances through a class method that it looks up by name.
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

public class TElPopLinkWitnessV2Attribute extends TElControlAttribute
{
    /**
     * Identifier written first in the SEQUENCE; Destroy frees it, so whatever is passed to
     * setKeyGenAlgID becomes owned by this object.
     */
    TElAlgorithmIdentifier FKeyGenAlgID = null;
    TElAlgorithmIdentifier FMacAlgID = null;
    /**
     * Witness bytes, encoded as the third item, an OCTET STRING; the field starts as
     * SBUtils.emptyArray() so that a save without a witness still has an array to encode.
     */
    byte[] FWitness = SBUtils.emptyArray();

    /**
     * Builds a byte array from the constant SB_CMC_OID_POP_LINK_WITNESS_V2 through
     * TByteArrayConst.assign on each call.
     */
    public byte[] getOID() 
    {
        byte[] result = new byte[0];
        result = TByteArrayConst.assign(SBConstants.SB_CMC_OID_POP_LINK_WITNESS_V2);
        return result;
    }

     public final TElAlgorithmIdentifier getKeyGenAlgID() 
     {
         TElAlgorithmIdentifier result = null;
         result = FKeyGenAlgID;
         return result;
     }

     public final void setKeyGenAlgID(TElAlgorithmIdentifier Value) 
     {
         FKeyGenAlgID = Value;
     }

     public final TElAlgorithmIdentifier getMacAlgID() 
     {
         TElAlgorithmIdentifier result = null;
         result = FMacAlgID;
         return result;
     }

     public final void setMacAlgID(TElAlgorithmIdentifier Value) 
     {
         FMacAlgID = Value;
     }

     /**
      * Returns the stored array itself, so changes the caller makes to it show up in the next
      * save.
      */
     public final byte[] getWitness() 
     {
         byte[] result = new byte[0];
         result = FWitness;
         return result;
     }

     /**
      * Passes the value through SBUtils.cloneArray before storing it, unlike the identifier
      * setters, which keep the reference they are given.
      */
     public final void setWitness(byte[] Value) 
     {
         FWitness = SBUtils.cloneArray(Value);
     }

    /**
     * Frees each identifier only when it is set; each goes through a one-element array so that
     * SBUtils.freeAndNil can write the cleared reference back, which is then stored in the field
     * before the base Destroy runs.
     */
    public void Destroy() 
    {
        if (FKeyGenAlgID != null)
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = FKeyGenAlgID;
            SBUtils.freeAndNil(tempVar);
            FKeyGenAlgID = (TElAlgorithmIdentifier)tempVar[0];
        };
        if (FMacAlgID != null)
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = FMacAlgID;
            SBUtils.freeAndNil(tempVar);
            FMacAlgID = (TElAlgorithmIdentifier)tempVar[0];
        };
        super.Destroy();
    }

    /**
     * Builds SEQUENCE { keyGenAlgID, macAlgID, OCTET STRING witness } under a temporary tag and
     * returns whatever that tag's saveToBuffer returns; Buffer, StartIndex and Size pass straight
     * through, so size handling is that of TElASN1ConstrainedTag. The temporary tag is freed in
     * finally even if encoding throws.
     */
    public boolean saveToBuffer(byte[] Buffer, int StartIndex, TSBInteger Size) 
    {
        boolean result = false;
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1SimpleTag STag = null;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            ((TElASN1CustomTag)CTag).setTagId((byte)0x30);
            // addField(true) adds a constrained child and returns its index; the identifier then
            // writes its own SEQUENCE into that child.
            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            this.FKeyGenAlgID.saveToTag(CT);

            CT = (TElASN1ConstrainedTag)CTag.getField(CTag.addField(true));
            this.FMacAlgID.saveToTag(CT);

            STag = (TElASN1SimpleTag)CTag.getField(CTag.addField(false));
            ((TElASN1CustomTag)STag).setWriteHeader(false);
            STag.setContent(SBASN1.writeOctetString(this.FWitness));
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
     * Parses the buffer into a temporary tag tree and throws EElCertificateRequestError with the
     * same message for every shape mismatch; the fields are assigned only after the structural
     * checks pass.
     */
    public void loadFromBuffer(byte[] Buffer, int StartIndex, int Size) 
    {
        TElASN1ConstrainedTag CTag = null;
        TElASN1ConstrainedTag SubCT = null;
        TElASN1ConstrainedTag CT = null;
        TElASN1SimpleTag STag = null;
        CTag = TElASN1ConstrainedTag.createInstance();
        try
        {
            if (!CTag.loadFromBuffer(Buffer, StartIndex, Size))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");

            // The top-level tag is a container for what was read, so a valid value has exactly one
            // child, and that child must be constructed.
            if ((CTag.getCount() != 1) || 
                (CTag.getField(0).getIsConstrained() == false))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");

            SubCT = (TElASN1ConstrainedTag)CTag.getField(0);
            // Expects two constructed SEQUENCEs (the algorithm identifiers) followed by a
            // primitive OCTET STRING (tag 0x04); an extra or a missing item fails the count check.
            if ((SubCT.getCount() != 3) || 
                !SubCT.getField(0).checkType((byte)0x30, true) || 
                !SubCT.getField(1).checkType((byte)0x30, true) || 
                !SubCT.getField(2).checkType((byte)0x04, false))
                throw new EElCertificateRequestError(
                    "Control attribute values is corrupted");

            CT = (TElASN1ConstrainedTag)SubCT.getField(0);
            this.FKeyGenAlgID = TElAlgorithmIdentifier.<TElAlgorithmIdentifier>createFromTag(TElAlgorithmIdentifier.class, CT);
            CT = (TElASN1ConstrainedTag)SubCT.getField(1);
            this.FMacAlgID = TElAlgorithmIdentifier.<TElAlgorithmIdentifier>createFromTag(TElAlgorithmIdentifier.class, CT);
            STag = (TElASN1SimpleTag)SubCT.getField(2);
            // The content of the parsed simple tag is stored directly as the witness, without the
            // cloneArray step that setWitness applies.
            this.FWitness = STag.getContent();
        }
        finally
        {
            Object[] tempVar2 = new Object[1];
            tempVar2[0] = CTag;
            SBUtils.freeAndNil(tempVar2);
            CTag = (TElASN1ConstrainedTag)tempVar2[0];
        }
    }

    /**
     * Ignores c and always returns a new TElPopLinkWitnessV2Attribute; create finds this method by
     * its name, so renaming it breaks create.
     */
    public static TElPopLinkWitnessV2Attribute create__fpcvirtualclassmethod__(Class c)
    {
        TElPopLinkWitnessV2Attribute result = null;
        result = new TElPopLinkWitnessV2Attribute();
        return result;
    }

    // Virtual class constructor: resolves create__fpcvirtualclassmethod__ on the given class by name
    public static TElPopLinkWitnessV2Attribute create(Class c)
    {
        VirtualCreateProcVar procVar = new VirtualCreateProcVar();
        TElPopLinkWitnessV2Attribute result = null;
        Class[] tempVar = new Class[1];
        tempVar[0] = Class.class;
        // Resolves the method on c with a single Class parameter and copies the bound method into
        // procVar, whose invoke casts the result to this type.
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

        public final TElPopLinkWitnessV2Attribute invoke()
        {
            TElPopLinkWitnessV2Attribute result = null;
            Object[] tempVar = new Object[0];
            result = (TElPopLinkWitnessV2Attribute)invokeObjectFunc(tempVar);
            return result;
        }
    }

}
