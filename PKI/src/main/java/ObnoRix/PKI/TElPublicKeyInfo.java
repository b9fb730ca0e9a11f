/*
 * Holds an algorithm identifier and public key bytes, and writes or reads them as a
 * context-specific constructed [6] element (tag 0xa6) that contains the algorithm SEQUENCE and a
 * BIT STRING. It encodes into a tag the caller supplies rather than into a buffer, and it owns the
 * identifier, which Destroy frees.
 */
package ObnoRix.PKI;

import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

public class TElPublicKeyInfo extends TSBBaseObject
{
    TElAlgorithmIdentifier FAlgorithm = null;
    byte[] FPublicKey;

    /**
     * Resizes FPublicKey to length 0 through SBUtils.setLength, passing the field in a one-element
     * array and storing the result back.
     */
    public TElPublicKeyInfo()
    {
        byte[][] tempVar = new byte[1][];
        system.fpc_initialize_array_dynarr(tempVar, 0);
        byte[][] tempVar2 = tempVar;
        tempVar2[0] = this.FPublicKey;
        SBUtils.setLength(tempVar2, 0);
        this.FPublicKey = tempVar2[0];
    }

    public final TElAlgorithmIdentifier getAlgorithm() 
    {
        TElAlgorithmIdentifier result = null;
        result = FAlgorithm;
        return result;
    }

    public final void setAlgorithm(TElAlgorithmIdentifier Value) 
    {
        FAlgorithm = Value;
    }

    public final byte[] getPublicKey() 
    {
        byte[] result = new byte[0];
        result = FPublicKey;
        return result;
    }

    public final void setPublicKey(byte[] Value) 
    {
        FPublicKey = SBUtils.cloneArray(Value);
    }

    public void Destroy() 
    {
        if (FAlgorithm != null)
        {
            Object[] tempVar = new Object[1];
            tempVar[0] = FAlgorithm;
            SBUtils.freeAndNil(tempVar);
            FAlgorithm = (TElAlgorithmIdentifier)tempVar[0];
        };
        super.Destroy();
    }

    /**
     * Requires FAlgorithm to be set; the caller's tag is retagged 0xa6, and the key is run through
     * SBASN1.writeBitString and written as is, with the simple tag's header off.
     */
    protected final void saveToTag(TElASN1ConstrainedTag Tag) 
    {
        TElASN1ConstrainedTag CTag = null;
        TElASN1SimpleTag STag = null;
        ((TElASN1CustomTag)Tag).setTagId((byte)0xa6);
        CTag = (TElASN1ConstrainedTag)Tag.getField(Tag.addField(true));
        this.FAlgorithm.saveToTag(CTag);
        STag = (TElASN1SimpleTag)Tag.getField(Tag.addField(false));
        ((TElASN1CustomTag)STag).setWriteHeader(false);
        STag.setContent(SBASN1.writeBitString(this.FPublicKey));
    }

    protected final void loadFromTag(TElASN1ConstrainedTag Tag) 
    {
        // All four checks must pass: tag 0xa6 and constructed, exactly two children, then a
        // constructed SEQUENCE followed by a primitive BIT STRING (0x03).
        if (!((TElASN1CustomTag)Tag).checkType((byte)0xa6, true) || 
            (Tag.getCount() != 2) || 
            !Tag.getField(0).checkType((byte)0x30, true) || 
            !Tag.getField(1).checkType((byte)0x03, false))
            throw new EElCertificateRequestError(
                "Control attribute values is corrupted");

        this.FAlgorithm = TElAlgorithmIdentifier.<TElAlgorithmIdentifier>createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag)Tag.getField(0));
        this.FPublicKey = ((TElASN1SimpleTag)Tag.getField(1)).getContent();
    }

}
