/*
 * Signs and validates binary compound-file documents with an XML digital signature. The signature
 * is kept as a stream inside the _xmlsignatures substorage. To sign, the handler gathers every
 * stream outside the excluded signature entries into a list of signed entries with paths such as
 * /S/Data, digests each one and lists them in a Manifest inside the package Object, next to a
 * SignatureTime property. It then writes the signed XML as UTF-8 into a newly named stream. The
 * async variants follow the same path but return a state that completeAsyncSign later finishes by
 * rewriting and reloading that stream. To validate, the handler parses the stream into a verifier,
 * rebuilds the signed entries from the Manifest, tries candidate keys, and rechecks the signature,
 * each reference and each stream digest. The entry list, the verifier and document, the
 * certificate storage and the async fields are shared state, and reset frees or clears all of
 * them.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObject;
import ObnoRix.DC.TElDCParameters;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLUTF8Codec;
import ObnoRix.XMLSecurity.SBXMLSec;
import ObnoRix.XMLSecurity.TElXAdESProcessor;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLKeyInfoData;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLManifest;
import ObnoRix.XMLSecurity.TElXMLObject;
import ObnoRix.XMLSecurity.TElXMLProperty;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLSignatureProperties;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeBinaryXMLSignatureHandler extends TElOfficeBinaryCustomSignatureHandler
{
    /**
     * Returns the size of FSignedEntries. The count can grow after validation, because
     * validateStream appends an entry for every stream it meets that the Manifest did not list.
     */
    public int getSignedEntryCount()
    {
        int result = 0;
        result = FSignedEntries.getCount();
        return result;
    }

    /**
     * Parsed signature XML. loadFromStream creates it and reset frees it. completeAsyncSign and
     * updateSignature work on this document directly.
     */
    protected TElXMLDOMDocument FSignatureDocument;
    /**
     * Verifier loaded from FSignatureDocument. Its references and KeyInfo items drive
     * internalValidate, loadCertificates and the validate overloads. It stays null until a
     * signature has been loaded.
     */
    protected TElXMLVerifier FVerifier;
    /**
     * Owned list of TElOfficeBinarySignedEntry objects, each with a path such as /S/Data. It is
     * filled by prepareForSigning when signing, and by loadFromStream and validateStream when
     * validating. reset frees the entries one by one.
     */
    protected ArrayList FSignedEntries;
    /**
     * Certificates taken from the X509 KeyInfo items of the loaded signature. The parameterless
     * validate tries them one at a time as the key.
     */
    protected TElCustomCertStorage FCertificates;
    /**
     * Set by the validate overloads to the certificate whose check gave a status with an ordinal
     * other than 3. Every validate call clears it first.
     */
    protected TElX509Certificate FSignerCertificate;
    /**
     * Set by the validate overloads to the key data whose check gave a status with an ordinal
     * other than 3. Every validate call clears it first.
     */
    protected TElXMLKeyInfoData FSignerKeyData;
    protected TElOfficeXMLSignatureInfoV1 FSignatureInfoV1;
    protected TElOfficeXMLSignatureTime FSignatureTime;
    /**
     * Digest method for the package Object reference, for newly collected entries and for the
     * XAdES digests. It is 1 by default and after reset. Loading a signature replaces it with the
     * method of the package reference.
     */
    protected short FDigestMethod;
    /**
     * Processor handed to the signer when it is a TElXAdESSigner, or to the verifier after
     * loading.
     */
    protected TElXAdESProcessor FXAdESProcessor;
    /**
     * When true, reset and generateXAdES free FXAdESProcessor. When false, they only drop the
     * reference.
     */
    protected boolean FOwnXAdESProcessor;
    /**
     * State returned by the signer's initiateAsyncSign during an async run. endAsyncOperation
     * hands it to the caller.
     */
    protected TElDCAsyncState FAsyncState;
    /**
     * Makes internalSign take the async path. Only beginAsyncOperation sets it, and
     * endAsyncOperation and reset clear it.
     */
    protected boolean FAsyncMode;
    protected TElDCParameters FAsyncPars;
    protected byte[] FAsyncData;
    /**
     * Hooks fired by internalSign in this order: prepare once the signer is configured,
     * before-sign once all objects are attached, and after-sign once the XML is produced but
     * before it is written to the storage.
     */
    protected TSBOfficeXMLSignEvent FOnPrepareSignature;
    protected TSBOfficeXMLSignEvent FOnBeforeSign;
    protected TSBOfficeXMLSignEvent FOnAfterSign;

    /* Shared state of the entry validation helpers */
    private static final class ValidateEntriesFrame
    {
        /**
         * Handler whose FSignedEntries and FStorage the static validation helpers read and update
         * during one internalValidateEntries run.
         */
        TElOfficeBinaryXMLSignatureHandler handler ;
    }

    /* Shared state of the signing preparation helpers */
    private static final class PrepareSigningFrame
    {
        /**
         * Handler whose FSignedEntries the static helpers fill while prepareForSigning walks the
         * storage.
         */
        TElOfficeBinaryXMLSignatureHandler handler ;
    }

    /**
     * The digest method may change only while no signature exists. Entries already collected by
     * prepareForSigning keep the method they copied, and a processor built by generateXAdES keeps
     * the method that was current then. Set this value before either of those calls.
     */
    public void setDigestMethod(short value)
    {
        if (!getIsCalculated())
            FDigestMethod = value;
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_SIGNATURE_PROPERTIES, "Cannot modify signature properties (signature already calculated)");
    }

    /**
     * Starts async mode for one sign call. FAsyncState is cleared so that endAsyncOperation
     * returns only state produced by this run. Pars may be null, as the overloads without
     * parameters pass.
     */
    protected void beginAsyncOperation(TElDCParameters Pars, byte[] AdditionalData)
    {
        FAsyncMode = true;
        FAsyncPars = Pars;
        FAsyncState = null;
        FAsyncData = SBUtils.cloneArray(AdditionalData);
    }

    /**
     * Clears the parameters and leaves async mode. FAsyncData stays set until reset, and the state
     * is null if signing threw before initiating.
     */
    protected TElDCAsyncState endAsyncOperation()
    {
        TElDCAsyncState result = null;
        FAsyncMode = false;
        FAsyncPars = null;
        result = FAsyncState;
        return result;
    }

    /**
     * Index is zero-based. Any value outside 0 to count minus 1 raises the index error before the
     * list is touched.
     */
    public TElOfficeBinarySignedEntry getSignedEntry(int Index)
    {
        TElOfficeBinarySignedEntry result = null;
        if (Index < 0 || FSignedEntries.getCount() <= Index)
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        result = ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(Index));
        return result;
    }

    /**
     * Fired only when a handler method is assigned. The signer is passed so the handler can still
     * change its settings and references before the signature is generated.
     */
    protected void doPrepareSignature(TElXMLSigner Signer)
    {
        if (FOnPrepareSignature.method.code != null)
            FOnPrepareSignature.invoke(this, Signer);
    }

    /**
     * Fired only when assigned. At this point the package Object, the SignatureTime property and
     * the FSignatureInfoV1 objects are already attached to the signature.
     */
    protected void doBeforeSign(TElXMLSigner Signer)
    {
        if (FOnBeforeSign.method.code != null)
            FOnBeforeSign.invoke(this, Signer);
    }

    /**
     * Fired only when assigned, after save or initiateAsyncSign has run and before the document is
     * written into the storage.
     */
    protected void doAfterSign(TElXMLSigner Signer)
    {
        if (FOnAfterSign.method.code != null)
            FOnAfterSign.invoke(this, Signer);
    }

    /* Derives a new stream name from the greatest existing stream name in the storage */
    protected String generateSignatureName(TElCompoundFileStorageEntry StorageEntry)
    {
        // Starts from an empty name. Among the stream children only, it keeps the name that
        // compareDirectoryEntryNames ranks highest; substorages are ignored.
        String result = "";
        TElCompoundFileCustomEntry Entry = null;
        int cmp  = 0;
        String[] resultBox = new String[1];
        system.fpc_initialize_array_unicodestring(resultBox, 0);
        resultBox[0] = result;
        SBUtils.setLength(resultBox, 0);
        result = resultBox[0];
        for (Entry = StorageEntry.getFirstChild(); Entry != null; Entry = StorageEntry.getNextEntry(Entry))
        {
            if (Entry instanceof TElCompoundFileStreamEntry)
            {
                cmp = SBCompoundFile.compareDirectoryEntryNames(result, Entry.getName());
                if (cmp < 0)
                    result = Entry.getName();
            }
        }

        int nextChar = 0;
        int nextCode = 0;
        int len = 0;
        if (result == null)
            len = 0;
        else
            len = result.length();
        
        if (len != 0)
        {
            int len1 = 0;
            if (result == null)
                len1 = 0;
            else
                len1 = result.length();
            // The new name comes from the last character of that greatest name. If that character
            // plus one is a digit from 1 to 9, it replaces the last character, so 12 becomes 13.
            // Otherwise a 0 is appended, so 19 becomes 190 and ab becomes ab0.
            nextChar = (result.charAt((len1 - 1))) + 1;
            nextCode = nextChar;
            if (nextCode < ('1') || nextCode > ('9'))
            {
                String[] concatBox = new String[1];
                system.fpc_initialize_array_unicodestring(concatBox, 0);
                concatBox[0] = result;
                system.fpc_unicodestr_concat(concatBox, result, "0");
                result = concatBox[0];
            }
            else
            {
                int len2 = 0;
                if (result == null)
                    len2 = 0;
                else
                    len2 = result.length();
                result = system.fpc_unicodestr_setchar(result, len2, (char)nextChar);
            }
        }
        else
        {
            // When the storage has no stream yet, the name is the number from
            // SBRandom.sbRndGenerate(10000), written in decimal, with a 0 appended.
            String[] randomBox = new String[1];
            system.fpc_initialize_array_unicodestring(randomBox, 0);
            randomBox[0] = result;
            system.fpc_unicodestr_concat(randomBox, SBStrUtils.intToStr(SBRandom.sbRndGenerate(10000) & 0xffffffffL), "0");
            result = randomBox[0];
        }
        return result;
    }

    /**
     * Picks one of three digest routines by the signed path. The same routine runs at signing time
     * and at validation time, so both sides hash a stream the same way.
     */
    protected byte[] calculateEntryDigest(TElCompoundFileStreamEntry StreamEntry, String Path, short DigestMethod)
    {
        byte[] result = new byte[0];
        TElCompoundFileVirtualStream VS = null;
        VS = StreamEntry.getStream();
        try
        {
            // The stream is rewound so the digest covers it from its first byte, whatever was read
            // from it before.
            VS.setPosition(0L);
            // compare_equal gives 0 on a match. /Workbook uses the workbook-specific digest.
            // /Current User uses its own routine only when the root also holds the stream named in
            // the check. Every other path is hashed whole from offset 0.
            if (system.fpc_unicodestr_compare_equal(Path, "/Workbook") != 0)
            {
                if (system.fpc_unicodestr_compare_equal(Path, "/Current User") != 0 || !FStorage.getRootEntry().streamExists("PowerPoint Document"))
                    result = SBXMLSec.calculateDigestStream(VS, 0L, DigestMethod, FCryptoProviderManager, null);
                else
                    result = SBOfficeSecurity.calculateDigestForPowerPointCurrentUserStream(VS, DigestMethod, FCryptoProviderManager, null);
            }
            else
                result = SBOfficeSecurity.calculateDigestForWorkbookStream(VS, DigestMethod, FCryptoProviderManager, null);
        }
        finally
        {
            // Closed in finally, so the virtual stream does not stay open when a digest routine
            // throws.
            VS.close();
        }
        return result;
    }

    /* Walks the path one storage level at a time, positions are 1-based */
    protected TElCompoundFileStreamEntry getStreamEntry(String Path)
    {
        TElCompoundFileStreamEntry result = null;
        TElCompoundFileStorageEntry StorageEntry = null;
        int pos  = 0;
        int start  = 0;
        result = null;
        int Path1Len  = 0;
        if (Path == null)
            Path1Len = 0;
        else
            Path1Len = Path.length();
        if (Path1Len != 0) 
        {
            StorageEntry = FStorage.getRootEntry();
            // Positions are 1-based, and a leading / or \ is skipped. Trace for /Sub/Data: pos 2,
            // then the scan stops at the separator at pos 5, giving substorage Sub. pos becomes 6,
            // and the scan runs to the end at pos 9, giving stream Data.
            pos = 1;
            if (Path.charAt((pos - 1)) == (char)47 || Path.charAt((pos - 1)) == (char)92)
                pos++;
             
            while (true)
            {
                int Path2Len  = 0;
                if (Path == null)
                    Path2Len = 0;
                else
                    Path2Len = Path.length();
                // The walk stops when the path is used up or a substorage lookup gave null. In
                // both cases result stays null.
                if (!(Path2Len > pos) || StorageEntry == null)
                    break;
                start = pos;
                while (true)
                {
                    int Path3Len  = 0;
                    if (Path == null)
                        Path3Len = 0;
                    else
                        Path3Len = Path.length();
                    // Advances pos up to the next / or \ or up to the last character, whichever
                    // comes first.
                    if (! (Path3Len > pos) || Path.charAt((pos - 1)) == (char)47 || Path.charAt((pos - 1)) == (char)92)
                        break;
                    pos++;
                }
                int Path4Len  = 0;
                if (Path == null)
                    Path4Len = 0;
                else
                    Path4Len = Path.length();
                // If the scan reached the end, the text from start onward is the stream name.
                // Otherwise it names a substorage, and pos then skips the separator.
                if (Path4Len <= pos)
                {
                    result = StorageEntry.getStream(SBStrUtils.stringSubstring(Path, start));
                    break;
                }
                else
                {
                    StorageEntry = StorageEntry.getSubStorage(SBStrUtils.stringSubstring(Path, start, pos - start));
                    pos++;
                }
            }
        }
        return result;
    }

    /**
     * Builds the whole signature and stores it. Steps: collect entries if needed, configure a
     * signer, add the package and application references, run the hooks, attach the package Object
     * holding the Manifest and SignatureTime, then save or initiate async signing, and finally
     * write the XML into a new stream under _xmlsignatures.
     */
    protected void internalSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean IncludeKey)
    {
        TSBObject output = new TSBObject();
        String streamName = "";
        TElXMLDOMDocument Doc = null;
        TElXMLSigner Signer = null;
        TElXMLReference Ref = null;
        TElXMLObject PackageObj = null;
        TElXMLManifest Manifest = null;
        TElXMLSignatureProperties SigProps = null;
        TElXMLProperty Prop = null;
        TElXMLDOMNode SigNode = null;
        TElCompoundFileStorageEntry StorageEntry = null;
        TElCompoundFileVirtualStream VS = null;
        TElXMLCodec Codec = null;
        int i  = 0;
        // An empty list means no entries have been collected yet, so they are gathered here. A
        // storage with nothing signable raises the nothing-to-sign error.
        if (FSignedEntries.getCount() == 0)
        {
            prepareForSigning();
            if (FSignedEntries.getCount() == 0)
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NOTHING_TO_SIGN, "Nothing to sign");
        }
        // Shared workbooks are refused before anything is created or written.
        if (!SBOffice.isSharedWorkbook(FStorage))
        {
            int FSignatureTimeValueLen  = 0;
            if (FSignatureTime.getValue() == null)
                FSignatureTimeValueLen = 0;
            else
                FSignatureTimeValueLen = FSignatureTime.getValue().length();
            // A signature time already set by the caller is kept. Only an empty value is replaced
            // with the current UTC time.
            if (FSignatureTimeValueLen == 0)
                FSignatureTime.setValueUTC(SBUtils.utcNow());
            Doc = new TElXMLDOMDocument();
            Signer = new TElXMLSigner(null);
            try
            {
                Signer.setCryptoProviderManager(getCryptoProviderManager());
                // Only a signing XAdES processor is attached. If qualifying properties do not
                // exist yet, generate() builds them with the processor's current settings;
                // properties made earlier by generateXAdES are kept as they are.
                if (FXAdESProcessor instanceof TElXAdESSigner)
                {
                    Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
                    if (Signer.getXAdESProcessor().getQualifyingProperties() == null)
                        Signer.getXAdESProcessor().generate();
                }
                Signer.setSignatureType((short)4);
                Signer.setCanonicalizationMethod((short)1);
                Signer.setSignatureMethod(SignatureMethod);
                // The first reference points by ID at the package Object built below, so
                // PackageObj must keep the ID idPackageObject. FSignatureInfoV1 then adds its own
                // references using the same digest method.
                Ref = new TElXMLReference();
                Ref.setURI("#idPackageObject");
                Ref.setRefType("http://www.w3.org/2000/09/xmldsig#Object");
                Ref.setDigestMethod(FDigestMethod);
                Signer.getReferences().add(Ref);
                FSignatureInfoV1.createReferences(Signer.getReferences(), FDigestMethod);
                Signer.setIncludeKey(IncludeKey);
                Signer.setKeyData(KeyData);
                // The prepare hook runs once every signer setting and reference is in place, so a
                // handler can still override them.
                doPrepareSignature(Signer);
                // In async mode the signature is generated for later completion from outside,
                // instead of being computed with local key data.
                if (!FAsyncMode)
                    Signer.generateSignature();
				else
                    Signer.generateSignatureAsync();
                // The SignatureTime target built below uses this ID, and so does the target check
                // in loadFromStream.
                Signer.getSignature().setID("idPackageSignature");

                PackageObj = new TElXMLObject();
                Signer.getSignature().getObjects().add(PackageObj);
                PackageObj.setID("idPackageObject");

                Manifest = new TElXMLManifest();
                PackageObj.getDataList().add(Manifest);
                // Entries without a digest are hashed now, after getStreamEntry resolves their
                // path. Entries that already carry a digest reuse it. Each entry then adds its own
                // reference to the Manifest.
                for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
                {
                    int getDigestValueLen  = 0;
                    if ((byte[])((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).getDigestValue() == null)
                        getDigestValueLen = 0;
                    else
                        getDigestValueLen = ((byte[])((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).getDigestValue()).length;
                    if (getDigestValueLen == 0)
                        ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).setDigestValue(calculateEntryDigest(getStreamEntry(((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).getPath()), ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).getPath(), ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).getDigestMethod()));
                    Ref = ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).createReference();
                    Manifest.add(Ref);
                }
                // The SignatureTime element sits under a placeholder element that the property
                // owns. loadFromStream finds it again as a child of the property node.
                Prop = new TElXMLProperty();
                Prop.setID("idSignatureTime");
                String targetRaw = "";
                String[] targetBox = new String[1];
                system.fpc_initialize_array_unicodestring(targetBox, 0);
                targetBox[0] = targetRaw;
                system.fpc_unicodestr_concat(targetBox, "#", Signer.getSignature().getID());
                Prop.setTarget(targetBox[0]);
                Prop.setPropertyNode(Doc.createElement("dummy"));
                Prop.setOwnPropertyNode(true);
                ((TElXMLDOMNode)Prop.getPropertyNode()).appendChild(FSignatureTime.saveToXML(Doc));
                SigProps = new TElXMLSignatureProperties();
                SigProps.add(Prop);
                PackageObj.getDataList().add(SigProps);
                // FSignatureInfoV1 adds its objects with the same target, so they refer to this
                // same signature.
                FSignatureInfoV1.createObjects(Signer.getSignature().getObjects(), Prop.getTarget(), Doc, null);
                doBeforeSign(Signer);
                // Doc goes to the signer through the output box. The node handed back replaces
                // SigNode, and the XML written to storage below comes from Doc.
                SigNode = Doc;
                if (!FAsyncMode)
                {
                    TSBObject.assign(SigNode).fpcDeepCopy(output);
                    Signer.save(output);
                    SigNode = (TElXMLDOMNode)output.value;
                }
				else
                {
                    TSBObject.assign(SigNode).fpcDeepCopy(output);
                    // The state saved here is what the initiateAsyncSign overloads return through
                    // endAsyncOperation.
                    FAsyncState = Signer.initiateAsyncSign(FAsyncPars, output, FAsyncData);
                    SigNode = (TElXMLDOMNode)output.value;
                }
                doAfterSign(Signer);
                // Signatures go into the _xmlsignatures substorage of the root, which is created
                // on first use. Each call adds a new stream there and records it in
                // FSignatureStreamEntry for updateSignature and reloadSignature.
                if (!FStorage.getRootEntry().subStorageExists("_xmlsignatures"))
                    FStorage.getRootEntry().createSubStorage("_xmlsignatures");
                StorageEntry = FStorage.getRootEntry().getSubStorage("_xmlsignatures");
                streamName = generateSignatureName(StorageEntry);
                FSignatureStreamEntry = StorageEntry.createStream(streamName);
                String[] streamNameBox = new String[1];
                system.fpc_initialize_array_unicodestring(streamNameBox, 0);
                streamNameBox[0] = streamName;
                SBUtils.releaseString(streamNameBox);
                streamName = streamNameBox[0];
                VS = FSignatureStreamEntry.getStream();
                try
                {
                    // The XML is written from the start of the new stream as UTF-8 without a
                    // byte-order mark.
                    VS.setPosition(0L);
                    Codec = new TElXMLUTF8Codec();
                    try
                    {
                        Codec.setWriteBOM(false);
                        Doc.saveToStream(VS, (short)0, Codec);
                    }
                    finally
                    {
                        Object[] codecBox = new Object[1];
                        codecBox[0] = Codec;
                        SBUtils.freeAndNil(codecBox);
                        Codec = (TElXMLCodec)codecBox[0];
                    }
                }
                finally
                {
                    VS.close();
                }
            }
            finally
            {
                // The signer and the document are freed on every path. A later validation or async
                // completion therefore parses the written stream again instead of reusing these
                // objects.
                Object[] signerBox = new Object[1];
                signerBox[0] = Signer;
                SBUtils.freeAndNil(signerBox);
                Signer = (TElXMLSigner)signerBox[0];
                Object[] docBox = new Object[1];
                docBox[0] = Doc;
                SBUtils.freeAndNil(docBox);
                Doc = (TElXMLDOMDocument)docBox[0];
            }
            // Reached only when every step above succeeded. If anything throws earlier, the
            // handler stays not calculated and can be signed again.
            FCalculated = true;
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SHARED_WORKBOOK_CANT_SIGN, "Cannot sign shared workbook");
    }

    /**
     * Checks the loaded signature with the key data currently set on FVerifier, then checks the
     * references and, for some outcomes, the stream digests. It returns one status, and as a side
     * effect it updates each entry's validation status.
     */
    protected TSBOfficeBinarySignatureValidationStatus internalValidate()
    {
        TSBOfficeBinarySignatureValidationStatus result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
        int i  = 0;
        boolean PackageObjectFound  = false;
        result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
        // On a signature failure the status depends on the verifier's KeyDataNeeded flag: no
        // certificate when key data was missing, invalid signature otherwise.
        if (!FVerifier.validateSignature())
        {
            if (!FVerifier.getKeyDataNeeded())
                result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
            else
                result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
        }
        else
        {
            result = TSBOfficeBinarySignatureValidationStatus.bsvsValid;
            PackageObjectFound = false;
            // Every reference is checked. A failing package-object reference ends the loop with
            // its own status. Any other failing reference sets the reference-digest status, and
            // the loop goes on, so a later package failure can still override it.
            for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++)
            {
                if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "#idPackageObject") == 0)
                    PackageObjectFound = true;
                if (!FVerifier.validateReference(FVerifier.getReferences().getReference(i)))
                {
                    if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "#idPackageObject") == 0)
                    {
                        result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidPackageObjectReferenceDigest;
                        break;
                    }
					else
					{
                        result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidReferenceDigest;
                    }
                }
            }
            // The application references from FSignatureInfoV1 are checked only while the status
            // still has ordinal 1.
            if (result.fpcOrdinal() == 1 && !FSignatureInfoV1.checkReferences(FVerifier.getReferences()))
                result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidApplicationObjectReferenceDigest;
            // A signature that never references #idPackageObject is reported as a package-object
            // failure, whatever the loop decided.
            if (!PackageObjectFound)
                result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidPackageObjectReferenceDigest;
        }
        // Stream digests are checked only for ordinals 1, 7 and 4, and failed entries downgrade
        // only ordinal 1. For any other status, every signed entry is marked with the
        // invalid-signature entry status instead.
        if (result.fpcOrdinal() == 1 || result.fpcOrdinal() == 7 || result.fpcOrdinal() == 4)
        {
            if (!internalValidateEntries())
            {
                if (result.fpcOrdinal() == 1)
                    result = TSBOfficeBinarySignatureValidationStatus.bsvsValidButNotEntries;
            }
        }
		else for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
            ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsInvalidSignature;

        return result;
    }

    /**
     * Rechecks each stream in the storage against the signed entries. It returns false if any
     * stream fails, lacks a digest, or is not listed.
     */
    protected boolean internalValidateEntries()
    {
        final ValidateEntriesFrame frame = new ValidateEntriesFrame();

        boolean result = false;
        TElCompoundFileCustomEntry CustomEntry = null;
        int i  = 0;
        boolean Found  = false;
        frame.handler = this;
        result = true;
        // Every entry starts as missing. Entries that no stream in the storage matches keep this
        // status.
        for (i = 0; i <= frame.handler.FSignedEntries.getCount() - 1; i++)
            ((TElOfficeBinarySignedEntry)frame.handler.FSignedEntries.getItem(i)).FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsEntryIsMissing;
        boolean _null1;
        // _null1 records whether the current child is null before the body runs, and the break
        // then ends the walk over the root's children.
        for (CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)frame.handler).FStorage.getRootEntry().getFirstChild(); ((_null1 = (CustomEntry == null)) || true); CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)frame.handler).FStorage.getRootEntry().getNextEntry(CustomEntry))
        {
            if (_null1)
                break;
            Found = false;
            // Streams and storages are checked against separate exclusion lists, using the first
            // four names of each and compareDirectoryEntryNames. A match is skipped entirely.
            if (!(CustomEntry instanceof TElCompoundFileStorageEntry))
            {
                for (i = 0; i <= 3; i++)
                {
                    if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STREAM_ENTRIES[i], CustomEntry.getName()) == 0)
                    {
                        Found = true;
                        break;
                    }
                }
            }
            else
            {
                for (i = 0; i <= 3; i++)
                {
                    if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STORAGE_ENTRIES[i], CustomEntry.getName()) == 0)
                    {
                        Found = true;
                        break;
                    }
                }
            }
            // A storage directly under the root is walked with the prefix /Name/. A stream at the
            // root is checked with the prefix /.
            if (!Found)
            {
                if (!(CustomEntry instanceof TElCompoundFileStreamEntry))
                {
                    String assignedVar0 = "";
                    String[] pathBox = new String[1];
                    system.fpc_initialize_array_unicodestring(pathBox, 0);
                    pathBox[0] = assignedVar0;
                    String[] moveTmp0 = new String[3];
                    system.fpc_initialize_array_unicodestring(moveTmp0, 0);
                    moveTmp0[0] = "/";
                    moveTmp0[1] = CustomEntry.getName();
                    moveTmp0[2] = "/";
                    system.fpc_unicodestr_concat_multi(pathBox, moveTmp0);
                    assignedVar0 = pathBox[0];
                    // Once result is false it stays false. The remaining entries are still visited
                    // so that each one gets a status.
                    if (!validateSubStorage(frame, (TElCompoundFileStorageEntry)CustomEntry, assignedVar0) || !result)
                        result = false;
                    else
                        result = true;
                }
				else if (!validateStream(frame, (TElCompoundFileStreamEntry)CustomEntry, "/") || !result)
                    result = false;
                else
                    result = true;
            }
        }
        return result;
    }

    /**
     * Looks up the signed entry whose path equals Path plus the stream name, then sets that
     * entry's status. It returns true only when a stored digest exists and matches a fresh
     * calculateEntryDigest of the stream.
     */
    public static boolean validateStream(ValidateEntriesFrame frame, TElCompoundFileStreamEntry StreamEntry, String Path)
    {
        byte[] Dgst = new byte[0];
        boolean result = false;
        int i  = 0;
        int found  = 0;
        TElOfficeBinarySignedEntry SignedEntry = null;
        try
        {
            result = false;
            found = -1;
            for (i = 0; i <= frame.handler.FSignedEntries.getCount() - 1; i++)
            {
                String assignedVar1 = "";
                String[] fullPathBox = new String[1];
                system.fpc_initialize_array_unicodestring(fullPathBox, 0);
                fullPathBox[0] = assignedVar1;
                system.fpc_unicodestr_concat(fullPathBox, Path, StreamEntry.getName());
                assignedVar1 = fullPathBox[0];
                // Paths are matched with compareDirectoryEntryNames, not Java string equality, and
                // the first match wins.
                if (SBCompoundFile.compareDirectoryEntryNames(((TElOfficeBinarySignedEntry)frame.handler.FSignedEntries.getItem(i)).getPath(), assignedVar1) == 0)
                {
                    found = i;
                    break;
                }
            }
            if (found >= 0)
            {
                SignedEntry = ((TElOfficeBinarySignedEntry)frame.handler.FSignedEntries.getItem(found));
                int getDigestValueLen  = 0;
                if ((byte[])SignedEntry.getDigestValue() == null)
                    getDigestValueLen = 0;
                else
                    getDigestValueLen = ((byte[])SignedEntry.getDigestValue()).length;
                // A listed entry with an empty digest is marked not signed and counts as a
                // failure. Its stream is not hashed.
                if (getDigestValueLen != 0)
                {
                    Dgst = frame.handler.calculateEntryDigest(StreamEntry, SignedEntry.getPath(), SignedEntry.getDigestMethod());
                    // A digest mismatch marks the entry invalid and leaves result false.
                    if (!SBUtils.compareMem(Dgst, SignedEntry.getDigestValue()))
                        SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsInvalidDigest;
                    else
                    {
                        SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsValid;
                        result = true;
                    }
                }
				else
				{
                    SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsEntryNotSigned;
                }
            }
			else
            {
                /* additional entry*/
                SignedEntry = new TElOfficeBinarySignedEntry(frame.handler);
                String assignedVar2 = "";
                String[] pathBox = new String[1];
                system.fpc_initialize_array_unicodestring(pathBox, 0);
                pathBox[0] = assignedVar2;
                system.fpc_unicodestr_concat(pathBox, Path, StreamEntry.getName());
                assignedVar2 = pathBox[0];
                // A stream that the Manifest does not list becomes a new entry marked not signed
                // and returns false. getSignedEntryCount and getSignedEntry report this entry
                // afterwards.
                SignedEntry.FPath = assignedVar2;
                SignedEntry.FValidationStatus = TSBOfficeBinaryEntryValidationStatus.bevsEntryNotSigned;
                frame.handler.FSignedEntries.add(SignedEntry);
            }
        }
        finally
        {
            // The computed digest buffer is released in finally, also when calculateEntryDigest
            // throws.
            byte[][] dgstBox = new byte[1][];
            system.fpc_initialize_array_dynarr(dgstBox, 0);
            dgstBox[0] = Dgst;
            SBUtils.releaseArray(dgstBox);
            Dgst = dgstBox[0];
        }
        return result;
    }

    /**
     * Mirrors internalValidateEntries for one substorage. Streams are checked under Path, nested
     * storages recurse with Path plus name plus /, and no exclusion list applies below the root.
     * The result is false if any stream failed.
     */
    public static boolean validateSubStorage(ValidateEntriesFrame frame, TElCompoundFileStorageEntry StorageEntry, String Path)
    {
        boolean result = false;
        TElCompoundFileCustomEntry CustomEntry = null;
        result = true;
        boolean _null2;
        for (CustomEntry = StorageEntry.getFirstChild(); ((_null2 = (CustomEntry == null)) || true); CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)frame.handler).FStorage.getRootEntry().getNextEntry(CustomEntry))
        {
            if (_null2)
                break;
            if (!(CustomEntry instanceof TElCompoundFileStreamEntry))
            {
                String assignedVar3 = "";
                String[] subPathBox = new String[1];
                system.fpc_initialize_array_unicodestring(subPathBox, 0);
                subPathBox[0] = assignedVar3;
                String[] moveTmp1 = new String[3];
                system.fpc_initialize_array_unicodestring(moveTmp1, 0);
                moveTmp1[0] = Path;
                moveTmp1[1] = CustomEntry.getName();
                moveTmp1[2] = "/";
                system.fpc_unicodestr_concat_multi(subPathBox, moveTmp1);
                assignedVar3 = subPathBox[0];
                if (!validateSubStorage(frame, (TElCompoundFileStorageEntry)CustomEntry, assignedVar3) || !result)
                    result = false;
                else
                    result = true;
            }
			else if (!validateStream(frame, (TElCompoundFileStreamEntry)CustomEntry, Path) || !result)
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Copies every certificate from the X509 KeyInfo items, both single certificates and whole
     * storages, into FCertificates. validate() draws its candidates from there.
     */
    protected void loadCertificates()
    {
        TElXMLKeyInfoX509Data X509Data = null;
        int i  = 0;
        for (i = 0; i <= FVerifier.getSignature().getKeyInfo().getCount() - 1; i++)
        {
            if (FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data)
            {
                X509Data = ((TElXMLKeyInfoX509Data)FVerifier.getSignature().getKeyInfo().getItem(i));
                if (X509Data.getCertificate() != null)
                    FCertificates.add(X509Data.getCertificate(), true);
                if (X509Data.getCertStorage() != null)
                    X509Data.getCertStorage().exportTo(FCertificates);
            }
        }
    }

    /**
     * Parses a stored signature and rebuilds the handler's view of it: a verifier with its own
     * XAdES verifier, the digest method of the package reference, one signed entry per Manifest
     * reference, the SignatureTime, the application info and the certificates. A missing or
     * malformed package Object raises an error.
     */
    @Override
    protected void loadFromStream(TElStream Stream, TElCompoundFileStreamEntry StreamEntry)
    {
        TElXMLObject PackageObj = null;
        TElXMLManifest Manifest = null;
        TElXMLReference Ref = null;
        TElXMLSignatureProperties SigProps = null;
        TElXMLDOMElement El = null;
        TElOfficeBinarySignedEntry SignedEntry = null;
        int i  = 0;
        super.loadFromStream(Stream, StreamEntry);
        // The whole stream is parsed, so the caller must position it at the start, as
        // reloadSignature does.
        FSignatureDocument = new TElXMLDOMDocument();
        FSignatureDocument.loadFromStream(Stream);
        FVerifier = new TElXMLVerifier(null);
        // The new XAdES verifier is owned, so reset frees it.
        FOwnXAdESProcessor = true;
        FXAdESProcessor = new TElXAdESVerifier(null);
        FVerifier.setXAdESProcessor(((TElXAdESVerifier)FXAdESProcessor));
        FVerifier.load(FSignatureDocument.getDocumentElement());
        FVerifier.setCryptoProviderManager(getCryptoProviderManager());
        // The first reference to #idPackageObject sets FDigestMethod. Without one, the current
        // value is kept.
        for (i = 0; i <= FVerifier.getReferences().getCount() - 1; i++)
        {
            if (system.fpc_unicodestr_compare_equal(FVerifier.getReferences().getReference(i).getURI(), "#idPackageObject") == 0)
            {
                FDigestMethod = FVerifier.getReferences().getReference(i).getDigestMethod();
                break;
            }
        }
        PackageObj = null;
        for (i = 0; i <= FVerifier.getSignature().getObjects().getCount() - 1; i++)
        {
            if (system.fpc_unicodestr_compare_equal(FVerifier.getSignature().getObjects().getObject(i).getID(), "idPackageObject") == 0)
            {
                PackageObj = FVerifier.getSignature().getObjects().getObject(i);
                break;
            }
        }
        if (PackageObj != null)
        {
            // The package Object must hold exactly two data items, a Manifest and a
            // SignatureProperties. Any other count raises the invalid-package-object error.
            if (PackageObj.getDataList().getCount() == 2)
            {
                /* the Manifest and the SignatureProperties may come in either order */
                if (!(PackageObj.getDataList().getItem(0) instanceof TElXMLManifest) || !(PackageObj.getDataList().getItem(1) instanceof TElXMLSignatureProperties))
                    if (!(PackageObj.getDataList().getItem(1) instanceof TElXMLManifest) || !(PackageObj.getDataList().getItem(0) instanceof TElXMLSignatureProperties))
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PACKAGE_OBJECT_ELEMENT, "Invalid package-specific Object element");
                    else
                    {
                        Manifest = ((TElXMLManifest)PackageObj.getDataList().getItem(1));
                        SigProps = ((TElXMLSignatureProperties)PackageObj.getDataList().getItem(0));
                    }
                else
                {
                    Manifest = ((TElXMLManifest)PackageObj.getDataList().getItem(0));
                    SigProps = ((TElXMLSignatureProperties)PackageObj.getDataList().getItem(1));
                }
                for (i = 0; i <= Manifest.getCount() - 1; i++)
                {
                    Ref = Manifest.getReference(i);
                    // A Manifest reference with any transform is rejected, so every signed entry
                    // stands for a raw stream digest.
                    if (Ref.getTransformChain().getCount() > 0)
                        throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_TRANSFORM_IN_PACKAGE_MANIFEST_ELEMENT, "Invalid transform in package-specific Manifest element");
                    SignedEntry = new TElOfficeBinarySignedEntry(this);
                    // An entry that fails to load is freed before the exception propagates.
                    // Entries already added stay in the list.
                    try
                    {
                        SignedEntry.loadFromReference(Ref);
                        FSignedEntries.add(SignedEntry);
                    }
                    catch (Throwable E)
                    {
                        Object[] entryBox = new Object[1];
                        entryBox[0] = SignedEntry;
                        SBUtils.freeAndNil(entryBox);
                        SignedEntry = (TElOfficeBinarySignedEntry)entryBox[0];
                        throw E;
                    }
                }
                for (i = 0; i <= SigProps.getCount() - 1; i++)
                {
                    // Only properties with the ID idSignatureTime are read. Each accepted one
                    // loads FSignatureTime again, so the last accepted property wins.
                    if (system.fpc_unicodestr_compare_equal(SigProps.getPropery(i).getID(), "idSignatureTime") == 0)
                    {
                        int SigPropsgetPropertyTargetLen  = 0;
                        if (SigProps.getPropery(i).getTarget() == null)
                            SigPropsgetPropertyTargetLen = 0;
                        else
                            SigPropsgetPropertyTargetLen = SigProps.getPropery(i).getTarget().length();
                        // An empty target is accepted. A non-empty target must equal # plus the
                        // signature ID, or the property is skipped.
                        if (SigPropsgetPropertyTargetLen != 0) 
                        {
                            String expectedTarget = "";
                            String[] expectedTargetBox = new String[1];
                            system.fpc_initialize_array_unicodestring(expectedTargetBox, 0);
                            expectedTargetBox[0] = expectedTarget;
                            system.fpc_unicodestr_concat(expectedTargetBox, "#", FVerifier.getSignature().getID());
                            if (system.fpc_unicodestr_compare_equal(SigProps.getPropery(i).getTarget(), expectedTargetBox[0]) != 0)
                                continue;
                        }
                        // The SignatureTime element is looked up in the package digital-signature
                        // namespace. If it is absent, FSignatureTime stays unchanged.
                        El = SBXMLUtils.findChildElement(SigProps.getPropery(i).getPropertyNode(), "SignatureTime", "http://schemas.openxmlformats.org/package/2006/digital-signature", "");
                        if (El != null)
                            FSignatureTime.loadFromXML(El);
                    }
                }
                FSignatureInfoV1.loadFromObjectList(FVerifier.getSignature().getObjects());
                loadCertificates();
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PACKAGE_OBJECT_ELEMENT, "Invalid package-specific Object element");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PACKAGE_OBJECT_ELEMENT_NOT_FOUND, "The package-specific Object element not found");
    }

    /**
     * Reads the signature stream recorded in FSignatureStreamEntry again from offset 0 through
     * loadFromStream. It raises the not-attached error when no stream is recorded.
     */
    protected void reloadSignature()
    {
        TElCompoundFileVirtualStream VS = null;
        if (FSignatureStreamEntry != null)
        {
            VS = FSignatureStreamEntry.getStream();
            try
            {
                VS.setPosition(0L);
                loadFromStream(VS, FSignatureStreamEntry);
            }
            finally
            {
                VS.close();
            }
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
    }

    /**
     * Returns true only when the document format has ordinal 1 and the signature type equals the
     * fixed URN in the condition. Otherwise it returns false.
     */
    protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        if (DocumentFormat.fpcOrdinal() != 1 || system.fpc_unicodestr_compare_equal(SigType, "urn:schemas-eldos-com:xmlsignatures") != 0)
            result = false;
        else
            result = true;
        return result;
    }

    /**
     * Creates the owned collections and events and sets the defaults: digest method 1, no
     * verifier, no document, no XAdES processor, not async.
     */
    public TElOfficeBinaryXMLSignatureHandler(TSBBaseObject Owner)
    {
        super(Owner);
        FOnPrepareSignature = new TSBOfficeXMLSignEvent();
        FOnBeforeSign = new TSBOfficeXMLSignEvent();
        FOnAfterSign = new TSBOfficeXMLSignEvent();
        FSignatureTime = new TElOfficeXMLSignatureTime();
        FSignatureInfoV1 = new TElOfficeXMLSignatureInfoV1();
        FCertificates = new TElMemoryCertStorage(null);
        FSignedEntries = new ArrayList();
        FDigestMethod = 1;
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
     * Same initialisation as the owner constructor. create__fpcvirtualclassmethod__ uses this
     * form.
     */
    public TElOfficeBinaryXMLSignatureHandler()
    {
        FOnPrepareSignature = new TSBOfficeXMLSignEvent();
        FOnBeforeSign = new TSBOfficeXMLSignEvent();
        FOnAfterSign = new TSBOfficeXMLSignEvent();
        FSignatureTime = new TElOfficeXMLSignatureTime();
        FSignatureInfoV1 = new TElOfficeXMLSignatureInfoV1();
        FCertificates = new TElMemoryCertStorage(null);
        FSignedEntries = new ArrayList();
        FDigestMethod = 1;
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
     * reset runs first so that entries, the document, the verifier and an owned XAdES processor
     * are freed. Then the collections that reset only clears are freed before the base class is
     * destroyed.
     */
    @Override
    public void Destroy()
    {
        reset();
        Object[] entriesBox = new Object[1];
        entriesBox[0] = FSignedEntries;
        SBUtils.freeAndNil(entriesBox);
        FSignedEntries = (ArrayList)entriesBox[0];
        Object[] certsBox = new Object[1];
        certsBox[0] = FCertificates;
        SBUtils.freeAndNil(certsBox);
        FCertificates = (TElCustomCertStorage)certsBox[0];
        Object[] infoBox = new Object[1];
        infoBox[0] = FSignatureInfoV1;
        SBUtils.freeAndNil(infoBox);
        FSignatureInfoV1 = (TElOfficeXMLSignatureInfoV1)infoBox[0];
        Object[] timeBox = new Object[1];
        timeBox[0] = FSignatureTime;
        SBUtils.freeAndNil(timeBox);
        FSignatureTime = (TElOfficeXMLSignatureTime)timeBox[0];
        super.Destroy();
    }

    public static String getName__fpcvirtualclassmethod__(Class c)
    {
        String result = "";
        result = "Binary XML Digital Signature";
        return result;
    }

    /**
     * Returns the handler to its constructed state: owned entries, the document and the verifier
     * are freed; time, application info and certificates are cleared; the signer results, digest
     * method and async fields are reset.
     */
    @Override
    public void reset()
    {
        int i  = 0;
        super.reset();
        for (i = 0; i <= FSignedEntries.getCount() - 1; i++)
        {
            ((TElOfficeBinarySignedEntry)FSignedEntries.getItem(i)).Free();
            FSignedEntries.setItem(i, null);
        }
        FSignedEntries.clear();
        Object[] documentBox = new Object[1];
        documentBox[0] = FSignatureDocument;
        SBUtils.freeAndNil(documentBox);
        FSignatureDocument = (TElXMLDOMDocument)documentBox[0];
        Object[] verifierBox = new Object[1];
        verifierBox[0] = FVerifier;
        SBUtils.freeAndNil(verifierBox);
        FVerifier = (TElXMLVerifier)verifierBox[0];
        FSignatureTime.clear();
        FSignatureInfoV1.clear();
        FCertificates.clear();
        FSignerCertificate = null;
        FSignerKeyData = null;
        FDigestMethod = 1;
        FAsyncMode = false;
        FAsyncState = null;
        FAsyncPars = null;
        FAsyncData = SBUtils.emptyArray();
        // A processor set by the caller without ownership is only dropped. An owned processor is
        // freed.
        if (!FOwnXAdESProcessor)
            FXAdESProcessor = null;
        else
        {
            Object[] xadesBox = new Object[1];
            xadesBox[0] = FXAdESProcessor;
            SBUtils.freeAndNil(xadesBox);
            FXAdESProcessor = (TElXAdESProcessor)xadesBox[0];
        }
    }

    /**
     * Rebuilds FSignedEntries from the current storage tree. It is allowed only while no signature
     * is calculated and the handler is attached. Each collected entry copies the current
     * FDigestMethod and has no digest until internalSign computes it.
     */
    public void prepareForSigning()
    {
        final PrepareSigningFrame frame = new PrepareSigningFrame();

        TElCompoundFileCustomEntry CustomEntry = null;
        int i  = 0;
        boolean Found  = false;
        frame.handler = this;
        if (!getIsCalculated())
        {
            if (frame.handler.FStorage != null)
            {
                // Earlier entries, together with any digests already computed, are freed so that
                // the list matches the storage as it is now.
                for (i = 0; i <= frame.handler.FSignedEntries.getCount() - 1; i++)
                {
                    ((TElOfficeBinarySignedEntry)frame.handler.FSignedEntries.getItem(i)).Free();
                    frame.handler.FSignedEntries.setItem(i, null);
                }
                frame.handler.FSignedEntries.clear();
                for (CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)frame.handler).FStorage.getRootEntry().getFirstChild(); ! (CustomEntry == null); CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)frame.handler).FStorage.getRootEntry().getNextEntry(CustomEntry))
                {
                    Found = false;
                    if (!(CustomEntry instanceof TElCompoundFileStorageEntry))
                    {
                        for (i = 0; i <= 3; i++)
                        {
                            if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STREAM_ENTRIES[i], CustomEntry.getName()) == 0)
                            {
                                Found = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        for (i = 0; i <= 3; i++)
                        {
                            if (SBCompoundFile.compareDirectoryEntryNames(SBOfficeSecurity.EXCLUDE_XML_DSIG_STORAGE_ENTRIES[i], CustomEntry.getName()) == 0)
                            {
                                Found = true;
                                break;
                            }
                        }
                    }
                    /* XML DSIG entries are not signed */
                    if (!Found)
                        if (!(CustomEntry instanceof TElCompoundFileStreamEntry))
                        {
                            // A storage under the root is walked with the prefix /Name/, and a
                            // root stream gets the prefix /, so every entry path starts with /.
                            String assignedVar4 = "";
                            String[] pathBox0 = new String[1];
                            system.fpc_initialize_array_unicodestring(pathBox0, 0);
                            pathBox0[0] = assignedVar4;
                            String[] moveTmp2 = new String[3];
                            system.fpc_initialize_array_unicodestring(moveTmp2, 0);
                            moveTmp2[0] = "/";
                            moveTmp2[1] = CustomEntry.getName();
                            moveTmp2[2] = "/";
                            system.fpc_unicodestr_concat_multi(pathBox0, moveTmp2);
                            assignedVar4 = pathBox0[0];
                            addSubStorageEntry(frame, (TElCompoundFileStorageEntry)CustomEntry, assignedVar4);
                        }
						else
                            addStreamEntry(frame, (TElCompoundFileStreamEntry)CustomEntry, "/");
                }
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
    }

    /**
     * Adds one entry with path Path plus the stream name, the octet-stream content type, and the
     * handler's current digest method. The digest is computed later.
     */
    public static void addStreamEntry(PrepareSigningFrame frame, TElCompoundFileStreamEntry StreamEntry, String Path)
    {
        TElOfficeBinarySignedEntry SignedEntry = null;
        SignedEntry = new TElOfficeBinarySignedEntry(frame.handler);
        String assignedVar5 = "";
        String[] pathBox1 = new String[1];
        system.fpc_initialize_array_unicodestring(pathBox1, 0);
        pathBox1[0] = assignedVar5;
        system.fpc_unicodestr_concat(pathBox1, Path, StreamEntry.getName());
        assignedVar5 = pathBox1[0];
        SignedEntry.FPath = assignedVar5;
        SignedEntry.FContentType = "application/octet-stream";
        SignedEntry.FDigestMethod = frame.handler.FDigestMethod;
        frame.handler.FSignedEntries.add(SignedEntry);
    }

    /**
     * Adds every stream below StorageEntry with paths that extend Path, recursing into nested
     * storages. It always returns true.
     */
    public static boolean addSubStorageEntry(PrepareSigningFrame frame, TElCompoundFileStorageEntry StorageEntry, String Path)
    {
        boolean result = false;
        TElCompoundFileCustomEntry CustomEntry = null;
        result = true;
        boolean _null0;
        for (CustomEntry = StorageEntry.getFirstChild(); ((_null0 = (CustomEntry == null)) || true); CustomEntry = ((TElOfficeBinaryCustomSignatureHandler)frame.handler).FStorage.getRootEntry().getNextEntry(CustomEntry))
        {
            if (_null0)
                break;
            if (!(CustomEntry instanceof TElCompoundFileStreamEntry))
            {
                String assignedVar6 = "";
                String[] subPathBox = new String[1];
                system.fpc_initialize_array_unicodestring(subPathBox, 0);
                subPathBox[0] = assignedVar6;
                String[] moveTmp3 = new String[3];
                system.fpc_initialize_array_unicodestring(moveTmp3, 0);
                moveTmp3[0] = Path;
                moveTmp3[1] = CustomEntry.getName();
                moveTmp3[2] = "/";
                system.fpc_unicodestr_concat_multi(subPathBox, moveTmp3);
                assignedVar6 = subPathBox[0];
                addSubStorageEntry(frame, (TElCompoundFileStorageEntry)CustomEntry, assignedVar6);
            }
			else
                addStreamEntry(frame, (TElCompoundFileStreamEntry)CustomEntry, Path);
        }
        return result;
    }

    /**
     * Signs with the certificate and embeds it in the signature.
     */
    public void sign(TElX509Certificate Certificate)
    {
        sign(Certificate, true);
    }

    /**
     * Wraps the certificate as X509 key data with its key value included, picks the signature
     * method from the certificate's public-key algorithm and FDigestMethod, and signs. The key
     * data is freed afterwards even if signing throws.
     */
    public void sign(TElX509Certificate Certificate, boolean EmbedCertificate)
    {
        TElXMLKeyInfoX509Data X509Data = null;
        short SignatureMethod  = 0;
        if (!getIsCalculated())
        {
            if (FStorage != null)
            {
                // A null certificate is accepted only in async mode. The signing key then lives
                // outside, and internalSign receives no key data and the fixed method code given
                // there.
                if (Certificate != null || FAsyncMode)
                {
                    if (Certificate == null)
                        internalSign(null, (short)2, EmbedCertificate);
                    else
                    {
                        X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
                        try
                        {
                            X509Data.setCertificate(Certificate);
                            X509Data.setIncludeDataParams((short)8);
                            X509Data.setIncludeKeyValue(true);
                            SignatureMethod = SBOfficeSecurity.selectSignatureMethodByCertificateAlgorithm(Certificate.getPublicKeyAlgorithm(), FDigestMethod);
                            internalSign(X509Data, SignatureMethod, EmbedCertificate);
                        }
                        finally
                        {
                            Object[] keyDataBox = new Object[1];
                            keyDataBox[0] = X509Data;
                            SBUtils.freeAndNil(keyDataBox);
                            X509Data = (TElXMLKeyInfoX509Data)keyDataBox[0];
                        }
                    }
                }
                else
                    throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
    }

    /**
     * Signs with the certificates of CertStorage. The first certificate's public-key algorithm
     * picks the signature method, and the key data is always embedded.
     */
    public void sign(TElCustomCertStorage CertStorage)
    {
        TElXMLKeyInfoX509Data X509Data = null;
        short SignatureMethod  = 0;
        if (!getIsCalculated())
        {
            if (FStorage != null)
            {
                if (CertStorage != null)
                {
                    X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
                    try
                    {
                        X509Data.setCertStorage(CertStorage);
                        X509Data.setIncludeDataParams((short)8);
                        X509Data.setIncludeKeyValue(true);
                        // An empty storage gives no algorithm to choose from, so it raises the
                        // unsupported-algorithm error.
                        if (CertStorage.getCount() > 0)
                            SignatureMethod = SBOfficeSecurity.selectSignatureMethodByCertificateAlgorithm(CertStorage.getCertificate(0).getPublicKeyAlgorithm(), FDigestMethod);
                        else
                            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_UNSUPPORTED_CERTIFICATE_PUBLIC_KEY_ALGORITHM, "Unsupported certificate public key algorithm");
                        internalSign(X509Data, SignatureMethod, true);
                    }
                    finally
                    {
                        Object[] keyDataBox = new Object[1];
                        keyDataBox[0] = X509Data;
                        SBUtils.freeAndNil(keyDataBox);
                        X509Data = (TElXMLKeyInfoX509Data)keyDataBox[0];
                    }
                }
                else
                    throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_CERTIFICATE, "No certificate");
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_CALCULATED_CANT_SIGN, "Cannot sign (signature already calculated)");
    }

    /**
     * Signs with caller-supplied key data and method. Null key data raises the no-key-data error,
     * even in async mode.
     */
    public void sign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
    {
        if (!getIsCalculated())
        {
            if (FStorage != null)
            {
                if (KeyData != null)
                    internalSign(KeyData, SignatureMethod, EmbedKeyInSignature);
                else
                    throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_KEY_DATA, "No key data");
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        }
        else
            throw new EElOfficeSecurityError(733473, "Cannot sign (signature already calculated)");
    }

    /**
     * Validates without a key from the caller. It tries the certificate at the first chain index,
     * then every other stored certificate, then each non-X509 key embedded in KeyInfo. The first
     * result whose ordinal is not 3 is returned and the key that produced it is recorded. If no
     * candidate exists, the result stays the no-certificate status.
     */
    public TSBOfficeBinarySignatureValidationStatus validate()
    {
        TSBOfficeBinarySignatureValidationStatus result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
        TElXMLKeyInfoX509Data X509Data = null;
        TElX509Certificate Cert = null;
        int i  = 0;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        // Results of a previous validation are cleared, so they describe only this call.
        FSignerCertificate = null;
        FSignerKeyData = null;
        if (FStorage != null)
        {
            if (getIsCalculated())
            {
                // A signature that was never loaded, or was freed, is read from its stream now. A
                // load error that defaultExceptionHandler does not ask to rethrow becomes the
                // invalid-signature status.
                if (FVerifier == null || FSignatureDocument == null)
                    try
                    {
                        reloadSignature();
                    }
                    catch (Exception on)
                    {
                        if (SBUtils.defaultExceptionHandler(on))
                            throw on;
                        result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
                        return result;
                    }
                result = TSBOfficeBinarySignatureValidationStatus.bsvsNoCertificate;
                X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
                FVerifier.setKeyData(X509Data);
                try
                {
                    // The certificate at the first chain index is tried first. The loop below
                    // skips it by reference so that it is not checked twice.
                    if (FCertificates.getChainCount() <= 0)
                        Cert = null;
                    else
                    {
                        Cert = FCertificates.getCertificate(FCertificates.getChain(0));
                        X509Data.setCertificate(Cert);
                        result = internalValidate();
                        if (result.fpcOrdinal() != 3)
                        {
                            FSignerCertificate = Cert;
                            return result;
                        }
                    }
                    for (i = 0; i <= FCertificates.getCount() - 1; i++)
                        if (FCertificates.getCertificate(i) != Cert)
                        {
                            X509Data.setCertificate(FCertificates.getCertificate(i));
                            result = internalValidate();
                            if (result.fpcOrdinal() != 3)
                            {
                                FSignerCertificate = FCertificates.getCertificate(i);
                                return result;
                            }
                        }
                }
                finally
                {
                    // The temporary X509 key data is freed and detached from the verifier on every
                    // path, including the early returns.
                    Object[] keyDataBox = new Object[1];
                    keyDataBox[0] = X509Data;
                    SBUtils.freeAndNil(keyDataBox);
                    X509Data = (TElXMLKeyInfoX509Data)keyDataBox[0];
                    FVerifier.setKeyData(null);
                }
                // Only KeyInfo items that are key data but not X509 data are tried here, because
                // the X509 certificates were already covered by the loops above.
                for (i = 0; i <= FVerifier.getSignature().getKeyInfo().getCount() - 1; i++)
                {
                    if (! (FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoData)
                     || (FVerifier.getSignature().getKeyInfo().getItem(i) instanceof TElXMLKeyInfoX509Data))
                    continue;
                    FVerifier.setKeyData(((TElXMLKeyInfoData)FVerifier.getSignature().getKeyInfo().getItem(i)));
                    result = internalValidate();
                    FVerifier.setKeyData(null);
                    if (result.fpcOrdinal() != 3)
                    {
                        FSignerKeyData = ((TElXMLKeyInfoData)FVerifier.getSignature().getKeyInfo().getItem(i));
                        break;
                    }
                }
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
        }
        else
            throw new EElOfficeSecurityError(733205, "The signature handler is not attached to a document");
        return result;
    }

    /**
     * Validates with one certificate from the caller and records it as the signer when the result
     * ordinal is not 3. A null certificate raises the no-certificate error.
     */
    public TSBOfficeBinarySignatureValidationStatus validate(TElX509Certificate Certificate)
    {
        TSBOfficeBinarySignatureValidationStatus result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
        TElXMLKeyInfoX509Data X509Data = null;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        FSignerCertificate = null;
        FSignerKeyData = null;
        if (FStorage != null)
        {
            if (Certificate != null)
            {
                if (getIsCalculated())
                {
                    if (FVerifier == null || FSignatureDocument == null)
                        try
                        {
                            reloadSignature();
                        }
                        catch (Exception on)
                        {
                            if (SBUtils.defaultExceptionHandler(on))
                                throw on;
                            result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
                            return result;
                        }
                    // Temporary key data wraps the certificate and is freed after the check.
                    X509Data = new TElXMLKeyInfoX509Data(false, getCryptoProviderManager(), null);
                    X509Data.setCertificate(Certificate);
                    FVerifier.setKeyData(X509Data);
                    try
                    {
                        result = internalValidate();
                    }
                    finally
                    {
                        Object[] keyDataBox = new Object[1];
                        keyDataBox[0] = X509Data;
                        SBUtils.freeAndNil(keyDataBox);
                        X509Data = (TElXMLKeyInfoX509Data)keyDataBox[0];
                    }
                    if (result.fpcOrdinal() != 3)
                    {
                        FSignerCertificate = Certificate;
                        return result;
                    }
                }
                else
                    throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
            }
            else
                throw new EElOfficeSecurityError(733471, "No certificate");
        }
        else
            throw new EElOfficeSecurityError(733205, "The signature handler is not attached to a document");
        return result;
    }

    /**
     * Validates with key data from the caller and records it as the signer key when the result
     * ordinal is not 3. The key data stays set on the verifier after the call.
     */
    public TSBOfficeBinarySignatureValidationStatus validate(TElXMLKeyInfoData KeyData)
    {
        TSBOfficeBinarySignatureValidationStatus result = TSBOfficeBinarySignatureValidationStatus.bsvsUnknown;
        SBUtils.checkLicenseKey();
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltOffice))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        FSignerCertificate = null;
        FSignerKeyData = null;
        if (FStorage != null)
        {
            if (KeyData != null)
            {
                if (getIsCalculated())
                {
                    if (FVerifier == null || FSignatureDocument == null)
                        try
                        {
                            reloadSignature();
                        }
                        catch (Exception on)
                        {
                            if (SBUtils.defaultExceptionHandler(on))
                                throw on;
                            result = TSBOfficeBinarySignatureValidationStatus.bsvsInvalidSignature;
                            return result;
                        }
                    FVerifier.setKeyData(KeyData);
                    result = internalValidate();
                    if (result.fpcOrdinal() != 3)
                    {
                        FSignerKeyData = KeyData;
                        return result;
                    }
                }
                else
                    throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_NO_KEY_DATA, "No key data");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
        return result;
    }

    /**
     * Replaces any owned XAdES processor with a new owned signer. Its digest methods come from
     * FDigestMethod, its optional signing certificate goes into an owned storage, and its signing
     * time is now. It generates the qualifying properties at once, so internalSign uses them
     * instead of generating its own.
     */
    public void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate)
    {
        TElXAdESSigner XAdESSigner = null;
        if (FOwnXAdESProcessor)
        {
            Object[] xadesBox = new Object[1];
            xadesBox[0] = FXAdESProcessor;
            SBUtils.freeAndNil(xadesBox);
            FXAdESProcessor = (TElXAdESProcessor)xadesBox[0];
        }
        FOwnXAdESProcessor = true;
        XAdESSigner = new TElXAdESSigner(null);
        FXAdESProcessor = XAdESSigner;
        // Version code 3 and the refusal to ignore timestamp failures are fixed here. Callers that
        // need other values must change the processor through getXAdESProcessor.
        XAdESSigner.setXAdESVersion((short)3);
        XAdESSigner.setIgnoreTimestampFailure(false);
        XAdESSigner.setSignedPropertiesReferenceDigestMethod(FDigestMethod);
        XAdESSigner.setSigningCertificatesDigestMethod(FDigestMethod);
        if (SigningCertificate != null)
        {
            XAdESSigner.setSigningCertificates(new TElMemoryCertStorage(null));
            XAdESSigner.setOwnSigningCertificates(true);
            XAdESSigner.getSigningCertificates().add(SigningCertificate, false);
        }
        XAdESSigner.setSigningTime(SBUtils.utcNow());
        XAdESSigner.generate(XAdESForm);
    }

    /**
     * The TSP client is attached only after generateXAdES has built and generated the processor.
     */
    public void generateXAdES(short XAdESForm, TElX509Certificate SigningCertificate, TElCustomTSPClient TSPClient)
    {
        generateXAdES(XAdESForm, SigningCertificate);
        ((TElXAdESSigner)FXAdESProcessor).setTSPClient(TSPClient);
    }

    /**
     * Each initiateAsyncSign overload runs the matching sign call between beginAsyncOperation and
     * endAsyncOperation. The async fields are reset even when sign throws, and the exception then
     * propagates. This form passes no parameters, no certificate and no extra data.
     */
    public TElDCAsyncState initiateAsyncSign()
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign((TElX509Certificate)null);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(Certificate);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean EmbedCertificate)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(Certificate, EmbedCertificate);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(CertStorage);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, SBUtils.emptyArray());
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Same as the parameterless form, but Pars is forwarded to the signer's initiateAsyncSign.
     */
    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign((TElX509Certificate)null);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean EmbedCertificate)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(Certificate, EmbedCertificate);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(CertStorage);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, SBUtils.emptyArray());
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * AdditionalData is passed through beginAsyncOperation to the signer's initiateAsyncSign as
     * FAsyncData.
     */
    public TElDCAsyncState initiateAsyncSign(byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign((TElX509Certificate)null);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(Certificate);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElX509Certificate Certificate, boolean EmbedCertificate, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(Certificate, EmbedCertificate);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElCustomCertStorage CertStorage, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(CertStorage);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(null, AdditionalData);
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign((TElX509Certificate)null);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElX509Certificate Certificate, boolean EmbedCertificate, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(Certificate, EmbedCertificate);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElCustomCertStorage CertStorage, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(CertStorage);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    public TElDCAsyncState initiateAsyncSign(TElDCParameters Pars, TElXMLKeyInfoData KeyData, short SignatureMethod, boolean EmbedKeyInSignature, byte[] AdditionalData)
    {
        TElDCAsyncState result = null;
        beginAsyncOperation(Pars, AdditionalData);
        try
        {
            sign(KeyData, SignatureMethod, EmbedKeyInSignature);
        }
        finally
        {
            result = endAsyncOperation();
        }
        return result;
    }

    /**
     * Takes the certificate from the async state, completes with that certificate embedded, and
     * frees the extracted certificate afterwards.
     */
    @Override
    public void completeAsyncSign(TElDCAsyncState State)
    {
        TElX509Certificate Cert = null;
        
        Cert = SBOfficeSecurity.extractCertificateFromAsyncState(State);
        try
        {
            completeAsyncSign(State, Cert, true);
        }
        finally
        {
            Object[] certBox = new Object[1];
            certBox[0] = Cert;
            SBUtils.freeAndNil(certBox);
            Cert = (TElX509Certificate)certBox[0];
        }
    }

    /**
     * Completes a signature started by initiateAsyncSign. It finishes the signing on
     * FSignatureDocument, optionally embedding the certificate as key data, then writes the
     * document back over the signature stream and parses it again.
     */
    public void completeAsyncSign(TElDCAsyncState State, TElX509Certificate Certificate, boolean EmbedCertificate)
    {
        TElXMLSigner Signer = null;
        TElXMLKeyInfoX509Data X509Data = null;
        
        // internalSign keeps no document, so here the signature is usually parsed back from the
        // stream it wrote.
        if (FSignatureDocument == null)
            reloadSignature();
        Signer = new TElXMLSigner(null);
        try
        {
            Signer.setCryptoProviderManager(getCryptoProviderManager());
            if (FXAdESProcessor instanceof TElXAdESSigner)
                Signer.setXAdESProcessor((TElXAdESSigner)FXAdESProcessor);
            // Without a certificate, or with embedding turned off, no key data is added to the
            // signature.
            if (Certificate == null || !EmbedCertificate)
                Signer.completeAsyncSign(FSignatureDocument, State);
            else
            {
                X509Data = new TElXMLKeyInfoX509Data(false, FCryptoProviderManager, null);
                try
                {
                    X509Data.setCertificate(Certificate);
                    X509Data.setIncludeDataParams((short)8);
                    X509Data.setIncludeKeyValue(true);
                    Signer.setKeyData(X509Data);
                    Signer.setIncludeKey(true);
                    Signer.completeAsyncSign(FSignatureDocument, State);
                }
                finally
                {
                    Object[] keyDataBox = new Object[1];
                    keyDataBox[0] = X509Data;
                    SBUtils.freeAndNil(keyDataBox);
                    X509Data = (TElXMLKeyInfoX509Data)keyDataBox[0];
                }
            }
            // The completed document is written back first, and only then reparsed, so the
            // verifier and signed entries match what is stored.
            updateSignature();
            reloadSignature();
        }
        finally
        {
            Object[] signerBox = new Object[1];
            signerBox[0] = Signer;
            SBUtils.freeAndNil(signerBox);
            Signer = (TElXMLSigner)signerBox[0];
        }
    }

    /**
     * Writes FSignatureDocument over the signature stream as UTF-8 without a byte-order mark. It
     * requires an attached handler and a calculated signature.
     */
    public void updateSignature()
    {
        TElCompoundFileVirtualStream VS = null;
        TElXMLCodec Codec = null;
        if (FStorage != null)
        {
            if (getIsCalculated())
            {
                VS = FSignatureStreamEntry.getStream();
                try
                {
                    VS.setPosition(0L);
                    Codec = new TElXMLUTF8Codec();
                    try
                    {
                        Codec.setWriteBOM(false);
                        FSignatureDocument.saveToStream(VS, (short)0, Codec);
                    }
                    finally
                    {
                        Object[] codecBox = new Object[1];
                        codecBox[0] = Codec;
                        SBUtils.freeAndNil(codecBox);
                        Codec = (TElXMLCodec)codecBox[0];
                    }
                    // The stream is truncated to the bytes just written, so a shorter document
                    // leaves no old bytes behind.
                    VS.setLength(VS.getPosition());
                }
                finally
                {
                    VS.close();
                }
            }
            else
                throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_NOT_CALCULATED_CANT_VALIDATE, "Cannot validate (signature is not calculated)");
        }
        else
            throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_SIGNATURE_HANDLER_NOT_ATTACHED, "The signature handler is not attached to a document");
    }

    public short getDigestMethod()
    {
        short result = 0;
        result = FDigestMethod;
        return result;
    }

    public TElCustomCertStorage getCertificates()
    {
        TElCustomCertStorage result = null;
        result = FCertificates;
        return result;
    }

    public TElX509Certificate getSignerCertificate()
    {
        TElX509Certificate result = null;
        result = FSignerCertificate;
        return result;
    }

    public TElXMLKeyInfoData getSignerKeyData()
    {
        TElXMLKeyInfoData result = null;
        result = FSignerKeyData;
        return result;
    }

    public TElOfficeXMLSignatureTime getSignatureTime()
    {
        TElOfficeXMLSignatureTime result = null;
        result = FSignatureTime;
        return result;
    }

    public TElOfficeXMLSignatureInfoV1 getSignatureInfoV1()
    {
        TElOfficeXMLSignatureInfoV1 result = null;
        result = FSignatureInfoV1;
        return result;
    }

    public TElXAdESProcessor getXAdESProcessor()
    {
        TElXAdESProcessor result = null;
        result = FXAdESProcessor;
        return result;
    }

    /**
     * Ownership does not change here. Set setOwnXAdESProcessor to decide whether reset and
     * generateXAdES free this processor.
     */
    public void setXAdESProcessor(TElXAdESProcessor value)
    {
        FXAdESProcessor = value;
    }

    public boolean getOwnXAdESProcessor()
    {
        boolean result = false;
        result = FOwnXAdESProcessor;
        return result;
    }

    public void setOwnXAdESProcessor(boolean value)
    {
        FOwnXAdESProcessor = value;
    }

    /**
     * Returns a copy of the event, so changing the result does not change the handler.
     */
    public TSBOfficeXMLSignEvent getOnPrepareSignature()
    {
        TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
        FOnPrepareSignature.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the value into the existing event field rather than keeping the passed object.
     */
    public void setOnPrepareSignature(TSBOfficeXMLSignEvent value)
    {
        value.fpcDeepCopy(FOnPrepareSignature);
    }

    public TSBOfficeXMLSignEvent getOnBeforeSign()
    {
        TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
        FOnBeforeSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeSign(TSBOfficeXMLSignEvent value)
    {
        value.fpcDeepCopy(FOnBeforeSign);
    }

    public TSBOfficeXMLSignEvent getOnAfterSign()
    {
        TSBOfficeXMLSignEvent result = new TSBOfficeXMLSignEvent();
        FOnAfterSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterSign(TSBOfficeXMLSignEvent value)
    {
        value.fpcDeepCopy(FOnAfterSign);
    }

    /**
     * Delegates to the base handler's class-method check unchanged.
     */
    protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported__fpcvirtualclassmethod__(c, Version, DocumentFormat);
        return result;
    }

    /**
     * Delegates to the base handler's dispatching form of the check.
     */
    protected static boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeBinaryCustomSignatureHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
        return result;
    }

    /**
     * Returns a new handler built with the parameterless constructor.
     */
    public static TElOfficeBinaryXMLSignatureHandler create__fpcvirtualclassmethod__(Class c)
    {
        TElOfficeBinaryXMLSignatureHandler result = null;
        result = new TElOfficeBinaryXMLSignatureHandler();
        return result;
    }

    /* Virtual class method creator*/
    public static TElOfficeBinaryXMLSignatureHandler create(Class c)
    {
        // Wrapper that calls the resolved class method with no arguments and casts its result to
        // this handler type.
        final class ClassMethodProcVar extends FpcBaseProcVarType
        {
            ClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
            {
                super(inst, methodName, argTypes);
            }
            ClassMethodProcVar(TMethod meth)
            {
                super(meth);
            }
            ClassMethodProcVar()
            {
            }
            TElOfficeBinaryXMLSignatureHandler invoke()
            {
                TElOfficeBinaryXMLSignatureHandler result = null;
                Object[] os = new Object[0];
                result = (TElOfficeBinaryXMLSignatureHandler)invokeObjectFunc(os);
                return result;
            }
        }
        ClassMethodProcVar procVar = new ClassMethodProcVar();
        TElOfficeBinaryXMLSignatureHandler result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = java.lang.Class.class;
        // The wrapper is built for class c, naming create__fpcvirtualclassmethod__ with one Class
        // parameter type, and is then copied into procVar and invoked.
        ClassMethodProcVar pv = new ClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argTypes);
        pv.fpcDeepCopy(procVar);
        result = procVar.invoke();
        return result;
    }

    /**
     * Delegates to the base handler's getName for class c.
     */
    public static String getName(Class c)
    {
        String result = "";
        result = TElOfficeBinaryCustomSignatureHandler.getName(c);
        return result;
    }

    /**
     * Delegates to the base handler's dispatching form of the version check.
     */
    protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
    {
        boolean result = false;
        result = TElOfficeBinaryCustomSignatureHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
        return result;
    }
}
