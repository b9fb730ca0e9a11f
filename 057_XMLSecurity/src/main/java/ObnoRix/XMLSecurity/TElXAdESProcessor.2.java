package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLNodeSet;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public abstract class TElXAdESProcessor extends TSBBaseObject
{
	protected TElXMLQualifyingProperties FQualifyingProperties;

	protected short FXAdESForm;

	protected short FXAdESVersion;

	protected TElXMLReferenceList FReferences;

	protected short FTimestampCanonicalizationMethod;

	protected TElMemoryCertStorage FCachedCertificates;

	protected TElMemoryCRLStorage FCachedCRLs;

	protected ArrayList FCachedOCSPResponses;

	protected boolean FCacheLoaded;

	protected boolean FIgnoreChainValidationErrors;

	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	protected final int addUnsignedPropertiesTimestamp(TElCustomTSPClient ATSPClient, int TimestampID, TElXMLCustomFormatter Formatter)
	{
		String TimestampName = "";
		int result;
		TElXMLTimestamp Timestamp_v1_1_1 = null;
		TElXMLTimestamp_v1_2_2 Timestamp_v1_2_2 = null;
		TElXMLGenericTimestamp Timestamp_v1_3_2 = null;
		TElXMLHashDataInfo HashDataInfo = null;
		TElXMLInclude Include = null;
		TElXMLNodeSet NodeSet = null;
		TElXMLDOMElement Element = null;
		int index = 0;
		result = 0;
		// Must run before line 69, which reads the unsigned signature properties.
		ensureUnsignedSignatureProperties(Formatter);
		// Map the requested timestamp kind onto its version- and form-specific identifier
		if ((FXAdESVersion == 4) && (TimestampID == 7))
			TimestampID = 39;
		if ((SBXMLAdES.isExtendedXAdESForm(FXAdESForm)) && (TimestampID == 2))
			TimestampID = 64;
		if ((SBXMLAdES.isExtendedXAdESForm(FXAdESForm)) && (TimestampID == 3))
			TimestampID = 65;
		// This node set is owned here and freed in the outer finally, even if timestamping throws.
		NodeSet = getUnsignedObjectsForTimestamping(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties(), null, TimestampID);
		// Any ID not listed leaves the name empty.
		switch (TimestampID)
		{
			case 1:
				TimestampName = "SignatureTimeStamp";
				break;
			case 2:
				TimestampName = "RefsOnlyTimeStamp";
				break;
			case 7:
			case 39:
				TimestampName = "ArchiveTimeStamp";
				break;
			case 65:
				TimestampName = "SigAndRefsTimeStampV2";
				break;
			case 64:
				TimestampName = "RefsOnlyTimeStampV2";
				break;
			case 3:
				TimestampName = "SigAndRefsTimeStamp";
				break;
		}
		int status;
		try {
			switch (FXAdESVersion)
			{
				case 1:
				{
					Timestamp_v1_1_1 = new TElXMLTimestamp(FXAdESVersion, TimestampName);
					int stepStatus;
					try {
						// Only ID 7 adds the references here, because 39 is produced only when the
						// version is 4.
						if (TimestampID == 7)
						{
							int last = FReferences.getCount() - 1;
							index = 0;
							if (last >= index)
							{
								index--;
								do
								{
									index++;
									HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
									((TObject)HashDataInfo.getTransformChain()).Free();
									HashDataInfo.setTransformChain(FReferences.getReference(index).getTransformChain().cloneTransforms(SBXMLAdES.getXAdESNamespaceURI(FXAdESVersion)));
									HashDataInfo.setURI(FReferences.getReference(index).getURI());
									HashDataInfo.setURIData(FReferences.getReference(index).getURIData());
									HashDataInfo.setURINode(FReferences.getReference(index).getURINode());
									Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
								} while (last > index);
							}
						}
						int last = NodeSet.getCount() - 1;
						index = 0;
						if (last >= index)
						{
							index--;
							do
							{
								index++;
								HashDataInfo = new TElXMLHashDataInfo(FXAdESVersion);
								Element = (TElXMLDOMElement) NodeSet.getNode(index);
								String attribId = Element.getAttribStrings("Id");
								if ((attribId == null) || (attribId.length() == 0))
									Element.setAttribStrings("Id", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
								String[] result_temp = new String[] { "" };
								system.fpc_unicodestr_concat(result_temp, "#", Element.getAttribStrings("Id"));
								HashDataInfo.setURI(result_temp[0]);
								HashDataInfo.setURINode(Element);
								Timestamp_v1_1_1.getHashDataInfos().add(HashDataInfo);
							} while (last > index);
						}
						result = Timestamp_v1_1_1.timestamp(ATSPClient, FCryptoProviderManager, null);
						if (result == 0)
						{
							appendUnsignedSignatureProperty(Timestamp_v1_1_1, Formatter);
							stepStatus = 0;
						}
						else
							stepStatus = 2;
					} finally {
						Object[] ref = new Object[] { Timestamp_v1_1_1 };
						SBUtils.freeAndNil(ref);
						Timestamp_v1_1_1 = (TElXMLTimestamp) ref[0];
					}
					// A failed request still returns the nonzero code but skips the reload at the
					// end.
					if (stepStatus == 0)
						status = 0;
					else
						status = 2;
					break;
				}
				case 2:
				{
					Timestamp_v1_2_2 = new TElXMLTimestamp_v1_2_2(FXAdESVersion, TimestampName);
					int stepStatus;
					try {
						Timestamp_v1_2_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
						if (TimestampID == 7)
						{
							int last = FReferences.getCount() - 1;
							index = 0;
							if (last >= index)
							{
								index--;
								do
								{
									index++;
									Include = new TElXMLInclude(FXAdESVersion);
									Include.setReferencedData(true);
									String[] result_temp1 = new String[] { "" };
									system.fpc_unicodestr_concat(result_temp1, "#", FReferences.getReference(index).getID());
									Include.setURI(result_temp1[0]);
									Include.setURIReference(FReferences.getReference(index));
									Timestamp_v1_2_2.getIncludes().add(Include);
								} while (last > index);
							}
						}
						int last = NodeSet.getCount() - 1;
						index = 0;
						if (last >= index)
						{
							index--;
							do
							{
								index++;
								Include = new TElXMLInclude(FXAdESVersion);
								Element = (TElXMLDOMElement) NodeSet.getNode(index);
								String attribId = Element.getAttribStrings("Id");
								if ((attribId == null) || (attribId.length() == 0))
									Element.setAttribStrings("Id", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xffffffffL));
								String[] result_temp2 = new String[] { "" };
								system.fpc_unicodestr_concat(result_temp2, "#", Element.getAttribStrings("Id"));
								Include.setURI(result_temp2[0]);
								Include.setURINode(Element);
								Timestamp_v1_2_2.getIncludes().add(Include);
							} while (last > index);
						}
						result = Timestamp_v1_2_2.timestamp(ATSPClient, FCryptoProviderManager, null);
						if (result == 0)
						{
							appendUnsignedSignatureProperty(Timestamp_v1_2_2, Formatter);
							stepStatus = 0;
						}
						else
							stepStatus = 2;
					} finally {
						Object[] ref = new Object[] { Timestamp_v1_2_2 };
						SBUtils.freeAndNil(ref);
						Timestamp_v1_2_2 = (TElXMLTimestamp_v1_2_2) ref[0];
					}
					if (stepStatus == 0)
						status = 0;
					else
						status = 2;
					break;
				}
				case 3:
				case 4:
				{
					// Both archive identifiers pass this test, since 7 & 7 = 7 and 39 & 7 = 7, so
					// a version 4 archive timestamp gets the extra constructor flag whether or not
					// it was remapped above.
					if ((FXAdESVersion == 4) && ((TimestampID & 7) == 7))
						Timestamp_v1_3_2 = new TElXMLGenericTimestamp((short) 4, TimestampName, true);
					else
						Timestamp_v1_3_2 = new TElXMLGenericTimestamp((FXAdESVersion), TimestampName);
					int stepStatus;
					try {
						Timestamp_v1_3_2.setCryptoProviderManager(FCryptoProviderManager);
						Timestamp_v1_3_2.getTSPClients().add(ATSPClient);
						Timestamp_v1_3_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
						// The same mask sends IDs 7 and 39 here, so the signature's references are
						// timestamped ahead of the unsigned property nodes.
						if ((TimestampID & 7) == 7)
						{
							int last = FReferences.getCount() - 1;
							index = 0;
							if (last >= index)
							{
								index--;
								do
								{
									index++;
									Timestamp_v1_3_2.addTimestampData(FReferences.getReference(index));
								} while (last > index);
							}
						}
						int last = NodeSet.getCount() - 1;
						index = 0;
						if (last >= index)
						{
							index--;
							do
							{
								index++;
								Timestamp_v1_3_2.addTimestampData(NodeSet.getNode(index));
							} while (last > index);
						}
						result = Timestamp_v1_3_2.timestamp();
						if (result == 0)
						{
							appendUnsignedSignatureProperty(Timestamp_v1_3_2, Formatter);
							stepStatus = 0;
						}
						else
							stepStatus = 2;
					} finally {
						Object[] ref = new Object[] { Timestamp_v1_3_2 };
						SBUtils.freeAndNil(ref);
						Timestamp_v1_3_2 = (TElXMLGenericTimestamp) ref[0];
					}
					if (stepStatus == 0)
						status = 0;
					else
						status = 2;
					break;
				}
				// Unknown versions add nothing, yet still count as success, so the properties are
				// reloaded and 0 is returned.
				default:
					status = 0;
					break;
			}
		} finally {
			Object[] ref = new Object[] { NodeSet };
			SBUtils.freeAndNil(ref);
			NodeSet = (TElXMLNodeSet) ref[0];
		}
		// Reloads only after a property was appended (or for unknown versions), so the loaded
		// properties match the document.
		if (status == 0)
			reloadUnsignedSignatureProperties();
		return result;
	}

	protected final void loadPKICache()
	{
		// The flag is set before extracting, so a throw during extraction is not retried on a
		// later call.
		if (!FCacheLoaded)
		{
			FCacheLoaded = true;
			extractAllCertificates(FCachedCertificates);
			extractAllCRLs(FCachedCRLs);
			extractAllOCSPResponses(FCachedOCSPResponses);
		}
	}

	/**
	 * A null list returns invalid without touching the document. Otherwise the result starts valid
	 * and is only ever lowered.
	 */
	protected final TSBXAdESValidity addTimestampValidationData(ArrayList TSPInfos, String URI, TElXMLCustomFormatter Formatter)
	{
		TSBXAdESValidity result;
		TElClientTSPInfo TSPInfo = null;
		TElMemoryCertStorage CertStorage = null;
		TElMemoryCRLStorage CRLs = null;
		ArrayList OCSPResponses = null;
		int index = 0;
		int certIndex = 0;
		TSBXAdESValidity Validity = TSBXAdESValidity.xsvInvalid;
		if (TSPInfos != null)
		{
			// Validation data can only be attached after the signature and its
			// QualifyingProperties element exist.
			if ((FQualifyingProperties == null) || (((TElXMLCustomElement) FQualifyingProperties).getXMLElement() == null))
				throw new EElXMLAdESError(726285, "QualifyingProperties object not found (or signature is not calculated).");
			result = TSBXAdESValidity.xsvValid;
			loadPKICache();
			CertStorage = new TElMemoryCertStorage(null);
			CRLs = new TElMemoryCRLStorage();
			OCSPResponses = new ArrayList();
			try {
				// leaving this block early skips adding the collected validation data
				collect:
				{
					int last = TSPInfos.getCount() - 1;
					index = 0;
					if (last >= index)
					{
						index--;
						do
						{
							index++;
							TSPInfo = (TElClientTSPInfo) TSPInfos.getItem(index);
							int lastCert = TSPInfo.getCertificates().getCount() - 1;
							certIndex = 0;
							if (lastCert >= certIndex)
							{
								certIndex--;
								do
								{
									certIndex++;
									// Skips certificates already collected from an earlier
									// timestamp, so each one is stored once.
									if (((TElCustomCertStorage) CertStorage).indexOf(TSPInfo.getCertificates().getCertificate(certIndex)) < 0)
									{
										CertStorage.add(TSPInfo.getCertificates().getCertificate(certIndex), true);
									}
								} while (lastCert > certIndex);
							}
							Validity = validateCertificateAndCollectRevocationInfo(TSPInfo.getSignerCertificate(), CertStorage, CRLs, OCSPResponses);
							// Incomplete replaces only a valid result, while invalid replaces
							// anything. An invalid result is never raised back to incomplete.
							if ((Validity.fpcOrdinal() == 1) && (result.fpcOrdinal() == 2))
							{
								result = TSBXAdESValidity.xsvIncomplete;
							}
							else
							{
								if (Validity.fpcOrdinal() == 0)
								{
									result = TSBXAdESValidity.xsvInvalid;
								}
							}
							// Unless chain errors are ignored, the first result that is not valid
							// stops the loop and nothing is added.
							if ((result.fpcOrdinal() != 2) && (!FIgnoreChainValidationErrors))
								break collect;
							// The signer certificate is dropped after its check, so only the other
							// collected certificates are written as validation data.
							certIndex = ((TElCustomCertStorage) CertStorage).indexOf(TSPInfo.getSignerCertificate());
							if (certIndex >= 0)
							{
								CertStorage.remove(certIndex);
							}
						} while (last > index);
					}
					addTimestampValidationData(CertStorage, CRLs,

					OCSPResponses, URI, Formatter);
				}
			} finally {
				// The list holds the OCSP responses it collected, so each one is freed before the
				// list itself.
				int last = OCSPResponses.getCount() - 1;
				index = 0;
				if (last >= index)
				{
					index--;
					do
					{
						index++;
						((TElOCSPResponse)OCSPResponses.getItem(index)).Free();
						OCSPResponses.setItem(index, null);
					} while (last > index);
				}
				((java.util.ArrayList)OCSPResponses).clear();
				Object[] ref = new Object[] { OCSPResponses };
				SBUtils.freeAndNil(ref);
				OCSPResponses = (ArrayList) ref[0];
				Object[] ref1 = new Object[] { CRLs };
				SBUtils.freeAndNil(ref1);
				CRLs = (TElMemoryCRLStorage) ref1[0];
				Object[] ref2 = new Object[] { CertStorage };
				SBUtils.freeAndNil(ref2);
				CertStorage = (TElMemoryCertStorage) ref2[0];
			}
		}
		else result = TSBXAdESValidity.xsvInvalid;
		return result;
	}

	/**
	 * Appends to TSPInfos without clearing it. A null list adds nothing, and timestamps without
	 * info are skipped.
	 */
	protected final void loadTimestampInfos(final ArrayList TSPInfos, TElXMLCustomTimestampList Timestamps)
	{
		TElXMLGenericTimestampList XAdESTimestamps = null;
		TElClientTSPInfo TSPInfo = null;
		int i = 0;
		int F = 0;
		if (Timestamps != null)
		{
			int last = Timestamps.getCount() - 1;
			i = 0;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					if (!(Timestamps instanceof TElXMLGenericTimestampList))
					{
						TSPInfo = Timestamps.getTimestamp(i).getTimestampInfo();
						if (TSPInfo != null)
							TSPInfos.add(TSPInfo);
					}
					else
					{
						XAdESTimestamps = (TElXMLGenericTimestampList) Timestamps;
						// A generic timestamp can carry several infos, and each one is added in
						// order.
						int lastInfo = XAdESTimestamps.getTimestamp_2(i).getTimestampInfoCount() - 1;
						F = 0;
						if (lastInfo >= F)
						{
							F--;
							do
							{
								F++;
								TSPInfo = XAdESTimestamps.getTimestamp_2(i).getTimestampInfo(F);
								if (TSPInfo != null)
									TSPInfos.add(TSPInfo);
							} while (lastInfo > F);
						}
					}
				} while (last > i);
			}
		}
	}

}
