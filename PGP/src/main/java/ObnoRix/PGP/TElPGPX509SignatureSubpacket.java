/*
 * Represents a signature subpacket holding three header bytes followed by an encoded X.509
 * certificate, and reports a fixed packet type of 100. loadFromBuffer splits incoming bytes into
 * the three header fields and passes the rest to the owned certificate. saveToBuffer works in two
 * passes: the first call learns the required size, and a second call with a large enough buffer
 * writes the header and the certificate bytes. assign and assignTo copy the header bytes and clone
 * the certificate between two instances, and Destroy frees the certificate this instance owns.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPX509SignatureSubpacket extends TElPGPSignatureSubpacket
{
	byte FByte1;
	byte FByte2;
	byte FByte3;
	/**
	 * Owned by this subpacket: created with it, filled by loadFromBuffer or assign, and freed in
	 * Destroy.
	 */
	TElX509Certificate FCertificate = new TElX509Certificate(null);
	
	byte getPacketType()
	{
		byte result = 0;
		result = (byte)100;
		return result;
	}
	
	
	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// At least four bytes are required: three header bytes plus at least one certificate byte.
		if (Size < 4)
		{
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
		}
		FByte1 = (byte)((short)(Buffer[0] & 0xFF) & 0xff);
		FByte2 = (byte)((short)(Buffer[1] & 0xFF) & 0xff);
		FByte3 = (byte)((short)(Buffer[2] & 0xFF) & 0xff);
		try
		{
			// The certificate takes everything after the header, so a 503-byte subpacket passes
			// 500 bytes starting at offset 3.
			FCertificate.loadFromBuffer(Buffer, 3, Size - 3);
		}
		catch (Exception e)
		{
			// Exceptions the default handler claims are rethrown unchanged; any other certificate
			// failure is reported as an invalid subpacket.
			if (!SBUtils.defaultExceptionHandler(e))
			{
				throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
			}
			else throw e;
		}
	}
	
	
	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte[] TmpBuf = new byte[0];
		try
		{
			int SaveSize = 0;
			SaveSize = 0;
			// a zero size asks the certificate for the size it needs
			byte[][] bufferRef = new byte[][]{Buffer[0]};
			int[] sizeRef = new int[]{SaveSize};
			FCertificate.saveToBuffer(bufferRef, sizeRef);
			Buffer[0] = bufferRef[0];
			SaveSize = sizeRef[0];
			// If the caller's buffer is empty or smaller than the certificate size plus three
			// header bytes, only the required size is returned, so a 500-byte certificate yields
			// 503 and the caller can allocate and call again.
			if ((Buffer[0] != null ? Buffer[0].length : 0) == 0 || SaveSize + 3 > Size[0])
			{
				Size[0] = SaveSize + 3;
				return;
			}
			else
			{
				Size[0] = SaveSize + 3;
				// The header bytes go first, at offsets 0 to 2, in the same order loadFromBuffer
				// reads them.
				Buffer[0][0] = (byte)((short)(FByte1 & 0xFF) & 0xff);
				Buffer[0][1] = (byte)((short)(FByte2 & 0xFF) & 0xff);
				Buffer[0][2] = (byte)((short)(FByte3 & 0xFF) & 0xff);
				byte[][] tmpRef = new byte[][]{TmpBuf};
				// The certificate is written into a temporary buffer of the size learned above and
				// then copied in after the header, at offset 3.
				SBUtils.setLength(tmpRef, SaveSize);
				TmpBuf = tmpRef[0];
				byte[][] tmpSaveRef = new byte[][]{TmpBuf};
				int[] tmpSizeRef = new int[]{SaveSize};
				FCertificate.saveToBuffer(tmpSaveRef, tmpSizeRef);
				TmpBuf = tmpSaveRef[0];
				SaveSize = tmpSizeRef[0];
				SBUtils.sbMove(TmpBuf, 0, Buffer[0], 3, SaveSize);
			}
		}
		finally
		{
			// This runs on both the early return and the full write, so the temporary buffer is
			// released in each case.
			byte[][] releaseRef = new byte[][]{TmpBuf};
			SBUtils.releaseArray(releaseRef);
			TmpBuf = releaseRef[0];
		}
	}
	
	
	public TElPGPX509SignatureSubpacket()
	{
		super();
		// These defaults stay until loadFromBuffer or assign replaces them, and a fresh instance
		// saves them as its first three bytes.
		FByte1 = (byte)1;
		FByte2 = (byte)1;
		FByte3 = (byte)4;
	}
	
	public void Destroy()
	{
		Object[] certificateRef = new Object[]{FCertificate};
		SBUtils.freeAndNil(certificateRef);
		FCertificate = (TElX509Certificate)certificateRef[0];
		super.Destroy();
	}
	
	
	public void assign(TObject Source)
	{
		// The base class state is copied before the type check, so a source of the wrong type
		// throws only after that copy has run.
		super.assign(Source);
		if (!(Source instanceof TElPGPX509SignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FByte1 = (byte)((short)(((TElPGPX509SignatureSubpacket)(Source)).FByte1 & 0xFF) & 0xff);
		FByte2 = (byte)((short)(((TElPGPX509SignatureSubpacket)(Source)).FByte2 & 0xFF) & 0xff);
		FByte3 = (byte)((short)(((TElPGPX509SignatureSubpacket)(Source)).FByte3 & 0xFF) & 0xff);
		((TElPGPX509SignatureSubpacket)(Source)).FCertificate.clone(FCertificate, false);
	}
	
	
	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPX509SignatureSubpacket))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPX509SignatureSubpacket)(Dest)).assign(this);
	}
	
	
	public TElX509Certificate getCertificate()
	{
		TElX509Certificate result = null;
		result = FCertificate;
		return result;
	}
	
	public static TElPGPX509SignatureSubpacket create(Class c)
	{
		TElPGPX509SignatureSubpacket result = null;
		{
			class CreateProcVar extends FpcBaseProcVarType
			{
				public CreateProcVar(java.lang.Object inst,java.lang.String methodName,java.lang.Class[] argTypes)
				{
					super(inst,methodName,argTypes);
				}
				
				public CreateProcVar(TMethod meth)
				{
					super(meth);
				}
				
				public CreateProcVar()
				{
				}
				
				public final TElPGPX509SignatureSubpacket invoke()
				{
					TElPGPX509SignatureSubpacket result = null;
					java.lang.Object[] args = new java.lang.Object[0];
					result = (TElPGPX509SignatureSubpacket)invokeObjectFunc(args);
					return result;
				}
			}
			CreateProcVar pv = new CreateProcVar();
			// Binds the wrapper to the method named create__fpcvirtualclassmethod__ on the class
			// passed as c and invokes it, so the factory used depends on c rather than on this
			// class.
			new CreateProcVar(c, "create__fpcvirtualclassmethod__", new java.lang.Class[] {java.lang.Class.class}).fpcDeepCopy(pv);
			result = pv.invoke();
		}
		return result;
	}
	
	public static TElPGPX509SignatureSubpacket create__fpcvirtualclassmethod__(Class c)
	{
		TElPGPX509SignatureSubpacket result = null;
		// This factory ignores c and builds this class with its default header bytes.
		result = new TElPGPX509SignatureSubpacket();
		return result;
	};
};
