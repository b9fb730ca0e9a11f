/*
 * Turns a User Attribute packet body into a list of subpacket objects and back. bodyLoaded walks
 * FBuffer, decodes each one-, two- or five-octet length and keeps type 1 subpackets, recording the
 * length form each one used. beforeSave rebuilds FInternalBuffer from the list, using at least
 * that form. The entity owns its subpackets and frees them before it reloads, copies or is
 * destroyed.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;

/**
 * OpenPGP User Attribute packet (tag 17, RFC 4880, 5.12): a sequence of subpackets, each with a
 * length in the form of signature subpackets, a type octet and a body. Type 1 is an image
 * (TElPGPUserAttrImageSubpacket); subpackets of other types are skipped when read.
 */
public class TElPGPUserAttrEntity extends TElPGPEntity
{
	/**
	 * Subpackets in packet order; TElPGPUserAttr.compare matches them position by position.
	 */
	protected ArrayList FSubpackets = new ArrayList();

	public TElPGPUserAttrEntity()
	{
		super();
		FPacketType = 17;
	}

	@Override
	protected boolean isValidType(byte PacketType)
	{
		return (PacketType & 0xff) == 17;
	}

	@Override
	protected void bodyLoaded()
	{
		int Index = 0;
		// An unloaded body counts as empty, so the list just ends up cleared.
		int Size = (FBuffer != null) ? FBuffer.length : 0;
		int Len;
		int LenType;
		TElPGPUserAttrSubpacket Subpacket;
		clearSubpackets();
		while (Index < Size)
		{
			int B0 = FBuffer[Index] & 0xff;
			if (B0 < 192)
			{
				Len = B0;
				LenType = 1;
				Index += 1;
			}
			else if (B0 < 255)
			{
				// The second length octet must lie inside the body.
				if (Index + 1 >= Size)
					throw new EElPGPInvalidPacketException("Invalid PGP packet");
				// Two-octet form, for example octets 200 and 10 give ((200-192)<<8)+10+192 = 2250.
				Len = ((B0 - 192) << 8) + (FBuffer[Index + 1] & 0xff) + 192;
				LenType = 2;
				Index += 2;
			}
			else
			{
				// The 255 marker must be followed by four length octets inside the body.
				if (Index + 4 >= Size)
					throw new EElPGPInvalidPacketException("Invalid PGP packet");
				// Big-endian 32-bit length; a value with the top bit set turns negative and is
				// refused by the range check below.
				Len = ((FBuffer[Index + 1] & 0xff) << 24) | ((FBuffer[Index + 2] & 0xff) << 16)
					| ((FBuffer[Index + 3] & 0xff) << 8) | (FBuffer[Index + 4] & 0xff);
				LenType = 5;
				Index += 5;
			}
			// The length covers the type octet and the body.
			if ((Len < 1) || (Len > Size - Index))
				throw new EElPGPInvalidPacketException("Invalid PGP packet");
			// Only type 1 is kept, and it gets the body without its type octet, Len-1 bytes.
			if ((FBuffer[Index] & 0xff) == 1)
			{
				Subpacket = new TElPGPUserAttrImageSubpacket();
				// Remembers the length form that was read, so beforeSave never writes a shorter
				// one.
				Subpacket.FLengthType = (byte) LenType;
				Subpacket.loadFromBuffer(SBStrUtils.sbCopy(FBuffer, Index + 1, Len - 1), Len - 1);
				FSubpackets.add(Subpacket);
			}
			// Steps over the type octet and the body, which is also how other types are skipped.
			Index += Len;
		}
	}

	@Override
	protected void beforeSave()
	{
		int I;
		byte[] Out = new byte[0];
		for (I = 0; I <= FSubpackets.getCount() - 1; I++)
		{
			TElPGPUserAttrSubpacket Subpacket = (TElPGPUserAttrSubpacket) FSubpackets.getItem(I);
			byte[][] Body = new byte[][] { new byte[0] };
			int[] Size = new int[] { 0 };
			// This first call, with an empty buffer, learns the size in Size[0]; the second fills
			// a buffer of that size.
			Subpacket.saveToBuffer(Body, Size);
			Body[0] = new byte[Size[0]];
			Subpacket.saveToBuffer(Body, Size);
			// The length also counts the type octet.
			int Len = Size[0] + 1;
			byte[] Head;
			// Both Len and the form that was read must allow a form. A subpacket with Len 2250
			// read as two-octet is written as 200, 10, and one read with five octets keeps five
			// even when short.
			if ((Len < 192) && (Subpacket.FLengthType <= 1))
				Head = new byte[] { (byte) Len };
			else if ((Len < 8384) && (Subpacket.FLengthType <= 2))
				Head = new byte[] { (byte) (((Len - 192) >>> 8) + 192), (byte) (Len - 192) };
			else
				Head = new byte[] { (byte) 255, (byte) (Len >>> 24), (byte) (Len >>> 16), (byte) (Len >>> 8), (byte) Len };
			Out = SBUtils.sbConcatArrays(Out, SBUtils.sbConcatArrays(Head, new byte[] { Subpacket.getSubpacketType() }),
				SBStrUtils.sbCopy(Body[0], 0, Size[0]));
		}
		FInternalBuffer = Out;
	}

	/**
	 * Frees each subpacket and then empties the list, so it can be reused.
	 */
	protected final void clearSubpackets()
	{
		int I;
		for (I = 0; I <= FSubpackets.getCount() - 1; I++)
			((TElPGPUserAttrSubpacket) FSubpackets.getItem(I)).Free();
		FSubpackets.clear();
	}

	@Override
	public void Destroy()
	{
		// The subpackets are freed first, while the list that holds them still exists.
		clearSubpackets();
		Object[] Ref = new Object[] { FSubpackets };
		SBUtils.freeAndNil(Ref);
		FSubpackets = (ArrayList) Ref[0];
		super.Destroy();
	}

	@Override
	public void assign(TObject Source)
	{
		int I;
		super.assign(Source);
		if (!(Source instanceof TElPGPUserAttrEntity))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		// Replaces the current subpackets. Each source subpacket is copied into a new image
		// subpacket object, so the two entities share none.
		clearSubpackets();
		ArrayList Src = ((TElPGPUserAttrEntity) Source).FSubpackets;
		for (I = 0; I <= Src.getCount() - 1; I++)
		{
			TElPGPUserAttrSubpacket Copy = new TElPGPUserAttrImageSubpacket();
			Copy.assign((TElPGPUserAttrSubpacket) Src.getItem(I));
			FSubpackets.add(Copy);
		}
	}
}
