package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLC14NTransform;
import ObnoRix.XMLSecurity.TElXMLKeyInfoData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLManifest;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLObjectList;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLReferenceList;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public abstract class TElOfficeOpenXMLBaseSignatureHandler extends TElOfficeOpenXMLCustomSignatureHandler {

  /**
   * Parsed signature XML, created by loadFromPart and freed by reset; completeAsyncSign and
   * updateSignature work on this document, so they need it loaded first.
   */
  protected TElXMLDOMDocument FSignatureDocument;
  /**
   * Verifier bound to the loaded document's root element; the validate overloads swap its key data
   * for each attempt and internalValidate reads its references.
   */
  protected TElXMLVerifier FVerifier;
  /**
   * Memory certificate store filled by loadCertificates from certificate parts and KeyInfo X509
   * data; cleared by reset and freed in Destroy.
   */
  protected TElCustomCertStorage FCertificates;
  /**
   * Signed parts held by this handler, plain and relationship parts alike; each one becomes one
   * manifest reference when signing, and reset frees every item.
   */
  protected ArrayList FSignedParts;
  /**
   * Set by the validate overloads to the certificate whose attempt did not end with status ordinal
   * 3; reset only drops the reference and does not free it.
   */
  protected TElX509Certificate FSignerCertificate;
  /**
   * Set by validate when a non-X509 KeyInfo entry or the caller's key data produced a status other
   * than ordinal 3; reset only drops the reference.
   */
  protected TElXMLKeyInfoData FSignerKeyData;
  /**
   * Digest algorithm code, 1 by default and after reset; it is copied into each signed part at the
   * moment the part is created, so changing it later leaves parts already added unchanged.
   */
  protected short FDigestMethod;
  /**
   * Signing time written as a signature property; internalSign fills it with the current UTC time
   * only when its value is empty.
   */
  protected TElOfficeXMLSignatureTime FSignatureTime;
  /**
   * Tells reset and generateXAdES whether FXAdESProcessor must be freed before it is dropped or
   * replaced.
   */
  protected boolean FOwnXAdESProcessor;
  /**
   * Signature element ID, "idSignature1" by default; the signing-time property targets "#" plus
   * this ID, and loadFromPart overwrites it with the loaded ID.
   */
  protected String FSignatureId;
  /**
   * Preferred file name for a new signature part; createSignaturePart uses it only when no part of
   * that name exists yet.
   */
  protected String FSignatureName;
  /**
   * Embed mode used by the sign and completeAsyncSign overloads that take no explicit mode.
   */
  protected TSBOfficeOpenXMLEmbedCertificate FEmbedCertificateDefault;
  /**
   * XAdES processor: internalSign uses it only when it is a TElXAdESSigner, while loadFromPart
   * installs a fresh verifier here.
   */
  protected TElXAdESProcessor FXAdESProcessor;

  // Asynchronous signing state
  protected boolean FAsyncMode;
  /**
   * Parameters handed to the signer's initiateAsyncSign; null for the overloads that take no
   * parameters.
   */
  protected TElDCParameters FAsyncPars;
  /**
   * Extra data passed to the signer's initiateAsyncSign; reset restores it to an empty array.
   */
  protected byte[] FAsyncData;
  /**
   * State returned by the signer's initiateAsyncSign; endAsyncOperation hands it back, and it
   * stays null if signing failed before that call.
   */
  protected TElDCAsyncState FAsyncState;

  // Events
  protected TSBOfficeXMLSignEvent FOnPrepareSignature = new TSBOfficeXMLSignEvent();
  /**
   * Fired by doBeforeSign after all objects are attached and just before the signature is saved or
   * its async signing is started.
   */
  protected TSBOfficeXMLSignEvent FOnBeforeSign = new TSBOfficeXMLSignEvent();
  /**
   * Fired by doAfterSign after the signature is saved into the document but before the document is
   * written to the signature part.
   */
  protected TSBOfficeXMLSignEvent FOnAfterSign = new TSBOfficeXMLSignEvent();

  /**
   * Counts relationship parts as well as plain parts, including those rebuilt by loadFromPart.
   */
  public final int getSignedPartCount() {
    int result = 0;
    result = FSignedParts.getCount();
    return result;
  }

  /**
   * Allowed only before the signature is calculated; the new code affects parts added later, the
   * package-object reference and the digests generateXAdES configures.
   */
  public final void setDigestMethod(short value) {
    if (!getIsCalculated()) {
      FDigestMethod = value;
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES,
      "Cannot modify signature properties (signature already calculated)");
    }
  }

  /**
   * Switches internalSign into async mode until endAsyncOperation; FAsyncState is cleared so a
   * failed sign does not return a stale state from an earlier call.
   */
  protected final void beginAsyncOperation(TElDCParameters Pars, byte[] AdditionalData) {
    FAsyncMode = true;
    FAsyncPars = Pars;
    // cleared here, the signing operation sets it
    FAsyncState = null;
    FAsyncData = SBUtils.cloneArray(AdditionalData);
  }

  /**
   * Every initiateAsyncSign overload calls this in a finally block, so async mode is switched off
   * even when sign throws; the returned state is then whatever internalSign stored, possibly null.
   */
  protected final TElDCAsyncState endAsyncOperation() {
    TElDCAsyncState result = null;
    // The parameters are cleared and async mode ends. FAsyncData stays set until reset.
    FAsyncPars = null;
    FAsyncMode = false;
    result = FAsyncState;
    return result;
  }

  /**
   * Valid indexes run from 0 to count - 1; with three parts, index 3 or -1 raises the index error
   * carrying the index.
   */
  public final TElOfficeOpenXMLSignedPart getSignedPart(int Index) {
    TElOfficeOpenXMLSignedPart result = null;
    if ((Index < 0) || (FSignedParts.getCount() <= Index)) {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS,
        "Index out of bounds (%d)", Index);
    }

    result = (TElOfficeOpenXMLSignedPart) FSignedParts.getItem(Index);
    return result;
  }

  /**
   * Returns a certificate part for Certificate and reports through PartCreated whether the part is
   * newly created. A part named after the serial number is reused only when it already holds
   * byte-identical content; otherwise a fresh certN.cer name is chosen. Callers use PartCreated to
   * decide what to delete when signing fails.
   */
  protected final TElOfficePackagePart createCertificatePart(TElX509Certificate Certificate,
    TSBBoolean PartCreated) {
    byte[] ba = new byte[0];
    String s = "";
    TElOfficePackagePart result = null;
    TElStream st = null;
    int i = 0;
    ByteArrayOutputStream tmpStream = null;
    try {
      s = "";
      // Assume a new part until an identical existing part proves otherwise, so rollback code
      // deletes only parts made here.
      TSBBoolean.assign(true).fpcDeepCopy(PartCreated);
      // Serial-number naming is tried only when the certificate has a non-empty serial number;
      // otherwise s stays empty and the numbered name below is used.
      if ((Certificate.getSerialNumber() != null
        ? Certificate.getSerialNumber().length
        : 0) > 0) {
        // Reuse the part named after the serial number if it holds the same certificate
        { String[] s1 = new String[1];
          system.fpc_initialize_array_unicodestring(s1, 0);
          s1[0] = s;
          String[] s2 = new String[4];
          system.fpc_initialize_array_unicodestring(s2, 0);
          // The candidate is the origin part's directory, "/", the serial number converted by
          // SBUtils.binaryToString, then ".cer".
          s2[0] = SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI());
          s2[1] = "/";
          s2[2] = SBUtils.binaryToString(Certificate.getSerialNumber());
          s2[3] = ".cer";
          system.fpc_unicodestr_concat_multi(s1, s2);
          s = s1[0];
        }
        result = FPackage.getPart(s);
        if (result != null) {
          st = result.getStream();
          try {
            // Content is compared only when the sizes match and the part is at most 0x8000 bytes;
            // any other existing part leaves PartCreated true and forces a numbered name.
            if (((Certificate.getCertificateSize() == st.getLength())
              && (st.getLength() <= 0x8000))) {
              { byte[][] ba1 = new byte[1][];
                system.fpc_initialize_array_dynarr(ba1, 0);
                ba1[0] = ba;
                SBUtils.setLength(ba1, (int) st.getLength());
                ba = ba1[0];
              }
              st.setPosition(0);
              st.read(ba, 0, (ba != null ? ba.length : 0));
              // PartCreated becomes false only when the stored bytes equal the certificate's
              // binary encoding.
              TSBBoolean.assign(!(SBUtils.compareMem(ba, Certificate.getCertificateBinary())))
                .fpcDeepCopy(PartCreated);
            }
          } finally {
            // The stream is closed in the finally block so a failed read does not leave the part
            // open.
            result.closeStream();
          }
          // Identical certificate already stored: return that part and skip creating a new one.
          if (TSBBoolean.not(PartCreated)) {
            return result;
          }

          // The serial-number name is taken by different content, so clearing s sends control to
          // the numbered search.
          s = "";
        }
      }

      if ((s != null ? s.length() : 0) == 0) {
        s = SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI());
        i = 1;
        // Find the first free certN.cer name
        while (true) {
          String[] s1 = new String[1];
          system.fpc_initialize_array_unicodestring(s1, 0);
          s1[0] = "";
          String[] s2 = new String[4];
          system.fpc_initialize_array_unicodestring(s2, 0);
          s2[0] = s;
          s2[1] = "/cert";
          s2[2] = SBStrUtils.intToStr(i);
          s2[3] = ".cer";
          system.fpc_unicodestr_concat_multi(s1, s2);
          if (FPackage.getPart(s1[0]) == null) {
            s = s1[0];
            break;
          }
          i++;
        }
      }

      // The part gets the certificate content type; the size hint 0x10000 is passed through
      // unchanged.
      result = getPackage().createPart(s,
        "application/vnd.openxmlformats-package.digital-signature-certificate",
        0x10000);
      try {
        tmpStream = new ByteArrayOutputStream();
        // The certificate is serialised into memory first and then written to the part stream in
        // one call.
        Certificate.saveToStream(tmpStream);
        result
          .getStream(false)
          .write(SBUtils.jByteArrayToByteArray(tmpStream.toByteArray()), 0, tmpStream.size());
        result.closeStream();
      } catch (java.lang.Throwable e) {
        getPackage().deletePart(s);
        throw e;
      }
    } finally {
      { byte[][] ba1 = new byte[1][];
        system.fpc_initialize_array_dynarr(ba1, 0);
        ba1[0] = ba;
        SBUtils.releaseArray(ba1);
        ba = ba1[0];
      }
      { String[] s1 = new String[1];
        system.fpc_initialize_array_unicodestring(s1, 0);
        s1[0] = s;
        SBUtils.releaseString(s1);
        s = s1[0];
      }
    }
    return result;
  }

  /**
   * Creates FSignaturePart and links it from the origin part. The name FSignatureName is tried
   * first under the origin part's directory, then the first free sigN.xml. The relationship is
   * appended last, which the rollback in the sign overloads relies on when it deletes the origin
   * part's last relationship.
   */
  protected final void createSignaturePart() {
    String s = "";
    int i = 0;
    s = SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI());
    boolean created = false;
    if ((FSignatureName != null ? FSignatureName.length() : 0) != 0) {
      // Try FSignatureName
      String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = "";
      String[] s2 = new String[3];
      system.fpc_initialize_array_unicodestring(s2, 0);
      s2[0] = s;
      s2[1] = "/";
      s2[2] = FSignatureName;
      system.fpc_unicodestr_concat_multi(s1, s2);
      // If a part already has that name, created stays false and the numbered fallback runs
      // without any error.
      if (FPackage.getPart(s1[0]) == null) {
        FSignaturePart = getPackage().createPart(s1[0],
          "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml",
          0x10000);
        created = true;
      }
    }

    if (!created) {
      // Fall back to the first free sigN.xml
      i = 1;
      // With sig1.xml already present the loop settles on sig2.xml.
      while (true) {
        String[] s1 = new String[1];
        system.fpc_initialize_array_unicodestring(s1, 0);
        s1[0] = "";
        String[] s2 = new String[4];
        system.fpc_initialize_array_unicodestring(s2, 0);
        s2[0] = s;
        s2[1] = "/sig";
        s2[2] = SBStrUtils.intToStr(i);
        s2[3] = ".xml";
        system.fpc_unicodestr_concat_multi(s1, s2);
        if (FPackage.getPart(s1[0]) == null) {
          FSignaturePart = getPackage().createPart(s1[0],
            "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml",
            0x10000);
          break;
        }
        i++;
      }
    }

    // The relationship gets a generated unique ID and a target relative to the origin part's
    // directory, with the signature relationship type.
    FOriginPart
      .getRelationships()
      .add(
      SBOfficeXMLCore.generateUniqueIdForRelationship(FOriginPart.getRelationships()),
      SBOfficeXMLCore.getRelativePartURI(FSignaturePart.getURI(),
      SBOfficeXMLCore.getPartURIPath(FOriginPart.getURI())),
      "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/signature");

    { String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = s;
      SBUtils.releaseString(s1);
      s = s1[0];
    }
  }

  /**
   * Builds and writes the signature. Order matters: flush core properties, stamp the time,
   * configure the signer with the package-object reference first and custom references after it,
   * fire the prepare event, generate, then attach the package object, its manifest and the time
   * property, fire before-sign, save or start async signing, fire after-sign, and write the
   * document. FCalculated is set only after all of this succeeds.
   */
  protected final void internalSign(TElXMLKeyInfoData KeyData, short SignatureMethod,
    boolean IncludeKey) {
    TSBObject sigHolder = new TSBObject();
    TElXMLDOMDocument Doc = null;
    TElXMLSigner Signer = null;
    TElXMLReference Ref = null;
    TElXMLObject PackageObj = null;
    TElXMLManifest Manifest = null;
    TElXMLSignatureProperties SigProps = null;
    TElXMLProperty Prop = null;
    TElXMLDOMNode SigNode = null;
    int i = 0;
    FPackage.flushCoreProperties(); // write pending core properties before signing
    // A time already set by the caller is kept; only an empty value is replaced by the current UTC
    // time.
    if ((FSignatureTime.getValue() != null ? FSignatureTime.getValue().length() : 0) == 0) {
      FSignatureTime.setValueUTC(SBUtils.utcNow());
    }

    Doc = new TElXMLDOMDocument();
    Signer = new TElXMLSigner(null);
    try {
      Signer.setCryptoProviderManager(getCryptoProviderManager());
      // A verifier left by loadFromPart is ignored here; qualifying properties are generated only
      // when the XAdES signer has none yet, so output from generateXAdES is kept.
      if (FXAdESProcessor instanceof TElXAdESSigner) {
        Signer.setXAdESProcessor((TElXAdESSigner) FXAdESProcessor);
        if (Signer.getXAdESProcessor().getQualifyingProperties() == null) {
          Signer.getXAdESProcessor().generate();
        }
      }

      Signer.setSignatureType((short) 4);
      Signer.setCanonicalizationMethod((short) 1);
      Signer.setSignatureMethod(SignatureMethod);
      Ref = new TElXMLReference();
      // This fragment must match the object ID set below and the URI that loadFromPart and
      // internalValidate search for.
      Ref.setURI("#idPackageObject");
      Ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
      Ref.setDigestMethod(FDigestMethod);
      Signer.getReferences().add(Ref);
      // Subclass references are appended after the package-object reference, which stays first in
      // the list.
      createCustomReferences(Signer.getReferences());
      Signer.setIncludeKey(IncludeKey);
      Signer.setKeyData(KeyData);
      doPrepareSignature(Signer);
      if (!FAsyncMode) {
        Signer.generateSignature();
      } else {
        Signer.generateSignatureAsync();
      }
      // The ID is applied after generation; the time property target built below reads it back
      // from the signature.
      Signer.getSignature().setID(FSignatureId);

      // Add objects
      // Package Object
      PackageObj = new TElXMLObject();
      Signer.getSignature().getObjects().add(PackageObj);
      PackageObj.setID("idPackageObject");
      Manifest = new TElXMLManifest();
      PackageObj.getDataList().add(Manifest);
      // Every signed part contributes one manifest reference; a digest is computed only when the
      // part's reference arrives without one.
      for (i = 0; i <= FSignedParts.getCount() - 1; i++) {
        Ref = ((TElOfficeOpenXMLSignedPart) FSignedParts.getItem(i))
          .createReference();
        if ((Ref.getDigestValue() != null ? Ref.getDigestValue().length : 0) == 0) {
          ((TElOfficeOpenXMLSignedPart) FSignedParts.getItem(i))
            .calculateDigest(Ref);
        }
        Manifest.add(Ref);
      }

      // Signature Time Prop
      Prop = new TElXMLProperty();
      // loadFromPart finds the signing time through this property ID.
      Prop.setID("idSignatureTime");
      { String[] s1 = new String[1];
        system.fpc_initialize_array_unicodestring(s1, 0);
        s1[0] = "";
        // Target is "#" followed by the signature ID, for example "#idSignature1" with the default
        // ID.
        system.fpc_unicodestr_concat(s1, "#", Signer.getSignature().getID());
        Prop.setTarget(s1[0]);
      }

      // The SignatureTime XML is appended as a child of a placeholder element that serves as the
      // property node.
      Prop.setPropertyNode(Doc.createElement("dummy"));
      Prop.setOwnPropertyNode(true);
      ((TElXMLDOMNode) Prop.getPropertyNode()).appendChild(FSignatureTime
        .saveToXML(Doc));
      SigProps = new TElXMLSignatureProperties();
      SigProps.add(Prop);
      PackageObj.getDataList().add(SigProps);

      // Custom objects
      createCustomObjects(Signer.getSignature().getObjects(), Prop.getTarget(), Doc,
        null);
      // Custom objects are already attached when the before-sign event fires, so handlers see the
      // complete object list.
      doBeforeSign(Signer);
      // The document travels through sigHolder because the signer can replace the node it writes
      // into; the possibly replaced node is read back afterwards.
      SigNode = Doc;
      if (!FAsyncMode) {
        TSBObject.assign(SigNode).fpcDeepCopy(sigHolder);
        Signer.save(sigHolder);
        SigNode = (TElXMLDOMNode) sigHolder.value;
      } else {
        TSBObject.assign(SigNode).fpcDeepCopy(sigHolder);
        // In async mode the signer returns a state instead of a finished value; endAsyncOperation
        // later hands it to the caller.
        FAsyncState = Signer.initiateAsyncSign(FAsyncPars, sigHolder, FAsyncData);
        SigNode = (TElXMLDOMNode) sigHolder.value;
      }

      doAfterSign(Signer);
      // The document is written to the signature part in both modes, so in async mode the part
      // already exists when completeAsyncSign runs.
      Doc.saveToStream(FSignaturePart.getStream(false));
      FSignaturePart.closeStream();
    } finally {
      { Object[] os = new Object[1];
        os[0] = Signer;
        SBUtils.freeAndNil(os);
        Signer = (TElXMLSigner) os[0];
      }
      { Object[] os = new Object[1];
        os[0] = Doc;
        SBUtils.freeAndNil(os);
        Doc = (TElXMLDOMDocument) os[0];
      }
    }

    // Setting this last means a failed sign leaves the handler uncalculated, so parts and
    // properties can still be changed.
    FCalculated = true;
  }

  /**
   * Checks the loaded signature with the key data currently set on FVerifier. A failing signature
   * value gives either invalid signature or no certificate, depending on whether the verifier
   * still needs key data. After that the references, the custom references and the package-object
   * presence refine the status, and finally each signed part is validated or marked with an
   * invalid signature.
   */
  protected final TSBOfficeOpenXMLSignatureValidationStatus internalValidate() {
    TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
    int i = 0;
    boolean PackageObjectFound = false;
    if (!FVerifier.validateSignature()) {
      if (!FVerifier.getKeyDataNeeded()) {
        result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
      } else {
        result = TSBOfficeOpenXMLSignatureValidationStatus.svsNoCertificate;
      }
    } else {
      result = TSBOfficeOpenXMLSignatureValidationStatus.svsValid;
      PackageObjectFound = false;
      // A failed package-object reference ends the loop with its own status; other failures set
      // the reference-digest status but the loop continues, so a later failing package-object
      // reference can still override it.
      for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++) {
        if (system.fpc_unicodestr_compare_equal(
          FVerifier.getReferences().getReference(i).getURI(), "#idPackageObject")==0) {
          PackageObjectFound = true;
        }
        if (!FVerifier.validateReference(FVerifier.getReferences().getReference(i))) {
          if (system.fpc_unicodestr_compare_equal(
            FVerifier.getReferences().getReference(i).getURI(), "#idPackageObject")==0) {
            result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidPackageObjectReferenceDigest;
            break;
          } else {
            result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidReferenceDigest;
          }
        }
      }

      // Custom references are checked only while the status still has ordinal 1, so an earlier
      // digest failure is never replaced by the application-object status.
      if ((result.fpcOrdinal() == 1)
        && !checkCustomReferences(FVerifier.getReferences())) {
        result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidApplicationObjectReferenceDigest;
      }

      // A signature without a "#idPackageObject" reference gets the package-object status no
      // matter what the earlier checks found.
      if (!PackageObjectFound) {
        result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidPackageObjectReferenceDigest;
      }
    }

    // Parts are checked for status ordinals 1, 7 and 4; all other outcomes mark every part with an
    // invalid signature without digesting it.
    if ((result.fpcOrdinal() == 1)
      || (result.fpcOrdinal() == 7)
      || (result.fpcOrdinal() == 4)) {
      // Check parts
      for (i = 0; i <= FSignedParts.getCount() - 1; i++) {
        // validate runs before the && test, so every part records its own status even after the
        // overall result has been lowered; only ordinal 1 is lowered to valid-but-not-parts.
        if ((((TElOfficeOpenXMLSignedPart) FSignedParts.getItem(i)).validate().fpcOrdinal() != 1)
          && (result.fpcOrdinal() == 1)) {
          result = TSBOfficeOpenXMLSignatureValidationStatus.svsValidButNotParts;
        }
      }
    } else {
      for (i = 0; i <= FSignedParts.getCount() - 1; i++) {
        ((TElOfficeOpenXMLSignedPart) FSignedParts.getItem(i)).FValidationStatus = TSBOfficeOpenXMLPartValidationStatus.pvsInvalidSignature;
      }
    }

    return result;
  }

  /**
   * Fills FCertificates from two sources: parts linked from the signature part through certificate
   * relationships with the certificate content type, and X509 data in the signature's KeyInfo. A
   * certificate part that fails to load is skipped unless the default exception handler asks for a
   * rethrow.
   */
  protected final void loadCertificates() {
    String s = "";
    byte[] tmp = new byte[0];
    TElXMLKeyInfoX509Data X509Data = null;
    TElX509Certificate Cert = null;
    TElOfficePackagePart Part = null;
    int i = 0;
    Cert = null;
    for (i = 0; i <= FSignaturePart.getRelationships().getCount() - 1; i++) {
      if (system.fpc_unicodestr_compare_equal(FSignaturePart.getRelationships().getRelationship(i).getRelationshipType(),
        "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate")==0) {
        // Relationship targets are resolved against the signature part's own directory.
        s = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore
          .getPartURIPath(FSignaturePart.getURI()), FSignaturePart.getRelationships()
          .getRelationship(i).getTarget());
        Part = FPackage.getPart(s);
        if ((Part != null)
          && (system.fpc_unicodestr_compare_equal(Part.getContentType(),
          "application/vnd.openxmlformats-package.digital-signature-certificate")==0)) {
          try {
            Cert = new TElX509Certificate(null);
            try {
              { byte[][] b = new byte[1][];
                system.fpc_initialize_array_dynarr(b, 0);
                b[0] = tmp;
                // The buffer is sized to the whole part stream so the certificate is read in a
                // single call.
                SBUtils.setLength(b, (int) Part.getStream().getSize());
                tmp = b[0];
              }

              Part.getStream().read(tmp, 0, (tmp != null ? tmp.length : 0));
              Cert.loadFromBuffer(tmp, 0, (tmp != null ? tmp.length : 0));
            } finally {
              Part.closeStream();
            }
            FCertificates.add(Cert, true);
          } catch (java.lang.Exception e) {
            // A true result from the handler rethrows; otherwise this certificate is freed and the
            // loop moves on to the next relationship.
            if (SBUtils.defaultExceptionHandler(e)) {
              throw e;
            }
            Object[] os = new Object[1];
            os[0] = Cert;
            SBUtils.freeAndNil(os);
            Cert = (TElX509Certificate) os[0];
          }
        }
      }
    }

    { byte[][] b = new byte[1][];
      system.fpc_initialize_array_dynarr(b, 0);
      b[0] = tmp;
      SBUtils.releaseArray(b);
      tmp = b[0];
    }

    // Fetch and add the certificates from the signature
    for (i = 0; i <= FVerifier.getSignature().getKeyInfo().getCount() - 1; i++) {
      if ((Object) FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data) {
        X509Data = (TElXMLKeyInfoX509Data) (Object) FVerifier.getSignature().getKeyInfo()
          .getItem(i);
        if (X509Data.getCertificate() != null) {
          FCertificates.add(X509Data.getCertificate(), true);
        }
        if (X509Data.getCertStorage() != null) {
          X509Data.getCertStorage().exportTo(FCertificates);
        }
      }
    }
  }

  /**
   * Called by internalValidate only while the status still has ordinal 1; returning false yields
   * the invalid application-object status.
   */
  protected abstract boolean checkCustomReferences(TElXMLReferenceList Refs);

  /**
   * Called by internalSign after the package object exists, with "#" plus the signature ID as the
   * time target, the signing document and a null formatter.
   */
  protected abstract void createCustomObjects(TElXMLObjectList Objects, String SigTimeTargetURI,
    TElXMLDOMDocument Doc, TElXMLCustomFormatter Formatter);

  /**
   * Called right after the package-object reference is added and before key data is set, so these
   * references follow it.
   */
  protected abstract void createCustomReferences(TElXMLReferenceList Refs);

  /**
   * Called near the end of loadFromPart with all loaded objects, before the certificates are
   * collected.
   */
  protected abstract void loadCustomObjects(TElXMLObjectList Objects);

  /**
   * Each event fires only when a handler is assigned, which the non-null method code shows.
   */
  protected void doPrepareSignature(TElXMLSigner Signer) {
    if (FOnPrepareSignature.method.code != null) {
      FOnPrepareSignature.invoke(this, Signer);
    }
  }

  protected void doBeforeSign(TElXMLSigner Signer) {
    if (FOnBeforeSign.method.code != null) {
      FOnBeforeSign.invoke(this, Signer);
    }
  }

  protected void doAfterSign(TElXMLSigner Signer) {
    if (FOnAfterSign.method.code != null) {
      FOnAfterSign.invoke(this, Signer);
    }
  }

  /**
   * Parses the signature part into FSignatureDocument and FVerifier, then rebuilds state from it:
   * the digest method, the signed parts listed in the package object's manifest, the signature ID
   * and the signing time. It finishes with custom objects and certificates. A missing or malformed
   * package object raises EElOfficeSecurityError.
   */
  @Override
  protected void loadFromPart(TElOfficePackagePart Part) {
    String s = "";
    String s2 = "";
    TElStream stream = null;
    TElXMLObject PackageObj = null;
    TElXMLManifest Manifest = null;
    TElXMLReference Ref = null;
    TElXMLSignatureProperties SigProps = null;
    TElOfficeOpenXMLSignedPart SignedPart = null;
    TElXMLDOMElement El = null;
    int i = 0;
    super.loadFromPart(Part);

    // Load the signature XML
    stream = Part.getStream();
    try {
      // Rewinding matters because the part's stream may already have been read or written.
      stream.setPosition(0);
      FSignatureDocument = new TElXMLDOMDocument();
      FSignatureDocument.loadFromStream(stream);
      FVerifier = new TElXMLVerifier(null);
      // The new XAdES verifier is marked as owned so reset frees it.
      FOwnXAdESProcessor = true;
      FXAdESProcessor = new TElXAdESVerifier(null);
      FVerifier.setXAdESProcessor((TElXAdESVerifier) FXAdESProcessor);
      FVerifier.load(FSignatureDocument.getDocumentElement());
    } finally {
      Part.closeStream();
    }

    FVerifier.setCryptoProviderManager(getCryptoProviderManager());

    // Set digest method
    for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++) {
      if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(),
        "#idPackageObject")==0) {
        FDigestMethod = FVerifier.getReferences().getReference(i).getDigestMethod();
        break;
      }
    }

    // Parse the package object's contents
    PackageObj = null;
    for (i = 0; i <= FVerifier.getSignature().getObjects().getCount() - 1; i++) {
      if (system.fpc_unicodestr_compare_equal(FVerifier.getSignature().getObjects()
        .getObject(i).getID(), "idPackageObject")==0) {
        PackageObj = FVerifier.getSignature().getObjects().getObject(i);
        break;
      }
    }

    if (PackageObj == null) {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PACKAGE_OBJECT_ELEMENT_NOT_FOUND,
        "The package-specific Object element not found");
    }

    // The package object must hold exactly two items, one manifest and one signature-properties
    // element, in either order; any other shape is rejected.
    if (PackageObj.getDataList().getCount() == 2) {
      if ((Object) PackageObj.getDataList().getItem(0) instanceof TElXMLManifest
        && ((Object) PackageObj.getDataList().getItem(1) instanceof TElXMLSignatureProperties)) {
        Manifest = (TElXMLManifest) PackageObj.getDataList().getItem(0);
        SigProps = (TElXMLSignatureProperties) PackageObj.getDataList().getItem(1);
      } else if ((Object) PackageObj.getDataList().getItem(1) instanceof TElXMLManifest
        && ((Object) PackageObj.getDataList().getItem(0) instanceof TElXMLSignatureProperties)) {
        Manifest = (TElXMLManifest) PackageObj.getDataList().getItem(1);
        SigProps = (TElXMLSignatureProperties) PackageObj.getDataList().getItem(0);
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PACKAGE_OBJECT_ELEMENT,
          "Invalid package-specific Object element");
      }

      // Extract digests
      for (i = 0; i <= Manifest.getCount() - 1; i++) {
        Ref = Manifest.getReference(i);
        // The query's ContentType value goes to s2 and the path, stripped of the query, is
        // resolved against the signature part's directory; "/word/document.xml?ContentType=x"
        // gives s2 "x" and s "/word/document.xml".
        s = SBOfficeXMLCore.convertPartIRIToURI(Ref.getURI());
        s2 = SBOfficeXMLCore.getValueFromQueryComponent(SBOfficeXMLCore
          .getPartURIQueryComponent(s), "ContentType");
        s = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part
          .getURI()), SBOfficeXMLCore.removePartURIQueryComponent(s));
        // Allowed chains: none; one transform that is C14N or the relationship transform; or two
        // with the relationship transform first and C14N second. So [relationship, C14N] passes
        // while [C14N, relationship] or any chain of three fails.
        if ((Ref.getTransformChain().getCount() == 1)
          && !(Ref.getTransformChain().getTransform(0) instanceof TElXMLC14NTransform)
          && !(Ref.getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform)
          || (Ref.getTransformChain().getCount() == 2)
          && (!(Ref.getTransformChain().getTransform(1) instanceof TElXMLC14NTransform) || !(Ref
          .getTransformChain().getTransform(0) instanceof TElOfficeOpenXMLRelationshipTransform))
          || (Ref.getTransformChain().getCount() > 2)) {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_TRANSFORM_IN_PACKAGE_MANIFEST_ELEMENT,
            "Invalid transform in package-specific Manifest element");
        }
        // References whose content type is the relationships type become relationship parts, which
        // keep source filters; all others become plain signed parts.
        if (system.fpc_unicodestr_compare_equal(s2, "application/vnd.openxmlformats-package.relationships+xml")!=0) {
          SignedPart = new TElOfficeOpenXMLSignedPart(this);
        } else {
          SignedPart = new TElOfficeOpenXMLSignedRelationshipPart(this);
        }
        // A part that fails to load is freed before the exception propagates, so it never lands in
        // FSignedParts.
        try {
          SignedPart.loadFromReference(Ref, s, s2);
          FSignedParts.add(SignedPart);
        } catch (java.lang.Throwable e) {
          Object[] os = new Object[1];
          os[0] = SignedPart;
          SBUtils.freeAndNil(os);
          SignedPart = (TElOfficeOpenXMLSignedPart) os[0];
          throw e;
        }
      }

      // The loaded signature's ID replaces the default and is used as the time property's target
      // below.
      FSignatureId = FVerifier.getSignature().getID();

      // Extract SignatureTime
      for (i = 0; i <= SigProps.getCount() - 1; i++) {
        if (system.fpc_unicodestr_compare_equal(SigProps.getPropery(i).getID(),
          "idSignatureTime")==0) {
          // An empty target is accepted; a non-empty one must equal "#" plus the signature ID, for
          // example "#idSignature1".
          boolean targetMatches = true;
          if ((SigProps.getPropery(i).getTarget() != null
            ? SigProps.getPropery(i).getTarget().length()
            : 0) != 0) {
            String[] s1 = new String[1];
            system.fpc_initialize_array_unicodestring(s1, 0);
            s1[0] = "";
            system.fpc_unicodestr_concat(s1, "#", FVerifier.getSignature().getID());
            targetMatches = system.fpc_unicodestr_compare_equal(SigProps.getPropery(i).getTarget(),
              s1[0])==0;
          }
          if (targetMatches) {
            // The SignatureTime element is looked up in the package digital-signature namespace;
            // if it is absent the time keeps its previous value.
            El = SBXMLUtils.findChildElement(SigProps.getPropery(i).getPropertyNode(),
              "SignatureTime", "http://schemas.openxmlformats.org/package/2006/digital-signature",
              "");
            if (El != null) {
              FSignatureTime.loadFromXML(El);
            }
          }
        }
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PACKAGE_OBJECT_ELEMENT,
        "Invalid package-specific Object element");
    }

    // Certificates are collected last because loadCertificates reads FVerifier's KeyInfo and the
    // signature part's relationships.
    loadCustomObjects(FVerifier.getSignature().getObjects());
    loadCertificates();
    { String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = s;
      SBUtils.releaseString(s1);
      s = s1[0];
    }
    { String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = s2;
      SBUtils.releaseString(s1);
      s2 = s1[0];
    }
  }

  /**
   * Wraps a reflective call to a class's create__fpcvirtualclassmethod__ so that create(cls)
   * dispatches on the class passed in.
   */
  private static final class VirtualCreateProcVar extends FpcBaseProcVarType {
    public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public VirtualCreateProcVar(TMethod meth) {
      super(meth);
    }

    public VirtualCreateProcVar() {
      super();
    }

    /**
     * Calls the wrapped static method with no arguments and casts the result to this handler type.
     */
    public final TElOfficeOpenXMLBaseSignatureHandler invoke() {
      TElOfficeOpenXMLBaseSignatureHandler result = null;
      Object[] args = new Object[0];
      result = (TElOfficeOpenXMLBaseSignatureHandler) invokeObjectFunc(args);
      return result;
    }
  }

  /**
   * Both constructors set the same starting state: digest code 1, default signature ID, embed
   * default ecInSignature, an owned empty certificate store and an empty async data array instead
   * of null.
   */
  public TElOfficeOpenXMLBaseSignatureHandler(TSBBaseObject Owner) {
    super(Owner);
    FSignedParts = new ArrayList();
    FSignatureTime = new TElOfficeXMLSignatureTime();
    FCertificates = new TElMemoryCertStorage(null);
    FDigestMethod = 1;
    FSignatureId = "idSignature1";
    FEmbedCertificateDefault = TSBOfficeOpenXMLEmbedCertificate.ecInSignature;
    FSignatureDocument = null;
    FVerifier = null;
    FSignerCertificate = null;
    FSignerKeyData = null;
    FXAdESProcessor = null;
    FOwnXAdESProcessor = false;
    FAsyncMode = false;
    FAsyncState = null;
    FAsyncPars = null;
    FAsyncData = SBUtils.emptyArray();
  }

  /**
   * Same initialisation as the Owner constructor, relying on the implicit no-argument super
   * constructor.
   */
  public TElOfficeOpenXMLBaseSignatureHandler() {
    FSignedParts = new ArrayList();
    FSignatureTime = new TElOfficeXMLSignatureTime();
    FCertificates = new TElMemoryCertStorage(null);
    FDigestMethod = 1;
    FSignatureId = "idSignature1";
    FEmbedCertificateDefault = TSBOfficeOpenXMLEmbedCertificate.ecInSignature;
    FSignatureDocument = null;
    FVerifier = null;
    FSignerCertificate = null;
    FSignerKeyData = null;
    FXAdESProcessor = null;
    FOwnXAdESProcessor = false;
    FAsyncMode = false;
    FAsyncState = null;
    FAsyncPars = null;
    FAsyncData = SBUtils.emptyArray();
  }

  /**
   * reset runs first so parts, document, verifier and an owned XAdES processor are freed before
   * the containers and strings are released; super.Destroy comes last.
   */
  @Override
  public void Destroy() {
    reset();
    { Object[] os = new Object[1];
      os[0] = FCertificates;
      SBUtils.freeAndNil(os);
      FCertificates = (TElCustomCertStorage) os[0];
    }
    { Object[] os = new Object[1];
      os[0] = FSignatureTime;
      SBUtils.freeAndNil(os);
      FSignatureTime = (TElOfficeXMLSignatureTime) os[0];
    }
    { Object[] os = new Object[1];
      os[0] = FSignedParts;
      SBUtils.freeAndNil(os);
      FSignedParts = (ArrayList) os[0];
    }
    { String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = FSignatureId;
      SBUtils.releaseString(s1);
      FSignatureId = s1[0];
    }
    { String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = FSignatureName;
      SBUtils.releaseString(s1);
      FSignatureName = s1[0];
    }
    super.Destroy();
  }

  /**
   * Returns the handler to an unsigned state. Parts are freed and their slots nulled before the
   * list is cleared, and the XAdES processor is freed only when owned. FSignatureId and
   * FSignatureName are left as they are.
   */
  @Override
  public void reset() {
    int i = 0;
    super.reset();
    for (i = 0; i <= FSignedParts.getCount() - 1; i++) {
      ((TElOfficeOpenXMLSignedPart) FSignedParts.getItem(i)).Free();
      FSignedParts.setItem(i, null);
    }

    FSignedParts.clear();
    { Object[] os = new Object[1];
      os[0] = FSignatureDocument;
      SBUtils.freeAndNil(os);
      FSignatureDocument = (TElXMLDOMDocument) os[0];
    }
    { Object[] os = new Object[1];
      os[0] = FVerifier;
      SBUtils.freeAndNil(os);
      FVerifier = (TElXMLVerifier) os[0];
    }
    FSignatureTime.clear();
    FCertificates.clear();
    FSignerCertificate = null;
    FSignerKeyData = null;
    FDigestMethod = 1;
    FAsyncMode = false;
    FAsyncState = null;
    FAsyncPars = null;
    FAsyncData = SBUtils.emptyArray();
    if (!FOwnXAdESProcessor) {
      FXAdESProcessor = null;
    } else {
      Object[] os = new Object[1];
      os[0] = FXAdESProcessor;
      SBUtils.freeAndNil(os);
      FXAdESProcessor = (TElXAdESProcessor) os[0];
    }
  }

  /**
   * Uses FEmbedCertificateDefault as the embed mode.
   */
  public final void sign(TElX509Certificate Certificate) {
    sign(Certificate, FEmbedCertificateDefault);
  }

  /**
   * Checks run in order: not calculated, attached to a package, at least one signed part, and a
   * certificate unless in async mode. Embed ordinals 1 and 2 store the certificate in a part
   * linked from the signature part; ordinal 2 also signs that part and the signature part's
   * certificate relationships. The key is included in the signature only for ordinal 0.
   */
  public final void sign(TElX509Certificate Certificate,
    TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TSBBoolean CertPartCreated = new TSBBoolean();
    TElXMLKeyInfoX509Data X509Data = null;
    TElOfficePackagePart CertPart = null;
    short SignatureMethod = 0;
    if (!getIsCalculated()) {
      if (FPackage != null) {
        if (FSignedParts.getCount() != 0) {
          if ((Certificate == null) && !FAsyncMode) {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE,
              "No certificate");
          }

          CertPart = null;
          TSBBoolean.assign(false).fpcDeepCopy(CertPartCreated);
          createSignaturePart();
          try {
            if ((Certificate != null)
              && (EmbedCertificate.fpcOrdinal() == 1
              || (EmbedCertificate.fpcOrdinal() == 2))) {
              // Create cert part
              CertPart = createCertificatePart(Certificate, CertPartCreated);
              // Add cert part relationship
              FSignaturePart
                .getRelationships()
                .add(
                SBOfficeXMLCore.generateUniqueIdForRelationship(FSignaturePart
                .getRelationships()),
                SBOfficeXMLCore.getRelativePartURI(CertPart.getURI(),
                SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI())),
                "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");

              // Signing the certificate part and the certificate relationship type brings both
              // under the manifest digests.
              if (EmbedCertificate.fpcOrdinal() == 2) {
                addPart(CertPart);
                addPartRelationshipSourceType(
                  FSignaturePart.getURI(),
                  "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
              }
            }

            if (Certificate != null) {
              X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
              try {
                X509Data.setCertificate(Certificate);
                X509Data.setIncludeDataParams((short) 8);
                X509Data.setIncludeKeyValue(true);
                // The signature method is derived from the certificate's public key algorithm
                // combined with FDigestMethod.
                SignatureMethod = SBOfficeSecurity.selectSignatureMethodByCertificateAlgorithm(
                  Certificate.getPublicKeyAlgorithm(), FDigestMethod);
                internalSign(X509Data, SignatureMethod,
                  EmbedCertificate.fpcOrdinal() == 0);
              } finally {
                Object[] os = new Object[1];
                os[0] = X509Data;
                SBUtils.freeAndNil(os);
                X509Data = (TElXMLKeyInfoX509Data) os[0];
              }
            } else {
              // Without a certificate, which only the async path reaches, signature method code 2
              // is used and the key is included unless the embed ordinal is 3.
              internalSign(null, (short) 2,
                (EmbedCertificate.fpcOrdinal() != 3));
            }
          } catch (java.lang.Exception e) {
            // When the default handler returns false, the last origin relationship added by
            // createSignaturePart is removed and the signature part is deleted; the certificate
            // part is deleted only if this call created it. The exception is rethrown in both
            // branches.
            if (!SBUtils.defaultExceptionHandler(e)) {
              // Clean up
              FOriginPart.getRelationships().delete(FOriginPart.getRelationships().getCount() - 1);
              FPackage.deletePart(FSignaturePart.getURI());
              FSignaturePart = null;
              if (TSBBoolean.and(CertPart != null, CertPartCreated)) {
                FPackage.deletePart(CertPart.getURI());
              }

              throw e;
            } else {
              throw e;
            }
          }
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN,
            "Nothing to sign");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
          "The signature handler is not attached to a document");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN,
        "Cannot sign (signature already calculated)");
    }
  }

  public final void sign(TElCustomCertStorage CertStorage) {
    sign(CertStorage, FEmbedCertificateDefault);
  }

  /**
   * Like the single-certificate overload, but every certificate in the storage gets a certificate
   * part and relationship; the storage is required even in async mode. The signature method comes
   * from the first certificate, and an empty storage raises the unsupported-algorithm error, which
   * the rollback below handles.
   */
  public final void sign(TElCustomCertStorage CertStorage,
    TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TSBBoolean CertPartCreated = new TSBBoolean();
    TElXMLKeyInfoX509Data X509Data = null;
    TElOfficePackagePart CertPart = null;
    ArrayList CertParts = null;
    short SignatureMethod = 0;
    int i = 0;
    if (!getIsCalculated()) {
      if (FPackage != null) {
        if (FSignedParts.getCount() != 0) {
          if (CertStorage == null) {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE,
              "No certificate");
          }

          CertParts = new ArrayList();
          createSignaturePart();
          try {
            if ((EmbedCertificate.fpcOrdinal() == 1)
              || (EmbedCertificate.fpcOrdinal() == 2)) {
              for (i = 0; i <= CertStorage.getCount() - 1; i++) {
                TSBBoolean.assign(false).fpcDeepCopy(CertPartCreated);
                // Create cert part
                CertPart = createCertificatePart(CertStorage.getCertificate(i),
                  CertPartCreated);
                // Only parts created by this call are recorded, so rollback never deletes a reused
                // certificate part.
                if (TSBBoolean.assign(CertPartCreated)) {
                  CertParts.add(CertPart);
                }
                // Add cert part relationship
                FSignaturePart
                  .getRelationships()
                  .add(
                  SBOfficeXMLCore.generateUniqueIdForRelationship(FSignaturePart
                  .getRelationships()),
                  SBOfficeXMLCore.getRelativePartURI(CertPart.getURI(),
                  SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI())),
                  "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
                if (EmbedCertificate.fpcOrdinal() == 2) {
                  addPart(CertPart);
                }
              }

              // The source type is registered once after the loop; addPartRelationshipSourceType
              // would reuse the same relationship part anyway.
              if (EmbedCertificate.fpcOrdinal() == 2) {
                addPartRelationshipSourceType(
                  FSignaturePart.getURI(),
                  "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
              }
            }

            X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
            try {
              X509Data.setCertStorage(CertStorage);
              X509Data.setIncludeDataParams((short) 8);
              X509Data.setIncludeKeyValue(true);
              if (CertStorage.getCount() > 0) {
                SignatureMethod = SBOfficeSecurity
                  .selectSignatureMethodByCertificateAlgorithm(
                  CertStorage.getCertificate(0).getPublicKeyAlgorithm(), FDigestMethod);
              } else {
                throw new EElOfficeSecurityError(
                  SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_CERTIFICATE_PUBLIC_KEY_ALGORITHM,
                  "Unsupported certificate public key algorithm");
              }
              internalSign(X509Data, SignatureMethod,
                (EmbedCertificate.fpcOrdinal() == 0));
            } finally {
              Object[] os = new Object[1];
              os[0] = X509Data;
              SBUtils.freeAndNil(os);
              X509Data = (TElXMLKeyInfoX509Data) os[0];
            }
          } catch (java.lang.Exception e) {
            // Rollback mirrors the single-certificate overload, deleting each newly created
            // certificate part recorded in CertParts.
            if (!SBUtils.defaultExceptionHandler(e)) {
              // Clean up
              FOriginPart.getRelationships().delete(FOriginPart.getRelationships().getCount() - 1);
              FPackage.deletePart(FSignaturePart.getURI());
              FSignaturePart = null;
              for (i = 0; i <= CertParts.getCount() - 1; i++) {
                FPackage.deletePart(((TElOfficePackagePart) CertParts.getItem(i))
                  .getURI());
              }

              Object[] os = new Object[1];
              os[0] = CertParts;
              SBUtils.freeAndNil(os);
              CertParts = (ArrayList) os[0];
              throw e;
            } else {
              throw e;
            }
          }

          // On success only the tracking list is freed; the certificate parts stay in the package.
          Object[] os = new Object[1];
          os[0] = CertParts;
          SBUtils.freeAndNil(os);
          CertParts = (ArrayList) os[0];
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN,
            "Nothing to sign");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
          "The signature handler is not attached to a document");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN,
        "Cannot sign (signature already calculated)");
    }
  }

  /**
   * The caller supplies the key data, signature method and embed flag directly; no certificate
   * parts are created.
   */
  public final void sign(TElXMLKeyInfoData KeyData, short SignatureMethod,
    boolean EmbedKeyInSignature) {
    if (!getIsCalculated()) {
      if (FPackage != null) {
        if (FSignedParts.getCount() != 0) {
          if (KeyData != null) {
            createSignaturePart();
            try {
              internalSign(KeyData, SignatureMethod, EmbedKeyInSignature);
            } catch (java.lang.Exception e) {
              // Rollback removes the origin relationship and the signature part when the default
              // handler does not claim the exception.
              if (!SBUtils.defaultExceptionHandler(e)) {
                // Clean up
                FOriginPart.getRelationships().delete(FOriginPart.getRelationships().getCount() - 1);
                FPackage.deletePart(FSignaturePart.getURI());
                throw e;
              } else {
                throw e;
              }
            }
          } else {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_KEY_DATA, "No key data");
          }
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN,
            "Nothing to sign");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
          "The signature handler is not attached to a document");
      }
    } else {
      throw new EElOfficeSecurityError(733473,
        "Cannot sign (signature already calculated)");
    }
  }

  /**
   * Tries key material in turn until an attempt ends with a status other than ordinal 3: the first
   * certificate of the first chain in FCertificates, then every other stored certificate, then
   * non-X509 KeyInfo entries. The result of the last attempt is returned, or svsNoCertificate if
   * nothing was tried. A load failure not claimed by the default handler returns
   * svsInvalidSignature instead of throwing.
   */
  public final TSBOfficeOpenXMLSignatureValidationStatus validate() {
    TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
    TElXMLKeyInfoX509Data X509Data = null;
    TElX509Certificate Cert = null;
    int i = 0;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) {
      throw new EElLicenseError(
        "Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    FSignerCertificate = null;
    FSignerKeyData = null;
    if (FPackage != null) {
      if (getIsCalculated()) {
        if ((FVerifier == null) || (FSignatureDocument == null)) // Load it first
        {
          try {
            loadFromPart(FSignaturePart);
          } catch (java.lang.Exception e) {
            if (!SBUtils.defaultExceptionHandler(e)) {
              result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
              return result;
            } else {
              throw e;
            }
          }
        }

        // Stays as the result when FCertificates is empty and the signature has no other usable
        // KeyInfo entry.
        result = TSBOfficeOpenXMLSignatureValidationStatus.svsNoCertificate;
        X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
        FVerifier.setKeyData(X509Data);
        boolean signerFound = false;
        try { // Try to verify with all certificates available
          if (FCertificates.getChainCount() > 0) {
            Cert = FCertificates.getCertificate(FCertificates.getChain(0));
            X509Data.setCertificate(Cert);
            result = internalValidate();
            if (result.fpcOrdinal() != 3) {
              FSignerCertificate = Cert;
              signerFound = true;
            }
          } else {
            Cert = null;
          }

          if (!signerFound) {
            for (i = 0; i <= FCertificates.getCount() - 1; i++) {
              // Skips the certificate already tried through the chain so it is not validated
              // twice.
              if (FCertificates.getCertificate(i) != Cert) {
                X509Data.setCertificate(FCertificates.getCertificate(i));
                result = internalValidate();
                if (result.fpcOrdinal() != 3) {
                  FSignerCertificate = FCertificates.getCertificate(i);
                  signerFound = true;
                  break;
                }
              }
            }
          }
        } finally {
          // The temporary X509 data is freed and detached from the verifier even when validation
          // throws.
          Object[] os = new Object[1];
          os[0] = X509Data;
          SBUtils.freeAndNil(os);
          X509Data = (TElXMLKeyInfoX509Data) os[0];
          FVerifier.setKeyData(null);
        }

        // KeyInfo items that are X509 data were already covered by FCertificates, so only other
        // key data is tried here, detaching it after each attempt.
        if (!signerFound) {
          // Try to verify with non-X509 Key Info
          for (i = 0; i <= FVerifier.getSignature().getKeyInfo().getCount() - 1; i++) {
            if ((Object) FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData) {
              if (!((Object) FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data)) {
                FVerifier.setKeyData((TElXMLKeyInfoData) (Object) FVerifier.getSignature()
                  .getKeyInfo().getItem(i));
                result = internalValidate();
                FVerifier.setKeyData(null);
                if (result.fpcOrdinal() != 3) {
                  FSignerKeyData = (TElXMLKeyInfoData) (Object) FVerifier.getSignature()
                    .getKeyInfo().getItem(i);
                  break;
                }

              }
            }
          }
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE,
          "Cannot validate (signature is not calculated)");
      }
    } else {
      throw new EElOfficeSecurityError(733205,
        "The signature handler is not attached to a document");
    }
    return result;
  }

  /**
   * Validates against one given certificate and records it as the signer when the status ordinal
   * is not 3; a null certificate raises the no-certificate error.
   */
  public final TSBOfficeOpenXMLSignatureValidationStatus validate(
    TElX509Certificate Certificate) {
    TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
    TElXMLKeyInfoX509Data X509Data = null;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) {
      throw new EElLicenseError(
        "Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    FSignerCertificate = null;
    FSignerKeyData = null;
    if (FPackage != null) {
      if (Certificate != null) {
        if (getIsCalculated()) {
          if ((FVerifier == null) || (FSignatureDocument == null)) // Load it first
          {
            try {
              loadFromPart(FSignaturePart);
            } catch (java.lang.Exception e) {
              if (!SBUtils.defaultExceptionHandler(e)) {
                result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
                return result;
              } else {
                throw e;
              }
            }
          }

          X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
          X509Data.setCertificate(Certificate);
          FVerifier.setKeyData(X509Data);
          try {
            result = internalValidate();
          } finally {
            Object[] os = new Object[1];
            os[0] = X509Data;
            SBUtils.freeAndNil(os);
            X509Data = (TElXMLKeyInfoX509Data) os[0];
          }

          if (result.fpcOrdinal() != 3) {
            FSignerCertificate = Certificate;
          }

        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE,
            "Cannot validate (signature is not calculated)");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE,
          "No certificate");
      }
    } else {
      throw new EElOfficeSecurityError(733205,
        "The signature handler is not attached to a document");
    }
    return result;
  }

  /**
   * Validates with caller-supplied key data and records it as the signer key when the status
   * ordinal is not 3.
   */
  public final TSBOfficeOpenXMLSignatureValidationStatus validate(TElXMLKeyInfoData KeyData) {

    TSBOfficeOpenXMLSignatureValidationStatus result = TSBOfficeOpenXMLSignatureValidationStatus.svsUnknown;
    SBUtils.checkLicenseKey();
    if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice)) {
      throw new EElLicenseError(
        "Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
    }

    FSignerCertificate = null;
    FSignerKeyData = null;
    if (FPackage != null) {
      if (KeyData != null) {
        if (getIsCalculated()) {
          if ((FVerifier == null) || (FSignatureDocument == null)) // Load it first
          {
            try {
              loadFromPart(FSignaturePart);
            } catch (java.lang.Exception e) {
              if (!SBUtils.defaultExceptionHandler(e)) {
                result = TSBOfficeOpenXMLSignatureValidationStatus.svsInvalidSignature;
                return result;
              } else {
                throw e;
              }
            }
          }

          FVerifier.setKeyData(KeyData);
          result = internalValidate();
          if (result.fpcOrdinal() != 3) {
            FSignerKeyData = KeyData;
          }

        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE,
            "Cannot validate (signature is not calculated)");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_KEY_DATA, "No key data");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
        "The signature handler is not attached to a document");
    }
    return result;
  }

  /**
   * Replaces the XAdES processor with a new owned signer, freeing the previous one only if it was
   * owned. Both XAdES digests use FDigestMethod, so the digest method should be set before this
   * call. Because internalSign sees qualifying properties already present, it keeps these instead
   * of generating new ones.
   */
  public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate) {
    TElXAdESSigner XAdESSigner = null;
    if (FOwnXAdESProcessor) {
      Object[] os = new Object[1];
      os[0] = FXAdESProcessor;
      SBUtils.freeAndNil(os);
      FXAdESProcessor = (TElXAdESProcessor) os[0];
    }

    FOwnXAdESProcessor = true;
    FXAdESProcessor = XAdESSigner = new TElXAdESSigner(null);
    XAdESSigner.setXAdESVersion((short) 3);
    XAdESSigner.setIgnoreTimestampFailure(false);
    XAdESSigner.setSignedPropertiesReferenceDigestMethod(FDigestMethod);
    XAdESSigner.setSigningCertificatesDigestMethod(FDigestMethod);
    if (SigningCertificate != null) {
      XAdESSigner.setSigningCertificates(new TElMemoryCertStorage(null));
      XAdESSigner.setOwnSigningCertificates(true);
      XAdESSigner.getSigningCertificates().add(SigningCertificate, false);
    }

    XAdESSigner.setSigningTime(SBUtils.utcNow());
    XAdESSigner.generate(XAdESForm);
  }

  public final void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate,
    TElCustomTSPClient TSPClient) {
    // The cast holds because generateXAdES has just installed a TElXAdESSigner; the TSP client is
    // attached after generation.
    generateXAdES(XAdESForm, SigningCertificate);
    ((TElXAdESSigner) FXAdESProcessor).setTSPClient(TSPClient);
  }

  /**
   * Each initiateAsyncSign overload runs the matching sign call between beginAsyncOperation and
   * endAsyncOperation and returns the state the signer produced. This one passes no certificate,
   * so the signature method is the fixed code and the default embed mode applies.
   */
  public final TElDCAsyncState initiateAsyncSign() {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, SBUtils.emptyArray());
    try {
      sign((TElX509Certificate) null);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, SBUtils.emptyArray());
    try {
      sign(Certificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate,
    TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, SBUtils.emptyArray());
    try {
      sign(Certificate, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, SBUtils.emptyArray());
    try {
      sign(CertStorage);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage,
    TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, SBUtils.emptyArray());
    try {
      sign(CertStorage, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData,
    short SignatureMethod, boolean EmbedKeyInSignature) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, SBUtils.emptyArray());
    try {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  /**
   * Overloads taking Pars forward those parameters to the signer's initiateAsyncSign; the others
   * pass null.
   */
  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, SBUtils.emptyArray());
    try {
      sign((TElX509Certificate) null);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars,
    TElX509Certificate Certificate, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, SBUtils.emptyArray());
    try {
      sign(Certificate, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars,
    TElCustomCertStorage CertStorage, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, SBUtils.emptyArray());
    try {
      sign(CertStorage, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars,
    TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, SBUtils.emptyArray());
    try {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  /**
   * Overloads taking AdditionalData pass it through beginAsyncOperation; the others use an empty
   * array.
   */
  public final TElDCAsyncState initiateAsyncSign(byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, AdditionalData);
    try {
      sign((TElX509Certificate) null);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate,
    byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, AdditionalData);
    try {
      sign(Certificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate,
    TSBOfficeOpenXMLEmbedCertificate EmbedCertificate, byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, AdditionalData);
    try {
      sign(Certificate, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage,
    byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, AdditionalData);
    try {
      sign(CertStorage);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage,
    TSBOfficeOpenXMLEmbedCertificate EmbedCertificate, byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, AdditionalData);
    try {
      sign(CertStorage, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData,
    short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(null, AdditionalData);
    try {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, AdditionalData);
    try {
      sign((TElX509Certificate) null);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars,
    TElX509Certificate Certificate, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate,
    byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, AdditionalData);
    try {
      sign(Certificate, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars,
    TElCustomCertStorage CertStorage, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate,
    byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, AdditionalData);
    try {
      sign(CertStorage, EmbedCertificate);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars,
    TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature,
    byte[] AdditionalData) {
    TElDCAsyncState result = null;
    beginAsyncOperation(Pars, AdditionalData);
    try {
      sign(KeyData, SignatureMethod, EmbedKeyInSignature);
    } finally {
      result = endAsyncOperation();
    }

    return result;
  }

  /**
   * Takes the certificate from the async state, finishes with the default embed mode and frees the
   * extracted certificate afterwards.
   */
  @Override
  public void completeAsyncSign(TElDCAsyncState State) {
    TElX509Certificate Cert = null;
    Cert = SBOfficeSecurity.extractCertificateFromAsyncState(State);
    try {
      completeAsyncSign(State, Cert, FEmbedCertificateDefault);
    } finally {
      Object[] os = new Object[1];
      os[0] = Cert;
      SBUtils.freeAndNil(os);
      Cert = (TElX509Certificate) os[0];
    }
  }

  /**
   * Finishes an async signature on FSignatureDocument, which must be loaded. A null certificate
   * forces ecNone, and embed ordinal 2 is rejected because the signed parts can no longer change.
   * Ordinal 1 adds a certificate part and relationship that are not signed. The key data is
   * included only for a certificate with ordinal 0. The part is then rewritten and reloaded.
   */
  public final void completeAsyncSign(TElDCAsyncState State,
    TElX509Certificate Certificate, TSBOfficeOpenXMLEmbedCertificate EmbedCertificate) {
    TSBBoolean CertPartCreated = new TSBBoolean();
    TElXMLSigner Signer = null;
    TElXMLKeyInfoX509Data X509Data = null;
    TElOfficePackagePart CertPart = null;
    if (FSignatureDocument != null) {
      if (Certificate == null) {
        EmbedCertificate = TSBOfficeOpenXMLEmbedCertificate.ecNone;
      }

      if ((EmbedCertificate.fpcOrdinal() != 2)) {
        if ((EmbedCertificate.fpcOrdinal() == 1)) {
          TSBBoolean.assign(false).fpcDeepCopy(CertPartCreated);
          // Create cert part
          CertPart = createCertificatePart(Certificate, CertPartCreated);
          // Add cert part relationship
          FSignaturePart
            .getRelationships()
            .add(
            SBOfficeXMLCore.generateUniqueIdForRelationship(FSignaturePart
            .getRelationships()),
            SBOfficeXMLCore.getRelativePartURI(CertPart.getURI(),
            SBOfficeXMLCore.getPartURIPath(FSignaturePart.getURI())),
            "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
          if (EmbedCertificate.fpcOrdinal() == 2) {
            addPart(CertPart);
            addPartRelationshipSourceType(
              FSignaturePart.getURI(),
              "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate");
          }
        }

        Signer = new TElXMLSigner(null);
        try {
          Signer.setCryptoProviderManager(getCryptoProviderManager());
          if (FXAdESProcessor instanceof TElXAdESSigner) {
            Signer.setXAdESProcessor((TElXAdESSigner) FXAdESProcessor);
          }

          if ((Certificate == null)
            || (EmbedCertificate.fpcOrdinal() != 0)) {
            Signer.completeAsyncSign(FSignatureDocument, State);
          } else {
            // Prepare X509Data to be preincluded in signature
            X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
            try {
              X509Data.setCertificate(Certificate);
              X509Data.setIncludeDataParams((short) 8);
              X509Data.setIncludeKeyValue(true);
              Signer.setKeyData(X509Data);
              Signer.setIncludeKey(true);
              // complete the signature
              Signer.completeAsyncSign(FSignatureDocument, State);
            } finally {
              Object[] os = new Object[1];
              os[0] = X509Data;
              SBUtils.freeAndNil(os);
              X509Data = (TElXMLKeyInfoX509Data) os[0];
            }
          }

          // The completed document is written back to the part, then reparsed so the verifier and
          // other loaded state reflect the finished signature.
          updateSignature();
          loadFromPart(FSignaturePart);
        } finally {
          Object[] os = new Object[1];
          os[0] = Signer;
          SBUtils.freeAndNil(os);
          Signer = (TElXMLSigner) os[0];
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_EMBED_CERTIFICATE,
          "Cannot embed certificate into a signed part after signing");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_COMPLETE_ASYNC_SIGN_NO_SIGNATURE,
        "Cannot complete async sign (no signature)");
    }
  }

  /**
   * Rewrites the signature part from FSignatureDocument and truncates the stream to the bytes just
   * written; a 5000-byte part rewritten with 4800 bytes ends at 4800 with no old tail.
   */
  public final void updateSignature() {
    TElStream stream = null;
    if (FPackage != null) {
      if (getIsCalculated()) {
        stream = FSignaturePart.getStream(false);
        try {
          stream.setPosition(0);
          FSignatureDocument.saveToStream(stream);
          stream.setLength(stream.getPosition());
        } finally {
          FSignaturePart.closeStream();
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE,
          "Cannot validate (signature is not calculated)");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
        "The signature handler is not attached to a document");
    }
  }

  /**
   * Duplicates are detected by comparePartURI on the part URI; returns the list index of the added
   * part.
   */
  public final int addSignedPart(TElOfficeOpenXMLSignedPart Part) {
    int result = 0;
    if (!getIsCalculated()) {
      if (Part != null) {
        if (getSignedPartByURI(Part.getURI()) == null) {
          result = FSignedParts.add(Part);
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_EXISTS,
            "Signed part already exists");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_SIGNED_PART,
          "No signed part available");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }

    return result;
  }

  /**
   * Same checks as addSignedPart, but places the part at Index.
   */
  public final void insertSignedPart(int Index, TElOfficeOpenXMLSignedPart Part) {
    if (!getIsCalculated()) {
      if (Part != null) {
        if (getSignedPartByURI(Part.getURI()) == null) {
          FSignedParts.insert(Index, Part);
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_EXISTS,
            "Signed part already exists");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_SIGNED_PART,
          "No signed part available");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }
  }

  /**
   * Frees the part before removing it, so callers must not use it afterwards.
   */
  public final void deleteSignedPart(int Index) {
    if (!getIsCalculated()) {
      ((TElOfficeOpenXMLSignedPart) FSignedParts.getItem(Index)).Free();
      FSignedParts.removeAt(Index);
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }
  }

  /**
   * Returns the first part whose URI compares equal under comparePartURI, or null if none does.
   */
  public final TElOfficeOpenXMLSignedPart getSignedPartByURI(String URI) {
    TElOfficeOpenXMLSignedPart result = null;
    int i = 0;
    result = null;
    for (i = 0; i <= FSignedParts.getCount() - 1; i++) {
      if (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedPart) FSignedParts
        .getItem(i)).getURI(), URI)==0) {
        result = (TElOfficeOpenXMLSignedPart) FSignedParts.getItem(i);
        break;
      }
    }
    return result;
  }

  /**
   * Matches relationship parts by the URI of their source part, not by the relationships part's
   * own URI.
   */
  public final TElOfficeOpenXMLSignedRelationshipPart getSignedRelationshipPartByPartURI(String PartURI) {
    TElOfficeOpenXMLSignedRelationshipPart result = null;
    int i = 0;
    result = null;
    for (i = 0; i <= FSignedParts.getCount() - 1; i++) {
      if ((FSignedParts.getItem(i) instanceof TElOfficeOpenXMLSignedRelationshipPart)
        && (SBOfficeXMLCore.comparePartURI(((TElOfficeOpenXMLSignedRelationshipPart) FSignedParts
        .getItem(i)).getPartURI(), PartURI)==0)) {
        result = (TElOfficeOpenXMLSignedRelationshipPart) FSignedParts.getItem(i);
        break;
      }
    }
    return result;
  }

  public abstract void addCoreProperties();

  public abstract void addDocument();

  /**
   * Countersigns another signature: the given signature part is added as a signed part, and its
   * certificate relationships are signed by ID through a relationship part. If it has no
   * certificate relationships the relationship part is freed and not added.
   */
  public final void addCounterSignature(TElOfficePackagePart ASignaturePart) {
    TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
    int i = 0;
    if (!getIsCalculated()) {
      if (FPackage != null) {
        if (ASignaturePart != null) {
          if (system.fpc_unicodestr_compare_equal(ASignaturePart.getContentType(),
            "application/vnd.openxmlformats-package.digital-signature-xmlsignature+xml")==0) {
            addPart(ASignaturePart);
            // Also sign the certificate relationships of the countersigned signature part
            if (ASignaturePart.getRelationships().getCount() > 0) {
              SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this,
                SBOfficeXMLCore.getRelationshipURI(ASignaturePart.getURI()),
                "application/vnd.openxmlformats-package.relationships+xml",
                ASignaturePart.getURI());
              SignedRelPart.FDigestMethod = FDigestMethod;
              for (i = 0; i <= ASignaturePart.getRelationships().getCount() - 1; i++) {
                if (system.fpc_unicodestr_compare_equal(ASignaturePart.getRelationships()
                  .getRelationship(i).getRelationshipType(),
                  "http://schemas.openxmlformats.org/package/2006/relationships/digital-signature/certificate")==0) {
                  SignedRelPart.addSourceId(ASignaturePart.getRelationships()
                    .getRelationship(i).getID());
                }
              }

              if (SignedRelPart.getSourceIdCount() <= 0) {
                Object[] os = new Object[1];
                os[0] = SignedRelPart;
                SBUtils.freeAndNil(os);
                SignedRelPart = (TElOfficeOpenXMLSignedRelationshipPart) os[0];
              } else {
                FSignedParts.add(SignedRelPart);
              }
            }
          } else {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PACKAGE_PART_CONTENT_TYPE,
              "Invalid package part content type");
          }
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_PACKAGE_PART,
            "No package part available");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
          "The signature handler is not attached to a document");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }
  }

  /**
   * Wraps a package part in a new signed part, copying the current FDigestMethod into it; returns
   * the new list index.
   */
  public final int addPart(TElOfficePackagePart Part) {
    int result = 0;
    TElOfficeOpenXMLSignedPart SignedPart = null;
    if (!getIsCalculated()) {
      if (Part != null) {
        if (getSignedPartByURI(Part.getURI()) == null) {
          SignedPart = new TElOfficeOpenXMLSignedPart(this, Part.getURI(),
            Part.getContentType());
          SignedPart.FDigestMethod = FDigestMethod;
          result = FSignedParts.add(SignedPart);
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_PART_EXISTS,
            "Signed part already exists");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_PACKAGE_PART,
          "No package part available");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }

    return result;
  }

  /**
   * Looks up the URI in the attached package and delegates to addPart(Part); an unknown URI raises
   * the no-package-part error.
   */
  public final int addPart(String URI) {
    int result = 0;
    TElOfficePackagePart Part = null;
    if (FPackage != null) {
      Part = FPackage.getPart(URI);
      if (Part != null) {
        result = addPart(Part);
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_PACKAGE_PART,
          "No package part available");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED,
        "The signature handler is not attached to a document");
    }

    return result;
  }

  /**
   * Reuses the relationship part already signed for PartURI or creates one, then adds SourceType
   * to its filter, so repeated calls share one relationship part; an empty PartURI is rejected.
   */
  public final void addPartRelationshipSourceType(String PartURI, String SourceType) {
    TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
    if (!getIsCalculated()) {
      if ((PartURI != null ? PartURI.length() : 0) != 0) {
        SignedRelPart = getSignedRelationshipPartByPartURI(PartURI);
        if (SignedRelPart == null) {
          SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this,
            SBOfficeXMLCore.getRelationshipURI(PartURI),
            "application/vnd.openxmlformats-package.relationships+xml", PartURI);
          SignedRelPart.FDigestMethod = FDigestMethod;
          FSignedParts.add(SignedRelPart);
        }

        SignedRelPart.addSourceType(SourceType);
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_PACKAGE_PART,
          "No package part available");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }
  }

  /**
   * Signs every relationship of Part by ID through a new relationship part; fails if Part has no
   * relationships or its relationships part is already signed, and returns the new index.
   */
  public final int addPartRelationships(TElOfficePackagePart Part) {
    String s = "";
    int result = 0;
    TElOfficeOpenXMLSignedRelationshipPart SignedRelPart = null;
    int i = 0;
    if (!getIsCalculated()) {
      if (Part != null) {
        if (Part.getRelationships().getCount() != 0) {
          s = SBOfficeXMLCore.getRelationshipURI(Part.getURI());
          if (getSignedPartByURI(s) == null) {
            SignedRelPart = new TElOfficeOpenXMLSignedRelationshipPart(this, s,
              "application/vnd.openxmlformats-package.relationships+xml", Part.getURI());
            SignedRelPart.FDigestMethod = FDigestMethod;
            result = FSignedParts.add(SignedRelPart);
            for (i = 0; i <= Part.getRelationships().getCount() - 1; i++) {
              SignedRelPart.addSourceId(Part.getRelationships().getRelationship(i)
                .getID());
            }

          } else {
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNED_RELATIONSHIP_PART_EXISTS,
              "Signed relationship part already exists");
          }
        } else {
          throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_RELATIONSHIPS,
            "No relationsips");
        }
      } else {
        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_PACKAGE_PART,
          "No package part available");
      }
    } else {
      throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNED_PARTS,
        "Cannot modify signed parts (signature already calculated)");
    }

    { String[] s1 = new String[1];
      system.fpc_initialize_array_unicodestring(s1, 0);
      s1[0] = s;
      SBUtils.releaseString(s1);
      s = s1[0];
    }
    return result;
  }

  public abstract boolean isCorePropertiesSigned();

  public abstract boolean isDocumentSigned();

  /**
   * A null part counts as not signed.
   */
  public final boolean isPartSigned(TElOfficePackagePart Part) {
    boolean result = false;
    if (Part != null) {
      result = getSignedPartByURI(Part.getURI()) != null;
    } else {
      result = false;
    }

    return result;
  }

  public final boolean isPartSigned(String URI) {
    boolean result = false;
    result = getSignedPartByURI(URI) != null;
    return result;
  }

  public short getDigestMethod() {
    short result = 0;
    result = FDigestMethod;
    return result;
  }

  /**
   * Returns the live store filled by loadCertificates, not a copy.
   */
  public TElCustomCertStorage getCertificates() {
    TElCustomCertStorage result = null;
    result = FCertificates;
    return result;
  }

  public TElX509Certificate getSignerCertificate() {
    TElX509Certificate result = null;
    result = FSignerCertificate;
    return result;
  }

  public TElXMLKeyInfoData getSignerKeyData() {
    TElXMLKeyInfoData result = null;
    result = FSignerKeyData;
    return result;
  }

  public TElOfficeXMLSignatureTime getSignatureTime() {
    TElOfficeXMLSignatureTime result = null;
    result = FSignatureTime;
    return result;
  }

  public TElXAdESProcessor getXAdESProcessor() {
    TElXAdESProcessor result = null;
    result = FXAdESProcessor;
    return result;
  }

  /**
   * Changing the processor leaves FOwnXAdESProcessor as it was; set ownership separately so reset
   * frees or drops it as intended.
   */
  public void setXAdESProcessor(TElXAdESProcessor value) {
    FXAdESProcessor = value;
  }

  public boolean getOwnXAdESProcessor() {
    boolean result = false;
    result = FOwnXAdESProcessor;
    return result;
  }

  public void setOwnXAdESProcessor(boolean value) {
    FOwnXAdESProcessor = value;
  }

  /**
   * Each event getter returns a new copy of the stored handler, and each setter copies the given
   * value into the field.
   */
  public TSBOfficeXMLSignEvent getOnPrepareSignature() {
    TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
    FOnPrepareSignature.fpcDeepCopy(result);
    return result;
  }

  public void setOnPrepareSignature(TSBOfficeXMLSignEvent value) {
    value.fpcDeepCopy(FOnPrepareSignature);
  }

  public TSBOfficeXMLSignEvent getOnBeforeSign() {
    TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
    FOnBeforeSign.fpcDeepCopy(result);
    return result;
  }

  public void setOnBeforeSign(TSBOfficeXMLSignEvent value) {
    value.fpcDeepCopy(FOnBeforeSign);
  }

  public TSBOfficeXMLSignEvent getOnAfterSign() {
    TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
    FOnAfterSign.fpcDeepCopy(result);
    return result;
  }

  public void setOnAfterSign(TSBOfficeXMLSignEvent value) {
    value.fpcDeepCopy(FOnAfterSign);
  }

  /**
   * These static class methods delegate to the parent handler's implementations with the same
   * class argument.
   */
  protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(
    Class cls,
    TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    result = TElOfficeOpenXMLCustomSignatureHandler
      .isEncryptionVersionSupported__fpcvirtualclassmethod__(cls, Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(
    Class cls, String SigType,
    TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    result = TElOfficeOpenXMLCustomSignatureHandler
      .isSignatureTypeSupported__fpcvirtualclassmethod__(cls, SigType, DocumentFormat);
    return result;
  }

  public static String getName__fpcvirtualclassmethod__(
    Class cls) {
    String result = "";
    result = TElOfficeOpenXMLCustomSignatureHandler.getName__fpcvirtualclassmethod__(cls);
    return result;
  }

  /**
   * Returns null for this base class.
   */
  public static TElOfficeOpenXMLBaseSignatureHandler create__fpcvirtualclassmethod__(
    Class cls) {
    TElOfficeOpenXMLBaseSignatureHandler result = null;
    return result;
  }

  /**
   * Dispatches reflectively to create__fpcvirtualclassmethod__ on cls, so the result depends on
   * the class passed in; for this base class it is null.
   */
  public static TElOfficeOpenXMLBaseSignatureHandler create(
    Class cls) {
    VirtualCreateProcVar tmp = new VirtualCreateProcVar();
    TElOfficeOpenXMLBaseSignatureHandler result = null;
    ((new VirtualCreateProcVar(cls, "create__fpcvirtualclassmethod__",
      new Class[]{ Class.class }))).fpcDeepCopy(tmp);
    result = tmp.invoke();
    return result;
  }

  protected static boolean isEncryptionVersionSupported(
    Class cls, TSBOfficeVersion Version,
    TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    result = TElOfficeOpenXMLCustomSignatureHandler.isEncryptionVersionSupported(cls,
      Version, DocumentFormat);
    return result;
  }

  protected static boolean isSignatureTypeSupported(
    Class cls, String SigType,
    TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    result = TElOfficeOpenXMLCustomSignatureHandler.isSignatureTypeSupported(cls, SigType,
      DocumentFormat);
    return result;
  }

  public static String getName(Class cls) {
    String result = "";
    result = TElOfficeOpenXMLCustomSignatureHandler.getName(cls);
    return result;
  }

}
