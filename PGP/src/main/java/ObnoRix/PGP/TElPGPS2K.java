/*
 * Holds an OpenPGP string-to-key specifier (a type byte, hash algorithm id, 8-byte salt and
 * one-byte coded iteration count) and derives key bytes from a passphrase with it. load reads the
 * type byte and passes the rest to parse, which fills the fields for types 0, 1 and 3. write and
 * save emit the same layout chosen by FType. getSymmetricKey fills the requested length by
 * chaining hash runs, each prefixed by one more zero byte than the last. The constructor allocates
 * the salt at 8 bytes, and parse, write and assign copy exactly 8 bytes into or out of it.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPS2K extends TObject 
{
	protected int FHashAlgorithm = 2;
	protected byte[] FSalt;
	/**
	 * Coded iteration count; only write and getSymmetricKey for type 3 read it.
	 */
	protected byte FCount;
	/**
	 * Selects the byte layout in write and the derivation in getSymmetricKey.
	 */
	protected byte FType = 0;

	/**
	 * Reads the fields that follow the type byte b and returns how many it consumed: 1, 9 or 10.
	 * Each length check runs before any field is written, so a short buffer leaves the object
	 * unchanged. FType is not set here; load sets it after this returns.
	 */
	protected int parse(byte[] Buffer, int Offset, byte b)
	{
		int result = 0;
		short S2KType = 0;
		int Index = 0;
		int Size = 0;
		S2KType = (short) (b & 0xff);
		Index = Offset;
		// A null buffer gives a size of zero or less, so every case throws.
		Size = (Buffer != null ? Buffer.length : 0) - Index;
		switch (S2KType & 0xff)
		{
		case 0:
			if (Size < 1)
			{
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
			}
			FHashAlgorithm = Buffer[Index] & 0xff;
			Index++;
			break;
		case 1:
			if (Size < 9)
			{
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
			}
			FHashAlgorithm = Buffer[Index] & 0xff;
			SBUtils.sbMove(Buffer, Index + 1, FSalt, 0, 8);
			Index += 9;
			break;
		case 3:
			if (Size < 10)
			{
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
			}
			FHashAlgorithm = Buffer[Index] & 0xff;
			SBUtils.sbMove(Buffer, Index + 1, FSalt, 0, 8);
			FCount = (byte) (Buffer[Index + 9] & 0xff);
			Index += 10;
			break;
		default:
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		}
		result = Index - Offset;
		return result;
	}

	/**
	 * Produces the type byte followed by its fields: 2, 10 or 11 bytes for types 0, 1 and 3. Any
	 * other type returns an empty array.
	 */
	protected byte[] write()
	{
		byte[] result = new byte[0];
		byte[][] resultRef = new byte[1][];
		switch (FType & 0xff)
		{
		case 0:
			resultRef[0] = result;
			SBUtils.setLength(resultRef, 2);
			result = resultRef[0];
			result[0] = 0;
			result[1] = (byte) (FHashAlgorithm & 0xff);
			break;
		case 1:
			resultRef[0] = result;
			SBUtils.setLength(resultRef, 10);
			result = resultRef[0];
			result[0] = 1;
			result[1] = (byte) (FHashAlgorithm & 0xff);
			SBUtils.sbMove(FSalt, 0, result, 2, 8);
			break;
		case 3:
			resultRef[0] = result;
			SBUtils.setLength(resultRef, 11);
			result = resultRef[0];
			result[0] = 3;
			result[1] = (byte) (FHashAlgorithm & 0xff);
			SBUtils.sbMove(FSalt, 0, result, 2, 8);
			result[10] = (byte) (FCount & 0xff);
			break;
		}
		return result;
	}

	public final void setSalt(byte[] value)
	{
		FSalt = SBUtils.cloneArray(value);
	}

	public TElPGPS2K()
	{
		byte[][] saltRef = new byte[][] { FSalt };
		SBUtils.setLength(saltRef, 8);
		FSalt = saltRef[0];
	}

	/**
	 * Releases the salt buffer before the base class teardown.
	 */
	@Override
	public void Destroy()
	{
		byte[][] saltRef = new byte[][] { FSalt };
		SBUtils.releaseArray(saltRef);
		FSalt = saltRef[0];
		super.Destroy();
	}

	/**
	 * Copies the source salt into this object's existing 8-byte buffer, so the two objects do not
	 * share it.
	 */
	public void assign(TObject Source)
	{
		if (!(Source instanceof TElPGPS2K))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		FHashAlgorithm = ((TElPGPS2K)Source).FHashAlgorithm;
		FCount = (byte) (((TElPGPS2K)Source).FCount & 0xff);
		SBUtils.sbMove(((TElPGPS2K)Source).FSalt, 0, FSalt, 0, 8);
		FType = (byte) (((TElPGPS2K)Source).FType & 0xff);
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPS2K))
		{
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		}
		((TElPGPS2K)Dest).assign(this);
	}

	/**
	 * Returns the total bytes consumed, including the type byte; for example, type 3 consumes 1 +
	 * 10 = 11. Type 2 is rejected before parse runs, and FType changes only if parse succeeds.
	 */
	public final int load(byte[] Buffer, int Offset)
	{
		int result = 0;
		int Index = 0;
		int Size = 0;
		int S2KSize = 0;
		short T = 0;
		Index = Offset;
		Size = (Buffer != null ? Buffer.length : 0) - Index;
		if (Size < 1)
		{
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		}
		T = (short) (Buffer[Index] & 0xff);
		Index++;
		if (T == 2)
		{
			throw new EElPGPInvalidPacketException("Invalid PGP packet");
		}
		S2KSize = parse(Buffer, Index, (byte) T);
		FType = (byte) T;
		Index += S2KSize;
		result = Index - Offset;
		return result;
	}

	public final byte[] save()
	{
		byte[] result = new byte[0];
		result = write();
		return result;
	}

	/**
	 * Count is the number of digests needed, rounded up; for Needed 32 and DigestSize 20, (31 /
	 * 20) + 1 = 2. Data is sized for the longest zero prefix (Count - 1) plus the 8-byte salt plus
	 * the passphrase.
	 */
	public byte[] getSymmetricKey(String Passphrase, int Needed)
	{
		byte[] result = new byte[0];
		byte[] Buf = new byte[0];
		byte[] Data = new byte[0];
		byte[] PPBuf = new byte[0];
		int DigestSize = 0;
		int Count = 0;
		int Index = 0;
		int ItSize = 0;
		int PaddIndex = 0;
		int PassLen = 0;
		TElHashFunction HashFunction = null;
		byte[][] arrayRef = new byte[1][];
		try
		{
			HashFunction = null;
			arrayRef[0] = Buf;
			SBUtils.setLength(arrayRef, 0);
			Buf = arrayRef[0];
			arrayRef[0] = result;
			SBUtils.setLength(arrayRef, Needed);
			result = arrayRef[0];
			DigestSize = SBPGPMD.mdGetDigestSize(FHashAlgorithm);
			Count = (Needed - 1) / DigestSize + 1;
			PPBuf = SBPGPUtils.encodePassword(Passphrase);
			PassLen = PPBuf != null ? PPBuf.length : 0;
			arrayRef[0] = Data;
			SBUtils.setLength(arrayRef, PassLen + Count - 1 + 8);
			Data = arrayRef[0];
			switch (FType & 0xff)
			{
			case 3:
				// Each round feeds Index zero bytes first, then writes the salt and passphrase at
				// the start of Data and hashes them repeatedly.
				for (Index = 0; Index <= Count - 1; Index++)
				{
					for (PaddIndex = 0; PaddIndex <= Index - 1; PaddIndex++)
					{
						Data[PaddIndex] = 0;
					}
					TElHashFunction[] functions = new TElHashFunction[1];
					SBPGPMD.mdInitialize(functions, FHashAlgorithm);
					HashFunction = functions[0];
					if (Index > 0)
					{
						HashFunction.update(Data, 0, Index);
					}
					SBUtils.sbMove(FSalt, 0, Data, 0, 8);
					if (PassLen > 0)
					{
						SBUtils.sbMove(PPBuf, 0, Data, 8, PassLen);
					}
					// decode the one-byte coded iteration count
					ItSize = (short) ((FCount & 0xff) & 0xf);
					ItSize = ItSize + 16;
					// For example, FCount 0x60 gives (16 + 0) << (6 + 6) = 65536 bytes to hash.
					ItSize = ItSize << (((FCount & 0xff) >>> 4) + 6);
					// ItSize counts the bytes still to hash. Whole salt-plus-passphrase chunks are
					// fed while more than one chunk remains. The final update then feeds the
					// remaining ItSize bytes from the start of Data.
					while (PassLen + 8 < ItSize)
					{
						HashFunction.update(Data, 0, PassLen + 8);
						ItSize = ItSize - 8 - PassLen;
					}
					if (ItSize > 0)
					{
						HashFunction.update(Data, 0, ItSize);
					}
					functions[0] = HashFunction;
					Buf = SBPGPMD.mdFinalize(functions);
					HashFunction = functions[0];
					// Only the last digest can overrun the result. With Needed 32 and DigestSize
					// 20, round 1 gives 40 > 32, so 12 bytes are copied at offset 20. When Needed
					// is an exact multiple, this branch is never taken.
					if (DigestSize * (Index + 1) > Needed)
					{
						SBUtils.sbMove(Buf, 0, result, Index * DigestSize, Needed % DigestSize);
					}
					else
					{
						SBUtils.sbMove(Buf, 0, result, Index * DigestSize, DigestSize);
					}
				}
				break;
			// The zero prefix, salt and passphrase lie contiguously in Data and are hashed in one
			// call of Index + 8 + PassLen bytes.
			case 1:
				for (Index = 0; Index <= Count - 1; Index++)
				{
					for (PaddIndex = 0; PaddIndex <= Index - 1; PaddIndex++)
					{
						Data[PaddIndex] = 0;
					}
					SBUtils.sbMove(FSalt, 0, Data, Index, 8);
					if (PassLen > 0)
					{
						SBUtils.sbMove(PPBuf, 0, Data, Index + 8, PassLen);
					}
					Buf = SBPGPMD.mdHash(FHashAlgorithm, Data, Index + (PassLen + 8));
					if (DigestSize * (Index + 1) > Needed)
					{
						SBUtils.sbMove(Buf, 0, result, Index * DigestSize, Needed % DigestSize);
					}
					else
					{
						SBUtils.sbMove(Buf, 0, result, Index * DigestSize, DigestSize);
					}
				}
				break;
			// Only the zero prefix and the passphrase are hashed; no salt is used.
			case 0:
				for (Index = 0; Index <= Count - 1; Index++)
				{
					for (PaddIndex = 0; PaddIndex <= Index - 1; PaddIndex++)
					{
						Data[PaddIndex] = 0;
					}
					if (PassLen > 0)
					{
						SBUtils.sbMove(PPBuf, 0, Data, Index, PassLen);
					}
					Buf = SBPGPMD.mdHash(FHashAlgorithm, Data, PassLen + Index);
					if (DigestSize * (Index + 1) > Needed)
					{
						SBUtils.sbMove(Buf, 0, result, Index * DigestSize, Needed % DigestSize);
					}
					else
					{
						SBUtils.sbMove(Buf, 0, result, Index * DigestSize, DigestSize);
					}
				}
				break;
			default:
				// types 100..110 are recognised but not supported
				if ((FType & 0xff) >= 100 && (FType & 0xff) <= 110)
				{
					throw new EElPGPInvalidS2KException("Unsupported S2K type");
				}
				throw new EElPGPInvalidS2KException("Invalid S2K type");
			}
			// Zeroes the last digest before it is released.
			for (Index = 0; Index <= (Buf != null ? Buf.length : 0) - 1; Index++)
			{
				Buf[Index] = 0;
			}
		}
		finally
		{
			// Runs even when a case throws, so the working buffers and the encoded passphrase are
			// always released.
			byte[][] bufRef = new byte[][] { Buf };
			byte[][] dataRef = new byte[][] { Data };
			SBUtils.releaseArrays(bufRef, dataRef);
			Buf = bufRef[0];
			Data = dataRef[0];
			byte[][] passRef = new byte[][] { PPBuf };
			SBUtils.releaseArray(passRef);
			PPBuf = passRef[0];
		}
		return result;
	}

	public byte getS2KType()
	{
		short result = 0;
		result = (short) (FType & 0xff);
		return (byte) result;
	}

	public void setS2KType(byte b)
	{
		short value = 0;
		value = (short) (b & 0xff);
		FType = (byte) value;
	}

	/**
	 * Returns the internal array itself, so writing into it changes this object's salt.
	 */
	public byte[] getSalt()
	{
		byte[] result = new byte[0];
		result = FSalt;
		return result;
	}

	public byte getCount()
	{
		short result = 0;
		result = (short) (FCount & 0xff);
		return (byte) result;
	}

	public void setCount(byte b)
	{
		short value = 0;
		value = (short) (b & 0xff);
		FCount = (byte) value;
	}

	public int getHashAlgorithm()
	{
		int result = 0;
		result = FHashAlgorithm;
		return result;
	}

	public void setHashAlgorithm(int value)
	{
		FHashAlgorithm = value;
	}

	/**
	 * Ignores c and returns a new TElPGPS2K.
	 */
	public static TElPGPS2K create__fpcvirtualclassmethod__(
			Class<? extends TElPGPS2K> c)
	{
		TElPGPS2K result = null;
		result = new TElPGPS2K();
		return result;
	}

	/**
	 * Binds a procedure variable to the static method above by name, copies it into pv, and
	 * invokes it.
	 */
	public static TElPGPS2K create(Class<? extends TElPGPS2K> c)
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		TElPGPS2K result = null;
		((VirtualClassMethodPv) new VirtualClassMethodPv(c,
				"create__fpcvirtualclassmethod__", new Class[] { Class.class}))
				.fpcDeepCopy(pv);
		result = ((VirtualClassMethodPv) pv).invoke();
		return result;
	}

	/**
	 * Wraps a method reference; invoke calls it with an empty argument array and casts the result
	 * to TElPGPS2K.
	 */
	private static final class VirtualClassMethodPv extends FpcBaseProcVarType
	{
		public VirtualClassMethodPv(Object inst, String methodName,
				Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodPv()
		{
		}

		public final TElPGPS2K invoke()
		{
			TElPGPS2K result = null;
			result = (TElPGPS2K) invokeObjectFunc(new Object[] {});
			return result;
		}
	}
}
