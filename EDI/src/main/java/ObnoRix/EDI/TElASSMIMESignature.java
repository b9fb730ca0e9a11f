/*
 * Builds and reads the PKCS#7 signature part of a multipart/signed MIME message. On the outgoing
 * side, validateSettings checks the certificate storage and fills in the time. sign then runs a
 * TElMessageSigner over the data into FSignature and the base FDigest, assembleHeader writes the
 * headers and picks a fresh boundary, writeBoundary writes the delimiters, and encode writes
 * FSignature out. On the incoming side, disassembleHeader parses the headers into FEnabled,
 * FCompressed, FDigestAlgorithm, FEncoding and the scope bits, decode loads FSignature from the
 * part body, and verify checks it against the base class's FSignedDataStart/FSignedDataSize range.
 * Progress and cancellation from every stream operation are routed through internalProgressHandler
 * into the base FCancelled handling.
 */
package ObnoRix.EDI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBMessages;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElMessageVerifier;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertIDsEvent;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.MIME.TElBase64Stream;
import ObnoRix.MIME.TElBinaryStream;
import ObnoRix.MIME.TElMemoryMIMEStream;
import ObnoRix.MIME.TElMessageHeader;
import ObnoRix.MIME.TElMessageHeaderField;
import ObnoRix.MIME.TElMimeEncodingStream;
import ObnoRix.MIME.TElMultiPartList;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElASSMIMESignature extends TElASSignature
{
	/**
	 * Set only by disassembleHeader from the hsCompressed scope bit, or through setCompressed and
	 * assign.
	 */
	protected boolean FCompressed;
	protected TSBASSignatureDigestAlgorithm FDigestAlgorithm;
	protected boolean FIncludeChain;
	/**
	 * Encoded signature blob: filled by sign or decode, written by encode, read by verify; reset
	 * to an empty array by the constructor and clear.
	 */
	protected byte[] FSignature;
	/**
	 * Starts as new Date(0) after construction and clear. sign hands it to the signer only when
	 * isEmptyDateTime says it is set, and verify overwrites it with the signing time it finds.
	 */
	protected Date FTime;
	protected TElCustomCertStorage FCertStorage;
	protected boolean FUseUndefSize;
	/**
	 * Last result stored by verify; it is not updated when verification is cancelled.
	 */
	protected int FVerificationResult;
	/**
	 * Wrapper that exists only while verify runs; internalCertIDsHandler forwards it, so cert-ID
	 * callbacks make sense only during verify.
	 */
	protected TElASMessageVerifier FVerifier;
	/**
	 * Passed straight to TElMessageVerifier.setVerificationOptions; the constructor defaults it to
	 * 5.
	 */
	protected short FVerificationOptions;
	// hash algorithm ids indexed by the ordinal of the signature digest algorithm
	static int[] Algorithms = new int[18];

/**
 * Runs once at class load; sign indexes this table by FDigestAlgorithm's ordinal, so every ordinal
 * it can see must be below 18.
 */
static
{
system.fpc_tcon_longint_array_from_string("", Algorithms, 0, 18);
}

/**
 * Scope is a bit set, and the two blocks are independent, so a single call writes the
 * multipart/signed header, the signature-part headers, or both.
 */
protected void assembleHeader(TElMessageHeader Header, short scope) 
{
	int Scopes = scope&0xffff;
	String S = "";
	TElMessageHeaderField Field = null;
	
	if ( ((SBASCommon.hsSignature&0xffff) & Scopes)!=0)
	{
		Field = Header.addField("Content-Type", "multipart/signed", false);
		Field.addParam("protocol", "application/pkcs7-signature");
		Field.addParam("micalg", SBASCommon.digestAlgorithmToStr(FDigestAlgorithm));		
		// The boundary is regenerated on every call and kept in the base field that writeBoundary
		// reads, so boundaries must be written after this header.
		super.FBoundary = TElMultiPartList.generateBoundary();
		Field.addParam("boundary", super.FBoundary);
	}
	
	if ( ((SBASCommon.hsSignatureData&0xffff) & Scopes)!=0) 
	{
		Field = Header.addField("Content-Type", "application/pkcs7-signature", false);
		Field.addParam("name", "smime.p7s");
		
		// This class treats encoding ordinal 3 as binary throughout; any other value is announced
		// as base64, matching what encode produces.
		if (super.FEncoding.fpcOrdinal() != 3)
		{
			S = "base64";
		}
		else
		{
			S = "binary";
		}
		
		Header.addField("Content-Transfer-Encoding", S, false);
		// The one-element array boxes S so the helper can replace it, and S is read back
		// afterwards.
		String[] strBox = new String[1];
		system.fpc_initialize_array_unicodestring(strBox, 0);
		strBox[0] = S;
		SBUtils.releaseString(strBox);
		S = strBox[0];
		Field = Header.addField("Content-Disposition", "attachment", false);
		Field.addParam("filename", "smime.p7s");
	}
	
	Field = null;
	
}

/**
 * Decodes Size bytes of the part body, starting at Start, into FSignature, using the decoder
 * chosen by FEncoding: ordinal 3 is binary, 4 is base64.
 */
protected void decode(TElStream Stream, long Start, long Size) 
{
	TElMimeEncodingStream Decoder = null;
	TElMemoryMIMEStream Temp = null;
	
	Stream.setPosition(Start);
	
	if (super.FEncoding.fpcOrdinal() == 3)
	{
		Decoder = new TElBinaryStream(Stream, (int)Size, 0);
	}
	else
	{
		if (super.FEncoding.fpcOrdinal() == 4)
		{
			Decoder = new TElBase64Stream(Stream, (int)Size, 0);
		}
		else
		{
			Decoder = null;
		}
	}

	try 
	{

		Temp = new TElMemoryMIMEStream();
		try 
		{
			// Progress is reported at 0 before copying and at Size after; a cancel at either point
			// leaves FSignature with its previous contents.
			if (!TSBBoolean.assign(this.doProgressCancel(Size, 0)))
			{
				SBASUtils.copyStream(Decoder, Temp, 0, Size, false, new TSBProgressEvent(this, "internalProgressHandler", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));
				if (!TSBBoolean.or(super.FCancelled, this.doProgressCancel(Size, Size)))
				{
					byte[][] ArrBox = new byte[1][];
					system.fpc_initialize_array_dynarr(ArrBox, 0);
					ArrBox[0] = FSignature;
					// The box lets setLength resize FSignature in place to exactly the decoded
					// size before the memory is copied in.
					SBUtils.setLength(ArrBox, (int)Temp.getSize());
					FSignature = ArrBox[0];
					SBUtils.sbMove(Temp.getMemory(), 0, FSignature, 0, (int)Temp.getSize());
				}
			}
			
		}
		catch (Throwable e) 
		{
			// Temp is freed on both the exception path and the normal path, and Decoder is always
			// freed after it.
			SBUtils.freeAndNil(new Object[]{Temp});
			throw e;
		}
		
		SBUtils.freeAndNil(new Object[]{Temp});
		
	}
	catch (Throwable e) 
	{
		SBUtils.freeAndNil(new Object[]{Decoder});
		throw e;
	}
	
	SBUtils.freeAndNil(new Object[]{Decoder});
	
}

/**
 * scopes is a one-element in/out array; the caller's scope bits are read from it and hsSignature
 * may be added to it.
 */
protected void disassembleHeader(TElMessageHeader Header, short [] scopes) 
{
	String S1 = "";
	TElMessageHeaderField Field = null;
	int I = 0;
	
	S1 = SBStrUtils.EmptyString;
	
	try 
	{
		// Only top-level message scopes (plain, encrypted, compressed, or compressed plus
		// encrypted) are checked for a multipart/signed wrapper.
		if ( ( (scopes[0]&0xffff) == (SBASCommon.hsMessage&0xffff)) || 
				((scopes[0]&0xffff) == (SBASCommon.hsEncrypted&0xffff)) || 
				((scopes[0]&0xffff) == (SBASCommon.hsCompressed&0xffff)) || 
				( (scopes[0]&0xffff)==( (SBASCommon.hsCompressed|SBASCommon.hsEncrypted)&0xffff)) ) 
		{
			// FEnabled is cleared first, so a message without a multipart/signed Content-Type
			// leaves signing disabled; the early return still runs the finally block.
			super.FEnabled = false;
			
			// inspect if there is a signature
			
			Field = Header.getField("Content-Type", 0);
			if ((Field == null) || 
					( ! SBStrUtils.sameText(Field.getValue(), "multipart/signed")))
			{
				return;
			}
			
			super.FEnabled = true;
			short[] tmp = new short[1];
			tmp[0] = (short)(scopes[0]&0xffff);
			// Adds hsSignature so the caller knows the body is a signed multipart; the copy into
			// tmp is needed because include works on a short box.
			SBASUtils.include(tmp , (short)(SBASCommon.hsSignature&0xffff));
			scopes[0] = (short)(tmp[0]&0xffff);
			
			// Compression is inferred from the scope bit the caller passed in, not from any
			// header.
			if (( (scopes[0]) & (SBASCommon.hsCompressed&0xffff) ) == 0)
			{
				FCompressed = false;
			}
			else
			{
				FCompressed = true;
			}		
			
			// find protocol
			I = Field.getParamIndexByName("protocol");
						
			if (I >= 0)
			{
				// Both the standard and the x- prefixed PKCS#7 signature types are accepted,
				// compared case-insensitively.
				S1 = Field.getParamValue(I);
				if ( ! SBStrUtils.stringEquals(S1, "application/pkcs7-signature", true) && ! SBStrUtils.stringEquals(S1, "application/x-pkcs7-signature", true))
				{
					Object[] Msg = new Object[1];
					Msg[0] = S1;
					this.doError(SBASConstants.SB_AS_ERROR_INVALID_SIGNATURE_PROTOCOL, SBStrUtils.format("'%s' is not a valid signature protocol", Msg), false, TSBASDispositionModifier.dmError);
				}	
			}
			else
			{			
				this.doError(SBASConstants.SB_AS_ERROR_NO_SIGNATURE_PROTOCOL, "No signature protocol specified for signed message", false, TSBASDispositionModifier.dmError);
			}
			
			// find digest algorithm
			I = Field.getParamIndexByName("micalg");
			
			if (I >= 0)
			{
				S1 = Field.getParamValue(I);
				// Matches are case-insensitive. SHA-1 and the SHA-2 family accept both hyphenated
				// and plain spellings, while SHA3 names are matched only in hyphenated form.
				if ((SBStrUtils.stringEquals(S1, "sha1", true)) || (SBStrUtils.stringEquals(S1, "sha-1", true)))
				{
					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
				}
				else
				{
					if (SBStrUtils.stringEquals(S1, "", true))
					{
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaMD5;
					}
					else
					{
						if (SBStrUtils.stringEquals(S1, "sha-224", true) || SBStrUtils.stringEquals(S1, "sha224", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA224;
						}
						else if (SBStrUtils.stringEquals(S1, "sha-256", true) || SBStrUtils.stringEquals(S1, "sha256", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA256;
						}
						else if (SBStrUtils.stringEquals(S1, "sha-384", true) || SBStrUtils.stringEquals(S1, "sha384", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA384;
						}
						else if (SBStrUtils.stringEquals(S1, "sha-512", true) || SBStrUtils.stringEquals(S1, "sha512", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA512;
						}
						else if (SBStrUtils.stringEquals(S1, "sha3-224", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_224;
						}
						else if (SBStrUtils.stringEquals(S1, "sha3-256", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_256;
						}
						else if (SBStrUtils.stringEquals(S1, "sha3-384", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_384;
						}
						else if (SBStrUtils.stringEquals(S1, "sha3-512", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_512;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_128;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_160;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_224;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_256;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_160;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_256;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_384;
						}
						else if (SBStrUtils.stringEquals(S1, "", true))
						{
							FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_512;
						}
						else
						{
							// An unrecognised micalg is reported through doError, and
							// FDigestAlgorithm then keeps whatever value it had before.
							Object[] ArgS1 = new Object[1];  
							ArgS1[0] = S1;
							this.doError(SBASConstants.SB_AS_ERROR_INVALID_SIGNATURE_MICALG, SBStrUtils.format("'%s' is not a valid signature digest algorithm", ArgS1), false, TSBASDispositionModifier.dmError);	
						}
					}
				} 
				String[] strBox = new String[1];
				system.fpc_initialize_array_unicodestring(strBox, 0);
				strBox[0] = S1;
				SBUtils.releaseString(strBox);
				S1 = strBox[0];
			}
			else
			{
				this.doError(SBASConstants.SB_AS_ERROR_NO_SIGNATURE_MICALG, "No signature digest algorithm specified for signed message", false, TSBASDispositionModifier.dmError);
			}
			
			
			// find boundary
			I = Field.getParamIndexByName("boundary");
			// Only the presence of the boundary parameter is checked here; its value is not stored
			// by this method.
			if (I < 0)
			{
				this.doError(SBASConstants.SB_AS_ERROR_NO_SIGNATURE_BOUNDARY, "No boundary line specified for multipart message", true, TSBASDispositionModifier.dmError);	
			}
		}
		
		if (( (scopes[0]) & (SBASCommon.hsSignature&0xffff) ) == 0)
		{
			
		}
		
		// decode data signature if necessary
		if (( (scopes[0]) & (SBASCommon.hsSignatureData&0xffff) ) != 0)
		{
			Field = Header.getField("Content-Type", 0);
			if (Field == null)
			{
				this.doError(SBASConstants.SB_AS_ERROR_NO_CONTENT_TYPE, "No content type specified", true, TSBASDispositionModifier.dmError);	
			}
			
			S1 = Field.getValue();
			if ((!SBStrUtils.stringEquals(S1, "application/pkcs7-signature", true)) &&  
					( !SBStrUtils.stringEquals(S1, "application/x-pkcs7-signature", true)))
			{
				Object[] Msg = new Object[1]; 
				Msg[0] = S1;
				this.doError(SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TYPE, SBStrUtils.format("'%s' is not a valid content type", Msg), true, TSBASDispositionModifier.dmError);	
			}
			
			// detect and set content transfer encoding
			super.FEncoding = TSBASDataTransferEncoding.dteBinary;
			// Binary is set before the header is read, so a missing Content-Transfer-Encoding
			// header leaves binary in effect and is raised only as a warning (dmWarning).
			Field = Header.getField("Content-Transfer-Encoding", 0);
			if (Field != null)
			{
				S1 = Field.getValue();				
				if (SBStrUtils.sameText(S1, "binary"))
				{
					super.FEncoding = TSBASDataTransferEncoding.dteBinary;
				}
				else if (SBStrUtils.sameText(S1, "base64"))
				{
					super.FEncoding = TSBASDataTransferEncoding.dteBase64;
				}
				else
				{
					Object[] Msg = new Object[1];
					Msg[0] = S1;
					this.doError(SBASConstants.SB_AS_ERROR_INVALID_CONTENT_TRANSFER_ENCODING, SBStrUtils.format("'%s' is invalid or not supported transfer encoding", Msg), true, TSBASDispositionModifier.dmError);	
				}
			}
			else
			{
				this.doError(SBASConstants.SB_AS_ERROR_NO_CONTENT_TRANSFER_ENCODING, "No content transfer encoding specified",	false, TSBASDispositionModifier.dmWarning);	
			}
			
		}
		
	}
	finally
	{
		Field = null;
		String[] strBox = new String[1];
		system.fpc_initialize_array_unicodestring(strBox, 0);
		strBox[0] = S1;
		SBUtils.releaseString(strBox);
		S1 = strBox[0];
	}	
}

/**
 * Writes FSignature through a base64 or binary encoder chosen as in assembleHeader; a null
 * signature writes zero bytes.
 */
protected void encode(TElStream Stream) 
{
	TElMimeEncodingStream Encoder = null;
	if (super.FEncoding.fpcOrdinal() != 3)
	{
		Encoder = new TElBase64Stream(Stream, ~0 , 0);
	}
	else
	{
		Encoder = new TElBinaryStream(Stream, ~0 ,0);
	}
	try
	{		
		Encoder.write(FSignature, 0, (FSignature != null? FSignature.length: 0));
		// Flushing before the encoder is freed pushes any buffered output into Stream.
		Encoder.flush();
	}
	finally
	{
		SBUtils.freeAndNil(new Object[]{Encoder});
	}	
	
}

/**
 * Ignores the CertIDs list and hands the FVerifier wrapper to doVerifyIDs.
 */
protected final void internalCertIDsHandler(TObject Sender, ArrayList CertIDs) 
{
	this.doVerifyIDs(FVerifier);
}

/**
 * The result of doProgressCancel is copied into the caller's Cancel object, because the parameter
 * cannot be reassigned. The signer, verifier or copyStream then sees the cancel request through
 * that object.
 */
protected final void internalProgressHandler(TObject Sender, long Total, long Current, TSBBoolean Cancel) 
{
    this.doProgressCancel(Total, Current).fpcDeepCopy(Cancel);
}

/**
 * Always throws: the two certificate/recipient codes map to the no-signing-certificates error, and
 * every other code maps to an internal error.
 */
protected final void raisePKCS7Error(int Code) 
{
	switch (Code)
	{
	case SBMessages.SB_MESSAGE_ERROR_NO_CERTIFICATE : 
	case SBMessages.SB_MESSAGE_ERROR_NO_RECIPIENTS : throw new EElASSMIMESignatureError("No certificates for signing specified", SBASConstants.SB_AS_ERROR_NO_SIGNING_CERTIFICATES);	
		
		default:
			throw new EElASSMIMESignatureError("Internal error", SBASConstants.SB_AS_ERROR_INTERNAL);  
	}	
}

/**
 * Only the reference is stored; validateSettings, sign and verify all use this same storage.
 */
protected void setCertStorage(TElCustomCertStorage Value) 
{
	if (FCertStorage != Value)
	{
		FCertStorage = Value;		
	}	
}

/**
 * Order matters: FCancelled is reset, the signer is configured, doSigning runs, and then signing
 * happens. doSign runs before a non-zero result is raised, so handlers see failed attempts too.
 */
protected void sign(TElStream Data, long Size) 
{
	TElMessageSigner Signer = null;
	TElMemoryMIMEStream Temp = null;
	int Res = 0;
	TElASSMIMEMessageSigner MS = null;
	
	
	super.FCancelled = false;
	
	Signer = new TElMessageSigner(null);
	try
	{	
		Signer.setOnProgress(new TSBProgressEvent(this, "internalProgressHandler", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));
		// The digest enum's ordinal indexes the static Algorithms table to get the signer's hash
		// id.
		Signer.setHashAlgorithm(Algorithms[FDigestAlgorithm.fpcOrdinal()]);
		
		if ( ! SBUtils.isEmptyDateTime(FTime))
		{
			Signer.setSigningTime(FTime);
			// The 0x10 option bit is ORed in only when an explicit signing time is given.
			Signer.setSigningOptions((short)(Signer.getSigningOptions()| 0x10));
		}
		
		Signer.setCertStorage(FCertStorage);
		Signer.setIncludeCertificates(FIncludeChain);
		Signer.setUseUndefSize(FUseUndefSize);
		
		// Ensures exactly one content-type attribute. If it is found (say at index 2) it is
		// reused; otherwise, with 3 attributes, the count becomes 4 and the attribute goes at
		// index 3. Its values are then cleared, so repeated signing does not pile up values.
		Res = Signer.getAuthenticatedAttributes().findAttribute(TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
		
		if (Res < 0)
		{
			Res = Signer.getAuthenticatedAttributes().getCount();
			Signer.getAuthenticatedAttributes().setCount(Res + 1 );
			Signer.getAuthenticatedAttributes().setAttribute(Res, TByteArrayConst.assign(SBConstants.SB_OID_CONTENT_TYPE));
		}
		Signer.getAuthenticatedAttributes().getValue(Res).clear();
		// The attribute value is the PKCS#7 data OID, formatted with ASN.1 tag 6.
		Signer.getAuthenticatedAttributes().getValue(Res).add(SBASN1Tree.formatAttributeValue((byte)6, TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA)));
		
		Temp = new TElMemoryMIMEStream();
		try
		{
			MS = new TElASSMIMEMessageSigner(Signer);
			try
			{
				this.doSigning(MS);
				
				// Res is checked only after doSign; when the operation was cancelled neither the
				// error nor the output is applied.
				Res = Signer.sign(Data, Temp, true, Size);
				if (!super.FCancelled)
				{
					this.doSign(MS);					
					if (Res != 0)
					{
						this.raisePKCS7Error(Res);
					}					
					// FSignature is resized to the output length and FDigest to the signer's data
					// hash length before both are copied, so both arrays end up with exact sizes.
					byte[][] ArrBox = new byte[1][];
					system.fpc_initialize_array_dynarr(ArrBox, 0);
					ArrBox[0] = FSignature;
					SBUtils.setLength(ArrBox, (int)(Temp.getSize()));
					FSignature = ArrBox[0];
					byte[][] DigestBox = new byte[1][];
					system.fpc_initialize_array_dynarr(DigestBox, 0);
					DigestBox[0] = super.FDigest;
					byte[] dataHash = Signer.getDataHash();
					SBUtils.setLength(DigestBox, (dataHash != null? dataHash.length: 0));
					super.FDigest = DigestBox[0];
					SBUtils.sbMove(Temp.getMemory(), 0, FSignature, 0, (int)(Temp.getSize()));				
					SBUtils.sbMove(Signer.getDataHash(), 0, super.FDigest, 0, (super.FDigest != null? super.FDigest.length: 0));
					
				}
				
			}
			finally
			{	
				// Cleanup runs innermost first: MS, then Temp, then Signer, on both success and
				// exception paths.
				SBUtils.freeAndNil(new Object[]{MS});
			}
			
		}
		catch (Throwable e) 
		{
			SBUtils.freeAndNil(new Object[]{Temp});
			throw e;
		}				
		
		SBUtils.freeAndNil(new Object[]{Temp});
	}
	catch (Throwable e) 
	{
		SBUtils.freeAndNil(new Object[]{Signer});
		throw e;
	}	
	
	SBUtils.freeAndNil(new Object[]{Signer});
	
}

/**
 * Verifies FSignature as a detached signature over FSignedDataSize bytes of Stream, starting at
 * FSignedDataStart, and returns the verifier's code even when the operation was cancelled.
 */
protected int verify(TElStream Stream) 
{
	int result = 0;
	TElMessageVerifier Verifier = null;
	TElMemoryMIMEStream Temp = null;
	
	result = 0;
	Verifier = new TElMessageVerifier(null);
	try 
	{
		Stream.setPosition(super.FSignedDataStart);
		Temp = new TElMemoryMIMEStream();
		try 
		{
			// Temp wraps the signature bytes so the verifier can read them as a stream of
			// Temp.getSize() bytes.
			Temp.setMemory(FSignature);
			Verifier.setCertStorage(FCertStorage);
			Verifier.setVerificationOptions(FVerificationOptions);
			
			Verifier.setOnCertIDs(new TSBCertIDsEvent(this, "internalCertIDsHandler", new Class[]{TObject.class, ArrayList.class}));
			Verifier.setOnProgress(new TSBProgressEvent(this, "internalProgressHandler", new Class[]{TObject.class, long.class, long.class, TSBBoolean.class}));
			// FVerifier is created before doVerifying so that the verifying, cert-ID and verify
			// events all receive the same wrapper.
			FVerifier = new TElASSMIMEMessageVerifier(0, Verifier);
			try 
			{
				this.doVerifying(FVerifier);
				
				result = Verifier.verifyDetached(Stream, Temp, super.FSignedDataSize, Temp.getSize());
				if (!super.FCancelled)
				{
					// Each branch maps the verifier's numeric hash id to the digest enum. An id
					// not listed is reported with its decimal and hex value, and FDigestAlgorithm
					// is then left unchanged.
					if (Verifier.getHashAlgorithm() == 28929)				
					{
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
					}
					else if (Verifier.getHashAlgorithm() == 28930)
					{
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaMD5;
					}
					else if (Verifier.getHashAlgorithm() == 28935)
					{      
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA224;
					}
					else if (Verifier.getHashAlgorithm() == 28932)
					{      
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA256;
					}
					else if (Verifier.getHashAlgorithm() == 28933)
					{      
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA384;
					}
					else if (Verifier.getHashAlgorithm() == 28934)
					{      
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA512;
					}
					else if (Verifier.getHashAlgorithm() == 28943)
					{      
						FDigestAlgorithm =  TSBASSignatureDigestAlgorithm.sdaSHA3_224;
					}
					else if (Verifier.getHashAlgorithm() == 28946)
					{      
						FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_256;
					}
					else if (Verifier.getHashAlgorithm() == 28944)      
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA3_384;
    				}
    				else if (Verifier.getHashAlgorithm() == 28945)
    				{
    					FDigestAlgorithm =  TSBASSignatureDigestAlgorithm.sdaSHA3_512;
    				}
    				else if (Verifier.getHashAlgorithm() == 28947)
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_128;
    				}
    				else if (Verifier.getHashAlgorithm() == 28948)
    				{
    					FDigestAlgorithm =  TSBASSignatureDigestAlgorithm.sdaBLAKE2S_160;
    				}
    				else if (Verifier.getHashAlgorithm() == 28949)
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_224;
    				}
    				else if (Verifier.getHashAlgorithm() == 28950)
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2S_256;
    				}	
    				else if (Verifier.getHashAlgorithm() == 28951)
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_160;
    				}
    				else if (Verifier.getHashAlgorithm() == 28952)
    				{
    					FDigestAlgorithm =  TSBASSignatureDigestAlgorithm.sdaBLAKE2B_256;
    				}
    				else if (Verifier.getHashAlgorithm() == 28953)
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_384;
    				}
    				else if (Verifier.getHashAlgorithm() == 28954)
    				{
    					FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaBLAKE2B_512;
    				}
    				else
    				{
        				Object[] ArgS1 = new Object[1];  
    					ArgS1[0] = Verifier.getHashAlgorithm();
						this.doError(SBASConstants.SB_AS_ERROR_INVALID_SIGNATURE_DIGEST_ALGORITHM, SBStrUtils.format("Invalid signature digest algorithm: %d (0x%0:.4x)", ArgS1), false, TSBASDispositionModifier.dmError);	
					}
    				
    				// The signing time read from the signature replaces any time that was set for
    				// signing.
    				FTime = Verifier.getSigningTime();
    				// A non-zero result is reported with the verifier's own error text when it has
    				// one, otherwise with a generic message; the result is still stored and
    				// doVerify still fires afterwards.
    				if (result != 0)
    				{
    					if (!SBStrUtils.stringIsEmpty(Verifier.getErrorInfo()))
    					{
    						this.doError(result, Verifier.getErrorInfo(), false, TSBASDispositionModifier.dmError);
    					}
    					else
    					{
    						this.doError(result, "Failed to verify signatures", false, TSBASDispositionModifier.dmError);
    					}
    				}
    		
    				FVerifier.setResult(result);
    				FVerificationResult = result;
    				this.doVerify(FVerifier);
					
				}
			}
			finally
			{
				SBUtils.freeAndNil(new Object[]{FVerifier});
			}
		}
		finally
		{
			SBUtils.freeAndNil(new Object[]{Temp});
		}
		
	}
	finally
	{
		SBUtils.freeAndNil(new Object[]{Verifier});
	}
	return result;		
}

/**
 * Called before signing: it requires a non-null storage holding at least one certificate, else it
 * throws. An empty FTime is replaced with the current time, so sign always gets a signing time.
 */
protected void validateSettings(TElStream Data) 
{
	if (FCertStorage != null)
	{
		if (FCertStorage.getCount() != 0)
		{
			if (SBUtils.isEmptyDateTime(FTime))
			{
				FTime = SBUtils.dateTimeNow();
			}
		}
		else
		{
			throw new EElASSMIMESignatureError("No certificates for signing specified", SBASConstants.SB_AS_ERROR_NO_SIGNING_CERTIFICATES);
		}
	}	
	else
	{
		throw new EElASSMIMESignatureError("No certificates for signing specified", SBASConstants.SB_AS_ERROR_NO_SIGNING_CERTIFICATES);	
	}	
}

/**
 * Writes CRLF, then "--" and the boundary, adding a trailing "--" for the closing delimiter. With
 * boundary b1 the lines are "\r\n--b1" and "\r\n--b1--".
 */
protected void writeBoundary(TElStream Stream, boolean Ending) 
{
	if ( ! Ending)
	{
		String s = "";
		String[] strBox = new String[1];
		system.fpc_initialize_array_unicodestring(strBox, 0);
		strBox[0] = s;
		system.fpc_unicodestr_concat(strBox, "\r\n--", super.FBoundary);
		SBASUtils.writeLine(Stream, strBox[0]);
		
	}
	else
	{
		String s = "";
		String[] strBox = new String[1];
		system.fpc_initialize_array_unicodestring(strBox, 0);
		strBox[0] = s;
		String[] strBox1 = new String[3];
		system.fpc_initialize_array_unicodestring(strBox1, 0);
		strBox1[0] = "\r\n--";
		strBox1[1] = super.FBoundary;		
		strBox1[2] = "--";
		system.fpc_unicodestr_concat_multi(strBox, strBox1);
		SBASUtils.writeLine(Stream, strBox[0]);
		
	}
	
}

protected TElCustomCertStorage getCertStorage ()
{
	TElCustomCertStorage result = null;
	result =  FCertStorage;
	return result; 
}

protected boolean getCompressed ()
{
	boolean result = false;
	result = FCompressed;
	return result;
}

protected void setCompressed (boolean Value)
{
	FCompressed = Value;
}

/**
 * After disassembleHeader or a completed verify, this reflects the algorithm found in the message
 * rather than the one set for signing.
 */
protected TSBASSignatureDigestAlgorithm getDigestAlgorithm ()
{
	TSBASSignatureDigestAlgorithm result = TSBASSignatureDigestAlgorithm.sdaSHA1;
	result = FDigestAlgorithm;
	return result;
}

protected void setDigestAlgorithm (TSBASSignatureDigestAlgorithm Value)
{
	FDigestAlgorithm = Value;
}

protected boolean getIncludeChain ()
{
	boolean result = false;
	result = FIncludeChain;
	return result;
}

protected void setIncludeChain (boolean Value)
{
	FIncludeChain = Value;
}

protected Date	getTime ()
{
	Date result = null;
	result = FTime;
	return result;
}

protected void setTime (Date Value)
{
	FTime = Value;
}

protected boolean getUseUndefSize ()
{
	boolean result = false;
	result = FUseUndefSize;
	return result;
}


protected void setUseUndefSize (boolean Value)
{
	FUseUndefSize = Value;
}

protected short getVerificationOptions ()
{
	short result = 0;
	result = FVerificationOptions;
	return result;
}

protected void setVerificationOptions (short Value)
{
	FVerificationOptions = Value;
}

/**
 * Holds the code from the last verify that was not cancelled; it stays 0 until then.
 */
protected int getVerificationResult ()
{
	int result = 0;
	result = FVerificationResult;
	return result;
}

/**
 * Defaults: not compressed, SHA-1, no chain, a Date(0) time, verification options 5, and an empty
 * signature.
 */
public TElASSMIMESignature(TSBBaseObject AOwner) 
{
	super(AOwner);
	
	FCompressed = false;
	FDigestAlgorithm = TSBASSignatureDigestAlgorithm.sdaSHA1;
	FIncludeChain = false;
	FTime = new Date(0);
	FVerificationOptions = 5;
	byte[][] ArrBox = new byte[1][];
	system.fpc_initialize_array_dynarr(ArrBox, 0);
	ArrBox[0] = FSignature;	
	
	SBUtils.setLength(ArrBox,0);
	FSignature = ArrBox[0];
	FUseUndefSize = false;
	
}

/**
 * Drops the storage reference, releases the signature bytes and the verifier reference, and then
 * runs the base destructor last.
 */
public void Destroy() 
{
	this.setCertStorage(null);
	byte[][] ArrBox = new byte[1][];
	system.fpc_initialize_array_dynarr(ArrBox, 0);
	ArrBox[0] = FSignature;	
	SBUtils.releaseArray(ArrBox);
	FSignature = ArrBox[0];
	FVerifier = null;
	super.Destroy();
}

/**
 * Copies only compression, digest algorithm, chain flag, time and undefined-size flag. Certificate
 * storage, verification options and signature bytes are not copied, and the base settings are
 * copied afterwards.
 */
public void assign(TElASSignature Source) 
{
	if (Source instanceof TElASSMIMESignature)
	{
		FCompressed = ((TElASSMIMESignature)Source).FCompressed;
		FDigestAlgorithm = ((TElASSMIMESignature)Source).FDigestAlgorithm;
		FIncludeChain = ((TElASSMIMESignature)Source).FIncludeChain;
		FTime = ((TElASSMIMESignature)Source).FTime;
		FUseUndefSize = ((TElASSMIMESignature)Source).FUseUndefSize;
	}
	super.assign(Source);
}

/**
 * Resets only the time and the signature bytes after the base clear; the digest algorithm, storage
 * and flags survive.
 */
public void clear() 
{
	super.clear();
	FTime = new Date(0);
	byte[][] ArrBox = new byte[1][];
	system.fpc_initialize_array_dynarr(ArrBox, 0);
	ArrBox[0] = FSignature;
	SBUtils.setLength(ArrBox,0);
	FSignature = ArrBox[0];	
}

public TElASSMIMESignature()
{
}

public static TElASSMIMESignature create__fpcvirtualclassmethod__(Class inst_class, TSBBaseObject AOwner)
  {
    TElASSMIMESignature result = null;
    result = new TElASSMIMESignature(AOwner);
    return result;
  }
/**
 * Looks up create__fpcvirtualclassmethod__ by name on inst_class and invokes it reflectively, so
 * renaming that method or changing its parameters breaks this factory.
 */
public static TElASSMIMESignature create(Class inst_class, TSBBaseObject AOwner)
  {
    CreateProcVar pv = new CreateProcVar();
    TElASSMIMESignature result = null;
    pv = new CreateProcVar(inst_class, "create__fpcvirtualclassmethod__", new Class[]{Class.class ,TSBBaseObject.class});
    result = pv.invoke(AOwner);
    return result;
  }

/**
 * Reflective wrapper for the class-method call. invoke packs AOwner as the single argument and
 * casts the returned object to TElASSMIMESignature.
 */
private static final class CreateProcVar extends FpcBaseProcVarType
  {
  public CreateProcVar(Object aInst, String aMethName, Class[] aFormalParams) { super(aInst, aMethName, aFormalParams); }
  public CreateProcVar() {}
  public final TElASSMIMESignature invoke(TSBBaseObject AOwner) 
    { Object[] params = new Object[1];
      TElASSMIMESignature result = null;
      params[0] = AOwner;
      result = (TElASSMIMESignature)super.invokeObjectFunc(params);
      return result; }
  }

}
