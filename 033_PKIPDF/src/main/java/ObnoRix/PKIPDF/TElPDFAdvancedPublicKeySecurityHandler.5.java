package ObnoRix.PKIPDF;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PDF.EElPDFPublicKeySecurityHandlerError;
import ObnoRix.PDF.SBPDFCore;
import ObnoRix.PDF.TElPDFArray;
import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PDF.TElPDFRef;
import ObnoRix.PDF.TElPDFSecurityHandler;
import ObnoRix.PDF.TElPDFStream;
import ObnoRix.PKI.TElCMSMessage;
import ObnoRix.PKI.TElSignedCMSMessage;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler {
  protected TElSignedCMSMessage FCMS;
  
  protected TElMemoryStream FCMSStream;
  
  protected TElMemoryStream FCMSDataStream;
  
  protected TSBPAdESSignatureType FPAdESSignatureType;
  
  protected boolean FCMSLoaded;
  
  protected boolean FLegacyNonDetachedSig;
  
  protected TElClientTSPInfo FDocTimestamp;
  
  @Override
  protected boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo) {
    boolean result;
    // Only ordinals 0 and 1 are delegated to the base class. Any other type clears all three
    // outputs and returns false.
    if (getPAdESSignatureType().fpcOrdinal() == 0 || getPAdESSignatureType().fpcOrdinal() == 1) {
      boolean signatureInfo;
      // The values go through one-element arrays because they are by-reference parameters, and the
      // results are copied back after the call.
      String[] headerRef = new String[1];
      headerRef[0] = Header[0];
      String[] signerInfoRef = new String[1];
      signerInfoRef[0] = SignerInfo[0];
      String[] algoInfoRef = new String[1];
      algoInfoRef[0] = AlgoInfo[0];
      signatureInfo = super.getSignatureInfo(headerRef, signerInfoRef, algoInfoRef);
      Header[0] = headerRef[0];
      SignerInfo[0] = signerInfoRef[0];
      AlgoInfo[0] = algoInfoRef[0];
      result = signatureInfo;
    } else {
      Header[0] = "";
      SignerInfo[0] = "";
      AlgoInfo[0] = "";
      return false;
    } 
    return result;
  }
  
  protected final void loadCMS(byte[] Hash, int StartIndex, int Count) {
    $SBPAdES$$_fpc_nestedvars$95 nestedVars = new $SBPAdES$$_fpc_nestedvars$95();
    byte[] SigBuffer = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    int SigSize = 0;
    try {
      Tag = TElASN1ConstrainedTag.createInstance();
      try {
        // The returned size covers only the first ASN.1 element, and -1 means it could not be
        // parsed. Only these SigSize bytes are kept, so bytes after that element in FSignature are
        // ignored.
        SigSize = Tag.loadFromBufferSingle(super.FSignature);
        if (SigSize == -1) {
          throw new EElPDFPublicKeySecurityHandlerError(721415, "Invalid CMS data");
        } 
        byte[][] bufferRef = new byte[1][];
        bufferRef[0] = SigBuffer;
        try {
          SBUtils.setLength(bufferRef, SigSize);
        } finally {
          SigBuffer = bufferRef[0];
        } 
        SBUtils.sbMove(super.FSignature, 0, SigBuffer, 0, SigSize);
      } finally {
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag)tagRef[0];
      } 
      $loadCMS$484$writeContentToStream(nestedVars, SigBuffer, 0, SigSize, this.FCMSStream);
      // The CMS is opened without external data when Count is zero or less, when the type ordinal
      // is 2, or when the ordinal is 0 with FLegacyNonDetachedSig set. Otherwise Hash[StartIndex,
      // StartIndex+Count) becomes the detached content, and it is flagged as a hash rather than
      // raw data.
      if (Count <= 0 || this.FPAdESSignatureType.fpcOrdinal() == 2 || (this.FPAdESSignatureType.fpcOrdinal() == 0 && this.FLegacyNonDetachedSig)) {
        ((TElCMSMessage)this.FCMS).open(this.FCMSStream, null, 0L, 0L);
      } else {
        $loadCMS$484$writeContentToStream(nestedVars, Hash, StartIndex, Count, this.FCMSDataStream);
        ((TElCMSMessage)this.FCMS).open(this.FCMSStream, this.FCMSDataStream, 0L, 0L);
        ((TElCMSMessage)this.FCMS).getContent().setContentIsHash(true);
      } 
      if (this.FCMS.getSignatureCount() < 1) {
        throw new EElPDFAdvancedPublicKeySecurityHandlerError(721410, "Signature not found");
      } 
      // For type ordinal 2 the hash algorithm is not taken from the first signer.
      if (this.FPAdESSignatureType.fpcOrdinal() != 2)
        super.FHashAlgorithm = this.FCMS.getSignature(0).getDigestAlgorithm(); 
      // The flag is set only after at least one signature was found. An earlier exception leaves
      // it unchanged.
      this.FCMSLoaded = true;
      this.FCMS.extractAllCertificates(super.FCertificates);
    } finally {
      // This runs on both the success and the exception path, so the copied signature bytes are
      // always released.
      byte[][] bufferRef = new byte[1][];
      bufferRef[0] = SigBuffer;
      SBUtils.releaseArray(bufferRef);
      SigBuffer = bufferRef[0];
    } 
  }
  
  // Replaces the stream's content with the given bytes and rewinds it.
  public static final void $loadCMS$484$writeContentToStream($SBPAdES$$_fpc_nestedvars$95 parentVars, byte[] Buffer,
      int StartIndex, int Size, TElMemoryStream Stream) {
    // The stream is truncated first so that no bytes from a previous load stay after the new
    // content. It is rewound so the reader starts at offset 0.
    Stream.setLength(0L);
    Stream.write(Buffer, StartIndex, Size);
    Stream.setPosition(0L);
  }
  
  protected final void loadTimestamp() {
    byte[] Buf = new byte[0];
    TElASN1ConstrainedTag Tag = null;
    int SigSize = 0;
    int R = 0;
    try {
      Tag = TElASN1ConstrainedTag.createInstance();
      try {
        SigSize = Tag.loadFromBufferSingle(super.FSignature);
        if (SigSize == -1) {
          throw new EElPDFAdvancedPublicKeySecurityHandlerError(721199, "Invalid PKCS#7 data");
        } 
      } finally {
        Object[] tagRef = new Object[1];
        tagRef[0] = Tag;
        SBUtils.freeAndNil(tagRef);
        Tag = (TElASN1ConstrainedTag)tagRef[0];
      } 
      byte[][] bufferRef = new byte[1][];
      bufferRef[0] = Buf;
      try {
        SBUtils.setLength(bufferRef, SigSize);
      } finally {
        Buf = bufferRef[0];
      } 
      SBUtils.sbMove(super.FSignature, 0, Buf, 0, SigSize);
      // A nonzero result is the parser's error code, and it is passed on in the exception.
      R = this.FDocTimestamp.parseCMS(Buf);
      if (R != 0) {
        throw new EElPDFAdvancedPublicKeySecurityHandlerError(721414, R, "Invalid TSP data");
      } 
      super.FHashAlgorithm = this.FDocTimestamp.getHashAlgorithm();
    } finally {
      byte[][] bufferRef = new byte[1][];
      bufferRef[0] = Buf;
      SBUtils.releaseArray(bufferRef);
      Buf = bufferRef[0];
    } 
  }
  
  /**
   * RevInfo is cleared first, so a catalog without a DSS entry leaves it empty. In each array only
   * entries that are references to stream objects are read, and the rest are skipped.
   */
  protected final void extractRevocationInfoFromDSS(TElPDFPublicKeyRevocationInfo RevInfo) {
    byte[] V = new byte[0];
    TElPDFDictionary Cat = null;
    TElPDFDictionary DSSDict = null;
    TElPDFArray Arr = null;
    TElX509Certificate Cert = null;
    TElCertificateRevocationList Crl = null;
    int I = 0;
    int Idx = 0;
    byte[][] valueRef = new byte[1][];
    valueRef[0] = V;
    try {
      SBUtils.setLength(valueRef, 0);
    } finally {
      V = valueRef[0];
    } 
    try {
      RevInfo.clear();
      Cat = ((TElPDFSecurityHandler)this).getDocumentCatalog();
      DSSDict = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "DSS", false);
      if (DSSDict != null) {
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "Certs", false);
        if (Arr != null) {
          // With an empty array last is -1, so the loop body never runs.
          int last = (int) (Arr.getCount() - 1L);
          I = 0;
          if (last >= I) {
            I--;
            do {
              I++;
              if (Arr.getItems(I) instanceof TElPDFRef && ((TElPDFRef)Arr.getItems(I)).getObj() != null && ((TElPDFRef)Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream) {
                V = ((TElPDFStream)((TElPDFRef)Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
                Cert = new TElX509Certificate(null);
                try {
                  try {
                    // A certificate that fails to load goes to defaultExceptionHandler. It is
                    // rethrown only if that returns true, and otherwise the entry is skipped.
                    Cert.loadFromBuffer(V, 0, (V == null) ? 0 : V.length);
                    RevInfo.getCertificates().add(Cert, true);
                  } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) throw e; 
                  } 
                } finally {
                  Object[] certRef = new Object[1];
                  certRef[0] = Cert;
                  SBUtils.freeAndNil(certRef);
                  Cert = (TElX509Certificate)certRef[0];
                } 
              } 
            } while (last > I);
          } 
        } 
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "OCSPs", false);
        if (Arr != null) {
          int last = (int) (Arr.getCount() - 1L);
          I = 0;
          if (last >= I) {
            I--;
            do {
              I++;
              if (Arr.getItems(I) instanceof TElPDFRef && ((TElPDFRef)Arr.getItems(I)).getObj() != null && ((TElPDFRef)Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream) {
                V = ((TElPDFStream)((TElPDFRef)Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
                // OCSP responses are stored as raw bytes and are not parsed here.
                Idx = RevInfo.addOCSPResponse();
                RevInfo.setOCSPResponse(Idx, V);
              } 
            } while (last > I);
          } 
        } 
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "CRLs", false);
        if (Arr != null) {
          int last = (int) (Arr.getCount() - 1L);
          I = 0;
          if (last >= I) {
            I--;
            do {
              I++;
              if (Arr.getItems(I) instanceof TElPDFRef && ((TElPDFRef)Arr.getItems(I)).getObj() != null && ((TElPDFRef)Arr.getItems(I)).getObj().getObj() instanceof TElPDFStream) {
                V = ((TElPDFStream)((TElPDFRef)Arr.getItems(I)).getObj().getObj()).getDecompressedStream();
                Crl = new TElCertificateRevocationList(null);
                try {
                  try {
                    Crl.loadFromBuffer(V);
                    // A CRL slot is added only after the CRL loaded, so a failed load adds no
                    // entry.
                    Idx = RevInfo.addCRL();
                    RevInfo.getCRL(Idx).assign(Crl);
                  } catch (Exception e) {
                    if (SBUtils.defaultExceptionHandler(e)) throw e; 
                  } 
                } finally {
                  Object[] crlRef = new Object[1];
                  crlRef[0] = Crl;
                  SBUtils.freeAndNil(crlRef);
                  Crl = (TElCertificateRevocationList)crlRef[0];
                } 
              } 
            } while (last > I);
          } 
        } 
      } 
    } finally {
      byte[][] releaseRef = new byte[1][];
      releaseRef[0] = V;
      SBUtils.releaseArray(releaseRef);
      V = releaseRef[0];
    } 
  }
}
