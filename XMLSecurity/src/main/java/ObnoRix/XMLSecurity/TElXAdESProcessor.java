/*
 * Builds and extends the XAdES qualifying properties of an XML signature. It appends unsigned
 * properties such as counter-signatures, timestamps, certificate and revocation references and
 * values, and timestamp validation data, and it validates certificates to gather that data. Each
 * add method checks the current form, calls ensureUnsignedSignatureProperties, writes its element
 * through appendUnsignedSignatureProperty, and ends with reloadUnsignedSignatureProperties so
 * FXAdESForm and FXAdESVersion are derived again from the XML. Certificates, CRLs and OCSP
 * responses from the signature or from event handlers go into a per-instance PKI cache, which
 * loadPKICache fills once and clearPKICache empties. The four public timestamp methods with a
 * formatter are abstract and left to subclasses.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBThreading;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateLookup;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCRLStorage;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCACertificateNeededEvent;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBObject;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.Collections;
import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * The processor class for XAdES algorithm.
 *
 */
public abstract class TElXAdESProcessor extends TSBBaseObject 
{
  protected int FIncluded;
  /**
   * Bit 1 of these options decides the includeKey argument when version-1 style certificate
   * references are added; the shown code reads no other bit.
   */
  protected int FXAdESOptions;
  protected TElXMLSignaturePolicyId FPolicyId;
  protected TElXMLSignatureProductionPlace FProductionPlace;
  protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;
  protected TElXMLSignerRole FSignerRole;
  protected TElXMLSignerRoleV2 FSignerRoleV2;
  protected Date FSigningTime;
  /**
   * Signing certificates supplied from outside or built by a subclass; getSignerCertificate
   * prefers the first chain here over any lookup, and Destroy frees the storage only when
   * FOwnSigningCertificates is true.
   */
  protected TElCustomCertStorage FSigningCertificates;
  protected boolean FOwnSigningCertificates;
  /**
   * Object tree of the QualifyingProperties element; almost every add method requires both the
   * object and its XML element and throws EElXMLAdESError otherwise. Destroy frees it only when
   * FOwnQualifyingProperties is true.
   */
  protected TElXMLQualifyingProperties FQualifyingProperties;
  protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
  protected boolean FOwnQualifyingProperties;
  /**
   * Current XAdES form; reloadUnsignedSignatureProperties recomputes it, and the add methods
   * compare it against thresholds 3, 5 or 7 to refuse adding a property to a signature already
   * past that form.
   */
  protected short FXAdESForm;
  /**
   * XAdES version (1 to 4 in the shown branches); it selects the timestamp classes and the
   * property lists that are read, and it can be raised from 3 to 4 by
   * reloadUnsignedSignatureProperties or addTimestampValidationData.
   */
  protected short FXAdESVersion;
  /**
   * SignedInfo and SignatureValue elements of the signature; getUnsignedObjectsForTimestamping
   * inserts them at fixed positions in the node set a timestamp covers.
   */
  protected TElXMLDOMElement FSignedInfoElement;
  protected TElXMLDOMElement FSignatureValueElement;
  protected TElXMLKeyInfo FKeyInfo;
  protected TElXMLReferenceList FReferences;
  /**
   * Declared as Object; it is used as a list of ds:Object elements only when it holds a
   * TElXMLObjectList.
   */
  protected Object FObjects;
  /**
   * Grace period passed to allowGracePeriod; zero means no wait.
   */
  protected int FGracePeriod;
  protected boolean FOfflineMode;
  /**
   * Canonicalization method handed to version 2, 3 and 4 timestamp objects; the constructor sets
   * it to 1.
   */
  protected short FTimestampCanonicalizationMethod;
  protected TElCustomCertStorage FTrustedCertificates;
  /**
   * Memoised result of getSignerCertificate; clearPKICache resets it so a new search happens after
   * the cache is rebuilt.
   */
  protected TElX509Certificate FCachedSignerCertificate;
  /**
   * PKI cache: certificates, CRLs and OCSP responses collected from the signature, from event
   * handlers and from every validation run. The OCSP list holds copies owned by this object, which
   * clearPKICache frees.
   */
  protected TElMemoryCertStorage FCachedCertificates;
  protected TElMemoryCRLStorage FCachedCRLs;
  protected ArrayList FCachedOCSPResponses;
  /**
   * Set by loadPKICache before extraction starts and cleared by clearPKICache.
   */
  protected boolean FCacheLoaded;
  /**
   * Moment used for validation; the empty date set by the constructor stands for the current UTC
   * time.
   */
  protected Date FValidationMoment;
  protected boolean FForceCompleteChainValidation;
  protected boolean FIgnoreChainValidationErrors;
  /**
   * Optional external validator. When set it is used as configured by its owner, receives only
   * cached and trusted data, and is never freed here.
   */
  protected TElX509CertificateValidator FCertificateValidator;
  /**
   * Event holders are created in the constructor and never replaced; an assigned handler is
   * recognised by a non-null method.code.
   */
  protected TSBXAdESBeforeSaveUnsignedPropertyEvent FOnBeforeSaveUnsignedProperty;
  protected TSBXAdESBeforeCertificateValidateEvent FOnBeforeCertificateValidate;
  protected TSBXAdESAfterCertificateValidateEvent FOnAfterCertificateValidate;
  protected TSBXAdESCertificateNeededEvent FOnCertificateNeeded;
  protected TSBXAdESStoreCertificateEvent FOnStoreCertificate;
  protected TSBXAdESStoreCRLEvent FOnStoreCRL;
  protected TSBXAdESStoreOCSPResponseEvent FOnStoreOCSPResponse;
  protected TSBXAdESRetrieveCertificateEvent FOnRetrieveCertificate;
  protected TSBXAdESRetrieveCertificateV2Event FOnRetrieveCertificateV2;
  protected TSBXAdESRetrieveCRLEvent FOnRetrieveCRL;
  protected TSBXAdESRetrieveOCSPResponseEvent FOnRetrieveOCSPResponse;
  /**
   * Crypto provider manager passed on to the timestamp objects.
   */
  protected TElCustomCryptoProviderManager FCryptoProviderManager;

  /// <summary>
  /// Obtains a list of unsigned properties to timestamp.
  /// </summary>
  protected final TElXMLNodeSet getUnsignedObjectsForTimestamping(TElXMLUnsignedSignatureProperties UnsignedSigProp, TElXMLGenericTimestamp Timestamp, int TimestampID)
  {
      // Collects the DOM elements a timestamp covers, chosen by the bits of TimestampID, and
      // returns them in document order in a new node set that the caller must free. Bit 1 (when
      // TimestampID > 1) adds signature timestamps. Bit 2 adds the complete certificate and
      // revocation refs, bit 0x40 the V2 certificate refs, bit 4 counter-signatures, the other
      // timestamps and the value properties, and bit 0x20 (version 4, inside bit 4) validation
      // data and V141 archive timestamps. When bits 1, 2 and 4 are all set, the signature's own
      // elements are inserted in front.
      TElXMLNodeSet result = null;
      int i, F, thisLimit;
      ArrayList NodeList;
      TElXMLDOMElement Element;
      F = 0;
      Element = null;
      TElXMLObjectList Objects;
      Objects = null;
      boolean Found;

      thisLimit = 0;

      // thisLimit is the relative index of the timestamp's own element, so only elements standing
      // before it are collected. With no timestamp, or one not yet saved to XML, the limit is
      // Integer.MAX_VALUE and every element qualifies. Example: a timestamp at relative index 5
      // keeps elements at indices 0 to 4.
      if ((Timestamp == null) || (((TElXMLCustomElement) Timestamp).getXMLElement() == null))
          thisLimit = Integer.MAX_VALUE;
      else
          thisLimit = ((TElXMLDOMNode)((TElXMLCustomElement) Timestamp).getXMLElement()).getRelativeIndex();

      NodeList = new ArrayList();

      // The TimestampID > 1 test keeps a plain signature timestamp (ID 1) from covering other
      // signature timestamps, while ID 3 (3 & 1 > 0, 3 > 1) and ID 65 do include them.
      if (((TimestampID & 1) > 0) && (TimestampID > 1))
      {
          for (i = 0; i <= UnsignedSigProp.getSignatureTimestamps().getCount() - 1; i++)
          {
              Element = ((TElXMLCustomElement) UnsignedSigProp.getSignatureTimestamps().getTimestamp(i)).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }
      }

      // For IDs 2 and 3, and any ID with bit 2 such as 7, the complete certificate and revocation
      // refs are taken. The attribute certificate and revocation refs are added too unless
      // FXAdESVersion is 1.
      if ((TimestampID & 2) > 0)
      {
          Element = ((TElXMLCustomElement) UnsignedSigProp.getCompleteCertificateRefs()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          Element = ((TElXMLCustomElement) UnsignedSigProp.getCompleteRevocationRefs()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          if (FXAdESVersion != 1)
          {
              Element = ((TElXMLCustomElement) UnsignedSigProp.getAttributeCertificateRefs()).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);

              Element = ((TElXMLCustomElement) UnsignedSigProp.getAttributeRevocationRefs()).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }
      }

      // Bit 0x40 arrives from addUnsignedPropertiesTimestamp for extended forms (IDs 64 and 65).
      // The certificate refs come from the V2 getters, while the revocation refs use the same
      // getters as the bit-2 branch.
      if ((TimestampID & 0x40) > 0)
      {
          Element = ((TElXMLCustomElement) UnsignedSigProp.getCompleteCertificateRefsV2()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          Element = ((TElXMLCustomElement) UnsignedSigProp.getCompleteRevocationRefs()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          Element = ((TElXMLCustomElement) UnsignedSigProp.getAttributeCertificateRefsV2()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          Element = ((TElXMLCustomElement) UnsignedSigProp.getAttributeRevocationRefs()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);
      }


      // Among the IDs mapped in addUnsignedPropertiesTimestamp, only 7 and 39 carry bit 4. Each
      // list is walked in its stored order, and elements from different lists interleave in the
      // document, which is why the list is sorted afterwards.
      if ((TimestampID & 4) > 0)
      {
          for (i = 0; i <= UnsignedSigProp.getCounterSignatures().getCount() - 1; i++)
          {
              Element = ((TElXMLCustomElement) (UnsignedSigProp.getCounterSignatures().getCounterSignature(i))).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }

          for (i = 0; i <= UnsignedSigProp.getSigAndRefsTimestamps().getCount() - 1; i++)
          {
              Element = ((TElXMLCustomElement) (UnsignedSigProp.getSigAndRefsTimestamps().getTimestamp(i))).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }

          for (i = 0; i <= UnsignedSigProp.getRefsOnlyTimestamps().getCount() - 1; i++)
          {
              Element = ((TElXMLCustomElement) (UnsignedSigProp.getRefsOnlyTimestamps().getTimestamp(i))).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }

          // The V2 SigAndRefs and RefsOnly timestamp lists are read only for version 4.
          if (FXAdESVersion == 4)
          {
              for (i = 0; i <= UnsignedSigProp.getSigAndRefsTimestampsV2().getCount() - 1; i++)
              {
                  Element = ((TElXMLCustomElement) (UnsignedSigProp.getSigAndRefsTimestampsV2().getTimestamp(i))).getXMLElement();
                  if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                      NodeList.add(Element);
              }

              for (i = 0; i <= UnsignedSigProp.getRefsOnlyTimestampsV2().getCount() - 1; i++)
              {
                  Element = ((TElXMLCustomElement) (UnsignedSigProp.getRefsOnlyTimestampsV2().getTimestamp(i))).getXMLElement();
                  if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                      NodeList.add(Element);
              }
          }

          Element = ((TElXMLCustomElement) UnsignedSigProp.getCertificateValues()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          Element = ((TElXMLCustomElement) UnsignedSigProp.getRevocationValues()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          // Attribute authority certificate values and attribute revocation values are read only
          // for versions 3 and 4.
          if ((FXAdESVersion == 3) || (FXAdESVersion == 4))
          {
              Element = ((TElXMLCustomElement) UnsignedSigProp.getAttrAuthoritiesCertValues()).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);

              Element = ((TElXMLCustomElement) UnsignedSigProp.getAttributeRevocationValues()).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }

          for (i = 0; i <= UnsignedSigProp.getArchiveTimestamps().getCount() - 1; i++)
          {
              Element = ((TElXMLCustomElement) UnsignedSigProp.getArchiveTimestamps().getTimestamp(i)).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }

          // Bit 0x20 counts only for version 4. Among the mapped IDs only 39, derived from 7 for
          // version 4, sets it, so validation data and V141 archive timestamps enter only that
          // archive timestamp.
          if (FXAdESVersion == 4)
          {
              if ((TimestampID & 0x20) > 0)
              {
                  for (i = 0; i <= UnsignedSigProp.getTimeStampValidationDataList().getCount() - 1; i++)
                  {
                      Element = ((TElXMLCustomElement) UnsignedSigProp.getTimeStampValidationDataList().getTimeStampValidationData(i)).getXMLElement();
                      if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                          NodeList.add(Element);
                  }

                  for (i = 0; i <= UnsignedSigProp.getArchiveTimestampsV141().getCount() - 1; i++)
                  {
                      Element = ((TElXMLCustomElement) UnsignedSigProp.getArchiveTimestampsV141().getTimestamp(i)).getXMLElement();
                      if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                          NodeList.add(Element);
                  }
              }
          }
      }

      // There are no guarantees that elements are sorted correctly.
      Collections.sort(NodeList, new TXMLElementSortByRelativeIndex());

      // The sorted list is copied into a fresh node set, and then only the temporary list is
      // freed, not the elements it held.
      result = new TElXMLNodeSet(false);
      for (i = 0; i <= NodeList.getCount() - 1; i++)
          result.add((TElXMLDOMElement) NodeList.getItem(i));

      // freeAndNil receives a one-element array so it can clear the caller's reference, standing
      // in for a var parameter; the same pattern recurs throughout this class.
      Object[] os = new Object[1];
      os[0] = NodeList;
      SBUtils.freeAndNil(os);
      NodeList = (ArrayList) os[0];

      // Insert signature's own elements
      if ((TimestampID & 7) != 7)
      {
          // either signature value or SignedInfo required to verify the signature
          // make sure this data is included.
          if ((TimestampID & 1) > 0)
          {
              // For IDs without all of bits 1, 2 and 4 (such as 1, 3 or 65), SignatureValue leads
              // the set when bit 1 is set. ID 2 and ID 64 cover only the properties gathered
              // above.
              result.insert(0, FSignatureValueElement);
          }
      }
      else
      {
          // When bits 1, 2 and 4 are all set, SignedInfo is placed at position 0, and each later
          // insert at a fixed position pushes the sorted unsigned elements further back.
          result.insert(0, FSignedInfoElement);
          // For versions other than 1 the order becomes SignedInfo, SignatureValue, KeyInfo (when
          // it has an XML element), the sorted unsigned elements, and then the ds:Object elements
          // appended at the end.
          if (FXAdESVersion != 1)
          {
              result.insert(1, FSignatureValueElement);
              if ((FKeyInfo != null) && (((TElXMLCustomElement) FKeyInfo).getXMLElement() != null))
                  result.insert(2, ((TElXMLCustomElement) FKeyInfo).getXMLElement());

              // Objects stays null unless FObjects holds a TElXMLObjectList. The loop below reads
              // its count directly, so FObjects must hold such a list whenever this branch runs.
              Objects = null;
              if (FObjects instanceof TElXMLObjectList)
                  Objects = (TElXMLObjectList) FObjects;

              for (i = 0; i <= Objects.getCount() - 1; i++)
              {
                  // The object whose element is the parent of QualifyingProperties is skipped,
                  // because the unsigned parts it contains were gathered one by one above.
                  if (((TElXMLCustomElement) Objects.getObject(i)).getXMLElement() == ((TElXMLDOMNode)((TElXMLCustomElement) FQualifyingProperties).getXMLElement()).getParentNode())
                      continue;

                  // With version 4 and bit 0x20 (ID 39) every other object is covered; otherwise
                  // only objects that no Reference already points to are covered.
                  if ((FXAdESVersion == 4) && ((TimestampID & 0x20) > 0)) 
                  {
                      result.add(((TElXMLCustomElement) Objects.getObject(i)).getXMLElement());
                  }
                  else
                  {
                      Found = false;
                      // A Reference points to the object when its URI node is the object's
                      // element, or, for an object with a non-empty ID, when its URI equals '#'
                      // plus that ID. An object with ID obj1 therefore matches the URI '#obj1'.
                      for (F = 0; F <= FReferences.getCount() - 1; F++)
                      {
                          if (((TElXMLCustomElement) Objects.getObject(i)).getXMLElement() == FReferences.getReference(F).getURINode())
                          {
                              Found = true;
                              break;
                          }
                          else if ((Objects.getObject(i).getID() != null ? (Objects.getObject(i).getID().length()) : 0) > 0)
                          {
                              // uri is a one-element array because fpc_unicodestr_concat writes
                              // its result into the first slot.
                              String[] tempVar = new String[1];
                              system.fpc_initialize_array_unicodestring(tempVar,0);
                              String[] uri = tempVar;
                              uri[0] = "";
                              system.fpc_unicodestr_concat(uri, "#", Objects.getObject(i).getID());
                              if (system.fpc_unicodestr_compare_equal(FReferences.getReference(F).getURI(), uri[0]) == 0)
                              {
                                  Found = true;
                                  break;
                              }
                          }
                      }

                      if (!Found)
                          result.add(((TElXMLCustomElement) Objects.getObject(i)).getXMLElement());
                  }
              }
          }
          else
          {
              // Data objects
              result.insert(1, FSignatureValueElement);
              // Version 1: each insert at position 1 pushes the earlier ones back. The final order
              // is SignedInfo, SignedSignatureProperties, SignedDataObjectProperties,
              // SignatureValue, then the sorted unsigned elements. A properties element without
              // XML is left out.
              if (((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement() != null)
                  result.insert(1, ((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement());

              if (((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedSignatureProperties()).getXMLElement() != null)
                  result.insert(1, ((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedSignatureProperties()).getXMLElement());
          }
      }

      return result;
  }

	/**
	 * Requests a timestamp from ATSPClient over the data chosen by TimestampID, appends it as an
	 * unsigned signature property, and returns the result code of the timestamp call (0 on
	 * success). The steps are: ensure the unsigned containers exist, translate the ID, collect the
	 * covered elements, build a version-specific timestamp object, stamp it, append it, and free
	 * it. Afterwards the node set is freed, and the properties are reloaded from XML only when the
	 * version branch reports status 0.
	 */
	protected final int addUnsignedPropertiesTimestamp(TElCustomTSPClient ATSPClient, int TimestampID, TElXMLCustomFormatter Formatter)
	{
		// TimestampName stays empty for IDs outside the switch below, and the timestamp element is
		// then created with that empty name.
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
		ensureUnsignedSignatureProperties(Formatter);
		// Map the requested timestamp kind onto its version- and form-specific identifier
		if ((FXAdESVersion == 4) && (TimestampID == 7))
			TimestampID = 39;
		// Worked mapping: for an extended form, ID 2 becomes 64 (bit 0x40 alone) and ID 3 becomes
		// 65 (0x40 | 1), so the V2 certificate refs are covered. For version 4, ID 7 becomes 39 (7
		// | 0x20), which adds validation data and V141 archive timestamps.
		if ((SBXMLAdES.isExtendedXAdESForm(FXAdESForm)) && (TimestampID == 2))
			TimestampID = 64;
		if ((SBXMLAdES.isExtendedXAdESForm(FXAdESForm)) && (TimestampID == 3))
			TimestampID = 65;
		// This runs after ensureUnsignedSignatureProperties because it reads the unsigned
		// signature properties. The null timestamp sets no index limit, so every selected element
		// already present is covered.
		NodeSet = getUnsignedObjectsForTimestamping(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties(), null, TimestampID);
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
			// The version picks the timestamp class and how covered data is described: version 1
			// lists HashDataInfo entries, version 2 lists Include entries, and versions 3 and 4
			// pass references and nodes straight to the timestamp object.
			switch (FXAdESVersion)
			{
				case 1:
				{
					Timestamp_v1_1_1 = new TElXMLTimestamp(FXAdESVersion, TimestampName);
					int stepStatus;
					try {
						// Only the archive ID adds the signature's own references first. Each
						// reference is copied into a HashDataInfo: the default transform chain is
						// freed and replaced by a clone of the reference's chain in the XAdES
						// namespace of this version.
						if (TimestampID == 7)
						{
							// Loop idiom used throughout: index starts one below 0 and is
							// pre-incremented, so the body visits 0 to last and is skipped
							// entirely when last < 0, for example with no references.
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
								// An element lacking an Id gets a random one so it can be
								// addressed as '#Id'; this writes the attribute into the
								// signature's DOM. Masking with 0xffffffffL widens the value to a
								// non-negative long, so the string never has a minus sign.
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
						// A result of 0 leads to appending and to step status 0. Any other value
						// means nothing is appended and status 2 is set, so the final reload is
						// skipped, and the code is returned to the caller.
						result = Timestamp_v1_1_1.timestamp(ATSPClient, FCryptoProviderManager, null);
						if (result == 0)
						{
							appendUnsignedSignatureProperty(Timestamp_v1_1_1, Formatter);
							stepStatus = 0;
						}
						else
							stepStatus = 2;
					} finally {
						// The timestamp object is freed whether or not stamping succeeded or
						// threw. On success its XML was already written by
						// appendUnsignedSignatureProperty.
						Object[] ref = new Object[] { Timestamp_v1_1_1 };
						SBUtils.freeAndNil(ref);
						Timestamp_v1_1_1 = (TElXMLTimestamp) ref[0];
					}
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
						// Version 2 timestamps take the configured canonicalization method before
						// any data is added.
						Timestamp_v1_2_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
						// The archive ID first adds one Include per signature reference, with
						// ReferencedData set and the URI '#' plus the reference's ID.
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
									// A reference with an empty ID yields the bare URI '#'.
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
					// For version 4 with bits 1, 2 and 4 (IDs 7 and 39, since 39 & 7 == 7) the
					// generic timestamp is built with the extra true argument; all other cases use
					// the two-argument constructor with the current version.
					if ((FXAdESVersion == 4) && ((TimestampID & 7) == 7))
						Timestamp_v1_3_2 = new TElXMLGenericTimestamp((short) 4, TimestampName, true);
					else
						Timestamp_v1_3_2 = new TElXMLGenericTimestamp((FXAdESVersion), TimestampName);
					int stepStatus;
					try {
						Timestamp_v1_3_2.setCryptoProviderManager(FCryptoProviderManager);
						// The crypto provider manager and TSP client are set on the object because
						// timestamp() here takes no arguments.
						Timestamp_v1_3_2.getTSPClients().add(ATSPClient);
						Timestamp_v1_3_2.setCanonicalizationMethod(FTimestampCanonicalizationMethod);
						// Here the archive test is (TimestampID & 7) == 7, which accepts both 7
						// and 39, whereas the version 1 and 2 branches compare with 7 exactly.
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
				// Any other version stamps nothing, leaves result 0 and sets status 0, so the
				// properties are still reloaded.
				default:
					status = 0;
					break;
			}
		} finally {
			// The node set from getUnsignedObjectsForTimestamping is freed here, also when
			// stamping throws.
			Object[] ref = new Object[] { NodeSet };
			SBUtils.freeAndNil(ref);
			NodeSet = (TElXMLNodeSet) ref[0];
		}
		// Reloading makes the property lists, FXAdESForm and FXAdESVersion reflect the newly
		// appended timestamp element.
		if (status == 0)
			reloadUnsignedSignatureProperties();
		return result;
	}

	/**
	 * Fills the PKI cache once with every certificate, CRL and OCSP response the signature carries
	 * or references; later calls do nothing until clearPKICache resets the flag.
	 */
	protected final void loadPKICache()
	{
		if (!FCacheLoaded)
		{
			// The flag is set before extraction because extraction resolves references through
			// doRetrieveCertificate, doRetrieveCRL and doRetrieveOCSPResponse, which call
			// loadPKICache again; setting it afterwards would recurse without end.
			FCacheLoaded = true;
			extractAllCertificates(FCachedCertificates);
			extractAllCRLs(FCachedCRLs);
			extractAllOCSPResponses(FCachedOCSPResponses);
		}
	}

	/**
	 * Validates the signer certificate of each TSP info in turn. The chains, CRLs and OCSP
	 * responses it gathers go into temporary stores and are written as one TimeStampValidationData
	 * element with the given URI. A null list returns xsvInvalid. Otherwise the result starts at
	 * xsvValid and can only drop to xsvIncomplete or xsvInvalid; nothing is written when a
	 * timestamp fails and FIgnoreChainValidationErrors is false. The temporary stores are freed on
	 * every path.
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
			// The check runs before any work so that nothing is validated for a signature that has
			// not been computed.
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
							// Each TSP info's embedded certificates are added to CertStorage
							// without duplicates; they reach a locally created validator as known
							// certificates for building the timestamp signer's chain.
							int lastCert = TSPInfo.getCertificates().getCount() - 1;
							certIndex = 0;
							if (lastCert >= certIndex)
							{
								certIndex--;
								do
								{
									certIndex++;
									if (((TElCustomCertStorage) CertStorage).indexOf(TSPInfo.getCertificates().getCertificate(certIndex)) < 0)
									{
										CertStorage.add(TSPInfo.getCertificates().getCertificate(certIndex), true);
									}
								} while (lastCert > certIndex);
							}
							// The same CertStorage, CRLs and OCSPResponses serve all infos, so
							// data collected for one timestamp is available to the next and is not
							// stored twice.
							Validity = validateCertificateAndCollectRevocationInfo(TSPInfo.getSignerCertificate(), CertStorage, CRLs, OCSPResponses);
							// Verdicts combine by ordinal: an ordinal-1 verdict lowers an
							// ordinal-2 result to xsvIncomplete, and an ordinal-0 verdict forces
							// xsvInvalid. Neither branch ever raises the result again.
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
							// Without FIgnoreChainValidationErrors the first weakened verdict ends
							// processing. With the flag set, every info is processed and the data
							// is written regardless of the verdict.
							if ((result.fpcOrdinal() != 2) && (!FIgnoreChainValidationErrors))
								break collect;
							// The timestamp signer itself is removed from CertStorage, so the
							// written certificate values hold the rest of its chain.
							certIndex = ((TElCustomCertStorage) CertStorage).indexOf(TSPInfo.getSignerCertificate());
							if (certIndex >= 0)
							{
								CertStorage.remove(certIndex);
							}
						} while (last > index);
					}
					// Writes the collected data through the storage overload, which returns
					// without a change when all three stores are empty.
					addTimestampValidationData(CertStorage, CRLs,

					OCSPResponses, URI, Formatter);
				}
			} finally {
				// The OCSP responses here are copies made by
				// validateCertificateAndCollectRevocationInfo, so each one is freed before the
				// list itself is freed.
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
	 * Appends to TSPInfos the TSP info of every timestamp in Timestamps, skipping null infos; a
	 * null list adds nothing. A plain timestamp list yields one info per timestamp, while each
	 * entry of a TElXMLGenericTimestampList can carry several infos, and all of them are added.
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
						// A generic timestamp can hold several infos, for example one per TSP
						// client used; lastInfo of -1 means that entry contributes nothing.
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



    /**
     * Fires OnBeforeSaveUnsignedProperty, then serialises Element into the document that owns
     * QualifyingProperties and places it at the end of UnsignedSignatureProperties.
     * ensureUnsignedSignatureProperties must have run first, since the container's XML element is
     * used directly.
     */
    protected final void appendUnsignedSignatureProperty(TElXMLAdESElement Element, 
        TElXMLCustomFormatter Formatter)
    {
        TElXMLUnsignedSignatureProperties UnsignedSignatureProperties;
        TElXMLDOMDocument Document;
        TElXMLDOMNode Node;

        UnsignedSignatureProperties = null;
        Document = null;
        Node = null;

        // The handler sees the element before it is serialised, so changes it makes end up in the
        // XML.
        doBeforeSaveUnsignedProperty(Element);

        UnsignedSignatureProperties = FQualifyingProperties.
            getUnsignedProperties().getUnsignedSignatureProperties();

        Document = FQualifyingProperties.getXMLElement().getOwnerDocument();

        // Without a formatter the element is serialised with saveToXML and appended as the last
        // child.
        if (Formatter == null)
            UnsignedSignatureProperties.getXMLElement().appendChild(Element.saveToXML(Document));
        else
        {
            // With a formatter, a trailing text node stays last: the new element is inserted
            // before it rather than after it.
            Node = UnsignedSignatureProperties.getXMLElement().getLastChild();

            // node type 3 is a text node
            if ((Node == null) || (Node.getNodeType() != 3))
                Formatter.appendElement(UnsignedSignatureProperties.getXMLElement(), Element, 
                    Document);
            else
                Formatter.insertBefore(UnsignedSignatureProperties.getXMLElement(), Node, Element, 
                    Document);
        }
    }

    /**
     * Creates the UnsignedProperties and UnsignedSignatureProperties elements when they are
     * missing, and throws EElXMLAdESError when the qualifying properties have no XML element yet.
     * When both elements already exist nothing changes.
     */
    protected final void ensureUnsignedSignatureProperties(TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMDocument Document;

        Document = null;

        if ((FQualifyingProperties == null) || (FQualifyingProperties.getXMLElement() == null))

            throw new EElXMLAdESError(726285, 
                "QualifyingProperties object not found (or signature is not calculated).");
        else
        {
            if (FQualifyingProperties.getUnsignedProperties().
                getUnsignedSignatureProperties().getXMLElement() == null)
            {
                Document = FQualifyingProperties.getXMLElement().getOwnerDocument();

                // UnsignedProperties is created first because the signature properties element is
                // appended inside it.
                if (FQualifyingProperties.getUnsignedProperties().getXMLElement() == null)
                    if (Formatter == null)

                        FQualifyingProperties.getXMLElement().appendChild(FQualifyingProperties.
                            getUnsignedProperties().saveToXML(Document));
                    else
                    {
                        Formatter.appendElement(FQualifyingProperties.getXMLElement(), 
                            FQualifyingProperties.getUnsignedProperties(), Document);
                        // After each formatted append, push receives the parent element:
                        // QualifyingProperties for the first level and UnsignedProperties for the
                        // second.
                        Formatter.push(FQualifyingProperties.getXMLElement());
                    }

                if (FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
                    getXMLElement() == null)
                    if (Formatter == null)

                        FQualifyingProperties.getUnsignedProperties().getXMLElement().appendChild(
                            FQualifyingProperties.getUnsignedProperties().
                            getUnsignedSignatureProperties().saveToXML(Document));
                    else
                    {
                        Formatter.appendElement(FQualifyingProperties.getUnsignedProperties().
                            getXMLElement(), FQualifyingProperties.getUnsignedProperties().
                            getUnsignedSignatureProperties(), Document);
                        Formatter.push(FQualifyingProperties.getUnsignedProperties().getXMLElement());
                    }
            }
        }
    }

    /**
     * Parses UnsignedSignatureProperties again from its XML element and derives FXAdESForm and
     * FXAdESVersion from what is now present. Each add method calls it last, so the in-memory
     * lists include the element just written.
     */
    protected void reloadUnsignedSignatureProperties()
    {
        TElXMLSignedSignatureProperties SigProps;
        TElXMLUnsignedSignatureProperties UnsignedSignatureProperties;

        SigProps = null;
        UnsignedSignatureProperties = null;

        FQualifyingProperties.getUnsignedProperties().
            getUnsignedSignatureProperties().loadFromXML(FQualifyingProperties.getUnsignedProperties().
            getUnsignedSignatureProperties().getXMLElement());

        SigProps = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties();
        UnsignedSignatureProperties = FQualifyingProperties.getUnsignedProperties().
            getUnsignedSignatureProperties();

        // The form starts from what the unsigned properties report and is then adjusted according
        // to the signed properties.
        this.FXAdESForm = UnsignedSignatureProperties.getXAdESForm();

        // When the signed signature properties are non-empty and any V2 item is present
        // (SigningCertificateV2, ProductionPlaceV2, SignerRoleV2), the form is converted to its
        // extended counterpart. FProductionPlaceV2 and FSignerRoleV2 may be dereferenced here and
        // need to be set. Example: a converted form of 15 with no SigAndRefs or RefsOnly V2
        // timestamps drops to 14.
        if ((!SigProps.isEmpty()) && ((!SigProps.getSigningCertificateV2().isEmpty()) || (
            (!FProductionPlaceV2.isEmpty())) || (!FSignerRoleV2.isEmpty())))
        {
            this.FXAdESForm = SBXMLAdES.xAdESFormToExtendedForm(this.FXAdESForm);

            if ((this.FXAdESForm == 15) && 
                ((UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() == 0) && 
                (UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() == 0)))

                this.FXAdESForm = 14;
        }

        // The version comes from the qualifying properties. Version 3 is then raised to 4 when any
        // of the four version-4 lists below is non-empty; a version-3 signature that has just
        // gained one TimeStampValidationData reports version 4 afterwards.
        this.FXAdESVersion = FQualifyingProperties.getXAdESVersion();

        if ((this.FXAdESVersion == 3) && (
            ((UnsignedSignatureProperties.getTimeStampValidationDataList() != null) && 
            (UnsignedSignatureProperties.getTimeStampValidationDataList().getCount() > 0)) || 
            ((UnsignedSignatureProperties.getRefsOnlyTimestampsV2() != null) && 
            (UnsignedSignatureProperties.getRefsOnlyTimestampsV2().getCount() > 0)) || (
            (UnsignedSignatureProperties.getSigAndRefsTimestampsV2() != null) && 
            (UnsignedSignatureProperties.getSigAndRefsTimestampsV2().getCount() > 0)) || (
            (UnsignedSignatureProperties.getArchiveTimestampsV141() != null) && 
            (UnsignedSignatureProperties.getArchiveTimestampsV141().getCount() > 0))))

            this.FXAdESVersion = 4;
    }

    /**
     * Validates Cert without collecting anything for the caller; the PKI cache still receives
     * whatever the validator used.
     */
    protected final TSBXAdESValidity validateCertificate(TElX509Certificate Cert)
    {
        TSBXAdESValidity result;

        result = TSBXAdESValidity.xsvInvalid;

        result = validateCertificateAndCollectRevocationInfo(Cert, (TElCustomCertStorage) null, 
            (TElCustomCRLStorage) null, (ArrayList) null);

        return result;
    }

    /**
     * Validates Cert at FValidationMoment, or at the current UTC time when that is empty, and maps
     * the validator's verdict to xsvValid, xsvInvalid or xsvIncomplete. Every certificate, CRL and
     * OCSP response the validator used is added without duplicates to the caller's non-null Certs,
     * CRLs and OCSPResponses and to the PKI cache; OCSP responses are added as new copies.
     * Exceptions propagate unless FIgnoreChainValidationErrors is set and
     * SBUtils.defaultExceptionHandler returns false.
     */
    protected final TSBXAdESValidity validateCertificateAndCollectRevocationInfo(TElX509Certificate Cert
        , TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
    {
        TSBXAdESValidity result;
        TElX509CertificateValidator CertValidator;
        TElOCSPResponse OCSPResponse;
        TSBCertificateValidity Validity;
        int Reason;
        Date VM;
        int i;
        int k;
        boolean Found;
        TElX509CertificateValidatorResult Params;

        CertValidator = null;
        OCSPResponse = null;
        Validity = TSBCertificateValidity.cvOk;
        Reason = 0;
        VM = null;
        i = 0;
        k = 0;
        Found = false;
        Params = null;

        // These are the values reported if validation throws and the exception is swallowed:
        // Validity stays cvChainUnvalidated with Reason 0, and the switch below maps that value.
        result = TSBXAdESValidity.xsvIncomplete;
        Validity = TSBCertificateValidity.cvChainUnvalidated;
        Reason = 0;

        loadPKICache();

        // An external validator is used as its owner configured it; only a locally created one is
        // set up below and freed at the end.
        if (FCertificateValidator == null)
            CertValidator = new TElX509CertificateValidator(null);
        else
            CertValidator = FCertificateValidator;

        try
        {
            //init before validation
            if (FCertificateValidator == null)
            {
                CertValidator.setCheckCRL(true);
                CertValidator.setCheckOCSP(true);

                CertValidator.setOfflineMode(FOfflineMode);

                // Ignoring chain errors relaxes the local validator. Revocation checks become
                // optional, validity periods of trusted certificates and CA key usage are not
                // enforced, invalid certificates are still validated, and self-signed certificates
                // are trusted implicitly.
                if (FIgnoreChainValidationErrors)
                {
                    CertValidator.setMandatoryCRLCheck(false);
                    CertValidator.setMandatoryOCSPCheck(false);
                    CertValidator.setMandatoryRevocationCheck(false);
                    CertValidator.setCheckValidityPeriodForTrusted(false);
                    CertValidator.setIgnoreCAKeyUsage(true);
                    CertValidator.setValidateInvalidCertificates(true);
                    CertValidator.setForceCompleteChainValidationForTrusted(false);
                    CertValidator.setImplicitlyTrustSelfSignedCertificates(true);
                }

                // The caller's stores are offered as known data only to a local validator. An
                // external one does not receive them but still gets the cache contents below.
                if ((Certs != null) && (Certs.getCount() > 0))
                    CertValidator.addKnownCertificates(Certs);

                if ((CRLs != null) && (CRLs.getCount() > 0))
                    CertValidator.addKnownCRLs(CRLs);

                if (OCSPResponses != null)
                    for (i = 0; i <= OCSPResponses.getCount() - 1; i++)
                        CertValidator.addKnownOCSPResponses((TElOCSPResponse) (OCSPResponses.getItem(i)));

                // The local validator asks for missing CA certificates through
                // handleCACertificateNeeded, which searches the cache first and then
                // OnCertificateNeeded.
                CertValidator.setOnCACertificateNeeded(new TSBCACertificateNeededEvent(this, 
                    "handleCACertificateNeeded", new Class[] { TObject.class, TElX509Certificate.class }));
            }

            // Cached certificates, CRLs and OCSP responses are offered to either kind of
            // validator; loadPKICache above has already filled the cache.
            CertValidator.addKnownCertificates(FCachedCertificates);
            CertValidator.addKnownCRLs(FCachedCRLs);

            for (i = 0; i <= FCachedOCSPResponses.getCount() - 1; i++)
            {
                CertValidator.addKnownOCSPResponses((TElOCSPResponse) (FCachedOCSPResponses.getItem(i)));
            }

            // Trusted certificates are added on every run, so an external validator accumulates
            // them over repeated calls.
            if (FTrustedCertificates != null)
                CertValidator.addTrustedCertificates(FTrustedCertificates);

            //validate
            doBeforeCertificateValidate(Cert, CertValidator);

            try
            {
                // Result caching is switched off on the validator, including an external one.
                CertValidator.setCacheValidationResults(false);

                // The constructor's empty date means validation at the current UTC time.
                if (!SBUtils.dateTimeEquals(FValidationMoment, SBUtils.emptyDateTime()))
                    VM = FValidationMoment;
                else
                    VM = SBUtils.utcNow();

                Params = new TElX509CertificateValidatorResult();

                try
                {
                    // FForceCompleteChainValidation is passed as the third argument; Validity and
                    // Reason are read only after validate returns normally.
                    CertValidator.validate(Cert, null, FForceCompleteChainValidation, 
                        VM, Params);

                    //analyze results
                    Validity = Params.Validity;
                    Reason = Params.Reason;
                }
                finally
                {
                    Object[] os = new Object[] { Params };
                    SBUtils.freeAndNil(os);
                    Params = (TElX509CertificateValidatorResult) os[0];
                }
            }
            catch (java.lang.Exception ex)
            {
                // The exception is rethrown when defaultExceptionHandler asks for it or chain
                // errors are not ignored; before that, OnAfterCertificateValidate sees cvInvalid
                // with reason 1. When it is swallowed, execution continues with the initial
                // values.
                if (SBUtils.defaultExceptionHandler(ex) || !FIgnoreChainValidationErrors)
                {
                    doAfterCertificateValidate(Cert, CertValidator, TSBCertificateValidity.cvInvalid, 
                        1);

                    throw ex;
                }
            }

            // The after-event sees the final Validity and Reason before they are mapped, and
            // before the used data is copied out.
            doAfterCertificateValidate(Cert, CertValidator, Validity, Reason);

            // Mapping by ordinal: 0 gives xsvValid, 2 gives xsvInvalid, and anything else,
            // including the initial value if unchanged, gives xsvIncomplete unless its ordinal is
            // 0 or 2.
            switch (Validity.fpcOrdinal())
            {
                case 0:
                    result = TSBXAdESValidity.xsvValid;
                    break;

                case 2:
                    result = TSBXAdESValidity.xsvInvalid;
                    break;

                default:
                    result = TSBXAdESValidity.xsvIncomplete;
                    break;
            }

            //save results
            for (i = 0; i <= CertValidator.getUsedCertificates().getCount() - 1; i++)
            {
                // Used certificates are copied into the caller's storage and into the cache; the
                // indexOf test keeps each storage free of duplicates.
                if ((Certs != null) && (Certs.indexOf(CertValidator.getUsedCertificates().
                    getCertificate(i)) < 0))

                    Certs.add(CertValidator.getUsedCertificates().getCertificate(i), true);

                if (FCachedCertificates.indexOf(CertValidator.getUsedCertificates().
                    getCertificate(i)) < 0)

                    FCachedCertificates.add(CertValidator.getUsedCertificates().getCertificate(i), 
                        true);
            }

            // CRLs are matched with sameCRL rather than by identity, so an equivalent CRL already
            // present is not added again.
            for (i = 0; i <= CertValidator.getUsedCRLs().getCount() - 1; i++)
            {
                if (CRLs != null)
                {
                    Found = false;

                    for (k = 0; k <= CRLs.getCount() - 1; k++)
                        if (CRLs.getCRL(k).sameCRL(CertValidator.getUsedCRLs().getCRL(i), true))
                        {
                            Found = true;
                            break;
                        }

                    if (!(Found))

                        CRLs.add(CertValidator.getUsedCRLs().getCRL(i));
                }

                // The cache is updated even when the caller passed no CRL storage.
                Found = false;

                for (k = 0; k <= FCachedCRLs.getCount() - 1; k++)
                    if (FCachedCRLs.getCRL(k).sameCRL(CertValidator.getUsedCRLs().getCRL(i), true))
                    {
                        Found = true;
                        break;
                    }

                if (!(Found))

                    FCachedCRLs.add(CertValidator.getUsedCRLs().getCRL(i));
            }

            for (i = 0; i <= CertValidator.getUsedOCSPResponses().getCount() - 1; i++)
            {
                if (OCSPResponses != null)
                {
                    Found = false;

                    for (k = 0; k <= OCSPResponses.getCount() - 1; k++)
                        if (((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                            getItem(i))).equalsTo((TElOCSPResponse) (OCSPResponses.getItem(k))))
                        {
                            Found = true;
                            break;
                        }

                    if (!(Found))
                    {
                        // New OCSP responses are added as fresh objects assigned from the used
                        // ones, so the caller's list and the cache hold their own objects, which
                        // their owners free later.
                        OCSPResponse = new TElOCSPResponse();
                        OCSPResponses.add(OCSPResponse);
                        OCSPResponse.assign((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                            getItem(i)));
                    }
                }

                Found = false;

                for (k = 0; k <= FCachedOCSPResponses.getCount() - 1; k++)
                    if (((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                        getItem(i))).equalsTo((TElOCSPResponse) (FCachedOCSPResponses.getItem(k))))
                    {
                        Found = true;
                        break;
                    }

                if (!(Found))
                {
                    // The cached copy is freed by clearPKICache.
                    OCSPResponse = new TElOCSPResponse();
                    FCachedOCSPResponses.add(OCSPResponse);
                    OCSPResponse.assign((TElOCSPResponse) (CertValidator.getUsedOCSPResponses().
                        getItem(i)));
                }
            }
        }
        finally
        {
            // Only a validator created here is freed. An external FCertificateValidator keeps the
            // known data added during this call.
            if (FCertificateValidator == null)
            {
                Object[] os = new Object[] { CertValidator };
                SBUtils.freeAndNil(os);
                CertValidator = (TElX509CertificateValidator) os[0];
            }
        }

        return result;

    }

    /**
     * Sleeps for FGracePeriod multiplied by 1000 (a value of 3 is passed as 3000); zero skips the
     * call.
     */
    protected final void allowGracePeriod()
    {
        if (FGracePeriod != 0)
            SBThreading.sleep(FGracePeriod * 1000);
    }

    /**
     * Fires OnBeforeCertificateValidate when a handler is assigned; the handler receives the
     * prepared validator before validate runs.
     */
    protected final void doBeforeCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator
        CertValidator)
    {
        // method.code != null is the test for an assigned handler; the event field itself is never
        // null after construction.
        if (((TSBXAdESBeforeCertificateValidateEvent) FOnBeforeCertificateValidate).method.code != null)
            ((TSBXAdESBeforeCertificateValidateEvent) FOnBeforeCertificateValidate).
                invoke(this, Cert, CertValidator);
    }

    /**
     * Fires OnAfterCertificateValidate with the validator's final verdict, or with cvInvalid and
     * reason 1 before an exception is rethrown.
     */
    protected final void doAfterCertificateValidate(TElX509Certificate Cert, TElX509CertificateValidator
        CertValidator, TSBCertificateValidity Validity, int Reason)
    {
        if (((TSBXAdESAfterCertificateValidateEvent) FOnAfterCertificateValidate).method.code != null)
            ((TSBXAdESAfterCertificateValidateEvent) FOnAfterCertificateValidate).
                invoke(this, Cert, CertValidator, Validity, Reason);
    }

    /**
     * Fires OnBeforeSaveUnsignedProperty with the property object before it is serialised.
     */
    protected final void doBeforeSaveUnsignedProperty(TElXMLAdESElement Element)
    {
        if (((TSBXAdESBeforeSaveUnsignedPropertyEvent) FOnBeforeSaveUnsignedProperty).method.code != 
            null)

            ((TSBXAdESBeforeSaveUnsignedPropertyEvent) FOnBeforeSaveUnsignedProperty).
                invoke(this, Element);
    }

    /**
     * Resolves a certificate for Lookup: first in the PKI cache, then through OnCertificateNeeded.
     * A certificate returned by the handler is added to the cache unless present, and the cached
     * instance is returned. Cert[0] ends null when neither source finds one, and a null Lookup
     * skips the cache search.
     */
    protected final void doCertificateNeeded(TElCertificateLookup Lookup, TElX509Certificate[] Cert)
    {
        int k;

        k = 0;

        Cert[0] = null;

        loadPKICache();

        // loadPKICache runs before the search, so the first request also sees every certificate
        // carried by the signature.
        if (Lookup != null)
        {
            k = FCachedCertificates.findFirst(Lookup);

            if (k >= 0)
            {
                Cert[0] = FCachedCertificates.getCertificate(k);
                return;
            }
        }

        if (((TSBXAdESCertificateNeededEvent) FOnCertificateNeeded).method.code != null)
        {
            Cert[0] = ((TSBXAdESCertificateNeededEvent) FOnCertificateNeeded).invoke(this, Lookup);

            if (Cert[0] != null)
            {
                k = FCachedCertificates.indexOf(Cert[0]);

                if (k < 0)
                {
                    // k is the count before add, which is the index the new entry is appended at;
                    // with 3 cached certificates it lands at index 3.
                    k = FCachedCertificates.getCount();
                    FCachedCertificates.add(Cert[0], true);
                }

                Cert[0] = FCachedCertificates.getCertificate(k);
            }
        }
    }

    /**
     * Validator callback for a missing CA certificate. It builds a lookup for the certificate's
     * issuer, resolves it through doCertificateNeeded and returns null when nothing is found. The
     * lookup object is freed on every path.
     */
    protected final TElX509Certificate handleCACertificateNeeded(TObject Sender, 
        TElX509Certificate Certificate)
    {
        TElX509Certificate result;
        TElCertificateLookup Lookup;

        result = null;
        Lookup = null;

        result = null;
        Lookup = new TElCertificateLookup(null);

        try
        {
            // look up the issuer by subject name
            Lookup.setCriteria(2);

            Lookup.setOptions((short) 3);

            Lookup.getSubjectRDN().assign(Certificate.getIssuerRDN());

            // authority key identifier present: also match by subject key identifier
            if ((Certificate.getExtensions().getIncluded() & 1) == 1)
            {
                Lookup.setCriteria(Lookup.getCriteria() + 128);

                // The issuer's key identifier is taken from this certificate's authority key
                // identifier extension.
                Lookup.setSubjectKeyIdentifier(Certificate.getExtensions().
                    getAuthorityKeyIdentifier().getKeyIdentifier());
            }

            TElX509Certificate[] certificates = new TElX509Certificate[] { result };
            doCertificateNeeded(Lookup, certificates);
            result = certificates[0];
        }
        finally
        {
            Object[] os = new Object[] { Lookup };
            SBUtils.freeAndNil(os);
            Lookup = (TElCertificateLookup) os[0];
        }

        return result;
    }

	/**
	 * Asks OnStoreCertificate for the URI under which Cert is stored. Without a handler URI[0] is
	 * the empty XML string, and the add methods still set that value on the reference.
	 */
	protected final void doStoreCertificate(TElX509Certificate Cert, String[] URI)
	{
		URI[0] = SBXMLDefs.EmptyXMLString;
		if (FOnStoreCertificate.method.code != null)
			URI[0] = FOnStoreCertificate.invoke(this, Cert);
	}

	/**
	 * Same as doStoreCertificate for a CRL, using OnStoreCRL.
	 */
	protected final void doStoreCRL(TElCertificateRevocationList CRL, String[] URI)
	{
		URI[0] = SBXMLDefs.EmptyXMLString;
		if (FOnStoreCRL.method.code != null)
			URI[0] = FOnStoreCRL.invoke(this, CRL);
	}

	/**
	 * Same as doStoreCertificate for an OCSP response, using OnStoreOCSPResponse.
	 */
	protected final void doStoreOCSPResponse(TElOCSPResponse OCSPResponse, String[] URI)
	{
		URI[0] = SBXMLDefs.EmptyXMLString;
		if (FOnStoreOCSPResponse.method.code != null)
			URI[0] = FOnStoreOCSPResponse.invoke(this, OCSPResponse);
	}

	/**
	 * Finds the certificate a CertID designates. It searches the cache by digest, issuer and
	 * serial number, then asks OnRetrieveCertificate, and finally runs doCertificateNeeded with
	 * the same lookup. The lookup is freed on every path.
	 */
	protected final void doRetrieveCertificate(String URI, TElXMLCertID CertID,
		TElX509Certificate[] Cert)
	{
		Cert[0] = null;

		loadPKICache();

		TElCertificateLookup Lookup = new TElCertificateLookup(null);
		try
		{
			Lookup.setCriteria(5121);
			Lookup.setOptions((short)7);
			Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());
			Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));
			Lookup.getIssuerRDN().assign(CertID.getIssuerSerial().getIssuerRDN());
			Lookup.setSerialNumber(CertID.getIssuerSerial().getSerialNumber());
			// A cache hit returns the cached certificate directly and no event fires.
			int k = ((TElCustomCertStorage)FCachedCertificates).findFirst(Lookup);

			if (k < 0)
			{
				TElX509Certificate tmp_cert = null;
				TElXAdESRetrieveCertificateEventParams Params = null;
				TSBBoolean ReleaseObj = new TSBBoolean();
				try
				{
					// Params exists only while a handler is called and is freed in finally, also
					// when the handler throws.
					if (FOnRetrieveCertificate.method.code != null)
					{
						Params = new TElXAdESRetrieveCertificateEventParams();
						Params.Certificate = null;
						Params.ReleaseObj = false;
						FOnRetrieveCertificate.invoke(this, URI, CertID, Params);
						tmp_cert = Params.Certificate;
						// ReleaseObj receives the handler's flag before Params is freed, since it
						// is consulted afterwards.
						TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
					}
				}
				finally
				{
					Object[] tempObject_ = new Object[1];;
					tempObject_[0] = Params;
					SBUtils.freeAndNil(tempObject_);
					Params = (TElXAdESRetrieveCertificateEventParams)tempObject_[0];
				}

				if (tmp_cert != null)
				{
					// A certificate that does not match the CertID is rejected with
					// EElXMLAdESError before it reaches the cache.
					if (!CertID.isMatch(tmp_cert))
						throw new EElXMLAdESError(726288, "Retrieved certificate does not match specified CertID.");

					k = ((TElCustomCertStorage)FCachedCertificates).indexOf(tmp_cert);
					if (k < 0)
					{
						k = ((TElCustomCertStorage)FCachedCertificates).getCount();
						FCachedCertificates.add(tmp_cert, true);
					}
					// Cert[0] comes from the cache at index k, either the existing entry or the
					// one just added.
					Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);

					// With ReleaseObj set, the handler's object is freed after the cache has
					// received it.
					if (TSBBoolean.assign(ReleaseObj))
					{
						Object[] tempObject_1 = new Object[1];;
						tempObject_1[0] = tmp_cert;
						SBUtils.freeAndNil(tempObject_1);
						tmp_cert = (TElX509Certificate)tempObject_1[0];
					}
				}

				// doCertificateNeeded clears its slot first, so Cert[0] ends as whatever the cache
				// search or OnCertificateNeeded yields for Lookup; a certificate cached just above
				// is returned again when it matches Lookup.
				TElX509Certificate[] cert_retr = new TElX509Certificate[1];
				cert_retr[0] = Cert[0];
				doCertificateNeeded(Lookup, cert_retr);
				Cert[0] = cert_retr[0];
			}
			else
				Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);
		}
		finally
		{
			Object[] tempObject_2 = new Object[1];;
			tempObject_2[0] = Lookup;
			SBUtils.freeAndNil(tempObject_2);
			Lookup = (TElCertificateLookup)tempObject_2[0];
		}
	}

	/**
	 * Same steps as doRetrieveCertificate for a CertIDV2. The lookup uses only the certificate
	 * digest, and OnRetrieveCertificateV2 is the event asked.
	 */
	protected final void doRetrieveCertificateV2(String URI, TElXMLCertIDV2 CertID,
		TElX509Certificate[] Cert)
	{
		Cert[0] = null;

		loadPKICache();

		TElCertificateLookup Lookup = new TElCertificateLookup(null);
		try
		{
			Lookup.setCriteria(4096);
			Lookup.setOptions((short)7);
			Lookup.setCertificateHash(CertID.getCertDigest().getDigestValue());
			Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertID.getCertDigest().getDigestMethod())));
			int k = ((TElCustomCertStorage)FCachedCertificates).findFirst(Lookup);

			if (k < 0)
			{
				TElX509Certificate tmp_cert = null;
				TElXAdESRetrieveCertificateEventParams Params = null;
				TSBBoolean ReleaseObj = new TSBBoolean();
				try
				{
					if (FOnRetrieveCertificateV2.method.code != null)
					{
						Params = new TElXAdESRetrieveCertificateEventParams();
						Params.Certificate = null;
						Params.ReleaseObj = false;
						FOnRetrieveCertificateV2.invoke(this, URI, CertID, Params);
						tmp_cert = Params.Certificate;
						TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
					}
				}
				finally
				{
					Object[] tempObject_ = new Object[1];;
					tempObject_[0] = Params;
					SBUtils.freeAndNil(tempObject_);
					Params = (TElXAdESRetrieveCertificateEventParams)tempObject_[0];
				}

				if (tmp_cert != null)
				{
					if (!CertID.isMatch(tmp_cert))
						throw new EElXMLAdESError(726288, "Retrieved certificate does not match specified CertID.");

					k = ((TElCustomCertStorage)FCachedCertificates).indexOf(tmp_cert);
					if (k < 0)
					{
						k = ((TElCustomCertStorage)FCachedCertificates).getCount();
						FCachedCertificates.add(tmp_cert, true);
					}
					Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);

					if (TSBBoolean.assign(ReleaseObj))
					{
						Object[] tempObject_1 = new Object[1];;
						tempObject_1[0] = tmp_cert;
						SBUtils.freeAndNil(tempObject_1);
						tmp_cert = (TElX509Certificate)tempObject_1[0];
					}
				}

				TElX509Certificate[] cert_retr = new TElX509Certificate[1];
				cert_retr[0] = Cert[0];
				doCertificateNeeded(Lookup, cert_retr);
				Cert[0] = cert_retr[0];
			}
			else
				Cert[0] = ((TElCustomCertStorage)FCachedCertificates).getCertificate(k);
		}
		finally
		{
			Object[] tempObject_2 = new Object[1];;
			tempObject_2[0] = Lookup;
			SBUtils.freeAndNil(tempObject_2);
			Lookup = (TElCertificateLookup)tempObject_2[0];
		}
	}

	/**
	 * Retrieves the CRL behind a CRLRef through OnRetrieveCRL only. The cache is not searched
	 * beforehand, and with no handler or a null answer CRL[0] stays null. An accepted CRL is added
	 * to the cache unless sameCRL finds an equivalent, and the cached entry is returned.
	 */
	protected final void doRetrieveCRL(String URI, TElXMLCRLRef CRLRef,
		TElCertificateRevocationList[] CRL)
	{
		CRL[0] = null;

		loadPKICache();

		TElCertificateRevocationList tmp_crl = null;
		TElXAdESRetrieveCRLEventParams Params = null;
		TSBBoolean ReleaseObj = new TSBBoolean();
		try
		{
			// Params exists only while the handler runs and is freed in finally.
			if (FOnRetrieveCRL.method.code != null)
			{
				Params = new TElXAdESRetrieveCRLEventParams();
				Params.CRL = null;
				Params.ReleaseObj = false;
				FOnRetrieveCRL.invoke(this, URI, CRLRef, Params);
				tmp_crl = Params.CRL;
				TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
			}
		}
		finally
		{
			Object[] tempObject_ = new Object[1];;
			tempObject_[0] = Params;
			SBUtils.freeAndNil(tempObject_);
			Params = (TElXAdESRetrieveCRLEventParams)tempObject_[0];
		}

		if (tmp_crl != null)
		{
			// A CRL that does not match the reference is rejected before it reaches the cache.
			if (!CRLRef.isMatch(tmp_crl))
				throw new EElXMLAdESError(726289, "Retrieved CRL does not match specified CRLRef.");

			// look for the same CRL among the cached ones
			int k = -1;
			// Linear sameCRL search; with an empty cache last is -1 and k stays -1.
			int last = ((TElCustomCRLStorage)FCachedCRLs).getCount() - 1;
			int i = 0;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					if (((TElCustomCRLStorage)FCachedCRLs).getCRL(i).sameCRL(tmp_crl, true))
					{
						k = i;
						break;
					}
				}
				while (last > i);
			}
			if (k < 0)
			{
				k = ((TElCustomCRLStorage)FCachedCRLs).getCount();
				FCachedCRLs.add(tmp_crl);
			}
			CRL[0] = ((TElCustomCRLStorage)FCachedCRLs).getCRL(k);

			if (TSBBoolean.assign(ReleaseObj))
			{
				Object[] tempObject_1 = new Object[1];;
				tempObject_1[0] = tmp_crl;
				SBUtils.freeAndNil(tempObject_1);
				tmp_crl = (TElCertificateRevocationList)tempObject_1[0];
			}
		}
	}

	/**
	 * Retrieves an OCSP response through OnRetrieveOCSPResponse and rejects one that does not
	 * match OCSPRef. It returns the equal cached response, or a new copy added to the cache; the
	 * handler's object itself is never stored and is freed when ReleaseObj is set.
	 */
	protected final void doRetrieveOCSPResponse(String URI, TElXMLOCSPRef OCSPRef,
		TElOCSPResponse[] OCSPResponse)
	{
		OCSPResponse[0] = null;

		loadPKICache();

		TElOCSPResponse tmp_resp = null;
		TElXAdESRetrieveOCSPResponseEventParams Params = null;
		TSBBoolean ReleaseObj = new TSBBoolean();
		try
		{
			if (FOnRetrieveOCSPResponse.method.code != null)
			{
				Params = new TElXAdESRetrieveOCSPResponseEventParams();
				Params.OCSPResponse = null;
				Params.ReleaseObj = false;
				FOnRetrieveOCSPResponse.invoke(this, URI, OCSPRef, Params);
				tmp_resp = Params.OCSPResponse;
				TSBBoolean.assign(Params.ReleaseObj).fpcDeepCopy(ReleaseObj);
			}
		}
		finally
		{
			Object[] tempObject_ = new Object[1];;
			tempObject_[0] = Params;
			SBUtils.freeAndNil(tempObject_);
			Params = (TElXAdESRetrieveOCSPResponseEventParams)tempObject_[0];
		}

		if (tmp_resp != null)
		{
			if (!OCSPRef.isMatch(tmp_resp))
				throw new EElXMLAdESError(726290, "Retrieved OCSP response does not match specified OCSPRef.");

			// look for an equal response among the cached ones
			int k = -1;
			// Responses are compared with equalsTo, so a response equal to a cached one reuses
			// that entry.
			int last = FCachedOCSPResponses.getCount() - 1;
			int i = 0;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					if (tmp_resp.equalsTo((TElOCSPResponse) FCachedOCSPResponses.getItem(i)))
					{
						k = i;
						break;
					}
				}
				while (last > i);
			}
			if (k >= 0)
			{
				OCSPResponse[0] = (TElOCSPResponse) FCachedOCSPResponses.getItem(k);
			}
			else
			{
				// The new object is added to the cache before assign copies into it; clearPKICache
				// frees it later.
				OCSPResponse[0] = new TElOCSPResponse();
				FCachedOCSPResponses.add(OCSPResponse[0]);
				OCSPResponse[0].assign(tmp_resp);
			}

			// The handler's object can be freed here because the cache holds a separate copy.
			if (TSBBoolean.assign(ReleaseObj))
			{
				Object[] tempObject_1 = new Object[1];;
				tempObject_1[0] = tmp_resp;
				SBUtils.freeAndNil(tempObject_1);
				tmp_resp = (TElOCSPResponse)tempObject_1[0];
			}
		}
	}

	/**
	 * Returns the timestamp validation data list of the unsigned signature properties, or null
	 * when there are no qualifying properties.
	 */
	protected TElXMLTimeStampValidationDataList getTimeStampValidationDataList()
	{
		TElXMLTimeStampValidationDataList result = null;

		if (FQualifyingProperties == null)
			result = null;
		else
			result = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getTimeStampValidationDataList();

		return result;
	}

	/**
	 * Stores the reference only; this class neither configures nor frees the validator, and null
	 * makes each validation create its own.
	 */
	public final void setCertificateValidator(TElX509CertificateValidator Value)
	{
		FCertificateValidator = Value;
	}

	/**
	 * Stored for the timestamp objects created in addUnsignedPropertiesTimestamp.
	 */
	public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/**
	 * Added as trusted certificates to the validator on every validation; null adds none.
	 */
	public final void setTrustedCertificates(TElCustomCertStorage Value)
	{
		FTrustedCertificates = Value;
	}

	/**
	 * Creates empty event holders and empty cache containers and sets the defaults. Complete chain
	 * validation is forced, chain errors are not ignored, offline mode is off, there is no grace
	 * period and timestamp canonicalization is 1. The version and form start at 1, and the signing
	 * time and validation moment are empty. AOwner is not used in the shown body.
	 */
	public TElXAdESProcessor(TObject AOwner)
	{
		super();
		// Every event field gets its own holder here, which is why the do* methods can read
		// method.code without null checks.
		FOnBeforeSaveUnsignedProperty = new TSBXAdESBeforeSaveUnsignedPropertyEvent();
		FOnBeforeCertificateValidate = new TSBXAdESBeforeCertificateValidateEvent();
		FOnAfterCertificateValidate = new TSBXAdESAfterCertificateValidateEvent();
		FOnCertificateNeeded = new TSBXAdESCertificateNeededEvent();
		FOnStoreCertificate = new TSBXAdESStoreCertificateEvent();FOnStoreCRL = new TSBXAdESStoreCRLEvent();FOnStoreOCSPResponse = new TSBXAdESStoreOCSPResponseEvent();FOnRetrieveCertificate = new TSBXAdESRetrieveCertificateEvent();FOnRetrieveCertificateV2 = new TSBXAdESRetrieveCertificateV2Event();FOnRetrieveCRL = new TSBXAdESRetrieveCRLEvent();FOnRetrieveOCSPResponse = new TSBXAdESRetrieveOCSPResponseEvent();

		// Caches start empty and unloaded, so the first loadPKICache extracts from the signature.
		FTrustedCertificates = null;
		FCachedSignerCertificate = null;
		FCachedCertificates = new TElMemoryCertStorage(null);
		FCachedCRLs = new TElMemoryCRLStorage();
		FCachedOCSPResponses = new ArrayList();
		FCacheLoaded = false;
		// The empty validation moment means the current UTC time is used during validation.
		FValidationMoment = SBUtils.emptyDateTime();
		FForceCompleteChainValidation = true;
		FIgnoreChainValidationErrors = false;
		FOfflineMode = false;
		FGracePeriod = 0;
		FTimestampCanonicalizationMethod = 1;

		FIncluded = 0;
		FXAdESOptions = 0;
		FSigningTime = SBUtils.emptyDateTime();
		FXAdESVersion = 1;
		FXAdESForm = 1;

		FCertificateValidator = null;
		FPolicyId = null;
		FProductionPlace = null;
		FProductionPlaceV2 = null;
		FSignerRole = null;
		FSignerRoleV2 = null;
		FSigningCertificates = null;
		FOwnSigningCertificates = false;
		FQualifyingProperties = null;
		FOwnQualifyingProperties = false;
		FQualifyingPropertiesReferences = null;

		FSignedInfoElement = null;
		FSignatureValueElement = null;

		FKeyInfo = null;
		FReferences = null;
		FObjects = null;
	}

	/**
	 * Creates a processor without an owner.
	 */
	public TElXAdESProcessor()
	{
		this(null);
	}

	/**
	 * Frees the cache contents and then the cache containers, then the signing certificates and
	 * qualifying properties only when this object owns them; references it does not own are just
	 * dropped. clearPKICache must come before the containers are freed because it walks and frees
	 * the cached OCSP responses.
	 */
	@Override
	public void Destroy()
	{
		clearPKICache();
		Object[] tempObject_ = new Object[1];;
		tempObject_[0] = FCachedOCSPResponses;
		SBUtils.freeAndNil(tempObject_);
		FCachedOCSPResponses = (ArrayList)tempObject_[0];
		Object[] tempObject_1 = new Object[1];;
		tempObject_1[0] = FCachedCRLs;
		SBUtils.freeAndNil(tempObject_1);
		FCachedCRLs = (TElMemoryCRLStorage)tempObject_1[0];
		Object[] tempObject_2 = new Object[1];;
		tempObject_2[0] = FCachedCertificates;
		SBUtils.freeAndNil(tempObject_2);
		FCachedCertificates = (TElMemoryCertStorage)tempObject_2[0];

		// Ownership flags decide whether the referenced objects are freed or only forgotten.
		if (!FOwnSigningCertificates)
			FSigningCertificates = null;
		else
		{
			Object[] tempObject_3 = new Object[1];;
			tempObject_3[0] = FSigningCertificates;
			SBUtils.freeAndNil(tempObject_3);
			FSigningCertificates = (TElCustomCertStorage)tempObject_3[0];
		}

		if (!FOwnQualifyingProperties)
			FQualifyingProperties = null;
		else
		{
			Object[] tempObject_4 = new Object[1];;
			tempObject_4[0] = FQualifyingProperties;
			SBUtils.freeAndNil(tempObject_4);
			FQualifyingProperties = (TElXMLQualifyingProperties)tempObject_4[0];
		}

		// The inherited destructor runs last, after all fields of this class are released.
		super.Destroy();
	}

	/**
	 * Adds a counter-signature appended without a formatter.
	 */
	public final void addCounterSignature(TElXMLProcessor Signer)
	{
		addCounterSignature(Signer, null);
	}


    /**
     * Adds Signer's signature as a CounterSignature unsigned property; Signer is cast to
     * TElXMLSigner without a check. Unresolved references that have no digest yet are resolved
     * against elements with a matching Id under the parent of this signature's SignatureValue
     * element, and their digests are computed. An empty CounterSignature element is appended first
     * and the signer saves into it; if saving fails, the element is removed and the error
     * rethrown.
     */
    public void addCounterSignature(TElXMLProcessor Signer, TElXMLCustomFormatter Formatter) {
        TSBObject NodeRef = new TSBObject();
        String id = "";
        TElXMLSigner Sig = null;
        TElXMLCounterSignature CounterSignature = null;
        TElXMLDOMNode Node = null;
        TElXMLReference Ref = null;
        int index = 0;
        // The form gate refuses this property once the signature is past form 3; each add method
        // applies its own threshold (3, 5 or 7).
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 3))
            throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

        ensureUnsignedSignatureProperties(Formatter);
        Sig = (TElXMLSigner)(Signer);
        {
            int stop = Sig.getReferences().getCount() - 1;
            index = 0;
            if (stop >= index)
            {
                index--;
                do
                {
                    index++;
                    Ref = Sig.getReferences().getReference(index);
                    // Only references that are unresolved and still lack a digest are touched. A
                    // local URI such as '#sig-1' gives the id to search for; any other URI leaves
                    // Node null and the reference is skipped.
                    if (!Ref.isURIResolved())
                    {
                        byte[] digestValue = Ref.getDigestValue();
                        if (((digestValue != null) ? digestValue.length : 0) == 0)
                        {
                            String uri = Ref.getURI();
                            // one-element array carries the var parameter
                            String[] idRef = new String[1];
                            system.fpc_initialize_array_unicodestring(idRef, 0);
                            // idRef is a one-element array so extractIdFromLocalURI can return the
                            // extracted id.
                            boolean extractIdFromLocalURI = SBXMLUtils.extractIdFromLocalURI(uri, idRef);
                            id = idRef[0];
                            if (extractIdFromLocalURI)
                                if ((((id == null) ? 0 : id.length()) > 0))
                                    Node = SBXMLUtils.findElementById((TElXMLDOMElement)((TElXMLDOMNode)FSignatureValueElement).getParentNode(), id);
                                else
                                    Node = null;
                            else
                                Node = null;

                            // A resolved reference gets its node and its digest computed at once,
                            // before the counter-signature is generated.
                            if (Node != null)
                            {
                                Ref.setURINode(Node);
                                Ref.updateDigestValue();
                            }
                        }
                    }

                    String[] idRef = new String[1];
                    system.fpc_initialize_array_unicodestring(idRef, 0);
                    idRef[0] = id;
                    SBUtils.releaseString(idRef);
                    id = idRef[0];
                }
                while (stop > index);
            }

        }

        // The counter-signature object is created for the current version.
        CounterSignature = new TElXMLCounterSignature(FXAdESVersion);
        try
        {
            // The CounterSignature element is appended before signing so that its XML element
            // exists as the target node for Sig.save.
            appendUnsignedSignatureProperty(CounterSignature, Formatter);
            Node = CounterSignature.getXMLElement();
            try
            {
                // Signature type 4 is set before saving. The signature is generated only when its
                // SignedInfo has no canonicalization method yet; otherwise the existing signature
                // is saved.
                Sig.setSignatureType((short) 4);
                String canonicalizationMethod = Sig.getSignature().getSignedInfo().getCanonicalizationMethod();
                if ((((canonicalizationMethod == null) ? 0 : canonicalizationMethod.length()) == 0))
                    Sig.generateSignature();

                // NodeRef carries the node into save, and Node is read back from it afterwards.
                TSBObject.assign(Node).fpcDeepCopy(NodeRef);
                Sig.save(NodeRef);
                Node = (TElXMLDOMNode)NodeRef.value;
            }
            catch (Throwable e)
            {
                ((TElXMLDOMElement)FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getXMLElement()).removeChild(Node);
                // The rethrow follows removal of the half-built element, so a failed
                // counter-signature leaves no element behind.
                throw e;
            }
        }
        finally
        {
            // The CounterSignature object is freed in every case; when signing succeeded its XML
            // stays in the document.
            Object[] object = new Object[1];
            object[0] = CounterSignature;
            SBUtils.freeAndNil(object);
            CounterSignature = (TElXMLCounterSignature)object[0];
        }

        // Reloading makes the counter-signature list include the new entry.
        reloadUnsignedSignatureProperties();
    }
    
    /**
     * The formatter-less overloads delegate with a null formatter, which makes
     * appendUnsignedSignatureProperty append elements without formatting.
     */
    public final int addSignatureTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addSignatureTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addSignatureTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    public final int addRefsOnlyTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addRefsOnlyTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addRefsOnlyTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    public final int addSigAndRefsTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addSigAndRefsTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addSigAndRefsTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    public final int addArchiveTimestamp(TElCustomTSPClient ATSPClient) {
        int result = 0;
        result = addArchiveTimestamp(ATSPClient, null);
        return result;
    }

    public abstract int addArchiveTimestamp(TElCustomTSPClient TSPClient, TElXMLCustomFormatter Formatter);

    /**
     * Delegates with digest method 1 and no formatter.
     */
    public final void addAttributeCertificateRefs(TElCustomCertStorage Certs) {
        addAttributeCertificateRefs(Certs, (short) 1, null);
    }

    /**
     * Adds an AttributeCertificateRefs property listing Certs, or AttributeCertificateRefsV2 for
     * an extended form. A null or empty storage does nothing. A form past 5 or an existing
     * property of that kind throws EElXMLAdESError. Each certificate is first offered to
     * OnStoreCertificate, and the URI returned is set on that certificate's reference.
     */
    public void addAttributeCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteCertificateRefs AttrCertRefs = null;
        TElXMLCertIDListV2 AttrCertRefsV2 = null;
        int index = 0;
        int refIndex = 0;
        if (((Certs == null) || (Certs.getCount() == 0)))
            return;

        // The form check comes after the empty-input return, so empty input never throws.
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
            throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

        ensureUnsignedSignatureProperties(Formatter);
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
        {
            AttrCertRefs = (TElXMLCompleteCertificateRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs());
            AttrCertRefsV2 = null;
            // The duplicate test relies on the property having an XML element only after it has
            // been written once.
            if (AttrCertRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }
        else
        {
            AttrCertRefs = null;
            AttrCertRefsV2 = (TElXMLCertIDListV2)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2());
            if (AttrCertRefsV2.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }

        {
            int stop = Certs.getCount() - 1;
            index = 0;
            if (stop >= index)
            {
                index--;
                do
                {
                    index++;
                    URI = "";
                    TElX509Certificate certificate = Certs.getCertificate(index);
                    String[] uriRef = new String[1];
                    system.fpc_initialize_array_unicodestring(uriRef, 0);
                    uriRef[0] = URI;
                    // The store event fires for each certificate before its reference is created.
                    doStoreCertificate(certificate, uriRef);
                    URI = uriRef[0];
                    if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
                    {
						TElXMLCertIDList certRefs = AttrCertRefs.getCertRefs();
						TElX509Certificate certificate1 = Certs.getCertificate(index);
						boolean includeKey;
						// Bit 1 of FXAdESOptions gives includeKey true: options 3 set it, options
						// 2 do not.
						if ((FXAdESOptions & 1) != 1)
							includeKey = false;
						 else
							includeKey = true;
						
                        refIndex = certRefs.addCertificate(certificate1, DigestMethod, includeKey, FXAdESVersion);
                        AttrCertRefs.getCertRefs().getCertID(refIndex).setURI(URI);
                    }
                    else
                    {
                        refIndex = AttrCertRefsV2.addCertificate(Certs.getCertificate(index), DigestMethod, FXAdESVersion);
                        AttrCertRefsV2.getCertID(refIndex).setURI(URI);
                    }

                }
                while (stop > index);
            }

        }

        String[] uriRef = new String[1];
        system.fpc_initialize_array_unicodestring(uriRef, 0);
        uriRef[0] = URI;
        SBUtils.releaseString(uriRef);
        URI = uriRef[0];
        // The kind selected at the start is the one appended, so the check and the append always
        // concern the same element.
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
            appendUnsignedSignatureProperty(AttrCertRefs, Formatter);
        else
            appendUnsignedSignatureProperty(AttrCertRefsV2, Formatter);

        // Reloading makes the attribute certificate refs visible to extraction and timestamping.
        reloadUnsignedSignatureProperties();
    }

    public final void addCompleteCertificateRefs(TElCustomCertStorage Certs) {
        addCompleteCertificateRefs(Certs, (short) 1, null);
    }

    /**
     * Same as addAttributeCertificateRefs for CompleteCertificateRefs or
     * CompleteCertificateRefsV2, chosen by form, with the same empty-input, form-5 and duplicate
     * rules.
     */
    public void addCompleteCertificateRefs(TElCustomCertStorage Certs, short DigestMethod, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteCertificateRefs CompleteCertRefs = null;
        TElXMLCertIDListV2 CompleteCertRefsV2 = null;
        int index = 0;
        int refIndex = 0;
        if (((Certs == null) || (Certs.getCount() == 0)))
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
            throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

        ensureUnsignedSignatureProperties(Formatter);
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
        {
            CompleteCertRefs = (TElXMLCompleteCertificateRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs());
            CompleteCertRefsV2 = null;
            if (CompleteCertRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }
        else
        {
            CompleteCertRefs = null;
            CompleteCertRefsV2 = (TElXMLCertIDListV2)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2());
            if (CompleteCertRefsV2.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        }

        {
            int stop = Certs.getCount() - 1;
            index = 0;
            if (stop >= index)
            {
                index--;
                do
                {
                    index++;
                    URI = "";
                    TElX509Certificate certificate = Certs.getCertificate(index);
                    String[] uriRef = new String[1];
                    system.fpc_initialize_array_unicodestring(uriRef, 0);
                    uriRef[0] = URI;
                    doStoreCertificate(certificate, uriRef);
                    URI = uriRef[0];
                    if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
                    {
                        TElXMLCertIDList certRefs = CompleteCertRefs.getCertRefs();
						TElX509Certificate certificate1 = Certs.getCertificate(index);
						boolean includeKey;
						if ((FXAdESOptions & 1) != 1)
							includeKey = false;
						else
							includeKey = true;
                        refIndex = certRefs.addCertificate(certificate1, DigestMethod, includeKey, FXAdESVersion);
                        // Version 1 references get no URI even when OnStoreCertificate returned
                        // one; the store event still fires for every certificate.
                        if (FXAdESVersion != 1)
                            CompleteCertRefs.getCertRefs().getCertID(refIndex).setURI(URI);

                    }
                    else
                    {
                        refIndex = CompleteCertRefsV2.addCertificate(Certs.getCertificate(index), DigestMethod, FXAdESVersion);
                        if (FXAdESVersion != 1)
                          CompleteCertRefsV2.getCertID(refIndex).setURI(URI);

                    }

                }
                while (stop > index);
            }

        }

        String[] uriRef = new String[1];
        system.fpc_initialize_array_unicodestring(uriRef, 0);
        uriRef[0] = URI;
        SBUtils.releaseString(uriRef);
        URI = uriRef[0];
        // Appends the list built above, version-1 style or V2 according to the form.
        if (!SBXMLAdES.isExtendedXAdESForm(FXAdESForm))
            appendUnsignedSignatureProperty(CompleteCertRefs, Formatter);
        else
            appendUnsignedSignatureProperty(CompleteCertRefsV2, Formatter);

        reloadUnsignedSignatureProperties();
    }

    /**
     * Delegates with digest method 1, responder identified by key, and no formatter.
     */
    public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
        addAttributeRevocationRefs(CRLs, OCSPResponses, (short) 1, true, null);
    }
    
    /**
     * Adds AttributeRevocationRefs for the given CRLs and OCSP responses. It does nothing when
     * both are null or empty, and it throws past form 5 or when the property exists. Each CRL and
     * response is offered to its store event and the returned URI is set on its reference.
     * DigestMethod and ResponderIdByKey are passed to the reference builders.
     */
    public final void addAttributeRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteRevocationRefs AttrRevRefs = null;
        TElOCSPResponse OCSPResponse = null;
        int index = 0;
        int refIndex = 0;
        // One non-empty source is enough; the other may be null and is then skipped.
        if ((((CRLs != null) && (CRLs.getCount() != 0)) || (((OCSPResponses != null) && (OCSPResponses.getCount() != 0)))))
        {
            if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
                throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

            ensureUnsignedSignatureProperties(Formatter);
            AttrRevRefs = (TElXMLCompleteRevocationRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
            if (AttrRevRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

            if (CRLs != null)
            {
                int stop = CRLs.getCount() - 1;
                index = 0;
                if (stop >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        URI = "";
                        TElCertificateRevocationList crl = CRLs.getCRL(index);
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreCRL(crl, uriRef);
                        URI = uriRef[0];
                        // The reference is built after the store event so its identifier can carry
                        // the returned URI.
                        refIndex = AttrRevRefs.getCRLRefs().addCRL(CRLs.getCRL(index), DigestMethod, FXAdESVersion);
                        AttrRevRefs.getCRLRefs().getCRLRef(refIndex).getCRLIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }

            }

            if (OCSPResponses != null)
            {
                int stop = OCSPResponses.getCount() - 1;
                index = 0;
                if (stop >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        URI = "";
                        // Items of OCSPResponses must be TElOCSPResponse objects, since each is
                        // cast without a check.
                        OCSPResponse = (TElOCSPResponse)(TObject)(OCSPResponses.getItem(index));
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreOCSPResponse(OCSPResponse, uriRef);
                        URI = uriRef[0];
                        refIndex = AttrRevRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
                        AttrRevRefs.getOCSPRefs().getOCSPRef(refIndex).getOCSPIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }

            }

            String[] uriRef = new String[1];
            system.fpc_initialize_array_unicodestring(uriRef, 0);
            uriRef[0] = URI;
            SBUtils.releaseString(uriRef);
            URI = uriRef[0];
            appendUnsignedSignatureProperty(AttrRevRefs, Formatter);
            reloadUnsignedSignatureProperties();
        }

    }

    public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses) {
        addCompleteRevocationRefs(CRLs, OCSPResponses, (short) 1, true, null);
    }

    /**
     * Same as addAttributeRevocationRefs for CompleteRevocationRefs, with the same empty-input,
     * form-5 and duplicate rules.
     */
    public final void addCompleteRevocationRefs(TElCustomCRLStorage CRLs, ArrayList OCSPResponses, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
        String URI = "";
        TElXMLCompleteRevocationRefs CompleteRevRefs = null;
        TElOCSPResponse OCSPResponse = null;
        int index = 0;
        int refIndex = 0;
        // The form and duplicate checks are made only when there is something to add.
        if ((((CRLs != null) && (CRLs.getCount() != 0)) || (((OCSPResponses != null) && (OCSPResponses.getCount() != 0)))))
        {
            if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
                throw new EElXMLAdESError(726291, "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");

            ensureUnsignedSignatureProperties(Formatter);
            CompleteRevRefs = (TElXMLCompleteRevocationRefs)(FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
            if (CompleteRevRefs.getXMLElement() != null)
                throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

            if (CRLs != null)
            {
                int stop = CRLs.getCount()  - 1;
                index = 0;
                if ( stop >= index )
                {
                    index--;
                    do
                    {
                        index++;
                        URI = "";
                        TElCertificateRevocationList crl = CRLs.getCRL(index);
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreCRL(crl, uriRef);
                        URI = uriRef[0];
                        refIndex = CompleteRevRefs.getCRLRefs().addCRL(CRLs.getCRL(index), DigestMethod, FXAdESVersion);
                        CompleteRevRefs.getCRLRefs().getCRLRef(refIndex).getCRLIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }
            }

            if (OCSPResponses != null)
            {
                int stop = OCSPResponses.getCount()  - 1;
                index = 0;
                if (stop >= index)
                {
                    index--;
                    do
                    {
                        index++;
                        URI = "";
                        OCSPResponse = (TElOCSPResponse)(TObject)(OCSPResponses.getItem(index));
                        String[] uriRef = new String[1];
                        system.fpc_initialize_array_unicodestring(uriRef, 0);
                        uriRef[0] = URI;
                        doStoreOCSPResponse(OCSPResponse, uriRef);
                        URI = uriRef[0];
                        refIndex = CompleteRevRefs.getOCSPRefs().addOCSP(OCSPResponse, ResponderIdByKey, DigestMethod, FXAdESVersion);
                        CompleteRevRefs.getOCSPRefs().getOCSPRef(refIndex).getOCSPIdentifier().setURI(URI);
                    }
                    while (stop > index);
                }

            }

            String[] uriRef = new String[1];
            system.fpc_initialize_array_unicodestring(uriRef, 0);
            uriRef[0] = URI;
            SBUtils.releaseString(uriRef);
            URI = uriRef[0];
            appendUnsignedSignatureProperty(CompleteRevRefs, Formatter);
            reloadUnsignedSignatureProperties();
        }

    }

    /**
     * Uses the signer certificate found by getSignerCertificate, includes CRLs and OCSP responses,
     * and uses digest method 1, responder by key and no formatter.
     */
    public final TSBXAdESValidity addValidationDataRefs() {
      TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
      result = addValidationDataRefs(null, true, true, (short) 1, true, null);
      return result;
    }
    
    /**
     * Delegates to the six-argument form with both revocation kinds included.
     */
    public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate, short DigestMethod, boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
      TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
      result = addValidationDataRefs(null, true, true, DigestMethod, ResponderIdByKey, Formatter);
      return result;
    }

    /**
     * Validates the signing certificate, collecting its chain, CRLs and OCSP responses, and writes
     * them as CompleteCertificateRefs and CompleteRevocationRefs. For versions other than 1 with
     * certified roles, the same is done for each role certificate, producing attribute refs. The
     * combined validity is returned. Nothing is written when the signer is not xsvValid and errors
     * are not ignored. Temporary stores are freed in finally, also on the early return.
     */
    public TSBXAdESValidity addValidationDataRefs(TElX509Certificate SigningCertificate,
        boolean IncludeCRL,
        boolean IncludeOCSP, short DigestMethod,
        boolean ResponderIdByKey, TElXMLCustomFormatter Formatter) {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        TElMemoryCertStorage CertStorage;
        TElMemoryCRLStorage CRLs;
        ArrayList OCSPResponses;
        int i;
        int Index;
        TSBXAdESValidity
            Validity;

        result = TSBXAdESValidity.xsvInvalid;
        CertStorage = null;
        CRLs = null;
        OCSPResponses = null;
        // Past form 5 references can no longer be added, so the method refuses before validating
        // anything.
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 5))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // The qualifying properties must exist with XML, since the refs are written into them.
        if (FQualifyingProperties == null || FQualifyingProperties.getXMLElement() == null)
        {
            throw new EElXMLAdESError(726285,
                "QualifyingProperties object not found (or signature is not calculated).");
        }

        loadPKICache();

        // A null SigningCertificate is replaced by getSignerCertificate; when that finds none,
        // EElXMLAdESError is thrown.
        if (SigningCertificate == null)
        {
            SigningCertificate = getSignerCertificate();
            if (SigningCertificate == null)
                throw new EElXMLAdESError(726284, "Signing certificate not found");
            
        }

        CertStorage = new TElMemoryCertStorage(null);
        CRLs = null;
        OCSPResponses = null;
        try
        {
            // obtain revocation info
            if (IncludeCRL)
                CRLs = new TElMemoryCRLStorage();
            // A disabled kind stays null, so validation collects nothing of it and the add methods
            // treat it as empty.
            if (IncludeOCSP)
                OCSPResponses = new ArrayList();

            // Collection fills the temporary stores and the PKI cache at the same time.
            result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage,
                CRLs, OCSPResponses);
            if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
            {
                // The signing certificate is removed from the collected chain, so the refs list
                // only the other certificates.
                i = CertStorage.indexOf(SigningCertificate);
                if (i >= 0)
                    CertStorage.remove(i);

                // Each add method checks the form and for an existing property by itself, so an
                // earlier CompleteCertificateRefs makes this call throw.
                addCompleteCertificateRefs(CertStorage, DigestMethod, Formatter);
                addCompleteRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey,
                    Formatter);

                // add cert refs for attribute authorities
                if (FXAdESVersion != 1 &&
                    !FSignerRole.isEmpty() && FSignerRole.getCertifiedRoles().getCount() > 0)
                {
                    // clear cert storage
                    CertStorage.clear();
                    // The stores are emptied before the attribute pass so the attribute refs hold
                    // only data gathered for the role certificates; the OCSP copies are freed
                    // first because this method owns them.
                    if (CRLs != null)
                        CRLs.clear();
                    if (OCSPResponses != null)
                    {
                        for (i = 0; i < OCSPResponses.getCount(); i++)
                        {
                            ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                            OCSPResponses.setItem(i, null);
                        }
                        OCSPResponses.clear();
                    }

                    // validate signer's attribute authorities' certs
                    for (i = 0; i < FSignerRole.getCertifiedRoles().getCount(); i++)
                    {
                        Validity = validateCertificateAndCollectRevocationInfo((
                            (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                            getCertificate(i), CertStorage, CRLs, OCSPResponses);
                        // Combination rule: an incomplete role verdict lowers a valid result to
                        // xsvIncomplete, and an invalid one forces xsvInvalid. Example with errors
                        // ignored: signer valid, role 1 incomplete, role 2 valid gives
                        // xsvIncomplete. Without ignoring, the method returns right after role 1.
                        if (Validity == TSBXAdESValidity.xsvIncomplete && result == TSBXAdESValidity.xsvValid)
                            result = TSBXAdESValidity.xsvIncomplete;
                        else if (Validity == TSBXAdESValidity.xsvInvalid)
                            result = TSBXAdESValidity.xsvInvalid;

                        // Each role certificate itself is removed from the collected chain, as the
                        // signer was above.
                        if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
                        {
                            Index = CertStorage.indexOf((
                                (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                                getCertificate(i));
                            if (Index >= 0)
                                CertStorage.remove(Index);
                        }
                        else
                            // stop without adding attribute authorities' refs
                            return result;
                    }

                    // add attr auths' cert/rev refs
                    addAttributeCertificateRefs(CertStorage, DigestMethod, Formatter);
                    // Attribute refs are written only after every role certificate passed, or when
                    // errors are ignored.
                    addAttributeRevocationRefs(CRLs, OCSPResponses, DigestMethod, ResponderIdByKey,
                        Formatter);
                }
            }
        }
        finally
        {
            // Finally frees the OCSP copies, then the list, the CRL store and the certificate
            // store, on both normal and early exit.
            if (OCSPResponses != null)
            {
                for (i = 0; i < OCSPResponses.getCount(); i++)
                {
                    ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                    OCSPResponses.setItem(i, null);
                }
                OCSPResponses.clear();
            }
            {Object __TempObj[] = {OCSPResponses}; SBUtils.freeAndNil(__TempObj); OCSPResponses = (ArrayList)__TempObj[0];}
            {Object __TempObj[] = {CRLs}; SBUtils.freeAndNil(__TempObj); CRLs = (TElMemoryCRLStorage)__TempObj[0];}
            {Object certStorageRef[] = {CertStorage}; SBUtils.freeAndNil(certStorageRef); CertStorage = (TElMemoryCertStorage)certStorageRef[0];}
        }
        // The result reflects the signer and role verdicts even when errors were ignored and data
        // was written.
        return result;
    }

    /**
     * Delegates without a formatter.
     */
    public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs)
       {
        addAttrAuthoritiesCertValues(Certs, null);
    }

    /**
     * Adds an AttrAuthoritiesCertValues property containing every certificate of Certs. Empty
     * input does nothing; a form past 7 or an existing property throws EElXMLAdESError.
     */
    public final void addAttrAuthoritiesCertValues(TElCustomCertStorage Certs,
        TElXMLCustomFormatter Formatter) {
        TElXMLCertificateValues AttrCertValues;
        int i;

        AttrCertValues = null;

        // if no certificates - exit
        if (Certs == null || Certs.getCount() == 0)
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if cert values property already exists
        AttrCertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getAttrAuthoritiesCertValues();
        // The property counts as existing once it has an XML element.
        if (((TElXMLCustomElement)AttrCertValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // add certs
        for (i = 0; i < Certs.getCount(); i++)
            AttrCertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i),
                FXAdESVersion);

        // append
        appendUnsignedSignatureProperty(AttrCertValues, Formatter);

        reloadUnsignedSignatureProperties();
    }

    public final void addCertificateValues(TElCustomCertStorage Certs)
       {
        addCertificateValues(Certs, null);
    }

    /**
     * Adds a CertificateValues property containing every certificate of Certs, with the same
     * empty-input, form-7 and duplicate rules.
     */
    public final void addCertificateValues(TElCustomCertStorage Certs,
        TElXMLCustomFormatter Formatter) {
        TElXMLCertificateValues CertValues;
        int i;

        CertValues = null;

        // if no certificates - exit
        if (Certs == null || Certs.getCount() == 0)
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if cert values property already exists
        CertValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getCertificateValues();
        // A second call after a successful first one throws here, because the first call gave the
        // property its XML element.
        if (((TElXMLCustomElement)CertValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // add certs
        for (i = 0; i < Certs.getCount(); i++)
            CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i),
                FXAdESVersion);

        // append
        appendUnsignedSignatureProperty(CertValues, Formatter);

        reloadUnsignedSignatureProperties();
    }

    public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
       {
        addAttributeRevocationValues(CRLs, OCSPResponses, null);
    }

    /**
     * Adds an AttributeRevocationValues property holding the CRLs and OCSP responses. It does
     * nothing when both are null or empty, and throws past form 7 or when the property already
     * exists.
     */
    public final void addAttributeRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses,
        TElXMLCustomFormatter Formatter) {
        TElXMLRevocationValues AttrRevValues;
        TElOCSPResponse OCSPResponse;
        int i;

        AttrRevValues = null;
        OCSPResponse = null;

        // if no revocation data - exit
        if ((CRLs == null || CRLs.getCount() == 0) && (OCSPResponses == null || OCSPResponses.
            getCount() == 0))
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if revocation values property already exists
        AttrRevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getAttributeRevocationValues();
        // The duplicate check comes after ensureUnsignedSignatureProperties, so the containers may
        // be created even when this throws.
        if (((TElXMLCustomElement)AttrRevValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // process CRLs
        if (CRLs != null)
        {
            for (i = 0; i < CRLs.getCount(); i++)
                AttrRevValues.getCRLValues().addCRL(CRLs.getCRL(i), FXAdESVersion);
        }

        // process OCSP responses
        if (OCSPResponses != null)
        {
            for (i = 0; i < OCSPResponses.getCount(); i++)
            {
                OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
                AttrRevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
            }
        }

        // append
        appendUnsignedSignatureProperty(AttrRevValues, Formatter);
        reloadUnsignedSignatureProperties();
    }

    public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses)
       {
        addRevocationValues(CRLs, OCSPResponses, null);
    }

    /**
     * Adds a RevocationValues property with the same rules as addAttributeRevocationValues.
     */
    public final void addRevocationValues(TElCustomCRLStorage CRLs, ArrayList OCSPResponses,
        TElXMLCustomFormatter Formatter) {
        TElXMLRevocationValues RevValues;
        TElOCSPResponse OCSPResponse;
        int i;

        RevValues = null;
        OCSPResponse = null;

        // if no revocation data - exit
        if ((CRLs == null || CRLs.getCount() == 0) && (OCSPResponses == null || OCSPResponses.
            getCount() == 0))
            return;

        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        // ensure unsigned properties element exists
        ensureUnsignedSignatureProperties(Formatter);

        // check if revocation values property already exists
        RevValues = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().
            getRevocationValues();
        if (((TElXMLCustomElement)RevValues).getXMLElement() != null)
            throw new EElXMLAdESError(726292, "Unsigned signature property already exists.");

        // process CRLs
        if (CRLs != null)
        {
            for (i = 0; i < CRLs.getCount(); i++)
                RevValues.getCRLValues().addCRL(CRLs.getCRL(i), FXAdESVersion);
        }

        // process OCSP responses
        if (OCSPResponses != null)
        {
            for (i = 0; i < OCSPResponses.getCount(); i++)
            {
                OCSPResponse = (TElOCSPResponse)OCSPResponses.getItem(i);
                RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, FXAdESVersion);
            }
        }

        // append
        appendUnsignedSignatureProperty(RevValues, Formatter);
        reloadUnsignedSignatureProperties();
    }

    /**
     * Uses getSignerCertificate, both revocation kinds and no formatter.
     */
    public final TSBXAdESValidity addValidationDataValues() {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;

        result = addValidationDataValues(null, true, true, null);
        return result;
    }

    /**
     * Delegates with both revocation kinds included.
     */
    public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate,
        TElXMLCustomFormatter Formatter) {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;

        result = addValidationDataValues(SigningCertificate, true, true, Formatter);
        return result;
    }

    /**
     * Works like addValidationDataRefs but writes full certificate and revocation values instead
     * of references, with a form limit of 7. The signing certificate is not removed from the
     * collected chain. Attribute authority values are added only for version 3 and above when
     * certified roles exist.
     */
    public TSBXAdESValidity addValidationDataValues(TElX509Certificate SigningCertificate,
        boolean IncludeCRL,
        boolean IncludeOCSP, TElXMLCustomFormatter Formatter) {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        TElMemoryCertStorage CertStorage;
        TElMemoryCRLStorage CRLs;
        ArrayList OCSPResponses;
        int i;
        int Index;
        TSBXAdESValidity
            Validity;

        result = TSBXAdESValidity.xsvInvalid;
        CertStorage = null;
        CRLs = null;
        OCSPResponses = null;
        if (SBXMLAdES.xAdESFormGreaterThan(FXAdESForm, (short) 7))
        {
            throw new EElXMLAdESError(726291,
                "Failed to add unsigned signature property from a lower XAdES form to existent signature with a higher XAdES form.");
        }

        if (FQualifyingProperties == null || FQualifyingProperties.getXMLElement() == null)
        {
            throw new EElXMLAdESError(726285,
                "QualifyingProperties object not found (or signature is not calculated).");
        }

        loadPKICache();

        if (SigningCertificate == null)
        {
            SigningCertificate = getSignerCertificate();
            if (SigningCertificate == null)
                throw new EElXMLAdESError(726284, "Signing certificate not found");
            
        }

        CertStorage = new TElMemoryCertStorage(null);
        CRLs = null;
        OCSPResponses = null;
        try
        {
            // obtain revocation info
            if (IncludeCRL)
                CRLs = new TElMemoryCRLStorage();
            if (IncludeOCSP)
                OCSPResponses = new ArrayList();

            // Collected data also flows into the PKI cache.
            result = validateCertificateAndCollectRevocationInfo(SigningCertificate, CertStorage,
                CRLs, OCSPResponses);
            // Values are written when the signer validated, or regardless of the verdict when
            // errors are ignored.
            if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
            {
                // add validation data
                addCertificateValues(CertStorage, Formatter);
                addRevocationValues(CRLs, OCSPResponses, Formatter);

                // add cert values for attribute authorities
                if ((FXAdESVersion >= 3) && (!FSignerRole.isEmpty()) && (
                    FSignerRole.getCertifiedRoles().getCount() > 0))
                {
                    // clear cert storage
                    CertStorage.clear();
                    if (CRLs != null)
                        CRLs.clear();
                    if (OCSPResponses != null)
                    {
                        for (i = 0; i < OCSPResponses.getCount(); i++)
                        {
                            ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                            OCSPResponses.setItem(i, null);
                        }
                        OCSPResponses.clear();
                    }

                    // validate signer's attribute authorities' certs
                    for (i = 0; i < FSignerRole.getCertifiedRoles().getCount(); i++)
                    {
                        Validity = validateCertificateAndCollectRevocationInfo((
                            (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                            getCertificate(i), CertStorage, CRLs, OCSPResponses);
                        // Same combination and early return as in addValidationDataRefs:
                        // incomplete lowers valid, invalid overrides, and a weakened result ends
                        // the method unless errors are ignored.
                        if (Validity == TSBXAdESValidity.xsvIncomplete && result == TSBXAdESValidity.xsvValid)
                            result = TSBXAdESValidity.xsvIncomplete;
                        else if (Validity == TSBXAdESValidity.xsvInvalid)
                            result = TSBXAdESValidity.xsvInvalid;

                        if (result == TSBXAdESValidity.xsvValid || FIgnoreChainValidationErrors)
                        {
                            Index = CertStorage.indexOf((
                                (TElXMLEncapsulatedX509Certificates) FSignerRole.getCertifiedRoles()).
                                getCertificate(i));
                            if (Index >= 0)
                                CertStorage.remove(Index);
                        }
                        else
                            // stop without adding attribute authorities' values
                            return result;
                    }

                    // add attr auths' cert/rev values
                    addAttrAuthoritiesCertValues(CertStorage, Formatter);
                    addAttributeRevocationValues(CRLs, OCSPResponses, Formatter);
                }
            }
        }
        finally
        {
            if (OCSPResponses != null)
            {
                for (i = 0; i < OCSPResponses.getCount(); i++)
                {
                    ((TElOCSPResponse) OCSPResponses.getItem(i)).Free();
                    OCSPResponses.setItem(i, null);
                }
                OCSPResponses.clear();
            }
            {Object __TempObj[] = {OCSPResponses}; SBUtils.freeAndNil(__TempObj); OCSPResponses = (ArrayList)__TempObj[0];}
            {Object __TempObj[] = {CRLs}; SBUtils.freeAndNil(__TempObj); CRLs = (TElMemoryCRLStorage)__TempObj[0];}
            {Object certStorageRef[] = {CertStorage}; SBUtils.freeAndNil(certStorageRef); CertStorage = (TElMemoryCertStorage)certStorageRef[0];}
        }
        return result;
    }


    /**
     * Delegates without a formatter.
     */
    public final TSBXAdESValidity addTimestampValidationData()  {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        result = addTimestampValidationData(null);
        return result;
    }

    /**
     * Collects the TSP infos of every data object timestamp and unsigned timestamp of the
     * signature and writes their validation data through the list overload with an empty URI.
     * FQualifyingProperties must be set. The collected infos are freed in finally.
     */
    public TSBXAdESValidity addTimestampValidationData(TElXMLCustomFormatter Formatter)  {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        TElXMLUnsignedSignatureProperties UnsignedSigProps = null;
        ArrayList TSPInfos = null;
        int i = 0;

        TSPInfos = new ArrayList();
        try
        {
            UnsignedSigProps = FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties();
            // The order of the lists decides the order in which timestamp signers are validated,
            // and therefore where processing stops on the first failure.
            loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getIndividualDataObjectsTimestamps());
            loadTimestampInfos(TSPInfos, FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties().getAllDataObjectsTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getSignatureTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getRefsOnlyTimestampsV2());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getSigAndRefsTimestampsV2());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestamps());
            loadTimestampInfos(TSPInfos, UnsignedSigProps.getArchiveTimestampsV141());
            // The list overload returns xsvInvalid only for a null list; with an empty list it
            // writes nothing and returns xsvValid.
            result = addTimestampValidationData(TSPInfos, "", Formatter);
        }
        finally
        {
            // Each collected info is freed and its slot cleared before the list itself is freed.
            for (i = 0; i <= (TSPInfos.getCount() - 1); i++) {
                ((TElClientTSPInfo)TSPInfos.getItem(i)).Free();
                TSPInfos.setItem(i, null);
            }
            Object[] os = new Object[]{TSPInfos};
            SBUtils.freeAndNil(os);
            TSPInfos = (ArrayList) os[0];
        }
        return result;
    }

    /**
     * Wraps a single TSP info in a list for the list overload. Only the wrapping list is freed
     * here, never the info.
     */
    public final TSBXAdESValidity addTimestampValidationData(TElClientTSPInfo TSPInfo, String URI, TElXMLCustomFormatter Formatter) 
    {
        TSBXAdESValidity result = TSBXAdESValidity.xsvInvalid;
        ArrayList TSPInfos = null;

        TSPInfos = new ArrayList();
        try
        {
            // A null TSPInfo is added as is and is read by the list overload.
            TSPInfos.add(TSPInfo);
            result = addTimestampValidationData(TSPInfos, URI, Formatter);
        }
        finally
        {
            Object[] os = new Object[]{TSPInfos};
            SBUtils.freeAndNil(os);
            TSPInfos = (ArrayList) os[0];
        }
        return result;
    }

    /**
     * Delegates with an empty URI.
     */
    public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, TElXMLCustomFormatter Formatter) 
    {
        addTimestampValidationData(Certs, CRLs, OCSPResponses, "", Formatter);
    }

    /**
     * Writes one TimeStampValidationData property holding Certs, CRLs and OCSP responses. It
     * returns without a change when all three are null or empty. Versions below 3 throw, and
     * version 3 is raised to 4 before the element is created with that version.
     */
    public final void addTimestampValidationData(TElCustomCertStorage Certs, TElCustomCRLStorage CRLs, ArrayList OCSPResponses, String URI, TElXMLCustomFormatter Formatter) 
    {
        TElXMLTimeStampValidationData TimestampValidationData = null;
        TElXMLCertificateValues CertValues = null;
        TElXMLRevocationValues RevValues = null;
        TElOCSPResponse OCSPResponse = null;
        int i = 0;

        // An early return with no data leaves the version unchanged.
        if ( ((Certs == null) || (Certs.getCount() == 0)) && ((CRLs == null) || (CRLs.getCount() == 0)) && ((OCSPResponses == null) || (OCSPResponses.getCount() == 0)) )
        {
            return;
        }
        // Error code 0xB1501 is raised for versions 1 and 2.
        if (FXAdESVersion < 3)
        {
            throw new EElXMLAdESError(0xB1501, "Invalid XAdES version");
        }
        // The upgrade is written to FXAdESVersion before creation, so both the new element and
        // later reloads use version 4.
        if (FXAdESVersion == 3)
        {
            FXAdESVersion = 4;
        }
        ensureUnsignedSignatureProperties(Formatter);
        TimestampValidationData = new TElXMLTimeStampValidationData(FXAdESVersion);
        // The object is added to the in-memory list before it is appended;
        // reloadUnsignedSignatureProperties then reads the properties again from XML.
        FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getTimeStampValidationDataList().add(TimestampValidationData);
        {
            int uriLength = 0;
            if (URI != null)
            {
                uriLength = URI.length();
            }
            // A URI is set only when non-empty; null and the empty string both leave it unset.
            if ( (uriLength > 0) )
            {
                TimestampValidationData.setURI(URI);
            }
        }
        if (Certs != null)
        {
            CertValues = TimestampValidationData.getCertificateValues();
            for (i = 0; i <= (Certs.getCount() - 1); i++) {
                CertValues.getEncapsulatedX509Certificates().addCertificate(Certs.getCertificate(i), (short)FXAdESVersion);
            }
        }
        // The revocation values container is fetched even when there are no CRLs or responses to
        // put in it.
        RevValues = TimestampValidationData.getRevocationValues();
        if (CRLs != null)
        {
            for (i = 0; i <= (CRLs.getCount() - 1); i++) {
                RevValues.getCRLValues().addCRL(CRLs.getCRL(i), (short)FXAdESVersion);
            }
        }
        if (OCSPResponses != null)
        {
            for (i = 0; i <= (OCSPResponses.getCount() - 1); i++) {
                OCSPResponse = (TElOCSPResponse)(((TObject)OCSPResponses.getItem(i)));
                RevValues.getOCSPValues().addOCSPResponse(OCSPResponse, (short)FXAdESVersion);
            }
        }
        // Appending triggers OnBeforeSaveUnsignedProperty and writes the element; the reload makes
        // extraction see it.
        appendUnsignedSignatureProperty(TimestampValidationData, Formatter);
        reloadUnsignedSignatureProperties();
    }

    /**
     * Returns the signer certificate, memoised in FCachedSignerCertificate. When
     * FSigningCertificates has at least one chain, the certificate at the index given by
     * getChain(0) is returned without memoising. Otherwise each SigningCertificate and
     * SigningCertificateV2 CertID is resolved through doCertificateNeeded, falling back to the
     * KeyInfo certificates when none builds a chain. The result is null when nothing qualifies.
     */
    public final TElX509Certificate getSignerCertificate()  {
        TElX509Certificate result = null;
        TElMemoryCertStorage Storage = null;
        TElXMLCertIDList CertIDList = null;
        TElXMLCertIDListV2 CertIDListV2 = null;
        TElCertificateLookup Lookup = null;
        TElX509Certificate Cert = null;
        int i = 0;

        result = null;
        Cert = null;
        // A memoised signer is returned at once; clearPKICache is the only reset in the shown
        // code.
        if (FCachedSignerCertificate == null)
        {
            // A storage with certificates but no chain is treated like no storage at all.
            if ( (FSigningCertificates == null) || ((FSigningCertificates.getCount() <= 0) || (FSigningCertificates.getChainCount() <= 0)) )
            {

                // Without qualifying properties there is nothing to look up, and the result stays
                // null.
                if (FQualifyingProperties != null)
                {
                    CertIDList = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificate();
                    CertIDListV2 = FQualifyingProperties.getSignedProperties().getSignedSignatureProperties().getSigningCertificateV2();
                    Storage = new TElMemoryCertStorage(null);
                    try
                    {
                        for (i = 0; i <= (CertIDList.getCount() - 1); i++) {
                          // A failure for one CertID is swallowed unless
                          // SBUtils.defaultExceptionHandler returns true, so a bad entry does not
                          // stop the others.
                          try
                          {
                              Lookup = new TElCertificateLookup(null);
                              try
                              {
                                  Lookup.setCriteria(5121);
                                  Lookup.setOptions((short)7);
                                  Lookup.setCertificateHash(CertIDList.getCertID(i).getCertDigest().getDigestValue());
                                  Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDList.getCertID(i).getCertDigest().getDigestMethod())));
                                  Lookup.getIssuerRDN().assign(CertIDList.getCertID(i).getIssuerSerial().getIssuerRDN());
                                  Lookup.setSerialNumber(CertIDList.getCertID(i).getIssuerSerial().getSerialNumber());

                                  TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                                  doCertificateNeeded(Lookup, certificates);
                                  Cert = certificates[0];
                                  if (Cert != null)
                                  {
                                      Storage.add(Cert, true);
                                  }
                              }
                              finally
                              {
                                  Object[] os = new Object[]{Lookup};
                                  SBUtils.freeAndNil(os);
                                  Lookup = (TElCertificateLookup) os[0];
                              }
                          }
                          catch (Exception e)
                          {
                            // When the handler returns true the exception escapes, and the finally
                            // blocks still free the lookup and the temporary storage.
                            if (SBUtils.defaultExceptionHandler(e))
                            throw e;
                          }
                        }
                        for (i = 0; i <= (CertIDListV2.getCount() - 1); i++) {
                        try
                        {
                            Lookup = new TElCertificateLookup(null);
                            try
                            {
                                // V2 lookups set only the digest value and algorithm; issuer and
                                // serial are not part of a CertIDV2 lookup here.
                                Lookup.setCriteria(5121);
                                Lookup.setOptions((short)7);
                                Lookup.setCertificateHash(CertIDListV2.getCertID(i).getCertDigest().getDigestValue());
                                Lookup.setCertificateHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(CertIDListV2.getCertID(i).getCertDigest().getDigestMethod())));

                                TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                                doCertificateNeeded(Lookup, certificates);
                                Cert = certificates[0];
                                if (Cert != null)
                                {
                                    Storage.add(Cert, true);
                                }
                            }
                            finally
                            {
                                Object[] os = new Object[]{Lookup};
                                SBUtils.freeAndNil(os);
                                Lookup = (TElCertificateLookup) os[0];
                            }
                        }
                        catch (Exception e)
                        {
                          if (SBUtils.defaultExceptionHandler(e))
                          throw e;
                        }
                      }
                      // If no CertID resolved into a chain, the partial results are discarded and
                      // the KeyInfo certificates are used instead.
                      if ( (Storage.getCount() == 0) || (Storage.getChainCount() == 0) )
                      {
                        Storage.clear();
                        if (FKeyInfo != null)
                        {
                            FKeyInfo.extractAllCertificates(Storage);
                        }
                      }
                      // The signer is only returned when it is already among the cached certificates
                      if ( (Storage.getCount() > 0) && (Storage.getChainCount() > 0) )
                      {
                        Cert = Storage.getCertificate(Storage.getChain(0));
                        // Returning the cache's instance rather than the one in the temporary
                        // Storage, which is freed below, gives a result that outlives this call.
                        i = FCachedCertificates.findByHashSHA1(Cert.getHashSHA1());
                        if (i >= 0)
                        {
                            result = FCachedCertificates.getCertificate(i);
                            FCachedSignerCertificate = result;
                        }
                      }
                    }

                    finally
                    {
                        Object[] os = new Object[]{Storage};
                        SBUtils.freeAndNil(os);
                        Storage = (TElMemoryCertStorage) os[0];
                    }
                }
            }
            else
            {
                // This branch does not set FCachedSignerCertificate, so the storage is consulted
                // again on each call.
                result = FSigningCertificates.getCertificate(FSigningCertificates.getChain(0));
            }
        }
        else
        {
            // A memoised signer is returned even if FSigningCertificates has since been changed.
            result = FCachedSignerCertificate;
        }
        return result;
    }

    /**
     * Frees the cached OCSP responses, empties all three caches and drops the memoised signer, so
     * the next loadPKICache extracts again from the signature.
     */
    public final void clearPKICache() 
    {
        int i = 0;

        // Each response is freed and its slot nulled before the list is cleared.
        if (FCachedOCSPResponses != null)
        {
            for (i = 0; i <= (FCachedOCSPResponses.getCount() - 1); i++) {
                ((TElOCSPResponse)(FCachedOCSPResponses.getItem(i))).Free();
                FCachedOCSPResponses.setItem(i, null);
            }
        }
        // This clear runs outside the null check, so clearPKICache must run while the containers
        // still exist; Destroy calls it before freeing them.
        FCachedOCSPResponses.clear();
        FCachedCRLs.clear();
        FCachedCertificates.clear();
        // Resetting the flag makes the next cache access reload from the signature.
        FCachedSignerCertificate = null;
        FCacheLoaded = false;
    }

    /**
     * Adds to Certs every certificate the signature carries or references: KeyInfo certificates,
     * the signing certificate storage, certified role certificates, certificate values (form 7 and
     * up), references resolved through doRetrieveCertificate or doRetrieveCertificateV2 (form 5
     * and up), and timestamp validation data certificates (version 4 and up). The local class
     * holds the target storage and this instance for its helper methods, which skip certificates
     * already present.
     */
    public void extractAllCertificates(TElCustomCertStorage Certs) 
    {
        // Shared state for the helpers that add certificates to the target storage
        class CertExtractionContext {
            /**
             * Target storage and owning processor shared by the helper methods below.
             */
            public TElCustomCertStorage Certs;
            public TElXAdESProcessor owner;

            public void addCertificateRefs(TElXMLCompleteCertificateRefs CertRefs)
            {
                TElXMLCertID CertID = null;
                TElX509Certificate Cert = null;
                int i = 0;

                    Cert = null;
                if (!CertRefs.isEmpty())
                {
                    for (i = 0; i <= (CertRefs.getCertRefs().getCount() - 1); i++) {
                        CertID = CertRefs.getCertRefs().getCertID(i);

                            // Cert carries the previous iteration's certificate into the array,
                            // but doRetrieveCertificate clears the slot first, so each CertID is
                            // resolved afresh and unresolved ones are skipped.
                            TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                            owner.doRetrieveCertificate(CertID.getURI(), CertID, certificates);
                            Cert = certificates[0];
                        if ( (Cert != null) && (Certs.indexOf(Cert) < 0) )
                        {

                            Certs.add(Cert, true);
                        }
                    }
                }
            }

            public void addCertificateRefsV2(TElXMLCertIDListV2 CertRefs)
            {
                TElXMLCertIDV2 CertID = null;
                TElX509Certificate Cert = null;
                int i = 0;

                Cert = null;
                if (!CertRefs.isEmpty())
                {
                    for (i = 0; i <= (CertRefs.getCount() - 1); i++) {
                        CertID = CertRefs.getCertID(i);

                            // Same per-entry retrieval for V2 identifiers, through
                            // doRetrieveCertificateV2.
                            TElX509Certificate[] certificates = new TElX509Certificate[]{Cert};
                            owner.doRetrieveCertificateV2(CertID.getURI(), CertID, certificates);
                            Cert = certificates[0];
                        if ( (Cert != null) && (Certs.indexOf(Cert) < 0) )
                        {

                            Certs.add(Cert, true);
                        }
                    }
                }
            }

            /**
             * Certificate values are embedded in the signature, so they are added directly without
             * any event.
             */
            public void addCertificateValues(TElXMLCertificateValues CertValues)
            {
                TElX509Certificate Cert = null;
                int i = 0;

                if (!CertValues.isEmpty())
                {
                    for (i = 0; i <= (CertValues.getEncapsulatedX509Certificates().getCount() - 1); i++) {
                        Cert = CertValues.getEncapsulatedX509Certificates().getCertificate(i);
                        if (Certs.indexOf(Cert) < 0)
                        {

                            Certs.add(Cert, true);
                        }
                    }
                }
            }
        }

        // The context is filled before any helper runs.
        CertExtractionContext context = new CertExtractionContext();

        TElXMLTimeStampValidationDataList TSPValidationDataList = null;
        TElX509Certificate Cert = null;
        int i = 0;

        context.Certs = Certs;
        context.owner = this;
        // KeyInfo and signing certificates are added without the duplicate test used elsewhere in
        // this method.
        if (context.owner.FKeyInfo != null)
        {
            context.owner.FKeyInfo.extractAllCertificates(context.Certs);
        }
        // exportTo copies the signing storage's certificates into the target.
        if (context.owner.FSigningCertificates != null)
        {
            context.owner.FSigningCertificates.exportTo(context.Certs);
        }
        // FSignerRole is dereferenced without a null check and must be set before extraction runs.
        if (!context.owner.FSignerRole.isEmpty())
        {
            try
            {
                for (i = 0; i <= (((TElXMLEncapsulatedPKIDataList)context.owner.FSignerRole.getCertifiedRoles()).getCount() - 1); i++) {
                    Cert = ((TElXMLEncapsulatedX509Certificates)context.owner.FSignerRole.getCertifiedRoles()).getCertificate(i);
                    if (context.Certs.indexOf(Cert) < 0)
                    {

                        context.Certs.add(Cert, true);
                    }
                }
            }
            catch (Exception e)
            {
                // Errors while reading role certificates are swallowed unless
                // SBUtils.defaultExceptionHandler returns true.
                if (SBUtils.defaultExceptionHandler(e))
                throw e;
            }
        }
        // Without qualifying properties only KeyInfo, signing and role certificates are added.
        if (context.owner.FQualifyingProperties != null)
        {
            // Value properties are read from form 7 upward and reference properties from form 5
            // upward. Attribute authority values need version 3 or above, and attribute refs any
            // version other than 1.
            if (SBXMLAdES.xAdESFormGreaterOrEqual(context.owner.FXAdESForm, (short)7))
            {
                context.addCertificateValues(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCertificateValues());
                if (context.owner.FXAdESVersion >= 3)
                {
                    context.addCertificateValues(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttrAuthoritiesCertValues());
                }
            }
            if (SBXMLAdES.xAdESFormGreaterOrEqual(context.owner.FXAdESForm, (short)5))
            {
                // For extended forms the V2 reference lists replace the version-1 style ones.
                if (!SBXMLAdES.isExtendedXAdESForm(context.owner.FXAdESForm))
                {
                    context.addCertificateRefs(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefs());
                }
                else
                {
                    context.addCertificateRefsV2(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteCertificateRefsV2());
                }
                if (context.owner.FXAdESVersion != 1)
                {
                    if (!SBXMLAdES.isExtendedXAdESForm(context.owner.FXAdESForm))
                    {
                        context.addCertificateRefs(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefs());
                    }
                    else
                    {
                        context.addCertificateRefsV2(context.owner.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeCertificateRefsV2());
                    }
                }
            }
            // Certificates of every TimeStampValidationData are added for version 4 and above.
            if (context.owner.FXAdESVersion >= 4)
            {
                TSPValidationDataList = context.owner.getTimeStampValidationDataList();
                for (i = 0; i <= (TSPValidationDataList.getCount()  - 1); i++) {
                    context.addCertificateValues(TSPValidationDataList.getTimeStampValidationData(i).getCertificateValues());
                }
            }
        }
    }

  /**
   * Carries the target CRL storage and the processor between the static CRL helpers.
   */
  public static final class CRLExtractionState
  {
    protected TElCustomCRLStorage CRLs;
    protected TElXAdESProcessor self;
  }

  /**
   * Carries the target OCSP list and the processor between the static OCSP helpers.
   */
  public static final class OCSPExtractionState
  {
    protected ArrayList OCSPResponses;
    protected TElXAdESProcessor self;
  }

  /**
   * Adds to CRLs every CRL from revocation values (form 7 and up, attribute values for version 3
   * and up), from revocation refs resolved through doRetrieveCRL (form 5 and up, attribute refs
   * except version 1), and from timestamp validation data (version 4 and up). Any CRL for which
   * sameCRL finds an equivalent already in the target is skipped.
   */
  public final void extractAllCRLs(TElCustomCRLStorage CRLs)
  {
    CRLExtractionState state = new CRLExtractionState();

    state.self = this;
    state.CRLs = CRLs;
    if (state.self.FQualifyingProperties != null) {
      // Embedded values come first, so a referenced CRL equal to an embedded one is not added
      // twice.
      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 7)) {
        addCRLRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
        if (state.self.FXAdESVersion >= 3) {
          addCRLRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
        }
      }

      // Refs are resolved through OnRetrieveCRL, so without a handler they contribute nothing.
      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 5)) {
        addCRLRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
        if (state.self.FXAdESVersion != 1) {
          addCRLRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
        }
      }

      // getTimeStampValidationDataList is reached only with FQualifyingProperties set.
      if (state.self.FXAdESVersion >= 4) {
        TElXMLTimeStampValidationDataList TSPValidationDataList = state.self.getTimeStampValidationDataList();
        for (int i = 0, endRet1 = TSPValidationDataList.getCount() - 1; i <= endRet1; i++)
          addCRLRevocationValues(state, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
      }

    }
  }

  /**
   * Returns true when the target already holds a CRL that sameCRL deems equal; an empty target
   * gives false.
   */
  public static final boolean containCRL(CRLExtractionState state, TElCertificateRevocationList CRL)
  {
    boolean result = false;
    result = false;
    for (int i = 0, endRet1 = state.CRLs.getCount() - 1; i <= endRet1; i++) {
      if (state.CRLs.getCRL(i).sameCRL(CRL, true)) {
        result = true;
        return result;
      }

    }

    return result;
  }

  /**
   * Resolves each CRLRef through doRetrieveCRL and adds the CRL when one is returned and not
   * already present; an empty RevRefs adds nothing.
   */
  public static final void addCRLRevocationRefs(CRLExtractionState state, TElXMLCompleteRevocationRefs RevRefs)
  {
    TElXMLCRLRef CRLRef = null;
    TElCertificateRevocationList CRL = null;

    CRL = null;
    if (!RevRefs.isEmpty()) {
      for (int i = 0, endRet1 = RevRefs.getCRLRefs().getCount() - 1; i <= endRet1; i++) {
        CRLRef = RevRefs.getCRLRefs().getCRLRef(i);

        // Retrieve the referenced CRL; it may be left null.
        TElCertificateRevocationList[] lists = new TElCertificateRevocationList[] { CRL };
        state.self.doRetrieveCRL(CRLRef.getCRLIdentifier().getURI(), CRLRef, lists);
        CRL = lists[0];

        // The CRL added is the cache's entry returned by doRetrieveCRL.
        if (CRL != null && !containCRL(state, CRL)) {
          state.CRLs.add(CRL);
        }

      }
    }
  }

  /**
   * Adds the embedded CRL objects themselves, not copies, skipping duplicates found by sameCRL.
   */
  public static final void addCRLRevocationValues(CRLExtractionState state, TElXMLRevocationValues RevValues)
  {
    TElCertificateRevocationList CRL = null;
    if (!RevValues.isEmpty()) {
      for (int i = 0, endRet1 = RevValues.getCRLValues().getCount() - 1; i <= endRet1; i++) {
        CRL = RevValues.getCRLValues().getCRL(i);
        // The duplicate test runs against the target storage only.
        if (!containCRL(state, CRL)) {
          state.CRLs.add(CRL);
        }

      }
    }
  }

  /**
   * Same walk as extractAllCRLs for OCSP responses. Responses are added as new copies owned by the
   * list's owner; clearPKICache frees those in the cache.
   */
  public final void extractAllOCSPResponses(ArrayList OCSPResponses)
  {
    OCSPExtractionState state = new OCSPExtractionState();

    state.self = this;
    state.OCSPResponses = OCSPResponses;
    if (state.self.FQualifyingProperties != null) {
      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 7)) {
        addOCSPRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getRevocationValues());
        if (state.self.FXAdESVersion >= 3) {
          addOCSPRevocationValues(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationValues());
        }
      }

      if (SBXMLAdES.xAdESFormGreaterOrEqual(state.self.FXAdESForm, (short) 5)) {
        addOCSPRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getCompleteRevocationRefs());
        if (state.self.FXAdESVersion != 1) {
          addOCSPRevocationRefs(state, state.self.FQualifyingProperties.getUnsignedProperties().getUnsignedSignatureProperties().getAttributeRevocationRefs());
        }
      }

      if (state.self.FXAdESVersion >= 4) {
        TElXMLTimeStampValidationDataList TSPValidationDataList = state.self.getTimeStampValidationDataList();
        for (int i = 0, endRet1 = TSPValidationDataList.getCount() - 1; i <= endRet1; i++)
          addOCSPRevocationValues(state, TSPValidationDataList.getTimeStampValidationData(i).getRevocationValues());
      }

    }
  }

  /**
   * Returns true when an equalsTo-equal response is already in the target list; an empty list
   * gives false.
   */
  public static final boolean containOCSPResponse(OCSPExtractionState state, TElOCSPResponse OCSPResponse)
  {
    boolean result = false;
    result = false;
    for (int i = 0, endRet1 = state.OCSPResponses.getCount() - 1; i <= endRet1; i++) {
      if (OCSPResponse.equalsTo((TElOCSPResponse)state.OCSPResponses.getItem(i))) {
        result = true;
        return result;
      }

    }

    return result;
  }

  /**
   * Resolves each OCSPRef through doRetrieveOCSPResponse. TmpOCSPResponse is the cache's entry, so
   * a separate copy goes into the target list, which then owns that copy.
   */
  public static final void addOCSPRevocationRefs(OCSPExtractionState state, TElXMLCompleteRevocationRefs RevRefs)
  {
    TElXMLOCSPRef OCSPRef = null;
    TElOCSPResponse OCSPResponse = null;
    TElOCSPResponse TmpOCSPResponse = null;

    TmpOCSPResponse = null;
    if (!RevRefs.isEmpty()) {
      for (int i = 0, endRet1 = RevRefs.getOCSPRefs().getCount() - 1; i <= endRet1; i++) {
        OCSPRef = RevRefs.getOCSPRefs().getOCSPRef(i);

        // Retrieve the referenced OCSP response; it may be left null.
        TElOCSPResponse[] responses = new TElOCSPResponse[] { TmpOCSPResponse };
        state.self.doRetrieveOCSPResponse(OCSPRef.getOCSPIdentifier().getURI(), OCSPRef, responses);
        TmpOCSPResponse = responses[0];

        // Unresolved references and responses already present are skipped.
        if (TmpOCSPResponse != null && !containOCSPResponse(state, TmpOCSPResponse)) {
          OCSPResponse = new TElOCSPResponse();
          state.OCSPResponses.add(OCSPResponse);
          OCSPResponse.assign(TmpOCSPResponse);
        }

      }
    }
  }

  /**
   * Adds a copy of each embedded OCSP response not already present, so the target list never
   * shares objects with the signature.
   */
  public static final void addOCSPRevocationValues(OCSPExtractionState state, TElXMLRevocationValues RevValues)
  {
    TElOCSPResponse OCSPResponse = null;

    if (!RevValues.isEmpty()) {
      for (int i = 0, endRet1 = RevValues.getOCSPValues().getCount() - 1; i <= endRet1; i++) {
        // A new object is added first and then assigned from the embedded response.
        if (!containOCSPResponse(state, RevValues.getOCSPValues().getOCSPResponse(i))) {
          OCSPResponse = new TElOCSPResponse();
          state.OCSPResponses.add(OCSPResponse);
          OCSPResponse.assign(RevValues.getOCSPValues().getOCSPResponse(i));
        }

      }
    }
  }
  /**
   * Set of XAdESOption-s that define the behavior of the XAdES Processor.
   */
  public int getXAdESOptions() { int result = 0; result = FXAdESOptions; return result; }
  /**
   * Bit 1 turns on the includeKey argument when version-1 style certificate references are added.
   */
  public void setXAdESOptions(int Value) { FXAdESOptions = Value; }
  public int getGracePeriod() { int result = 0; result = FGracePeriod; return result; }
  /**
   * Read by allowGracePeriod; 0 disables the wait.
   */
  public void setGracePeriod(int Value) { FGracePeriod = Value; }
  public boolean getForceCompleteChainValidation() { boolean result = false; result = FForceCompleteChainValidation; return result; }
  /**
   * Passed to the validator on each validation run.
   */
  public void setForceCompleteChainValidation(boolean Value) { FForceCompleteChainValidation = Value; }
  /**
   * Set to true to ignore certificate chain validation errors.
   */
  public boolean getIgnoreChainValidationErrors() { boolean result = false; result = FIgnoreChainValidationErrors; return result; }
  /**
   * Also relaxes a locally created validator and lets the add methods write validation data
   * despite a failed verdict.
   */
  public void setIgnoreChainValidationErrors(boolean Value) { FIgnoreChainValidationErrors = Value; }
  public boolean getOfflineMode() { boolean result = false; result = FOfflineMode; return result; }
  /**
   * Applied only to a validator created inside validateCertificateAndCollectRevocationInfo.
   */
  public void setOfflineMode(boolean Value) { FOfflineMode = Value; }
  public short getTimestampCanonicalizationMethod() { short result = 0; result = FTimestampCanonicalizationMethod; return result; }
  /**
   * Used by version 2, 3 and 4 timestamps created in addUnsignedPropertiesTimestamp.
   */
  public void setTimestampCanonicalizationMethod(short Value) { FTimestampCanonicalizationMethod = Value; }
  public Date getValidationMoment() { Date result = null; result = FValidationMoment; return result; }
  /**
   * An empty date means validation at the current UTC time.
   */
  public void setValidationMoment(Date Value) { FValidationMoment = Value; }
  public TElCustomCertStorage getTrustedCertificates() { TElCustomCertStorage result = null; result = FTrustedCertificates; return result; }

  /**
   * Crypto Provider Manager that provides cryptographic services.
   */
  public TElCustomCryptoProviderManager getCryptoProviderManager() { TElCustomCryptoProviderManager result = null; result = FCryptoProviderManager; return result; }

  /**
   * Certificate Validator used to validate certificates.
   */
  public TElX509CertificateValidator getCertificateValidator() { TElX509CertificateValidator result = null; result = FCertificateValidator; return result; }

  /**
   * Event getters return a copy of the stored handler, and setters copy Value into the existing
   * field, so the field object is never replaced and never becomes null.
   */
  public TSBXAdESBeforeSaveUnsignedPropertyEvent getOnBeforeSaveUnsignedProperty() { TSBXAdESBeforeSaveUnsignedPropertyEvent result = new TSBXAdESBeforeSaveUnsignedPropertyEvent(); FOnBeforeSaveUnsignedProperty.fpcDeepCopy(result); return result; }
  public void setOnBeforeSaveUnsignedProperty(TSBXAdESBeforeSaveUnsignedPropertyEvent Value) { Value.fpcDeepCopy(FOnBeforeSaveUnsignedProperty); }

  public TSBXAdESBeforeCertificateValidateEvent getOnBeforeCertificateValidate() { TSBXAdESBeforeCertificateValidateEvent result = new TSBXAdESBeforeCertificateValidateEvent(); FOnBeforeCertificateValidate.fpcDeepCopy(result); return result; }
  public void setOnBeforeCertificateValidate(TSBXAdESBeforeCertificateValidateEvent Value) { Value.fpcDeepCopy(FOnBeforeCertificateValidate); }

  public TSBXAdESAfterCertificateValidateEvent getOnAfterCertificateValidate() { TSBXAdESAfterCertificateValidateEvent result = new TSBXAdESAfterCertificateValidateEvent(); FOnAfterCertificateValidate.fpcDeepCopy(result); return result; }
  public void setOnAfterCertificateValidate(TSBXAdESAfterCertificateValidateEvent Value) { Value.fpcDeepCopy(FOnAfterCertificateValidate); }

  public TSBXAdESCertificateNeededEvent getOnCertificateNeeded() { TSBXAdESCertificateNeededEvent result = new TSBXAdESCertificateNeededEvent(); FOnCertificateNeeded.fpcDeepCopy(result); return result; }
  public void setOnCertificateNeeded(TSBXAdESCertificateNeededEvent Value) { Value.fpcDeepCopy(FOnCertificateNeeded); }

  public TSBXAdESStoreCertificateEvent getOnStoreCertificate() { TSBXAdESStoreCertificateEvent result = new TSBXAdESStoreCertificateEvent(); FOnStoreCertificate.fpcDeepCopy(result); return result; }
  public void setOnStoreCertificate(TSBXAdESStoreCertificateEvent Value) { Value.fpcDeepCopy(FOnStoreCertificate); }

  public TSBXAdESStoreCRLEvent getOnStoreCRL() { TSBXAdESStoreCRLEvent result = new TSBXAdESStoreCRLEvent(); FOnStoreCRL.fpcDeepCopy(result); return result; }
  public void setOnStoreCRL(TSBXAdESStoreCRLEvent Value) { Value.fpcDeepCopy(FOnStoreCRL); }

  public TSBXAdESStoreOCSPResponseEvent getOnStoreOCSPResponse() { TSBXAdESStoreOCSPResponseEvent result = new TSBXAdESStoreOCSPResponseEvent(); FOnStoreOCSPResponse.fpcDeepCopy(result); return result; }
  public void setOnStoreOCSPResponse(TSBXAdESStoreOCSPResponseEvent Value) { Value.fpcDeepCopy(FOnStoreOCSPResponse); }

}
