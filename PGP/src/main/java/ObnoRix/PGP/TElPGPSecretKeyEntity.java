/*
 * Parses and rebuilds the secret-key fields that follow the public-key fields in a key packet
 * body: the usage octet, the symmetric algorithm, an optional string-to-key specifier, the IV and
 * the remaining encrypted key bytes. bodyLoaded reads them from FBuffer after loadPublicKeyFields
 * has consumed its part. beforeSave appends them to FInternalBuffer after savePublicKeyFields has
 * written its part, so both rely on the inherited routines running first. The usage, algorithm,
 * FS2K, FIV and FEncryptedKey fields are the state shared by the two paths, the accessors and
 * assign. Instances come from the constructors or the create factories, and Destroy releases FS2K
 * and both arrays.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPSecretKeyEntity extends TElPGPPublicKeyEntity 
{
    /**
     * Holds 254 or 255 when an S2K specifier follows. After loading, any other octet is reset to
     * 0, and beforeSave then writes only the algorithm byte.
     */
    protected byte FS2KUsage;
    protected byte FSymmetricAlgorithm;
	
	/**
	 * Owned by this entity: Destroy frees whatever object it holds, including one passed to
	 * setS2K.
	 */
	protected TElPGPS2K FS2K;

    /**
     * Sized to the block size reported for FSymmetricAlgorithm when loaded, and empty when that
     * size is 0.
     */
    protected byte[] FIV;
	
	/**
	 * All body bytes left after the IV.
	 */
	protected byte[] FEncryptedKey;

    /**
     * Accepts only packet types 5 and 7, the two values the constructors assign for a key and a
     * subkey.
     */
    protected boolean isValidType(byte packetType) {
        boolean result = false;
        short packetTypeInt = (short) ((packetType & 0xFF) & 0xFF);
        switch ((packetTypeInt)) {
            case ((short) 5):
            case ((short) 7):
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    protected void bodyLoaded() {
        int Index = 0;
        int Size = 0;
        int S2KSize = 0;
        int IVSize = 0;
        if (FBuffer != null) {
			Size = FBuffer.length;
		}
        else {
			Size = 0;
		}
        Index = 0;
    {
            // loadPublicKeyFields advances the cursor through one-element arrays. Copying them
            // back makes Index point at the first secret-key octet and Size count the bytes left.
            int[] indexRef = new int[1];
            indexRef[0] = Index;
            int[] sizeRef = new int[1];
            sizeRef[0] = Size;
            loadPublicKeyFields(indexRef, sizeRef);
            Index = indexRef[0];
            Size = sizeRef[0];
        }
        // At least the usage octet must remain.
        if (Size < 1) {
            throw new ObnoRix.PGP.EElPGPInvalidPacketException("Invalid PGP packet");
        }
        FS2KUsage = (byte) ((FBuffer[Index] & 0xFF) & 255);
        Index++;
        Size--;
        // Usage octets other than 254 and 255 hold the symmetric algorithm directly
        if ((FS2KUsage & 0xFF) != 254 && (FS2KUsage & 0xFF) != 255) {
            FSymmetricAlgorithm = (byte) ((FS2KUsage & 0xFF) & 255);
            FS2KUsage = 0;
        }
        else
        {
            // The 254/255 form needs a separate algorithm octet before the S2K specifier.
            if (Size < 1) {
                throw new ObnoRix.PGP.EElPGPInvalidPacketException("Invalid PGP packet");
            }
            FSymmetricAlgorithm = (byte) ((FBuffer[Index] & 0xFF) & 255);
            Index++;
            Size--;
            // FS2K.load parses from Index and returns the number of bytes it consumed, which moves
            // the cursor past the specifier.
            S2KSize = FS2K.load(FBuffer, Index);
            Index += S2KSize;
            Size -= S2KSize;
        }
        // Example: a 40-byte body whose public fields take 10 bytes gives Index 10 and Size 30.
        // Usage 254 moves to Index 11, and the algorithm byte to Index 12 with Size 28. An 11-byte
        // S2K gives Index 23 and Size 17. If skGetBlockSize returns 8, the IV is bytes 23 to 30
        // and the 9 remaining bytes become FEncryptedKey.
        IVSize = SBPGPUtils.skGetBlockSize(FSymmetricAlgorithm & 0xFF);
        // The IV must fit in what is left; the encrypted key may be empty.
        if (IVSize > Size) {
            throw new ObnoRix.PGP.EElPGPInvalidPacketException("Invalid PGP packet");
        }
        {
            byte[][] ivRef = new byte[1][];
            ivRef[0] = FIV;
            SBUtils.setLength(ivRef, IVSize);
            FIV = ivRef[0];
        }
        if (IVSize > 0) {
            SBUtils.sbMove(FBuffer, Index, FIV,0, IVSize);
        }
        Index += IVSize;
        Size -= IVSize;
        {
            byte[][] keyRef = new byte[1][];
            keyRef[0] = FEncryptedKey;
            // Size is now exactly the remaining length, so every trailing byte goes into the
            // encrypted key.
            SBUtils.setLength(keyRef, Size);
            FEncryptedKey = keyRef[0];
        }
        SBUtils.sbMove(FBuffer, Index, FEncryptedKey,0, Size);
    }

    /**
     * Appends the secret-key fields after the public-key bytes that savePublicKeyFields left in
     * FInternalBuffer, in the layout bodyLoaded reads.
     */
    protected void beforeSave() {
        byte[] S2KBuf = new byte[0];
        int Size = 0;
        int AddLen = 0;
        int S2KLen = 0;
        savePublicKeyFields();
        Size = (FInternalBuffer != null) ? FInternalBuffer.length : 0;
        {
            byte[][] s2kBoxTmp = new byte[1][];
            s2kBoxTmp[0] = S2KBuf;
            SBUtils.setLength(s2kBoxTmp, 0);
            S2KBuf = s2kBoxTmp[0];
        }
        // AddLen is the IV plus the key plus one byte for the algorithm. The S2K branch adds one
        // more byte for the usage octet and S2KLen for the specifier. Example: 20 public bytes, an
        // 8-byte IV, a 50-byte key and an 11-byte S2K give 11 + 20 + 59 + 1 = 91 bytes.
        AddLen = ((FEncryptedKey != null) ? FEncryptedKey.length : 0) + ((FIV != null) ? FIV.length : 0) + 1;
        // Without usage 254 or 255, the algorithm byte alone takes the usage position, the form
        // bodyLoaded maps back to usage 0.
        if ((FS2KUsage & 0xFF) != 254 && (FS2KUsage & 0xFF) != 255) {
            {
                byte[][] bufRef = new byte[1][];
                bufRef[0] = FInternalBuffer;
                SBUtils.setLength(bufRef, (Size + AddLen));
                FInternalBuffer = bufRef[0];
            }
            FInternalBuffer[Size] = (byte) ((FSymmetricAlgorithm & 0xFF) & 255);
            Size++;
        }
        else
        {
            S2KBuf = FS2K.save();
            S2KLen = (S2KBuf != null) ? S2KBuf.length : 0;
            {
                byte[][] bufRef = new byte[1][];
                bufRef[0] = FInternalBuffer;
                SBUtils.setLength(bufRef, (S2KLen + (Size + AddLen) + 1));
                FInternalBuffer = bufRef[0];
            }
            FInternalBuffer[Size] = (byte) ((FS2KUsage & 0xFF) & 255);
            FInternalBuffer[Size+1] = (byte) ((FSymmetricAlgorithm & 0xFF) & 255);
            Size += 2;
            SBUtils.sbMove(S2KBuf,0, FInternalBuffer, Size, S2KLen);
            Size += S2KLen;
            {
                byte[][] releaseRef = new byte[1][];
                releaseRef[0] = S2KBuf;
                // The temporary S2K bytes are released once copied.
                SBUtils.releaseArray(releaseRef);
                S2KBuf = releaseRef[0];
            }
        }
        if (((FIV != null) ? FIV.length : 0) > 0) {
            SBUtils.sbMove(FIV,0, FInternalBuffer, Size, (FIV != null) ? FIV.length : 0);
            Size += (FIV != null) ? FIV.length : 0;
        }
        // Size now points just past the IV, so the key fills the buffer to its end.
        SBUtils.sbMove(FEncryptedKey,0, FInternalBuffer, Size, (FEncryptedKey != null) ? FEncryptedKey.length : 0);
    }

    /**
     * Stores the result of SBUtils.cloneArray, not the argument itself.
     */
    public final void setEncryptedKey(byte[] EncKey) {
        FEncryptedKey = SBUtils.cloneArray(EncKey);
    }

    public final void setIV(byte[] IV) {
        FIV = SBUtils.cloneArray(IV);
    }

    /**
     * A default entity is a non-subkey (type 5) with symmetric algorithm 3 and a new S2K object.
     */
    public TElPGPSecretKeyEntity() {
        super();
        FPacketType = 5;
        FSymmetricAlgorithm = 3;
        FS2K = new TElPGPS2K();
    }

    /**
     * Picks type 7 for a subkey and 5 otherwise. The symmetric algorithm is not set here and stays
     * 0 until it is loaded, assigned or set.
     */
    public TElPGPSecretKeyEntity(boolean Subkey) {
        super();
        if (!Subkey) {
            FPacketType = 5;
        }
        else
        {
            FPacketType = 7;
        }
        FS2K = new TElPGPS2K();
    }


    /**
     * Frees FS2K and releases both arrays before the inherited teardown.
     */
    public void Destroy()
    {
        Object[] tmpRef0 = new Object[1]; tmpRef0[0] = FS2K; SBUtils.freeAndNil(tmpRef0); FS2K = (ObnoRix.PGP.TElPGPS2K) tmpRef0[0];
        {
            byte[][] tmpRef1 = new byte[1][];
            tmpRef1[0] = FIV;
            SBUtils.releaseArray(tmpRef1);
            FIV = tmpRef1[0];
        }
        {
            byte[][] tmpRef2 = new byte[1][];
            tmpRef2[0] = FEncryptedKey;
            SBUtils.releaseArray(tmpRef2);
            FEncryptedKey = tmpRef2[0];
        }
        /* inherited */ super.Destroy();
    }

    /**
     * Copies the inherited fields, then copies the IV and key bytes into this object's own arrays.
     * The S2K settings go into the existing FS2K through its assign, so the two entities never
     * share an S2K object. Throws EElPGPInvalidTypeCastException for any Source that is not a
     * secret-key entity.
     */
    public void assign(TObject Source)
    {
        /* inherited */ super.assign(Source);
        if (!(Source instanceof TElPGPSecretKeyEntity)) {
            throw new ObnoRix.PGP.EElPGPInvalidTypeCastException("Invalid type cast");
        }
        {
            byte[][] ivRef = new byte[1][];
            ivRef[0] = FIV;
            SBUtils.setLength(ivRef, (((TElPGPSecretKeyEntity)Source).FIV != null) ? ((TElPGPSecretKeyEntity)Source).FIV.length : 0);
            FIV = ivRef[0];
        }
        SBUtils.sbMove(((TElPGPSecretKeyEntity)Source).FIV,0, FIV,0, (((TElPGPSecretKeyEntity)Source).FIV != null) ? ((TElPGPSecretKeyEntity)Source).FIV.length : 0);
        {
            byte[][] keyRef = new byte[1][];
            keyRef[0] = FEncryptedKey;
            SBUtils.setLength(keyRef, (((TElPGPSecretKeyEntity)Source).FEncryptedKey != null) ? ((TElPGPSecretKeyEntity)Source).FEncryptedKey.length : 0);
            FEncryptedKey = keyRef[0];
        }
        SBUtils.sbMove(((TElPGPSecretKeyEntity)Source).FEncryptedKey,0, FEncryptedKey,0, (((TElPGPSecretKeyEntity)Source).FEncryptedKey != null) ? ((TElPGPSecretKeyEntity)Source).FEncryptedKey.length : 0);
        FS2KUsage = (byte) ((((TElPGPSecretKeyEntity)Source).FS2KUsage & 0xFF) & 255);
        FSymmetricAlgorithm = (byte) ((((TElPGPSecretKeyEntity)Source).FSymmetricAlgorithm & 0xFF) & 255);
        FS2K.assign(((TElPGPSecretKeyEntity)Source).FS2K);
    }

    /**
     * Delegates to Dest.assign, so copying follows the same rules in both directions.
     */
    public void assignTo(TObject Dest)
    {
        if (!(Dest instanceof TElPGPSecretKeyEntity)) {
            throw new ObnoRix.PGP.EElPGPInvalidTypeCastException("Invalid type cast");
        }
        ((TElPGPSecretKeyEntity)Dest).assign(this);
    }

    public byte getSymmetricAlgorithm() {
        byte result = 0;
        result = (byte) ((FSymmetricAlgorithm & 0xFF) & 255);
        return result;
    }

    public void setSymmetricAlgorithm(byte value) {
        FSymmetricAlgorithm = (byte) ((value & 0xFF) & 255);
    }

    public TElPGPS2K getS2K() {
        TElPGPS2K result = null;
        result = FS2K;
        return result;
    }

    public void setS2K(TElPGPS2K value) {
        FS2K = value;
    }

    public byte getS2KUsage() {
        byte result = 0;
        result = (byte) ((FS2KUsage & 0xFF) & 255);
        return result;
    }

    public void setS2KUsage(byte value) {
        FS2KUsage = (byte) ((value & 0xFF) & 255);
    }

    /**
     * Returns the field itself, so changes to the returned array change this entity.
     */
    public byte[] getIV() {
        byte[] result = new byte[0];
        result = FIV;
        return result;
    }

    public byte[] getEncryptedKey() {
        byte[] result = new byte[0];
        result = FEncryptedKey;
        return result;
    }

    public static TElPGPSecretKeyEntity create__fpcvirtualclassmethod__(Class c)
    {
        return new TElPGPSecretKeyEntity();
    }

    /**
     * Builds a FpcBaseProcVarType bound to c and the name create__fpcvirtualclassmethod__,
     * deep-copies it into pv and invokes it, so the factory that runs depends on the class passed
     * in.
     */
    public static TElPGPSecretKeyEntity create(Class c)
    {
        CreateProcVar pv = new CreateProcVar();
        TElPGPSecretKeyEntity result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    public static TElPGPSecretKeyEntity create__fpcvirtualclassmethod__(Class c, boolean Subkey)
    {
        return new TElPGPSecretKeyEntity(Subkey);
    }

    /**
     * Works like create(Class) but also passes Subkey, which selects packet type 7 or 5.
     */
    public static TElPGPSecretKeyEntity create(Class c, boolean Subkey)
    {
        CreateSubkeyProcVar pv = new CreateSubkeyProcVar();
        TElPGPSecretKeyEntity result = null;
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = boolean.class;
        new CreateSubkeyProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        result = pv.invoke(Subkey);
        return result;
    }

    /**
     * Wraps the no-argument factory call and casts its result to the entity type.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {
        }

        public final TElPGPSecretKeyEntity invoke() {
            Object[] args = new Object[0];
            return (TElPGPSecretKeyEntity) invokeObjectFunc(args);
        }
    }

    private static final class CreateSubkeyProcVar extends FpcBaseProcVarType {
        public CreateSubkeyProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateSubkeyProcVar(TMethod meth) {
            super(meth);
        }

        public CreateSubkeyProcVar() {
        }

        public final TElPGPSecretKeyEntity invoke(boolean Subkey) {
            Object[] args = new Object[1];
            args[0] = Subkey;
            return (TElPGPSecretKeyEntity) invokeObjectFunc(args);
        }
    }
}
