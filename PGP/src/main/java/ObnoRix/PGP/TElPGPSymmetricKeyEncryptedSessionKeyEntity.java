/*
 * Holds a PGP packet of type 3 whose body is a version byte, a symmetric algorithm byte, an S2K
 * specifier and then the encrypted session key bytes. bodyLoaded parses the raw FBuffer into these
 * fields and hands the S2K section to FS2K, which reports how many bytes it consumed. beforeSave
 * writes the same layout back into FInternalBuffer. Only version 4 is accepted on load, and the
 * constructor defaults to version 4. assign copies the fields, the raw buffer and the S2K state
 * from another instance of this class.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPSymmetricKeyEncryptedSessionKeyEntity extends TElPGPEntity
{
	protected byte FVersion;
	protected int FSymmetricAlgorithm;
	/**
	 * All bytes that follow the S2K specifier; null until a body is loaded or a key is set.
	 */
	protected byte[] FEncryptedKey;
	/**
	 * Owned by this entity and freed in Destroy; assign copies state into this object rather than
	 * replacing it.
	 */
	protected TElPGPS2K FS2K = new TElPGPS2K();

	/**
	 * Only packet type 3 is accepted; the byte is masked so it is compared as unsigned.
	 */
	protected boolean isValidType(byte value)
	{
		boolean result;
		result = false;
		switch ((Integer) (value & 0xFF))
		{
			case 3:
				result = true;
				break;
		}
		return result;
	}

	protected void bodyLoaded()
	{
		int Index;
		int Size;
		int S2KSize;

		Index = 0;
		// Size counts the bytes still unread from Index onward, and each parsed field reduces it.
		Size = FBuffer != null ? FBuffer.length : 0;
		if (Size < 1)
			throw new EElPGPInvalidPacketException("Invalid PGP packet");

		FVersion = (byte)(FBuffer[Index] & 0xFF);
		Index++;
		Size--;

		// Any version byte other than 4 rejects the whole packet.
		if ((FVersion & 0xFF) == 4)
		{
			if (Size < 1)
				throw new EElPGPInvalidPacketException("Invalid PGP packet");

			FSymmetricAlgorithm = FBuffer[Index] & 0xFF;
			Index++;
			Size--;

			// load returns the number of bytes it consumed, so the key starts right after it. For
			// example, a 50-byte body with a 10-byte S2K leaves 50 - 1 - 1 - 10 = 38 key bytes.
			S2KSize = FS2K.load(super.FBuffer, Index);
			Index += S2KSize;
			Size -= S2KSize;
			// setLength resizes the array held in a one-element holder
			byte[][] encryptedKeyRef = new byte[][] { FEncryptedKey };
			SBUtils.setLength(encryptedKeyRef, Size);
			FEncryptedKey = encryptedKeyRef[0];
			SBUtils.sbMove(super.FBuffer, Index, FEncryptedKey, 0, Size);
		}
		else
		{
			throw new EElPGPInvalidPacketException("Unknown PGP packet version");
		}
	}

	protected void beforeSave()
	{
		byte[] S2KBuf;
		int SizeS2K;
		int SizeEK;

		S2KBuf = new byte[0];

		try
		{

			// The S2K is serialized first so that its length is known before the output buffer is
			// sized.
			S2KBuf = FS2K.write();
			SizeS2K = S2KBuf != null ? S2KBuf.length : 0;
			SizeEK = FEncryptedKey != null ? FEncryptedKey.length : 0;
			byte[][] internalBufferRef = new byte[][] { super.FInternalBuffer };
			// The layout is 2 header bytes, then the S2K, then the key. For example, an 11-byte
			// S2K and a 32-byte key give a 45-byte buffer, with the key starting at offset 13.
			SBUtils.setLength(internalBufferRef, 2 + SizeS2K + SizeEK);
			super.FInternalBuffer = internalBufferRef[0];

			FInternalBuffer[0] = (byte) (FVersion & 0xFF);
			FInternalBuffer[1] = (byte) (FSymmetricAlgorithm & 0xFF);
			SBUtils.sbMove(S2KBuf, 0, super.FInternalBuffer, 2, SizeS2K);
			SBUtils.sbMove(FEncryptedKey, 0, super.FInternalBuffer, 2 + SizeS2K, SizeEK);
		}
		finally
		{
			// The temporary S2K buffer is released even if serialization throws.
			byte[][] s2kBufRef = new byte[][] { S2KBuf };
			SBUtils.releaseArray(s2kBufRef);
			S2KBuf = s2kBufRef[0];
		}
	}

	public final void setEncryptedKey(byte[] EncKey)
	{
		FEncryptedKey = SBUtils.cloneArray(EncKey);
	}

	public TElPGPSymmetricKeyEncryptedSessionKeyEntity()
	{
		super();
		// The default version 4 is the one value that bodyLoaded accepts.
		super.FPacketType = 3;
		FVersion = 4;
	}

	/**
	 * The S2K object and the key array are released before the base class cleanup runs.
	 */
	public void Destroy()
	{
		Object[] s2kRef = new Object[] { FS2K };
		SBUtils.freeAndNil(s2kRef);
		FS2K = (TElPGPS2K) s2kRef[0];
		byte[][] encryptedKeyRef = new byte[][] { FEncryptedKey };
		SBUtils.releaseArray(encryptedKeyRef);
		FEncryptedKey = encryptedKeyRef[0];
		super.Destroy();
	}

	public void assign(TObject Source)
	{
		// The base fields are copied before the type check, so they have already changed when the
		// cast exception is thrown.
		super.assign(Source);

		if (!(Source instanceof TElPGPSymmetricKeyEncryptedSessionKeyEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		FVersion = (byte)(((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FVersion & 0xFF);
		FSymmetricAlgorithm = ((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FSymmetricAlgorithm;
		byte[][] encryptedKeyRef = new byte[][] { FEncryptedKey };
		// The key is resized to the source's length and then copied; a null source key gives a
		// zero-length copy.
		SBUtils.setLength(encryptedKeyRef, ((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FEncryptedKey != null ? ((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FEncryptedKey.length : 0);
		FEncryptedKey = encryptedKeyRef[0];
		SBUtils.sbMove(((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FEncryptedKey, 0, FEncryptedKey, 0, FEncryptedKey != null ? FEncryptedKey.length : 0);
		byte[][] bufferRef = new byte[][] { super.FBuffer };
		SBUtils.setLength(bufferRef, ((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FBuffer != null ? ((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FBuffer.length : 0);
		super.FBuffer = bufferRef[0];
		SBUtils.sbMove(((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FBuffer, 0, super.FBuffer, 0, super.FBuffer != null ? super.FBuffer.length : 0);
		FS2K.assign(((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Source).FS2K);
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPSymmetricKeyEncryptedSessionKeyEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");

		((TElPGPSymmetricKeyEncryptedSessionKeyEntity) Dest).assign(this);
	}

	public int getSymmetricAlgorithm()
	{
		int result;
		result = 0;
		result = FSymmetricAlgorithm;
		return result;
	}

	public void setSymmetricAlgorithm(int newValue)
	{
		FSymmetricAlgorithm = newValue;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this entity.
	 */
	public byte[] getEncryptedKey()
	{
		byte[] result;
		result = new byte[0];
		result = FEncryptedKey;
		return result;
	}

	public TElPGPS2K getS2K()
	{
		TElPGPS2K result;
		result = null;
		result = FS2K;
		return result;
	}

	/**
	 * classRef is ignored; this always constructs this exact class.
	 */
	public static TElPGPSymmetricKeyEncryptedSessionKeyEntity create__fpcvirtualclassmethod__(Class classRef)
	{
		TElPGPSymmetricKeyEncryptedSessionKeyEntity result;
		result = null;
		result = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
		return result;
	}

	// Creates the instance through the virtual class constructor, looked up by name on the given class
	public static TElPGPSymmetricKeyEncryptedSessionKeyEntity create(Class classRef)
	{
		VirtualCreateProcVar createProc = new VirtualCreateProcVar();
		TElPGPSymmetricKeyEncryptedSessionKeyEntity result;
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		// The proc var is bound to classRef's create__fpcvirtualclassmethod__, deep-copied into
		// createProc, and then invoked.
		new VirtualCreateProcVar(classRef, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(createProc);
		result = createProc.invoke();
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

		public final TElPGPSymmetricKeyEncryptedSessionKeyEntity invoke()
		{
			TElPGPSymmetricKeyEncryptedSessionKeyEntity result;
			result = (TElPGPSymmetricKeyEncryptedSessionKeyEntity) invokeObjectFunc(new Object[0]);
			return result;
		}
	}
}
