/*
 * Holds the settings for producing a PKCS7 signature and converts them to and from a
 * TElRelativeDistinguishedName. The settings cover which certificates, CRLs, revocation data and
 * chains to include, which standard signed attributes to insert, and the signing time and content
 * type. They also cover timestamp options, custom signed and unsigned attribute collections, and
 * free-form custom options. saveToRDN writes each setting as an OID-keyed entry through the static
 * add helpers, and loadFromRDN walks the entries and assigns each field whose OID matches. The
 * three owned collections are created at construction and released by Destroy.
 */
package ObnoRix.Base;

public class TElDCPKCS7SignParameters extends TSBBaseObject
{
	public TElDCPKCS7SignParameters()
	{
		super();
		// The custom options collection is already created by its field initializer, which Java
		// runs after super() and before this body, so all three collections exist before any save
		// or load.
		FCustomSignedAttributes = new TElPKCS7Attributes();
		FCustomUnsignedAttributes = new TElPKCS7Attributes();
		FContentType = SBUtils.emptyArray();
		FSgnDataVersion = 0;
		// An empty date means no custom signing time; saveToRDN tests it with isEmptyDateTime and
		// then leaves the signing-time entry out.
		FSigningTime = SBUtils.emptyDateTime();
		FTimestamp = false;
		FTimestampServiceID = SBUtils.emptyArray();
		// The timestamp hash algorithm is kept as a numeric identifier; saveToRDN maps it to an
		// OID with getOIDByHashAlgorithm and loadFromRDN maps it back with getHashAlgorithmByOID.
		FTimestampHashAlgorithm = 28929;
		FIncludeCertsToSgnData = true;
		FIncludeCRLsToSgnData = false;
		FIncludeRevInfoToAttributes = false;
		FIncludeCertChain = true;
		FInsertMessageDigests = true;
		FInsertSigningTime = true;
		FInsertContentType = true;
		FInsertSigningCertificateAttr = true;
		FUseGeneralizedTimeFormat = true;
		FForceSigningCertificateV2Usage = true;
		FIgnoreTimestampFailure = true;
		FUseUndefSize = true;
	}
	
	@Override
	public void Destroy()
	{
		// freeAndNil takes its target through a one-element Object array, which acts as a
		// by-reference argument; reading the slot back puts whatever freeAndNil left there into
		// the field.
		Object[] optionsRef = new Object[] { FCustomOptions };
		SBUtils.freeAndNil(optionsRef);
		FCustomOptions = (TElRelativeDistinguishedName) optionsRef[0];
		Object[] signedRef = new Object[] { FCustomSignedAttributes };
		SBUtils.freeAndNil(signedRef);
		FCustomSignedAttributes = (TElPKCS7Attributes) signedRef[0];
		Object[] unsignedRef = new Object[] { FCustomUnsignedAttributes };
		SBUtils.freeAndNil(unsignedRef);
		FCustomUnsignedAttributes = (TElPKCS7Attributes) unsignedRef[0];
	
		// Base cleanup runs last, after this object's own collections have been released.
		super.Destroy();
	}
	
	protected byte[] FContentType;
	protected int FSgnDataVersion;
	protected java.util.Date FSigningTime;
	protected boolean FTimestamp;
	protected byte[] FTimestampServiceID;
	protected int FTimestampHashAlgorithm;
	protected boolean FIncludeCertsToSgnData;
	protected boolean FIncludeCRLsToSgnData;
	protected boolean FIncludeRevInfoToAttributes;
	protected boolean FIncludeCertChain;
	protected TElPKCS7Attributes FCustomSignedAttributes;
	protected TElPKCS7Attributes FCustomUnsignedAttributes;
	protected boolean FInsertMessageDigests;
	protected boolean FInsertSigningTime;
	protected boolean FInsertContentType;
	protected boolean FInsertSigningCertificateAttr;
	protected boolean FIgnoreTimestampFailure;
	protected boolean FUseGeneralizedTimeFormat;
	protected boolean FForceSigningCertificateV2Usage;
	protected boolean FUseUndefSize;
	/**
	 * Arbitrary OID/value options: saveToRDN writes each one under the custom-option prefix, and
	 * loadFromRDN appends entries carrying that prefix back here.
	 */
	protected TElRelativeDistinguishedName FCustomOptions = new TElRelativeDistinguishedName();
	
	/**
	 * Every entry reaches the target RDN through this helper, keyed by ParID with the value bytes
	 * as given and a tag byte of 0; the other add helpers only encode the value first.
	 */
	public static final void addParameter(TSBDCDefSaveToRDNVars nestedVars, byte[] ParID, byte[] ParValue)
	{
		nestedVars.Rdn.add(ParID, ParValue, (byte) 0);
	}
	
	public static final void addBooleanParameter(TSBDCDefSaveToRDNVars nestedVars, byte[] ParID, boolean Value)
	{
		addParameter(nestedVars, ParID, SBDC.dcBoolToByteArray(Value));
	}
	
	/**
	 * Integers are written with getByteArrayFromInt64LE; loadFromRDN reads the version back with
	 * getInt64LEFromByteArray from offset 0 and casts it to int.
	 */
	public static final void addIntegerParameter(TSBDCDefSaveToRDNVars nestedVars, byte[] ParID, int Value)
	{
		addParameter(nestedVars, ParID, SBUtils.getByteArrayFromInt64LE(Value));
	}
	
	/**
	 * Serializes an attribute collection to bytes with two saveToBuffer calls: one with an empty
	 * buffer that reports the size, and one into a buffer set to that size. The result goes to the
	 * RDN through addParameter in saveToRDN.
	 */
	public static final byte[] saveAttributes(TSBDCDefSaveToRDNVars nestedVars, TElPKCS7Attributes Attrs)
	{
		byte[] result = new byte[0];
		int size = 0;
		result = 
			new byte[0];
		size = 0;
		// first pass only queries the required buffer size
		int[] sizeRef = new int[] { size };
		Attrs.saveToBuffer(result, sizeRef);
		size = sizeRef[0];
		byte[][] resultRef = new byte[][] { result };
		// Grow the buffer to the size reported by the first call so the second call has room to
		// write.
		SBUtils.setLength(resultRef, size);
		result = resultRef[0];
		int[] sizeRef1 = new int[] { size };
		Attrs.saveToBuffer(result, sizeRef1);
		size = sizeRef1[0];
		byte[][] resultRef1 = new byte[][] { result };
		// Set the length to the size the second call reports, so the returned array holds just the
		// written bytes.
		SBUtils.setLength(resultRef1, size);
		result = resultRef1[0];
		return result;
	}
	
	/**
	 * Adds one entry per setting to Rdn in a fixed order. First come eleven boolean flags, then
	 * both attribute collections (written even when they serialize to nothing), the optional
	 * signing time and content type, the timestamp flag, service ID, version and hash-algorithm
	 * OID, each custom option, and last the ignore-timestamp-failure flag. Existing Rdn entries
	 * are not cleared first, and loadFromRDN matches entries by OID, not by position.
	 */
	public final void saveToRDN(TElRelativeDistinguishedName Rdn)
	{
		TSBDCDefSaveToRDNVars nestedVars = new TSBDCDefSaveToRDNVars();
		
		// The helpers reach the target only through nestedVars.Rdn, so it must be set before the
		// first add.
		nestedVars.Rdn = Rdn;
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INSERT_SIGNING_TIME), FInsertSigningTime);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INSERT_MESSAGE_DIGESTS), FInsertMessageDigests);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INSERT_CONTENT_TYPE), FInsertContentType);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INSERT_SIGNINGCERT_ATTR), FInsertSigningCertificateAttr);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_USE_GENERALIZED_TIME_FORMAT), FUseGeneralizedTimeFormat);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_FORCE_SIGNINGCERT_V2), FForceSigningCertificateV2Usage);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_USE_UNDEF_SIZE), FUseUndefSize);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_CERTIFICATES), FIncludeCertsToSgnData);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_CRLS), FIncludeCRLsToSgnData);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_REVINFO_TO_ATTRS), FIncludeRevInfoToAttributes);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_CHAIN), FIncludeCertChain);
		addParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_SIGNED_ATTRIBUTES), saveAttributes(nestedVars, FCustomSignedAttributes));
		addParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_UNSIGNED_ATTRIBUTES), saveAttributes(nestedVars, FCustomUnsignedAttributes));
		// The signing time is written only when insertion is on and a time is set, as a
		// generalized-time string in UTF-8; loadFromRDN parses it back with
		// generalizedTimeToDateTime.
		if (FInsertSigningTime && !SBUtils.isEmptyDateTime(FSigningTime))
			addParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_SIGNING_TIME), SBStrUtils.strToUTF8(SBUtils.dateTimeToGeneralizedTime(FSigningTime)));
		// A null or empty content type is left out, so a later load keeps whatever content type
		// the loading object already had.
		if ((getContentType() != null ? getContentType().length : 0) > 0)
			addParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_CONTENT_TYPE), FContentType);
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_TIMESTAMP), FTimestamp);
		// The service ID is written even when empty, unlike the content type above.
		addParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_TIMESTAMP_SERVICE_ID), FTimestampServiceID);
		addIntegerParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_SGNDATA_VERSION), FSgnDataVersion);
		addParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_TIMESTAMP_HASH_ALGORITHM), SBConstants.getOIDByHashAlgorithm(FTimestampHashAlgorithm));
		// Each custom option's key is the prefix followed by the option's OID; for example, a
		// 10-byte prefix and a 3-byte option OID give a 13-byte key, which loadFromRDN cuts back
		// to the last 3 bytes. With no options, stop_ is -1 and the loop does not run.
		for (int i = 0, stop_ = getCustomOptions().getCount() - 1; i <= stop_; i++)
			addParameter(nestedVars, SBUtils.sbConcatArrays(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_CUSTOMOP_PFX), getCustomOptions().getOID(i)), getCustomOptions().getValue(i));
		// Written after the custom options, though loading does not depend on this order.
		addBooleanParameter(nestedVars, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_IGNORE_TIMESTAMP_FAILURE), FIgnoreTimestampFailure);
	}
	
	/**
	 * Updates each field whose OID exactly matches an entry of Rdn; entries with unrecognized OIDs
	 * are skipped, and settings absent from Rdn keep their current values. An entry whose OID
	 * starts with the custom-option prefix and matches no known OID is appended to the custom
	 * options, after any options already there.
	 */
	public final void loadFromRDN(TElRelativeDistinguishedName Rdn)
	{
		String timeStr = "";
		byte[] propName = new byte[0];
		byte[] propValue = new byte[0];
		int pfxLen = 0;
		
		propName = SBUtils.emptyArray();
		propValue = SBUtils.emptyArray();
		// Length of the custom-option prefix, used below to cut the prefix off each custom-option
		// key.
		pfxLen = TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_CUSTOMOP_PFX) != null ? TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_CUSTOMOP_PFX).length : 0;
		// The else-if chain tests every exact OID before the prefix test, so an entry whose OID
		// matches a known setting is never taken as a custom option.
		for (int i = 0, stop_ = Rdn.getCount() - 1; i <= stop_; i++)
		{
			// Each boolean decode receives the stored bytes plus the field's current value. The
			// version entry is read with getInt64LEFromByteArray from offset 0 and narrowed to
			// int, and the hash-algorithm entry is turned back into a number by
			// getHashAlgorithmByOID.
			if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INSERT_SIGNING_TIME)))
				FInsertSigningTime = SBDC.dcByteArrayToBool(Rdn.getValue(i), FInsertSigningTime);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INSERT_MESSAGE_DIGESTS)))
				FInsertMessageDigests = SBDC.dcByteArrayToBool(Rdn.getValue(i), FInsertMessageDigests);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INSERT_CONTENT_TYPE)))
				FInsertContentType = SBDC.dcByteArrayToBool(Rdn.getValue(i), FInsertContentType);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INSERT_SIGNINGCERT_ATTR)))
				FInsertSigningCertificateAttr = SBDC.dcByteArrayToBool(Rdn.getValue(i), FInsertSigningCertificateAttr);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_USE_GENERALIZED_TIME_FORMAT)))
				FUseGeneralizedTimeFormat = SBDC.dcByteArrayToBool(Rdn.getValue(i), FUseGeneralizedTimeFormat);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_FORCE_SIGNINGCERT_V2)))
				FForceSigningCertificateV2Usage = SBDC.dcByteArrayToBool(Rdn.getValue(i), FForceSigningCertificateV2Usage);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_USE_UNDEF_SIZE)))
				FUseUndefSize = SBDC.dcByteArrayToBool(Rdn.getValue(i), FUseUndefSize);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_CERTIFICATES)))
				FIncludeCertsToSgnData = SBDC.dcByteArrayToBool(Rdn.getValue(i), FIncludeCertsToSgnData);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_CRLS)))
				FIncludeCRLsToSgnData = SBDC.dcByteArrayToBool(Rdn.getValue(i), FIncludeCRLsToSgnData);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_REVINFO_TO_ATTRS)))
				FIncludeRevInfoToAttributes = SBDC.dcByteArrayToBool(Rdn.getValue(i), FIncludeRevInfoToAttributes);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_INCLUDE_CHAIN)))
				FIncludeCertChain = SBDC.dcByteArrayToBool(Rdn.getValue(i), FIncludeCertChain);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_SIGNED_ATTRIBUTES)))
			{
				// A null or empty value leaves the existing signed attributes as they are instead
				// of loading zero bytes.
				if ((Rdn.getValue(i) != null ? Rdn.getValue(i).length : 0) > 0)
					FCustomSignedAttributes.loadFromBuffer(Rdn.getValue(i), 0, (Rdn.getValue(i) != null ? Rdn.getValue(i).length : 0));
			}
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_UNSIGNED_ATTRIBUTES)))
			{
				// Same rule as for signed attributes: only a non-empty value is loaded.
				if ((Rdn.getValue(i) != null ? Rdn.getValue(i).length : 0) > 0)
					FCustomUnsignedAttributes.loadFromBuffer(Rdn.getValue(i), 0, (Rdn.getValue(i) != null ? Rdn.getValue(i).length : 0));
			}
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_SIGNING_TIME)))
			{
				timeStr = SBStrUtils.utf8ToStr(Rdn.getValue(i));
				// An empty time string resets the signing time to the empty date, which saveToRDN
				// then skips.
				if ((timeStr == null ? 0 : timeStr.length()) <= 0)
					FSigningTime = SBUtils.emptyDateTime();
				else
					FSigningTime = SBUtils.generalizedTimeToDateTime(timeStr);
			}
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_CONTENT_TYPE)))
				FContentType = SBUtils.cloneArray(Rdn.getValue(i));
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_TIMESTAMP)))
				FTimestamp = SBDC.dcByteArrayToBool(Rdn.getValue(i), FTimestamp);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_TIMESTAMP_SERVICE_ID)))
				FTimestampServiceID = SBUtils.cloneArray(Rdn.getValue(i));
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_SGNDATA_VERSION)))
				FSgnDataVersion = (int)SBUtils.getInt64LEFromByteArray(Rdn.getValue(i), 0);
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_TIMESTAMP_HASH_ALGORITHM)))
				FTimestampHashAlgorithm = SBConstants.getHashAlgorithmByOID(Rdn.getValue(i));
			else if (SBUtils.compareContent(Rdn.getOID(i), TByteArrayConst.assign_2(SBDCPKIConstants.SB_OID_DC_P7_IGNORE_TIMESTAMP_FAILURE)))
				FIgnoreTimestampFailure = SBDC.dcByteArrayToBool(Rdn.getValue(i), FIgnoreTimestampFailure);
			else if (SBUtils.arrayStartsWith(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_P7_CUSTOMOP_PFX), Rdn.getOID(i)))
			{
				// custom option: strip the prefix to get the option OID
				propName = SBUtils.cloneArray(Rdn.getOID(i), pfxLen, (Rdn.getOID(i) != null ? Rdn.getOID(i).length : 0) - pfxLen);
				// The stripped OID and its value go into the custom options with tag 0, matching
				// the tag saveToRDN uses when adding entries.
				propValue = Rdn.getValue(i);
				FCustomOptions.add(propName, propValue, (byte) 0);
			}
		}
	}
	
	/**
	 *  The content type of the data being signed (in case of detached
	 *  signature). 
	 * 
	 */
	public byte[] getContentType()
	{
		byte[] result = new byte[0];
		// Returns the stored reference, so changes made to the returned array show up in this
		// object.
		result = FContentType;
		return result;
	}
	
	public void setContentType(byte[] newValue)
	{
		// Stores the caller's array itself; with null or an empty array, saveToRDN writes no
		// content-type entry.
		FContentType = newValue;
	}
	
	/**
	 *  The signed data version for PKCS7 signature.
	 * 
	 */
	public int getSgnDataVersion()
	{
		int result = 0;
		result = FSgnDataVersion;
		return result;
	}
	
	public void setSgnDataVersion(int newValue)
	{
		FSgnDataVersion = newValue;
	}
	
	/**
	 *  The time of signing specified in case of usage of custom signing time.
	 * 
	 */
	public java.util.Date getSigningTime()
	{
		java.util.Date result = null;
		result = FSigningTime;
		return result;
	}
	
	public void setSigningTime(java.util.Date newValue)
	{
		// Setting the empty date makes saveToRDN leave the signing time out; any other date is
		// written only while insertion of signing time is on.
		FSigningTime = newValue;
	}
	
	/**
	 *  True to add a timestamp.
	 * 
	 */
	public boolean getTimestamp()
	{
		boolean result = false;
		result = FTimestamp;
		return result;
	}
	
	public void setTimestamp(boolean newValue)
	{
		FTimestamp = newValue;
	}
	
	/**
	 *  The Timestamp Service identifier.
	 * 
	 */
	public byte[] getTimestampServiceID()
	{
		byte[] result = new byte[0];
		result = FTimestampServiceID;
		return result;
	}
	
	public void setTimestampServiceID(byte[] newValue)
	{
		// Any value is kept, and saveToRDN writes it even when empty.
		FTimestampServiceID = newValue;
	}
	
	/**
	 *  The hash algorithm to compute the imprint used by a timestamping
	 *  server. 
	 * 
	 */
	public int getTimestampHashAlgorithm()
	{
		int result = 0;
		result = FTimestampHashAlgorithm;
		return result;
	}
	
	public void setTimestampHashAlgorithm(int newValue)
	{
		// Stored as given; saveToRDN converts it to an OID with getOIDByHashAlgorithm at save
		// time.
		FTimestampHashAlgorithm = newValue;
	}
	
	/**
	 *  True to include the signer certificates to the signed signature.
	 * 
	 */
	public boolean getIncludeCertsToSgnData()
	{
		boolean result = false;
		result = FIncludeCertsToSgnData;
		return result;
	}
	
	public void setIncludeCertsToSgnData(boolean newValue)
	{
		FIncludeCertsToSgnData = newValue;
	}
	
	/**
	 *  True to include the CRLs to the signed signature.
	 * 
	 */
	public boolean getIncludeCRLsToSgnData()
	{
		boolean result = false;
		result = FIncludeCRLsToSgnData;
		return result;
	}
	
	public void setIncludeCRLsToSgnData(boolean newValue)
	{
		FIncludeCRLsToSgnData = newValue;
	}
	
	/**
	 *  True to include the revocation information to the signer attributes.
	 * 
	 */
	public boolean getIncludeRevInfoToAttributes()
	{
		boolean result = false;
		result = FIncludeRevInfoToAttributes;
		return result;
	}
	
	public void setIncludeRevInfoToAttributes(boolean newValue)
	{
		FIncludeRevInfoToAttributes = newValue;
	}
	
	/**
	 *  True to include the whole (or partial) chain of certificates using
	 *  provided certificates.
	 * 
	 */
	public boolean getIncludeCertChain()
	{
		boolean result = false;
		result = FIncludeCertChain;
		return result;
	}
	
	public void setIncludeCertChain(boolean newValue)
	{
		FIncludeCertChain = newValue;
	}
	
	/**
	 *  Indicates whether to include Message Digest attribute to signed
	 *  attributes. 
	 * 
	 */
	public boolean getInsertMessageDigests()
	{
		boolean result = false;
		result = FInsertMessageDigests;
		return result;
	}
	
	public void setInsertMessageDigests(boolean newValue)
	{
		FInsertMessageDigests = newValue;
	}
	
	/**
	 *  Indicates whether to include Signing Time attribute to signed
	 *  attributes. 
	 * 
	 */
	public boolean getInsertSigningTime()
	{
		boolean result = false;
		result = FInsertSigningTime;
		return result;
	}
	
	public void setInsertSigningTime(boolean newValue)
	{
		// Turning this off also stops saveToRDN from writing a custom signing time that has been
		// set.
		FInsertSigningTime = newValue;
	}
	
	/**
	 *  Indicates whether to include Signed Data or Signed Hash type attribute to
	 *  signed attributes. 
	 * 
	 */
	public boolean getInsertContentType()
	{
		boolean result = false;
		result = FInsertContentType;
		return result;
	}
	
	public void setInsertContentType(boolean newValue)
	{
		FInsertContentType = newValue;
	}
	
	/**
	 *  Indicates whether to include id-attribute-signingCertificate(V2)
	 *  attribute to signed attributes. 
	 * 
	 */
	public boolean getInsertSigningCertificateAttr()
	{
		boolean result = false;
		result = FInsertSigningCertificateAttr;
		return result;
	}
	
	public void setInsertSigningCertificateAttr(boolean newValue)
	{
		FInsertSigningCertificateAttr = newValue;
	}
	
	/**
	 *  Indicates whether timestamp that has failed at the signing process must
	 *  be ignored.
	 * 
	 */
	public boolean getIgnoreTimestampFailure()
	{
		boolean result = false;
		result = FIgnoreTimestampFailure;
		return result;
	}
	
	public void setIgnoreTimestampFailure(boolean newValue)
	{
		FIgnoreTimestampFailure = newValue;
	}
	
	/**
	 *  Indicates whether to insert signing time in generalized time format. 
	 *  Default value is true.
	 * 
	 */
	public boolean getUseGeneralizedTimeFormat()
	{
		boolean result = false;
		result = FUseGeneralizedTimeFormat;
		return result;
	}
	
	public void setUseGeneralizedTimeFormat(boolean newValue)
	{
		FUseGeneralizedTimeFormat = newValue;
	}
	
	/**
	 *  Force the usage of ``SigningCertificateV2`` attribute.
	 * 
	 */
	public boolean getForceSigningCertificateV2Usage()
	{
		boolean result = false;
		result = FForceSigningCertificateV2Usage;
		return result;
	}
	
	public void setForceSigningCertificateV2Usage(boolean newValue)
	{
		FForceSigningCertificateV2Usage = newValue;
	}
	
	/**
	 *  Indicates whether an undefined size (long form with 0x80) can be used
	 *  instead of actual size in DER encoded signature.. 
	 * 
	 */
	public boolean getUseUndefSize()
	{
		boolean result = false;
		result = FUseUndefSize;
		return result;
	}
	
	public void setUseUndefSize(boolean newValue)
	{
		FUseUndefSize = newValue;
	}
	
	/**
	 *  The custom signed attributes to include on signing.
	 * 
	 */
	public TElPKCS7Attributes getCustomSignedAttributes()
	{
		TElPKCS7Attributes result = null;
		// Returns the owned collection itself; callers fill it in place, and with no setter it
		// lives until Destroy releases it.
		result = FCustomSignedAttributes;
		return result;
	}
	
	/**
	 *  The custom unsigned attributes to include on signing.
	 * 
	 */
	public TElPKCS7Attributes getCustomUnsignedAttributes()
	{
		TElPKCS7Attributes result = null;
		// The owned unsigned-attribute collection, filled in place by callers and by loadFromRDN,
		// and released by Destroy.
		result = FCustomUnsignedAttributes;
		return result;
	}
	
	/**
	 *  Allows to set values for additional parameters.
	 * 
	 */
	public TElRelativeDistinguishedName getCustomOptions()
	{
		TElRelativeDistinguishedName result = null;
		// Callers add options to this live collection; loadFromRDN appends to it too, and
		// saveToRDN writes every entry it holds.
		result = FCustomOptions;
		return result;
	}
}
