/*
 * Answers OCSP requests: processRequest decodes a raw or base64 request, parses it with
 * readRequestFromASN1, optionally checks the request signature with validateSignature, and builds
 * a signed BasicOCSPResponse into the reply. For each CertID in the request, the
 * OnCertificateCheck handler supplies the status, and addToReply encodes it as one SingleResponse
 * appended to FCertReplies. Parsing and response building share instance fields: the current
 * CertID bytes, the reply list, the nonce, the raw tbsRequest span and the request signature.
 * processRequest resets these before every parse. The response is signed with the first
 * certificate in the signing storage that has a private key.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElOCSPError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBOCSPCommon;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElCertificateOCSPCheckParams;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElElGamalKeyMaterial;
import ObnoRix.Base.TElElGamalPublicKeyCrypto;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPClass;
import ObnoRix.Base.TElOCSPServerReply;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCryptoFactory;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateOCSPCheckEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBOCSPSignatureValidateEvent;

import java.util.Date;

import org.freepascal.rtl.system;

/**
 * 
 * The TElOCSPServer implements an OCSP responder - a module that processes OCSP requests received from clients and
 * returns an OCSP response containing status of certificates and optionally other data.
 * 
 */
public class TElOCSPServer extends TElOCSPClass {

	/**
	 * Handler asked for the status of each requested certificate; processRequest returns an error
	 * code before parsing when no method is assigned, so readRequestFromASN1 always finds one.
	 */
	protected TSBCertificateOCSPCheckEvent FOnCertificateCheck;
	/**
	 * Optional handler that receives the verification result in validateSignature and may replace
	 * it with its own verdict.
	 */
	protected TSBOCSPSignatureValidateEvent FOnSignatureValidate;
	/**
	 * Zero writes the responder's subject name as the ResponderID; any other value writes a hash
	 * of its public key instead.
	 */
	protected short FResponderIdType;
	/**
	 * Certificates carried in the request's optional signature; processRequest clears this storage
	 * before every parse, and validateSignature picks the verifying certificate from it.
	 */
	TElMemoryCertStorage FRequestCertificates;
	/**
	 * Nonce extension value copied from the request, echoed in the response when non-empty; reset
	 * to empty before each parse.
	 */
	protected byte[] FNonce;
	/**
	 * Content bytes, without the outer SEQUENCE header, of the CertID currently being answered;
	 * readRequestFromASN1 fills it just before calling addToReply for the same request.
	 */
	protected byte[] FCertIDdata;
	/**
	 * Encoded SingleResponse entries, one per answered CertID in request order; grown by
	 * addToReply and emptied before parsing and after a successful response.
	 */
	protected byte[][] FCertReplies;
	protected byte[] FSigAlgorithm;
	protected int FHashAlgorithm;
	protected byte[] FSigValue;
	/**
	 * Offset and length of the whole tbsRequest element, header included, inside the decoded
	 * request buffer; processRequest uses them to copy the signed bytes into FTBS.
	 */
	protected int FTBSOffset;
	protected int FTBSSize;
	/**
	 * Exact tbsRequest bytes over which the request signature is verified.
	 */
	protected byte[] FTBS;
	/**
	 * Request signature bytes with any leading zero unused-bits byte removed; an empty value means
	 * the request was unsigned.
	 */
	protected byte[] FSignatureValue;
	protected byte[] FSignatureAlg;
	/**
	 * Parameters of the last AlgorithmIdentifier parsed; both the CertID hash algorithm and the
	 * request signature algorithm write here, so after a signed request it holds the signature
	 * parameters.
	 */
	protected byte[] FSignatureAlgParams;
	/**
	 * When true, an unsigned request is refused with an error response instead of being answered.
	 */
	protected boolean FSignatureRequired;
	protected Date FProducedAt;
	/**
	 * Bit set of response options; processRequest tests it for osoIncludeVersion.
	 */
	protected int FOptions;
	/**
	 * Signature algorithm for the response; the constructor's value 32767 makes
	 * adjustSignatureAlgorithm pick one from the responder key type.
	 */
	protected int FSignatureAlgorithm;
	
	public short getResponderIdType() {
		return FResponderIdType;
	}

	public void setResponderIdType(short Value)  {
		FResponderIdType = Value;
	}

	public TElMemoryCertStorage getRequestCertificates() {
		return FRequestCertificates;
	}

	public int getSignatureAlgorithm() {
		return FSignatureAlgorithm;
	}

	public void setSignatureAlgorithm(int Value)  {
		FSignatureAlgorithm = Value;
	}

	public Date getProducedAt() {
		return FProducedAt;
	}

	public void setProducedAt(Date Value)  {
		FProducedAt = Value;
	}

	public boolean getSignatureRequired() {
		return FSignatureRequired;
	}

	public void setSignatureRequired(boolean Value)  {
		FSignatureRequired = Value;
	}

	public int getOptions() {
		return FOptions;
	}

	public void setOptions(int Value)  {
		FOptions = Value;
	}

	public int getIssuerHashAlgorithm() {
		return FHashAlgorithm;
	}

	public void setIssuerHashAlgorithm(int Value)  {
		FHashAlgorithm = Value;
	}

	/**
	 * Returns a new event object filled from the stored one by fpcDeepCopy, so the caller gets a
	 * separate object rather than the field itself.
	 */
	public TSBCertificateOCSPCheckEvent getOnCertificateCheck() {
		TSBCertificateOCSPCheckEvent result = new TSBCertificateOCSPCheckEvent();
		FOnCertificateCheck.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the given event into the existing field object instead of replacing the reference;
	 * Value must not be null.
	 */
	public void setOnCertificateCheck(TSBCertificateOCSPCheckEvent Value)  {
		Value.fpcDeepCopy(FOnCertificateCheck);
	}

	public TSBOCSPSignatureValidateEvent getOnSignatureValidate() {
		TSBOCSPSignatureValidateEvent result = new TSBOCSPSignatureValidateEvent();
		FOnSignatureValidate.fpcDeepCopy(result);
		return result;
	}

	public void setOnSignatureValidate(TSBOCSPSignatureValidateEvent Value)  {
		Value.fpcDeepCopy(FOnSignatureValidate);
	}

	/**
	 * Picks the response signature algorithm. When the configured value is 32767, the responder
	 * key type decides: RSA 3, DSA 5, ElGamal 14, EC 15, and any other key leaves 32767. For
	 * example, an RSA responder certificate with default settings yields 3. Any other configured
	 * value is returned unchanged.
	 */
	public static final int adjustSignatureAlgorithm(final TSBOCSPServerProcessRequestVars parentFrame) {
		int result = 0;
		if (parentFrame.self.FSignatureAlgorithm == 32767) {
			if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElRSAKeyMaterial) {
				result = 3;
			} else if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElDSAKeyMaterial) {
				result = 5;
			} else if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElElGamalKeyMaterial) {
				result = 14;
			} else if (parentFrame.ResponderCert.getKeyMaterial() instanceof TElECKeyMaterial) {
				result = 15;
			} else {
				result = 32767;
			}
		} else {
			result = parentFrame.self.FSignatureAlgorithm;
		}
		return result;
	}

	/**
	 * Signs Data with the certificate's key using a crypto object created for SigAlg. The result
	 * is empty when the factory cannot create an instance for that algorithm. The factory is
	 * released right after creating the instance, and the crypto object is released in the finally
	 * block.
	 */
	protected final byte[] calculateSignature(byte[] Data, int SigAlg, TElX509Certificate Cert) {
		byte[] result = new byte[0];
		TElPublicKeyCrypto Crypto = null;
		TElPublicKeyCryptoFactory Factory = null;
		int szz = 0;
		{
			byte[][] resultRef = new byte[1][];
			system.fpc_initialize_array_dynarr(resultRef, 0);
			resultRef[0] = result;
			SBUtils.setLength(resultRef, 0);
			result = resultRef[0];
		}
		Factory = new TElPublicKeyCryptoFactory(null);
		try 
		{
			Crypto = Factory.createInstance(SigAlg);
		}
		finally
		{
			{
			Object[] _ojbs = {Factory};
			SBUtils.freeAndNil(_ojbs);
			Factory = (TElPublicKeyCryptoFactory)_ojbs[0];}
		}
		if (Crypto != null) {
			try 
			{
				// Data is the full message, not a digest, so the crypto object hashes it itself.
				Crypto.setInputIsHash(false);
				szz = 0;
				// Each known crypto class receives the key material cast to its own key type; an
				// unexpected key type for the chosen class fails with a ClassCastException. RSA
				// also enables the algorithm prefix.
				if (!(Crypto instanceof TElRSAPublicKeyCrypto))
				{
				if (!(Crypto instanceof TElDSAPublicKeyCrypto))
				{
				if (!(Crypto instanceof TElDHPublicKeyCrypto))
				{
				if (!(Crypto instanceof TElECDSAPublicKeyCrypto))
				{
				if (!(Crypto instanceof TElSRPPublicKeyCrypto))
				{
				if (!(Crypto instanceof TElElGamalPublicKeyCrypto))
				{
					Crypto.setKeyMaterial(Cert.getKeyMaterial());
				}
				else
				{
					((TElElGamalPublicKeyCrypto)Crypto).setKeyMaterial((TElElGamalKeyMaterial)(Cert.getKeyMaterial()));
				}
				}
				else
				{
					((TElSRPPublicKeyCrypto)Crypto).setKeyMaterial((TElSRPKeyMaterial)(Cert.getKeyMaterial()));
				}
				}
				else
				{
					((TElECDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElECKeyMaterial)(Cert.getKeyMaterial()));
				}
				}
				else
				{
					((TElDHPublicKeyCrypto)Crypto).setKeyMaterial((TElDHKeyMaterial)(Cert.getKeyMaterial()));
				}
				}
				else
				{
					((TElDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElDSAKeyMaterial)(Cert.getKeyMaterial()));
				}
				}
				else
				{
					((TElRSAPublicKeyCrypto)Crypto).setKeyMaterial((TElRSAKeyMaterial)(Cert.getKeyMaterial()));
					((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
				}
				// the first call with zero size only reports the required buffer size
				szz = Crypto.signDetached(Data, 0, (Data != null ? Data.length : 0), result, 0, szz);
				{
					byte[][] resultRef = new byte[1][];
					system.fpc_initialize_array_dynarr(resultRef, 0);
					resultRef[0] = result;
					SBUtils.setLength(resultRef, szz);
					result = resultRef[0];
				}
				// Second pass writes the signature into the buffer sized by the first pass; the
				// buffer is then trimmed to the length actually written, which can be shorter than
				// the estimate.
				szz = Crypto.signDetached(Data, 0, (Data != null ? Data.length : 0), result, 0, szz);
				{
					byte[][] resultRef = new byte[1][];
					system.fpc_initialize_array_dynarr(resultRef, 0);
					resultRef[0] = result;
					SBUtils.setLength(resultRef, szz);
					result = resultRef[0];
				}
			}
			finally
			{
				{
				Object[] _ojbs = {Crypto};
				SBUtils.freeAndNil(_ojbs);
				Crypto = (TElPublicKeyCrypto)_ojbs[0];}
			}
		}
		return result;
	}

	/**
	 * Saves every certificate in the signing storage, with or without a private key, to its
	 * encoded form and wraps the list in one SEQUENCE. An empty storage gives an empty SEQUENCE.
	 */
	protected final byte[] writeCertificates() {
		byte[] result = new byte[0];
		byte[][] ll = new byte[0][];
		system.fpc_initialize_array_dynarr(ll, 0);
		byte[] Buf = new byte[0];
		int i = 0;
		TElX509Certificate Cert = null;
		try 
		{
			{
				byte[][][] llRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(llRef, 0);
				llRef[0] = ll;
				SBUtils.setLength(llRef, getSigningCertStorage().getCount());
				ll = llRef[0];
			}
			int lastIndex = getSigningCertStorage().getCount() - 1;
			i = (0);
			// This loop form visits indices 0 through lastIndex and runs no iteration when the
			// storage is empty.
			if (lastIndex >= i) {
				i -= 1;
				do {
					i += 1;
					Cert = getSigningCertStorage().getCertificate(i);
					{
						byte[][] bufRef = new byte[1][];
						system.fpc_initialize_array_dynarr(bufRef, 0);
						bufRef[0] = Buf;
						SBUtils.setLength(bufRef, 0);
						Buf = bufRef[0];
					}
					{
						byte[][] bufRef = new byte[1][];
						system.fpc_initialize_array_dynarr(bufRef, 0);
						Cert.saveToBuffer(bufRef);
						Buf = bufRef[0];
						ll[i] = Buf;
					}
				} while (lastIndex > i);
			}
			result = SBASN1.writeArraySequence(ll);
		}
		finally
		{
			{
				ll = new byte[0][];
				system.fpc_initialize_array_dynarr(ll, 0);
			}
			{
			Buf = new byte[0];}
		}
		return result;
	}

	/**
	 * Builds the revoked-status element of a SingleResponse. It is tagged 161 and holds the
	 * revocation time as GeneralizedTime, plus a [0]-wrapped ENUMERATED reason when one applies.
	 * The values are read through the caller's one-element reference arrays.
	 */
	public static final byte[] revokedInfo(final TSBOCSPServerAddToReplyVars parentFrame) {
		byte[] result = new byte[0];
		byte[] r = new byte[0];
		byte[][] i = new byte[0][];
		system.fpc_initialize_array_dynarr(i, 0);
		try 
		{
			{
				byte[][][] iRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(iRef, 0);
				iRef[0] = i;
				SBUtils.setLength(iRef, 1);
				i = iRef[0];
			}
			i[0] = SBASN1.writeGeneralizedTime(parentFrame.RevocationTime[0]);
			// A reason is written only for flag values above 1; smaller values produce a revoked
			// entry with the time alone.
			if (parentFrame.Reason[0] > 1)
			{
				{
					byte[][] rRef = new byte[1][];
					system.fpc_initialize_array_dynarr(rRef, 0);
					rRef[0] = r;
					SBUtils.setLength(rRef, 3);
					r = rRef[0];
				}
				r = SBASN1.writeInteger(SBOCSPCommon.reasonFlagToEnum(parentFrame.Reason[0]), (byte)10);
				{
					byte[][][] iRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(iRef, 0);
					iRef[0] = i;
					SBUtils.setLength(iRef, 2);
					i = iRef[0];
				}
				i[1] = SBASN1.writePrimitive((byte)160, r);
			}
			result = SBASN1.writePrimitiveArraySeq((byte)161, i);
		}
		finally
		{
			{
			r = new byte[0];}
			{
				i = new byte[0][];
				system.fpc_initialize_array_dynarr(i, 0);
			}
		}
		return result;
	}

	/**
	 * Appends one SingleResponse for the CertID stored in FCertIDdata. The entry holds the CertID,
	 * a status element chosen by CertStatus, thisUpdate and an optional nextUpdate. Arguments are
	 * one-element arrays, and only element 0 is read.
	 */
	protected final void addToReply(final int CertID, short[] CertStatus, int[] Reason, Date[] RevocationTime, Date[] ThisUpdate, Date[] NextUpdate) {
		final TSBOCSPServerAddToReplyVars nestedVars = new TSBOCSPServerAddToReplyVars();
		byte[][] j = new byte[0][];
		system.fpc_initialize_array_dynarr(j, 0);
		byte[] r = new byte[0];
		byte[] n = new byte[0];
		nestedVars.Reason = Reason;
		nestedVars.RevocationTime = RevocationTime;
		try 
		{
			{
				byte[][][] jRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(jRef, 0);
				jRef[0] = j;
				SBUtils.setLength(jRef, 3);
				j = jRef[0];
			}
			// FCertIDdata was saved without its header, so the SEQUENCE tag 48 is added back here.
			r = SBASN1.writePrimitive((byte)48, FCertIDdata);
			j[0] = r;
			{
				byte[][] nRef = new byte[1][];
				system.fpc_initialize_array_dynarr(nRef, 0);
				nRef[0] = n;
				SBUtils.setLength(nRef, 0);
				n = nRef[0];
			}
			// 0 writes an empty [0] element, 1 writes the revoked info, and 2 or any other value
			// writes an empty [2] element; this follows the good, revoked and unknown choices of
			// the OCSP CertStatus.
			switch (CertStatus[0])
			{
				case 0: j[1] = SBASN1.writePrimitive((byte)128, n);
				break;
				case 1: j[1] = revokedInfo(nestedVars);
				break;
				case 2: j[1] = SBASN1.writePrimitive((byte)130, n);
				break;
				default: j[1] = SBASN1.writePrimitive((byte)130, n);
				break;
			}
			j[2] = SBASN1.writeGeneralizedTime(ThisUpdate[0]);
			// nextUpdate is left out when its OLE date value is exactly 0.0; otherwise the item
			// list grows to four entries.
			if (SBUtils.dateTimeToOADate(NextUpdate[0]) != 0.0)
			{
				{
					byte[][][] jRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(jRef, 0);
					jRef[0] = j;
					SBUtils.setLength(jRef, 4);
					j = jRef[0];
				}
				j[3] = SBASN1.writeExplicit(SBASN1.writeGeneralizedTime(NextUpdate[0]));
			}
			{
				// The reply list grows by one, and the new last slot receives this entry, so
				// replies stay in the order they were added.
				byte[][][] repliesRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(repliesRef, 0);
				repliesRef[0] = FCertReplies;
				SBUtils.setLength(repliesRef, (FCertReplies != null ? FCertReplies.length : 0) + 1);
				FCertReplies = repliesRef[0];
			}
			byte[] seq = SBASN1.writeArraySequence(j);
			FCertReplies[(FCertReplies != null ? FCertReplies.length : 0) -1] = seq;
		}
		finally
		{
			{
			r = new byte[0];}
			{
			n = new byte[0];}
		}
	}

	/**
	 * Throws EElOCSPError with an empty message; every format check in readRequestFromASN1 ends
	 * here, which aborts the whole parse.
	 */
	public static final void raiseInvalidFormatException(final TSBOCSPServerReadRequestFromASN1Vars parentFrame) {
		throw new EElOCSPError("");
	}

	/**
	 * Walks the DER tree of an OCSPRequest: tbsRequest with optional version, optional requestor
	 * name, the request list and optional extensions, followed by an optional signature. Each
	 * single request is answered at once through OnCertificateCheck and addToReply. The walk also
	 * collects the nonce, the signature algorithm and value, and the embedded certificates into
	 * fields. Any structural mismatch throws through raiseInvalidFormatException.
	 */
	protected final void readRequestFromASN1(byte[] Request) {
		final TSBOCSPServerReadRequestFromASN1Vars nestedVars = new TSBOCSPServerReadRequestFromASN1Vars();
		byte[] AlgID = new byte[0];
		byte[] IssuerNameHash = new byte[0];
		byte[] IssuerKeyHash = new byte[0];
		byte[] Serial = new byte[0];
		byte[] ExtOID = new byte[0];
		byte[] ExtValue = new byte[0];
		byte[] Buf = new byte[0];
		TElASN1ConstrainedTag Root = null;
		TElASN1ConstrainedTag Req = null;
		TElASN1ConstrainedTag TBS = null;
		TElASN1ConstrainedTag Expl = null;
		TElASN1ConstrainedTag SingleRequest = null;
		TElASN1ConstrainedTag Seq = null;
		TElASN1ConstrainedTag Ext = null;
		TElASN1ConstrainedTag Sig = null;
		int CurrTagIndex = 0;
		int CurrExtIndex = 0;
		int Ver = 0;
		int I1 = 0;
		TElCertificateOCSPCheckParams CCP = null;
		TElX509Certificate Cert = null;
		int Size = 0;
		int ReqLen = 0;
		CCP = null;
		Root = TElASN1ConstrainedTag.createInstance();
		try 
		{
			// A result of -1 means the bytes could not be read as one ASN.1 element.
			ReqLen = Root.loadFromBufferSingle(Request, 0, (Request != null ? Request.length : 0));
			if (ReqLen == -1) {
				raiseInvalidFormatException(nestedVars);
			}
			// The root must hold exactly one element, and it must be a constructed SEQUENCE (48).
			if ((Root.getCount() != 1) || !Root.getField(0).checkType((byte)48, true)) {
				raiseInvalidFormatException(nestedVars);
			}
			Req = (TElASN1ConstrainedTag)(Root.getField(0));
			// OCSPRequest has tbsRequest and at most one optional signature, so only one or two
			// children are accepted.
			if ((Req.getCount() < 1) || (Req.getCount() > 2)) {
				raiseInvalidFormatException(nestedVars);
			}
			if (!Req.getField(0).checkType((byte)48, true)) {
				raiseInvalidFormatException(nestedVars);
			}
			TBS = (TElASN1ConstrainedTag)(Req.getField(0));
			CurrTagIndex = 0;
			int tbsCount1 = TBS.getCount();
			if (tbsCount1 <= CurrTagIndex) {
				raiseInvalidFormatException(nestedVars);
			}
			// The tbsRequest span is recorded before its children are read, so the signed bytes
			// can later be cut from the original buffer unchanged.
			FTBSOffset = (int)(((TElASN1CustomTag)TBS).getTagOffset());
			FTBSSize = (int)(((TElASN1CustomTag)TBS).getTagSize());
			// Optional [0] version; when it holds one INTEGER, the value must be 0. The index
			// advances past the tag whether or not it held a value.
			if (TBS.getField(CurrTagIndex).checkType((byte)160, true))
			{
				Expl = (TElASN1ConstrainedTag)(TBS.getField(CurrTagIndex));
				if (Expl.getCount() == 1)
				{
					if (!Expl.getField(0).checkType((byte)2, false)) {
						raiseInvalidFormatException(nestedVars);
					}
					Ver = SBASN1Tree.asn1ReadInteger((TElASN1SimpleTag)(Expl.getField(0)));
					if (Ver != 0) {
						raiseInvalidFormatException(nestedVars);
					}
				}
				CurrTagIndex += 1;
			}
			int tbsCount2 = TBS.getCount();
			if (tbsCount2 <= CurrTagIndex) {
				raiseInvalidFormatException(nestedVars);
			}
			// Optional [1] requestor name; it must wrap exactly one element, which is loaded into
			// the inherited FRequestorName.
			if (TBS.getField(CurrTagIndex).checkType((byte)161, true))
			{
				Expl = (TElASN1ConstrainedTag)(TBS.getField(CurrTagIndex));
				if (Expl.getCount() != 1) {
					raiseInvalidFormatException(nestedVars);
				}
				FRequestorName.loadFromTag(Expl.getField(0));
				CurrTagIndex += 1;
			}
			int tbsCount3 = TBS.getCount();
			if (tbsCount3 <= CurrTagIndex) {
				raiseInvalidFormatException(nestedVars);
			}
			// The request list is required; a missing or non-SEQUENCE element at this position is
			// rejected.
			if (!TBS.getField(CurrTagIndex).checkType((byte)48, true)) {
				raiseInvalidFormatException(nestedVars);
			}
			else
			{
				Expl = (TElASN1ConstrainedTag)(TBS.getField(CurrTagIndex));
				int lastRequestIndex = Expl.getCount() - 1;
				I1 = (0);
				if (lastRequestIndex >= I1) {
					I1 -= 1;
					do {
						I1 += 1;
						if (!Expl.getField(I1).checkType((byte)48, true)) {
							raiseInvalidFormatException(nestedVars);
						}
						else
						{
							SingleRequest = (TElASN1ConstrainedTag)(Expl.getField(I1));
							// A SingleRequest holds a CertID and at most one extensions element.
							if ((SingleRequest.getCount() < 1) || (SingleRequest.getCount() > 2)) {
								raiseInvalidFormatException(nestedVars);
							}
							if (!SingleRequest.getField(0).checkType((byte)48, true)) {
								raiseInvalidFormatException(nestedVars);
							}
							else
							{
								Seq = (TElASN1ConstrainedTag)(SingleRequest.getField(0));
								// CertID must have exactly four fields: hash algorithm, issuer
								// name hash, issuer key hash and serial number.
								if (Seq.getCount() != 4) {
									raiseInvalidFormatException(nestedVars);
								}
								((TElASN1CustomTag)Seq).setWriteHeader(false);
								Size = 0;
								// the first save with zero size only reports the required buffer size
								{
									byte[][] idRef = new byte[1][];
									system.fpc_initialize_array_dynarr(idRef, 0);
									idRef[0] = FCertIDdata;
									int[] sizeRef = new int[1];
									sizeRef[0] = Size;
									((TElASN1CustomTag)Seq).saveToBuffer(idRef, sizeRef);
									FCertIDdata = idRef[0];
									Size = sizeRef[0];
								}
								{
									byte[][] idRef = new byte[1][];
									system.fpc_initialize_array_dynarr(idRef, 0);
									idRef[0] = FCertIDdata;
									SBUtils.setLength(idRef, Size);
									FCertIDdata = idRef[0];
								}
								{
									// Second save fills the buffer sized by the first; the buffer
									// is then trimmed to the written size.
									byte[][] idRef = new byte[1][];
									system.fpc_initialize_array_dynarr(idRef, 0);
									idRef[0] = FCertIDdata;
									int[] sizeRef = new int[1];
									sizeRef[0] = Size;
									((TElASN1CustomTag)Seq).saveToBuffer(idRef, sizeRef);
									FCertIDdata = idRef[0];
									Size = sizeRef[0];
								}
								{
									byte[][] idRef = new byte[1][];
									system.fpc_initialize_array_dynarr(idRef, 0);
									idRef[0] = FCertIDdata;
									SBUtils.setLength(idRef, Size);
									FCertIDdata = idRef[0];
								}
								TElASN1CustomTag algIdTag = Seq.getField(0);
								{
									byte[][] algRef = new byte[1][];
									system.fpc_initialize_array_dynarr(algRef, 0);
									algRef[0] = AlgID;
									byte[][] paramsRef = new byte[1][];
									system.fpc_initialize_array_dynarr(paramsRef, 0);
									paramsRef[0] = FSignatureAlgParams;
									// A non-zero result means the AlgorithmIdentifier could not be
									// read; its parameters land in FSignatureAlgParams.
									int processResult = SBPKCS7Utils.processAlgorithmIdentifier(algIdTag, algRef, paramsRef, false);
									AlgID = algRef[0];
									FSignatureAlgParams = paramsRef[0];
									if (processResult != 0) {
										raiseInvalidFormatException(nestedVars);
									}
								}
								// Issuer hashes must be OCTET STRINGs (4), and the serial must be
								// an INTEGER (2); their raw contents go to the handler.
								if (!Seq.getField(1).checkType((byte)4, false) || !Seq.getField(2).checkType((byte)4, false) || !Seq.getField(3).checkType((byte)2, false)) {
									raiseInvalidFormatException(nestedVars);
								}
								IssuerNameHash = ((TElASN1SimpleTag)(Seq.getField(1))).getContent();
								IssuerKeyHash = ((TElASN1SimpleTag)(Seq.getField(2))).getContent();
								Serial = ((TElASN1SimpleTag)(Seq.getField(3))).getContent();
							}
							if (SingleRequest.getCount() == 2)
							{
							}
							// A fresh parameters object is created for each request, and the
							// handler fills status, reason and times from the CertID fields.
							if (FOnCertificateCheck.method.code != null)
							{
								CCP = new TElCertificateOCSPCheckParams();
								FOnCertificateCheck.invoke(this, AlgID, IssuerNameHash, IssuerKeyHash, Serial, CCP);
							}
							// addToReply takes one-element arrays, so each parameter is boxed,
							// passed and copied back into CCP afterward.
							short[] tempRef_CCPCertStatus = new short[1];
							tempRef_CCPCertStatus[0] = CCP.CertStatus;
							int[] tempRef_CCPReason = new int[1];
							tempRef_CCPReason[0] = CCP.Reason;
							Date[] tempRef_CCPRevocationTime = new Date[1];
							tempRef_CCPRevocationTime[0] = CCP.RevocationTime;
							Date[] tempRef_CCPThisUpdate = new Date[1];
							tempRef_CCPThisUpdate[0] = CCP.ThisUpdate;
							Date[] tempRef_CCPNextUpdate = new Date[1];
							tempRef_CCPNextUpdate[0] = CCP.NextUpdate;
							addToReply(I1, tempRef_CCPCertStatus, tempRef_CCPReason, tempRef_CCPRevocationTime, tempRef_CCPThisUpdate, tempRef_CCPNextUpdate);
							CCP.CertStatus = tempRef_CCPCertStatus[0];
							CCP.Reason = tempRef_CCPReason[0];
							CCP.RevocationTime = tempRef_CCPRevocationTime[0];
							CCP.ThisUpdate = tempRef_CCPThisUpdate[0];
							CCP.NextUpdate = tempRef_CCPNextUpdate[0];
						}
					} while (lastRequestIndex > I1);
				}
				CurrTagIndex += 1;
			}
			// Optional [2] request extensions: a wrapper holding exactly one SEQUENCE of Extension
			// entries. Entries that are not SEQUENCEs are skipped without error.
			if ((TBS.getCount() > CurrTagIndex) && TBS.getField(CurrTagIndex).checkType((byte)162, true))
			{
				Seq = (TElASN1ConstrainedTag)(TBS.getField(CurrTagIndex));
				if ((Seq.getCount() != 1) || !Seq.getField(0).checkType((byte)48, true)) {
					raiseInvalidFormatException(nestedVars);
				}
				else
				{
					Seq = (TElASN1ConstrainedTag)(Seq.getField(0));
					int lastExtIndex = Seq.getCount() - 1;
					I1 = (0);
					if (lastExtIndex >= I1) {
						I1 -= 1;
						do {
							I1 += 1;
							if (Seq.getField(I1).checkType((byte)48, true))
							{
								Ext = (TElASN1ConstrainedTag)(Seq.getField(I1));
								CurrExtIndex = 0;
								int extCount1 = Ext.getCount();
								// An extension needs at least one field. The OID comes first when
								// present, and each later position must still exist before it is
								// tested.
								if (extCount1 <= CurrExtIndex) {
									raiseInvalidFormatException(nestedVars);
								}
								if (Ext.getField(CurrExtIndex).checkType((byte)6, false))
								{
									ExtOID = ((TElASN1SimpleTag)(Ext.getField(CurrExtIndex))).getContent();
									CurrExtIndex += 1;
								}
								int extCount2 = Ext.getCount();
								if (extCount2 <= CurrExtIndex) {
									raiseInvalidFormatException(nestedVars);
								}
								// The critical BOOLEAN is skipped; its value does not affect
								// processing.
								if (Ext.getField(CurrExtIndex).checkType((byte)1, false))
								{
									CurrExtIndex += 1;
								}
								int extCount3 = Ext.getCount();
								if (extCount3 <= CurrExtIndex) {
									raiseInvalidFormatException(nestedVars);
								}
								if (Ext.getField(CurrExtIndex).checkType((byte)4, false))
								{
									ExtValue = ((TElASN1SimpleTag)(Ext.getField(CurrExtIndex))).getContent();
								}
								// Only the nonce extension is kept; all other extension values are
								// read and then discarded.
								if (SBUtils.compareContent(ExtOID, TByteArrayConst.assign(SBOCSPCommon.SB_OCSP_OID_NONCE)))
								{
									FNonce = SBUtils.cloneArray(ExtValue);
								}
							}
						} while (lastExtIndex > I1);
					}
				}
			}
			// Optional [0] signature wrapper; its first child must be the Signature SEQUENCE.
			if ((Req.getCount() == 2) && Req.getField(1).checkType((byte)160, true))
			{
				if (!((TElASN1ConstrainedTag)(Req.getField(1))).getField(0).checkType((byte)48, true)) {
					raiseInvalidFormatException(nestedVars);
				}
				else
				{
					Sig = (TElASN1ConstrainedTag)(((TElASN1ConstrainedTag)(Req.getField(1))).getField(0));
					// The Signature SEQUENCE needs at least the algorithm and the BIT STRING
					// value; a third child may carry certificates.
					if (Sig.getCount() < 2) {
						raiseInvalidFormatException(nestedVars);
					}
					TElASN1CustomTag sigAlgTag = Sig.getField(0);
					{
						byte[][] sigAlgRef = new byte[1][];
						system.fpc_initialize_array_dynarr(sigAlgRef, 0);
						sigAlgRef[0] = FSignatureAlg;
						byte[][] sigParamsRef = new byte[1][];
						system.fpc_initialize_array_dynarr(sigParamsRef, 0);
						sigParamsRef[0] = FSignatureAlgParams;
						int processResult = SBPKCS7Utils.processAlgorithmIdentifier(sigAlgTag, sigAlgRef, sigParamsRef, false);
						FSignatureAlg = sigAlgRef[0];
						FSignatureAlgParams = sigParamsRef[0];
						if (processResult != 0) {
							raiseInvalidFormatException(nestedVars);
						}
					}
					if (!Sig.getField(1).checkType((byte)3, false)) {
						raiseInvalidFormatException(nestedVars);
					}
					else
					{
						FSignatureValue = ((TElASN1SimpleTag)(Sig.getField(1))).getContent();
					}
					// skip the unused-bits byte of the BIT STRING
					if (((FSignatureValue != null ? FSignatureValue.length : 0) > 0) && ((FSignatureValue[0] & 0xff) == 0))
					{
						FSignatureValue = SBUtils.cloneArray(FSignatureValue, 1, (FSignatureValue != null ? FSignatureValue.length : 0) - 1);
					}
					// Certificates inside the signature are taken only from a [0] wrapper holding
					// exactly one SEQUENCE.
					if ((Sig.getCount() == 3) && Sig.getField(2).checkType((byte)160, true))
					{
						Seq = (TElASN1ConstrainedTag)(Sig.getField(2));
						if ((Seq.getCount() != 1) || !Seq.getField(0).checkType((byte)48, true)) {
							raiseInvalidFormatException(nestedVars);
						}
						else
						{
							Seq = (TElASN1ConstrainedTag)(Seq.getField(0));
							// One certificate object is reloaded for each entry, added to
							// FRequestCertificates, and released once the loop ends.
							Cert = new TElX509Certificate(null);
							try 
							{
								int lastCertIndex = Seq.getCount() - 1;
								I1 = (0);
								if (lastCertIndex >= I1) {
									I1 -= 1;
									do {
										I1 += 1;
										// Size is reset to zero each time, so the first save again
										// only reports the element's length.
										Size = 0;
										{
											byte[][] bufRef = new byte[1][];
											system.fpc_initialize_array_dynarr(bufRef, 0);
											bufRef[0] = Buf;
											int[] sizeRef = new int[1];
											sizeRef[0] = Size;
											Seq.getField(I1).saveToBuffer(bufRef, sizeRef);
											Buf = bufRef[0];
											Size = sizeRef[0];
										}
										{
											byte[][] bufRef = new byte[1][];
											system.fpc_initialize_array_dynarr(bufRef, 0);
											bufRef[0] = Buf;
											SBUtils.setLength(bufRef, Size);
											Buf = bufRef[0];
										}
										{
											byte[][] bufRef = new byte[1][];
											system.fpc_initialize_array_dynarr(bufRef, 0);
											bufRef[0] = Buf;
											int[] sizeRef = new int[1];
											sizeRef[0] = Size;
											Seq.getField(I1).saveToBuffer(bufRef, sizeRef);
											Buf = bufRef[0];
											Size = sizeRef[0];
										}
										Cert.loadFromBuffer(Buf, 0, Size);
										FRequestCertificates.add(Cert, true);
									} while (lastCertIndex > I1);
								}
							}
							finally
							{
								{
								Object[] _ojbs = {Cert};
								SBUtils.freeAndNil(_ojbs);
								Cert = (TElX509Certificate)_ojbs[0];}
							}
						}
					}
				}
			}
		}
		finally
		{
			{
			Object[] _ojbs = {Root};
			SBUtils.freeAndNil(_ojbs);
			Root = (TElASN1ConstrainedTag)_ojbs[0];}
			{
			AlgID = new byte[0];}
			{
			IssuerNameHash = new byte[0];}
			{
			IssuerKeyHash = new byte[0];}
			{
			Serial = new byte[0];}
			{
			ExtOID = new byte[0];}
			{
			ExtValue = new byte[0];}
			{
			Buf = new byte[0];}
		}
	}

	/**
	 * Verifies the request signature over FTBS and returns true only when it checks out. The
	 * verdict can be overridden by OnSignatureValidate. Returns false without verifying when no
	 * certificate can be found, when the algorithm OID has no crypto class, or when DSA or PSS
	 * parameters do not match or cannot be read.
	 */
	protected final boolean validateSignature() {
		TSBInteger HAlg = new TSBInteger();
		TSBInteger SaltSize = new TSBInteger();
		TSBInteger MGF = new TSBInteger();
		TSBInteger MGFHAlg = new TSBInteger();
		TSBInteger TrField = new TSBInteger();
		TSBInteger Size = new TSBInteger();
		TSBBoolean Res = new TSBBoolean();
		byte[] P = new byte[0];
		byte[] Q = new byte[0];
		byte[] G = new byte[0];
		byte[] Y = new byte[0];
		boolean result = false;
		TElPublicKeyCrypto Crypto = null;
		TElPublicKeyCryptoFactory Factory = null;
		TElX509Certificate Cert = null;
		TElASN1ConstrainedTag Tag = null;
		try 
		{
			SBUtils.checkLicenseKey();
			if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI)) {
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
			}
			result = false;
			Cert = null;
			// With no request certificates, the inherited OnCertificateNeeded handler may supply
			// one. With several certificates and a built chain whose first entry is not -1, the
			// certificate at that index is used. Otherwise the first certificate is used.
			if (getRequestCertificates().getCount() <= 0) {
				if (FOnCertificateNeeded.method.code != null) {
					Cert = super.FOnCertificateNeeded.invoke(this);
				}
			}
			else
			if ((getRequestCertificates().getCount() != 1) && (getRequestCertificates().getChainCount() != 0) && (getRequestCertificates().getChain(0) != -1)) {
				Cert = getRequestCertificates().getCertificate(getRequestCertificates().getChain(0));
			}
			else
			{
				Cert = getRequestCertificates().getCertificate(0);
			}
			if (Cert != null)
			{
				Factory = new TElPublicKeyCryptoFactory(null);
				try 
				{
					// The crypto class is chosen from the signature algorithm OID taken from the
					// request.
					Crypto = Factory.createInstance(FSignatureAlg);
				}
				finally
				{
					{
					Object[] _ojbs = {Factory};
					SBUtils.freeAndNil(_ojbs);
					Factory = (TElPublicKeyCryptoFactory)_ojbs[0];}
				}
				if (Crypto != null)
				{
					Crypto.setInputIsHash(false);
					// The same OID also fixes the hash algorithm, because the input is the raw TBS
					// and not a digest.
					Crypto.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(FSignatureAlg));
					if (!(Crypto instanceof TElRSAPublicKeyCrypto))
					{
					if (!(Crypto instanceof TElDSAPublicKeyCrypto))
					{
					if (!(Crypto instanceof TElDHPublicKeyCrypto))
					{
					if (!(Crypto instanceof TElECDSAPublicKeyCrypto))
					{
					if (!(Crypto instanceof TElSRPPublicKeyCrypto))
					{
					if (!(Crypto instanceof TElElGamalPublicKeyCrypto))
					{
						Crypto.setKeyMaterial(Cert.getKeyMaterial());
					}
					else
					{
						((TElElGamalPublicKeyCrypto)Crypto).setKeyMaterial((TElElGamalKeyMaterial)(Cert.getKeyMaterial()));
					}
					}
					else
					{
						((TElSRPPublicKeyCrypto)Crypto).setKeyMaterial((TElSRPKeyMaterial)(Cert.getKeyMaterial()));
					}
					}
					else
					{
						((TElECDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElECKeyMaterial)(Cert.getKeyMaterial()));
					}
					}
					else
					{
						((TElDHPublicKeyCrypto)Crypto).setKeyMaterial((TElDHKeyMaterial)(Cert.getKeyMaterial()));
					}
					}
					else
					{
						((TElDSAPublicKeyCrypto)Crypto).setKeyMaterial((TElDSAKeyMaterial)(Cert.getKeyMaterial()));
						// Parameters are checked only when the signature carries them; otherwise
						// the certificate's DSA key material is used as set above.
						if ((FSignatureAlgParams != null ? FSignatureAlgParams.length : 0) > 0)
						{
						Tag = TElASN1ConstrainedTag.createInstance();
						try 
						{
							// DSA domain parameters P, Q, G in the signature algorithm parameters must be the certificate's own
							if (!Tag.loadFromBuffer(FSignatureAlgParams) || !Tag.getField(0).checkType((byte)48, true) || (((TElASN1ConstrainedTag)(Tag.getField(0))).getCount() != 3) || !((TElASN1ConstrainedTag)(Tag.getField(0))).getField(0).checkType((byte)2, false) || !((TElASN1ConstrainedTag)(Tag.getField(0))).getField(1).checkType((byte)2, false) || !((TElASN1ConstrainedTag)(Tag.getField(0))).getField(2).checkType((byte)2, false)) {
								return result;
							}
							P = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)(((TElASN1ConstrainedTag)(Tag.getField(0))).getField(0))).getContent());
							Q = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)(((TElASN1ConstrainedTag)(Tag.getField(0))).getField(1))).getContent());
							G = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)(((TElASN1ConstrainedTag)(Tag.getField(0))).getField(2))).getContent());
							if (!SBUtils.compareMem(P, ((TElDSAKeyMaterial)Cert.getKeyMaterial()).getP()) || !SBUtils.compareMem(Q, ((TElDSAKeyMaterial)Cert.getKeyMaterial()).getQ()) || !SBUtils.compareMem(G, ((TElDSAKeyMaterial)Cert.getKeyMaterial()).getG())) {
								return result;
							}
							// savePublic is called first with a zero size to learn the length of
							// the encoded public value, and then again to fill a buffer of that
							// size.
							TSBInteger.assign(0).fpcDeepCopy(Size);
							Cert.getKeyMaterial().savePublic(Y, 0, Size);
							{
								byte[][] yRef = new byte[1][];
								system.fpc_initialize_array_dynarr(yRef, 0);
								yRef[0] = Y;
								SBUtils.setLength(yRef, TSBInteger.assign(Size));
								Y = yRef[0];
							}
							Cert.getKeyMaterial().savePublic(Y, 0, Size);
							Tag.clear();
							// The saved public value must parse as an INTEGER; its content becomes
							// Y, which is imported with the checked P, Q and G.
							if (!Tag.loadFromBuffer(Y) || !Tag.getField(0).checkType((byte)2, false))
							{
								return result;
							}
							Y = SBOCSPCommon.readAsnInteger(((TElASN1SimpleTag)(Tag.getField(0))).getContent());
						}
						finally
						{
							{
							Object[] _ojbs = {Tag};
							SBUtils.freeAndNil(_ojbs);
							Tag = (TElASN1ConstrainedTag)_ojbs[0];}
						}
						((TElDSAKeyMaterial)(((TElDSAPublicKeyCrypto)Crypto).getKeyMaterial())).importPublicKey(P, 0, (P != null ? P.length : 0), Q, 0, (Q != null ? Q.length : 0), G, 0, (G != null ? G.length : 0), Y, 0, (Y != null ? Y.length : 0));
						}
					}
					}
					else
					{
						((TElRSAPublicKeyCrypto)Crypto).setKeyMaterial((TElRSAKeyMaterial)(Cert.getKeyMaterial()));
						((TElRSAPublicKeyCrypto)Crypto).setUseAlgorithmPrefix(true);
						// When the OID maps to algorithm 11, PSS parameters are read from the
						// signature parameters and copied onto the key material; unreadable
						// parameters give false.
						if (SBConstants.getAlgorithmByOID(FSignatureAlg, false) == 11)
						{
							if (!TElRSAKeyMaterial.readPSSParams(TElRSAKeyMaterial.class, FSignatureAlgParams, 0,
									(FSignatureAlgParams != null ? FSignatureAlgParams.length : 0), HAlg, SaltSize, MGF,
									MGFHAlg, TrField)) {
								return result;
							}
							((TElRSAKeyMaterial)(((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial())).setSaltSize(TSBInteger.assign(SaltSize));
							((TElRSAKeyMaterial)(((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial())).setHashAlgorithm(TSBInteger.assign(HAlg));
							((TElRSAKeyMaterial)(((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial())).setTrailerField(TSBInteger.assign(TrField));
							((TElRSAKeyMaterial)(((TElRSAPublicKeyCrypto)Crypto).getKeyMaterial())).setMGFAlgorithm(TSBInteger.assign(MGFHAlg));
						}
					}
					try 
					{
						// verifyDetached reports success with ordinal 0, and every other outcome
						// counts as a failed signature.
						if (Crypto.verifyDetached(FTBS, 0, (FTBS != null ? FTBS.length : 0), FSignatureValue, 0, (FSignatureValue != null ? FSignatureValue.length : 0)).fpcOrdinal() != 0) {
							result = false;
						}
						else {
							result = true;
						}
					}
					finally
					{
						{
						Object[] _ojbs = {Crypto};
						SBUtils.freeAndNil(_ojbs);
						Crypto = (TElPublicKeyCrypto)_ojbs[0];}
					}
					// The handler receives the computed result in a boxed boolean and may change
					// it; its value becomes the return value.
					if (FOnSignatureValidate.method.code != null)
					{
						TSBBoolean.assign(result).fpcDeepCopy(Res);
						FOnSignatureValidate.invoke(this, Res);
						result = TSBBoolean.assign(Res);
					}
				}
			}
		}
		finally
		{
			{
				P = new byte[0];
			}
			{
				Q = new byte[0];
			}
			{
				G = new byte[0];
			}
			{
				Y = new byte[0];
			}
		}
		return result;
	}

	/**
	 * Returns 0 and sets Reply.Value to a successful signed OCSP response. It returns a non-zero
	 * code early for missing configuration, empty input or a rejected signature. For a rejected
	 * signature, Reply.Value gets an error response with status 6. Malformed request data throws
	 * from readRequestFromASN1 instead of returning a code.
	 */
	public final int processRequest(byte[] Request, TElOCSPServerReply Reply) {
		final TSBOCSPServerProcessRequestVars nestedVars = new TSBOCSPServerProcessRequestVars();
		byte[] r = new byte[0];
		byte[][] i = new byte[0][];
		system.fpc_initialize_array_dynarr(i, 0);
		byte[] TmpBuf = new byte[0];
		int result = 0;
		int c = 0;
		int TmpBufSize = 0;
		int Index = 0;
		int SigAlg = 0;
		nestedVars.self = this;
		try 
		{
			SBUtils.checkLicenseKey();
			if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI)) {
				throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
			}
			TmpBufSize = (Request != null ? Request.length : 0);
			// Unicode base64 is tried first, then plain base64; input matching neither is taken as
			// binary DER and cloned unchanged.
			if (!SBPEM.isBase64UnicodeSequence(Request))
			{
				if (!SBPEM.isBase64Sequence(Request))
				{
					TmpBuf = SBUtils.cloneArray(Request);
				}
				else
				{
					{
						{
							byte[][] tmpRef = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpRef, 0);
							tmpRef[0] = TmpBuf;
							// The buffer is sized to the input length, which base64 output never
							// exceeds, and trimmed to the decoded length afterward.
							SBUtils.setLength(tmpRef, (Request != null ? Request.length : 0));
							TmpBuf = tmpRef[0];
						}
						{
							byte[][] tmpRef = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpRef, 0);
							tmpRef[0] = TmpBuf;
							int[] tmpsizeRef = new int[1];
							tmpsizeRef[0] = TmpBufSize;
							SBEncoding.base64Decode(Request, tmpRef, tmpsizeRef);
							TmpBuf = tmpRef[0];
							TmpBufSize = tmpsizeRef[0];
						}
						{
							byte[][] tmpRef = new byte[1][];
							system.fpc_initialize_array_dynarr(tmpRef, 0);
							tmpRef[0] = TmpBuf;
							SBUtils.setLength(tmpRef, TmpBufSize);
							TmpBuf = tmpRef[0];
						}
					}
				}
			}
			else
			{
				{
					{
						byte[][] tmpRef = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpRef, 0);
						tmpRef[0] = TmpBuf;
						SBUtils.setLength(tmpRef, (Request != null ? Request.length : 0));
						TmpBuf = tmpRef[0];
					}
					{
						byte[][] tmpRef = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpRef, 0);
						tmpRef[0] = TmpBuf;
						int[] tmpsizeRef = new int[1];
						tmpsizeRef[0] = TmpBufSize;
						SBEncoding.base64UnicodeDecode(Request, tmpRef, tmpsizeRef);
						TmpBuf = tmpRef[0];
						TmpBufSize = tmpsizeRef[0];
					}
					{
						byte[][] tmpRef = new byte[1][];
						system.fpc_initialize_array_dynarr(tmpRef, 0);
						tmpRef[0] = TmpBuf;
						SBUtils.setLength(tmpRef, TmpBufSize);
						TmpBuf = tmpRef[0];
					}
				}
			}
			// Configuration and input checks happen before any request state is touched, so an
			// early return leaves the previous request's fields in place.
			if (getSigningCertStorage() == null)
			{
				result = 79873;
				return result;
			}
			if (FOnCertificateCheck.method.code == null)
			{
				result = 79876;
				return result;
			}
			if ((TmpBuf != null ? TmpBuf.length : 0) == 0)
			{
				result = 79875;
				return result;
			}
			nestedVars.ResponderCert = null;
			// The first certificate in storage order that has a private key becomes the responder;
			// with none, the same code as a missing storage is returned.
			int lastCertIndex = getSigningCertStorage().getCount() - 1;
			c = (0);
			if (lastCertIndex >= c) {
				c -= 1;
				do {
					c += 1;
					if (getSigningCertStorage().getCertificate(c).getPrivateKeyExists())
					{
						nestedVars.ResponderCert = getSigningCertStorage().getCertificate(c);
						break;
					}
				} while (lastCertIndex > c);
			}
			if (nestedVars.ResponderCert == null)
			{
				result = 79873;
				return result;
			}
			{
				// Replies, request certificates, nonce and signature value from an earlier call
				// are cleared, so an unsigned request cannot reuse the previous signature.
				byte[][][] repliesRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(repliesRef, 0);
				repliesRef[0] = nestedVars.self.FCertReplies;
				SBUtils.setLength(repliesRef, 0);
				nestedVars.self.FCertReplies = repliesRef[0];
			}
			((TElCustomCertStorage)(getRequestCertificates())).clear();
			nestedVars.self.FNonce = new byte[0];
			{
				byte[][] sigRef = new byte[1][];
				system.fpc_initialize_array_dynarr(sigRef, 0);
				sigRef[0] = nestedVars.self.FSignatureValue;
				SBUtils.setLength(sigRef, 0);
				nestedVars.self.FSignatureValue = sigRef[0];
			}
			// Parsing also answers every single request through OnCertificateCheck before the
			// signature is checked.
			readRequestFromASN1(TmpBuf);
			{
				byte[][] tbsRef = new byte[1][];
				system.fpc_initialize_array_dynarr(tbsRef, 0);
				tbsRef[0] = nestedVars.self.FTBS;
				SBUtils.setLength(tbsRef, nestedVars.self.FTBSSize);
				nestedVars.self.FTBS = tbsRef[0];
			}
			// Copies the exact tbsRequest bytes, header included, using the offset and size
			// recorded during parsing.
			SBUtils.sbMove(TmpBuf, nestedVars.self.FTBSOffset, nestedVars.self.FTBS, 0, nestedVars.self.FTBSSize);
			// An unsigned request passes unless FSignatureRequired is set; a signed request must
			// pass validateSignature.
			if ((nestedVars.self.FSignatureValue != null ? nestedVars.self.FSignatureValue.length : 0) <= 0)
			{
				if (nestedVars.self.FSignatureRequired)
				{
					Reply.Value = SBOCSPServer.writeResponse(6, r);
					result = 79879;
					return result;
				}
			}
			else
			if (!validateSignature())
			{
				Reply.Value = SBOCSPServer.writeResponse(6, r);
				result = 79879;
				return result;
			}
			Index = 0;
			{
				byte[][][] itemsRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(itemsRef, 0);
				itemsRef[0] = i;
				SBUtils.setLength(itemsRef, 0);
				i = itemsRef[0];
			}
			// ResponseData items are appended with Index. For example, with the version option and
			// a nonce the list holds version, responderID, producedAt, responses and extensions,
			// which makes five items. Without both it holds three.
			if (SBOCSPServer.osoIncludeVersion == (nestedVars.self.FOptions & SBOCSPServer.osoIncludeVersion))
			{
				{
					byte[][][] itemsRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(itemsRef, 0);
					itemsRef[0] = i;
					SBUtils.setLength(itemsRef, Index + 1);
					i = itemsRef[0];
				}
				i[Index] = SBASN1.writeExplicit(SBASN1.writeInteger(0, (byte)2));
				Index += 1;
			}
			{
				byte[][][] itemsRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(itemsRef, 0);
				itemsRef[0] = i;
				SBUtils.setLength(itemsRef, Index + 1);
				i = itemsRef[0];
			}
			// A non-zero ResponderIdType gives the [2] byKey form holding the public key hash;
			// zero gives the [1] byName form with the subject name.
			if (getResponderIdType() != 0)
			{
				{
					byte[] keyHash = SBOCSPServer.publicKeyHash(nestedVars.ResponderCert);
					i[Index] = SBASN1.writePrimitive((byte)162, SBASN1.writeOctetString(keyHash));
				}
			}
			else
			{
				i[Index] = SBASN1.writePrimitive((byte)161, SBOCSPServer.writeName(nestedVars.ResponderCert.getSubjectRDN()));
			}
			Index += 1;
			{
				byte[][][] itemsRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(itemsRef, 0);
				itemsRef[0] = i;
				SBUtils.setLength(itemsRef, Index + 1);
				i = itemsRef[0];
			}
			// producedAt is always the current UTC time at the moment of building.
			i[Index] = SBASN1.writeGeneralizedTime(SBUtils.utcNow());
			Index += 1;
			{
				byte[][][] itemsRef = new byte[1][][];
				system.fpc_initialize_array_dynarr(itemsRef, 0);
				itemsRef[0] = i;
				SBUtils.setLength(itemsRef, Index + 1);
				i = itemsRef[0];
			}
			// The responses SEQUENCE contains the SingleResponse entries in the order the request
			// listed them.
			i[Index] = SBASN1.writeArraySequence(nestedVars.self.FCertReplies);
			Index += 1;
			// The request nonce is echoed as a [1] extensions element only when the request
			// carried one.
			if ((nestedVars.self.FNonce != null ? nestedVars.self.FNonce.length : 0) > 0)
			{
				{
					byte[][][] itemsRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(itemsRef, 0);
					itemsRef[0] = i;
					SBUtils.setLength(itemsRef, Index + 1);
					i = itemsRef[0];
				}
				i[Index] = SBASN1.writePrimitive((byte)161, SBOCSPServer.writeNonce(nestedVars.self.FNonce));
				Index += 1;
			}
			// r now holds the encoded ResponseData, which is both signed and embedded in the
			// reply.
			r = SBASN1.writeArraySequence(i);
			// The item array is reused for BasicOCSPResponse; its length becomes 3, or 4 when
			// certificates are included, and each slot is overwritten below.
			if (!getIncludeCertificates())
			{
				{
					byte[][][] itemsRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(itemsRef, 0);
					itemsRef[0] = i;
					SBUtils.setLength(itemsRef, 3);
					i = itemsRef[0];
				}
			}
			else
			{
				{
					byte[][][] itemsRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(itemsRef, 0);
					itemsRef[0] = i;
					SBUtils.setLength(itemsRef, 4);
					i = itemsRef[0];
				}
			}
			i[0] = r;
			// The algorithm written in the signature AlgorithmIdentifier is the same one used to
			// compute the signature.
			SigAlg = adjustSignatureAlgorithm(nestedVars);
			i[1] = SBOCSPServer.writeHashAlgorithm(SBConstants.getOIDByAlgorithm(SigAlg), nestedVars.ResponderCert.getKeyMaterial());
			// The signature covers the DER bytes of ResponseData and is stored as a BIT STRING.
			i[2] = SBASN1.writeBitString(nestedVars.self.calculateSignature(r, SigAlg, nestedVars.ResponderCert));
			if (getIncludeCertificates()) {
				// Every certificate in the signing storage is attached under tag [0], not only the
				// responder's.
				i[3] = SBASN1.writePrimitive((byte)160, nestedVars.self.writeCertificates());
			}
			try 
			{
				// The BasicOCSPResponse SEQUENCE is wrapped as a successful response with status
				// 0, and the reply list is emptied for the next call.
				r = SBASN1.writeArraySequence(i);
				Reply.Value = SBOCSPServer.writeResponse(0, r);
				result = 0;
				{
					byte[][][] repliesRef = new byte[1][][];
					system.fpc_initialize_array_dynarr(repliesRef, 0);
					repliesRef[0] = nestedVars.self.FCertReplies;
					SBUtils.setLength(repliesRef, 0);
					nestedVars.self.FCertReplies = repliesRef[0];
				}
			}
			finally
			{
				{
					byte[][] rRef = new byte[1][];
					system.fpc_initialize_array_dynarr(rRef, 0);
					rRef[0] = r;
					SBUtils.releaseArray(rRef);
					r = rRef[0];
				}
			}
		}
		finally
		{
			{
				byte[][] tmpRef = new byte[1][];
				system.fpc_initialize_array_dynarr(tmpRef, 0);
				tmpRef[0] = TmpBuf;
				SBUtils.releaseArray(tmpRef);
				TmpBuf = tmpRef[0];
			}
			{
			r = new byte[0];}
			{
				i = new byte[0][];
				system.fpc_initialize_array_dynarr(i, 0);
			}
		}
		return result;
	}

	/**
	 * Defaults: certificates are included, unsigned requests are accepted, and no option bits are
	 * set. The signature algorithm value 32767 defers the choice to the responder key type.
	 */
	public TElOCSPServer() {
		FOnCertificateCheck = new TSBCertificateOCSPCheckEvent();
		FOnSignatureValidate = new TSBOCSPSignatureValidateEvent();
		FIncludeCertificates = true;
		FRequestCertificates = new TElMemoryCertStorage(null);
		FSignatureRequired = false;
		FProducedAt = SBUtils.dateTimeFromOADate(0.0);
		FOptions = 0;
		FHashAlgorithm = 28929;
		FSignatureAlgorithm = 32767;
	}

	/**
	 * Releases the request certificate storage and all request and signature byte arrays before
	 * the inherited cleanup.
	 */
	@Override
	public void Destroy() {
		{
			Object[] _ojbs = {FRequestCertificates};
			SBUtils.freeAndNil(_ojbs);
			FRequestCertificates = (TElMemoryCertStorage)_ojbs[0];
		}
		{
			byte[][] nonceRef = new byte[1][];
			system.fpc_initialize_array_dynarr(nonceRef, 0);
			nonceRef[0] = FNonce;
			byte[][] idRef = new byte[1][];
			system.fpc_initialize_array_dynarr(idRef, 0);
			idRef[0] = FCertIDdata;
			byte[][] sigAlgRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sigAlgRef, 0);
			sigAlgRef[0] = FSigAlgorithm;
			byte[][] sigValRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sigValRef, 0);
			sigValRef[0] = FSigValue;
			byte[][] tbsRef = new byte[1][];
			system.fpc_initialize_array_dynarr(tbsRef, 0);
			tbsRef[0] = FTBS;
			byte[][] sigRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sigRef, 0);
			sigRef[0] = FSignatureValue;
			byte[][] sigAlgRef2 = new byte[1][];
			system.fpc_initialize_array_dynarr(sigAlgRef2, 0);
			sigAlgRef2[0] = FSignatureAlg;
			byte[][] sigParamsRef = new byte[1][];
			system.fpc_initialize_array_dynarr(sigParamsRef, 0);
			sigParamsRef[0] = FSignatureAlgParams;
			SBUtils.releaseArrays(
				nonceRef,
				idRef,
				sigAlgRef,
				sigValRef,
				tbsRef,
				sigRef,
				sigAlgRef2,
				sigParamsRef);
			FNonce = nonceRef[0];
			FCertIDdata = idRef[0];
			FSigAlgorithm = sigAlgRef[0];
			FSigValue = sigValRef[0];
			FTBS = tbsRef[0];
			FSignatureValue = sigRef[0];
			FSignatureAlg = sigAlgRef2[0];
			FSignatureAlgParams = sigParamsRef[0];
		}
		super.Destroy();
	}
}



	/**
	 * Shares one-element references to the revocation reason and time between addToReply and
	 * revokedInfo.
	 */
	class TSBOCSPServerAddToReplyVars {
		public int[] Reason;
		public Date[] RevocationTime;
	}

/**
 * Empty frame object passed to raiseInvalidFormatException; it carries no data.
 */
class TSBOCSPServerReadRequestFromASN1Vars {
}

	/**
	 * Carries the server instance and the selected responder certificate from processRequest to
	 * adjustSignatureAlgorithm.
	 */
	class TSBOCSPServerProcessRequestVars {
		public TElOCSPServer self;
		public TElX509Certificate ResponderCert;
	}
