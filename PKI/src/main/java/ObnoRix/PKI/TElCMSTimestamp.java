/*
 * Wraps a CMS timestamp token. It parses the encoded signed data into certificate, CRL and OCSP
 * stores, a list of signature wrappers and a parsed token info. It checks that the token's message
 * imprint matches a digest of the object it timestamps, and it re-encodes the token after edits.
 * Loading runs through the data constructor. Getters expose the stores for changes, and updateCMS
 * writes them back into a fresh parse of FCMS, so FCMS must hold a parseable token before
 * updateCMS is called. validate chooses what to hash from the runtime kind of the subject: a
 * signature, another timestamp or a signed message.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBPKCS7Utils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1CustomTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponseStorage;
import ObnoRix.Base.TElPKCS7Message;
import ObnoRix.Base.TElTSPInfo;
import ObnoRix.Base.TSBPKCS7ContentType;

import org.freepascal.rtl.TObject;

public class TElCMSTimestamp extends TObject
{
	/**
	 * Encoded token bytes: the input given to the data constructor, or the output of the last
	 * updateCMS.
	 */
	protected byte[] FCMS;
	
	/**
	 * Encapsulated content of the signed data. When another timestamp has this one as its subject,
	 * validate hashes these bytes.
	 */
	protected byte[] FTSTInfo;
	
	/**
	 * Object this token timestamps. validate handles a TElCMSSignature, a TElCMSTimestamp or a
	 * TElSignedCMSMessage here.
	 */
	protected TObject FSubject;
	
	protected TElCustomCertStorage FCertificates;
	
	protected TElMemoryCRLStorage FCRLs;
	
	protected TElOCSPResponseStorage FOCSPResponses;
	
	/**
	 * TElCMSSignature wrappers, one per signer, in signer order. This object owns them and
	 * clearSignatures frees them.
	 */
	protected ArrayList FSignatures;
	
	protected TElClientTSPInfo FInfo;
	
	protected TSBCMSTimestampType FTimestampType;
	
	/**
	 * Read by validate only when the subject is a signed message. When set, validate first looks
	 * up that message's cached content hash before hashing the content.
	 */
	protected boolean FUseCachedDigests;
	
	protected boolean FNew;
	
	/**
	 * False after load, true after a successful updateCMS.
	 */
	protected boolean FUpdated;
	
	/**
	 * Set by validate: empty for a direct match or a failure, or a legacy label when one of the
	 * alternative imprints matched.
	 */
	protected String FDigestCalcType;
	
	protected final void beforeSave()
	{
		
	}
	
	/**
	 * Returns a copy, so callers cannot change FCMS through the result.
	 */
	protected final byte[] save() 
	{
		byte[]  result = new byte[0];
		result = SBUtils.cloneArray(FCMS);
		return result;
	}
	
	/**
	 * Parses a timestamp token into the stores, the signature list, FTSTInfo and FInfo. It throws
	 * EElCMSError 9230 when neither the direct parse nor the fallback parse succeeds. Existing
	 * store contents are cleared first, but new signatures are appended to FSignatures.
	 */
	@SuppressWarnings("unused")
	protected final void load(byte[] Value) 
	{
		byte[]  Val = new byte[0];
		TElPKCS7Message Msg = null;
		int R = 0;
		int Sz = 0;
		int I1 = 0;
		TElCMSSignature Sig = null;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		Val = SBUtils.emptyArray();
		Msg = new TElPKCS7Message();
		try
		{
			// Configures the message to expect an outer ContentInfo wrapping signed data before
			// parsing.
			Msg.setNoOuterContentInfo(false);
			Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			R = Msg.loadFromBuffer(Value);
			// Zero means the input parsed directly, so the whole input becomes Val for the token
			// info parse.
			if (R == 0)
				Val = SBUtils.cloneArray(Value, 0, Value != null ? Value.length : 0);
			else
			{
				// Fallback: if the input is a single SEQUENCE holding exactly two SEQUENCEs, the
				// second one is re-encoded and parsed as the token.
				Tag = TElASN1ConstrainedTag.createInstance();
				try
				{
					// 48 = constructed SEQUENCE
					if (Tag.loadFromBuffer(Value) && Tag.getCount() == 1 && Tag.getField(0).checkType((byte)48, true))
					{
						Seq = (TElASN1ConstrainedTag)Tag.getField(0);
						if (Seq.getCount() == 2 && Seq.getField(0).checkType((byte)48, true) && Seq.getField(1).checkType((byte)48, true))
						{
							Sz = 0;
							byte[][] ValRef = new byte[][] { Val };
							int[] SzRef = new int[] { Sz };
							((TElASN1CustomTag)Seq.getField(1)).saveToBuffer(ValRef, 0, SzRef);
							SBUtils.setLength(ValRef, SzRef[0]);
							((TElASN1CustomTag)Seq.getField(1)).saveToBuffer(ValRef, 0, SzRef);
							SBUtils.setLength(ValRef, SzRef[0]);
							Val = ValRef[0];
							Sz = SzRef[0];
							R = Msg.loadFromBuffer(Val);
						}
					}
				}
				finally
				{
					Object[] TempObj = new Object[] { Tag };
					SBUtils.freeAndNil(TempObj);
					Tag = (TElASN1ConstrainedTag)TempObj[0];
				}
				// R is still the first nonzero code when the fallback shape did not match, so that
				// code is reported.
				if (R != 0)
					throw new EElCMSError(9230, R, "Invalid TSP CMS (error %d)", R);
				
			}
			// Each store is emptied before export so it holds only what this token carries.
			FCertificates.clear();
			((TElCustomCertStorage)Msg.getSignedData().getCertificates()).exportTo(FCertificates);
			FCRLs.clear();
			((TElCustomCRLStorage)Msg.getSignedData().getCRLs()).exportTo(FCRLs);
			FOCSPResponses.clear();
			Msg.getSignedData().getOCSPs().exportTo(FOCSPResponses);
			for (I1 = 0; I1 <= Msg.getSignedData().getSignerCount() - 1; I1++)
			{
				// Each wrapper receives this timestamp and the signer at the same index, which
				// keeps FSignatures aligned with the signer list that updateCMS later relies on.
				Sig = new TElCMSSignature(this, Msg.getSignedData().getSigner(I1));
				FSignatures.add(Sig);
			}
			FTSTInfo = Msg.getSignedData().getContent();
			// Val is the full input on the direct path, or the extracted inner encoding on the
			// fallback path.
			readTSTInfo(Val, false);
			FUpdated = false;
		}
		finally
		{
			Object[] TempObj = new Object[] { Msg };
			SBUtils.freeAndNil(TempObj);
			Msg = (TElPKCS7Message)TempObj[0];
			byte[][] ValRef = new byte[][] { Val };
			SBUtils.releaseArray(ValRef);
			Val = ValRef[0];
		}
	}
	
	/**
	 * Frees every signature wrapper and then empties the list. An empty list skips the loop
	 * because stopVar0 is -1.
	 */
	protected final void clearSignatures()
	{
		int I;
		{
			I = 0;
			int stopVar0 = FSignatures.getCount() - 1;
			if (stopVar0 >= I)
			{
				// Starts at -1 so the first increment visits index 0; the loop ends after index
				// Count - 1.
				I--;
				do
				{
					I++;
					((TElCMSSignature)FSignatures.getItem(I)).Free();
				}
				while (!(stopVar0 == I));
			}
		}
		((java.util.ArrayList)FSignatures).clear();
	}
	
	/**
	 * Parses the token info from a full CMS encoding into FInfo. Any nonzero code from parseCMS
	 * becomes EElCMSError 9230 carrying that code.
	 */
	@SuppressWarnings("unused")
	protected final void readTSTInfo(byte[] Value, boolean NoOuterContentInfo) 
	{
		int R = 0;
		R = FInfo.parseCMS(Value, NoOuterContentInfo);
		if (R == 0)
			return;
		
		throw new EElCMSError(9230, R, "Invalid TSP CMS (error %d)", R);
	}
	
	protected final byte[] writeTSTInfo() 
	{
		byte[]  result = new byte[0];
		return result;
	}
	
	/**
	 * Hashes a whole byte array with the algorithm named by the OID bytes. A null array is hashed
	 * as zero bytes, and the hash object is freed even if hashing throws.
	 */
	@SuppressWarnings("unused")
	protected final byte[] calculateDigest(byte[] AlgID, byte[] Data) 
	{
		byte[]  result = new byte[0];
		TElHashFunction HashFunc = null;
		HashFunc = new TElHashFunction(AlgID, null);
		try
		{
			HashFunc.update(Data, 0, Data != null ? Data.length : 0);
			result = HashFunc.finish();
		}
		finally
		{
			Object[] TempObj = new Object[] { HashFunc };
			SBUtils.freeAndNil(TempObj);
			HashFunc = (TElHashFunction)TempObj[0];
		}
		
		return result;
	}
	
	/**
	 * Hashes streamed content in 64 KiB chunks read at increasing offsets, up to Data.getSize().
	 */
	@SuppressWarnings("unused")
	protected final byte[] calculateDigest(byte[] AlgID, TElCMSContent Data) 
	{
		byte[]  result = new byte[0];
		byte[]  Buf = new byte[0];
		long Offset = 0L;
		int Read = 0;
		TElHashFunction HashFunc = null;
		byte[][] BufRef = new byte[][] { Buf };
		SBUtils.setLength(BufRef, 65536);
		Buf = BufRef[0];
		HashFunc = new TElHashFunction(AlgID, null);
		try
		{
			Offset = 0L;
			do
			{
				// The size check comes before each read. For a size of 100000, reads of 65536 and
				// 34464 bring Offset to 100000, and the next pass returns the digest.
				if (Data.getSize() <= Offset)
				{
					result = HashFunc.finish();
					return result;
				}
				Read = Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset);
				HashFunc.update(Buf, 0, Read);
				Offset += (long)Read;
			} while(Read != 0);
			// Reached only when a read returns 0 before Offset reaches the size, that is, content
			// shorter than it reports.
			throw new EElCMSError(9281, "Unexpected end of data");
		}
		finally
		{
			Object[] TempObj = new Object[] { HashFunc };
			SBUtils.freeAndNil(TempObj);
			HashFunc = (TElHashFunction)TempObj[0];
			BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
	}
	
	/**
	 * Feeds content into a hash owned by the caller without finishing it. Stored raw content is
	 * hashed in one call unless ContentOnly is set or no raw bytes exist; otherwise the content is
	 * streamed in chunks.
	 */
	@SuppressWarnings("unused")
	protected final void addToDigest(TElHashFunction HashFunc, TElCMSContent Data, boolean ContentOnly) 
	{
		byte[]  Buf = new byte[0];
		byte[]  TmpBuf = new byte[0];
		long Offset = 0L;
		int Read = 0;
		TmpBuf = Data.getRawContent();
		if ((TmpBuf != null ? TmpBuf.length : 0) <= 0 || ContentOnly)
		{
			try
			{
				byte[][] BufRef = new byte[][] { Buf };
				SBUtils.setLength(BufRef, 65536);
				Buf = BufRef[0];
				Offset = 0L;
				while(Data.getSize() > Offset)
				{
					Read = Data.read(Buf, 0, Buf != null ? Buf.length : 0, Offset);
					HashFunc.update(Buf, 0, Read);
					Offset += (long)Read;
					// A zero-length read before the reported size raises 9281 instead of looping
					// forever at the same offset.
					if (Read == 0)
						throw new EElCMSError(9281, "Unexpected end of data");
					
				}
			}
			finally
			{
				byte[][] BufRef = new byte[][] { Buf };
				SBUtils.releaseArray(BufRef);
				Buf = BufRef[0];
			}
		}
		else
			HashFunc.update(TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
		
	}
	
	public final int getSignatureCount()
	{
		int result = 0;
		result = FSignatures.getCount();
		return result;
	}
	
	public final TElCMSSignature getSignature(int Index)
	{
		TElCMSSignature  result = null;
		result = (TElCMSSignature)FSignatures.getItem(Index);
		return result;
	}
	
	/**
	 * Creates an empty timestamp for the given subject: no encoding, empty stores and no
	 * signatures.
	 */
	@SuppressWarnings("unused")
	public TElCMSTimestamp(TObject Subject) 
	{
		FCMS = SBUtils.emptyArray();
		
		FSubject = Subject;
		FCertificates = new TElMemoryCertStorage(null);
		FCRLs = new TElMemoryCRLStorage();
		FOCSPResponses = new TElOCSPResponseStorage();
		FSignatures = new ArrayList();
		FInfo = new TElClientTSPInfo();
		FTimestampType = TSBCMSTimestampType.cvtGeneric;
		FUseCachedDigests = false;
		FNew = false;
		FUpdated = false;
	}
	
	/**
	 * Builds a timestamp from an encoded token. A parse failure propagates from load.
	 */
	@SuppressWarnings("unused")
	public TElCMSTimestamp(TObject Subject, byte[] Data) 
	{
		// The stores, list and info object must exist before load, which fills them.
		FCertificates = new TElMemoryCertStorage(null);
		FCRLs = new TElMemoryCRLStorage();
		FOCSPResponses = new TElOCSPResponseStorage();
		FSignatures = new ArrayList();
		FInfo = new TElClientTSPInfo();
		
		load(Data);
		// FCMS is set only after load succeeds.
		FCMS = SBUtils.cloneArray(Data);
		FSubject = Subject;
		FTimestampType = TSBCMSTimestampType.cvtGeneric;
		FUseCachedDigests = false;
		FNew = false;
		FUpdated = false;
	}
	
	/**
	 * Frees the signatures before their list, then frees the info object and the stores, and
	 * releases the byte arrays.
	 */
	@SuppressWarnings("unused")
	public void Destroy() 
	{
		clearSignatures();
		Object[] TempObj = new Object[] { FInfo };
		SBUtils.freeAndNil(TempObj);
		FInfo = (TElClientTSPInfo)TempObj[0];
		TempObj = new Object[] { FSignatures };
		SBUtils.freeAndNil(TempObj);
		FSignatures = (ArrayList)TempObj[0];
		TempObj = new Object[] { FCertificates };
		SBUtils.freeAndNil(TempObj);
		FCertificates = (TElCustomCertStorage)TempObj[0];
		TempObj = new Object[] { FCRLs };
		SBUtils.freeAndNil(TempObj);
		FCRLs = (TElMemoryCRLStorage)TempObj[0];
		TempObj = new Object[] { FOCSPResponses };
		SBUtils.freeAndNil(TempObj);
		FOCSPResponses = (TElOCSPResponseStorage)TempObj[0];
		byte[][] CMSRef = new byte[][] { FCMS };
		byte[][] TSTInfoRef = new byte[][] { FTSTInfo };
		SBUtils.releaseArrays(CMSRef, TSTInfoRef);
		FCMS = CMSRef[0];
		FTSTInfo = TSTInfoRef[0];
		FSubject = null;
		FCertificates = null;
		super.Destroy();
	}
	
	/**
	 * Returns true when the token's message imprint matches a digest computed from the subject. It
	 * throws EElCMSError 9231 when the imprint is not a SEQUENCE of an AlgorithmIdentifier and an
	 * OCTET STRING, and 9251 when no enclosing signed message is found.
	 */
	@SuppressWarnings("unused")
	public final boolean validate() 
	{
		byte[]  Buf = new byte[0];
		byte[]  AlgID = new byte[0];
		byte[]  Params = new byte[0];
		byte[]  MsgDigest = new byte[0];
		byte[]  ActualDigest = new byte[0];
		byte[]  BuggyImprint = new byte[0];
		byte[]  AnotherBuggyImprint = new byte[0];
		byte[]  ATSHashIndex = new byte[0];
		boolean result = false;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		int I = 0;
		int Index = 0;
		TObject Obj = null;
		try
		{
			result = false;
			BuggyImprint = SBUtils.emptyArray();
			// The imprint is parsed from a copy of FInfo's encoded MessageImprint.
			Buf = SBUtils.cloneArray(FInfo.getMessageImprint());
			Tag = TElASN1ConstrainedTag.createInstance();
			try
			{
				if (!Tag.loadFromBuffer(Buf))
					throw new EElCMSError(9231, "Invalid message imprint");
				
				// 48 = constructed SEQUENCE, 4 = OCTET STRING
				if (!(Tag.getCount() == 1 && Tag.getField(0).checkType((byte)48, true)))
					throw new EElCMSError(9231, "Invalid message imprint");
				
				Seq = (TElASN1ConstrainedTag)Tag.getField(0);
				// The digest must be a primitive OCTET STRING (tag 4), whereas the algorithm
				// identifier is a constructed SEQUENCE.
				if (!(Seq.getCount() == 2 && Seq.getField(0).checkType((byte)48, true) && Seq.getField(1).checkType((byte)4, false)))
					throw new EElCMSError(9231, "Invalid message imprint");
				
				byte[][] AlgIDRef = new byte[][] { AlgID };
				byte[][] ParamsRef = new byte[][] { Params };
				// Yields the algorithm OID used for every digest below; its parameters are read
				// but not used.
				int AlgRes = SBPKCS7Utils.processAlgorithmIdentifier((TElASN1CustomTag)Seq.getField(0), AlgIDRef, ParamsRef, false);
				AlgID = AlgIDRef[0];
				Params = ParamsRef[0];
				if (AlgRes != 0)
					throw new EElCMSError(9231, "Invalid message imprint");
				
				MsgDigest = ((TElASN1SimpleTag)Seq.getField(1)).getContent();
				// For a signature subject, what gets hashed depends on the ordinal of this
				// timestamp's type.
				if (FSubject instanceof TElCMSSignature)
				{
					switch (getTimestampType().fpcOrdinal())
					{
						// Ordinal 0 hashes the subject signer's encrypted digest, that is, its
						// signature value.
						case 0 :
							ActualDigest = calculateDigest(AlgID, ((TElCMSSignature)FSubject).FPKCS7Signer.getEncryptedDigest());
							break;
						// Ordinal 6 hashes the content of the nearest enclosing signed message.
						case 6 :
							Obj = FSubject;
							// Walks up through nested signatures to the enclosing signed message.
							// It reaches null if the chain ends without one or meets anything
							// else, and that raises the error below.
							while (!(Obj instanceof TElSignedCMSMessage) && (Obj != null))
							{
								if (Obj instanceof TElCMSSignature)
									Obj = ((TElCMSSignature)Obj).FSubject;
								else
									Obj = null;
								
							}
							if (Obj == null)
								throw new EElCMSError(9251, "No signed data found");
							
							ActualDigest = calculateDigest(AlgID, ((TElSignedCMSMessage)Obj).FContent);
							break;
						default:
							// Other ordinals locate this object among the subject's validation
							// timestamps. Index stays -1 if it is not found.
							Index = -1;
							{
								I = 0;
								int stopVar1 = ((TElCMSSignature)FSubject).getValidationTimestampCount() - 1;
								if (stopVar1 >= I)
								{
									I--;
									do
									{
										I++;
										if (((TElCMSSignature)FSubject).getValidationTimestamp(I) == this)
										{
											Index = I;
											break;
										}
										
									}
									while (!(stopVar1 == I));
								}
							}
							// Only for ordinal 5 with a found index and at least one signature:
							// take the first value of the first ATS hash index attribute (either
							// OID) on that timestamp's first signature.
							if (getTimestampType().fpcOrdinal() == 5 && Index >= 0)
							{
								if (((TElCMSSignature)FSubject).getValidationTimestamp(Index).getSignatureCount() > 0)
								{
									{
										I = 0;
										int stopVar2 = ((TElCMSSignature)FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getCount() - 1;
										if (stopVar2 >= I)
										{
											I--;
											do
											{
												I++;
												if (SBUtils.compareContent(((TElCMSSignature)FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEX)) || SBUtils.compareContent(((TElCMSSignature)FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getAttribute(I), TByteArrayConst.assign(SBConstants.SB_OID_ATSHASHINDEXV2)))
												{
													ATSHashIndex = SBUtils.cloneArray(((TElCMSSignature)FSubject).getValidationTimestamp(Index).getSignature(0).FCustomUnsignedAttributes.getValue(I).getItem(0));
													break;
												}
												
											}
											while (!(stopVar2 == I));
										}
									}
								}
							}
							byte[][] BuggyImprintRef = new byte[][] { BuggyImprint };
							byte[][] AnotherBuggyImprintRef = new byte[][] { AnotherBuggyImprint };
							byte[][] ATSHashIndexRef = new byte[][] { ATSHashIndex };
							// The signature computes the expected imprint for this type,
							// algorithm, index and token time. It can also fill BuggyImprint and
							// AnotherBuggyImprint, which the checks below try when the main digest
							// does not match.
							ActualDigest = ((TElCMSSignature)FSubject).calculateValidationTimestampImprint(getTimestampType(), SBConstants.getAlgorithmByOID(AlgID, false), Index, ((TElCMSSignature)FSubject).FLiberalMode, BuggyImprintRef, AnotherBuggyImprintRef, ((TElTSPInfo)getInfo()).getTime(), ATSHashIndexRef);
							BuggyImprint = BuggyImprintRef[0];
							AnotherBuggyImprint = AnotherBuggyImprintRef[0];
							ATSHashIndex = ATSHashIndexRef[0];
							break;
					}
				}			
				else
					if (FSubject instanceof TElCMSTimestamp)
						ActualDigest = calculateDigest(AlgID, ((TElCMSTimestamp)FSubject).FTSTInfo);
					else
						if (FSubject instanceof TElSignedCMSMessage)
						{
							// With caching off, the digest is forced empty so it is recomputed
							// below. With caching on, an empty cache entry also leads to
							// recomputation.
							if (!FUseCachedDigests)
							{
								byte[][] ActualDigestRef = new byte[][] { ActualDigest };
								SBUtils.setLength(ActualDigestRef, 0);
								ActualDigest = ActualDigestRef[0];
							}
							else
								ActualDigest = ((TElSignedCMSMessage)FSubject).FContentHash.getHash(SBConstants.getAlgorithmByOID(AlgID, false));
							
							if ((ActualDigest != null ? ActualDigest.length : 0) == 0)
							{
								ActualDigest = calculateDigest(AlgID, ((TElSignedCMSMessage)FSubject).FContent);
								// The computed hash is stored in the message's cache whenever it
								// is non-empty, whether or not caching was enabled.
								if ((ActualDigest != null ? ActualDigest.length : 0) > 0)
									((TElSignedCMSMessage)FSubject).FContentHash.setHash(SBConstants.getAlgorithmByOID(AlgID, false), ActualDigest);
								
							}
						}
				
				// Reset on every call, so a label from an earlier validation never carries over.
				FDigestCalcType = "";
				// Lengths are compared first, so a digest that is shorter but shares a prefix does
				// not match.
				if ((MsgDigest != null ? MsgDigest.length : 0) != (ActualDigest != null ? ActualDigest.length : 0) || !SBUtils.compareContent(MsgDigest, ActualDigest))
					result = false;
				else
					result = true;
				
				// Tried only after the main comparison fails; a match sets the T1 label.
				if (!result && (BuggyImprint != null ? BuggyImprint.length : 0) > 0)
				{
					if ((MsgDigest != null ? MsgDigest.length : 0) != (BuggyImprint != null ? BuggyImprint.length : 0) || !SBUtils.compareContent(MsgDigest, BuggyImprint))
						result = false;
					else
						result = true;
					
					if (result)
						FDigestCalcType = "Legacy (RFC5126, P6), T1";
					
				}
				
				// Tried last, after both earlier comparisons fail; a match sets the T2 label.
				if (!result && (AnotherBuggyImprint != null ? AnotherBuggyImprint.length : 0) > 0)
				{
					if ((MsgDigest != null ? MsgDigest.length : 0) != (AnotherBuggyImprint != null ? AnotherBuggyImprint.length : 0) || !SBUtils.compareContent(MsgDigest, AnotherBuggyImprint))
						result = false;
					else
						result = true;
					
					if (result)
						FDigestCalcType = "Legacy (RFC5126, P6), T2";
					
				}
				
			}
			finally
			{
				Object[] TempObj = new Object[] { Tag };
				SBUtils.freeAndNil(TempObj);
				Tag = (TElASN1ConstrainedTag)TempObj[0];
			}
		}
		finally
		{
			byte[][] AlgIDRef = new byte[][] { AlgID };
			byte[][] ParamsRef = new byte[][] { Params };
			byte[][] MsgDigestRef = new byte[][] { MsgDigest };
			byte[][] ActualDigestRef = new byte[][] { ActualDigest };
			byte[][] BuggyImprintRef = new byte[][] { BuggyImprint };
			byte[][] AnotherBuggyImprintRef = new byte[][] { AnotherBuggyImprint };
			byte[][] ATSHashIndexRef = new byte[][] { ATSHashIndex };
			SBUtils.releaseArrays(AlgIDRef, ParamsRef, MsgDigestRef, ActualDigestRef, BuggyImprintRef, AnotherBuggyImprintRef, ATSHashIndexRef);
			AlgID = AlgIDRef[0];
			Params = ParamsRef[0];
			MsgDigest = MsgDigestRef[0];
			ActualDigest = ActualDigestRef[0];
			BuggyImprint = BuggyImprintRef[0];
			AnotherBuggyImprint = AnotherBuggyImprintRef[0];
			ATSHashIndex = ATSHashIndexRef[0];
			byte[][] BufRef = new byte[][] { Buf };
			SBUtils.releaseArray(BufRef);
			Buf = BufRef[0];
		}
		return result;
	}
	
	/**
	 * Rebuilds FCMS from a fresh parse of itself, using the current stores and signature wrappers,
	 * with the same direct and fallback parsing as load. After the fallback path, the saved bytes
	 * are the re-encoded inner message without the outer two-element sequence.
	 */
	@SuppressWarnings("unused")
	public final void updateCMS() 
	{
		byte[]  Val = new byte[0];
		byte[]  Value = new byte[0];
		TElPKCS7Message Msg = null;
		int R = 0;
		int Sz = 0;
		int I1 = 0;
		TElCMSSignature Sig = null;
		TElASN1ConstrainedTag Tag = null;
		TElASN1ConstrainedTag Seq = null;
		// Parses a copy, so FCMS is replaced only once saving succeeds.
		Value = SBUtils.cloneArray(FCMS);
		Msg = new TElPKCS7Message();
		try
		{
			Msg.setNoOuterContentInfo(false);
			Msg.setContentType(TSBPKCS7ContentType.ctSignedData);
			R = Msg.loadFromBuffer(Value);
			if (R != 0)
			{
				Tag = TElASN1ConstrainedTag.createInstance();
				try
				{
					// 48 = constructed SEQUENCE
					if (Tag.loadFromBuffer(Value) && Tag.getCount() == 1 && Tag.getField(0).checkType((byte)48, true))
					{
						Seq = (TElASN1ConstrainedTag)Tag.getField(0);
						if (Seq.getCount() == 2 && Seq.getField(0).checkType((byte)48, true) && Seq.getField(1).checkType((byte)48, true))
						{
							Sz = 0;
							byte[][] ValRef = new byte[][] { Val };
							int[] SzRef = new int[] { Sz };
							((TElASN1CustomTag)Seq.getField(1)).saveToBuffer(ValRef, 0, SzRef);
							SBUtils.setLength(ValRef, SzRef[0]);
							((TElASN1CustomTag)Seq.getField(1)).saveToBuffer(ValRef, 0, SzRef);
							SBUtils.setLength(ValRef, SzRef[0]);
							Val = ValRef[0];
							Sz = SzRef[0];
							R = Msg.loadFromBuffer(Val);
						}
					}
				}
				finally
				{
					Object[] TempObj = new Object[] { Tag };
					SBUtils.freeAndNil(TempObj);
					Tag = (TElASN1ConstrainedTag)TempObj[0];
				}
				if (R != 0)
					throw new EElCMSError(9230, R, "Invalid TSP CMS (error %d)", R);
				
			}
			// Signers are matched to wrappers by index, so the counts must agree, otherwise 9285
			// is thrown.
			if (FSignatures.getCount() != Msg.getSignedData().getSignerCount())
				throw new EElCMSError(9285, "Inconsistent timestamp state");
			
			((TElCustomCertStorage)Msg.getSignedData().getCertificates()).clear();
			// Certificates, CRLs and OCSP responses in the parsed message are cleared and refilled
			// from this object's stores, so edits made through the getters take effect.
			Msg.getSignedData().getCRLs().clear();
			Msg.getSignedData().getOCSPs().clear();
			FCertificates.exportTo(Msg.getSignedData().getCertificates());
			((TElCustomCRLStorage)FCRLs).exportTo(Msg.getSignedData().getCRLs());
			FOCSPResponses.exportTo(Msg.getSignedData().getOCSPs());
			// beforeSave prepares each wrapper before its signer is copied into the message at the
			// same index.
			for (I1 = 0; I1 <= Msg.getSignedData().getSignerCount() - 1; I1++)
			{
				Sig = (TElCMSSignature)FSignatures.getItem(I1);
				Sig.beforeSave();
				// Both attribute lists are emptied before assign copies the wrapper's signer in.
				Msg.getSignedData().getSigner(I1).getAuthenticatedAttributes().setCount(0);
				Msg.getSignedData().getSigner(I1).getUnauthenticatedAttributes().setCount(0);
				Msg.getSignedData().getSigner(I1).assign(Sig.FPKCS7Signer);
			}
			// Value is released before saving so the size query starts from an empty buffer; the
			// first call reports the length and the second call writes.
			Sz = 0;
			byte[][] ValueRef = new byte[][] { Value };
			int[] SzRef = new int[] { Sz };
			SBUtils.releaseArray(ValueRef);
			Msg.saveToBuffer(ValueRef, SzRef);
			SBUtils.setLength(ValueRef, SzRef[0]);
			boolean Saved = Msg.saveToBuffer(ValueRef, SzRef);
			Value = ValueRef[0];
			Sz = SzRef[0];
			// Only the second save's result is checked; false raises 9286.
			if (!Saved)
				throw new EElCMSError(9286, "Internal error");
			
			// Trims the buffer to the size the second save reported.
			SBUtils.setLength(ValueRef, Sz);
			Value = ValueRef[0];
			FCMS = SBUtils.cloneArray(Value);
			FUpdated = true;
		}
		finally
		{
			Object[] TempObj = new Object[] { Msg };
			SBUtils.freeAndNil(TempObj);
			Msg = (TElPKCS7Message)TempObj[0];
			byte[][] ValRef = new byte[][] { Val };
			byte[][] ValueRef = new byte[][] { Value };
			SBUtils.releaseArrays(ValRef, ValueRef);
			Val = ValRef[0];
			Value = ValueRef[0];
		}
	}
	
	public TElCustomCertStorage getCertificates()
	{
		TElCustomCertStorage  result = null;
		result = FCertificates;
		return result;
	}
	
	public TElMemoryCRLStorage getCRLs()
	{
		TElMemoryCRLStorage  result = null;
		result = FCRLs;
		return result;
	}
	
	public TElOCSPResponseStorage getOCSPResponses()
	{
		TElOCSPResponseStorage  result = null;
		result = FOCSPResponses;
		return result;
	}
	
	public TElClientTSPInfo getInfo()
	{
		TElClientTSPInfo  result = null;
		result = FInfo;
		return result;
	}
	
	public TSBCMSTimestampType getTimestampType()
	{
		TSBCMSTimestampType  result = TSBCMSTimestampType.cvtGeneric;
		result = FTimestampType;
		return result;
	}
	
	public boolean getUseCachedDigests()
	{
		boolean result = false;
		result = FUseCachedDigests;
		return result;
	}
	
	public void setUseCachedDigests(boolean value)
	{
		FUseCachedDigests = value;
	}
	
	public String getDigestCalcType()
	{
		String  result = "";
		result = FDigestCalcType;
		return result;
	}
	
	/**
	 * Returns the stored array itself, unlike save, which returns a copy.
	 */
	public byte[] getCMS()
	{
		byte[]  result = new byte[0];
		result = FCMS;
		return result;
	}
	
	/**
	 * Leaves every field at its Java default, so the stores, list and info object are null.
	 */
	public TElCMSTimestamp()
	{
		
	}
}
