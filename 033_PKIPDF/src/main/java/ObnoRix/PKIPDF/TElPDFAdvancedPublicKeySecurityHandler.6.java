package ObnoRix.PKIPDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TSBInteger;
import ObnoRix.PDF.SBPDFCore;
import ObnoRix.PDF.TElPDFArray;
import ObnoRix.PDF.TElPDFDictionary;
import ObnoRix.PDF.TElPDFIndirect;
import ObnoRix.PDF.TElPDFPublicKeyRevocationInfo;
import ObnoRix.PDF.TElPDFPublicKeySecurityHandler;
import ObnoRix.PDF.TElPDFSecurityHandler;
import ObnoRix.PDF.TElPDFStream;

public class TElPDFAdvancedPublicKeySecurityHandler extends TElPDFPublicKeySecurityHandler {
  protected int FPAdESOptions;
  // Adds revocation material (certificates, CRLs and OCSP responses) to the document's DSS
  // dictionary and its per-signature VRI entries.
  protected final boolean appendRevocationInfoToDSS(TElPDFPublicKeyRevocationInfo RevInfo, TElPDFPublicKeyRevocationInfo UsedRevInfo) {
    $SBPAdES$$_fpc_nestedvars$98 nestedVars = new $SBPAdES$$_fpc_nestedvars$98();
    TSBInteger FullOCSPRespSize = new TSBInteger();
    byte[] buffer = new byte[0];
    String VRIKey = "";
    byte[] FullOCSPResp = new byte[0];
    boolean result = false;
    TElPDFDictionary Cat = null;
    TElPDFDictionary DSSDict = null;
    TElPDFDictionary VRIDict = null;
    TElPDFDictionary SigVRIDict = null;
    TElPDFArray CertArr = null;
    TElPDFArray CrlArr = null;
    TElPDFArray OcspArr = null;
    int ObjNum = 0;
    int GenNum = 0;
    TElPDFArray Arr = null;
    TElPDFStream Strm = null;
    int revIdx = 0;
    int usedIdx = 0;
    int certSize = 0;
    int crlSize = 0;
    boolean DSSCreated = false;
    boolean DSSChanged = false;
    boolean ObjCreated = false;
    boolean ObjChanged = false;
    boolean VRICreated = false;
    boolean VRICertObjCreated = false;
    boolean VRICrlObjCreated = false;
    boolean VRIOcspObjCreated = false;
    boolean VRIObjChanged = false;
    boolean AddVRI = false;
    int usedCertIdx = 0;
    TElOCSPResponse OCSPResp = null;
    nestedVars.$self = this;
    CrlArr = null;
    OcspArr = null;
    CertArr = null;
    // AddVRI is set only when every bit of poCreateVRIDictionaries is present in FPAdESOptions;
    // without it no VRI, Cert, CRL or OCSP entry is read, created or removed.
    if ((SBPAdES.poCreateVRIDictionaries & nestedVars.$self.FPAdESOptions) != SBPAdES.poCreateVRIDictionaries) {
      AddVRI = false;
    }
    else {
      AddVRI = true;
    }
    try {
      ObjNum = 0;
      GenNum = 0;
      result = false;
      // With nothing to add, this returns false before the catalog is touched, so no empty DSS
      // dictionary is created.
      if (RevInfo.getCertificates().getCount() <= 0 && RevInfo.getCRLCount() <= 0 && RevInfo.getOCSPResponseCount() <= 0) {
        return result;
      }
      Cat = ((TElPDFSecurityHandler)(nestedVars.$self)).getDocumentCatalog();
      DSSCreated = false;
      // A missing DSS dictionary is created as its own indirect object and linked from the catalog
      // by reference.
      DSSDict = SBPDFCore.getDictionaryObjectFromDictionary(Cat, "DSS", false);
      if (DSSDict == null) {
        DSSDict = new TElPDFDictionary(nestedVars.$self.FPDFFile);
        DSSDict.setRender(true);
        DSSCreated = true;
        int[] objNumRef = {ObjNum};
        int[] genNumRef = {GenNum};
        ((TElPDFSecurityHandler)(nestedVars.$self)).createIndirectObject(DSSDict, objNumRef, genNumRef);
        ObjNum = objNumRef[0];
        GenNum = genNumRef[0];
        Cat.add(SBUtils.bytesOfString("DSS"), ((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
        // The catalog gained a DSS key, so its enclosing indirect object is queued for rewriting;
        // a catalog without an indirect parent is not queued.
        if ((Cat.getParent()) instanceof TElPDFIndirect) {
          ((TElPDFIndirect)(Cat.getParent())).xrefAddOnce();
        }
      }
      VRICreated = false;
      VRICertObjCreated = false;
      VRICrlObjCreated = false;
      VRIOcspObjCreated = false;
      if (!AddVRI) {
        VRIDict = null;
        SigVRIDict = null;
      }
      else {
        VRIDict = SBPDFCore.getDictionaryObjectFromDictionary(DSSDict, "VRI", false);
        if (VRIDict == null) {
          VRIDict = new TElPDFDictionary(nestedVars.$self.FPDFFile);
          VRIDict.setRender(true);
          VRICreated = true;
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          ((TElPDFSecurityHandler)(nestedVars.$self)).createIndirectObject(VRIDict, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          DSSDict.add(SBUtils.bytesOfString("VRI"), ((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
          if ((DSSDict.getParent()) instanceof TElPDFIndirect) {
            ((TElPDFIndirect)(DSSDict.getParent())).xrefAddOnce();
          }
        }
        // Each signature gets its own entry in VRI, keyed by getSignatureVRIKey.
        VRIKey = $appendRevocationInfoToDSS$494$getSignatureVRIKey(nestedVars);
        SigVRIDict = SBPDFCore.getDictionaryObjectFromDictionary(VRIDict, VRIKey, false);
        if (SigVRIDict == null) {
          SigVRIDict = new TElPDFDictionary(nestedVars.$self.FPDFFile);
          SigVRIDict.setRender(true);
          VRIDict.add(SBUtils.bytesOfString(VRIKey), SigVRIDict);
          // A VRI dictionary created in this call is already a new indirect object, so only a
          // pre-existing one has its container queued.
          if ((VRIDict.getParent()) instanceof TElPDFIndirect && !VRICreated) {
            ((TElPDFIndirect)(VRIDict.getParent())).xrefAddOnce();
          }
        }
        // If no certificates were used, any existing Cert entry for this signature is dropped and
        // CertArr stays null.
        if (UsedRevInfo.getCertificates().getCount() <= 0) {
          SigVRIDict.removeItemByName("Cert");
          CertArr = null;
        }
        else {
          CertArr = SBPDFCore.getArrayObjectFromDictionary(SigVRIDict, "Cert", false);
          if (CertArr == null) {
            CertArr = new TElPDFArray(nestedVars.$self.FPDFFile);
            CertArr.setRender(true);
            SigVRIDict.add(SBUtils.bytesOfString("Cert"), CertArr);
            if ((SigVRIDict.getParent()) instanceof TElPDFIndirect) {
              ((TElPDFIndirect)(SigVRIDict.getParent())).xrefAddOnce();
            }
            // These flags mark arrays added inside SigVRIDict, whose container was already queued
            // here; later updateUpperIndirect calls are skipped for them.
            VRICertObjCreated = true;
          }
        }
        if (UsedRevInfo.getCRLCount() <= 0) {
          SigVRIDict.removeItemByName("CRL");
          CrlArr = null;
        }
        else {
          CrlArr = SBPDFCore.getArrayObjectFromDictionary(SigVRIDict, "CRL", false);
          if (CrlArr == null) {
            CrlArr = new TElPDFArray(nestedVars.$self.FPDFFile);
            CrlArr.setRender(true);
            SigVRIDict.add(SBUtils.bytesOfString("CRL"), CrlArr);
            if ((SigVRIDict.getParent()) instanceof TElPDFIndirect) {
              ((TElPDFIndirect)(SigVRIDict.getParent())).xrefAddOnce();
            }
            VRICrlObjCreated = true;
          }
        }
        // The CRL and OCSP loops below only touch CrlArr and OcspArr when the matching used count
        // is above zero, so they never reach these arrays while they are null.
        if (UsedRevInfo.getOCSPResponseCount() <= 0) {
          SigVRIDict.removeItemByName("OCSP");
          OcspArr = null;
        }
        else {
          OcspArr = SBPDFCore.getArrayObjectFromDictionary(SigVRIDict, "OCSP", false);
          if (OcspArr == null) {
            OcspArr = new TElPDFArray(nestedVars.$self.FPDFFile);
            OcspArr.setRender(true);
            SigVRIDict.add(SBUtils.bytesOfString("OCSP"), OcspArr);
            if ((SigVRIDict.getParent()) instanceof TElPDFIndirect) {
              ((TElPDFIndirect)(SigVRIDict.getParent())).xrefAddOnce();
            }
            VRIOcspObjCreated = true;
          }
        }
      }
      // DSSChanged records only new keys added to an existing DSS dictionary.
      DSSChanged = false;
      if (RevInfo.getCertificates().getCount() > 0) {
        ObjCreated = false;
        ObjChanged = false;
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "Certs", false);
        // A new array sits directly inside DSS, so queuing DSS at the end covers it; an existing
        // array is handled by updateUpperIndirect after the loop.
        if (Arr == null) {
          Arr = new TElPDFArray(nestedVars.$self.FPDFFile);
          Arr.setRender(true);
          DSSDict.add(SBUtils.bytesOfString("Certs"), Arr);
          DSSChanged = true;
          ObjCreated = true;
        }
        VRIObjChanged = false;
        // Each certificate becomes a separate stream object referenced from DSS Certs. It is also
        // referenced from the signature's Cert array, but only if it appears in UsedRevInfo.
        for (revIdx = 0; revIdx <= RevInfo.getCertificates().getCount() - 1; revIdx++) {
          Strm = SBPDFCore.createStream(nestedVars.$self.FPDFFile);
          Strm.getDict().setRender(true);
          certSize = 0;
          // The first save reports the needed size, the second one fills the sized buffer.
          byte[][] bufferRef = {buffer};
          int[] sizeRef = {certSize};
          RevInfo.getCertificates().getCertificate(revIdx).saveToBuffer(bufferRef, sizeRef);
          buffer = bufferRef[0];
          certSize = sizeRef[0];
          bufferRef = new byte[][] {buffer};
          SBUtils.setLength(bufferRef, certSize);
          buffer = bufferRef[0];
          bufferRef = new byte[][] {buffer};
          sizeRef = new int[] {certSize};
          RevInfo.getCertificates().getCertificate(revIdx).saveToBuffer(bufferRef, sizeRef);
          buffer = bufferRef[0];
          certSize = sizeRef[0];
          bufferRef = new byte[][] {buffer};
          // The second resize trims the reused buffer to the size actually written, so leftovers
          // from a longer earlier item are not stored.
          SBUtils.setLength(bufferRef, certSize);
          buffer = bufferRef[0];
          Strm.setStream(buffer);
          // Compression applies only when poCompressDSS is set in FPAdESOptions, and it is checked
          // the same way for every stream.
          if ((SBPAdES.poCompressDSS & nestedVars.$self.FPAdESOptions) == SBPAdES.poCompressDSS) {
            SBPDFCore.compressStream(Strm, true);
          }
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          ((TElPDFSecurityHandler)(nestedVars.$self)).createIndirectObject(Strm, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          Arr.add(((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
          ObjChanged = true;
          if (AddVRI) {
            usedCertIdx = UsedRevInfo.getCertificates().indexOf(RevInfo.getCertificates().getCertificate(revIdx));
            if (usedCertIdx >= 0) {
              CertArr.add(((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
              VRIObjChanged = true;
            }
          }
        }
        if (!ObjCreated && ObjChanged) {
          $appendRevocationInfoToDSS$494$updateUpperIndirect(nestedVars, Arr);
        }
        if (AddVRI && !VRICertObjCreated && VRIObjChanged) {
          $appendRevocationInfoToDSS$494$updateUpperIndirect(nestedVars, CertArr);
        }
      }
      if (RevInfo.getOCSPResponseCount() > 0) {
        ObjCreated = false;
        ObjChanged = false;
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "OCSPs", false);
        if (Arr == null) {
          Arr = new TElPDFArray(nestedVars.$self.FPDFFile);
          Arr.setRender(true);
          DSSDict.add(SBUtils.bytesOfString("OCSPs"), Arr);
          DSSChanged = true;
          ObjCreated = true;
        }
        VRIObjChanged = false;
        for (revIdx = 0; revIdx <= RevInfo.getOCSPResponseCount() - 1; revIdx++) {
          try {
            OCSPResp = new TElOCSPResponse();
            try {
              // A null response loads with length 0. Any load or save failure ends in the catch
              // below.
              OCSPResp.load(RevInfo.getOCSPResponse(revIdx), 0, null!=RevInfo.getOCSPResponse(revIdx) ? RevInfo.getOCSPResponse(revIdx).length : 0);
              // The first save reports the needed size, the second one fills the sized buffer.
              TSBInteger.assign(0).fpcDeepCopy(FullOCSPRespSize);
              OCSPResp.save(FullOCSPResp, 0, FullOCSPRespSize);
              byte[][] respRef = {FullOCSPResp};
              SBUtils.setLength(respRef, TSBInteger.assign(FullOCSPRespSize));
              FullOCSPResp = respRef[0];
              OCSPResp.save(FullOCSPResp, 0, FullOCSPRespSize);
              respRef = new byte[][] {FullOCSPResp};
              SBUtils.setLength(respRef, TSBInteger.assign(FullOCSPRespSize));
              FullOCSPResp = respRef[0];
            }
            finally {
              // The parsed response is freed whether or not the save succeeded.
              Object[] respObjRef = {OCSPResp};
              SBUtils.freeAndNil(respObjRef);
              OCSPResp = (TElOCSPResponse)respObjRef[0];
            }
          }
          catch (Throwable e) {
            // Falls back to the response bytes as they were supplied.
            FullOCSPResp = SBUtils.cloneArray(RevInfo.getOCSPResponse(revIdx));
          }
          Strm = SBPDFCore.createStream(nestedVars.$self.FPDFFile);
          Strm.getDict().setRender(true);
          Strm.setStream(FullOCSPResp);
          if ((SBPAdES.poCompressDSS & nestedVars.$self.FPAdESOptions) == SBPAdES.poCompressDSS) {
            SBPDFCore.compressStream(Strm, true);
          }
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          ((TElPDFSecurityHandler)(nestedVars.$self)).createIndirectObject(Strm, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          Arr.add(((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
          ObjChanged = true;
          if (AddVRI) {
            for (usedIdx = 0; usedIdx <= UsedRevInfo.getOCSPResponseCount() - 1; usedIdx++) {
              // Matching compares the supplied raw bytes, not the re-saved FullOCSPResp. Only the
              // first match adds a reference.
              if (SBUtils.compareMem(UsedRevInfo.getOCSPResponse(usedIdx), RevInfo.getOCSPResponse(revIdx))) {
                OcspArr.add(((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
                VRIObjChanged = true;
                break;
              }
            }
          }
        }
        if (!ObjCreated && ObjChanged) {
          $appendRevocationInfoToDSS$494$updateUpperIndirect(nestedVars, Arr);
        }
        if (AddVRI && !VRIOcspObjCreated && VRIObjChanged) {
          $appendRevocationInfoToDSS$494$updateUpperIndirect(nestedVars, OcspArr);
        }
      }
      if (RevInfo.getCRLCount() > 0) {
        ObjCreated = false;
        ObjChanged = false;
        Arr = SBPDFCore.getArrayObjectFromDictionary(DSSDict, "CRLs", false);
        if (Arr == null) {
          Arr = new TElPDFArray(nestedVars.$self.FPDFFile);
          Arr.setRender(true);
          DSSDict.add(SBUtils.bytesOfString("CRLs"), Arr);
          DSSChanged = true;
          ObjCreated = true;
        }
        VRIObjChanged = false;
        for (revIdx = 0; revIdx <= RevInfo.getCRLCount() - 1; revIdx++) {
          Strm = SBPDFCore.createStream(nestedVars.$self.FPDFFile);
          Strm.getDict().setRender(true);
          crlSize = 0;
          // The first save reports the needed size, the second one fills the sized buffer.
          int[] sizeRef = {crlSize};
          RevInfo.getCRL(revIdx).saveToBuffer(buffer, sizeRef);
          crlSize = sizeRef[0];
          byte[][] bufferRef = {buffer};
          SBUtils.setLength(bufferRef, crlSize);
          buffer = bufferRef[0];
          sizeRef = new int[] {crlSize};
          RevInfo.getCRL(revIdx).saveToBuffer(buffer, sizeRef);
          crlSize = sizeRef[0];
          bufferRef = new byte[][] {buffer};
          SBUtils.setLength(bufferRef, crlSize);
          buffer = bufferRef[0];
          Strm.setStream(buffer);
          if ((SBPAdES.poCompressDSS & nestedVars.$self.FPAdESOptions) == SBPAdES.poCompressDSS) {
            SBPDFCore.compressStream(Strm, true);
          }
          int[] objNumRef = {ObjNum};
          int[] genNumRef = {GenNum};
          ((TElPDFSecurityHandler)(nestedVars.$self)).createIndirectObject(Strm, objNumRef, genNumRef);
          ObjNum = objNumRef[0];
          GenNum = genNumRef[0];
          Arr.add(((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
          ObjChanged = true;
          if (AddVRI) {
            for (usedIdx = 0; usedIdx <= UsedRevInfo.getCRLCount() - 1; usedIdx++) {
              // CRLs are matched with sameCRL rather than by their bytes. The loop stops at the
              // first match.
              if (UsedRevInfo.getCRL(usedIdx).sameCRL(RevInfo.getCRL(revIdx), true)) {
                CrlArr.add(((TElPDFSecurityHandler)(nestedVars.$self)).createReference(ObjNum, GenNum));
                VRIObjChanged = true;
                break;
              }
            }
          }
        }
        if (!ObjCreated && ObjChanged) {
          $appendRevocationInfoToDSS$494$updateUpperIndirect(nestedVars, Arr);
        }
        if (AddVRI && !VRICrlObjCreated && VRIObjChanged) {
          $appendRevocationInfoToDSS$494$updateUpperIndirect(nestedVars, CrlArr);
        }
      }
      // A DSS dictionary created in this call is already a new indirect object. Only a
      // pre-existing one that gained keys is queued.
      if (!DSSCreated && DSSChanged && (DSSDict.getParent()) instanceof TElPDFIndirect) {
        ((TElPDFIndirect)(DSSDict.getParent())).xrefAddOnce();
      }
      // True means the DSS was updated. It holds even when no item matched the used set and no VRI
      // reference was added.
      result = true;
    }
    finally {
      // The buffer and key are released on every exit, including when an exception leaves the
      // method.
      byte[][] bufferRef = {buffer};
      SBUtils.releaseArray(bufferRef);
      buffer = bufferRef[0];
      String[] keyRef = {VRIKey};
      SBUtils.releaseString(keyRef);
      VRIKey = keyRef[0];
    }
    return result;
  }
}
