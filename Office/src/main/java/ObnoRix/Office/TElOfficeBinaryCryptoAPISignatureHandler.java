/*
 * Computes and checks an RSA PKCS#1 signature over a binary compound-file document, and reads and
 * writes the signature's certificate details. generateSignatureHash walks the document's storages
 * and streams in sorted order and feeds them into a hash. sign() and validate() then hash that
 * digest again together with the 8-byte signing time. sign() either signs the final digest with
 * the certificate's key or, in async mode, wraps it in a remote signing request that
 * completeAsyncSign later turns into signature bytes. createCertificateInfo and
 * loadFromCertificateInfo move the certificate, times and signature between these fields and the
 * stored signature record. The initiateAsyncSign overloads bracket sign() with beginAsyncOperation
 * and endAsyncOperation, which set and then clear the async fields that sign() reads.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TName;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBPublicKeyCryptoEncoding;
import ObnoRix.Base.TSBPublicKeyVerificationResult;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.TSBString;
import ObnoRix.DC.TElDCParameters;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeBinaryCryptoAPISignatureHandler extends TElOfficeBinaryCustomSignatureHandler {
    /**
     * Starts as the file-time form of OA date 0. The constructors copy it into FSignTime, so both
     * times begin equal.
     */
    long FExpireTime = SBUtils.dateTimeToFileTime(SBUtils.dateTimeFromOADate(0));

    /**
     * Signing time kept as a 64-bit file time. sign() and validate() both append it as 8 bytes to
     * the digest input, so it has to stay fixed once the signature exists; the setters enforce
     * that.
     */
    long FSignTime;

    /**
     * Owned by this handler: setCertificate and sign(Cert) store a clone, and reset releases it.
     */
    TElX509Certificate FCertificate;
    /**
     * Signature bytes. An empty array means nothing is signed yet: sign() and sign(Cert) do
     * nothing while this is non-empty.
     */
    byte[] FSignature;
    /**
     * Request built by sign() in async mode and handed back by endAsyncOperation.
     */
    TElDCAsyncState FAsyncState;
    /**
     * True only between beginAsyncOperation and endAsyncOperation. It makes sign() build a request
     * instead of signing with the local key.
     */
    boolean FAsyncMode;
    /**
     * Parameters passed into the async request as given, not copied.
     */
    TElDCParameters FAsyncPars;
    /**
     * Copy of the caller's additional data, attached to the async request.
     */
    byte[] FAsyncData;

    /**
     * Converts the stored file time back to a Date on each call.
     */
    public final Date getExpireTime() {
        Date result = null;
        result = SBUtils.fileTimeToDateTime(FExpireTime);
        return result;
    }

    public final Date getSignTime() {
        Date result = null;
        result = SBUtils.fileTimeToDateTime(FSignTime);
        return result;
    }

    /**
     * Throws once the signature is calculated, because the time has already been written into the
     * signature record.
     */
    public final void setExpireTime(Date Value) {
        if (!getIsCalculated()) FExpireTime = SBUtils.dateTimeToFileTime(Value);
        else throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
    }

    /**
     * Same rule as setExpireTime. This is the value that sign() and validate() hash, and sign()
     * sets it to the current UTC time only when it is still empty.
     */
    public final void setSignTime(Date Value) {
        if (!getIsCalculated()) FSignTime = SBUtils.dateTimeToFileTime(Value);
        else throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
    }

    /**
     * Replaces the certificate only when a different object is passed: the old one is released,
     * and a fresh clone of Value is stored.
     */
    public final void setCertificate(TElX509Certificate Value) {
        if (FCertificate != Value) {
            // The one-element holder lets freeAndNil replace the reference; the result is copied
            // back into the field.
            Object[] certHolder = new Object[1];
            certHolder[0] = FCertificate;
            SBUtils.freeAndNil(certHolder);
            FCertificate = (TElX509Certificate) certHolder[0];
            FCertificate = new TElX509Certificate(null);
            Value.clone(FCertificate, true);
        }
    }

    /**
     * Must be paired with endAsyncOperation; every initiateAsyncSign overload does this in a
     * finally block. Any state left by an earlier request is cleared here so it cannot be returned
     * again.
     */
    final void beginAsyncOperation(TElDCParameters Pars, byte[] AdditionalData) {
        FAsyncMode = true;
        FAsyncPars = Pars;
        FAsyncState = null;
        FAsyncData = SBUtils.cloneArray(AdditionalData);
    }

    /**
     * Clears the parameters and leaves async mode. A null result means sign() produced no request,
     * for example because a signature was already present.
     */
    final TElDCAsyncState endAsyncOperation() {
        TElDCAsyncState result = null;
        FAsyncMode = false;
        FAsyncPars = null;
        // FAsyncData is left in place; the next beginAsyncOperation or reset replaces it.
        result = FAsyncState;
        return result;
    }

    @Override
    protected TElOfficeCertificateInfo createCertificateInfo() {
        TElOfficeCertificateInfo result = null;
        // Signs first if needed, so a certificate must already be set; otherwise sign() throws. In
        // async mode the signature written below is empty until completeAsyncSign stores the
        // result.
        if (!getIsCalculated()) sign();
        result = new TElOfficeCertificateInfo();
        result.setExpireTime(FExpireTime);
        result.setSignTime(FSignTime);
        // The hash algorithm id 32771 written here is the only one that loadFromCertificateInfo
        // accepts.
        result.setAlgIDHash(32771);
        result.setEncodedCertificate(SBUtils.cloneArray(FCertificate.getCertificateBinary()));
        result.setSignature(FSignature);
        result.setSerialNumber(FCertificate.getSerialNumber());
        result.setIssuerBlob(FCertificate.writeIssuer());
        // Deep copies of the subject and issuer names provide the common names stored as signer
        // and issuer.
        TName name = new TName();
        FCertificate.getSubjectName().fpcDeepCopy(name);
        result.setSignerName(name.CommonName);
        TName name1 = new TName();
        FCertificate.getIssuerName().fpcDeepCopy(name1);
        result.setIssuerName(name1.CommonName);
        return result;
    }

    @Override
    protected void loadFromCertificateInfo(TElOfficeCertificateInfo CertInfo, TElCompoundFileStreamEntry StreamEntry) {
        super.loadFromCertificateInfo(CertInfo, StreamEntry);
        if ((CertInfo.getEncodedCertificate() != null ? CertInfo.getEncodedCertificate().length : 0) > 0) {
            FCertificate = new TElX509Certificate(null);
            FCertificate.loadFromBuffer(CertInfo.getEncodedCertificate(), 0, CertInfo.getEncodedCertificate() != null ? CertInfo.getEncodedCertificate().length : 0);
        }

        // Times are copied before the algorithm check, so they stay overwritten even when the
        // check throws.
        FExpireTime = CertInfo.getExpireTime();
        FSignTime = CertInfo.getSignTime();
        if (CertInfo.getAlgIDHash() == 32771) FSignature = CertInfo.getSignature();
        else throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DIGEST_ALGORITHM, "Invalid hash algorithm");
    }

    /**
     * Recursively hashes one storage in this order: its CLSID bytes, then each child stream's
     * UTF-16LE name followed by its content, then each child storage's name followed by that
     * storage's own recursive hash. Sorting both lists by printable name makes the digest
     * independent of directory order. Entries are excluded only directly under the root.
     */
    protected final void generateSignatureHash(TElCompoundFileStorageEntry StorageEntry, TElHashFunction HashFunc) {
        byte[] Buf = new byte[0];
        ArrayList StorageList = null;
        ArrayList StreamList = null;
        TElCompoundFileCustomEntry CustomEntry = null;
        TElCompoundFileStreamEntry StreamEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TEntriesSortByPrintableName EntriesSortByPrintableName = null;
        int i = 0;
        boolean Found = false;
        StorageList = new ArrayList();
        StreamList = new ArrayList();
        try {
            // Walks only the direct children. Nested storages are handled by the recursion at the
            // end.
            for (CustomEntry = StorageEntry.getFirstChild(); CustomEntry != null; CustomEntry = StorageEntry.getNextEntry(CustomEntry)) {

                if (!(CustomEntry instanceof TElCompoundFileStorageEntry)) {
                    Found = false;
                    // Exclusion applies only to entries whose parent is the root, so an entry with
                    // an excluded name deeper in the tree is still hashed.
                    if (FStorage.getRootEntry() == CustomEntry.getParent()) {
                        // Checks exactly the first two names of the exclusion list.
                        for (i = 0; i <= 1; i++) {
                            if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_CRYPTOAPI_SIG_STREAM_ENTRIES[i], CustomEntry.getName()) == 0) {
                                Found = true;
                                break;
                            }
                        }
                    }
                    if (!Found) StreamList.add(CustomEntry);
                } else {
                    Found = false;
                    if (FStorage.getRootEntry() == CustomEntry.getParent()) {
                        for (i = 0; i <= 1; i++) {
                            if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_CRYPTOAPI_SIG_STORAGE_ENTRIES[i], CustomEntry.getName()) == 0) {
                                Found = true;
                                break;
                            }
                        }
                    }
                    if (!Found) StorageList.add(CustomEntry);
                }
            }
            // Streams and storages are sorted separately, so all streams of a storage are hashed
            // before any of its child storages.
            EntriesSortByPrintableName = new TEntriesSortByPrintableName();
            StreamList.sort(EntriesSortByPrintableName);
            StorageList.sort(EntriesSortByPrintableName);

            // The storage's CLSID comes first, so changing it changes the digest even when all
            // content is unchanged.
            Buf = SBUtils.guidToByteArray(StorageEntry.getCLSID());
            HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
            for (i = 0; i <= (StreamList.getCount() - 1); i++) {
                StreamEntry = (TElCompoundFileStreamEntry) StreamList.getItem(i);
                // The name is hashed before the content, so renaming a stream changes the digest.
                Buf = SBUtils.getBytesUTF16LEStr(StreamEntry.getName());
                HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
                // The root-level "Workbook" stream goes through a dedicated digest routine instead
                // of being hashed raw.
                if ((FStorage.getRootEntry() == StreamEntry.getParent()) && (system.fpc_unicodestr_compare_equal(StreamEntry.getName(), "Workbook") == 0)) {
                    VS = StreamEntry.getStream();
                    try {
                        // Rewinds before reading, because the stream may have been read before;
                        // the finally block closes it even when hashing fails.
                        VS.setPosition(0);
                        SBOfficeSecurity.updateDigestForWorkbookStream(VS, HashFunc);
                    } finally {
                        VS.close();
                    }
                } else if ((FStorage.getRootEntry() == StreamEntry.getParent()) && (system.fpc_unicodestr_compare_equal(StreamEntry.getName(), "Current User") == 0) && FStorage.getRootEntry().streamExists("PowerPoint Document")) {
                    // the contents of the "Current User" stream of a PowerPoint document are not hashed
                } else {
                    // Every other stream is hashed in full from position 0.
                    VS = StreamEntry.getStream();
                    try {
                        VS.setPosition(0);
                        HashFunc.updateStream(VS, 0);
                    } finally {
                        VS.close();
                    }
                }
            }

            for (i = 0; i <= (StorageList.getCount() - 1); i++) {
                // Reusing the parameter is harmless here: its CLSID was already hashed above, and
                // nothing after this loop reads it.
                StorageEntry = (TElCompoundFileStorageEntry) StorageList.getItem(i);
                Buf = SBUtils.getBytesUTF16LEStr(StorageEntry.getName());
                HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);
                // Recursion never excludes entries, because a nested child's parent is never the
                // root.
                generateSignatureHash(StorageEntry, HashFunc);
            }
        } finally {
            // Releases both lists and the buffer whether or not hashing succeeded.
            Object[] streamListHolder = new Object[1];
            streamListHolder[0] = StreamList;
            SBUtils.freeAndNil(streamListHolder);
            StreamList = (ArrayList) streamListHolder[0];
            Object[] storageListHolder = new Object[1];
            storageListHolder[0] = StorageList;
            SBUtils.freeAndNil(storageListHolder);
            StorageList = (ArrayList) storageListHolder[0];
            byte[][] bufHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(bufHolder, 0);
            bufHolder[0] = Buf;
            SBUtils.releaseArray(bufHolder);
            Buf = bufHolder[0];
        }
    }

    /**
     * Returns true only when the format's ordinal is 1 and SigType matches the given string
     * exactly.
     */
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
        boolean result = false;
        if ((DocumentFormat.fpcOrdinal()) != 1 || (system.fpc_unicodestr_compare_equal(SigType, "urn:schemas-eldos-com:signatures") != 0)) result = false;
        else result = true;
        return result;
    }

    /**
     * FExpireTime already holds its initial value from the field initializer, so FSignTime starts
     * equal to it. The signature and async fields start empty.
     */
    public TElOfficeBinaryCryptoAPISignatureHandler(TSBBaseObject Owner) {
        super(Owner);
        
        FSignTime = FExpireTime;
        FCertificate = null;
        byte[][] sigHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(sigHolder, 0);
        sigHolder[0] = FSignature;
        SBUtils.setLength(sigHolder, 0);
        FSignature = sigHolder[0];
        FAsyncMode = false;
        FAsyncState = null;
        FAsyncPars = null;
        FAsyncData = SBUtils.emptyArray();
    }

    /**
     * Same initial state as the owner constructor, but without an owner; the class factory uses
     * it.
     */
    public TElOfficeBinaryCryptoAPISignatureHandler() {
        
        FSignTime = FExpireTime;
        FCertificate = null;
        byte[][] sigHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(sigHolder, 0);
        sigHolder[0] = FSignature;
        SBUtils.setLength(sigHolder, 0);
        FSignature = sigHolder[0];
        FAsyncMode = false;
        FAsyncState = null;
        FAsyncPars = null;
        FAsyncData = SBUtils.emptyArray();
    }

    @Override
    public void Destroy() {
        reset();
        byte[][] sigHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(sigHolder, 0);
        sigHolder[0] = FSignature;
        SBUtils.releaseArray(sigHolder);
        FSignature = sigHolder[0];
        super.Destroy();
    }

    /**
     * Fixed display name for this handler type.
     */
    public static String getName__fpcvirtualclassmethod__(Class c) {
        String result = "";
        result = "Binary CryptoAPI Digital Signature";
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        Object[] certHolder = new Object[1];
        certHolder[0] = FCertificate;
        SBUtils.freeAndNil(certHolder);
        FCertificate = (TElX509Certificate) certHolder[0];
        FExpireTime = SBUtils.dateTimeToFileTime(SBUtils.dateTimeFromOADate(0));
        FSignTime = FExpireTime;
        byte[][] sigHolder = new byte[1][];
        system.fpc_initialize_array_dynarr(sigHolder, 0);
        sigHolder[0] = FSignature;
        SBUtils.setLength(sigHolder, 0);
        FSignature = sigHolder[0];
        FAsyncMode = false;
        FAsyncState = null;
        FAsyncPars = null;
        FAsyncData = SBUtils.emptyArray();
    }

    /**
     * Does nothing when a signature is already present. Otherwise it checks its preconditions in
     * order, builds a two-stage digest, and then either signs locally or, in async mode, stores a
     * signing request.
     */
    public final void sign() {
        TSBString TransactionID = new TSBString();
        byte[] Digest = new byte[0];
        byte[] OutBuffer = new byte[0];
        byte[] Buf = new byte[0];
        TElHashFunction HashFunc = null;
        TElRSAPublicKeyCrypto Crypto = null;
        int OutSize = 0;
        if ((FSignature != null ? FSignature.length : 0) == 0) {
            if (FStorage == null) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
            if (getIsCalculated()) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
            if (FCertificate == null) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
            // Accepts only public key algorithm ids 0, 12 and 11; any other id is reported as no
            // certificate.
            if (((FCertificate.getPublicKeyAlgorithm() != 0) && (FCertificate.getPublicKeyAlgorithm() != 12)) && (FCertificate.getPublicKeyAlgorithm() != 11)) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
            // Documents with this root stream are refused before any hashing is done.
            if (FStorage.getRootEntry().streamExists("\tDRMContent")) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PROTECTED_DOCUMENT_SIGN_UNSUPPORTED, "Cannot sign protected document");
            if (SBOffice.isSharedWorkbook(FStorage)) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SHARED_WORKBOOK_CANT_SIGN, "Cannot sign shared workbook");

            try {
                // The current UTC time is used only when no sign time was set, so an explicit time
                // is kept. This must happen before hashing, because the time is part of the
                // digest.
                if (SBUtils.dateTimeEquals(getSignTime(), SBUtils.emptyDateTime()))
                    setSignTime(SBUtils.utcNow());
                // Algorithm 28930 is used here, in validate(), and as the hash id for both the RSA
                // operation and the async request. All of them must match.
                HashFunc = new TElHashFunction(28930, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
                try {
                    generateSignatureHash(FStorage.getRootEntry(), HashFunc);
                    // First stage: the digest of the whole storage tree.
                    Digest = HashFunc.finish();
                    // the final digest covers the storage digest followed by the signing time
                    HashFunc.reset();
                    HashFunc.update(Digest, 0, Digest != null ? Digest.length : 0);
                    byte[][] bufHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(bufHolder, 0);
                    bufHolder[0] = Buf;
                    // An 8-byte buffer holds the sign time. For example, with a 20-byte
                    // first-stage digest, the second-stage hash input is 28 bytes. The byte order
                    // is set by int64ToBuffer.
                    SBUtils.setLength(bufHolder, 8);
                    Buf = bufHolder[0];
                    byte[][] timeHolder = new byte[1][];
                    system.fpc_initialize_array_dynarr(timeHolder, 0);
                    timeHolder[0] = Buf;
                    SBOfficeBinaryCore.int64ToBuffer(timeHolder, 0, FSignTime);
                    Buf = timeHolder[0];
                    HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);

                    Digest = HashFunc.finish();
                } finally {
                    Object[] hashHolder = new Object[1];
                    hashHolder[0] = HashFunc;
                    SBUtils.freeAndNil(hashHolder);
                    HashFunc = (TElHashFunction) hashHolder[0];
                }
                // Local path: the certificate's own key material must contain the private key.
                if (!FAsyncMode) {
                    Crypto = new TElRSAPublicKeyCrypto(TByteArrayConst.assign(SBConstants.SB_OID_RSAENCRYPTION), FCryptoProviderManager, null);
                    try {
                        Crypto.setKeyMaterial(FCertificate.getKeyMaterial());
                        Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                        Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                        Crypto.setInputIsHash(true);
                        Crypto.setHashAlgorithm(28930);
                        Crypto.setUseAlgorithmPrefix(true);
                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                        // This first call uses an empty buffer and size 0. Only the size it
                        // returns is used: the buffer is allocated to that size, signed again, and
                        // then trimmed to the length the second call reports.
                        OutSize = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, OutBuffer, 0, OutSize);

                        byte[][] outHolder = new byte[1][];
                        system.fpc_initialize_array_dynarr(outHolder, 0);
                        outHolder[0] = OutBuffer;
                        SBUtils.setLength(outHolder, OutSize);
                        OutBuffer = outHolder[0];
                        OutSize = Crypto.signDetached(Digest, 0, Digest != null ? Digest.length : 0, OutBuffer, 0, OutSize);

                        byte[][] outHolder2 = new byte[1][];
                        system.fpc_initialize_array_dynarr(outHolder2, 0);
                        outHolder2[0] = OutBuffer;
                        SBUtils.setLength(outHolder2, OutSize);
                        OutBuffer = outHolder2[0];
                        FSignature = OutBuffer;
                    } finally {
                        Object[] cryptoHolder = new Object[1];
                        cryptoHolder[0] = Crypto;
                        SBUtils.freeAndNil(cryptoHolder);
                        Crypto = (TElRSAPublicKeyCrypto) cryptoHolder[0];
                    }
                } else {
                    // Async path: only the final digest leaves this method, under the name
                    // "MainOperation", with the additional data and parameters. The signature
                    // stays empty until completeAsyncSign fills it.
                    FAsyncState = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", Digest, 28930, false, FAsyncData, FAsyncPars, TransactionID);
                    FSignature = SBUtils.emptyArray();
                }
                // Set in both paths. From here on the property setters throw, and a second sign()
                // fails the calculated check even while the signature is still empty.
                FCalculated = true;
            } finally {
                // Releases the working buffers on both success and failure.
                byte[][] digestHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(digestHolder, 0);
                digestHolder[0] = Digest;
                SBUtils.releaseArray(digestHolder);
                Digest = digestHolder[0];
                byte[][] outBufferHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(outBufferHolder, 0);
                outBufferHolder[0] = OutBuffer;
                SBUtils.releaseArray(outBufferHolder);
                OutBuffer = outBufferHolder[0];
                byte[][] bufHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(bufHolder, 0);
                bufHolder[0] = Buf;
                SBUtils.releaseArray(bufHolder);
                Buf = bufHolder[0];
            }
        }
    }

    /**
     * Does nothing when a signature already exists. The attach and calculated checks run before
     * the certificate is replaced, so a refused call keeps the current certificate.
     */
    public final void sign(TElX509Certificate Cert) {
        if ((FSignature != null ? FSignature.length : 0) == 0) {
            if (FStorage == null) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
            if (getIsCalculated()) throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
            Object[] certHolder = new Object[1];
            certHolder[0] = FCertificate;
            SBUtils.freeAndNil(certHolder);
            FCertificate = (TElX509Certificate) certHolder[0];
            FCertificate = new TElX509Certificate(null);
            // Stores a clone, so later changes to Cert do not affect this handler; sign() then
            // repeats the checks against the clone.
            Cert.clone(FCertificate, true);
            sign();
        }
    }

    /**
     * Requires a license that includes the office component, an attached storage, and a calculated
     * signature. It rebuilds the same two-stage digest as sign() from the current content and the
     * stored sign time, then checks the stored signature with the certificate's key.
     */
    public final TSBOfficeBinarySignatureValidationStatus validate() {
        byte[] Digest = new byte[0];
        byte[] Buf = new byte[0];
        TSBOfficeBinarySignatureValidationStatus result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
        TElHashFunction HashFunc = null;
        TElRSAPublicKeyCrypto Crypto = null;
        TSBPublicKeyVerificationResult VR = TSBPublicKeyVerificationResult.pkvrSuccess;
        SBUtils.checkLicenseKey();
        if (!(SBUtils.getLicense().contains(TSBLicenseType.ltOffice))) throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        if (FStorage != null) {
            if (!getIsCalculated()) throw new EElOfficeSecurityError(733475, "Cannot validate (signature is not calculated)");
            try {
                // An empty signature is reported as invalid, and a missing certificate as no
                // certificate; in both cases nothing is hashed.
                if ((FSignature != null ? FSignature.length : 0) != 0) {
                    if (FCertificate != null) {
                        HashFunc = new TElHashFunction(28930, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
                        Crypto = new TElRSAPublicKeyCrypto(2, FCryptoProviderManager, null);
                        try {
                            generateSignatureHash(FStorage.getRootEntry(), HashFunc);
                            Digest = HashFunc.finish();
                            HashFunc.reset();
                            // Must mirror sign() exactly: the storage digest, then the 8-byte sign
                            // time. Any difference in order or time makes verification fail.
                            HashFunc.update(Digest, 0, Digest != null ? Digest.length : 0);

                            byte[][] bufHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(bufHolder, 0);
                            bufHolder[0] = Buf;
                            SBUtils.setLength(bufHolder, 8);
                            Buf = bufHolder[0];
                            byte[][] timeHolder = new byte[1][];
                            system.fpc_initialize_array_dynarr(timeHolder, 0);
                            timeHolder[0] = Buf;
                            SBOfficeBinaryCore.int64ToBuffer(timeHolder, 0, FSignTime);
                            Buf = timeHolder[0];
                            HashFunc.update(Buf, 0, Buf != null ? Buf.length : 0);

                            Digest = HashFunc.finish();
                            Crypto.setKeyMaterial(FCertificate.getKeyMaterial());
                            Crypto.setInputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                            Crypto.setOutputEncoding(TSBPublicKeyCryptoEncoding.pkeBinary);
                            Crypto.setInputIsHash(true);
                            Crypto.setHashAlgorithm(28930);
                            Crypto.setUseAlgorithmPrefix(true);
                            Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                            VR = Crypto.verifyDetached(Digest, 0, Digest != null ? Digest.length : 0, FSignature, 0, FSignature != null ? FSignature.length : 0);
                            // Ordinal 0 maps to valid and 2 to no certificate; every other
                            // verification result counts as an invalid signature.
                            switch (VR.fpcOrdinal()) {
                                case 0:
                                    result = TSBOfficeBinarySignatureValidationStatus.bsvsValid;
                                    break;
                                case 2:
                                    result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
                                    break;
                                default:
                                    result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
                            }
                        } finally {
                            Object[] cryptoHolder = new Object[1];
                            cryptoHolder[0] = Crypto;
                            SBUtils.freeAndNil(cryptoHolder);
                            Crypto = (TElRSAPublicKeyCrypto) cryptoHolder[0];
                            Object[] hashHolder = new Object[1];
                            hashHolder[0] = HashFunc;
                            SBUtils.freeAndNil(hashHolder);
                            HashFunc = (TElHashFunction) hashHolder[0];
                        }
                    } else {
                        result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
                    }
                } else {
                    result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
                }
            } finally {
                // The outer finally releases the buffers even when a check or hashing step throws.
                byte[][] bufHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(bufHolder, 0);
                bufHolder[0] = Buf;
                SBUtils.releaseArray(bufHolder);
                Buf = bufHolder[0];
                byte[][] digestHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(digestHolder, 0);
                digestHolder[0] = Digest;
                SBUtils.releaseArray(digestHolder);
                Digest = digestHolder[0];
            }
        } else throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        return result;
    }

    /**
     * Runs sign() in async mode with no parameters or additional data. Async mode is cleared in
     * the finally block even when sign() throws.
     */
    public final TElDCAsyncState initiateAsyncSign() {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try {
            sign();
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * As above, but first stores a clone of Certificate through sign(Certificate).
     */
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

    /**
     * Pars is passed unchanged into the signing request.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars) {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try {
            sign();
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate) {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try {
            sign(Certificate);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * AdditionalData is copied by beginAsyncOperation and attached to the request.
     */
    public final TElDCAsyncState initiateAsyncSign(byte[] AdditionalData) {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try {
            sign();
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try {
            sign(Certificate);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try {
            sign();
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Combines all three inputs: parameters, a certificate clone and additional data.
     */
    public final TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, byte[] AdditionalData) {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try {
            sign(Certificate);
        } finally {
            result = endAsyncOperation();
        }
        return result;
    }

    @Override
    public void completeAsyncSign(TElDCAsyncState State) {
        TElDCBaseMessage Msg = null;
        Msg = State.findMessageByType(TElDCOperationResponseMessage.class);
        if (Msg != null)
            FSignature = ((TElDCOperationResponseMessage) Msg).getOperationResult();
        else throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_BAD_ASYNC_STATE, "Bad asynchronous operation state");
    }

    /**
     * Returns the handler-owned instance itself. setCertificate, sign(Cert) and reset release it,
     * so callers should not keep it past those calls.
     */
    public TElX509Certificate getCertificate() {
        TElX509Certificate result = null;
        result = FCertificate;
        return result;
    }

    /**
     * Exposes the intermediate certificate storage field held by the base class.
     */
    public TElCustomCertStorage getIntermediateCertificatesStorage() {
        TElCustomCertStorage result = null;
        result = FIntermediateCertificatesStorage;
        return result;
    }

    /**
     * Adds no rules of its own; the base class decides.
     */
    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
        boolean result = false;
        result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
        return result;
    }

    /**
     * Forwards to the base class.
     */
    protected static boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
        return TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
    }

    /**
     * Factory used by create(Class); builds a handler through the constructor without an owner.
     */
    public static TElOfficeBinaryCryptoAPISignatureHandler create__fpcvirtualclassmethod__(Class c) {
        return new TElOfficeBinaryCryptoAPISignatureHandler();
    }

    /**
     * Looks up the method named "create__fpcvirtualclassmethod__" on class c and invokes it
     * through the proc-var wrapper, so the factory that runs is the one found on c.
     */
    public static TElOfficeBinaryCryptoAPISignatureHandler create(Class c) {
        VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
        TElOfficeBinaryCryptoAPISignatureHandler result = null;
        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", Class.class).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    /**
     * Forwards to the base class.
     */
    public static String getName(Class c) {
        return TElOfficeBinaryCustomSignatureHandler.getName(c);
    }

    /**
     * Forwards to the base class.
     */
    protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
        return TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
    }

    /**
     * Wraps a method reference and casts its result to this handler type.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class... argTypes) {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodProcVar(TMethod meth) {
            super(meth);
        }

        public VirtualClassMethodProcVar() {
            super();
        }

        /**
         * Invokes the wrapped method with an empty argument array and casts the returned object.
         */
        public final TElOfficeBinaryCryptoAPISignatureHandler invoke() {
            TElOfficeBinaryCryptoAPISignatureHandler result = null;
            Object[] args = new Object[0];
            result = (TElOfficeBinaryCryptoAPISignatureHandler) invokeObjectFunc(args);
            return result;
        }
    }
}
