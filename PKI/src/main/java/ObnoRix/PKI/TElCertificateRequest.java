/*
 * Holds one PKCS #10 certification request and converts it between encoded and parsed form.
 * loadFromBuffer decodes raw, base64 or base64-unicode input and hands the top-level SEQUENCE to
 * readRequestFromASN, which fills subject, key identifiers, key material, attributes, signed bytes
 * and signature; processAttributes then copies a requested-extensions attribute into FExtensions.
 * generate runs the other way: it creates or checks key material, may add a subject key
 * identifier, encodes and signs, then re-parses the result while keeping a clone of the private
 * key. Saving copies FSource, and many buffer methods size their output in two passes: learn the
 * length, allocate, call again.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBMSKeyBlob;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBRC4;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElCertificateExtensions;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAAlgorithmIdentifier;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECAlgorithmIdentifier;
import ObnoRix.Base.TElECDSAAlgorithmIdentifier;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElExtensionReader;
import ObnoRix.Base.TElExtensionWriter;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElGOST2001KeyMaterial;
import ObnoRix.Base.TElGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElGOST3411WithGOST3410AlgorithmIdentifier;
import ObnoRix.Base.TElGOST94KeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAAlgorithmIdentifier;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAOAEPAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPSSAlgorithmIdentifier;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TPVKHeader;
import ObnoRix.Base.TRC4Context;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.freepascal.rtl.system;

// 
//   Parses and creates PKCS #10 certification requests, validates their signatures
//   and gives access to the key parameters of the subject.
// 
public class TElCertificateRequest extends TSBBaseObject
{
	/**
	 * The encoded request as last loaded or generated. The save methods copy from it instead of
	 * re-encoding, so edits to the subject, attributes or extensions show up in it only after the
	 * next generate. After loadFromBuffer it holds exactly the bytes of the first top-level
	 * element, so trailing input is dropped.
	 */
	byte[] FSource;
	/**
	 * Subject name, reused across loads: clearInfo empties it and readRequestFromASN refills the
	 * same object, so a reference from getSubject stays current. writeName may rewrite its string
	 * tags in place.
	 */
	TElRelativeDistinguishedName FName = new TElRelativeDistinguishedName();
	/**
	 * Attributes from the optional [0] field of the request info; clearInfo empties it and
	 * readRequestFromASN refills it when that field is present. Values are kept as encoded DER and
	 * writeAttributes puts them back unchanged.
	 */
	TElPKCS7Attributes FAttributes = new TElPKCS7Attributes();
	/**
	 * Version number; on load it is the first content byte of the version INTEGER, on generate it
	 * is written back as an INTEGER.
	 */
	int FVersion;
	/**
	 * Subject public key bytes from the BIT STRING, with a leading zero unused-bits octet removed;
	 * encoding writes the key from FKeyMaterial, not from this field.
	 */
	byte[] FPublicKey;
	/**
	 * Algorithm identifier of the outer signature, owned by this object: replacements free the old
	 * instance first, and getSignatureAlgorithm reports 65535 while it is null.
	 */
	TElAlgorithmIdentifier FSignatureAlgorithmIdentifier;
	/**
	 * Algorithm identifier of the subject public key, owned like the signature identifier;
	 * writeSubjectPublicKeyInfo returns an empty array while it is null.
	 */
	TElAlgorithmIdentifier FAlgorithmIdentifier;
	/**
	 * Signature bytes. sign stores them while the request is being written and writeSignature
	 * reads them, so the two must run in that order; on load they come from the outer BIT STRING.
	 */
	byte[] FSignature;
	/**
	 * Extensions requested by the subject. processAttributes fills it from the extension
	 * attribute; writeAttributes writes it back when getIncluded is non-zero or other extensions
	 * exist.
	 */
	TElCertificateExtensions FExtensions = new TElCertificateExtensions();
	/**
	 * Key material owned by this object. After a load it holds the public key parsed from the
	 * request; after generate, setKeyMaterial or loadKeyFromBuffer it may also hold a secret key,
	 * which sign, getPrivateKey and the key-export methods need.
	 */
	TElPublicKeyMaterial FKeyMaterial = null;
	/**
	 * The exact DER bytes of the CertificationRequestInfo as they appear in the loaded buffer,
	 * which validateSignature hashes; readRequestFromASN is where it is filled, so it reflects the
	 * last parsed request.
	 */
	byte[] FTBS;
	/**
	 * Option bits read by the writers: value 1 makes setupExtensions add a subject key identifier,
	 * value 2 makes addExtensionsAttribute use the alternate extension OID, value 4 makes
	 * writeName retag string values. The constructor sets 4.
	 */
	short FOptions;
	/**
	 * When true, generate keeps the current FKeyMaterial, which must hold a secret key and match
	 * the requested algorithm, instead of creating and generating a new key.
	 */
	boolean FPreserveKeyMaterial;

	/**
	 * Scratch state shared between writeAttributes and the static addExtensionsAttribute. Lst
	 * collects one encoded Attribute per entry, TmpLst is the pair of OID and value SET reused for
	 * every attribute, SetLst holds the values of the current SET, and owner gives the static
	 * helper access to the request's fields.
	 */
	private static class AttributesFrame
	{
		public byte[][] Lst;
		public byte[][] TmpLst;
		public byte[][] SetLst;
		public TElCertificateRequest owner;
	}

	/**
	 * Resets the parsed state before a new parse. The name and attribute objects are emptied
	 * rather than replaced, while identifiers and key material are freed and set to null, which is
	 * why generate clones its key before calling loadFromBuffer. FTBS, FOptions and
	 * FPreserveKeyMaterial are left alone.
	 */
	protected final void clearInfo()
	{
		// Counts are set to zero instead of creating new objects, so references returned by
		// getSubject and getAttributes stay attached to this request.
		FName.setCount(0);
		FAttributes.setCount(0);
		FVersion = 0;
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = FPublicKey;
		SBUtils.setLength(ref1, 0);
		FPublicKey = ref1[0];
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = FSignature;
		SBUtils.setLength(ref3, 0);
		FSignature = ref3[0];
		// Nulling the identifiers makes getSignatureAlgorithm and getPublicKeyAlgorithm report
		// 65535 and writeSignatureAlgorithm return an empty array until a new request is parsed.
		if (FAlgorithmIdentifier != null)
		{
			Object[] tempRef_FAlgorithmIdentifier = new Object[1];
			tempRef_FAlgorithmIdentifier[0] = FAlgorithmIdentifier;
			SBUtils.freeAndNil(tempRef_FAlgorithmIdentifier);
			FAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FAlgorithmIdentifier[0];
		}
		if (FSignatureAlgorithmIdentifier != null)
		{
			Object[] tempRef_FSignatureAlgorithmIdentifier = new Object[1];
			tempRef_FSignatureAlgorithmIdentifier[0] = FSignatureAlgorithmIdentifier;
			SBUtils.freeAndNil(tempRef_FSignatureAlgorithmIdentifier);
			FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FSignatureAlgorithmIdentifier[0];
		}
		// Freeing the key here drops any secret key too; callers that must keep it clone it first.
		if (FKeyMaterial != null)
		{
			Object[] tempRef_FKeyMaterial = new Object[1];
			tempRef_FKeyMaterial[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempRef_FKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
		}
		byte[][] ref4 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref4,0);
		byte[][] ref5 = ref4;
		ref5[0] = FSource;
		SBUtils.setLength(ref5, 0);
		FSource = ref5[0];
		// Extensions are cleared so that processAttributes starts from an empty set when the new
		// request is read.
		FExtensions.clearExtensions();
	}

	/**
	 * Encodes the whole request as SEQUENCE { info, signatureAlgorithm, signature }. Throws
	 * EElCertificateRequestError from sign when the key or signature identifier is missing or
	 * unusable.
	 */
	protected final byte[] writeCertificateRequest()
	{
		byte[] result = new byte[0];
		byte[][] ref = new byte[0][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] Lst = ref;
		byte[][][] ref1 = new byte[1][][];
		system.fpc_initialize_array_dynarr(ref1,0);
		byte[][][] ref2 = ref1;
		ref2[0] = Lst;
		SBUtils.setLength(ref2, 3);
		Lst = ref2[0];
		// The info must be encoded before signing because its bytes are what sign signs, and sign
		// must run before writeSignature because that reads FSignature; swapping the last two
		// steps would write the previous signature.
		Lst[0] = writeCertificationRequestInfo();
		FSignature = sign(Lst[0]);
		Lst[1] = writeSignatureAlgorithm();
		Lst[2] = writeSignature();
		// The three encoded parts are wrapped in one outer SEQUENCE.
		result = SBASN1.writeArraySequence(Lst);
		byte[][] ref3 = new byte[0][];
		system.fpc_initialize_array_dynarr(ref3,0);
		Lst = ref3;
		return result;
	}

	/**
	 * Encodes SEQUENCE { version, subject, subjectPublicKeyInfo, attributes }. writeAttributes is
	 * called unconditionally, so the fourth element is present even with no attributes, which
	 * readRequestFromASN accepts as long as it is a constructed [0].
	 */
	protected final byte[] writeCertificationRequestInfo()
	{
		byte[] result = new byte[0];
		byte[][] ref = new byte[0][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] Lst = ref;
		byte[][][] ref1 = new byte[1][][];
		system.fpc_initialize_array_dynarr(ref1,0);
		byte[][][] ref2 = ref1;
		ref2[0] = Lst;
		SBUtils.setLength(ref2, 4);
		Lst = ref2[0];
		// version as ASN.1 INTEGER (tag 2)
		Lst[0] = SBASN1.writeInteger(FVersion, (byte) 2);
		// writeName may change the tags of FName itself when option bit 4 is set, so the subject
		// object seen by getSubject is altered by encoding.
		Lst[1] = writeName(FName);
		// An empty array comes back here when FAlgorithmIdentifier is null.
		Lst[2] = writeSubjectPublicKeyInfo();
		Lst[3] = writeAttributes();
		result = SBASN1.writeArraySequence(Lst);
		byte[][] ref3 = new byte[0][];
		system.fpc_initialize_array_dynarr(ref3,0);
		Lst = ref3;
		return result;
	}

	/**
	 * Encodes FSignatureAlgorithmIdentifier with the two-pass saveToBuffer pattern: the first call
	 * with size 0 reports the needed length, the array is resized, the second call fills it, and
	 * the result is trimmed to the reported size. With no identifier it returns an empty array.
	 */
	protected final byte[] writeSignatureAlgorithm()
	{
		byte[] result = new byte[0];
		int Sz = 0;
		if (FSignatureAlgorithmIdentifier != null)
		{
			Sz = 0;
			TElAlgorithmIdentifier identifier = FSignatureAlgorithmIdentifier;
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = result;
			int[] tmpArray = new int[1];
			tmpArray[0] = Sz;
			identifier.saveToBuffer(ref1, tmpArray);
			Sz = tmpArray[0];
			result = ref1[0];
			system.fpc_initialize_array_dynarr(ref1,0);
			ref1[0] = result;
			SBUtils.setLength(ref1, Sz);
			result = ref1[0];
			// A reported size of 0 skips the second call and leaves a zero-length result.
			if (Sz > 0)
			{
				TElAlgorithmIdentifier identifier1 = FSignatureAlgorithmIdentifier;
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2,0);
				byte[][] ref3 = ref2;
				ref3[0] = result;
				int[] tmpArray1 = new int[1];
				tmpArray1[0] = Sz;
				identifier1.saveToBuffer(ref3, tmpArray1);
				Sz = tmpArray1[0];
				result = ref3[0];
				system.fpc_initialize_array_dynarr(ref3,0);
				ref3[0] = result;
				SBUtils.setLength(ref3, Sz);
				result = ref3[0];
			}
		}
		else
		{
			result = SBUtils.emptyArray();
		}
		return result;
	}

	/**
	 * Wraps FSignature in a BIT STRING; FSignature must already have been set by sign.
	 */
	protected final byte[] writeSignature()
	{
		byte[] result = new byte[0];
		result = SBASN1.writeBitString(FSignature);
		return result;
	}

	/**
	 * Encodes a distinguished name as DER. When saveToTag reports failure the result is an empty
	 * array; the tag is freed in finally even if saving throws.
	 */
	protected final byte[] writeName(TElRelativeDistinguishedName Name)
	{
		byte[] result = new byte[0];
		int I1 = 0;
		TElASN1ConstrainedTag Tag;
		Tag = null;
		// With option bit 4 the tags of Name are rewritten in place before encoding, so the
		// caller's object keeps the new tags afterwards; the constructor turns this bit on by
		// default.
		if ((short)(FOptions & 4) != 0)
		{
			// e-mail values are written as IA5String (22), all others as PrintableString (19)
			for (int I = 0, stop = Name.getCount() - 1; I <= stop; I++)
			{
				if (!SBUtils.compareContent(Name.getOID(I), TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL)))
				{
					Name.setTag(I, (byte) 19);
				}
				else
				{
					Name.setTag(I, (byte) 22);
				}
			}
		}
		result = SBUtils.emptyArray();
		Tag = TElASN1ConstrainedTag.createInstance();
		try
		{
			if (Name.saveToTag(Tag))
			{
				// Same two-pass sizing as writeSignatureAlgorithm: measure with size 0, resize,
				// write, then trim to the final length.
				I1 = 0;
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = result;
				int[] tmpArray = new int[1];
				tmpArray[0] = I1;
				((TElASN1CustomTag)Tag).saveToBuffer(ref1, tmpArray);
				I1 = tmpArray[0];
				result = ref1[0];
				system.fpc_initialize_array_dynarr(ref1,0);
				ref1[0] = result;
				SBUtils.setLength(ref1, I1);
				result = ref1[0];
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2,0);
				byte[][] ref3 = ref2;
				ref3[0] = result;
				int[] tmpArray1 = new int[1];
				tmpArray1[0] = I1;
				((TElASN1CustomTag)Tag).saveToBuffer(ref3, tmpArray1);
				I1 = tmpArray1[0];
				result = ref3[0];
				system.fpc_initialize_array_dynarr(ref3,0);
				ref3[0] = result;
				SBUtils.setLength(ref3, I1);
				result = ref3[0];
			}
		}
		finally
		{
			Object[] tempRef_Tag = new Object[1];
			tempRef_Tag[0] = Tag;
			SBUtils.freeAndNil(tempRef_Tag);
			Tag = (TElASN1ConstrainedTag) tempRef_Tag[0];
		}
		return result;
	}

	/**
	 * Encodes SubjectPublicKeyInfo as SEQUENCE { algorithm, BIT STRING key }, measuring and
	 * writing both parts in two passes through Size. With no FAlgorithmIdentifier the result is an
	 * empty array; when it is set, FKeyMaterial must be present as well.
	 */
	protected final byte[] writeSubjectPublicKeyInfo()
	{
		TSBInteger Size = new TSBInteger();
		byte[] result = new byte[0];
		byte[][] ref = new byte[0][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] Lst = ref;
		byte[] KeyBlob = new byte[0];
		byte[] Algorithm = new byte[0];
		if (FAlgorithmIdentifier != null)
		{
			try
			{
				// RSA material gets the same raw-public-key setting used by createKeyMaterial and
				// setKeyMaterial before the key is saved.
				if (FKeyMaterial instanceof TElRSAKeyMaterial)
				{
					((TElRSAKeyMaterial) FKeyMaterial).setRawPublicKey(true);
				}
				// The first savePublic call with size 0 learns the key length; the array is then
				// sized and the second call fills it.
				TSBInteger.assign(0).fpcDeepCopy(Size);
				FKeyMaterial.savePublic(KeyBlob, 0, Size);
				byte[][] ref1 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref1,0);
				byte[][] ref2 = ref1;
				ref2[0] = KeyBlob;
				SBUtils.setLength(ref2, TSBInteger.assign(Size));
				KeyBlob = ref2[0];
				FKeyMaterial.savePublic(KeyBlob, 0, Size);
				byte[][] ref3 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref3,0);
				byte[][] ref4 = ref3;
				ref4[0] = KeyBlob;
				SBUtils.setLength(ref4, TSBInteger.assign(Size));
				KeyBlob = ref4[0];
				// The key bytes become the BIT STRING content; the encoding adds the unused-bits
				// octet that readRequestFromASN later strips.
				KeyBlob = SBASN1.writeBitString(KeyBlob);
				// Size still holds the key length here, so it is reset to 0 before the identifier
				// is measured in the same two-pass way.
				TSBInteger.assign(0).fpcDeepCopy(Size);
				{
					TElAlgorithmIdentifier identifier = FAlgorithmIdentifier;
					byte[][] ref5 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref5,0);
					byte[][] ref6 = ref5;
					ref6[0] = Algorithm;
					int[] tmpArray = new int[1];
					tmpArray[0] = Size.value;
					identifier.saveToBuffer(ref6, tmpArray);
					Size.value = tmpArray[0];
					Algorithm = ref6[0];
				}
				byte[][] ref7 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref7,0);
				byte[][] ref8 = ref7;
				ref8[0] = Algorithm;
				SBUtils.setLength(ref8, TSBInteger.assign(Size));
				Algorithm = ref8[0];
				{
					TElAlgorithmIdentifier identifier1 = FAlgorithmIdentifier;
					byte[][] ref9 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref9,0);
					byte[][] ref10 = ref9;
					ref10[0] = Algorithm;
					int[] tmpArray1 = new int[1];
					tmpArray1[0] = Size.value;
					identifier1.saveToBuffer(ref10, tmpArray1);
					Size.value = tmpArray1[0];
					Algorithm = ref10[0];
				}
				byte[][] ref11 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref11,0);
				byte[][] ref12 = ref11;
				ref12[0] = Algorithm;
				SBUtils.setLength(ref12, TSBInteger.assign(Size));
				Algorithm = ref12[0];
				byte[][][] ref13 = new byte[1][][];
				system.fpc_initialize_array_dynarr(ref13,0);
				byte[][][] ref14 = ref13;
				ref14[0] = Lst;
				SBUtils.setLength(ref14, 2);
				Lst = ref14[0];
				// Algorithm first, key second, matching the order readRequestFromASN checks.
				Lst[0] = Algorithm;
				Lst[1] = KeyBlob;
				result = SBASN1.writeArraySequence(Lst);
			}
			finally
			{
				byte[][] ref1 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref1,0);
				byte[][] ref2 = ref1;
				ref2[0] = KeyBlob;
				byte[][] ref3 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref3,0);
				byte[][] ref4 = ref3;
				ref4[0] = Algorithm;
				SBUtils.releaseArrays(ref2, ref4);
				KeyBlob = ref2[0];
				Algorithm = ref4[0];
				byte[][] ref5 = new byte[0][];
				system.fpc_initialize_array_dynarr(ref5,0);
				Lst = ref5;
			}
		}
		else
		{
			result = SBUtils.emptyArray();
		}
		return result;
	}

	/**
	 * Encodes the attributes as a [0]-tagged list of SEQUENCE { OID, SET of values }. Stored
	 * values go into the SET as they are, already encoded. An extensions attribute built from
	 * FExtensions is appended as the last element when extensions are set.
	 */
	protected final byte[] writeAttributes()
	{
		AttributesFrame frame = new AttributesFrame();
		byte[] result = new byte[0];
		byte[][] ref = new byte[0][];
		system.fpc_initialize_array_dynarr(ref,0);
		frame.Lst = ref;
		byte[][] ref1 = new byte[0][];
		system.fpc_initialize_array_dynarr(ref1,0);
		frame.TmpLst = ref1;
		byte[][] ref2 = new byte[0][];
		system.fpc_initialize_array_dynarr(ref2,0);
		frame.SetLst = ref2;
		int I = 0;
		int J = 0;
		frame.owner = this;
		try
		{
			byte[][][] ref3 = new byte[1][][];
			system.fpc_initialize_array_dynarr(ref3,0);
			byte[][][] ref4 = ref3;
			ref4[0] = frame.Lst;
			SBUtils.setLength(ref4, frame.owner.FAttributes.getCount());
			frame.Lst = ref4[0];
			// TmpLst starts with two slots; the loop sizes SetLst for each attribute.
			// addExtensionsAttribute writes into TmpLst and gives SetLst a new one-slot array for
			// the extensions.
			byte[][][] ref7 = new byte[1][][];
			system.fpc_initialize_array_dynarr(ref7,0);
			byte[][][] ref8 = ref7;
			ref8[0] = frame.TmpLst;
			SBUtils.setLength(ref8, 2);
			frame.TmpLst = ref8[0];
			// Worked example: an attribute with two values gives SetLst of length 2, TmpLst[1]
			// becomes a SET of those two, and Lst[i] becomes SEQUENCE { OID, SET }. TmpLst and
			// SetLst are overwritten on the next pass, after their encoding has been taken.
			for (int i = 0, stop = frame.owner.FAttributes.getCount() - 1; i <= stop; i++)
			{
				I = i;
				frame.TmpLst[0] = SBASN1.writeOID(frame.owner.FAttributes.getAttribute(I));
				byte[][][] ref9 = new byte[1][][];
				system.fpc_initialize_array_dynarr(ref9,0);
				byte[][][] ref10 = ref9;
				ref10[0] = frame.SetLst;
				SBUtils.setLength(ref10, frame.owner.FAttributes.getValue(I).getCount());
				frame.SetLst = ref10[0];
				for (int j = 0, stop1 = frame.owner.FAttributes.getValue(I).getCount() - 1; j <= stop1; j++)
				{
					J = j;
					frame.SetLst[J] = frame.owner.FAttributes.getValue(I).getItem(J);
				}
				frame.TmpLst[1] = SBASN1.writeSet(frame.SetLst);
				frame.Lst[I] = SBASN1.writeArraySequence(frame.TmpLst);
			}
			// getIncluded is a bit set of standard extensions; setupExtensions sets one of its
			// bits, so a generated subject key identifier makes this true.
			if (frame.owner.FExtensions.getIncluded() != 0 || frame.owner.FExtensions.getOtherCount() > 0)
			{
				byte[][][] ref11 = new byte[1][][];
				system.fpc_initialize_array_dynarr(ref11,0);
				byte[][][] ref12 = ref11;
				ref12[0] = frame.Lst;
				// Lst grows by one slot for the extensions attribute; with three attributes it
				// becomes length 4 and addExtensionsAttribute fills index 3.
				SBUtils.setLength(ref12, (frame.Lst != null ? frame.Lst.length : 0) + 1);
				frame.Lst = ref12[0];
				addExtensionsAttribute(frame);
			}
			// writeA0 wraps the list in the context tag [0] that readRequestFromASN requires for a
			// fourth field.
			result = SBASN1.writeA0(frame.Lst);
		}
		finally
		{
			byte[][] ref13 = new byte[0][];
			system.fpc_initialize_array_dynarr(ref13,0);
			frame.Lst = ref13;
			byte[][] ref14 = new byte[0][];
			system.fpc_initialize_array_dynarr(ref14,0);
			frame.TmpLst = ref14;
			byte[][] ref15 = new byte[0][];
			system.fpc_initialize_array_dynarr(ref15,0);
			frame.SetLst = ref15;
		}
		return result;
	}

	/**
	 * Builds the extensions attribute into the last slot of frame.Lst. Requires writeAttributes to
	 * have grown Lst by one and sized TmpLst to two; the writer is freed in finally.
	 */
	public static void addExtensionsAttribute(AttributesFrame frame)
	{
		TElExtensionWriter Writer;
		Writer = null;
		Writer = new TElExtensionWriter(frame.owner.FExtensions, false);
		try
		{
			// Option bit 2 off, as with the default 4, selects SB_OID_CERT_EXTENSIONS; bit 2 on
			// selects SB_OID_CERT_EXTENSIONS_MS. processAttributes reads either OID back.
			if ((short)(frame.owner.getOptions() & 2) != 2)
			{
				frame.TmpLst[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS));
			}
			else
			{
				frame.TmpLst[0] = SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS_MS));
			}
			frame.SetLst = new byte[][] { Writer.writeExtensions() };
			frame.TmpLst[1] = SBASN1.writeSet(frame.SetLst);
			// The last index is length minus one, the slot added in writeAttributes.
			frame.Lst[(frame.Lst != null ? frame.Lst.length : 0) - 1] = SBASN1.writeArraySequence(frame.TmpLst);
		}
		finally
		{
			Object[] tempRef_Writer = new Object[1];
			tempRef_Writer[0] = Writer;
			SBUtils.freeAndNil(tempRef_Writer);
			Writer = (TElExtensionWriter) tempRef_Writer[0];
		}
	}

	/**
	 * Signs the given bytes with FKeyMaterial under FSignatureAlgorithmIdentifier. The crypto
	 * object comes from a factory keyed by the identifier's algorithm code and hashes the input
	 * itself. The signature is produced in two passes: the first call with zero size and an empty
	 * output reports the length, the array is sized, the second call signs, and the result is
	 * trimmed to the final length.
	 */
	protected final byte[] sign(byte[] S)
	{
		byte[] result = new byte[0];
		TElPublicKeyCrypto Crypto;
		TElPublicKeyCryptoFactory Factory;
		Crypto = null;
		Factory = null;
		int SigSize = 0;
		TElCertificateRequest request = this;
		// The key's secret part is not checked here; generate checks it before reaching this point
		// when key material is preserved.
		if (request.FSignatureAlgorithmIdentifier == null || request.FKeyMaterial == null)
		{
			throw new EElCertificateRequestError("Private key is not available");
		}
		// An identifier that is not a signature algorithm, such as a bare public key algorithm, is
		// rejected before any crypto object is created.
		if (!FSignatureAlgorithmIdentifier.getIsSignatureAlgorithm())
		{
			throw new EElCertificateRequestError("Invalid signature algorithm");
		}
		// The factory is freed as soon as the instance exists; the crypto object is freed in the
		// later finally, even if signing throws.
		Factory = new TElPublicKeyCryptoFactory(null);
		try
		{
			Crypto = Factory.createInstance(FSignatureAlgorithmIdentifier.getAlgorithm());
		}
		finally
		{
			Object[] tempRef_Factory = new Object[1];
			tempRef_Factory[0] = Factory;
			SBUtils.freeAndNil(tempRef_Factory);
			Factory = (TElPublicKeyCryptoFactory) tempRef_Factory[0];
		}
		if (Crypto == null)
		{
			throw new EElCertificateRequestError("Invalid public key algorithm");
		}
		try
		{
			Crypto.setKeyMaterial(FKeyMaterial);
			// InputIsHash false means the crypto object hashes the data with the identifier's hash
			// algorithm; validateSignature does the opposite and hashes FTBS itself.
			Crypto.setInputIsHash(false);
			Crypto.setHashAlgorithm(FSignatureAlgorithmIdentifier.getSignatureHashAlgorithm());
			// For an RSA identifier the factory result is cast to TElRSAPublicKeyCrypto, so the
			// factory must return that type for RSA codes or the cast throws ClassCastException.
			if (FSignatureAlgorithmIdentifier instanceof TElRSAAlgorithmIdentifier)
			{
				((TElRSAPublicKeyCrypto) Crypto).setUseAlgorithmPrefix(true);
			}
			SigSize = 0;
			SigSize = Crypto.signDetached(S, 0, (S != null ? S.length : 0), result, 0, SigSize);
			byte[][] ref1 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref1,0);
			byte[][] ref2 = ref1;
			ref2[0] = result;
			SBUtils.setLength(ref2, SigSize);
			result = ref2[0];
			SigSize = Crypto.signDetached(S, 0, (S != null ? S.length : 0), result, 0, SigSize);
			byte[][] ref3 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref3,0);
			byte[][] ref4 = ref3;
			ref4[0] = result;
			SBUtils.setLength(ref4, SigSize);
			result = ref4[0];
		}
		finally
		{
			Object[] tempRef_Crypto = new Object[1];
			tempRef_Crypto[0] = Crypto;
			SBUtils.freeAndNil(tempRef_Crypto);
			Crypto = (TElPublicKeyCrypto) tempRef_Crypto[0];
		}
		return result;
	}

	/**
	 * Copies requested extensions from FAttributes into FExtensions. For an attribute with either
	 * extension OID, it parses the first value as SEQUENCE OF Extension and passes OID, critical
	 * flag and value of the entries to TElExtensionReader. Entries with the wrong shape are
	 * skipped without error, but an extension attribute with no values throws.
	 */
	protected final void processAttributes()
	{
		byte[] Data = new byte[0];
		byte[] OID = new byte[0];
		byte[] Value = new byte[0];
		int I = 0;
		int K = 0;
		TElASN1ConstrainedTag Tag;
		TElASN1ConstrainedTag Sequence;
		TElASN1ConstrainedTag ExtSequence;
		Tag = null;
		Sequence = null;
		ExtSequence = null;
		int Index = 0;
		boolean Critical = false;
		TElExtensionReader Reader;
		Reader = null;
		for (int i = 0, stop = FAttributes.getCount() - 1; i <= stop; i++)
		{
			I = i;
			if (SBUtils.compareContent(FAttributes.getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS)) || SBUtils.compareContent(FAttributes.getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_CERT_EXTENSIONS_MS)))
			{
				// A fresh tag and reader are created per extension attribute and freed in finally,
				// even when parseExtension throws. Two such attributes both feed the same
				// FExtensions.
				Tag = TElASN1ConstrainedTag.createInstance();
				Reader = new TElExtensionReader(FExtensions, false);
				try
				{
					if (FAttributes.getValue(I).getCount() == 0)
					{
						throw new EElCertificateRequestError("Invalid PKCS10 data");
					}
					Data = FAttributes.getValue(I).getItem(0);
					// Extension ::= SEQUENCE { OID, critical BOOLEAN OPTIONAL, value OCTET STRING }
					if (Tag.loadFromBuffer(Data) && Tag.getCount() == 1 && Tag.getField(0).checkType((byte) 48, true))
					{
						Sequence = (TElASN1ConstrainedTag) Tag.getField(0);
						for (int j = 0, stop1 = Sequence.getCount() - 1; j <= stop1; j++)
						{
							K = j;
							if (Sequence.getField(K).checkType((byte) 48, true))
							{
								ExtSequence = (TElASN1ConstrainedTag) Sequence.getField(K);
								Index = 0;
								// Index walks the fields because critical is optional: with { OID,
								// OCTET STRING } the value is at index 1, with { OID, BOOLEAN,
								// OCTET STRING } it is at index 2.
								if (ExtSequence.getCount() > Index && ExtSequence.getField(Index).checkType((byte) 6, false))
								{
									OID = ((TElASN1SimpleTag) ExtSequence.getField(Index)).getContent();
									Index++;
									if (ExtSequence.getCount() > Index && ExtSequence.getField(Index).checkType((byte) 1, false))
									{
										TElASN1SimpleTag field = (TElASN1SimpleTag) ExtSequence.getField(Index);
										byte[] content = field.getContent();
										// Only a one-byte 0xFF content counts as critical; content
										// { 0x01 } or an empty BOOLEAN gives false.
										if ((content != null ? content.length : 0) != 1 || (field.getContent()[0] & 0xFF) != 255)
										{
											Critical = false;
										}
										else
										{
											Critical = true;
										}
										Index++;
									}
									else
									{
										Critical = false;
									}
									// Without an OCTET STRING at the expected index the extension
									// is skipped.
									if (ExtSequence.getCount() > Index && ExtSequence.getField(Index).checkType((byte) 4, false))
									{
										Value = ((TElASN1SimpleTag) ExtSequence.getField(Index)).getContent();
										Reader.parseExtension(OID, Critical, Value);
									}
								}
							}
						}
					}
				}
				finally
				{
					Object[] tempRef_Tag = new Object[1];
					tempRef_Tag[0] = Tag;
					SBUtils.freeAndNil(tempRef_Tag);
					Tag = (TElASN1ConstrainedTag) tempRef_Tag[0];
					Object[] tempRef_Reader = new Object[1];
					tempRef_Reader[0] = Reader;
					SBUtils.freeAndNil(tempRef_Reader);
					Reader = (TElExtensionReader) tempRef_Reader[0];
				}
			}
		}
	}

	/**
	 * Builds key material for a parsed key. RSA, RSA-PSS and RSA-OAEP identifiers give RSA
	 * material, DSA and EC identifiers their own types, algorithm codes 23 and 24 the two GOST
	 * types; anything else returns null. The new object then loads parameters from the identifier
	 * and the public key from KeyBlob.
	 */
	protected final TElPublicKeyMaterial createKeyMaterial(byte[] KeyBlob, TElAlgorithmIdentifier KeyAlgorithm)
	{
		TElPublicKeyMaterial result = null;
		if (KeyAlgorithm instanceof TElRSAAlgorithmIdentifier || (Object) KeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier || KeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier)
		{
			result = new TElRSAKeyMaterial();
			((TElRSAKeyMaterial) result).setRawPublicKey(true);
		}
		else if (KeyAlgorithm instanceof TElDSAAlgorithmIdentifier)
		{
			result = new TElDSAKeyMaterial();
		}
		else if (KeyAlgorithm instanceof TElECAlgorithmIdentifier)
		{
			result = new TElECKeyMaterial();
		}
		else
		{
			switch (KeyAlgorithm.getAlgorithm())
			{
				case 23:
				{
					result = new TElGOST94KeyMaterial();
				}
				break;
				case 24:
				{
					result = new TElGOST2001KeyMaterial();
				}
				break;
				default:
				{
					result = null;
				}
				break;
			}
		}
		// With null material nothing is loaded; readRequestFromASN stores that null, so
		// getPublicKeySize then returns 0 and sign cannot run.
		if (result != null)
		{
			result.loadParameters(KeyAlgorithm);
			result.loadPublic(KeyBlob, 0, (KeyBlob != null ? KeyBlob.length : 0));
		}
		return result;
	}

	/**
	 * Adds a subject key identifier when option bit 1 is set and key material exists: the public
	 * key is saved in two passes, hashed with algorithm 28929, and the digest becomes the
	 * extension value. When the bit is off nothing is changed, so flags already set in FExtensions
	 * stay.
	 */
	protected final void setupExtensions()
	{
		TSBInteger Size = new TSBInteger();
		byte[] PubKeyBuf = new byte[0];
		byte[] KeyIdentifier = new byte[0];
		TElHashFunction HashFunc;
		HashFunc = null;
		try
		{
			// subject key identifier: hash of the saved public key
			if ((short)(FOptions & 1) == 1 && FKeyMaterial instanceof TElPublicKeyMaterial)
			{
				// Setting bit 2 in getIncluded is what makes writeAttributes emit the extensions
				// attribute.
				FExtensions.setIncluded(FExtensions.getIncluded() | 2);
				TSBInteger.assign(0).fpcDeepCopy(Size);
				FKeyMaterial.savePublic(PubKeyBuf, 0, Size);
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = PubKeyBuf;
				SBUtils.setLength(ref1, TSBInteger.assign(Size));
				PubKeyBuf = ref1[0];
				FKeyMaterial.savePublic(PubKeyBuf, 0, Size);
				// The hash object is freed in the inner finally even if update or finish throws.
				HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
				try
				{
					HashFunc.update(PubKeyBuf, 0, TSBInteger.assign(Size));
					KeyIdentifier = HashFunc.finish();
				}
				finally
				{
					Object[] tempRef_HashFunc = new Object[1];
					tempRef_HashFunc[0] = HashFunc;
					SBUtils.freeAndNil(tempRef_HashFunc);
					HashFunc = (TElHashFunction) tempRef_HashFunc[0];
				}
				FExtensions.getSubjectKeyIdentifier().setKeyIdentifier(KeyIdentifier);
			}
		}
		finally
		{
			PubKeyBuf = new byte[0];
			KeyIdentifier = new byte[0];
		}
	}

	/**
	 * Rebuilds the key algorithm identifier from the key material after a key is loaded. Both
	 * identifiers are freed first; RSA, DSA and EC keys get a new identifier filled by
	 * saveParameters, other key types leave it null. The signature identifier stays null, so
	 * generate, which creates both, must run before the request can be signed.
	 */
	protected final void adjustAlgorithmValues()
	{
		if (FKeyMaterial != null)
		{
			if (FAlgorithmIdentifier != null)
			{
				Object[] tempRef_FAlgorithmIdentifier = new Object[1];
				tempRef_FAlgorithmIdentifier[0] = FAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FAlgorithmIdentifier);
				FAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FAlgorithmIdentifier[0];
			}
			if (FSignatureAlgorithmIdentifier != null)
			{
				Object[] tempRef_FSignatureAlgorithmIdentifier = new Object[1];
				tempRef_FSignatureAlgorithmIdentifier[0] = FSignatureAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FSignatureAlgorithmIdentifier);
				FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FSignatureAlgorithmIdentifier[0];
			}
			if (FKeyMaterial instanceof TElRSAKeyMaterial)
			{
				FAlgorithmIdentifier = new TElRSAAlgorithmIdentifier();
			}
			else if (FKeyMaterial instanceof TElDSAKeyMaterial)
			{
				FAlgorithmIdentifier = new TElDSAAlgorithmIdentifier();
			}
			else if (FKeyMaterial instanceof TElECKeyMaterial)
			{
				FAlgorithmIdentifier = new TElECAlgorithmIdentifier();
			}
			if (FAlgorithmIdentifier != null)
			{
				FKeyMaterial.saveParameters(FAlgorithmIdentifier);
			}
		}
	}

	/**
	 * Chooses the signature algorithm code for a DSA key from its size. Bits 0 or above 3072 keep
	 * SignatureAlgorithm; non-zero values up to 1024 give 5; 1025 to 3072 give 35. For example
	 * 2048 fails the > 2048 test and gives 35, while 4096 keeps the caller's value.
	 */
	protected final int adjustDSASignatureAlgorithm(int Bits, int SignatureAlgorithm)
	{
		int result = 0;
		if (Bits != 0)
		{
			if (Bits > 1024)
			{
				if (Bits > 2048)
				{
					if (Bits > 3072)
					{
						result = SignatureAlgorithm;
					}
					else
					{
						result = 35;
					}
				}
				else
				{
					result = 35;
				}
			}
			else
			{
				result = 5;
			}
		}
		else
		{
			result = SignatureAlgorithm;
		}
		return result;
	}

	/**
	 * Key size in bits from the key material, or 0 when there is none, as after loading a request
	 * whose key algorithm createKeyMaterial did not recognise.
	 */
	public final int getPublicKeySize()
	{
		int result = 0;
		if (FKeyMaterial == null)
		{
			result = 0;
		}
		else
		{
			result = ((TElKeyMaterial)FKeyMaterial).getBits();
		}
		return result;
	}

	/**
	 * Algorithm code of the signature identifier; 65535 when none is set, such as after
	 * adjustAlgorithmValues or before the first load or generate.
	 */
	public final int getSignatureAlgorithm()
	{
		int result = 0;
		if (FSignatureAlgorithmIdentifier == null)
		{
			result = 65535;
		}
		else
		{
			result = FSignatureAlgorithmIdentifier.getAlgorithm();
		}
		return result;
	}

	/**
	 * Same rule for the key identifier; saveKeyToBufferPVK switches on this value.
	 */
	public final int getPublicKeyAlgorithm()
	{
		int result = 0;
		if (FAlgorithmIdentifier == null)
		{
			result = 65535;
		}
		else
		{
			result = FAlgorithmIdentifier.getAlgorithm();
		}
		return result;
	}

	/**
	 * Owner is not stored. The defaults leave both identifiers null, turn on only option bit 4,
	 * and make generate create fresh key material.
	 */
	public TElCertificateRequest(TSBBaseObject Owner)
	{
		FSignatureAlgorithmIdentifier = null;
		FAlgorithmIdentifier = null;
		FOptions = 4;
		FPreserveKeyMaterial = false;
	}

	/**
	 * Same as passing a null owner.
	 */
	public TElCertificateRequest()
	{
		 this((TSBBaseObject)null);
	}

	/**
	 * Frees every owned object and releases the byte arrays, then calls the base Destroy. Fields
	 * are nulled, so the object must not be used afterwards; getSubject, for example, would return
	 * null.
	 */
	@Override
	public void Destroy()
	{
		if (FKeyMaterial != null)
		{
			Object[] tempRef_FKeyMaterial = new Object[1];
			tempRef_FKeyMaterial[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempRef_FKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
		}
		if (FSignatureAlgorithmIdentifier != null)
		{
			Object[] tempRef_FSignatureAlgorithmIdentifier = new Object[1];
			tempRef_FSignatureAlgorithmIdentifier[0] = FSignatureAlgorithmIdentifier;
			SBUtils.freeAndNil(tempRef_FSignatureAlgorithmIdentifier);
			FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FSignatureAlgorithmIdentifier[0];
		}
		if (FAlgorithmIdentifier != null)
		{
			Object[] tempRef_FAlgorithmIdentifier = new Object[1];
			tempRef_FAlgorithmIdentifier[0] = FAlgorithmIdentifier;
			SBUtils.freeAndNil(tempRef_FAlgorithmIdentifier);
			FAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FAlgorithmIdentifier[0];
		}
		{
			Object[] tempRef_FExtensions = new Object[1];
			tempRef_FExtensions[0] = FExtensions;
			SBUtils.freeAndNil(tempRef_FExtensions);
			FExtensions = (TElCertificateExtensions) tempRef_FExtensions[0];
		}
		{
			Object[] tempRef_FName = new Object[1];
			tempRef_FName[0] = FName;
			SBUtils.freeAndNil(tempRef_FName);
			FName = (TElRelativeDistinguishedName) tempRef_FName[0];
		}
		{
			Object[] tempRef_FAttributes = new Object[1];
			tempRef_FAttributes[0] = FAttributes;
			SBUtils.freeAndNil(tempRef_FAttributes);
			FAttributes = (TElPKCS7Attributes) tempRef_FAttributes[0];
		}
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = FSource;
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = FPublicKey;
		byte[][] ref4 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref4,0);
		byte[][] ref5 = ref4;
		ref5[0] = FSignature;
		byte[][] ref6 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref6,0);
		byte[][] ref7 = ref6;
		ref7[0] = FTBS;
		SBUtils.releaseArrays(ref1, ref3, ref5, ref7);
		FSource = ref1[0];
		FPublicKey = ref3[0];
		FSignature = ref5[0];
		FTBS = ref7[0];
		super.Destroy();
	}

	// returns 0 for unknown data, 1 for binary (DER) and 2 for PEM
	public static int detectCertReqFileFormat(Class<? extends TElCertificateRequest> c, String FileName)
	{
		// Opens the file with mode 66 and delegates to the TElStream overload. Exceptions that
		// defaultExceptionHandler does not ask to rethrow leave the result at 0.
		int result = 0;
		TElFileStream Stream;
		Stream = null;
		result = 0;
		try
		{
			Stream = new TElFileStream(FileName, 66);
			try
			{
				result = TElCertificateRequest.detectCertReqFileFormat(c, Stream);
			}
			finally
			{
				Object[] tempRef_Stream = new Object[1];
				tempRef_Stream[0] = Stream;
				SBUtils.freeAndNil(tempRef_Stream);
				Stream = (TElFileStream) tempRef_Stream[0];
			}
		}
		catch (Exception E)
		{
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
		}
		return result;
	}

	/**
	 * Copies the rest of the stream into memory and puts the caller's position back, so detection
	 * does not move the stream. A throwaway request first tries loadFromStream and then
	 * loadFromStreamPEM. Because loadFromBuffer also decodes bare base64, such text reports 1 and
	 * not 2.
	 */
	public static int detectCertReqFileFormat(Class<? extends TElCertificateRequest> c, TElStream Stream)
	{
		int result = 0;
		TElMemoryStream TmpStream;
		TmpStream = null;
		TElCertificateRequest Req;
		Req = null;
		int SavePos = 0;
		boolean Success = false;
		result = 0;
		TmpStream = new TElMemoryStream();
		try
		{
			SavePos = (int) Stream.getPosition();
			long position = Stream.getPosition();
			// The copy length is the bytes remaining from the current position, for example 400
			// for a 1000-byte stream positioned at 600.
			SBStreams.copyStream(Stream, TmpStream, Stream.getLength() - position);
			(TmpStream).setPosition(0L);
			Stream.setPosition(SavePos);
			Req = new TElCertificateRequest(null);
			try
			{
				try
				{
					// Count 0 reads the whole memory copy, since loadFromStream on a TElStream
					// treats 0 as the rest of the stream.
					Req.loadFromStream(TmpStream, 0);
					result = 1;
					Success = true;
				}
				catch (Exception E)
				{
					if (SBUtils.defaultExceptionHandler(E))
					{
						throw E;
					}
					(TmpStream).setPosition(0L);
					// The memory copy is rewound first because the failed binary attempt has read
					// it.
					try
					{
						Req.loadFromStreamPEM(TmpStream, 0);
						result = 2;
						Success = true;
					}
					catch (Exception E1)
					{
						if (SBUtils.defaultExceptionHandler(E1))
						{
							throw E1;
						}
						Success = false;
					}
				}
			}
			finally
			{
				Object[] tempRef_Req = new Object[1];
				tempRef_Req[0] = Req;
				SBUtils.freeAndNil(tempRef_Req);
				Req = (TElCertificateRequest) tempRef_Req[0];
			}
			// A handled failure of both attempts ends here with 0; exceptions marked for rethrow
			// by defaultExceptionHandler propagate instead.
			if (Success == false)
			{
				result = 0;
			}
		}
		finally
		{
			Object[] tempRef_TmpStream = new Object[1];
			tempRef_TmpStream[0] = TmpStream;
			SBUtils.freeAndNil(tempRef_TmpStream);
			TmpStream = (TElMemoryStream) tempRef_TmpStream[0];
		}
		return result;
	}

	/**
	 * Same detection on an InputStream: the data is read into a buffer with streamToBuffer and
	 * count 0, then loadFromBuffer and loadFromBufferPEM are tried in turn. No position is
	 * restored, unlike the TElStream overload.
	 */
	public static int detectCertReqFileFormat(Class<? extends TElCertificateRequest> c, InputStream Stream)
	{
		byte[] Tmp = new byte[0];
		int result = 0;
		TElCertificateRequest Req;
		Req = null;
		boolean Success = false;
		result = 0;
		try
		{
			Tmp = SBUtils.streamToBuffer(Stream, 0);
			Req = new TElCertificateRequest(null);
			try
			{
				try
				{
					Req.loadFromBuffer(Tmp);
					result = 1;
					Success = true;
				}
				catch (Exception E)
				{
					if (SBUtils.defaultExceptionHandler(E))
					{
						throw E;
					}
					try
					{
						Req.loadFromBufferPEM(Tmp);
						result = 2;
						Success = true;
					}
					catch (Exception E1)
					{
						if (SBUtils.defaultExceptionHandler(E1))
						{
							throw E1;
						}
						Success = false;
					}
				}
			}
			finally
			{
				Object[] tempRef_Req = new Object[1];
				tempRef_Req[0] = Req;
				SBUtils.freeAndNil(tempRef_Req);
				Req = (TElCertificateRequest) tempRef_Req[0];
			}
			if (Success == false)
			{
				result = 0;
			}
		}
		finally
		{
			Tmp = new byte[0];
		}
		return result;
	}

	/**
	 * Parses a request from DER, base64 or base64-unicode bytes. After the license check it
	 * decodes into TmpBuf, clears the current state and reads exactly one top-level element.
	 * FSource is set from the consumed bytes after parsing succeeds; if parsing throws, the object
	 * keeps whatever clearInfo and the partial parse left.
	 */
	public final void loadFromBuffer(byte[] Buffer)
	{
		LoadFrame frame = new LoadFrame();
		byte[] TmpBuf = new byte[0];
		int TmpBufSize = 0;
		TElASN1ConstrainedTag ReqRoot;
		ReqRoot = null;
		int ReqLen = 0;
		frame.owner = this;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		try
		{
			if (!SBPEM.isBase64UnicodeSequence(Buffer))
			{
				if (!SBPEM.isBase64Sequence(Buffer))
				{
					// TmpBuf is a clone here, so the release in finally acts on a private array
					// and not on the caller's Buffer.
					TmpBuf = SBUtils.cloneArray(Buffer);
					TmpBufSize = (Buffer != null ? Buffer.length : 0);
				}
				else
				{
					// The input length is enough capacity because base64 output is shorter than
					// its input; 1000 characters decode to at most 750 bytes. base64Decode then
					// replaces the size with the decoded length.
					TmpBufSize = (Buffer != null ? Buffer.length : 0);
					byte[][] ref = new byte[1][];
					system.fpc_initialize_array_dynarr(ref,0);
					byte[][] ref1 = ref;
					ref1[0] = TmpBuf;
					SBUtils.setLength(ref1, TmpBufSize);
					TmpBuf = ref1[0];
					byte[][] ref2 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref2,0);
					byte[][] ref3 = ref2;
					ref3[0] = TmpBuf;
					int[] tmpArray = new int[1];
					tmpArray[0] = TmpBufSize;
					SBEncoding.base64Decode(Buffer, ref3, tmpArray);
					TmpBufSize = tmpArray[0];
					TmpBuf = ref3[0];
				}
			}
			else
			{
				// Same sizing for the unicode variant; the capacity passed in is replaced by the
				// decoded length.
				TmpBufSize = (Buffer != null ? Buffer.length : 0);
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = TmpBuf;
				SBUtils.setLength(ref1, TmpBufSize);
				TmpBuf = ref1[0];
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2,0);
				byte[][] ref3 = ref2;
				ref3[0] = TmpBuf;
				int[] tmpArray1 = new int[1];
				tmpArray1[0] = TmpBufSize;
				SBEncoding.base64UnicodeDecode(Buffer, ref3, tmpArray1);
				TmpBufSize = tmpArray1[0];
				TmpBuf = ref3[0];
			}
			// State is cleared after decoding, so a decode failure leaves the previous request
			// intact.
			frame.owner.clearInfo();
			ReqRoot = TElASN1ConstrainedTag.createInstance();
			try
			{
				// The return value is the length of the element read; zero or less means nothing
				// could be read.
				ReqLen = ReqRoot.loadFromBufferSingle(TmpBuf, 0, TmpBufSize);
				if (ReqLen <= 0)
				{
					raiseInvalidFormatException(frame);
				}
				else if (ReqRoot.getCount() != 1 || !ReqRoot.getField(0).checkType((byte) 48, true))
				{
					raiseInvalidFormatException(frame);
				}
				else
				{
					// TmpBuf is passed along so FTBS can be cut from the same bytes the tags were
					// parsed from.
					readRequestFromASN(frame, (TElASN1ConstrainedTag) ReqRoot.getField(0), TmpBuf);
				}
			}
			finally
			{
				Object[] tempRef_ReqRoot = new Object[1];
				tempRef_ReqRoot[0] = ReqRoot;
				SBUtils.freeAndNil(tempRef_ReqRoot);
				ReqRoot = (TElASN1ConstrainedTag) tempRef_ReqRoot[0];
			}
			// Example: 50 bytes of trailing data after an 800-byte request give ReqLen 800 and an
			// 800-byte FSource.
			frame.owner.FSource = SBUtils.cloneArray(TmpBuf, 0, ReqLen);
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = TmpBuf;
			SBUtils.releaseArray(ref1);
			TmpBuf = ref1[0];
		}
	}

	private static class LoadFrame
	{
		public TElCertificateRequest owner;
	}

	/**
	 * Throws unconditionally; readRequestFromASN relies on this to stop before the casts that
	 * follow a failed check.
	 */
	public static void raiseInvalidFormatException(LoadFrame frame)
	{
		throw new EElCertificateRequestError("Invalid PKCS10 data");
	}

	/**
	 * Checks the request structure step by step and fills the owner's fields, throwing "Invalid
	 * PKCS10 data" at the first mismatch. The outer SEQUENCE must have three fields; the info
	 * SEQUENCE needs INTEGER, SEQUENCE, SEQUENCE and may have a fourth field that must be [0]. Key
	 * material, attributes and the signature come afterwards, so a late failure leaves earlier
	 * fields filled.
	 */
	public static void readRequestFromASN(LoadFrame frame, TElASN1ConstrainedTag Root, byte[] BinaryBuf)
	{
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Seq;
		TElASN1ConstrainedTag Spki;
		Seq = null;
		Spki = null;
		if (!((TElASN1CustomTag) Root).checkType((byte) 48, true) || Root.getCount() != 3)
		{
			raiseInvalidFormatException(frame);
		}
		try
		{
			if (!Root.getField(0).checkType((byte) 48, true))
			{
				raiseInvalidFormatException(frame);
			}
			Seq = (TElASN1ConstrainedTag) Root.getField(0);
			if (Seq.getCount() < 3 || !Seq.getField(0).checkType((byte) 2, false) || !Seq.getField(1).checkType((byte) 48, true) || !Seq.getField(2).checkType((byte) 48, true))
			{
				raiseInvalidFormatException(frame);
			}
			// Four fields with a non-[0] fourth, or five or more fields, are rejected; exactly
			// three fields means no attributes.
			if (((Seq.getCount() == 4 && !Seq.getField(3).checkType((byte) 0xA0, true)) || Seq.getCount() > 4))
			{
				raiseInvalidFormatException(frame);
			}
			Buf = ((TElASN1SimpleTag) Seq.getField(0)).getContent();
			// An empty INTEGER gives version 0; otherwise the first content byte is taken, so
			// content { 0x00 } gives 0 and { 0x01, 0x00 } gives 1.
			if ((Buf != null ? Buf.length : 0) <= 0)
			{
				frame.owner.FVersion = 0;
			}
			else
			{
				frame.owner.FVersion = Buf[0] & 0xFF;
			}
			// The name is loaded into the existing FName object.
			frame.owner.FName.loadFromTag((TElASN1ConstrainedTag) Seq.getField(1), false);
			Spki = (TElASN1ConstrainedTag) Seq.getField(2);
			// SubjectPublicKeyInfo must be SEQUENCE { SEQUENCE algorithm, BIT STRING key } with
			// exactly two fields.
			if (Spki.getCount() != 2)
			{
				raiseInvalidFormatException(frame);
			}
			if (!Spki.getField(0).checkType((byte) 48, true))
			{
				raiseInvalidFormatException(frame);
			}
			if (!Spki.getField(1).checkType((byte) 3, false))
			{
				raiseInvalidFormatException(frame);
			}
			Buf = ((TElASN1SimpleTag) Spki.getField(1)).getContent();
			// skip the "unused bits" octet of the BIT STRING
			if ((Buf != null ? Buf.length : 0) > 0 && (Buf[0] & 0xFF) == 0)
			{
				// A non-zero first octet is left in place and handed to the key material
				// unchanged; content { 0x00, 0x30, 0x82, ... } becomes { 0x30, 0x82, ... }.
				Buf = SBUtils.cloneArray(Buf, 1, (Buf != null ? Buf.length : 0) - 1);
			}
			if (frame.owner.FAlgorithmIdentifier != null)
			{
				Object[] tempRef_FAlgorithmIdentifier = new Object[1];
				tempRef_FAlgorithmIdentifier[0] = frame.owner.FAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FAlgorithmIdentifier);
				frame.owner.FAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FAlgorithmIdentifier[0];
			}
			frame.owner.FAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag) Spki.getField(0));
			if (frame.owner.FKeyMaterial != null)
			{
				Object[] tempRef_FKeyMaterial = new Object[1];
				tempRef_FKeyMaterial[0] = frame.owner.FKeyMaterial;
				SBUtils.freeAndNil(tempRef_FKeyMaterial);
				frame.owner.FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
			}
			// createKeyMaterial returns null for unrecognised key algorithms; the request still
			// loads and FPublicKey keeps the raw bytes.
			frame.owner.FKeyMaterial = frame.owner.createKeyMaterial(Buf, frame.owner.FAlgorithmIdentifier);
			frame.owner.FPublicKey = SBUtils.cloneArray(Buf);
			// Attributes are parsed only when the fourth field exists; extension attributes among
			// them are then copied into FExtensions.
			if (Seq.getCount() == 4)
			{
				SBPKCS7Utils.processAttributes(Seq.getField(3), frame.owner.FAttributes);
				frame.owner.processAttributes();
			}
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = frame.owner.FTBS;
			// FTBS is cut from the original buffer at the info tag's offset and size instead of
			// being re-encoded, so validateSignature hashes exactly the bytes the signer signed.
			// For a tag at offset 4 of size 600, bytes 4 to 603 are copied.
			SBUtils.setLength(ref1, (int) Root.getField(0).getTagSize());
			frame.owner.FTBS = ref1[0];
			int i = (int) Root.getField(0).getTagOffset();
			byte[] ref2 = frame.owner.FTBS;
			SBUtils.sbMove(BinaryBuf, i, ref2, 0, (frame.owner.FTBS != null ? frame.owner.FTBS.length : 0));
			if (!Root.getField(1).checkType((byte) 48, true))
			{
				raiseInvalidFormatException(frame);
			}
			if (frame.owner.FSignatureAlgorithmIdentifier != null)
			{
				Object[] tempRef_FSignatureAlgorithmIdentifier = new Object[1];
				tempRef_FSignatureAlgorithmIdentifier[0] = frame.owner.FSignatureAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FSignatureAlgorithmIdentifier);
				frame.owner.FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FSignatureAlgorithmIdentifier[0];
			}
			// The old signature identifier is freed before the new one is created from the tag.
			frame.owner.FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createFromTag(TElAlgorithmIdentifier.class, (TElASN1ConstrainedTag) Root.getField(1));
			if (!Root.getField(2).checkType((byte) 3, false))
			{
				raiseInvalidFormatException(frame);
			}
			// The signature BIT STRING loses its zero unused-bits octet the same way as the public
			// key.
			Buf = ((TElASN1SimpleTag) Root.getField(2)).getContent();
			if ((Buf != null ? Buf.length : 0) > 0 && (Buf[0] & 0xFF) == 0)
			{
				Buf = SBUtils.cloneArray(Buf, 1, (Buf != null ? Buf.length : 0) - 1);
			}
			frame.owner.FSignature = SBUtils.cloneArray(Buf);
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = Buf;
			SBUtils.releaseArray(ref1);
			Buf = ref1[0];
		}
	}

	/**
	 * Decodes PEM in two passes: the first decode with size 0 reports the output length, the
	 * buffer is sized, and the second decode fills it. A result of 0 leads to loadFromBuffer; any
	 * other result throws "Invalid PEM data". The header text is read but not checked.
	 */
	public final void loadFromBufferPEM(byte[] Buffer)
	{
		String Header;
		byte[] Buf = new byte[0];
		int OutSize = 0;
		int PemResult = 0;
		Header = "";
		OutSize = 0;
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		int[] tmpArray = new int[1];
		tmpArray[0] = OutSize;
		String[] headerRef = new String[1];
		system.fpc_initialize_array_unicodestring(headerRef, 0);
		headerRef[0] = Header;
		SBPEM.decode(Buffer, ref1, "", tmpArray, headerRef);
		OutSize = tmpArray[0];
		Buf = ref1[0];
		Header = headerRef[0];
		system.fpc_initialize_array_dynarr(ref1,0);
		ref1[0] = Buf;
		SBUtils.setLength(ref1, OutSize);
		Buf = ref1[0];
		int[] tmpArray1 = new int[1];
		tmpArray1[0] = OutSize;
		String[] headerRef1 = new String[1];
		system.fpc_initialize_array_unicodestring(headerRef1, 0);
		headerRef1[0] = Header;
		PemResult = SBPEM.decode(Buffer, ref1, "", tmpArray1, headerRef1);
		OutSize = tmpArray1[0];
		Buf = ref1[0];
		Header = headerRef1[0];
		if (PemResult == 0)
		{
			loadFromBuffer(Buf);
			byte[][] ref2 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref2,0);
			byte[][] ref3 = ref2;
			ref3[0] = Buf;
			SBUtils.releaseArray(ref3);
			Buf = ref3[0];
		}
		else
		{
			throw new EElCertificateRequestError("Invalid PEM data");
		}
	}

	/**
	 * Reads Count bytes via streamToBuffer and parses them with loadFromBuffer; the temporary
	 * array is released afterwards.
	 */
	public final void loadFromStream(InputStream Stream, int Count)
	{
		byte[] Buf = new byte[0];
		Buf = SBUtils.streamToBuffer(Stream, Count);
		loadFromBuffer(Buf);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.releaseArray(ref1);
		Buf = ref1[0];
	}

	/**
	 * Same as loadFromStream but parses the bytes as PEM.
	 */
	public final void loadFromStreamPEM(InputStream Stream, int Count)
	{
		byte[] Buf = new byte[0];
		Buf = SBUtils.streamToBuffer(Stream, Count);
		loadFromBufferPEM(Buf);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.releaseArray(ref1);
		Buf = ref1[0];
	}

	/**
	 * Creates a new signed request from an algorithm code, key size and signature code. Both
	 * identifiers are replaced first; then key material is either created and generated or, with
	 * PreserveKeyMaterial, checked. The key's parameters go into the key identifier, extensions
	 * are set up, the request is written and signed, and the result is parsed back. A clone of the
	 * key taken before the re-parse replaces the public-only material that parsing produces, so
	 * the private key stays available.
	 */
	public final void generate(int PublicKeyAlgorithm, int Bits, int SignatureAlgorithm)
	{
		byte[] S = new byte[0];
		TElPublicKeyMaterial TmpKey = null;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		try
		{
			if (FSignatureAlgorithmIdentifier != null)
			{
				Object[] tempRef_FSignatureAlgorithmIdentifier = new Object[1];
				tempRef_FSignatureAlgorithmIdentifier[0] = FSignatureAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FSignatureAlgorithmIdentifier);
				FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FSignatureAlgorithmIdentifier[0];
			}
			if (FAlgorithmIdentifier != null)
			{
				Object[] tempRef_FAlgorithmIdentifier = new Object[1];
				tempRef_FAlgorithmIdentifier[0] = FAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FAlgorithmIdentifier);
				FAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FAlgorithmIdentifier[0];
			}
			// For a DSA key the signature code may be replaced according to Bits, through
			// adjustDSASignatureAlgorithm.
			if (PublicKeyAlgorithm == 4)
			{
				SignatureAlgorithm = adjustDSASignatureAlgorithm(Bits, SignatureAlgorithm);
			}
			FSignatureAlgorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, SignatureAlgorithm);
			FAlgorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, PublicKeyAlgorithm);
			// Without preservation the old key is freed before the switch, so an unknown code that
			// throws leaves the request with no key and with the new identifiers already set.
			if (!FPreserveKeyMaterial)
			{
				if (FKeyMaterial != null)
				{
					Object[] tempRef_FKeyMaterial = new Object[1];
					tempRef_FKeyMaterial[0] = FKeyMaterial;
					SBUtils.freeAndNil(tempRef_FKeyMaterial);
					FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
				}
				// Codes 0 and 11 both create RSA material; 4 gives DSA, 21 EC, 23 and 24 the GOST
				// types.
				switch (PublicKeyAlgorithm)
				{
					case 0:
					case 11:
					{
						FKeyMaterial = new TElRSAKeyMaterial();
					}
					break;
					case 4:
					{
						FKeyMaterial = new TElDSAKeyMaterial();
					}
					break;
					case 21:
					{
						FKeyMaterial = new TElECKeyMaterial();
						// the curve is chosen by the requested key size
						if (Bits > 192)
						{
							// Worked values: 192 or less gives secp192r1, 193 to 224 secp224r1,
							// 225 to 256 secp256r1, 257 to 384 secp384r1, above 384 secp521r1. A
							// request for 300 bits therefore gets secp384r1.
							if (Bits > 224)
							{
								if (Bits > 256)
								{
									if (Bits > 384)
									{
										((TElECKeyMaterial) FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP521R1));
									}
									else
									{
										((TElECKeyMaterial) FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP384R1));
									}
								}
								else
								{
									((TElECKeyMaterial) FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP256R1));
								}
							}
							else
							{
								((TElECKeyMaterial) FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP224R1));
							}
						}
						else
						{
							((TElECKeyMaterial) FKeyMaterial).setCurveOID(TByteArrayConst.assign(SBConstants.SB_OID_EC_SECP192R1));
						}
					}
					break;
					case 23:
					{
						FKeyMaterial = new TElGOST94KeyMaterial();
					}
					break;
					case 24:
					{
						FKeyMaterial = new TElGOST2001KeyMaterial();
					}
					break;
					default:
					{
						throw new EElCertificateRequestError("Invalid public key algorithm");
					}
				}
				// Generation runs after the curve OID is set for EC, so the curve decides the key.
				FKeyMaterial.generate(Bits);
			}
			else
			{
				// A preserved key must hold a secret part and match the code; for example code 21
				// with RSA material throws "Invalid public key algorithm".
				if (FKeyMaterial == null)
				{
					throw new EElCertificateRequestError("Private key is not available");
				}
				else if (FKeyMaterial instanceof TElPublicKeyMaterial && !(boolean)(FKeyMaterial.getSecretKey()))
				{
					throw new EElCertificateRequestError("Private key is not available");
				}
				if (((PublicKeyAlgorithm == 0) || (PublicKeyAlgorithm == 11)) && !(FKeyMaterial instanceof TElRSAKeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm == 4 && !(FKeyMaterial instanceof TElDSAKeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm == 21 && !(FKeyMaterial instanceof TElECKeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm == 23 && !(FKeyMaterial instanceof TElGOST94KeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm == 24 && !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
			}
			// The key's parameters are copied into FAlgorithmIdentifier, which
			// writeSubjectPublicKeyInfo encodes next.
			FKeyMaterial.saveParameters(FAlgorithmIdentifier);
			// setupExtensions must run before writeCertificateRequest because writeAttributes
			// reads FExtensions while encoding.
			setupExtensions();
			S = writeCertificateRequest();
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = FSource;
			SBUtils.setLength(ref1, (S != null ? S.length : 0));
			FSource = ref1[0];
			byte[] ref2 = FSource;
			SBUtils.sbMove(S, 0, ref2, 0, (FSource != null ? FSource.length : 0));
			// The clone is taken before loadFromBuffer, whose clearInfo frees FKeyMaterial; the
			// parsed public-only key is then freed and the clone installed.
			TmpKey = (TElPublicKeyMaterial) FKeyMaterial.clone();
			// Re-parsing refreshes FTBS, FPublicKey, FSource and both identifiers from the written
			// bytes, so the object matches what a later load of the same output would give.
			loadFromBuffer(S);
			if (FKeyMaterial != null)
			{
				Object[] tempRef_FKeyMaterial = new Object[1];
				tempRef_FKeyMaterial[0] = FKeyMaterial;
				SBUtils.freeAndNil(tempRef_FKeyMaterial);
				FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
			}
			FKeyMaterial = TmpKey;
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = S;
			SBUtils.releaseArray(ref1);
			S = ref1[0];
		}
	}

	/**
	 * Same flow as the integer overload, but the caller's identifiers are cloned, so the caller
	 * keeps ownership of its own objects. Key material is chosen by identifier class; EC and GOST
	 * material take their parameters from the identifier before generation, and Bits is passed on
	 * unchanged.
	 */
	public final void generate(TElAlgorithmIdentifier PublicKeyAlgorithm, int Bits, TElAlgorithmIdentifier SignatureAlgorithm)
	{
		byte[] S = new byte[0];
		TElPublicKeyMaterial TmpKey = null;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		try
		{
			if (FSignatureAlgorithmIdentifier != null)
			{
				Object[] tempRef_FSignatureAlgorithmIdentifier = new Object[1];
				tempRef_FSignatureAlgorithmIdentifier[0] = FSignatureAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FSignatureAlgorithmIdentifier);
				FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FSignatureAlgorithmIdentifier[0];
			}
			if (FAlgorithmIdentifier != null)
			{
				Object[] tempRef_FAlgorithmIdentifier = new Object[1];
				tempRef_FAlgorithmIdentifier[0] = FAlgorithmIdentifier;
				SBUtils.freeAndNil(tempRef_FAlgorithmIdentifier);
				FAlgorithmIdentifier = (TElAlgorithmIdentifier) tempRef_FAlgorithmIdentifier[0];
			}
			FSignatureAlgorithmIdentifier = (TElAlgorithmIdentifier) SignatureAlgorithm.clone();
			FAlgorithmIdentifier = (TElAlgorithmIdentifier) PublicKeyAlgorithm.clone();
			if (!FPreserveKeyMaterial)
			{
				if (FKeyMaterial != null)
				{
					Object[] tempRef_FKeyMaterial = new Object[1];
					tempRef_FKeyMaterial[0] = FKeyMaterial;
					SBUtils.freeAndNil(tempRef_FKeyMaterial);
					FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
				}
				// RSA and RSA-PSS identifiers give RSA material.
				if (PublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier || (Object) PublicKeyAlgorithm instanceof TElRSAPSSAlgorithmIdentifier)
				{
					FKeyMaterial = new TElRSAKeyMaterial();
				}
				else if (PublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier)
				{
					FKeyMaterial = new TElDSAKeyMaterial();
				}
				else if (PublicKeyAlgorithm instanceof TElECAlgorithmIdentifier)
				{
					FKeyMaterial = new TElECKeyMaterial();
					((TElECKeyMaterial) FKeyMaterial).loadParameters(PublicKeyAlgorithm);
				}
				else if (PublicKeyAlgorithm instanceof TElGOST3410AlgorithmIdentifier)
				{
					// A GOST 3410 identifier with code 29700 gives GOST94 material, any other code
					// GOST2001.
					if (PublicKeyAlgorithm.getAlgorithm() != 29700)
					{
						FKeyMaterial = new TElGOST2001KeyMaterial();
					}
					else
					{
						FKeyMaterial = new TElGOST94KeyMaterial();
					}
					FKeyMaterial.loadParameters(PublicKeyAlgorithm);
				}
				else
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				FKeyMaterial.generate(Bits);
			}
			else
			{
				if (FKeyMaterial == null)
				{
					throw new EElCertificateRequestError("Private key is not available");
				}
				else if (FKeyMaterial instanceof TElPublicKeyMaterial && !(boolean)(FKeyMaterial.getSecretKey()))
				{
					throw new EElCertificateRequestError("Private key is not available");
				}
				// Checks here go by identifier class for RSA, RSA-OAEP, DSA and EC, and by codes
				// 23 and 24 for the GOST types.
				if ((PublicKeyAlgorithm instanceof TElRSAAlgorithmIdentifier || PublicKeyAlgorithm instanceof TElRSAOAEPAlgorithmIdentifier) && !(FKeyMaterial instanceof TElRSAKeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm instanceof TElDSAAlgorithmIdentifier && !(FKeyMaterial instanceof TElDSAKeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm instanceof TElECAlgorithmIdentifier && !(FKeyMaterial instanceof TElECKeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm.getAlgorithm() == 23 && !(FKeyMaterial instanceof TElGOST94KeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
				if (PublicKeyAlgorithm.getAlgorithm() == 24 && !(FKeyMaterial instanceof TElGOST2001KeyMaterial))
				{
					throw new EElCertificateRequestError("Invalid public key algorithm");
				}
			}
			FKeyMaterial.saveParameters(FAlgorithmIdentifier);
			setupExtensions();
			S = writeCertificateRequest();
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = FSource;
			SBUtils.setLength(ref1, (S != null ? S.length : 0));
			FSource = ref1[0];
			byte[] ref2 = FSource;
			SBUtils.sbMove(S, 0, ref2, 0, (FSource != null ? FSource.length : 0));
			TmpKey = (TElPublicKeyMaterial) FKeyMaterial.clone();
			loadFromBuffer(S);
			if (FKeyMaterial != null)
			{
				Object[] tempRef_FKeyMaterial = new Object[1];
				tempRef_FKeyMaterial[0] = FKeyMaterial;
				SBUtils.freeAndNil(tempRef_FKeyMaterial);
				FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
			}
			FKeyMaterial = TmpKey;
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = S;
			SBUtils.releaseArray(ref1);
			S = ref1[0];
		}
	}

	/**
	 * Writes FSource, via saveToBuffer, to a Java stream; an IOException is rethrown unchanged
	 * through rethrow without a throws clause.
	 */
	public final void saveToStream(OutputStream Stream)
	{
		byte[] Buf = new byte[0];
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		saveToBuffer(ref1);
		Buf = ref1[0];
		try
		{
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, (Buf != null ? Buf.length : 0));
		}
		catch (IOException E)
		{
			throw rethrow(E);
		}
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buf;
		SBUtils.releaseArray(ref3);
		Buf = ref3[0];
	}

	/**
	 * Writes the private key bytes produced by getPrivateKey; an IOException is rethrown through
	 * rethrow.
	 */
	public final void saveKeyToStream(OutputStream Stream)
	{
		byte[] Buf = new byte[0];
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		getPrivateKey(ref1);
		Buf = ref1[0];
		try
		{
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, (Buf != null ? Buf.length : 0));
		}
		catch (IOException E)
		{
			throw rethrow(E);
		}
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buf;
		SBUtils.releaseArray(ref3);
		Buf = ref3[0];
	}

	/**
	 * Two-pass wrapper around the sized overload. With an 800-byte FSource the first call with
	 * size 0 fails and sets size 800, the array is sized to 800, and the second call copies it and
	 * returns true.
	 */
	public final boolean saveToBuffer(byte[][] Buffer)
	{
		TSBInteger sz = new TSBInteger();
		Buffer[0] = null;
		boolean result = false;
		TSBInteger.assign(0).fpcDeepCopy(sz);
		saveToBuffer(Buffer[0], sz);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buffer[0];
		SBUtils.setLength(ref1, TSBInteger.assign(sz));
		Buffer[0] = ref1[0];
		result = saveToBuffer(Buffer[0], sz);
		return result;
	}

	/**
	 * Copies FSource into Buffer under a size protocol. A Size below the source length, other than
	 * -1, is set to the needed length and the call returns false. Otherwise Size becomes the
	 * source length and that many bytes are copied; Size 1000 with an 800-byte source ends as 800
	 * with 800 bytes copied.
	 */
	public final boolean saveToBuffer(byte[] Buffer, TSBInteger Size)
	{
		boolean result = false;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (TSBInteger.lower(Size, (FSource != null ? FSource.length : 0)) && TSBInteger.not_equal(Size, -1))
		{
			TSBInteger.assign((FSource != null ? FSource.length : 0)).fpcDeepCopy(Size);
			result = false;
		}
		else
		{
			if (!TSBInteger.equal(Size, -1))
			{
				TSBInteger.assign((FSource != null ? FSource.length : 0)).fpcDeepCopy(Size);
			}
			else
			{
				TSBInteger.assign((FSource != null ? FSource.length : 0)).fpcDeepCopy(Size);
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = Buffer;
				SBUtils.setLength(ref1, TSBInteger.assign(Size));
				Buffer = ref1[0];
			}
			SBUtils.sbMove(FSource, 0, Buffer, 0, TSBInteger.assign(Size));
			result = true;
		}
		return result;
	}

	/**
	 * The sizing pass starts at -1; when it reports success the buffer is sized, PEM-encoded
	 * again, and trimmed to the final size.
	 */
	public final boolean saveToBufferPEM(byte[][] Buffer)
	{
		TSBInteger Sz = new TSBInteger();
		Buffer[0] = null;
		boolean result = false;
		TSBInteger.assign(-1).fpcDeepCopy(Sz);
		result = saveToBufferPEM(Buffer[0], Sz);
		if (result)
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = Buffer[0];
			SBUtils.setLength(ref1, TSBInteger.assign(Sz));
			Buffer[0] = ref1[0];
			result = saveToBufferPEM(Buffer[0], Sz);
			byte[][] ref2 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref2,0);
			byte[][] ref3 = ref2;
			ref3[0] = Buffer[0];
			SBUtils.setLength(ref3, TSBInteger.assign(Sz));
			Buffer[0] = ref3[0];
		}
		return result;
	}

	/**
	 * Gets the DER bytes with saveToBuffer and PEM-encodes them with the "CERTIFICATE REQUEST"
	 * header and no encryption. Size is the capacity on entry and is updated by SBPEM.encode,
	 * whose result is returned.
	 */
	public final boolean saveToBufferPEM(byte[] Buffer, TSBInteger Size)
	{
		byte[] Buf = new byte[0];
		boolean result = false;
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		saveToBuffer(ref1);
		Buf = ref1[0];
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buffer;
		int[] tmpArray = new int[1];
		tmpArray[0] = Size.value;
		boolean encode;
		encode = SBPEM.encode(Buf, ref3, tmpArray, "CERTIFICATE REQUEST", false, "");
		Size.value = tmpArray[0];
		Buffer = ref3[0];
		result = encode;
		byte[][] ref4 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref4,0);
		byte[][] ref5 = ref4;
		ref5[0] = Buf;
		SBUtils.releaseArray(ref5);
		Buf = ref5[0];
		return result;
	}

	/**
	 * Two-pass: the call with Size 0 learns the PEM length, then the buffer is sized, filled, and
	 * Size bytes are written.
	 */
	public final void saveToStreamPEM(OutputStream Stream)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveToBufferPEM(Buf, Size);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buf = ref1[0];
		saveToBufferPEM(Buf, Size);
		try
		{
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
		}
		catch (IOException E)
		{
			throw rethrow(E);
		}
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buf;
		SBUtils.releaseArray(ref3);
		Buf = ref3[0];
	}

	/**
	 * An empty or null passphrase selects algorithm 28682 with the default mode; a non-empty one
	 * selects 28675 with CBC.
	 */
	public final void saveKeyToStreamPEM(OutputStream Stream, String Passphrase)
	{
		if (((Passphrase == null) ? (0) : Passphrase.length()) <= 0)
		{
			saveKeyToStreamPEM( Stream, 28682,  TSBSymmetricCryptoMode.cmDefault, Passphrase);
		}
		else
		{
			saveKeyToStreamPEM( Stream, 28675,  TSBSymmetricCryptoMode.cmCBC, Passphrase);
		}
	}

	/**
	 * Same two-pass sizing as saveToStreamPEM, through saveKeyToBufferPEM.
	 */
	public final void saveKeyToStreamPEM(OutputStream Stream, int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, String Passphrase)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buf = ref1[0];
		saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		try
		{
			Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
		}
		catch (IOException E)
		{
			throw rethrow(E);
		}
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buf;
		SBUtils.releaseArray(ref3);
		Buf = ref3[0];
	}

	public final boolean saveKeyToBufferPEM(byte[][] Buffer, String Passphrase)
	{
		Buffer[0] = null;
		boolean result = false;
		if (((Passphrase == null) ? (0) : Passphrase.length()) <= 0)
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			result = saveKeyToBufferPEM(ref1, 28682,  TSBSymmetricCryptoMode.cmDefault, Passphrase);
			Buffer[0] = ref1[0];
		}
		else
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			result = saveKeyToBufferPEM(ref1, 28675,  TSBSymmetricCryptoMode.cmCBC, Passphrase);
			Buffer[0] = ref1[0];
		}
		return result;
	}

	/**
	 * Sizes with a zero-length buffer, encodes into a buffer of the reported size, then trims to
	 * the size the second call reports.
	 */
	public final boolean saveKeyToBufferPEM(byte[][] Buffer, int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, String Passphrase)
	{
		TSBInteger Size = new TSBInteger();
		Buffer[0] = null;
		boolean result = false;
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buffer[0];
		SBUtils.setLength(ref1, 0);
		Buffer[0] = ref1[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPEM(Buffer[0],  EncryptionAlgorithm,  EncryptionMode,  Size,  Passphrase);
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buffer[0];
		SBUtils.setLength(ref3, TSBInteger.assign(Size));
		Buffer[0] = ref3[0];
		result = saveKeyToBufferPEM(Buffer[0],  EncryptionAlgorithm,  EncryptionMode,  Size,  Passphrase);
		byte[][] ref4 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref4,0);
		byte[][] ref5 = ref4;
		ref5[0] = Buffer[0];
		SBUtils.setLength(ref5, TSBInteger.assign(Size));
		Buffer[0] = ref5[0];
		return result;
	}

	/**
	 * Uses 28675 with CBC whether or not Passphrase is empty, unlike the overloads that choose by
	 * passphrase length.
	 */
	public final boolean saveKeyToBufferPEM(byte[] Buffer, TSBInteger Size, String Passphrase)
	{
		boolean result = false;
		result = saveKeyToBufferPEM(Buffer,  28675,  TSBSymmetricCryptoMode.cmCBC, Size, Passphrase);
		return result;
	}

	/**
	 * PEM-encodes the private key. The raw key is fetched in two passes with saveKeyToBuffer; a
	 * size of 0 after the first pass means no secret key, and the method returns false without
	 * touching Buffer or Size. The header names the key type, and SBPEM.encodeEx applies the
	 * chosen encryption algorithm, mode and passphrase.
	 */
	public final boolean saveKeyToBufferPEM(byte[] Buffer, int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, TSBInteger Size, String Passphrase)
	{
		TSBInteger Sz = new TSBInteger();
		byte[] Buf = new byte[0];
		String Header;
		boolean result = false;
		Header = "";
		result = false;
		TSBInteger.assign(0).fpcDeepCopy(Sz);
		saveKeyToBuffer(Buf, Sz);
		if (!TSBInteger.equal(Sz, 0))
		{
			try
			{
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = Buf;
				SBUtils.setLength(ref1, TSBInteger.assign(Sz));
				Buf = ref1[0];
				saveKeyToBuffer(Buf, Sz);
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2,0);
				byte[][] ref3 = ref2;
				ref3[0] = Buf;
				SBUtils.setLength(ref3, TSBInteger.assign(Sz));
				Buf = ref3[0];
				// RSA, DSA, EC and both GOST types have their own labels; other material falls
				// back to "PRIVATE KEY".
				if (FKeyMaterial instanceof TElRSAKeyMaterial)
				{
					Header = "RSA PRIVATE KEY";
				}
				else if (FKeyMaterial instanceof TElDSAKeyMaterial)
				{
					Header = "DSA PRIVATE KEY";
				}
				else if (FKeyMaterial instanceof TElECKeyMaterial)
				{
					Header = "EC PRIVATE KEY";
				}
				else if (FKeyMaterial instanceof TElGOST94KeyMaterial || FKeyMaterial instanceof TElGOST2001KeyMaterial)
				{
					Header = "GOST PRIVATE KEY";
				}
				else
				{
					Header = "PRIVATE KEY";
				}
				byte[][] ref4 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref4,0);
				byte[][] ref5 = ref4;
				ref5[0] = Buffer;
				int[] tmpArray = new int[1];
				tmpArray[0] = Size.value;
				boolean encodeEx;
				encodeEx = SBPEM.encodeEx(Buf, ref5, tmpArray, Header,  EncryptionAlgorithm,  EncryptionMode, Passphrase);
				Size.value = tmpArray[0];
				Buffer = ref5[0];
				result = encodeEx;
			}
			finally
			{
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = Buf;
				SBUtils.releaseArray(ref1);
				Buf = ref1[0];
			}
		}
		return result;
	}

	/**
	 * Two-pass wrapper: with a usable key the first call with Size 0 returns 20487 and the needed
	 * size, the buffer is sized, and the second call writes and returns the code, 0 on success.
	 */
	public final int saveKeyToBufferPVK(byte[][] Buffer, String Password, boolean UseStrongEncryption)
	{
		TSBInteger Size = new TSBInteger();
		Buffer[0] = null;
		int result = 0;
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPVK(Buffer[0], Size, Password, UseStrongEncryption);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buffer[0];
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buffer[0] = ref1[0];
		result = saveKeyToBufferPVK(Buffer[0], Size, Password, UseStrongEncryption);
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buffer[0];
		SBUtils.setLength(ref3, TSBInteger.assign(Size));
		Buffer[0] = ref3[0];
		return result;
	}

	// PVK layout: 24-byte header, optional 16-byte salt, then the MS key blob
	// (everything after the blob's first 8 bytes is RC4-encrypted when a password is given)
	public final int saveKeyToBufferPVK(byte[] Buffer, TSBInteger Size, String Password, boolean UseStrongEncryption)
	{
		// Returns 0 on success or an error code: 20483 when no private key blob is available,
		// 20484 for key algorithm codes other than 0 and 4, 20485 when the MS blob cannot be
		// produced, 20486 when it is shorter than 8 bytes, and 20487 when Size is too small, with
		// Size set to the required length. The capacity check comes before salt generation and
		// encryption, so a sizing pass does none of that work.
		TSBInteger BlobSize = new TSBInteger();
		TPVKHeader PVKHeader = new TPVKHeader();
		SaveKeyFrame frame = new SaveKeyFrame();
		byte[] Blob = new byte[0];
		byte[] MSBlob = new byte[0];
		byte[] Salt = new byte[0];
		byte[] Key = new byte[0];
		byte[] TmpBuf = new byte[0];
		int result = 0;
		short BlobType = 0;
		int MSBlobSize = 0;
		try
		{
			TSBInteger.assign(0).fpcDeepCopy(BlobSize);
			saveKeyToBuffer(Blob, BlobSize);
			if (!TSBInteger.equal(BlobSize, 0))
			{
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = Blob;
				SBUtils.setLength(ref1, TSBInteger.assign(BlobSize));
				Blob = ref1[0];
				if (!saveKeyToBuffer(Blob, BlobSize))
				{
					result = 20483;
				}
				else
				{
					byte[][] ref2 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref2,0);
					byte[][] ref3 = ref2;
					ref3[0] = Blob;
					SBUtils.setLength(ref3, TSBInteger.assign(BlobSize));
					Blob = ref3[0];
					// Algorithm code 0 maps to blob type 1 and code 4 to blob type 2; other codes
					// stop here with 20484.
					switch (getPublicKeyAlgorithm())
					{
						case 0:
						{
							BlobType = 1;
						}
						break;
						case 4:
						{
							BlobType = 2;
						}
						break;
						default:
						{
							result = 20484;
							return result;
						}
					}
					// The MS blob is built in two passes: size 0 reports the length, then the
					// array is sized and filled.
					MSBlobSize = 0;
					byte[][] ref4 = new byte[1][];
					system.fpc_initialize_array_dynarr(ref4,0);
					byte[][] ref5 = ref4;
					ref5[0] = MSBlob;
					int[] tmpArray = new int[1];
					tmpArray[0] = MSBlobSize;
					SBMSKeyBlob.writeMSKeyBlob(Blob, ref5,  tmpArray, (byte) BlobType);
					MSBlobSize = tmpArray[0];
					MSBlob = ref5[0];
					if (MSBlobSize > 0)
					{
						byte[][] ref6 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref6,0);
						byte[][] ref7 = ref6;
						ref7[0] = MSBlob;
						SBUtils.setLength(ref7, MSBlobSize);
						MSBlob = ref7[0];
						byte[][] ref8 = new byte[1][];
						system.fpc_initialize_array_dynarr(ref8,0);
						byte[][] ref9 = ref8;
						ref9[0] = MSBlob;
						int[] tmpArray1 = new int[1];
						tmpArray1[0] = MSBlobSize;
						boolean written = SBMSKeyBlob.writeMSKeyBlob(Blob, ref9,  tmpArray1, (byte) BlobType);
						MSBlobSize = tmpArray1[0];
						MSBlob = ref9[0];
						if (!written)
						{
							result = 20485;
						}
						else
						{
							if (MSBlobSize >= 8)
							{
								if (((Password == null) ? (0) : Password.length()) <= 0)
								{
									// Worked sizes: a 596-byte MS blob needs 620 bytes without a
									// password and 636 with one, which adds the 16-byte salt.
									if (TSBInteger.lower(Size, MSBlobSize + 24))
									{
										result = 20487;
										TSBInteger.assign(MSBlobSize + 24).fpcDeepCopy(Size);
										return result;
									}
									PVKHeader.encrypted = 0;
									PVKHeader.saltlen = 0;
								}
								else
								{
									if (TSBInteger.lower(Size, MSBlobSize + 16 + 24))
									{
										result = 20487;
										TSBInteger.assign(MSBlobSize + 16 + 24).fpcDeepCopy(Size);
										return result;
									}
									Salt = generateSalt(frame);
									// The flag passed to pvk_DeriveKey is the inverse of
									// UseStrongEncryption.
									Key = SBX509.pvk_DeriveKey(SBUtils.bytesOfString(Password), Salt, UseStrongEncryption == false);
									byte[][] ref10 = new byte[1][];
									system.fpc_initialize_array_dynarr(ref10,0);
									byte[][] ref11 = ref10;
									ref11[0] = TmpBuf;
									// The part after the first 8 bytes is copied out, encrypted,
									// and copied back to offset 8; a 596-byte blob has 588 bytes
									// encrypted.
									SBUtils.setLength(ref11, MSBlobSize - 8);
									TmpBuf = ref11[0];
									SBUtils.sbMove(MSBlob, 8, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
									{
										byte[][] ref12 = new byte[1][];
										system.fpc_initialize_array_dynarr(ref12,0);
										byte[][] ref13 = ref12;
										ref13[0] = TmpBuf;
										encryptBlob(frame, Key,  ref13);
										TmpBuf = ref13[0];
									}
									SBUtils.sbMove(TmpBuf, 0, MSBlob, 8, MSBlobSize - 8);
									PVKHeader.encrypted = 1;
									PVKHeader.saltlen = 16;
								}
								// PVK magic 0xB0B5F11E
								PVKHeader.magic = -1330253538;
								PVKHeader.reserved = 0;
								if (BlobType != 1)
								{
									PVKHeader.keytype = 2;
								}
								else
								{
									PVKHeader.keytype = 1;
								}
								// keylen is the MS blob length, and keytype follows the blob type:
								// 1 when BlobType is 1, otherwise 2.
								PVKHeader.keylen = MSBlobSize;
								// Output order: header at offset 0, salt at 24 (nothing when
								// saltlen is 0), blob at 24 plus saltlen.
								SBUtils.sbMove(SBX509.pvkHeaderToByteArray(PVKHeader), 0, Buffer, 0, 24);
								SBUtils.sbMove(Salt, 0, Buffer, 24, PVKHeader.saltlen);
								SBUtils.sbMove(MSBlob, 0, Buffer, PVKHeader.saltlen + 24, MSBlobSize);
								// Size reports the bytes written, for example 636 for the
								// encrypted 596-byte blob.
								TSBInteger.assign(MSBlobSize + (PVKHeader.saltlen + 24)).fpcDeepCopy(Size);
								result = 0;
							}
							else
							{
								result = 20486;
							}
						}
					}
					else
					{
						result = 20485;
					}
				}
			}
			else
			{
				result = 20483;
			}
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = Blob;
			byte[][] ref2 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref2,0);
			byte[][] ref3 = ref2;
			ref3[0] = MSBlob;
			byte[][] ref4 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref4,0);
			byte[][] ref5 = ref4;
			ref5[0] = TmpBuf;
			byte[][] ref6 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref6,0);
			byte[][] ref7 = ref6;
			ref7[0] = Salt;
			byte[][] ref8 = new byte[1][];
			system.fpc_initialize_array_dynarr(ref8,0);
			byte[][] ref9 = ref8;
			ref9[0] = Key;
			SBUtils.releaseArrays(ref1, ref3, ref5, ref7, ref9);
			Blob = ref1[0];
			MSBlob = ref3[0];
			TmpBuf = ref5[0];
			Salt = ref7[0];
			Key = ref9[0];
		}
		return result;
	}

	/**
	 * Returns 16 random bytes from SBRandom, the length written as saltlen.
	 */
	public static byte[] generateSalt(SaveKeyFrame frame)
	{
		byte[] result = new byte[0];
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = result;
		SBUtils.setLength(ref1, 16);
		result = ref1[0];
		SBRandom.sbRndGenerate(result, (result != null ? result.length : 0));
		return result;
	}

	/**
	 * Encrypts Buffer[0] in place with RC4 under Key: a new context is initialised per call, the
	 * output goes to a temporary array, and that is copied back over the input with the same
	 * length before the temporary is released.
	 */
	public static void encryptBlob(SaveKeyFrame frame, byte[] Key, byte[][] Buffer)
	{
		TRC4Context Context = new TRC4Context();
		byte[] Buf = new byte[0];
		SBRC4.initialize(Context, Key);
		byte[] buffer = Buffer[0];
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBRC4.encrypt(Context, buffer, ref1,  (Buffer[0] != null ? Buffer[0].length : 0));
		Buf = ref1[0];
		SBUtils.sbMove(Buf, 0, Buffer[0], 0, (Buffer[0] != null ? Buffer[0].length : 0));
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buf;
		SBUtils.releaseArray(ref3);
		Buf = ref3[0];
	}

	/**
	 * Runs saveKeyToBufferPVK twice for sizing and writes to the stream only when the second call
	 * returns 0; the code is returned either way.
	 */
	public final int saveKeyToStreamPVK(OutputStream Stream, String Password, boolean UseStrongEncryption)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buf = ref1[0];
		result = saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
		if (result == 0)
		{
			try
			{
				Stream.write(SBUtils.byteArrayToJByteArray(Buf), 0, TSBInteger.assign(Size));
			}
			catch (IOException E)
			{
				throw rethrow(E);
			}
		}
		byte[][] ref2 = new byte[1][];
		system.fpc_initialize_array_dynarr(ref2,0);
		byte[][] ref3 = ref2;
		ref3[0] = Buf;
		SBUtils.releaseArray(ref3);
		Buf = ref3[0];
		return result;
	}

	/**
	 * Loads a key from a buffer through the crypto factory with an empty passphrase. A handled
	 * exception returns 20485 and leaves the current key and identifiers untouched. On success the
	 * old key is freed, the new one installed, and adjustAlgorithmValues rebuilds the key
	 * identifier and clears the signature identifier; FSource does not change until generate runs.
	 */
	public final int loadKeyFromBuffer(byte[] Buffer, int StartIndex, int Size)
	{
		int result = 0;
		TElPublicKeyMaterial NewKM;
		TElPublicKeyCryptoFactory Fac;
		NewKM = null;
		Fac = null;
		try
		{
			Fac = new TElPublicKeyCryptoFactory(null);
			try
			{
				NewKM = Fac.createKeyInstance(Buffer,  StartIndex,  Size, "");
			}
			finally
			{
				Object[] tempRef_Fac = new Object[1];
				tempRef_Fac[0] = Fac;
				SBUtils.freeAndNil(tempRef_Fac);
				Fac = (TElPublicKeyCryptoFactory) tempRef_Fac[0];
			}
		}
		catch (Exception E)
		{
			if (!SBUtils.defaultExceptionHandler(E))
			{
				result = 20485;
				return result;
			}
			else
			{
				throw E;
			}
		}
		if (FKeyMaterial != null)
		{
			Object[] tempRef_FKeyMaterial = new Object[1];
			tempRef_FKeyMaterial[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempRef_FKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
		}
		FKeyMaterial = NewKM;
		adjustAlgorithmValues();
		result = 0;
		return result;
	}

	/**
	 * Same as loadKeyFromBuffer but passes Passphrase to the factory for encrypted input.
	 */
	public final int loadKeyFromBufferPEM(byte[] Buffer, int StartIndex, int Size, String Passphrase)
	{
		int result = 0;
		TElPublicKeyMaterial NewKM;
		TElPublicKeyCryptoFactory Fac;
		NewKM = null;
		Fac = null;
		try
		{
			Fac = new TElPublicKeyCryptoFactory(null);
			try
			{
				NewKM = Fac.createKeyInstance(Buffer,  StartIndex,  Size, Passphrase);
			}
			finally
			{
				Object[] tempRef_Fac = new Object[1];
				tempRef_Fac[0] = Fac;
				SBUtils.freeAndNil(tempRef_Fac);
				Fac = (TElPublicKeyCryptoFactory) tempRef_Fac[0];
			}
		}
		catch (Exception E)
		{
			if (!SBUtils.defaultExceptionHandler(E))
			{
				result = 20485;
				return result;
			}
			else
			{
				throw E;
			}
		}
		if (FKeyMaterial != null)
		{
			Object[] tempRef_FKeyMaterial = new Object[1];
			tempRef_FKeyMaterial[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempRef_FKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
		}
		FKeyMaterial = NewKM;
		adjustAlgorithmValues();
		result = 0;
		return result;
	}

	/**
	 * Reads Count bytes with streamToBuffer and hands them to loadKeyFromBuffer, returning its
	 * code.
	 */
	public final int loadKeyFromStream(InputStream Stream, int Count)
	{
		byte[] Buf = new byte[0];
		int result = 0;
		Buf = SBUtils.streamToBuffer(Stream, Count);
		result = loadKeyFromBuffer(Buf, 0, (Buf != null ? Buf.length : 0));
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.releaseArray(ref1);
		Buf = ref1[0];
		return result;
	}

	public final int loadKeyFromStreamPEM(InputStream Stream, String Passphrase, int Count)
	{
		byte[] Buf = new byte[0];
		int result = 0;
		Buf = SBUtils.streamToBuffer(Stream, Count);
		result = loadKeyFromBufferPEM(Buf, 0, (Buf != null ? Buf.length : 0), Passphrase);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.releaseArray(ref1);
		Buf = ref1[0];
		return result;
	}

	/**
	 * TElStream counterpart of saveToStream; TElStream.write needs no IOException handling.
	 */
	public final void saveToStream(TElStream Stream)
	{
		byte[] Buf = new byte[0];
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		saveToBuffer(ref1);
		Buf = ref1[0];
		Stream.write(Buf, 0, (Buf != null ? Buf.length : 0));
		Buf = new byte[0];
	}

	public final void saveKeyToStream(TElStream Stream)
	{
		byte[] Buf = new byte[0];
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		getPrivateKey(ref1);
		Buf = ref1[0];
		Stream.write(Buf, 0, (Buf != null ? Buf.length : 0));
		Buf = new byte[0];
	}

	public final void saveToStreamPEM(TElStream Stream)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveToBufferPEM(Buf, Size);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buf = ref1[0];
		saveToBufferPEM(Buf, Size);
		Stream.write(Buf, 0, TSBInteger.assign(Size));
		Buf = new byte[0];
	}

	public final void saveKeyToStreamPEM(TElStream Stream, String Passphrase)
	{
		if (((Passphrase == null) ? (0) : Passphrase.length()) <= 0)
		{
			saveKeyToStreamPEM( Stream, 28682,  TSBSymmetricCryptoMode.cmDefault, Passphrase);
		}
		else
		{
			saveKeyToStreamPEM( Stream, 28675,  TSBSymmetricCryptoMode.cmCBC, Passphrase);
		}
	}

	public final void saveKeyToStreamPEM(TElStream Stream, int EncryptionAlgorithm, TSBSymmetricCryptoMode EncryptionMode, String Passphrase)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buf = ref1[0];
		saveKeyToBufferPEM(Buf, EncryptionAlgorithm, EncryptionMode, Size, Passphrase);
		Stream.write(Buf, 0, TSBInteger.assign(Size));
		Buf = new byte[0];
	}

	public final int saveKeyToStreamPVK(TElStream Stream, String Password, boolean UseStrongEncryption)
	{
		TSBInteger Size = new TSBInteger();
		byte[] Buf = new byte[0];
		int result = 0;
		TSBInteger.assign(0).fpcDeepCopy(Size);
		saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, TSBInteger.assign(Size));
		Buf = ref1[0];
		result = saveKeyToBufferPVK(Buf, Size, Password, UseStrongEncryption);
		if (result == 0)
		{
			Stream.write(Buf, 0, TSBInteger.assign(Size));
		}
		Buf = new byte[0];
		return result;
	}

	/**
	 * Count 0 means the rest of the stream from its current position; the bytes read are parsed
	 * with loadFromBuffer.
	 */
	public final void loadFromStream(TElStream Stream, int Count)
	{
		byte[] Buf = new byte[0];
		if (Count == 0)
		{
			long position = Stream.getPosition();
			Count = (int) (Stream.getLength() - position);
		}
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, Count);
		Buf = ref1[0];
		Stream.read(Buf, 0, (Buf != null ? Buf.length : 0));
		loadFromBuffer(Buf);
		Buf = new byte[0];
	}

	public final void loadFromStreamPEM(TElStream Stream, int Count)
	{
		byte[] Buf = new byte[0];
		if (Count == 0)
		{
			long position = Stream.getPosition();
			Count = (int) (Stream.getLength() - position);
		}
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, Count);
		Buf = ref1[0];
		Stream.read(Buf, 0, (Buf != null ? Buf.length : 0));
		loadFromBufferPEM(Buf);
		Buf = new byte[0];
	}

	public final int loadKeyFromStream(TElStream Stream, int Count)
	{
		byte[] Buf = new byte[0];
		int result = 0;
		if (Count != 0)
		{
			long position = Stream.getPosition();
			// A non-zero Count is capped at the bytes remaining: Count 500 with 300 left reads
			// 300.
			Count = (int) (SBUtils.min(Count, Stream.getLength() - position));
		}
		else
		{
			long position = Stream.getPosition();
			Count = (int) (Stream.getLength() - position);
		}
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, Count);
		Buf = ref1[0];
		Stream.read(Buf, 0, (Buf != null ? Buf.length : 0));
		result = loadKeyFromBuffer(Buf, 0, (Buf != null ? Buf.length : 0));
		Buf = new byte[0];
		return result;
	}

	public final int loadKeyFromStreamPEM(TElStream Stream, String Passphrase, int Count)
	{
		byte[] Buf = new byte[0];
		int result = 0;
		if (Count != 0)
		{
			long position = Stream.getPosition();
			Count = (int) (SBUtils.min(Count, Stream.getLength() - position));
		}
		else
		{
			long position = Stream.getPosition();
			Count = (int) (Stream.getLength() - position);
		}
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buf;
		SBUtils.setLength(ref1, Count);
		Buf = ref1[0];
		Stream.read(Buf, 0, (Buf != null ? Buf.length : 0));
		result = loadKeyFromBufferPEM(Buf, 0, (Buf != null ? Buf.length : 0), Passphrase);
		Buf = new byte[0];
		return result;
	}

	/**
	 * Checks the signature over FTBS with FKeyMaterial. The hash algorithm comes from the
	 * signature identifier's class, FTBS is hashed here, and the digest is verified with
	 * InputIsHash set. A missing identifier, an unsupported hash or an unknown crypto code gives
	 * false rather than an exception; license failures still throw.
	 */
	public final boolean validateSignature()
	{
		byte[] HashResult = new byte[0];
		boolean result = false;
		int HashAlg = 0;
		TElHashFunction HashFunction;
		TElPublicKeyCrypto Crypto;
		TElPublicKeyCryptoFactory Factory;
		HashFunction = null;
		Crypto = null;
		Factory = null;
		SBUtils.checkLicenseKey();
		if (!(SBUtils.getLicense().contains(TSBLicenseType.ltPKI)))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		if (FSignatureAlgorithmIdentifier == null)
		{
			return false;
		}
		try
		{
			if (FSignatureAlgorithmIdentifier instanceof TElRSAAlgorithmIdentifier)
			{
				HashAlg = ((TElRSAAlgorithmIdentifier) FSignatureAlgorithmIdentifier).getHashAlgorithm();
			}
			else if ((Object) FSignatureAlgorithmIdentifier instanceof TElRSAPSSAlgorithmIdentifier)
			{
				HashAlg = ((TElRSAPSSAlgorithmIdentifier) (Object) FSignatureAlgorithmIdentifier).getHashAlgorithm();
			}
			else if (FSignatureAlgorithmIdentifier instanceof TElDSAAlgorithmIdentifier)
			{
				HashAlg = ((TElDSAAlgorithmIdentifier) FSignatureAlgorithmIdentifier).getSignatureHashAlgorithm();
			}
			else if ((Object) FSignatureAlgorithmIdentifier instanceof TElECDSAAlgorithmIdentifier)
			{
				// algorithm 16: the hash is the one recommended for the EC key
				if (FSignatureAlgorithmIdentifier.getAlgorithm() != 16)
				{
					HashAlg = ((TElECDSAAlgorithmIdentifier) (Object) FSignatureAlgorithmIdentifier).getHashAlgorithm();
				}
				else
				{
					// For code 16 the key must be EC material, since the cast needs
					// TElECKeyMaterial; another key type makes the cast throw.
					HashAlg = ((TElECKeyMaterial)FKeyMaterial).getRecommendedHashAlgorithm();
				}
			}
			else if (FSignatureAlgorithmIdentifier instanceof TElGOST3411WithGOST3410AlgorithmIdentifier)
			{
				HashAlg = ((TElGOST3411WithGOST3410AlgorithmIdentifier) FSignatureAlgorithmIdentifier).getSignatureHashAlgorithm();
			}
			else
			{
				// Identifier classes not listed get 32767, which is then tested by
				// isAlgorithmSupported like any other code.
				HashAlg = 32767;
			}
			if (!(boolean)(TElHashFunction.isAlgorithmSupported(TElHashFunction.class, HashAlg, (TElCustomCryptoProvider)null)))
			{
				result = false;
				return result;
			}
			HashFunction = new TElHashFunction(HashAlg, (TElCustomCryptoProvider)null);
			try
			{
				// The hash covers FTBS as cut from the loaded buffer, so the request must have
				// been loaded or generated first.
				HashFunction.update(FTBS, 0, (FTBS != null ? FTBS.length : 0));
				HashResult = HashFunction.finish();
			}
			finally
			{
				Object[] tempRef_HashFunction = new Object[1];
				tempRef_HashFunction[0] = HashFunction;
				SBUtils.freeAndNil(tempRef_HashFunction);
				HashFunction = (TElHashFunction) tempRef_HashFunction[0];
			}
			Factory = new TElPublicKeyCryptoFactory(null);
			try
			{
				Crypto = Factory.createInstance(FSignatureAlgorithmIdentifier.getAlgorithm());
			}
			finally
			{
				Object[] tempRef_Factory = new Object[1];
				tempRef_Factory[0] = Factory;
				SBUtils.freeAndNil(tempRef_Factory);
				Factory = (TElPublicKeyCryptoFactory) tempRef_Factory[0];
			}
			try
			{
				if (Crypto == null)
				{
					result = false;
					return result;
				}
				Crypto.setInputIsHash(true);
				if (Crypto instanceof TElRSAPublicKeyCrypto)
				{
					((TElRSAPublicKeyCrypto) Crypto).setUseAlgorithmPrefix(true);
				}
				Crypto.setKeyMaterial(FKeyMaterial);
				// A verifyDetached ordinal of 0 counts as a valid signature; any other value gives
				// false.
				if (Crypto.verifyDetached(HashResult, 0, (HashResult != null ? HashResult.length : 0), FSignature, 0, (FSignature != null ? FSignature.length : 0)).fpcOrdinal() != 0)
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			finally
			{
				Object[] tempRef_Crypto = new Object[1];
				tempRef_Crypto[0] = Crypto;
				SBUtils.freeAndNil(tempRef_Crypto);
				Crypto = (TElPublicKeyCrypto) tempRef_Crypto[0];
			}
		}
		finally
		{
			byte[][] ref = new byte[1][];
			system.fpc_initialize_array_dynarr(ref,0);
			byte[][] ref1 = ref;
			ref1[0] = HashResult;
			SBUtils.releaseArray(ref1);
			HashResult = ref1[0];
		}
		return result;
	}

	/**
	 * Copies the RSA modulus and exponent into caller buffers. The sizes are capacities on entry;
	 * if either is too small both are set to the needed lengths and false is returned, so sizes 0
	 * and 0 for a 256-byte modulus and 3-byte exponent come back as 256 and 3. Non-RSA material
	 * returns false with the sizes unchanged.
	 */
	public final boolean getRSAParams(byte[][] PublicModulus, int[] PublicModulusSize, byte[][] PublicExponent, int[] PublicExponentSize)
	{
		boolean result = false;
		TElRSAKeyMaterial RSAKeyMaterial;
		RSAKeyMaterial = null;
		if (!(FKeyMaterial instanceof TElRSAKeyMaterial))
		{
			result = false;
			return result;
		}
		RSAKeyMaterial = (TElRSAKeyMaterial) FKeyMaterial;
		if ((RSAKeyMaterial.getPublicModulus() != null ? RSAKeyMaterial.getPublicModulus().length : 0) > PublicModulusSize[0] || (RSAKeyMaterial.getPublicExponent() != null ? RSAKeyMaterial.getPublicExponent().length : 0) > PublicExponentSize[0])
		{
			PublicModulusSize[0] = (RSAKeyMaterial.getPublicModulus() != null ? RSAKeyMaterial.getPublicModulus().length : 0);
			PublicExponentSize[0] = (RSAKeyMaterial.getPublicExponent() != null ? RSAKeyMaterial.getPublicExponent().length : 0);
			result = false;
			return result;
		}
		PublicModulusSize[0] = (RSAKeyMaterial.getPublicModulus() != null ? RSAKeyMaterial.getPublicModulus().length : 0);
		PublicExponentSize[0] = (RSAKeyMaterial.getPublicExponent() != null ? RSAKeyMaterial.getPublicExponent().length : 0);
		SBUtils.sbMove(RSAKeyMaterial.getPublicModulus(), 0, PublicModulus[0], 0, PublicModulusSize[0]);
		SBUtils.sbMove(RSAKeyMaterial.getPublicExponent(), 0, PublicExponent[0], 0, PublicExponentSize[0]);
		result = true;
		return result;
	}

	/**
	 * Exports the four public values through exportPublicKey. The return value depends on PSize on
	 * entry: 0 gives false and non-zero gives true, unless exportPublicKey throws a handled
	 * exception, which gives false. Non-DSA material returns false without touching the outputs.
	 */
	public final boolean getDSAParams(byte[][] P, int[] PSize, byte[][] Q, int[] QSize, byte[][] G, int[] GSize, byte[][] Y, int[] YSize)
	{
		boolean result = false;
		TElDSAKeyMaterial DSAKeyMaterial;
		DSAKeyMaterial = null;
		if (!(FKeyMaterial instanceof TElDSAKeyMaterial))
		{
			result = false;
			return result;
		}
		DSAKeyMaterial = (TElDSAKeyMaterial) FKeyMaterial;
		try
		{
			if (PSize[0] != 0)
			{
				result = true;
			}
			else
			{
				result = false;
			}
			DSAKeyMaterial.exportPublicKey(P,  0, PSize, Q,  0, QSize, G,  0, GSize, Y,  0, YSize);
		}
		catch (Exception E)
		{
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Both saveKeyToBuffer overloads delegate directly to getPrivateKey.
	 */
	public final boolean saveKeyToBuffer(byte[][] Buffer)
	{
		Buffer[0] = null;
		boolean result = false;
		result = getPrivateKey(Buffer);
		return result;
	}

	public final boolean saveKeyToBuffer(byte[] Buffer, TSBInteger Size)
	{
		boolean result = false;
		result = getPrivateKey(Buffer, Size);
		return result;
	}

	/**
	 * Two-pass wrapper: measure with size 0, size the array, then export into it.
	 */
	public final boolean getPrivateKey(byte[][] Buffer)
	{
		TSBInteger sz = new TSBInteger();
		Buffer[0] = null;
		boolean result = false;
		TSBInteger.assign(0).fpcDeepCopy(sz);
		getPrivateKey(Buffer[0], sz);
		byte[][] ref = new byte[1][];
		system.fpc_initialize_array_dynarr(ref,0);
		byte[][] ref1 = ref;
		ref1[0] = Buffer[0];
		SBUtils.setLength(ref1, TSBInteger.assign(sz));
		Buffer[0] = ref1[0];
		result = getPrivateKey(Buffer[0], sz);
		return result;
	}

	/**
	 * Exports the secret key through saveSecret. Without key material or a secret part it returns
	 * false. For a Size other than -1, the result is true when Size is positive on entry and
	 * saveSecret receives Size as capacity, so a sizing call with 0 returns false.
	 */
	public final boolean getPrivateKey(byte[] Buffer, TSBInteger Size)
	{
		boolean result = false;
		result = false;
		if (FKeyMaterial == null || !(boolean)(FKeyMaterial.getSecretKey()))
		{
			result = false;
			return result;
		}
		try
		{
			if (!TSBInteger.not_equal(Size, -1))
			{
				TSBInteger.assign(0).fpcDeepCopy(Size);
				FKeyMaterial.saveSecret(Buffer,  0, Size);
				byte[][] ref = new byte[1][];
				system.fpc_initialize_array_dynarr(ref,0);
				byte[][] ref1 = ref;
				ref1[0] = Buffer;
				SBUtils.setLength(ref1, TSBInteger.assign(Size));
				Buffer = ref1[0];
				FKeyMaterial.saveSecret(Buffer,  0, Size);
				byte[][] ref2 = new byte[1][];
				system.fpc_initialize_array_dynarr(ref2,0);
				byte[][] ref3 = ref2;
				ref3[0] = Buffer;
				SBUtils.setLength(ref3, TSBInteger.assign(Size));
				Buffer = ref3[0];
				result = true;
			}
			else
			{
				if (!TSBInteger.greater(Size, 0))
				{
					result = false;
				}
				else
				{
					result = true;
				}
				FKeyMaterial.saveSecret(Buffer,  0, Size);
			}
		}
		catch (Exception E)
		{
			if (SBUtils.defaultExceptionHandler(E))
			{
				throw E;
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Stores a clone of KeyMaterial, which the request owns and frees. Unlike loadKeyFromBuffer,
	 * the identifiers are not rebuilt, and a null argument throws NullPointerException at clone.
	 */
	public final void setKeyMaterial(TElPublicKeyMaterial KeyMaterial)
	{
		if (FKeyMaterial != null)
		{
			Object[] tempRef_FKeyMaterial = new Object[1];
			tempRef_FKeyMaterial[0] = FKeyMaterial;
			SBUtils.freeAndNil(tempRef_FKeyMaterial);
			FKeyMaterial = (TElPublicKeyMaterial) tempRef_FKeyMaterial[0];
		}
		FKeyMaterial = (TElPublicKeyMaterial) KeyMaterial.clone();
		if (FKeyMaterial instanceof TElRSAKeyMaterial)
		{
			((TElRSAKeyMaterial) FKeyMaterial).setRawPublicKey(true);
		}
	}

	/**
	 * Returns the live subject object; edits to it are encoded by the next generate.
	 */
	public TElRelativeDistinguishedName getSubject()
	{
		TElRelativeDistinguishedName result = null;
		result = FName;
		return result;
	}

	/**
	 * Live attribute list; writeAttributes encodes it as stored on the next generate.
	 */
	public TElPKCS7Attributes getAttributes()
	{
		TElPKCS7Attributes result = null;
		result = FAttributes;
		return result;
	}

	public int getVersion()
	{
		int result = 0;
		result = FVersion;
		return result;
	}

	/**
	 * Written by the next generate; a later load overwrites it.
	 */
	public void setVersion(int Value)
	{
		FVersion = Value;
	}

	/**
	 * Returns the owned identifier itself; it is freed by the next load, generate or key load, so
	 * callers must not keep it across those calls.
	 */
	public TElAlgorithmIdentifier getPublicKeyAlgorithmIdentifier()
	{
		TElAlgorithmIdentifier result = null;
		result = FAlgorithmIdentifier;
		return result;
	}

	/**
	 * Same ownership rule as getPublicKeyAlgorithmIdentifier.
	 */
	public TElAlgorithmIdentifier getSignatureAlgorithmIdentifier()
	{
		TElAlgorithmIdentifier result = null;
		result = FSignatureAlgorithmIdentifier;
		return result;
	}

	/**
	 * Live extensions; generate writes them when getIncluded is non-zero or other extensions
	 * exist.
	 */
	public TElCertificateExtensions getExtensions()
	{
		TElCertificateExtensions result = null;
		result = FExtensions;
		return result;
	}

	public short getOptions()
	{
		short result = 0;
		result = FOptions;
		return result;
	}

	/**
	 * The bit meanings are those read by setupExtensions, addExtensionsAttribute and writeName;
	 * changes take effect at the next generate.
	 */
	public void setOptions(short Value)
	{
		FOptions = Value;
	}

	public boolean getPreserveKeyMaterial()
	{
		boolean result = false;
		result = FPreserveKeyMaterial;
		return result;
	}

	/**
	 * Read by generate to decide between creating a key and reusing FKeyMaterial.
	 */
	public void setPreserveKeyMaterial(boolean Value)
	{
		FPreserveKeyMaterial = Value;
	}

	/**
	 * Returns the owned key material, which generate, the key loads and setKeyMaterial replace and
	 * free.
	 */
	public TElPublicKeyMaterial getKeyMaterial()
	{
		TElPublicKeyMaterial result = null;
		result = FKeyMaterial;
		return result;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is unchecked; at call sites T is inferred as an unchecked type, so throw
		// rethrow(E) compiles while this line throws E itself.
		throw (T) thrown;
	}

	/**
	 * Holds no state; it is passed to generateSalt and encryptBlob.
	 */
	private static class SaveKeyFrame
	{
	}
}
