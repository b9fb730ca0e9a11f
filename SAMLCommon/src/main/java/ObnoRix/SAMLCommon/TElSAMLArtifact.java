/*
 * Holds a SAML artifact made of a two-byte type code, a two-byte endpoint index and two 20-byte
 * parts (source ID and message handle), and converts it to and from Base64 text. initialize fills
 * the two parts from a hash of a URI and from 20 random bytes. saveToBuffer packs the four fields
 * big-endian in that order and Base64-encodes them, and loadFromBuffer reverses this at fixed
 * offsets. The release calls pass one-element arrays so the helper can replace the reference,
 * which is then written back to the field or local.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.system;

public class TElSAMLArtifact extends TSBBaseObject
{
	/**
	 * Set to 4 by the constructor; within this class only the constructor and loadFromBuffer
	 * assign it, since there is no setter.
	 */
	short FTypeCode;
	short FEndPointIndex;
	byte[] FSourceID;
	byte[] FMessageHandle;

	/**
	 * Concatenates the source ID and then the message handle; with both parts at 20 bytes this
	 * gives the 40 bytes that follow the four header bytes in the encoded form.
	 */
	public final byte[] getRamainingArtifact()
	{
		byte[] result = new byte[0];
		result = SBUtils.sbConcatArrays(FSourceID, FMessageHandle);
		return result;
	}

	public final void setSourceID(byte[] Value)
	{
		// A null value counts as length 0 and is rejected like any other length that is not 20.
		if ((Value != null ? Value.length : 0) == 20)
			FSourceID = SBStrUtils.sbCopy(Value);
		else
			throw new EElSAMLError("Artifact part must be 20 bytes long");
	}

	public final void setMessageHandle(byte[] Value)
	{
		if ((Value != null ? Value.length : 0) == 20)
			FMessageHandle = SBStrUtils.sbCopy(Value);
		else
			throw new EElSAMLError("Artifact part must be 20 bytes long");
	}

	@Override
	public void Destroy()
	{
		byte[][] sourceRef = new byte[][] { FSourceID };
		SBUtils.releaseArray(sourceRef);
		FSourceID = sourceRef[0];
		byte[][] handleRef = new byte[][] { FMessageHandle };
		SBUtils.releaseArray(handleRef);
		FMessageHandle = handleRef[0];
	}

	public TElSAMLArtifact()
	{
		super();
		FTypeCode = 4;
		FEndPointIndex = 0;
		FSourceID = SBUtils.emptyArray();
		FMessageHandle = SBUtils.emptyArray();
	}

	/**
	 * Size is both input and output: the caller passes the capacity of Buf and gets back the
	 * length of the Base64 text. If Buf is too small, nothing is written and Size holds the needed
	 * length, so a caller can call once to learn the size and again to fill the buffer. Example:
	 * two 20-byte parts give 44 raw bytes, which Base64 turns into 60 characters.
	 */
	public final void saveToBuffer(byte[] Buf, TSBInteger Size)
	{
		byte[] encoded = new byte[0];
		byte[] typeArr = new byte[0];
		byte[] eiArr = new byte[0];
		byte[] ramain = new byte[0];
		String strencoded = "";
		typeArr = SBUtils.getByteArrayFromWordBE((short)(FTypeCode & 0xffff));
		eiArr = SBUtils.getByteArrayFromWordBE((short)(FEndPointIndex & 0xffff));
		ramain = getRamainingArtifact();
		encoded = SBUtils.sbConcatArrays(typeArr, eiArr, ramain);
		byte[][] typeRef = new byte[][] { typeArr };
		byte[][] eiRef = new byte[][] { eiArr };
		byte[][] ramainRef = new byte[][] { ramain };
		SBUtils.releaseArrays(typeRef, eiRef, ramainRef);
		typeArr = typeRef[0];
		eiArr = eiRef[0];
		ramain = ramainRef[0];
		strencoded = SBEncoding.base64EncodeArray(encoded, false);
		byte[][] encodedRef = new byte[][] { encoded };
		SBUtils.releaseArray(encodedRef);
		encoded = encodedRef[0];
		// What goes into Buf is the bytes of the Base64 string, not the raw packed form.
		encoded = SBUtils.bytesOfString(strencoded);
		String[] strRef = new String[] { strencoded };
		SBUtils.releaseString(strRef);
		strencoded = strRef[0];
		if (TSBInteger.lower(Size, encoded != null ? encoded.length : 0))
		{
			// buffer too small: report the required size only
			TSBInteger.assign(encoded != null ? encoded.length : 0).fpcDeepCopy(Size);
			byte[][] releaseRef = new byte[][] { encoded };
			SBUtils.releaseArray(releaseRef);
			encoded = releaseRef[0];
			return;
		}
		SBUtils.sbMove(encoded, 0, Buf, 0, encoded != null ? encoded.length : 0);
		TSBInteger.assign(encoded != null ? encoded.length : 0).fpcDeepCopy(Size);
	}

	public final void loadFromBuffer(byte[] Buffer)
	{
		byte[] encoded = new byte[0];
		byte[] typeArr = new byte[0];
		byte[] eiArr = new byte[0];
		String btstring = "";
		btstring = SBUtils.stringOfBytes(Buffer);
		encoded = SBEncoding.base64DecodeArray(btstring);
		String[] strRef = new String[] { btstring };
		SBUtils.releaseString(strRef);
		btstring = strRef[0];
		// 44 is 2 + 2 + 20 + 20; any other decoded length is rejected before any field is
		// assigned, so a failed load leaves the artifact unchanged.
		if ((encoded != null ? encoded.length : 0) != 44)
			throw new EElSAMLError("Wrong artifact format");
		typeArr = SBStrUtils.sbCopy(encoded, 0, 2);
		eiArr = SBStrUtils.sbCopy(encoded, 2, 2);
		// Offsets 0 and 2 hold big-endian 16-bit words; the type code is taken as found and not
		// checked.
		FTypeCode = (short)(SBUtils.getWordBEFromByteArray(typeArr, 0) & 0xffff);
		FEndPointIndex = (short)(SBUtils.getWordBEFromByteArray(eiArr, 0) & 0xffff);
		FSourceID = SBStrUtils.sbCopy(encoded, 4, 20);
		FMessageHandle = SBStrUtils.sbCopy(encoded, 24, 20);
		byte[][] encodedRef = new byte[][] { encoded };
		byte[][] typeRef = new byte[][] { typeArr };
		byte[][] eiRef = new byte[][] { eiArr };
		SBUtils.releaseArrays(encodedRef, typeRef, eiRef);
		encoded = encodedRef[0];
		typeArr = typeRef[0];
		eiArr = eiRef[0];
	}

	public final void initialize(String URI)
	{
		byte[] buf = new byte[0];
		buf = SBStrUtils.strToUTF8(URI);
		// source ID is the hash of the URI
		FSourceID = TElHashFunction.hash(TElHashFunction.class, 28929, buf, 0, buf != null ? buf.length : 0);
		byte[][] bufRef = new byte[][] { buf };
		SBUtils.releaseArray(bufRef);
		buf = bufRef[0];
		// The released buffer is resized to 20 bytes and filled with random bytes, which become
		// the message handle, so each call produces a new handle.
		buf = (byte[]) system.fpc_setlength_dynarr_generic(buf, new byte[20], false, true);
		SBRandom.sbRndGenerate(buf, 0, 20);
		FMessageHandle = buf;
	}
	
	public short getTypeCode()	
	{
		int result = 0;
		result = FTypeCode & 0xffff;
		return (short)result;
	}
	
	public short getEndPointIndex()	
	{
		int result = 0;
		result = FEndPointIndex & 0xffff;
		return (short)result;
	}

	public void setEndPointIndex(short Value)	
	{
		int newValue = 0;
		newValue = Value;
		FEndPointIndex = (short)(newValue & 0xffff);
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this artifact's source
	 * ID.
	 */
	public byte[] getSourceID()	
	{
		byte[] result = new byte[0];
		result = FSourceID;
		return result;
	}

	/**
	 * The same sharing as getSourceID applies here: the caller receives the stored message handle
	 * array.
	 */
	public byte[] getMessageHandle()	
	{
		byte[] result = new byte[0];
		result = FMessageHandle;
		return result;
	}
}
