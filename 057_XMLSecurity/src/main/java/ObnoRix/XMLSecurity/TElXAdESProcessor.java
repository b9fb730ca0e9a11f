package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNodeSet;

import java.util.Collections;
import java.util.Date;
import org.freepascal.rtl.system;

/**
 * The processor class for XAdES algorithm.
 *
 */
public abstract class TElXAdESProcessor extends TSBBaseObject 
{
  protected int FIncluded;
  protected int FXAdESOptions;
  protected TElXMLSignaturePolicyId FPolicyId;
  protected TElXMLSignatureProductionPlace FProductionPlace;
  protected TElXMLSignatureProductionPlaceV2 FProductionPlaceV2;
  protected TElXMLSignerRole FSignerRole;
  protected TElXMLSignerRoleV2 FSignerRoleV2;
  protected Date FSigningTime;
  protected TElCustomCertStorage FSigningCertificates;
  protected boolean FOwnSigningCertificates;
  protected TElXMLQualifyingProperties FQualifyingProperties;
  protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
  protected boolean FOwnQualifyingProperties;
  protected short FXAdESForm;
  protected short FXAdESVersion;
  protected TElXMLDOMElement FSignedInfoElement;
  protected TElXMLDOMElement FSignatureValueElement;
  protected TElXMLKeyInfo FKeyInfo;
  protected TElXMLReferenceList FReferences;
  protected Object FObjects;
  protected int FGracePeriod;
  protected boolean FOfflineMode;
  protected short FTimestampCanonicalizationMethod;
  protected TElCustomCertStorage FTrustedCertificates;
  protected TElX509Certificate FCachedSignerCertificate;
  protected TElMemoryCertStorage FCachedCertificates;
  protected TElMemoryCRLStorage FCachedCRLs;
  protected ArrayList FCachedOCSPResponses;
  protected boolean FCacheLoaded;
  protected Date FValidationMoment;
  protected boolean FForceCompleteChainValidation;
  protected boolean FIgnoreChainValidationErrors;
  protected TElX509CertificateValidator FCertificateValidator;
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
  protected TElCustomCryptoProviderManager FCryptoProviderManager;

  static
  {
      fpc_init_typed_consts_helper();
  }

  /// <summary>
  /// Obtains a list of unsigned properties to timestamp.
  /// </summary>
  protected final TElXMLNodeSet getUnsignedObjectsForTimestamping(TElXMLUnsignedSignatureProperties UnsignedSigProp, TElXMLGenericTimestamp Timestamp, int TimestampID)
  {
      // Collects the elements one timestamp covers. TimestampID is a bit set choosing groups of
      // unsigned properties, and the result always comes back as a new node set.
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

      // Without a timestamp element every element qualifies. Otherwise only elements placed before
      // the timestamp itself count, so a timestamp never covers itself or later properties.
      if ((Timestamp == null) || (((TElXMLCustomElement) Timestamp).getXMLElement() == null))
          thisLimit = Integer.MAX_VALUE;
      else
          thisLimit = ((TElXMLDOMNode)((TElXMLCustomElement) Timestamp).getXMLElement()).getRelativeIndex();

      NodeList = new ArrayList();

      // Bit 1 alone (TimestampID == 1) adds no signature timestamps, only the SignatureValue
      // further down. Value 3 adds both.
      if (((TimestampID & 1) > 0) && (TimestampID > 1))
      {
          for (i = 0; i <= UnsignedSigProp.getSignatureTimestamps().getCount() - 1; i++)
          {
              Element = ((TElXMLCustomElement) UnsignedSigProp.getSignatureTimestamps().getTimestamp(i)).getXMLElement();
              if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
                  NodeList.add(Element);
          }
      }

      // Bit 2 adds the reference properties. Their value counterparts are added under bit 4.
      if ((TimestampID & 2) > 0)
      {
          Element = ((TElXMLCustomElement) UnsignedSigProp.getCompleteCertificateRefs()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          Element = ((TElXMLCustomElement) UnsignedSigProp.getCompleteRevocationRefs()).getXMLElement();
          if ((Element != null) && (((TElXMLDOMNode)Element).getRelativeIndex() < thisLimit))
              NodeList.add(Element);

          // The attribute reference properties are skipped when FXAdESVersion is 1.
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

      // Bit 0x40 selects the V2 reference properties.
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


      // Bit 4 adds counter signatures, the earlier timestamps, the value properties and archive
      // timestamps.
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

          // The V2 timestamp lists are read only when FXAdESVersion is 4.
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

          // The attribute value properties are read only for FXAdESVersion 3 or 4.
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

          if (FXAdESVersion == 4)
          {
              // Bit 0x20 has an effect only when FXAdESVersion is 4. With any other version it is
              // ignored here.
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

      // The unsigned elements are now in document order. The signature's own elements are inserted
      // in front of them below.
      result = new TElXMLNodeSet(false);
      for (i = 0; i <= NodeList.getCount() - 1; i++)
          result.add((TElXMLDOMElement) NodeList.getItem(i));

      // freeAndNil takes a one-slot array to clear the reference it is given, so NodeList must not
      // be used after this point.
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
              // With bits 1 and 2 set (TimestampID 3), the result is the SignatureValue followed
              // by the sorted unsigned elements. With bit 1 clear, no signature element is added.
              result.insert(0, FSignatureValueElement);
          }
      }
      else
      {
          // All of bits 1, 2 and 4 are set. SignedInfo always goes first, and for versions other
          // than 1 the order is SignedInfo, SignatureValue, KeyInfo (if present), the unsigned
          // elements, then the extra objects.
          result.insert(0, FSignedInfoElement);
          if (FXAdESVersion != 1)
          {
              result.insert(1, FSignatureValueElement);
              if ((FKeyInfo != null) && (((TElXMLCustomElement) FKeyInfo).getXMLElement() != null))
                  result.insert(2, ((TElXMLCustomElement) FKeyInfo).getXMLElement());

              Objects = null;
              // Only a TElXMLObjectList in FObjects is read here.
              if (FObjects instanceof TElXMLObjectList)
                  Objects = (TElXMLObjectList) FObjects;

              for (i = 0; i <= Objects.getCount() - 1; i++)
              {
                  // The object holding the QualifyingProperties is left out, because its contents
                  // are covered piece by piece above.
                  if (((TElXMLCustomElement) Objects.getObject(i)).getXMLElement() == ((TElXMLDOMNode)((TElXMLCustomElement) FQualifyingProperties).getXMLElement()).getParentNode())
                      continue;

                  // With version 4 and bit 0x20, every other object is appended whether or not a
                  // reference points at it.
                  if ((FXAdESVersion == 4) && ((TimestampID & 0x20) > 0)) 
                  {
                      result.add(((TElXMLCustomElement) Objects.getObject(i)).getXMLElement());
                  }
                  else
                  {
                      Found = false;
                      // Otherwise an object is appended only when no reference covers it. A
                      // reference covers it either by resolving to the object's element or by a
                      // URI of "#" plus the object's ID. An object with an empty or null ID can
                      // only match by element.
                      for (F = 0; F <= FReferences.getCount() - 1; F++)
                      {
                          if (((TElXMLCustomElement) Objects.getObject(i)).getXMLElement() == FReferences.getReference(F).getURINode())
                          {
                              Found = true;
                              break;
                          }
                          else if ((Objects.getObject(i).getID() != null ? (Objects.getObject(i).getID().length()) : 0) > 0)
                          {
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
              // Each insert at index 1 pushes the previous one back. The final order is
              // SignedInfo, SignedSignatureProperties, SignedDataObjectProperties, SignatureValue,
              // then the unsigned elements. Either signed-properties element is left out when it
              // has no XML element.
              if (((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement() != null)
                  result.insert(1, ((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedDataObjectProperties()).getXMLElement());

              if (((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedSignatureProperties()).getXMLElement() != null)
                  result.insert(1, ((TElXMLCustomElement) FQualifyingProperties.getSignedProperties().getSignedSignatureProperties()).getXMLElement());
          }
      }

      return result;
  }

}
