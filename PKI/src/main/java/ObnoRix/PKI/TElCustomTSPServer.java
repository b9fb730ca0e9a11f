/*
 * Serves time-stamp requests in two steps that share state through fields. processRequest decodes
 * a request (binary, plain Base64 or wide-character Base64), checks its ASN.1 layout and stores
 * what the reply needs. createReply then signs and wraps a reply built from that state. For an
 * ordinary request it keeps the encoded message imprint, hash algorithm, optional policy, nonce
 * and certificate flag, and createTSTInfo combines these with the time, serial number, accuracy
 * and name held in FTSPInfo. For a request whose first element is the Authenticode timestamp OID
 * it keeps an embedded octet string, which createReply signs and returns as Base64 text, so
 * processRequest must run before createReply on the same instance.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBASN1;
import ObnoRix.Base.SBASN1Tree;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBPEM;
import ObnoRix.Base.SBTSPCommon;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMessageSigner;
import ObnoRix.Base.TElPKCS7Attributes;
import ObnoRix.Base.TElTSPClass;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElCustomTSPServer extends TElTSPClass 
{
	/**
	 * Created by each constructor and freed in Destroy; createReply reconfigures its certificate
	 * storage, certificate inclusion and authenticated attributes on every call, plus hash
	 * algorithm and content type for ordinary requests.
	 */
	protected TElMessageSigner FSigner;
	/**
	 * Set from the request's BOOLEAN element and false when that element is absent or encodes
	 * zero; createReply uses it to decide whether the signer includes certificates.
	 */
	protected boolean FCertReq;
	/**
	 * Complete encoding of the request's imprint sequence, tag and length included, so
	 * createTSTInfo adds it to the token content unchanged.
	 */
	protected byte[] FMessageImprint;
	/**
	 * Full OID encoding (tag, length, content) of the requested policy, or empty when the request
	 * names none.
	 */
	protected byte[] FReqPolicy;
	/**
	 * Bare OID content bytes without tag or length; createTSTInfo wraps them with tag 0x06 only
	 * when FReqPolicy is empty.
	 */
	protected byte[] FDefaultPolicy;
	protected boolean FIncludeNonce;
	protected int FPKIFailureInfo;

	/**
	 * Per-reply values: processRequest writes the hash algorithm and nonce here, and createTSTInfo
	 * and createReply read the time, serial number, accuracy and name from it.
	 */
	protected TElServerTSPInfo FTSPInfo =  new TElServerTSPInfo();
	/**
	 * Not owned by this object: Destroy only drops the reference, and createReply passes it to the
	 * signer.
	 */
	protected TElCustomCertStorage FCertificates;
	
	protected boolean FIsAuthenticode;
	/**
	 * Content of the OCTET STRING found inside an Authenticode-style request; it is the data
	 * signed in that branch of createReply.
	 */
	protected byte[] FAuthenticodeBinary;
	
	/**
	 * Builds the DER sequence that becomes the signed content: version, policy, imprint, serial
	 * number and time, then the optional accuracy, nonce and name, always in that order.
	 */
	protected final byte[] createTSTInfo()
	{
		byte[] result = {};
		byte[] tmp = {};
		byte[] s = {};
		byte[] sn = {};
		int sz = 0;
		TElByteArrayList l = null;
		TElASN1SimpleTag Tag = null;
		
		{
			// The accuracy sequence is built first into s because s is reused below for the name;
			// it is added to l before that reuse overwrites it. Seconds use INTEGER tag 0x02,
			// milliseconds and microseconds the context tags 0x80 and 0x81.
			if (FTSPInfo.getAccuracySet())
			{
				l = new TElByteArrayList();
				
				l.add(SBASN1.writeInteger(FTSPInfo.getAccuracySec(), (byte)0x02));
				l.add(SBASN1.writeInteger(FTSPInfo.getAccuracyMilli(), (byte)0x80));
				l.add(SBASN1.writeInteger(FTSPInfo.getAccuracyMicro(), (byte)0x81));
				
				s = SBASN1.writeListSequence(l);
				{
					Object[] temp26 = new Object[] { l }; SBUtils.freeAndNil(temp26); l = (TElByteArrayList)temp26[0];
				}
			}
			
			l = new TElByteArrayList();
			
			// The version is always encoded as INTEGER 1.
			l.add(SBASN1.writeInteger(1, (byte)0x02));
			// Example: if the request had no policy, FReqPolicy has length 0 and the default OID
			// content is wrapped as a new 0x06 element; otherwise the request's already-encoded
			// OID is reused as it is.
			if (((FReqPolicy != null) ? FReqPolicy.length : 0) <= 0)
			{
				l.add(SBASN1.writePrimitive((byte)0x06, FDefaultPolicy));
			}
			else
			{
				l.add(FReqPolicy);
			}
			
			l.add(FMessageImprint);
			sn = FTSPInfo.getSerialNumber();
			l.add(SBASN1.writeInteger(sn, (byte)0x02));
			// The generation time is always written as GeneralizedTime here, unlike the
			// signing-time attribute in createReply, which picks a form by year.
			l.add(SBASN1.writeGeneralizedTime(FTSPInfo.getTime()));
			
			if (FTSPInfo.getAccuracySet())
			{
				l.add(s);
			}
			
			if (FIncludeNonce)
			{
				// The nonce content bytes kept from the request are re-tagged as INTEGER, so the
				// reply carries the same value the client sent.
				l.add(SBASN1.writePrimitive((byte)0x02, FTSPInfo.getNonce()));
			}
			
			// Both checks are needed, since a name object can exist without having been marked as
			// set.
			if ((FTSPInfo.getTSAName() != null) && (FTSPInfo.getTSANameSet()))
			{
				Tag = TElASN1SimpleTag.createInstance();
				
				// The name is written into a scratch tag and serialised with the two-pass pattern:
				// a zero-length buffer makes saveToBuffer report the size in sz, and the second
				// call fills the resized array.
				FTSPInfo.getTSAName().saveToTag(Tag);
				sz = 0;
				byte[][] sRef = new byte[][] { s };
				SBUtils.setLength(sRef, sz);
				// first call reports the required buffer size
				int[] szRef = new int[] { sz };
				((TElASN1CustomTag)Tag).saveToBuffer(sRef, szRef);
				sz = szRef[0];
				SBUtils.releaseArray(sRef);
				SBUtils.setLength(sRef, sz);
				
				szRef[0] = sz;
				((TElASN1CustomTag)Tag).saveToBuffer(sRef, szRef);
				sz = szRef[0];
				// Trims the buffer to the length the second call actually wrote.
				SBUtils.setLength(sRef, sz);
				s = sRef[0];
				tmp = s;
				// Wraps the encoded name in context tag 0xA0 (explicit, constructed [0]) as the
				// last element of the sequence.
				s = SBASN1.writePrimitive((byte)0xA0, s);
				byte[][] tmpRef = new byte[][] { tmp };
				SBUtils.releaseArray(tmpRef);
				tmp = tmpRef[0];
				
				l.add(s);
				
				sRef[0] = s;
				SBUtils.releaseArray(sRef);
				s = sRef[0];
				{
					Object[] temp27 = new Object[] { Tag }; SBUtils.freeAndNil(temp27); Tag = (TElASN1SimpleTag)temp27[0];
				}
			}
			
			result = SBASN1.writeListSequence(l);
			{
				Object[] temp28 = new Object[] { l }; SBUtils.freeAndNil(temp28); l = (TElByteArrayList)temp28[0];
			}
		}
		
		return result;
	}
	
	/**
	 * Refuses with EElLicenseError unless the license includes the PKI component, then parses.
	 * Returns 0 when the request matched one of the accepted layouts, -1 when it did not or its
	 * data was incomplete, and otherwise throws.
	 */
	protected final int processRequest(byte[] Request)
	{
		SBUtils.checkLicenseKey();
		
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPKI))
		{
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		}
		return internalProcessRequest(Request);
	}

	/** processRequest, behind its licence check. */
	final int internalProcessRequest(byte[] Request)
	{
		// result keeps this value unless every check along one of the two accepted layouts passes.
		final int ASN1_NOT_FINISHED = -1;
		
		byte[] TmpBuf = {};
		int result = 0;
		TElASN1ConstrainedTag ASN = null;
		TElASN1ConstrainedTag Sequence = null;
		TElASN1ConstrainedTag Field = null;
		TElASN1SimpleTag Param = null;
		int sz = 0;
		int fld = 0;
		int TmpBufSize = 0;
		int ReqLen = 0;
		
		try
		{
			TmpBufSize = (Request != null) ? Request.length : 0;
			// Wide-character Base64 is tested first, then plain Base64; anything else is taken as
			// binary and copied, so the finally block can release TmpBuf without touching the
			// caller's array.
			if (!SBPEM.isBase64UnicodeSequence(Request))
			{
				if (!SBPEM.isBase64Sequence(Request))
				{
					TmpBuf = SBUtils.cloneArray(Request);
				}
				else
				{
					byte[][] tmpBufRef = new byte[][] { TmpBuf };
					// Base64 output is never longer than its input, so the input length is a safe
					// capacity; the decoder reports the real length in TmpBufSize and the buffer
					// is trimmed to it.
					SBUtils.setLength(tmpBufRef, (Request != null) ? Request.length : 0);
					int[] tmpBufSizeRef = new int[] { TmpBufSize };
					SBEncoding.base64Decode(Request, tmpBufRef, tmpBufSizeRef);
					TmpBufSize = tmpBufSizeRef[0];
					SBUtils.setLength(tmpBufRef, TmpBufSize);
					TmpBuf = tmpBufRef[0];
				}
			}
			else
			{
				byte[][] tmpBufRef = new byte[][] { TmpBuf };
				SBUtils.setLength(tmpBufRef, (Request != null) ? Request.length : 0);
				int[] tmpBufSizeRef = new int[] { TmpBufSize };
				SBEncoding.base64UnicodeDecode(Request, tmpBufRef, tmpBufSizeRef);
				TmpBufSize = tmpBufSizeRef[0];
				SBUtils.setLength(tmpBufRef, TmpBufSize);
				TmpBuf = tmpBufRef[0];
			}
			
			result = ASN1_NOT_FINISHED;
			
			// Reset on each call so a nonce or certificate flag from an earlier request cannot
			// carry into this reply.
			FCertReq = false;
			FIncludeNonce = false;
			
			try
			{
				ASN = TElASN1ConstrainedTag.createInstance();
				try
				{
					try
					{
						// Loads one top-level element only; a return of -1 means the data ended
						// before that element was complete.
						ReqLen = ASN.loadFromBufferSingle(TmpBuf);
					}
					catch (Exception e)
					{
						// When the handler returns false the exception is dropped and -1 is
						// returned; otherwise it is rethrown.
						if (!SBUtils.defaultExceptionHandler(e))
						{
							return result;
						}
						throw e;
					}
					if (ReqLen == ASN1_NOT_FINISHED)
					{
						return result;
					}
					
					// Field is the outer request sequence and needs at least two children: an OID
					// and content for the Authenticode layout, or version and imprint for the
					// ordinary one.
					if (ASN.getCount() != 0)
					{
						Field = (TElASN1ConstrainedTag)ASN.getField(0);
						if ((Field != null) && Field.getIsConstrained() &&
							(Field.getCount() >= 2))
						{
							FIsAuthenticode = false;
							
							Param = (TElASN1SimpleTag)Field.getField(0);
							// Tag 6 is OBJECT IDENTIFIER; tag ids are compared on their low eight
							// bits.
							if ((Param != null) && !Param.getIsConstrained() &&
								((Param.getTagId() & 0xff) == 6) &&
								SBUtils.compareContent(Param.getContent(), TByteArrayConst.assign(SBTSPCommon.SB_TSP_OID_AUTHENTICODE_TIMESTAMP)))
							{
								FIsAuthenticode = true;
							}
							
							if (FIsAuthenticode)
							{
								// Path followed: element 1 must be a sequence whose first child is
								// the PKCS #7 data OID; its second child is entered, and that
								// child's first child must be an OCTET STRING (tag 4), whose
								// content is kept.
								Sequence = (TElASN1ConstrainedTag)Field.getField(1);
								if ((Sequence != null) && Sequence.getIsConstrained())
								{
									Param = (TElASN1SimpleTag)Sequence.getField(0);
									if ((Param != null) && !Param.getIsConstrained() &&
										((Param.getTagId() & 0xff) == 6) &&
										SBUtils.compareContent(Param.getContent(), TByteArrayConst.assign(SBTSPCommon.SB_TSP_OID_PKCS7_DATA)))
									{
										Sequence = (TElASN1ConstrainedTag)Sequence.getField(1);
										if (Sequence != null)
										{
											Param = (TElASN1SimpleTag)Sequence.getField(0);
											if ((Param != null) && !Param.getIsConstrained() &&
												((Param.getTagId() & 0xff) == 4))
											{
												FAuthenticodeBinary = Param.getContent();
												result = 0;
											}
										}
									}
								}
							}
							else
							{
								// Ordinary request: element 0 must be INTEGER (tag 2) with value
								// 1, the only version accepted.
								if ((Param != null) && !Param.getIsConstrained() &&
									((Param.getTagId() & 0xff) == 2) &&
									(SBASN1Tree.asn1ReadInteger(Param) == 1))
								{
									Sequence = (TElASN1ConstrainedTag)Field.getField(1);
									if ((Sequence != null) && Sequence.getIsConstrained())
									{
										// The whole imprint sequence is re-serialised with the
										// same two-pass sizing used for the TSA name, so
										// FMessageImprint keeps tag and length as well as content.
										sz = 0;

										byte[][] imprintRef = new byte[][] { FMessageImprint };
										SBUtils.setLength(imprintRef, sz);
										// first call reports the required buffer size
										int[] szRef = new int[] { sz };
										((TElASN1CustomTag)Sequence).saveToBuffer(imprintRef, szRef);
										sz = szRef[0];
										SBUtils.setLength(imprintRef, sz);
										szRef[0] = sz;
										((TElASN1CustomTag)Sequence).saveToBuffer(imprintRef, szRef);
										sz = szRef[0];
										SBUtils.setLength(imprintRef, sz);
										FMessageImprint = imprintRef[0];
										
										// The imprint's first child is the algorithm identifier
										// sequence, and its first child must be the hash OID.
										Sequence = (TElASN1ConstrainedTag)Sequence.getField(0);
										if ((Sequence != null) && Sequence.getIsConstrained())
										{
											Param = (TElASN1SimpleTag)Sequence.getField(0);
											if ((Param != null) && !Param.getIsConstrained() &&
												((Param.getTagId() & 0xff) == 6))
											{
												FTSPInfo.FHashAlgorithm = SBConstants.getHashAlgorithmByOID(Param.getContent());
												
												// If the lookup gives 32767 for this OID, the result
												// stays -1.
												if (FTSPInfo.FHashAlgorithm != 32767)
												{
													// Optional elements follow the imprint in a fixed
													// order: policy OID, nonce INTEGER, certificate
													// BOOLEAN. fld moves past each one found; for
													// example, with no policy but a nonce, index 2 is
													// the nonce and index 3 the boolean.
													fld = 2;
													// Emptied first so that a request without a policy
													// falls back to FDefaultPolicy in createTSTInfo.
													byte[][] reqPolicyRef = new byte[][] { FReqPolicy };
													SBUtils.setLength(reqPolicyRef, 0);
													FReqPolicy = reqPolicyRef[0];
													Param = (TElASN1SimpleTag)Field.getField(fld);
													if ((Param != null) && !Param.getIsConstrained() &&
														((Param.getTagId() & 0xff) == 6))
													{
														sz = 0;
														FReqPolicy = SBASN1.writePrimitive((byte)6, Param.getContent());
														fld++;
														Param = (TElASN1SimpleTag)Field.getField(fld);
													}
													
													if ((Param != null) && !Param.getIsConstrained() &&
														((Param.getTagId() & 0xff) == 2))
													{
														FTSPInfo.setNonce(Param.getContent());
														FIncludeNonce = true;
														fld++;
														Param = (TElASN1SimpleTag)Field.getField(fld);
													}
													FCertReq = false;
													if ((Param != null) && !Param.getIsConstrained() &&
														((Param.getTagId() & 0xff) == 1))
													{
														// Any non-zero BOOLEAN value (tag 1) counts as true.
														if (SBASN1Tree.asn1ReadInteger(Param) == 0)
														{
															FCertReq = false;
														}
														else
														{
															FCertReq = true;
														}
													}
													
													result = 0;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				finally
				{
					{
						// Frees the parsed tree on every path, including early returns.
						Object[] temp29 = new Object[] { ASN }; SBUtils.freeAndNil(temp29); ASN = (TElASN1ConstrainedTag)temp29[0];
					}
				}
			}
			catch (Exception e)
			{
				// Unlike the inner handler, this one rethrows when the handler returns true and
				// drops the exception otherwise, returning result as it stood.
				if (SBUtils.defaultExceptionHandler(e))
				{
					throw e;
				}
			}
		}
		finally
		{
			// Releases the decoded copy whether parsing succeeded, failed or threw.
			byte[][] tmpBufRef = new byte[][] { TmpBuf };
			SBUtils.releaseArray(tmpBufRef);
			TmpBuf = tmpBufRef[0];
		}
		
		
		return result;
	}

	/**
	 * Signs the state left by processRequest and writes the encoded reply to Reply[0], which is
	 * emptied on signing failure; returns true only when signing succeeded. ServerResult and
	 * FailureInfo are used only for ordinary requests.
	 */
	protected final boolean createReply(int ServerResult, int FailureInfo, byte[][] Reply)
	{
		final int ASN1_DEFAULT_ATTR_ERROR = 8196;
		
		TSBInteger sz = new TSBInteger();
		byte[] token = {};
		byte[] s = {};
		byte[] SigTime = {};
		byte[] Tmp = {};
		boolean result = false;
		TElByteArrayList l = null;
		int signResult = 0;
		
		try
		{
			result = false;
			FSigner.setCertStorage(getCertificates());
			
			if (!FIsAuthenticode)
			{
				// Certificates go into the token only when the request asked for them.
				FSigner.setIncludeCertificates(FCertReq);
				// When the stored hash algorithm is 32767, the signer is given 28929 instead.
				if (FTSPInfo.FHashAlgorithm == 32767)
				{
					FSigner.setHashAlgorithm(28929);
				}
				else
				{
					FSigner.setHashAlgorithm(FTSPInfo.FHashAlgorithm);
				}
				
				FSigner.setUseUndefSize(false);
				FSigner.setContentType(TByteArrayConst.assign(SBConstants.SB_OID_TSTINFO));
				// The attribute list is rebuilt from scratch with exactly two entries: content
				// type and signing time.
				FSigner.getAuthenticatedAttributes().clear();
				FSigner.getAuthenticatedAttributes().setCount(2);
				
				TElPKCS7Attributes authenticatedAttributes = FSigner.getAuthenticatedAttributes();
				authenticatedAttributes.setAttribute(0, SBConstants.SB_OID_CONTENT_TYPE.Data);
				// The content-type value is built by hand as tag 0x06, a one-byte length and the
				// OID bytes; a single length byte holds only lengths below 128.
				authenticatedAttributes.getValue(0).add(SBUtils.sbConcatArrays((byte)0x06, (byte)(SBUtils.constLength(SBConstants.SB_OID_TSTINFO) & 0xff), TByteArrayConst.assign(SBConstants.SB_OID_TSTINFO)));
				authenticatedAttributes.setAttribute(1, TByteArrayConst.assign(SBConstants.SB_OID_SIGNING_TIME));
				// Times from 1950 up to but not including 2050 use UTCTime (tag 23), others
				// GeneralizedTime (tag 24); for example a time in 2049 gives UTCTime, one in 2050
				// GeneralizedTime.
				if ((FTSPInfo.getTime().compareTo(new Date(2050 - 1900, 1 - 1, 1)) < 0) &&
					(FTSPInfo.getTime().compareTo(new Date(1950 - 1900, 1 - 1, 1)) >= 0))
				{
					Tmp = SBUtils.bytesOfString(SBUtils.dateTimeToUTCTime(FTSPInfo.getTime(), false));
					SigTime = SBASN1Tree.formatAttributeValue(23, Tmp);
				}
				else
				{
					Tmp = SBUtils.bytesOfString(SBUtils.dateTimeToGeneralizedTime(FTSPInfo.getTime()));
					SigTime = SBASN1Tree.formatAttributeValue(24, Tmp);
				}

				byte[][] tmpRef = new byte[][] { Tmp };
				SBUtils.releaseArray(tmpRef);
				Tmp = tmpRef[0];
				
				authenticatedAttributes.getValue(1).add(SigTime);
				s = createTSTInfo();
				byte[][] tokenRef = new byte[][] { token };
				SBUtils.setLength(tokenRef, 0);
				token = tokenRef[0];
				// sz is reset to zero so the first sign call only reports the needed size.
				TSBInteger.assign(0).fpcDeepCopy(sz);
				
				// first call with an empty buffer reports the required size
				if (FSigner.sign(s, token, sz, false) != ASN1_DEFAULT_ATTR_ERROR)
				{
					// Any probe result other than ASN1_DEFAULT_ATTR_ERROR means signing cannot go
					// on, so an empty reply is returned with false.
					SBUtils.setLength(Reply, 0);
				}
				else
				{
					SBUtils.setLength(tokenRef, TSBInteger.assign(sz));
					token = tokenRef[0];
					// The second call fills the buffer sized from sz; the token is then trimmed to
					// the length actually written.
					if (FSigner.sign(s, token, sz, false) != 0)
					{
						SBUtils.setLength(Reply, 0);
					}
					else
					{
						tokenRef[0] = token;
						SBUtils.setLength(tokenRef, TSBInteger.assign(sz));
						token = tokenRef[0];
						
						l = new TElByteArrayList();
						try
						{
							// Status part: INTEGER ServerResult and a BIT STRING of FailureInfo as
							// four big-endian bytes, e.g. FailureInfo 4 gives bytes 00 00 00 04.
							l.add(SBASN1.writeInteger(ServerResult, (byte)0x02));
							l.add(SBASN1.writeBitString(SBUtils.getByteArrayFromDWordBE(FailureInfo)));
							s = SBASN1.writeListSequence(l);
						}
						finally
						{
							{
								Object[] temp30 = new Object[] { l }; SBUtils.freeAndNil(temp30); l = (TElByteArrayList)temp30[0];
							}
						}
						
						// Outer reply sequence: the status part followed by the signed token.
						l = new TElByteArrayList();
						try
						{
							l.add(s);
							l.add(token);
							s = SBASN1.writeListSequence(l);
						}
						finally
						{
							{
								Object[] temp31 = new Object[] { l }; SBUtils.freeAndNil(temp31); l = (TElByteArrayList)temp31[0];
							}
						}
						
						Reply[0] = SBUtils.cloneArray(s);
						result = true;
					}
				}
			}
			else
			{
				// Certificates are always included here, while hash algorithm and content type are
				// left as the signer already has them.
				FSigner.setIncludeCertificates(true);
				FSigner.getAuthenticatedAttributes().clear();
				FSigner.getAuthenticatedAttributes().setCount(2);
				
				FSigner.getAuthenticatedAttributes().setAttribute(0, SBConstants.SB_OID_CONTENT_TYPE.Data);
				FSigner.getAuthenticatedAttributes().getValue(0).add(SBASN1.writeOID(TByteArrayConst.assign(SBConstants.SB_OID_PKCS7_DATA)));
				
				FSigner.getAuthenticatedAttributes().setAttribute(1, SBConstants.SB_OID_SIGNING_TIME.Data);
				// The signing time is always UTCTime in this branch, with no year-range check.
				FSigner.getAuthenticatedAttributes().getValue(1).add(SBASN1.writeUTCTime(SBUtils.dateTimeToUTCTime(FTSPInfo.getTime(), false)));
				TSBInteger.assign(0).fpcDeepCopy(sz);
				
				// The first call sizes Reply through sz and the second writes into the resized
				// buffer; only the second call's result decides success.
				signResult = FSigner.sign(FAuthenticodeBinary, Reply[0], sz, false);
				SBUtils.setLength(Reply, TSBInteger.assign(sz));
				signResult = FSigner.sign(FAuthenticodeBinary, Reply[0], sz, false);
				if (signResult != 0)
				{
					SBUtils.setLength(Reply, 0);
				}
				else
				{
					SBUtils.setLength(Reply, TSBInteger.assign(sz));
				}
				
				// A non-empty signature is replaced by its Base64 text followed by CRLF, stored as
				// bytes.
				if ((Reply[0] != null ? Reply[0].length : 0) > 0)
				{
					String encoded = "";
					{
						String[] encodedRef = new String[1];
						system.fpc_initialize_array_unicodestring(encodedRef, 0);
						encodedRef[0] = encoded;
						system.fpc_unicodestr_concat(encodedRef, SBEncoding.base64EncodeString(SBUtils.stringOfBytes(Reply[0]), true), "\r\n");
						encoded = encodedRef[0];
					}
					Reply[0] = SBUtils.bytesOfString(encoded);
				}
				
				result = signResult == 0;
			}
		}
		finally
		{
			// Releases the intermediate buffers on every exit path; l was already freed by the
			// inner finally blocks.
			byte[][] tokenHolder = new byte[][] { token };
			byte[][] sHolder = new byte[][] { s };
			byte[][] sigTimeHolder = new byte[][] { SigTime };
			SBUtils.releaseArrays(tokenHolder, sHolder, sigTimeHolder);
			token = tokenHolder[0];
			s = sHolder[0];
			SigTime = sigTimeHolder[0];
			l = null;
		}
		
		return result;
	}
	
	public final void setCertificates(TElCustomCertStorage Value)
	{
		// Stores the reference only; the storage stays owned by the caller.
		if (FCertificates != Value)
			FCertificates = Value;
	}
	
	public final void setDefaultPolicy(byte[] V)
	{
		// Stores a copy, so later changes to V do not reach the server; the value should be bare
		// OID content bytes, as createTSTInfo adds the tag itself.
		FDefaultPolicy = SBUtils.cloneArray(V);
	}

	/**
	 * Each constructor creates a fresh signer owned by this instance and freed in Destroy.
	 */
	public TElCustomTSPServer(TSBBaseObject Owner)
    {
        FSigner = new TElMessageSigner(null);
    	FDefaultPolicy = SBUtils.bytesOfString("");
    }
    
    public TElCustomTSPServer()
    {
    	super();
    	FSigner = new TElMessageSigner(null);
    	FDefaultPolicy = SBUtils.bytesOfString("");
    }
    
    @Override
    public void Destroy()
    {
    	{
    		// Frees the owned FTSPInfo and FSigner, releases the byte buffers and only drops
    		// FCertificates, which is not owned; the base class is torn down last.
    		Object[] temp33 = new Object[] { FTSPInfo }; SBUtils.freeAndNil(temp33); FTSPInfo = (TElServerTSPInfo)temp33[0];
        } 
        {
        	Object[] temp34 = new Object[] { FSigner }; SBUtils.freeAndNil(temp34); FSigner = (TElMessageSigner)temp34[0];
        } 
        
        byte[][] messageImprintRef = new byte[][] { FMessageImprint };
        byte[][] reqPolicyRef = new byte[][] { FReqPolicy };
        byte[][] defaultPolicyRef = new byte[][] { FDefaultPolicy };
        byte[][] authenticodeBinaryRef = new byte[][] { FAuthenticodeBinary };
        SBUtils.releaseArrays(messageImprintRef, reqPolicyRef, defaultPolicyRef, authenticodeBinaryRef);
        FMessageImprint = messageImprintRef[0];
        FReqPolicy = reqPolicyRef[0];
        FDefaultPolicy = defaultPolicyRef[0];
        FAuthenticodeBinary = authenticodeBinaryRef[0];
        FCertificates = null; 
        
        super.Destroy();
    }
    
    /**
     * Returns the live object, so changes made through it affect the next reply.
     */
    public TElServerTSPInfo getTSPInfo()
    {
		TElServerTSPInfo result = null;
		result = FTSPInfo;
		return result;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getDefaultPolicy()
    {
		byte[] result = {};
		result = FDefaultPolicy;
		return result;
    }

    /**
     * Reflects the last request parsed, not a setting.
     */
    public boolean getIsAuthenticode()
    {
		boolean result = false;
		result = FIsAuthenticode;
		return result;
    }

    public TElCustomCertStorage getCertificates()
    {
		TElCustomCertStorage result = null;
		result = FCertificates;
		return result;
    }
    
    /**
     * Builds a plain TElCustomTSPServer whatever class c is given.
     */
    public static TElCustomTSPServer create__fpcvirtualclassmethod__(Class<? extends TElCustomTSPServer> c)
    {
        return new TElCustomTSPServer();
    }

    // dispatches to create__fpcvirtualclassmethod__ of the given class by name
    public static TElCustomTSPServer create(Class<? extends TElCustomTSPServer> c)
    {
        VirtualCreateProcVar pv = new VirtualCreateProcVar();
        new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] { Class.class }).fpcDeepCopy(pv);
        return pv.invoke();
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

        /**
         * Calls the bound method with no arguments and casts its result to TElCustomTSPServer.
         */
        public final TElCustomTSPServer invoke()
        {
            return (TElCustomTSPServer)invokeObjectFunc(new Object[0]);
        }
    }
}
