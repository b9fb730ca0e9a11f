/*
 * Reads and writes ASiC signature containers on top of a ZIP writer. Opening a container works out
 * the simple (ASiC-S) or extended (ASiC-E) form, loads manifests and timestamp, CAdES and XAdES
 * files from META-INF, and parses them into signature objects with their entry references. Writing
 * adds META-INF entries for manifests and signatures and records each (entry, hash algorithm) pair
 * to be hashed in FHashes. Hashing units are put into the per-entry processing chain so digests
 * are taken while data flows through. Each signature or manifest is built only when its own entry
 * is compressed. Validation fills missing hashes by extracting entries with output discarded and
 * compares them with the stored digests.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBCMSSignatureValidity;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.SBXMLSec;
import ObnoRix.XMLSecurity.TElXAdESSigner;
import ObnoRix.XMLSecurity.TElXAdESVerifier;
import ObnoRix.XMLSecurity.TElXMLKeyInfoX509Data;
import ObnoRix.XMLSecurity.TElXMLReference;
import ObnoRix.XMLSecurity.TElXMLSigner;
import ObnoRix.XMLSecurity.TElXMLVerifier;
import ObnoRix.ZIP.TElZipArchiveDirectoryEntry;
import ObnoRix.ZIP.TElZipProcessingUnit;
import ObnoRix.ZIP.TElZipWriter;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElASiCContainer extends TElZipWriter
{
    /**
     * Container form, which picks between fixed single-document paths (simple) and manifest-based
     * paths (any other value). It starts as unknown. open may set it from the file extension, and
     * internalLoadASiCSignatures may then override it from the mimetype entry, the archive comment
     * or the count of non-service entries.
     */
    protected TSBASiCSignatureForm FSignatureForm;

    /**
     * Manifests owned by the container; each may point at one signature. Only clearManifests,
     * called from Destroy, frees them, so they outlive close.
     */
    protected ArrayList FManifests;

    /**
     * Timestamps owned by the container. getASiCSignatures places them after the CAdES and XAdES
     * lists in its single combined index.
     */
    protected ArrayList FTimestamps;

    /**
     * CAdES signature objects owned by the container; the combined index numbers them first.
     */
    protected ArrayList FCAdESSignatures;

    /**
     * XAdES signature objects owned by the container; the combined index numbers them after the
     * CAdES ones.
     */
    protected ArrayList FXAdESSignatures;

    /**
     * One TElASiCEntryHashInfo per distinct (entry, hash algorithm) pair, added through
     * addHashInfo. Hashing units fill in the hash during compression or extraction.
     * internalCompress frees and clears the list when it finishes, so each write pass registers
     * its pairs again.
     */
    protected ArrayList FHashes;

    /**
     * Event raised by doPrepareXAdESSignature; it is copied in and out by value through its getter
     * and setter.
     */
    protected TSBASiCXAdESSignatureEvent FOnPrepareXAdESSignature;

    protected TSBASiCXAdESSignatureEvent FOnBeforeXAdESSign;

    protected TSBASiCXAdESSignatureEvent FOnAfterXAdESSign;

    /**
     * When a handler is assigned, it replaces the built-in sign or signRemote call for every
     * signer in internalCAdESSign.
     */
    protected TSBASiCCAdESExternalSignEvent FOnExternalCAdESSign;
    
    /**
     * Fires before the XAdES signature is generated
     */ 
    protected final void doPrepareXAdESSignature(TElXMLSigner Signer, TElXAdESSigner XAdESSigner)
    {
        // The handler runs only when a method has been assigned, so an unassigned event is a
        // no-op. internalXAdESSign raises it after key data, references and qualifying properties
        // are set up and before generateSignature.
        if (FOnPrepareXAdESSignature.method.code != null)
        	FOnPrepareXAdESSignature.invoke(this, Signer, XAdESSigner);
    }

    /**
     * Fires after the signature is generated, before it is saved into the document
     */ 
    protected final void doBeforeXAdESSign(TElXMLSigner Signer, TElXAdESSigner XAdESSigner)
    {
        // internalXAdESSign calls this between generateSignature and saveEnveloped, so the handler
        // runs while the signature exists but is not yet in the XAdESSignatures document.
        if (FOnBeforeXAdESSign.method.code != null)
        	FOnBeforeXAdESSign.invoke(this, Signer, XAdESSigner);
    }

    /**
     * Fires after the signature is saved into the document
     */ 
    protected final void doAfterXAdESSign(TElXMLSigner Signer, TElXAdESSigner XAdESSigner)
    {
        // Runs after saveEnveloped has appended the signature under the document root, before the
        // whole document is serialized into the signature's contents.
        if (FOnAfterXAdESSign.method.code != null)
        	FOnAfterXAdESSign.invoke(this, Signer, XAdESSigner);
    }

    public final int getTimestampCount()
    {
        int result = 0;
        result = FTimestamps.getCount();
        return result;
    }

    public final TElASiCTimestamp getTimestamps(int Index)
    {
        TElASiCTimestamp result = null;
        // An index out of range returns null instead of throwing. The other indexed getters in
        // this class follow the same rule.
        if ((Index < 0) || (FTimestamps.getCount() <= Index))
        	result = null;
        else
        	result = (TElASiCTimestamp)(FTimestamps.getItem(Index));
        return result;
    }

    public final int getCAdESSignatureCount()
    {
        int result = 0;
        result = FCAdESSignatures.getCount();
        return result;
    }

    public final TElASiCCAdESSignature getCAdESSignatures(int Index)
    {
        TElASiCCAdESSignature result = null;
        if ((Index < 0) || (FCAdESSignatures.getCount() <= Index))
        	result = null;
        else
        	result = (TElASiCCAdESSignature)FCAdESSignatures.getItem(Index);
        return result;
    }

    public final int getXAdESSignatureCount()
    {
        int result = 0;
        result = FXAdESSignatures.getCount();
        return result;
    }

    public final TElASiCXAdESSignature getXAdESSignatures(int Index)
    {
        TElASiCXAdESSignature result = null;
        if ((Index < 0) || (FXAdESSignatures.getCount() <= Index))
        	result = null;
        else
        	result = (TElASiCXAdESSignature)FXAdESSignatures.getItem(Index);
        return result;
    }

    /**
     * Total of all three signature lists; it is the upper bound of the combined index that
     * getASiCSignatures accepts.
     */
    public final int getASiCSignatureCount()
    {
        int result = 0;
        int count;
        int count1;
        count = FTimestamps.getCount();
        count1 = FXAdESSignatures.getCount();
        result = FCAdESSignatures.getCount() + count1 + count;
        return result;
    }

    /**
     * Maps one combined index onto the three lists in the order CAdES, XAdES, timestamps by
     * subtracting each list's count in turn. Example: 2 CAdES, 1 XAdES and 3 timestamps, index 4
     * gives 4-2=2, then 2-1=1, so timestamp 1 is returned. Index 6 or more, or a negative index,
     * gives null.
     */
    public final TElASiCSignature getASiCSignatures(int Index)
    {
        TElASiCSignature result = null;
        if (Index < 0)
        	result = null;
        else
        	if (FCAdESSignatures.getCount() <= Index)
        {
        	Index -= FCAdESSignatures.getCount();
        	if (FXAdESSignatures.getCount() <= Index)
        	{
        		Index -= FXAdESSignatures.getCount();
        		if (FTimestamps.getCount() <= Index)
        			result = null;
        		else
        			result = (TElASiCSignature)(FTimestamps.getItem(Index));
        	}
        	else
        		result = (TElASiCSignature)FXAdESSignatures.getItem(Index);
        }
        else
        	result = (TElASiCSignature)FCAdESSignatures.getItem(Index);

        return result;
    }

    public final int getManifestCount()
    {
        int result = 0;
        result = FManifests.getCount();
        return result;
    }

    public final TElASiCManifest getManifests(int Index)
    {
        TElASiCManifest result = null;
        if ((Index < 0) || (FManifests.getCount() <= Index))
        	result = null;
        else
        	result = (TElASiCManifest)FManifests.getItem(Index);

        return result;
    }

    /**
     * Frees every timestamp, CAdES and XAdES object and then empties each list. Each loop reads
     * its count through the getter, which stays stable because clear runs only after the loop.
     */
    protected final void clearASiCSignatures()
    {
        int i = 0;
        for (i = 0; i < getTimestampCount(); i++)
        	getTimestamps(i).Free();

        FTimestamps.clear();

        for (i = 0; i < getCAdESSignatureCount(); i++)
        	getCAdESSignatures(i).Free();

        FCAdESSignatures.clear();

        for (i = 0; i < getXAdESSignatureCount(); i++)
        	getXAdESSignatures(i).Free();

        FXAdESSignatures.clear();

    }

    /**
     * Frees every manifest and empties the list; only Destroy calls this, and close does not.
     */
    protected final void clearManifests()
    {
        int i = 0;
        for (i = 0; i < FManifests.getCount(); i++)
        	((TElASiCManifest)FManifests.getItem(i)).Free();

        FManifests.clear();

    }

    /**
     * Frees every hash record; Destroy and close use it, while internalCompress does the same work
     * inline.
     */
    protected final void clearHashes()
    {
        int i = 0;
        for (i = 0; i < FHashes.getCount(); i++)
        	((TElASiCEntryHashInfo)FHashes.getItem(i)).Free();

        FHashes.clear();

    }

    /**
     * Produces a name for a new META-INF file. It first skips names that already exist as
     * directory entries, then bumps the number past names held by pending signatures and
     * manifests. Example: for "signature","p7m" with META-INF/signature.p7m present, the first
     * loop yields signature1.p7m; if a pending signature already carries that name, the signature
     * pass moves on to signature2.p7m.
     */
    protected final String nextAvailableFilename(String BaseName, String Extension)
    {
        String result = "";
        String Entryname = "";
        int i = 0;
        int Suffix;

        // The first candidate has no number; numbered candidates start at 1 and the suffix only
        // grows.
        Entryname = BaseName + "." + Extension;
        Suffix = 1;
        while (true)
        {
        	if (getDirectory().entryWithPath(SBASiCContainer.ASiCMETAINF + "/" + Entryname) == null)
        		break;

        	Entryname = BaseName + SBStrUtils.intToStr(Suffix) + "." + Extension;
        	Suffix++;
        }

        // Signatures and manifests added but not yet written have names without directory entries,
        // so they are checked here. fpc_unicodestr_compare_equal returns 0 on equal strings.
        for (i = 0; i < getASiCSignatureCount(); i++)
        {
        	if (system.fpc_unicodestr_compare_equal(getASiCSignatures(i).getFileName(), Entryname) == 0)
        	{
        		Entryname = BaseName + SBStrUtils.intToStr(Suffix) + "." + Extension;
        		Suffix++;
        	}
        }

        for (i = 0; i < getManifestCount(); i++)
        {
        	if (system.fpc_unicodestr_compare_equal(getManifests(i).getFileName(), Entryname) == 0)
        	{
        		Entryname = BaseName + SBStrUtils.intToStr(Suffix) + "." + Extension;
        		Suffix++;
        	}
        }

        result = Entryname;
        return result;
    }

    /**
     * Stores the form as given, without checking it against the archive's current contents.
     */
    public final void setSignatureForm(TSBASiCSignatureForm Value)
    {
        FSignatureForm = Value;
    }

    /**
     * Returns the index of an existing record with the same entry object (compared by reference)
     * and algorithm, or appends a new record with no hash. This keeps one record, and so one
     * hashing unit, per pair even when several signatures need the same digest.
     */
    protected final int addHashInfo(TElZipArchiveDirectoryEntry Entry, int HashAlgorithm)
    {
        int result = 0;
        TElASiCEntryHashInfo HashInfo = null;
        int i = 0;
        for (i = 0; i < FHashes.getCount(); i++)
        {
        	HashInfo = (TElASiCEntryHashInfo)FHashes.getItem(i);
        	if ((HashInfo.getEntry() == Entry) && (HashInfo.getHashAlgorithm() == HashAlgorithm))
        	{
        		result = i;
        		return result;
        	}
        }

        HashInfo = new TElASiCEntryHashInfo();
        HashInfo.setEntry(Entry);
        HashInfo.setHashAlgorithm(HashAlgorithm);
        result = FHashes.add(HashInfo);
        return result;
    }

    /**
     * Returns the stored hash for the pair, which stays empty until a hashing unit has filled it,
     * or an empty array if no record exists. Callers treat a zero length as "not calculated".
     */
    protected final byte[] hashOfEntry(TElZipArchiveDirectoryEntry Entry, int HashAlgorithm)
    {
        byte[] result = new byte[0];
        int i = 0;
        TElASiCEntryHashInfo HashInfo = null;
        for (i = 0; i < FHashes.getCount(); i++)
        {
        	HashInfo = (TElASiCEntryHashInfo)FHashes.getItem(i);
        	if ((HashInfo.getEntry() == Entry) && (HashInfo.getHashAlgorithm() == HashAlgorithm))
        	{
        		result = HashInfo.getHash();
        		return result;
        	}
        }

        result = SBUtils.emptyArray();
        return result;
    }

    /**
     * Timestamps the hash of the manifest entry (any form but simple) or of the single data entry
     * (simple), using the TSP client's own algorithm. The hash must already be in FHashes, so
     * internalAddSignatureEntries must have registered it and calculateMissingHashes or a hashing
     * unit must have filled it.
     */
    protected final void internalCalculateTimestamp(TElASiCTimestamp Timestamp)
    {
        TElTSPReply Reply = new TElTSPReply();
        byte[] Hash = new byte[0];
        int Status = 0;
        TElZipArchiveDirectoryEntry Entry = null;

        if (Timestamp.getTSPClient() == null)
        	throw new EElASiCError("Cannot calculate timestamp : no timestamp client");

        Hash = SBUtils.emptyArray();

        if (getSignatureForm() != TSBASiCSignatureForm.asfSimple)
        {
        	if (Timestamp.getManifest() == null)
        		throw new EElASiCError("Cannot calculate ASiC-E signature or timestamp without manifest");

        	Entry = Timestamp.getManifest().getFileEntry();
        }
        else
        	Entry = aSiCSSignedEntry();

        // An empty result means the pair was never registered or never hashed; both cases stop
        // here with an error.
        Hash = hashOfEntry(Entry, Timestamp.getTSPClient().getHashAlgorithm());
        if ((Hash != null ? Hash.length : 0) == 0)
        	throw new EElASiCError("Signing failed : hash is not calculated");

        // The hash buffer is handed to releaseArray before the status is checked, so it is
        // released whether or not the request succeeded. Any non-zero status counts as failure.
        Status = Timestamp.getTSPClient().timestamp(Hash, Reply);
        byte[][] HashRef = new byte[][] { Hash };
        SBUtils.releaseArray(HashRef);
        Hash = HashRef[0];
        if (Status != 0)
        	throw new EElASiCError("Timestamping failed");

        // Only the reply's CMS bytes are kept as the timestamp file contents.
        Timestamp.setContents(Reply.ReplyCMS);
    }

    /**
     * Signs the manifest entry (extended) or the single data entry (simple) as detached CMS. Each
     * signer gets the precomputed digest for its own algorithm through addKnownHash, so the CMS
     * code never reads the data bytes. The saved message becomes the signature contents.
     */
    protected final void internalCAdESSign(TElASiCCAdESSignature Signature)
    {
        byte[] Hash = new byte[0];
        byte[] CMSData = new byte[0];
        int i = 0;
        TElZipArchiveDirectoryEntry Entry = null;
        TElASiCCAdESSignatureEntry SigEntry = null;
        TElMemoryStream Strm = null;


        Hash = SBUtils.emptyArray();

        if (getSignatureForm() != TSBASiCSignatureForm.asfSimple)
        {
        	if (Signature.getManifest() == null)
        		throw new EElASiCError("Cannot calculate ASiC-E signature or timestamp without manifest");

        	Entry = Signature.getManifest().getFileEntry();
        }
        else
        	Entry = aSiCSSignedEntry();

        // A detached message with content-is-hash false carries no content. The digest is supplied
        // below, one known hash per signer's digest algorithm.
        Signature.getCMSMessage().setDetached(true);
        Signature.getCMSMessage().getContent().setContentIsHash(false);
        try
        {
        	for (i = 0; i < Signature.getSignatureEntryCount(); i++)
        	{
        		SigEntry = Signature.getSignatureEntries(i);
        		Hash = hashOfEntry(Entry, SigEntry.getSignature().getDigestAlgorithm());
        		if ((Hash != null ? Hash.length : 0) == 0)
        			throw new EElASiCError("Signing failed : hash is not calculated");

        		// The known hash is registered before signing because sign and signRemote compute
        		// the signature over this digest instead of over content.
        		Signature.getCMSMessage().getContent().addKnownHash(SigEntry.getSignature().getDigestAlgorithm(), SBUtils.emptyArray(), Hash);
        		SigEntry.getSignature().setSigningTime(SBUtils.dateTimeUtcNow());
        		// With an external handler assigned, it is called for every signer, and neither
        		// local nor remote signing is attempted.
        		if (FOnExternalCAdESSign.method.code == null)
        		{
        			if (!SigEntry.getRemoteSign())
        				SigEntry.getSignature().sign(SigEntry.getSigningCertificate(),SigEntry.getSigningCertificateChain());
        			else
        				SigEntry.getSignature().signRemote(SigEntry.getSigningCertificate(),SigEntry.getRemoteSignCallback(),SigEntry.getRemoteSignParam(),SigEntry.getSigningCertificateChain());
        		}
        		else
        			FOnExternalCAdESSign.invoke(this, SigEntry.getSignature(), SigEntry.getSigningCertificate(), SigEntry.getSigningCertificateChain());

        		// The entry is marked valid for both signature and hash right after signing,
        		// without a separate validation.
        		SigEntry.FValidity = TSBASiCSignatureValidity.asvValidSignatureAndHash;
        	}
        }
        finally
        {
        	// The finally block passes the last hash buffer to releaseArray even when a signer
        	// throws. The one-element array lets the call replace the local variable.
        	byte[][] HashRef = new byte[][] { Hash };
        	SBUtils.releaseArray(HashRef);
        	Hash = HashRef[0];
        }

        // Serializes the CMS: save to memory, rewind, size a buffer to the stream length and read
        // it back in one call.
        Strm = new TElMemoryStream();
        try
        {
        	Signature.getCMSMessage().save(Strm);
        	Strm.setPosition(0L);
        	byte[][] CMSDataRef = new byte[][] { CMSData };
        	SBUtils.setLength(CMSDataRef, (int)Strm.getLength());
        	CMSData = CMSDataRef[0];
        	Strm.read(CMSData, 0, (int)Strm.getLength());
        }
        finally
        {
        	Object[] StrmRef = new Object[] { Strm };
        	SBUtils.freeAndNil(StrmRef);
        	Strm = (TElMemoryStream)StrmRef[0];
        }

        Signature.setContents(CMSData);
    }

    /**
     * Builds an XAdESSignatures document in the ASiC namespace and appends one enveloped
     * ds:Signature per signature entry. Each reference names an archive entry by path and carries
     * the digest taken from FHashes rather than hashing data here. The three events fire around
     * each signature. The finished document is serialized into the signature's contents.
     */
    protected final void internalXAdESSign(TElASiCXAdESSignature Signature)
    {
        byte[] Buf = new byte[0];
        TElASiCXAdESSignatureEntry  SigEntry = null;
        TElXMLDOMDocument XMLDocument = null;
        TElXMLSigner Signer = null;
        TElXAdESSigner XAdESSigner = null;
        TElXMLKeyInfoX509Data KeyData = null;
        TElXMLReference Ref = null;
        int i;
        int k;
        TElMemoryStream MemStream = null;
        try
        {
        	XMLDocument = new TElXMLDOMDocument();
        	// The namespace prefixes are declared on the root with setAttributeNS, so the document
        	// carries asic, ds, xsi and xades declarations at the top.
        	XMLDocument.appendChild(XMLDocument.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "XAdESSignatures"));
        	((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:asic", "http://uri.etsi.org/02918/v1.2.1#");
        	((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        	((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        	((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
        	for (i = 0; i < Signature.getSignatureEntryCount(); i++)
        	{
        		SigEntry = Signature.getSignatureEntries(i);
        			// Key data and signer are created per entry and freed in the inner finally, so
        			// each entry's objects go even when an exception leaves the loop. The key data
        			// holds the certificate only, not the key value.
        			KeyData = new TElXMLKeyInfoX509Data(false);
        			KeyData.setCertificate(SigEntry.getSigningCertificate());
        			KeyData.setIncludeKeyValue(false);
        			Signer = new TElXMLSigner(null);
        			try
        			{
        				Signer.setCryptoProviderManager(this.getCryptoProviderManager());
        				Signer.setCanonicalizationMethod((short) 1);
        				Signer.setSignatureMethod(SigEntry.getSignatureMethod());
        				Signer.setKeyData(KeyData);
        				Signer.setIncludeKey(true);
        			for (k = 0; k < SigEntry.getReferenceCount(); k++)
        			{
        				// The reference hash comes from FHashes for that entry and algorithm; an
        				// empty result means the entry was never hashed and signing stops.
        				SigEntry.getReferences(k).setHash(hashOfEntry(SigEntry.getReferences(k).getEntry(), SigEntry.getReferences(k).getHashAlgorithm()));
        				if ((SigEntry.getReferences(k).getHash() != null ? SigEntry.getReferences(k).getHash().length : 0) == 0)
        					throw new EElASiCError("Signing failed : hash is not calculated");

        				Ref = new TElXMLReference();
        				// The entry path is turned into a URI with pathReverseSlashes. Parsing
        				// applies pathNormalizeSlashes to find the entry again, so the two
        				// conversions must stay inverse.
        				Ref.setURI(SBStrUtils.pathReverseSlashes(SigEntry.getReferences(k).getEntry().getPath()));
        				Ref.setDigestMethod(SBXMLSec.hashAlgorithmToDigestMethod(SigEntry.getReferences(k).getHashAlgorithm()));
        				Ref.setDigestValue(SigEntry.getReferences(k).getHash());
        				Signer.getReferences().add(Ref);
        			}

        			// The entry's XAdES processor is cast to the signer type. Qualifying
        			// properties are generated only when absent, so a caller can prepare them
        			// beforehand and have them kept.
        			XAdESSigner = (TElXAdESSigner)SigEntry.getXAdESProcessor();
        			Signer.setXAdESProcessor(XAdESSigner);
        			if (XAdESSigner.getQualifyingProperties() == null)
        				XAdESSigner.generate();

        			doPrepareXAdESSignature(Signer, XAdESSigner);
        			Signer.generateSignature();
        			doBeforeXAdESSign(Signer, XAdESSigner);
        			Signer.saveEnveloped(XMLDocument.getDocumentElement());
        			doAfterXAdESSign(Signer, XAdESSigner);
        			}
        			finally
        			{
        				Object[] SignerRef = new Object[] { Signer };
        				SBUtils.freeAndNil(SignerRef);
        				Signer = (TElXMLSigner)SignerRef[0];
        				Object[] KeyDataRef = new Object[] { KeyData };
        				SBUtils.freeAndNil(KeyDataRef);
        				KeyData = (TElXMLKeyInfoX509Data)KeyDataRef[0];
        			}
        	}

        	// Serialization follows the same pattern as in internalCAdESSign: save, size the
        	// buffer to the stream length, rewind, read.
        	MemStream = new TElMemoryStream();
        	try {
	        	XMLDocument.saveToStream(MemStream);
	        	byte[][] BufRef = new byte[][] { Buf };
	    	    SBUtils.setLength(BufRef, (int)MemStream.getLength());
	    	    Buf = BufRef[0];
        		MemStream.setPosition(0);
	    	    MemStream.read(Buf, 0, Buf != null ? Buf.length : 0);
	
	        	Signature.setContents(Buf);
        	} finally {
        		Object[] MemStreamRef = new Object[] { MemStream };
        		SBUtils.freeAndNil(MemStreamRef);
        		MemStream = (TElMemoryStream)MemStreamRef[0];
        	}
        }
        finally
        {
        	Object[] XMLDocumentRef = new Object[] { XMLDocument };
        	SBUtils.freeAndNil(XMLDocumentRef);
        	XMLDocument = (TElXMLDOMDocument)XMLDocumentRef[0];
        }
    }

    /**
     * Turns the raw file contents loaded by internalLoadASiCSignatures into parsed objects and
     * registers the hashes that validation will need. In order, it reads manifests (linking
     * signatures and data references), picks up XAdES files directly when there is no manifest in
     * extended form, and parses timestamps. It then opens CAdES messages with one entry per signer
     * and loads XAdES documents with one entry per ds:Signature.
     */
    protected final void internalParseASiCSignatures()
    {
        String URIPath = "";
        String MimeType = "";
        String St = "";
        int i = 0;
        int j = 0;
        int Res = 0;
        TElASiCManifest Manifest = null;
        TElZipArchiveDirectoryEntry SigEntry = null;
        TElASiCTimestamp Timestamp = null;
        TElASiCCAdESSignature CAdESSig = null;
        TElASiCCAdESSignatureEntry CAdESSigEntry = null;
        TElASiCXAdESSignature XAdESSig = null;
        TElASiCXAdESSignatureEntry XAdESSigEntry = null;
        TElASiCDataObjectReference Ref = null;
        TElMemoryStream MemStream = null;
        TElXMLDOMDocument XMLDocument = null;
        TElXMLVerifier Verifier = null;
        TElXAdESVerifier XAdESVerifier = null;
        TElXMLReference XMLRef = null;
        TElXMLDOMNode Node = null;
        TElXMLDOMElement DgNode1 = null;
        TElXMLDOMElement DgNode2 = null;
        TElOpenDocumentXMLManifest OpenDocManifest = null;
        TElZipArchiveDirectoryEntry Entry = null;

        for (i = 0; i < getManifestCount(); i++)
        {
        	Manifest = getManifests(i);
        	XMLDocument = new TElXMLDOMDocument();
        	try
        	{
        		// Each manifest's stored bytes are wrapped in a memory stream only long enough to
        		// load the DOM.
        		MemStream = SBASiCContainer.createMemoryStream(Manifest.getContents());
        		try
        		{
        			XMLDocument.loadFromStream(MemStream);
        		}
        		finally
        		{
        			Object[] MemStreamRef = new Object[] { MemStream };
        			SBUtils.freeAndNil(MemStreamRef);
        			MemStream = (TElMemoryStream)MemStreamRef[0];
        		}

        		// An ASiCManifest root lists at most one SigReference, which names the signature
        		// file, plus any number of DataObjectReference elements.
        		if (SBStrUtils.stringEquals(((TElXMLDOMNode)XMLDocument.getDocumentElement()).getLocalName(), "ASiCManifest"))
        		{
        			Node = ((TElXMLDOMNode)XMLDocument.getDocumentElement()).getFirstChild();
        			while (Node != null)
        			{
        				// Only element nodes (type 1) in the ASiC namespace are considered; text
        				// and foreign elements are skipped.
        				if ((Node.getNodeType() == 1) &&
        					(SBStrUtils.stringEquals(Node.getNamespaceURI(), "http://uri.etsi.org/02918/v1.2.1#")))
        				{
        					if (SBStrUtils.stringEquals(Node.getLocalName(), "SigReference"))
        					{
        						// Signature file
        						if (Manifest.getSignature() != null)
        							throw new EElASiCError("Too many signature references in manifest");

        						URIPath = ((TElXMLDOMElement)Node).getAttribStrings("URI");
        						MimeType = ((TElXMLDOMElement)Node).getAttribStrings("MimeType");
        						// The URI is mapped back to a directory path with
        						// pathNormalizeSlashes; a URI naming no entry is rejected.
        						SigEntry = getDirectory().entryWithPath(SBStrUtils.pathNormalizeSlashes(URIPath));
        						if (SigEntry == null)
        							throw new EElASiCError("Invalid signature reference in manifest");

        						// The MimeType attribute alone decides the signature type: the
        						// timestamp token type creates a timestamp, the PKCS#7 type
        						// creates a CAdES signature, and anything else is an error.
        						if (SBStrUtils.stringEquals(MimeType, "application/vnd.etsi.timestamp-token"))
        						{
        							Timestamp = new TElASiCTimestamp();
        							Timestamp.setContents(extractContents(SigEntry));
        							Timestamp.setFileName(SigEntry.getFileName());
        							Timestamp.setFileEntry(SigEntry);
        							Manifest.setSignature(Timestamp);
        							FTimestamps.add(Timestamp);
        						}
        						else
        							if (SBStrUtils.stringEquals(MimeType, "application/x-pkcs7-signature"))
        						{
        							CAdESSig = new TElASiCCAdESSignature();
        							CAdESSig.setContents(extractContents(SigEntry));
        							CAdESSig.setFileName(SigEntry.getFileName());
        							CAdESSig.setFileEntry(SigEntry);
        							Manifest.setSignature(CAdESSig);
        							FCAdESSignatures.add(CAdESSig);
        						}
        						else
        							throw new EElASiCError("Unknown signature mime type in manifest");
        					}
        					else
        						if (SBStrUtils.stringEquals(Node.getLocalName(), "DataObjectReference"))
        					{
        						// Data object file
        						URIPath = ((TElXMLDOMElement)Node).getAttribStrings("URI");
        						// findChildElementSig looks up the DigestMethod and DigestValue
        						// children; both, and the referenced entry, must exist.
        						DgNode1 = SBXMLSec.findChildElementSig((TElXMLDOMElement)Node, "DigestMethod");
        						DgNode2 = SBXMLSec.findChildElementSig((TElXMLDOMElement)Node, "DigestValue");
        						SigEntry = getDirectory().entryWithPath(SBStrUtils.pathNormalizeSlashes(URIPath));
        						if ((DgNode1 == null) || (DgNode2 == null) || (SigEntry == null))
        							throw new EElASiCError("Invalid data object reference");

        						Ref = new TElASiCDataObjectReference();
        						Ref.setEntry(SigEntry);
        						St = DgNode1.getAttribStrings("Algorithm");
        						// The Algorithm URI goes to a digest method and then to a hash
        						// algorithm. The DigestValue text is base64-decoded as the
        						// expected hash.
        						Ref.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(SBXMLSec.uriToDigestMethod(St)));
        						St = SBXMLUtils.getTextFromXMLElement(DgNode2);
        						Ref.setHash(SBXMLUtils.convertFromBase64String(St));
        						Manifest.FReferences.add(Ref);
        					}
        				}

        				Node = Node.getNextSibling();
        			}

        			// continue skips the ODF handling below; the finally block still frees this
        			// manifest's document.
        			continue;
        		}

        		// Any root other than ASiCManifest or manifest is rejected.
        		if (!SBStrUtils.stringEquals(((TElXMLDOMNode)XMLDocument.getDocumentElement()).getLocalName(), "manifest"))
        			throw new EElASiCError("Invalid ASiC manifest root element");

        		// The ODF manifest is loaded and freed at once; nothing from it is stored on the
        		// TElASiCManifest.
        		OpenDocManifest = new TElOpenDocumentXMLManifest();
        		try
        		{
        			OpenDocManifest.loadFromXML(XMLDocument.getDocumentElement());
        		}
        		finally
        		{
        			Object[] OpenDocManifestRef = new Object[] { OpenDocManifest };
        			SBUtils.freeAndNil(OpenDocManifestRef);
        			OpenDocManifest = (TElOpenDocumentXMLManifest)OpenDocManifestRef[0];
        		}

        		if (FSignatureForm == TSBASiCSignatureForm.asfExtended)
        		{
        			// return leaves the whole method when META-INF is missing, which also skips
        			// later manifests and all the parsing passes below.
        			Entry = getDirectory().entryWithName(SBASiCContainer.ASiCMETAINF);
        			if (Entry == null)
        				return;

        			if (!Entry.getIsDirectory())
        				throw new EElASiCError("Invalid META-INF directory (or not a directory)");

        			for (j = 0; j < Entry.getEntriesCount(); j++)
        			{
        				SigEntry = Entry.getEntry(j);
        				// Every META-INF file whose name fits *signatures*.xml becomes a XAdES
        				// signature and is attached to this ODF manifest through setSignature.
        				if (SBStrUtils.filenameMatchesMask(SigEntry.getFileName(), "*signatures*.xml", false))
        				{
        					XAdESSig = new TElASiCXAdESSignature();
        					XAdESSig.setContents(extractContents(SigEntry));
        					XAdESSig.setFileName(SigEntry.getFileName());
        					XAdESSig.setFileEntry(SigEntry);
        					Manifest.setSignature(XAdESSig);
        					FXAdESSignatures.add(XAdESSig);
        				}
        			}
        		}

        	}
        	finally
        	{
        		Object[] XMLDocumentRef = new Object[] { XMLDocument };
        		SBUtils.freeAndNil(XMLDocumentRef);
        		XMLDocument = (TElXMLDOMDocument)XMLDocumentRef[0];
        	}
        }

        // In extended form without any manifest, signature files are found by name alone and stay
        // unattached to a manifest.
        if ((getManifestCount() == 0) && (FSignatureForm == TSBASiCSignatureForm.asfExtended))
        {
        	Entry = getDirectory().entryWithName(SBASiCContainer.ASiCMETAINF);
        	if (Entry == null)
        		return;

        	if (!Entry.getIsDirectory())
        		throw new EElASiCError("Invalid META-INF directory (or not a directory)");

        	for (j = 0; j < Entry.getEntriesCount(); j++)
        	{
        		SigEntry = Entry.getEntry(j);
        		if (SBStrUtils.filenameMatchesMask(SigEntry.getFileName(), "*signatures*.xml", false))
        		{
        			XAdESSig = new TElASiCXAdESSignature();
        			XAdESSig.setContents(extractContents(SigEntry));
        			XAdESSig.setFileName(SigEntry.getFileName());
        			XAdESSig.setFileEntry(SigEntry);
        			FXAdESSignatures.add(XAdESSig);
        		}
        	}
        }

        // Each timestamp's CMS is parsed into TSP info. On failure it is marked invalid; on
        // success it is marked valid as a signature only, and its hash pair is registered so
        // validate can compare digests later.
        for (i = 0; i < getTimestampCount(); i++)
        {
        	Timestamp = getTimestamps(i);
        	Timestamp.setTSPInfo(new TElClientTSPInfo());
        	Res = Timestamp.getTSPInfo().parseCMS(Timestamp.getContents());
        	if (Res != 0)
        		Timestamp.setValidity(TSBASiCSignatureValidity.asvInvalidSignature);
        	else
        	{
        		Timestamp.setValidity(TSBASiCSignatureValidity.asvValidSignature);
        		// Any form but simple takes the hash over the manifest file entry; simple takes it
        		// over the single data entry.
        		if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        			addHashInfo(Timestamp.getManifest().getFileEntry(), Timestamp.getTSPInfo().getHashAlgorithm());
        		else
        			addHashInfo(aSiCSSignedEntry(), Timestamp.getTSPInfo().getHashAlgorithm());
        	}
        }

        for (i = 0; i < getCAdESSignatureCount(); i++)
        {
        	CAdESSig = getCAdESSignatures(i);
        	MemStream = SBASiCContainer.createMemoryStream(CAdESSig.getContents());
        	try
        	{
        		CAdESSig.getCMSMessage().setDetached(true);
        		// The message is opened as detached with no content stream, since the data is
        		// covered by hashes rather than embedded.
        		CAdESSig.getCMSMessage().open(MemStream, null, 0, 0);
        	}
        	finally
        	{
        		Object[] MemStreamRef = new Object[] { MemStream };
        		SBUtils.freeAndNil(MemStreamRef);
        		MemStream = (TElMemoryStream)MemStreamRef[0];
        	}

        	// One entry per CMS signer; FSignatureIdx keeps the signer's position inside the
        	// message.
        	for (j = 0; j < CAdESSig.getCMSMessage().getSignatureCount(); j++)
        	{
        		CAdESSigEntry = new TElASiCCAdESSignatureEntry();
        		CAdESSigEntry.setSignature(CAdESSig.getCMSMessage().getSignature(j));
        		CAdESSigEntry.FSignatureIdx = j;
        		CAdESSig.FSignatureEntries.add(CAdESSigEntry);
        	}

        	// A hash pair is registered for each signer's digest algorithm, over the manifest
        	// entry or the single data entry depending on form.
        	if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        	{
        		for (j = 0; j < CAdESSig.getCMSMessage().getSignatureCount(); j++)
        			addHashInfo(CAdESSig.getManifest().getFileEntry(), CAdESSig.getCMSMessage().getSignature(j).getDigestAlgorithm());
        	}
        	else
        	{
        		for (j = 0; j < CAdESSig.getCMSMessage().getSignatureCount(); j++)
        			addHashInfo(aSiCSSignedEntry(), CAdESSig.getCMSMessage().getSignature(j).getDigestAlgorithm());
        	}

        	// The CAdES signature stays unknown until validate is called with CheckHashes.
        	CAdESSig.setValidity(TSBASiCSignatureValidity.asvUnknown);
        }

        for (i = 0; i < getXAdESSignatureCount(); i++)
        {
        	XAdESSig = getXAdESSignatures(i);
        	XMLDocument = new TElXMLDOMDocument();
        	try
        	{
        		MemStream = SBASiCContainer.createMemoryStream(XAdESSig.getContents());
        		try
        		{
        			XMLDocument.loadFromStream(MemStream);
        		}
        		finally
        		{
        			Object[] MemStreamRef = new Object[] { MemStream };
        			SBUtils.freeAndNil(MemStreamRef);
        			MemStream = (TElMemoryStream)MemStreamRef[0];
        		}

        		// The root must be XAdESSignatures; otherwise the error goes to the outer catch,
        		// which frees the document and rethrows.
        		if (!SBStrUtils.stringEquals(((TElXMLDOMNode)XMLDocument.getDocumentElement()).getLocalName(), "XAdESSignatures"))
        			throw new EElASiCError("Invalid signature root element");

        		Node = ((TElXMLDOMNode)XMLDocument.getDocumentElement()).getFirstChild();
        		while (Node != null)
        		{
        			// Only element children named Signature in the XML-DSig namespace become
        			// signature entries.
        			if ((Node.getNodeType() == 1) &&
        				(SBStrUtils.stringEquals(Node.getLocalName(), "Signature")) &&
        				(SBStrUtils.stringEquals(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#")))
        			{
        				// The entry is added to the list before loading, so a signature that fails
        				// to load still appears, marked invalid, with no verifier.
        				XAdESSigEntry = new TElASiCXAdESSignatureEntry();
        				XAdESSig.FSignatureEntries.add(XAdESSigEntry);
        				Verifier = new TElXMLVerifier(null);
        				XAdESVerifier = new TElXAdESVerifier(null);
        				try
        				{
        					Verifier.setXAdESProcessor(XAdESVerifier);
        					Verifier.load((TElXMLDOMElement)Node);
        					// Any non-zero signature method type is rejected.
        					if (Verifier.getSignatureMethodType() != 0)
        						throw new EElASiCError("Invalid XAdES signature method");

        					for (j = 0; j < Verifier.getReferences().getCount(); j++)
        					{
        						XMLRef = Verifier.getReferences().getReference(j);
        						Ref = new TElASiCDataObjectReference();
        						// Each reference's hash algorithm is taken from the reference's
        						// own digest method.
        						Ref.setHashAlgorithm(SBXMLSec.digestMethodToHashAlgorithm(XMLRef.getDigestMethod()));
        						// A reference URI that names no archive entry is checked right
        						// away by the verifier. One that names an entry only registers a
        						// hash pair, and validate later compares the digest against it.
        						Ref.setEntry(getDirectory().entryWithPath(SBStrUtils.pathNormalizeSlashes(XMLRef.getURI())));
        						Ref.setHash(XMLRef.getDigestValue());
        						if (Ref.getEntry() == null)
        							Ref.FHashValid = Verifier.validateReference(XMLRef);

        						XAdESSigEntry.FReferences.add(Ref);
        						if (Ref.getEntry() != null)
        							addHashInfo(Ref.getEntry(), Ref.getHashAlgorithm());
        					}

        					// The verifier and XAdES processor stay on the entry; validate calls
        					// validateSignature on them later.
        					XAdESSigEntry.FVerifier = Verifier;
        					XAdESSigEntry.FXAdESProcessor = XAdESVerifier;

        				}
        				catch (Throwable e)
        				{
        					XAdESSigEntry.setValidity(TSBASiCSignatureValidity.asvInvalidSignature);
        					Object[] VerifierRef = new Object[] { Verifier };
        					SBUtils.freeAndNil(VerifierRef);
        					Verifier = (TElXMLVerifier)VerifierRef[0];
        					Object[] XAdESVerifierRef = new Object[] { XAdESVerifier };
        					SBUtils.freeAndNil(XAdESVerifierRef);
        					XAdESVerifier = (TElXAdESVerifier)XAdESVerifierRef[0];
        				}
        			}

        			Node = Node.getNextSibling();
        		}

        		// The loaded document is kept on the signature object; this method frees it only
        		// on failure.
        		XAdESSig.FXMLDocument = XMLDocument;
        	}
        	catch (Throwable e)
        	{
        		// On any failure outside the per-signature handler, the document is freed and the
        		// exception rethrown, which ends parsing of the remaining XAdES files.
        		Object[] XMLDocumentRef = new Object[] { XMLDocument };
        		SBUtils.freeAndNil(XMLDocumentRef);
        		XMLDocument = (TElXMLDOMDocument)XMLDocumentRef[0];
        		throw e;
        	}
        }

    }

    /**
     * Decides the container form and collects raw signature and manifest files from META-INF, then
     * hands them to internalParseASiCSignatures. The form comes from the mimetype entry, otherwise
     * from an archive comment starting with "mimetype=", otherwise from a count of non-service
     * entries.
     */
    protected final void internalLoadASiCSignatures()
    {
        String MType = "";
        TElZipArchiveDirectoryEntry Entry = null;
        TElZipArchiveDirectoryEntry SigEntry = null;
        TElASiCManifest Manifest = null;
        int i = 0;
        int EntryCount = 0;
        TElASiCSignature Signature = null;
        MType = "";
        Entry = getDirectory().entryWithPath(SBASiCContainer.ASiCMimeTypeEntry);
        if (Entry == null)
        {
        	if ((getArchiveComment() == null ? 0 : getArchiveComment().length()) > 0)
        	{
        		// The value starts after the 9 characters of "mimetype=".
        		if (SBStrUtils.stringStartsWith(getArchiveComment(), "mimetype=", true))
        			MType = SBStrUtils.stringSubstring(getArchiveComment(), 9);
        	}
        }
        else
        	MType = SBStrUtils.utf8ToStr(extractContents(Entry));

        if ((MType == null ? 0 : MType.length()) > 0)
        {
        	// A mimetype that matches neither ASiC type leaves the form as open set it.
        	if (SBStrUtils.stringEquals(MType, SBASiCContainer.ASiCSMimeType))
        		FSignatureForm = TSBASiCSignatureForm.asfSimple;
        	else
        		if (SBStrUtils.stringEquals(MType, SBASiCContainer.ASiCEMimeType))
        		FSignatureForm = TSBASiCSignatureForm.asfExtended;

        	String[] MTypeRef = new String[] { MType };
        	SBUtils.releaseString(MTypeRef);
        	MType = MTypeRef[0];
        }
        // With no form known yet, one non-service entry means simple; zero or several means
        // extended. Example: mimetype, META-INF, META-INF/signature.p7s and doc.pdf leave one
        // non-service entry, giving simple.
        if (FSignatureForm == TSBASiCSignatureForm.asfUnknown)
        {
        	EntryCount = 0;
        	for (i = 0; i < getDirectory().getEntriesCount(); i++)
        	{
        		if (!isServiceEntry(getDirectory().getEntry(i)))
        			EntryCount++;
        	}

        	if (EntryCount != 1)
        		FSignatureForm = TSBASiCSignatureForm.asfExtended;
        	else
        		FSignatureForm = TSBASiCSignatureForm.asfSimple;
        }

        // Without META-INF nothing is collected and parsing is skipped, so the lists stay empty.
        Entry = getDirectory().entryWithName(SBASiCContainer.ASiCMETAINF);
        if (Entry != null)
        {
        	if (!Entry.getIsDirectory())
        		throw new EElASiCError("Invalid META-INF directory (or not a directory)");

        	// In extended form only manifests are collected here; ASiCManifest*.xml and ODF
        	// manifest*.xml files are stored alike, and their signatures are found while parsing
        	// them.
        	if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        	{
        		for (i = 0; i < Entry.getEntriesCount(); i++)
        		{
        			SigEntry = Entry.getEntry(i);
        			if (SBStrUtils.filenameMatchesMask(SigEntry.getFileName(), "ASiCManifest*.xml", false))
        			{
        				Manifest = new TElASiCManifest();
        				Manifest.setContents(extractContents(SigEntry));
        				Manifest.setFileName(SigEntry.getFileName());
        				Manifest.setFileEntry(SigEntry);
        				FManifests.add(Manifest);
        			}
        			else
        				if (SBStrUtils.filenameMatchesMask(SigEntry.getFileName(), "manifest*.xml", false))
        			{
        				// ODF manifest
        				Manifest = new TElASiCManifest();
        				Manifest.setContents(extractContents(SigEntry));
        				Manifest.setFileName(SigEntry.getFileName());
        				Manifest.setFileEntry(SigEntry);
        				FManifests.add(Manifest);
        			}
        		}

        	}
        	else
        	{
        		// Simple form uses fixed names: timestamp.tst, signature.p7s and signatures.xml.
        		// Any of them that exist are collected, and only files, not directories, are
        		// accepted.
        		for (i = 0; i < Entry.getEntriesCount(); i++)
        		{
        			SigEntry = Entry.getEntry(i);
        			if ((!SigEntry.getIsDirectory()) && (SBStrUtils.stringEquals(SigEntry.getFileName(), "timestamp.tst")))
        			{
        				Signature = new TElASiCTimestamp();
        				Signature.setContents(extractContents(SigEntry));
        				Signature.setFileName(SigEntry.getFileName());
        				Signature.setFileEntry(SigEntry);
        				FTimestamps.add((TElASiCTimestamp)Signature);
        			}
        			if ((!SigEntry.getIsDirectory()) && (SBStrUtils.stringEquals(SigEntry.getFileName(), "signature.p7s")))
        			{
        				Signature = new TElASiCCAdESSignature();
        				Signature.setContents(extractContents(SigEntry));
        				Signature.setFileName(SigEntry.getFileName());
        				Signature.setFileEntry(SigEntry);
        				FCAdESSignatures.add((TElASiCCAdESSignature)Signature);
        			}
        			if ((!SigEntry.getIsDirectory()) && (SBStrUtils.stringEquals(SigEntry.getFileName(), "signatures.xml")))
        			{
        				Signature = new TElASiCXAdESSignature();
        				Signature.setContents(extractContents(SigEntry));
        				Signature.setFileName(SigEntry.getFileName());
        				Signature.setFileEntry(SigEntry);
        				FXAdESSignatures.add((TElASiCXAdESSignature)Signature);
        			}
        		}

        	}

        	internalParseASiCSignatures();
        }

    }

    /**
     * Prepares the directory for writing. It makes sure META-INF exists, adds entries for
     * manifests and signatures with the container's compression settings, and registers every hash
     * pair that signing will need. Extended form handles every manifest and XAdES signature;
     * simple form uses only the first object of each list.
     */
    protected final void internalAddSignatureEntries()
    {
        TElASiCTimestamp Timestamp = null;
        TElASiCCAdESSignature CAdESSig = null;
        TElASiCXAdESSignature XAdESSig = null;
        TElASiCXAdESSignatureEntry SigEntry = null;
        TElASiCManifest Manifest = null;
        TElZipArchiveDirectoryEntry Entry = null;
        int i = 0;
        int j = 0;
        int k = 0;

        // An existing META-INF that is not a directory stops the write.
        Entry = getDirectory().entryWithPath(SBASiCContainer.ASiCMETAINF);
        if (Entry == null)
        {
        	Entry = getDirectory().addEntry(SBASiCContainer.ASiCMETAINF);
        	Entry.setIsDirectory(true);
        }
        else
        	if (!Entry.getIsDirectory())
        		throw new EElASiCError("Invalid META-INF directory (or not a directory)");

        if ((FSignatureForm != TSBASiCSignatureForm.asfSimple))
        {
        	// ASiC-E
        	// Add all needed entries
        	for (i = 0; i < getManifestCount(); i++)
        	{
        		Manifest = getManifests(i);
        		// The manifest's directory entry is (re)added on every write, and its contents are
        		// produced when compression reaches it.
        		Manifest.setFileEntry(getDirectory().addEntry(SBASiCContainer.ASiCMETAINF + "/" + Manifest.getFileName()));
        		Manifest.getFileEntry().setCompressionMethod(getCompressionAlgorithm());
        		Manifest.getFileEntry().setCompressionLevel(getCompressionLevel());
        		// Add signers etc
        		if (Manifest.getSignature() == null)
        			throw new EElASiCError("Manifest without signature reference is not allowed");

        		// Data objects listed in the manifest are hashed with their own algorithms,
        		// because the manifest's digest values are taken from FHashes.
        		for (j = 0; j < Manifest.getReferenceCount(); j++)
        			addHashInfo(Manifest.getReferences(j).getEntry(), Manifest.getReferences(j).getHashAlgorithm());

        		Manifest.getSignature().setFileEntry(getDirectory().addEntry(SBASiCContainer.ASiCMETAINF + "/" + Manifest.getSignature().getFileName()));
        		Manifest.getSignature().getFileEntry().setCompressionMethod(getCompressionAlgorithm());
        		Manifest.getSignature().getFileEntry().setCompressionLevel(getCompressionLevel());
        		if (Manifest.getSignature().getSignatureType() == TSBASiCSignatureType.astTimestamp)
        		{
        			// A timestamp over a manifest needs the manifest entry hashed with the TSP
        			// client's algorithm, so the timestamp must have a client, as one from
        			// addTimestamp does.
        			addHashInfo(Manifest.getFileEntry(), ((TElASiCTimestamp)(Manifest.getSignature())).getTSPClient().getHashAlgorithm());
        		}
        		else
        			if (Manifest.getSignature().getSignatureType() == TSBASiCSignatureType.astCAdESSignature)
        		{
        			CAdESSig = (TElASiCCAdESSignature)Manifest.getSignature();
        			if (CAdESSig.getSignatureEntryCount() == 0)
        				throw new EElASiCError("No signers for CAdES signature specified");

        			// One pair per CAdES signer, since signers may use different digest algorithms
        			// over the same manifest entry.
        			for (j = 0; j < CAdESSig.getSignatureEntryCount(); j++)
        				addHashInfo(Manifest.getFileEntry(), CAdESSig.getSignatureEntries(j).getSignature().getDigestAlgorithm());
        		}
        		else
        		{
        			XAdESSig = (TElASiCXAdESSignature)Manifest.getSignature();
        			if (XAdESSig.getSignatureEntryCount() == 0)
        				throw new EElASiCError("No signers for CAdES signature specified");

        			// The manifest entry is registered with a fixed algorithm code; deduplication
        			// in addHashInfo keeps one record however many signature entries there are.
        			for (j = 0; j < XAdESSig.getSignatureEntryCount(); j++)
        				addHashInfo(Manifest.getFileEntry(), 28929);
        		}
        	}

        	// Every XAdES signature, with or without a manifest, gets its reference entries hashed
        	// and its own file entry added.
        	for (i = 0; i < getXAdESSignatureCount(); i++)
        	{
        		XAdESSig = getXAdESSignatures(i);
        		if (XAdESSig.getSignatureEntryCount() == 0)
        			throw new EElASiCError("No signature entries for XAdES signature specified");

        		for (j = 0; j < XAdESSig.getSignatureEntryCount(); j++)
        		{
        			SigEntry = XAdESSig.getSignatureEntries(j);
        			for (k = 0; k < SigEntry.getReferenceCount(); k++)
        				addHashInfo(SigEntry.getReferences(k).getEntry(), SigEntry.getReferences(k).getHashAlgorithm());
        		}

        		XAdESSig.setFileEntry(getDirectory().addEntry(SBASiCContainer.ASiCMETAINF + "/" + XAdESSig.getFileName()));
        		XAdESSig.getFileEntry().setCompressionMethod(getCompressionAlgorithm());
        		XAdESSig.getFileEntry().setCompressionLevel(getCompressionLevel());
        	}

        }
        else
        {
        	// ASiC-S
        	if (getTimestampCount() > 0)
        	{
        		// Simple form signs the single data entry, so each signature type registers its
        		// pairs against aSiCSSignedEntry.
        		Timestamp = getTimestamps(0);
        		addHashInfo(aSiCSSignedEntry(), Timestamp.getTSPClient().getHashAlgorithm());
        		Timestamp.setFileEntry(getDirectory().addEntry(SBASiCContainer.ASiCMETAINF + "/" + Timestamp.getFileName()));
        		Timestamp.getFileEntry().setCompressionMethod(getCompressionAlgorithm());
        		Timestamp.getFileEntry().setCompressionLevel(getCompressionLevel());
        	}

        	if (getCAdESSignatureCount() > 0)
        	{
        		CAdESSig = getCAdESSignatures(0);
        		if (CAdESSig.getSignatureEntryCount() == 0)
        			throw new EElASiCError("No signers for CAdES signature specified");

        		Entry = aSiCSSignedEntry();
        		for (j = 0; j < CAdESSig.getSignatureEntryCount(); j++)
        			addHashInfo(Entry, CAdESSig.getSignatureEntries(j).getSignature().getDigestAlgorithm());

        		CAdESSig.setFileEntry(getDirectory().addEntry(SBASiCContainer.ASiCMETAINF + "/" + CAdESSig.getFileName()));
        		CAdESSig.getFileEntry().setCompressionMethod(getCompressionAlgorithm());
        		CAdESSig.getFileEntry().setCompressionLevel(getCompressionLevel());
        	}

        	if (getXAdESSignatureCount() > 0)
        	{
        		XAdESSig = getXAdESSignatures(0);
        		if (XAdESSig.getSignatureEntryCount() == 0)
        			throw new EElASiCError("No signature entries for XAdES signature specified");

        		for (j = 0; j < XAdESSig.getSignatureEntryCount(); j++)
        		{
        			SigEntry = XAdESSig.getSignatureEntries(j);
        			for (k = 0; k < SigEntry.getReferenceCount(); k++)
        				addHashInfo(SigEntry.getReferences(k).getEntry(), SigEntry.getReferences(k).getHashAlgorithm());
        		}

        		XAdESSig.setFileEntry(getDirectory().addEntry(SBASiCContainer.ASiCMETAINF + "/" + XAdESSig.getFileName()));
        		XAdESSig.getFileEntry().setCompressionMethod(getCompressionAlgorithm());
        		XAdESSig.getFileEntry().setCompressionLevel(getCompressionLevel());
        	}

        }
    }

    /**
     * Serializes a manifest into its contents. A XAdES-signed manifest becomes an ODF manifest
     * listing "/" with the ASiC-E mimetype and each reference with its media type. Any other
     * becomes an ASiCManifest with one SigReference to the signature file and a
     * DataObjectReference per entry, each with a digest method URI and a base64 digest.
     */
    protected final void internalBuildManifest(TElASiCManifest Manifest)
    {
        byte[] Buf = new byte[0];
        TElXMLDOMDocument XMLDocument = null;
        TElXMLDOMElement Node = null;
        TElXMLDOMElement SubNode = null;
        TElOpenDocumentXMLManifest OpenDocManifest = null;
        TElMemoryStream MemStream = null;
        int i = 0;

        XMLDocument = new TElXMLDOMDocument();
        try
        {
        	if (Manifest.getSignature().getSignatureType() == TSBASiCSignatureType.astXAdESSignature)
        	{
        		OpenDocManifest = new TElOpenDocumentXMLManifest();
        		try
        		{
        			OpenDocManifest.add("/", SBASiCContainer.ASiCEMimeType);
        			for (i = 0; i < Manifest.getReferenceCount(); i++)
        				OpenDocManifest.add(SBStrUtils.pathReverseSlashes(Manifest.getReferences(i).getEntry().getPath()), Manifest.getReferences(i).getMediaType());

        			XMLDocument.appendChild(OpenDocManifest.saveToXML(XMLDocument));
        		}
        		finally
        		{
        			Object[] OpenDocManifestRef = new Object[] { OpenDocManifest };
        			SBUtils.freeAndNil(OpenDocManifestRef);
        			OpenDocManifest = (TElOpenDocumentXMLManifest)OpenDocManifestRef[0];
        		}
        	}
        	else
        	{
        		XMLDocument.appendChild(XMLDocument.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "ASiCManifest"));
        		((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:asic", "http://uri.etsi.org/02918/v1.2.1#");
        		((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        		((TElXMLDOMElement)XMLDocument.getDocumentElement()).setAttributeNS("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        		Node = XMLDocument.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "SigReference");
        		((TElXMLDOMNode)XMLDocument.getDocumentElement()).appendChild(Node);
        		// The SigReference URI is the signature's archive path, so the signature's file
        		// entry must already exist, as internalAddSignatureEntries ensures.
        		Node.setAttribStrings("URI", SBStrUtils.pathReverseSlashes(Manifest.getSignature().getFileEntry().getPath()));
        		if (Manifest.getSignature().getSignatureType() == TSBASiCSignatureType.astTimestamp)
        			Node.setAttribStrings("MimeType", "application/vnd.etsi.timestamp-token");
        		else
        			if (Manifest.getSignature().getSignatureType() == TSBASiCSignatureType.astCAdESSignature)
        			Node.setAttribStrings("MimeType", "application/x-pkcs7-signature");
        		else
        			Node.setAttribStrings("MimeType", "text/xml");
        		for (i = 0; i < Manifest.getReferenceCount(); i++)
        		{
        			Node = XMLDocument.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "DataObjectReference");
        			((TElXMLDOMNode)XMLDocument.getDocumentElement()).appendChild(Node);
        			Node.setAttribStrings("URI", SBStrUtils.pathReverseSlashes(Manifest.getReferences(i).getEntry().getPath()));
        			SubNode = XMLDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
        			SubNode.setAttribStrings("Algorithm", SBXMLSec.digestMethodToURI(SBXMLSec.hashAlgorithmToDigestMethod(Manifest.getReferences(i).getHashAlgorithm())));
        			((TElXMLDOMNode)Node).appendChild(SubNode);
        			SubNode = XMLDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
        			// The digest is read from FHashes at build time and is also stored back on the
        			// reference.
        			Manifest.getReferences(i).setHash(hashOfEntry(Manifest.getReferences(i).getEntry(), Manifest.getReferences(i).getHashAlgorithm()));
        			SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(Manifest.getReferences(i).getHash()), SubNode);
        			((TElXMLDOMNode)Node).appendChild(SubNode);
        		}

        	}

        	// The built document goes to bytes through a memory stream, the same way as in
        	// internalXAdESSign.
        	MemStream = new TElMemoryStream();
        	try {
	        	XMLDocument.saveToStream(MemStream);
	        	byte[][] BufRef = new byte[][] { Buf };
	    	    SBUtils.setLength(BufRef, (int)MemStream.getLength());
	    	    Buf = BufRef[0];
        		MemStream.setPosition(0);
	    	    MemStream.read(Buf, 0, Buf != null ? Buf.length : 0);
	
	        	Manifest.setContents(Buf);
        	} finally {
        		Object[] MemStreamRef = new Object[] { MemStream };
        		SBUtils.freeAndNil(MemStreamRef);
        		MemStream = (TElMemoryStream)MemStreamRef[0];
        	}
        }
        finally
        {
        	Object[] XMLDocumentRef = new Object[] { XMLDocument };
        	SBUtils.freeAndNil(XMLDocumentRef);
        	XMLDocument = (TElXMLDOMDocument)XMLDocumentRef[0];
        }
    }

    /**
     * For a new archive, fills the mimetype entry, defaulting the type from the form, and sets the
     * archive comment if it is empty. It then adds signature entries and hash pairs and runs the
     * base compression, which calls back into internalCompressEntry for each entry. Hash records
     * are dropped afterwards even on failure.
     */
    protected void internalCompress()
    {
        TElZipArchiveDirectoryEntry Entry = null;
        int i = 0;

        if (getNewArchive())
        {
        	Entry = getDirectory().entryWithName(SBASiCContainer.ASiCMimeTypeEntry);
        	if (Entry != null)
        	{
        		if ((FMimeType == null ? 0 : FMimeType.length()) == 0)
        		{
        			// Any form other than extended, including unknown, gets the ASiC-S mimetype.
        			if (FSignatureForm != TSBASiCSignatureForm.asfExtended)
        				FMimeType = SBASiCContainer.ASiCSMimeType;
        			else
        				FMimeType = SBASiCContainer.ASiCEMimeType;
        		}

        		if ((getArchiveComment() == null ? 0 : getArchiveComment().length()) == 0)
        			setArchiveComment("mimetype=" + FMimeType);

        		// The mimetype is written as UTF-8 bytes; createArchive stored this entry with
        		// compression method 0.
        		Entry.setInputData(SBStrUtils.strToUTF8(FMimeType));
        	}

        }

        // Must run before super.internalCompress so that signature entries exist and hash pairs
        // are known when the base creates processing units per entry.
        internalAddSignatureEntries();
        try
        {
        	super.internalCompress();
        }
        finally
        {
        	for (i = 0; i < FHashes.getCount(); i++)
        		((TElASiCEntryHashInfo)FHashes.getItem(i)).Free();

        	FHashes.clear();
        }
    }

    /**
     * When the entry being written belongs to a signature not yet calculated, the entries it
     * depends on are first extracted to fill missing hashes. The signature is then computed and
     * its bytes become the entry's input. Manifests are built only if they have no contents yet,
     * so loaded manifests are written unchanged.
     */
    protected void internalCompressEntry(TElZipArchiveDirectoryEntry Entry)
    {
        TElASiCSignature Signature = null;
        TElASiCManifest Manifest = null;
        int i = 0;

        for (i = 0; i < getASiCSignatureCount(); i++)
        {
        	Signature = getASiCSignatures(i);
        	// Signatures already calculated get no new contents here.
        	if ((!Signature.getIsCalculated()) && (Signature.getFileEntry() == Entry))
        	{
        		// Calculate missing hashes
        		calculateMissingHashes(Signature);
        		if (Signature.getSignatureType() == TSBASiCSignatureType.astTimestamp)
        			internalCalculateTimestamp((TElASiCTimestamp)Signature);
        		else
        			if (Signature.getSignatureType() == TSBASiCSignatureType.astCAdESSignature)
        			internalCAdESSign((TElASiCCAdESSignature)Signature);
        		else
        			if (Signature.getSignatureType() == TSBASiCSignatureType.astXAdESSignature)
        			internalXAdESSign((TElASiCXAdESSignature)Signature);

        		Signature.getFileEntry().setInputData(Signature.getContents());
        	}
        }

        for (i = 0; i < getManifestCount(); i++)
        {
        	Manifest = getManifests(i);
        	if (Manifest.getFileEntry() == Entry)
        	{
        		if ((Manifest.getContents() != null ? Manifest.getContents().length : 0) == 0)
        			internalBuildManifest(Manifest);

        		Manifest.getFileEntry().setInputData(Manifest.getContents());
        	}
        }

        super.internalCompressEntry(Entry);
    }

    /**
     * Compression hashing units sit at the front of the chain. Each is finalized, freed and
     * removed until the first unit is no longer a hashing unit; the base then finishes its own
     * units.
     */
    protected void internalFinishCompression(TElZipArchiveDirectoryEntry Entry)
    {
        while ((FProcessingUnits.getCount() > 0) && (FProcessingUnits.getItem(0) instanceof TElASiCHashingUnit))
        {
        	((TElASiCHashingUnit)FProcessingUnits.getItem(0)).finalizeProcessing();
        	((TElASiCHashingUnit)FProcessingUnits.getItem(0)).Free();
        	FProcessingUnits.removeAt(0);
        }

        super.internalFinishCompression(Entry);
    }

    /**
     * After the base builds its chain, one hashing unit per hash record of this entry is inserted
     * at index 0, each writing into the current head. With two algorithms the data goes through
     * unit B, then unit A, then the base head. Unlike extraction, records that already hold a hash
     * also get a unit.
     */
    protected void createCompressionProcessingUnits(TElZipArchiveDirectoryEntry Entry)
    {
        int i = 0;
        TElASiCEntryHashInfo HashInfo = null;
        TElASiCHashingUnit ProcUnit = null;

        super.createCompressionProcessingUnits(Entry);
        for (i = 0; i < FHashes.getCount(); i++)
        {
        	HashInfo = (TElASiCEntryHashInfo)FHashes.getItem(i);
        	if (HashInfo.getEntry() == Entry)
        	{
        		ProcUnit = new TElASiCHashingUnit();
        		ProcUnit.setProcessingEntry(Entry);
        		ProcUnit.setHashInfo(HashInfo);
        		ProcUnit.setOutputProcessingUnit((TElZipProcessingUnit)FProcessingUnits.getItem(0));
        		ProcUnit.setCryptoProviderManager(getCryptoProviderManager());
        		ProcUnit.initializeProcessing();
        		FProcessingUnits.insert(0, ProcUnit);
        	}
        }
    }

    /**
     * Extraction itself is unchanged; hashing comes from the units added in
     * createExtractionProcessingUnits.
     */
    protected void internalExtract(TElZipArchiveDirectoryEntry Entry)
    {
        super.internalExtract(Entry);
    }

    /**
     * Extraction hashing units were appended at the tail. Each is removed from the tail after its
     * output stream is handed back to the previous unit, which is detached from it, so the chain
     * ends on a real stream again. The loop stops at a non-hashing tail or when one unit is left.
     */
    protected void internalFinishExtraction(TElZipArchiveDirectoryEntry Entry)
    {
        TElZipProcessingUnit ProcUnit = null;
        TElZipProcessingUnit PrevUnit = null;

        while (FProcessingUnits.getCount() >= 2)
        {
        	ProcUnit = (TElZipProcessingUnit)FProcessingUnits.getItem(FProcessingUnits.getCount() - 1);
        	if (!(ProcUnit instanceof TElASiCHashingUnit))
        		break;

        	PrevUnit = (TElZipProcessingUnit)FProcessingUnits.getItem(FProcessingUnits.getCount() - 2);
        	PrevUnit.setOutputStream(ProcUnit.getOutputStream());
        	PrevUnit.setOutputProcessingUnit(null);
        	ProcUnit.finalizeProcessing();
        	ProcUnit.Free();
        	FProcessingUnits.removeAt(FProcessingUnits.getCount() - 1);
        }

        super.internalFinishExtraction(Entry);
    }

    /**
     * For each record of this entry that has no hash yet, a hashing unit is appended at the tail.
     * It takes over the previous unit's output stream, and the previous unit now writes into it,
     * so decompressed data is hashed on its way to the original output.
     */
    protected void createExtractionProcessingUnits(TElZipArchiveDirectoryEntry Entry)
    {
        int i = 0;
        TElASiCEntryHashInfo HashInfo = null;
        TElASiCHashingUnit ProcUnit = null;
        TElZipProcessingUnit PrevUnit = null;

        super.createExtractionProcessingUnits(Entry);

        for (i = 0; i < FHashes.getCount(); i++)
        {
        	HashInfo = (TElASiCEntryHashInfo)FHashes.getItem(i);
        	if ((HashInfo.getHash() != null ? HashInfo.getHash().length : 0) == 0)
        	{
        		if (HashInfo.getEntry() == Entry)
        		{
        			ProcUnit = new TElASiCHashingUnit();
        			ProcUnit.setProcessingEntry(Entry);
        			ProcUnit.setHashInfo(HashInfo);
        			ProcUnit.setCryptoProviderManager(getCryptoProviderManager());
        			FProcessingUnits.add(ProcUnit);
        			PrevUnit = (TElZipProcessingUnit)FProcessingUnits.getItem(FProcessingUnits.getCount() - 2);
        			ProcUnit.setOutputStream(PrevUnit.getOutputStream());
        			PrevUnit.setOutputProcessingUnit(ProcUnit);
        			PrevUnit.setOutputStream(null);
        			ProcUnit.initializeProcessing();
        		}
        	}
        }
    }

    /**
     * Extracts the entries whose hash records are still empty, with output discarded, so the
     * extraction hashing units fill those hashes. A null Signature selects every empty record. A
     * XAdES signature selects the entries its references point at. A timestamp or CAdES signature
     * selects the signed entry in simple form, or the manifest entry and its reference entries in
     * extended form.
     */
    protected final void calculateMissingHashes(TElASiCSignature Signature)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        long Position = 0;
        TElASiCEntryHashInfo Hash = null;
        TElASiCXAdESSignature XSig = null;
        boolean DiscardFlag = false;
        boolean Found = false;
        ArrayList ToExtract = null;

        DiscardFlag = FDiscardOutput;
        // Output is discarded only for these internal extractions; the caller's setting is
        // restored in finally.
        FDiscardOutput = true;
        ToExtract = new ArrayList();
        try
        {
        	for (i = 0; i < FHashes.getCount(); i++)
        	{
        		Hash = (TElASiCEntryHashInfo)FHashes.getItem(i);
        		if ((Hash.getHash() != null ? Hash.getHash().length : 0) == 0)
        		{
        			if (Signature == null)
        				ToExtract.add(Hash.getEntry());
        			else
        				if ((Signature.getSignatureType() != TSBASiCSignatureType.astTimestamp) &&
        					(Signature.getSignatureType() != TSBASiCSignatureType.astCAdESSignature))
        			{
        				Found = false;
        				XSig = (TElASiCXAdESSignature)Signature;
        				for (j = 0; j < XSig.getSignatureEntryCount(); j++)
        				{
        					for (k = 0; k < XSig.getSignatureEntries(j).getReferenceCount(); k++)
        					{
        						if (Hash.getEntry() == XSig.getSignatureEntries(j).getReferences(k).getEntry())
        						{
        							ToExtract.add(Hash.getEntry());
        							Found = true;
        							break;
        						}
        					}
        					if (Found)
        						break;
        				}

        			}
        			else
        				if (FSignatureForm == TSBASiCSignatureForm.asfSimple)
        			{
        				if (aSiCSSignedEntry() == Hash.getEntry())
        					ToExtract.add(Hash.getEntry());
        			}
        			else
        				if (FSignatureForm == TSBASiCSignatureForm.asfExtended)
        			{
        				if (Signature.getManifest() != null)
        				{
        					if (Hash.getEntry() == Signature.getManifest().getFileEntry())
        						ToExtract.add(Hash.getEntry());

        					for (j = 0; j < Signature.getManifest().getReferenceCount(); j++)
        					{
        						if (Hash.getEntry() == Signature.getManifest().getReferences(j).getEntry())
        						{
        							ToExtract.add(Hash.getEntry());
        							break;
        						}
        					}
        				}
        			}
        		}
        	}

        	for (i = 0; i < ToExtract.getCount(); i++)
        	{
        		// While writing into the same archive, extract moves FWorkStream, so its position
        		// is saved and restored for the ongoing write to resume where it left off.
        		if (FSameArchive && FCompressing)
        		{
        			Position = FWorkStream.getPosition();
        			extract((TElZipArchiveDirectoryEntry)ToExtract.getItem(i), "");
        			FWorkStream.setPosition(Position);
        		}
        		else
        			extract((TElZipArchiveDirectoryEntry)ToExtract.getItem(i), "");
        	}

        }
        finally
        {
        	FDiscardOutput = DiscardFlag;
        	Object[] ToExtractRef = new Object[] { ToExtract };
        	SBUtils.freeAndNil(ToExtractRef);
        	ToExtract = (ArrayList)ToExtractRef[0];
        }
    }

    /**
     * Sets up empty owned lists, events with no handler and an unknown form; both constructors do
     * the same.
     */
    public TElASiCContainer(TSBBaseObject AOwner)
    {
        super (AOwner);
        FOnPrepareXAdESSignature = new TSBASiCXAdESSignatureEvent();
        FOnBeforeXAdESSign = new TSBASiCXAdESSignatureEvent();
        FOnAfterXAdESSign = new TSBASiCXAdESSignatureEvent();
        FOnExternalCAdESSign = new TSBASiCCAdESExternalSignEvent();
        FTimestamps = new ArrayList();
        FCAdESSignatures = new ArrayList();
        FXAdESSignatures = new ArrayList();
        FManifests = new ArrayList();
        FHashes = new ArrayList();
        FSignatureForm = TSBASiCSignatureForm.asfUnknown;
    }

    public TElASiCContainer()
    {
        super ();
        FOnPrepareXAdESSignature = new TSBASiCXAdESSignatureEvent();
        FOnBeforeXAdESSign = new TSBASiCXAdESSignatureEvent();
        FOnAfterXAdESSign = new TSBASiCXAdESSignatureEvent();
        FOnExternalCAdESSign = new TSBASiCCAdESExternalSignEvent();
        FTimestamps = new ArrayList();
        FCAdESSignatures = new ArrayList();
        FXAdESSignatures = new ArrayList();
        FManifests = new ArrayList();
        FHashes = new ArrayList();
        FSignatureForm = TSBASiCSignatureForm.asfUnknown;
    }

    /**
     * Closes first if open, then frees every owned signature, hash record and manifest before
     * freeing the lists themselves.
     */
    public void Destroy()
    {
        if (getOpened())
        	close();

        clearASiCSignatures();
        clearHashes();
        clearManifests();
        Object[] TimestampsRef = new Object[] { FTimestamps };
        SBUtils.freeAndNil(TimestampsRef);
        FTimestamps = (ArrayList)TimestampsRef[0];
        Object[] CAdESSignaturesRef = new Object[] { FCAdESSignatures };
        SBUtils.freeAndNil(CAdESSignaturesRef);
        FCAdESSignatures = (ArrayList)CAdESSignaturesRef[0];
        Object[] XAdESSignaturesRef = new Object[] { FXAdESSignatures };
        SBUtils.freeAndNil(XAdESSignaturesRef);
        FXAdESSignatures = (ArrayList)XAdESSignaturesRef[0];
        Object[] ManifestsRef = new Object[] { FManifests };
        SBUtils.freeAndNil(ManifestsRef);
        FManifests = (ArrayList)ManifestsRef[0];
        Object[] HashesRef = new Object[] { FHashes };
        SBUtils.freeAndNil(HashesRef);
        FHashes = (ArrayList)HashesRef[0];
        super.Destroy();
    }

    /**
     * A new archive gets a mimetype entry stored without compression (method 0) and a META-INF
     * directory; the mimetype bytes are filled in by internalCompress.
     */
    public void createArchive()
    {
        TElZipArchiveDirectoryEntry Entry = null;

        super.createArchive();
        Entry = getDirectory().addNewEntry(SBASiCContainer.ASiCMimeTypeEntry);
        Entry.setIsDirectory(false);
        Entry.setCompressionMethod(0);

        Entry = getDirectory().addNewEntry(SBASiCContainer.ASiCMETAINF);
        Entry.setIsDirectory(true);
    }

    public final void createContainer()
    {
        createArchive();
    }

    /**
     * The file extension gives the first guess at the form; internalLoadASiCSignatures may change
     * it from the mimetype, and falls back to counting entries when it is still unknown.
     */
    public  void open(String FileName, boolean ReadOnly)
    {
        String Extension = "";
        Extension = SBStrUtils.sbExtractFileExt(FileName, false);
        if (SBStrUtils.stringEquals(Extension, SBASiCContainer.ASiCSContainerExtension) ||
        	SBStrUtils.stringEquals(Extension, SBASiCContainer.ASiCSContainerExtensionShort))
        	FSignatureForm = TSBASiCSignatureForm.asfSimple;
        else
        	if (SBStrUtils.stringEquals(Extension, SBASiCContainer.ASiCEContainerExtension) ||
        		SBStrUtils.stringEquals(Extension, SBASiCContainer.ASiCEContainerExtensionShort))
        	FSignatureForm = TSBASiCSignatureForm.asfExtended;
        else
        	FSignatureForm = TSBASiCSignatureForm.asfUnknown;

        String[] ExtensionRef = new String[] { Extension };
        SBUtils.releaseString(ExtensionRef);
        Extension = ExtensionRef[0];
        super.open(FileName, ReadOnly);
        internalLoadASiCSignatures();
    }

    /**
     * There is no extension hint here, so the form keeps whatever value it had before this call
     * until loading decides it.
     */
    public void open(TElStream Stream)
    {
        super.open(Stream);
        internalLoadASiCSignatures();
    }

    /**
     * Drops signatures and hash records but keeps manifests.
     */
    public void close()
    {
        super.close();
        clearASiCSignatures();
        clearHashes();
    }

    /**
     * An entry is a service entry when it is the mimetype entry, META-INF itself, or has META-INF
     * as the first component of its path.
     */
    public final boolean isServiceEntry(TElZipArchiveDirectoryEntry Entry)
    {
        boolean result = false;
        if (SBStrUtils.stringEquals(Entry.getPath(), SBASiCContainer.ASiCMimeTypeEntry))
        	result = true;
        else
        	if (SBStrUtils.stringEquals(Entry.getPath(), SBASiCContainer.ASiCMETAINF))
        	result = true;
        else
        	if (SBStrUtils.stringEquals(SBStrUtils.zipPathFirstComponent(Entry.getPath()), SBASiCContainer.ASiCMETAINF))
        	result = true;
        else
        	result = false;
        return result;
    }

    /**
     * Returns the first non-service entry in directory order, or null if there is none; calling it
     * outside simple form throws.
     */
    public final TElZipArchiveDirectoryEntry aSiCSSignedEntry()
    {
        TElZipArchiveDirectoryEntry result = null;
        int i = 0;

        if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        	throw new EElASiCError("Operation is applicable only to ASiC-S signature form");

        result = null;
        for (i = 0; i < getDirectory().getEntriesCount(); i++)
        {
        	if (!isServiceEntry(getDirectory().getEntry(i)))
        	{
        		result = getDirectory().getEntry(i);
        		return result;
        	}
        }

        return result;
    }

    /**
     * Timestamps compare the hash from the TSP info with the recomputed one. CAdES signers are
     * each validated against the recomputed hash as a known hash. XAdES entries are checked
     * through their stored verifiers, plus reference digests when CheckHashes is set. Without
     * CheckHashes, timestamps and CAdES signatures return their stored validity unchanged.
     */
    public final TSBASiCSignatureValidity validate(TElASiCSignature Signature, boolean CheckHashes)
    {
        byte[] Hash = new byte[0];
        TSBASiCSignatureValidity result = TSBASiCSignatureValidity.asvUnknown;
        TElASiCTimestamp Timestamp = null;
        TElASiCCAdESSignature CSig = null;
        TElASiCCAdESSignatureEntry CSigEntry = null;
        TElASiCXAdESSignature XSig = null;
        TElASiCXAdESSignatureEntry XSigEntry = null;
        TElASiCDataObjectReference Ref = null;
        TSBCMSSignatureValidity Validity = TSBCMSSignatureValidity.csvValid;
        boolean AllValid = false;
        boolean AllHashesValid = false;
        int i = 0;
        int j = 0;

        // CheckHashes first extracts whatever entries this signature needs, so the digests
        // compared below exist.
        if (CheckHashes)
        	calculateMissingHashes(Signature);

        try
        {
        	if (Signature.getSignatureType() == TSBASiCSignatureType.astTimestamp)
        	{
        		Timestamp = (TElASiCTimestamp)Signature;
        		if (!CheckHashes)
        			result = Signature.getValidity();
        		else
        		{
        			if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        				Hash = hashOfEntry(Timestamp.getManifest().getFileEntry(), Timestamp.getTSPInfo().getHashAlgorithm());
        			else
        				Hash = hashOfEntry(aSiCSSignedEntry(), Timestamp.getTSPInfo().getHashAlgorithm());
        			// When the recomputed hash matches the TSP info's hashed data, the result is
        			// valid for signature and hash; otherwise it is an invalid hash. The result is
        			// also stored on the timestamp.
        			if (!SBUtils.compareMem(Hash, Timestamp.getTSPInfo().getHashedData()))
        				result = TSBASiCSignatureValidity.asvInvalidHash;
        			else
        				result = TSBASiCSignatureValidity.asvValidSignatureAndHash;

        			Signature.setValidity(result);
        		}
        	}
        	else
        		if (Signature.getSignatureType() == TSBASiCSignatureType.astCAdESSignature)
        	{
        		CSig = (TElASiCCAdESSignature)Signature;
        		if (CSig.getSignatureEntryCount() <= 0)
        			AllValid = false;
        		else
        			AllValid = true;

        		if (!CheckHashes)
        			result = CSig.getValidity();
        		else
        		{
        			for (i = 0; i < CSig.getSignatureEntryCount(); i++)
        			{
        				CSigEntry = CSig.getSignatureEntries(i);
        				if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        					Hash = hashOfEntry(Signature.getManifest().getFileEntry(), CSigEntry.getSignature().getDigestAlgorithm());
        				else
        					Hash = hashOfEntry(aSiCSSignedEntry(), CSigEntry.getSignature().getDigestAlgorithm());
        				// The recomputed hash is given to the CMS as a known hash, so the signer's
        				// validate checks it without reading content.
        				CSig.getCMSMessage().getContent().addKnownHash(CSigEntry.getSignature().getDigestAlgorithm(),SBUtils.emptyArray(),Hash);
        				Validity = CSigEntry.getSignature().validate();
        				if (Validity != TSBCMSSignatureValidity.csvValid)
        				{
        					CSigEntry.FValidity = TSBASiCSignatureValidity.asvInvalidSignature;
        					AllValid = false;
        				}
        				else
        					CSigEntry.FValidity = TSBASiCSignatureValidity.asvValidSignatureAndHash;
        			}

        			// A CAdES signature is valid only when it has at least one signer and every
        			// signer validates.
        			if (!AllValid)
        				Signature.setValidity(TSBASiCSignatureValidity.asvInvalidSignature);
        			else
        				Signature.setValidity(TSBASiCSignatureValidity.asvValidSignatureAndHash);

        			result = Signature.getValidity();
        		}
        	}
        	else
        		if (Signature.getSignatureType() == TSBASiCSignatureType.astXAdESSignature)
        	{
        		XSig = (TElASiCXAdESSignature)Signature;
        		if (XSig.getSignatureEntryCount() <= 0)
        			AllValid = false;
        		else
        			AllValid = true;

        		if (XSig.getSignatureEntryCount() <= 0)
        			AllHashesValid = false;
        		else
        			AllHashesValid = true;

        		for (i = 0; i < XSig.getSignatureEntryCount(); i++)
        		{
        			XSigEntry = XSig.getSignatureEntries(i);
        			// An entry without a verifier, because it failed to load or was created for
        			// signing, counts as an invalid signature.
        			if (XSigEntry.getVerifier() != null)
        			{
        				if (!XSigEntry.getVerifier().validateSignature())
        				{
        					XSigEntry.setValidity(TSBASiCSignatureValidity.asvInvalidSignature);
        					AllValid = false;
        				}
        				else
        				{
        					XSigEntry.setValidity(TSBASiCSignatureValidity.asvValidSignature);
        					if (CheckHashes)
        					{
        						// Check all data references
        						XSigEntry.setValidity(TSBASiCSignatureValidity.asvValidSignatureAndHash);
        						for (j = 0; j < XSigEntry.getReferenceCount(); j++)
        						{
        							Ref = XSigEntry.getReferences(j);
        							// References without an archive entry are skipped; their
        							// FHashValid was set by the verifier during parsing.
        							if (Ref.getEntry() != null)
        							{
        								if (!SBUtils.compareMem(hashOfEntry(Ref.getEntry(), Ref.getHashAlgorithm()), Ref.getHash()))
        								{
        									Ref.FHashValid = false;
        									XSigEntry.setValidity(TSBASiCSignatureValidity.asvInvalidHash);
        									AllHashesValid = false;
        								}
        								else
        									Ref.FHashValid = true;
        							}
        						}

        					}

        				}

        			}
        			else
        				AllValid = false;

        		}

        		// Precedence of the outcome: any invalid signature first, then valid signature
        		// when hashes are not checked, then invalid hash, and otherwise valid for both.
        		if (!AllValid)
        		{
        			Signature.setValidity(TSBASiCSignatureValidity.asvInvalidSignature);
        			result = Signature.getValidity();
        		}
        		else
        			if (!CheckHashes)
        		{
        			Signature.setValidity(TSBASiCSignatureValidity.asvValidSignature);
        			result = Signature.getValidity();
        		}
        		else
        			if (!AllHashesValid)
        		{
        			Signature.setValidity(TSBASiCSignatureValidity.asvInvalidHash);
        			result = Signature.getValidity();
        		}
        		else
        		{
        			Signature.setValidity(TSBASiCSignatureValidity.asvValidSignatureAndHash);
        			result = Signature.getValidity();
        		}

        	}
        	else
        		result = TSBASiCSignatureValidity.asvUnknown;
        }
        finally
        {
        	// The hash buffer goes to releaseArray even when validation throws.
        	byte[][] HashRef = new byte[][] { Hash };
        	SBUtils.releaseArray(HashRef);
        	Hash = HashRef[0];
        }

        return result;
    }

    /**
     * Each result is stored on its signature by validate; the return values are not collected.
     */
    public final void validateAllSignatures(boolean CheckHashes)
    {
        int i = 0;
        for (i = 0; i < getASiCSignatureCount(); i++)
        	validate(getASiCSignatures(i), CheckHashes);

    }

    /**
     * Extended form picks a free name such as timestamp.tst or timestamp1.tst. Simple form uses
     * the fixed name and requires 1 to 3 directory entries with at most one non-service entry, no
     * earlier timestamp and a free path. Example: mimetype, META-INF and doc.pdf pass; a second
     * document raises the count to 4 and fails.
     */
    public final TElASiCTimestamp addTimestamp(TElCustomTSPClient TSPClient)
    {
        String Entryname = "";
        TElASiCTimestamp result = null;
        int i = 0;
        int Cnt = 0;

        if (TSPClient == null)
        	throw new EElASiCError("Invalid parameter");

        if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        {
        	Entryname = nextAvailableFilename("timestamp", "tst");
        }
        else
        {
        	Entryname = "timestamp.tst";

        	// At most one entry besides the service ones is allowed
        	Cnt = getDirectory().getEntriesCount();
        	if ((Cnt > 3) || (Cnt < 1))
        		throw new EElASiCError("ASiC-S can be used only with single document in archive");

        	Cnt = 0;
        	for (i = 0; i < getDirectory().getEntriesCount(); i++)
        	{
        		if (!isServiceEntry(getDirectory().getEntry(i)))
        		{
        			if (Cnt > 0)
        				throw new EElASiCError("ASiC-S can be used only with single document in archive");

        			Cnt++;
        		}
        	}

        	if (getTimestampCount() > 0)
        		throw new EElASiCError("Only one timestamp is allowed in ASiC");

        	if (getDirectory().entryWithPath(SBASiCContainer.ASiCMETAINF + "/" + Entryname) != null)
        		throw new EElASiCError("Archive already contains entry with ASiC-S timestamp path");

        }

        // The timestamp is only queued with its client; it is computed when its entry is
        // compressed.
        result = new TElASiCTimestamp(TSPClient);
        result.setFileName(Entryname);
        FTimestamps.add(result);
        return result;
    }

    /**
     * Naming and simple-form checks match addTimestamp, with signature.p7m (numbered) in extended
     * form and signature.p7s in simple form. The CMS message is created empty, and signers are
     * added by the caller.
     */
    public final TElASiCCAdESSignature addCAdESSignature()
    {
        String Entryname = "";
        TElASiCCAdESSignature result = null;
        int i;
        int Cnt;

        if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        {
        	Entryname = nextAvailableFilename("signature", "p7m");
        }
        else
        {
        	Entryname = "signature.p7s";

        	// At most one entry besides the service ones is allowed
        	Cnt = getDirectory().getEntriesCount();
        	if ((Cnt > 3) || (Cnt < 1))
        		throw new EElASiCError("ASiC-S can be used only with single document in archive");

        	Cnt = 0;
        	for (i = 0; i < getDirectory().getEntriesCount(); i++)
        	{
        		if (!isServiceEntry(getDirectory().getEntry(i)))
        		{
        			if (Cnt > 0)
        				throw new EElASiCError("ASiC-S can be used only with single document in archive");

        			Cnt++;
        		}
        	}

        	if (getCAdESSignatureCount() > 0)
        		throw new EElASiCError("Only one CAdES signature is allowed in ASiC-S");

        	if (getDirectory().entryWithPath(SBASiCContainer.ASiCMETAINF + "/" + Entryname) != null)
        		throw new EElASiCError("Archive already contains entry with ASiC-S CAdES signature path");

        }

        result = new TElASiCCAdESSignature();
        result.getCMSMessage().createNew(SBUtils.emptyArray(),0,0);
        result.setFileName(Entryname);
        FCAdESSignatures.add(result);
        return result;
    }

    /**
     * Naming and simple-form checks match addTimestamp, with signatures.xml as the base. One
     * signature entry is created for the certificate. In simple form it references the single data
     * entry right away; in extended form the caller adds references.
     */
    public final TElASiCXAdESSignature addXAdESSignature(TElX509Certificate Certificate)
    {
        String Entryname = "";
        TElASiCXAdESSignature result = null;
        int i;
        int Cnt;
        int Idx = 0;

        if (FSignatureForm != TSBASiCSignatureForm.asfSimple)
        {
        	Entryname = nextAvailableFilename("signatures", "xml");
        }
        else
        {
        	Entryname = "signatures.xml";

        	// At most one entry besides the service ones is allowed
        	Cnt = getDirectory().getEntriesCount();
        	if ((Cnt > 3) || (Cnt < 1))
        		throw new EElASiCError("ASiC-S can be used only with single document in archive");

        	Cnt = 0;
        	for (i = 0; i < getDirectory().getEntriesCount(); i++)
        	{
        		if (!isServiceEntry(getDirectory().getEntry(i)))
        		{
        			if (Cnt > 0)
        				throw new EElASiCError("ASiC-S can be used only with single document in archive");

        			Cnt++;
        		}
        	}

        	if (getXAdESSignatureCount() > 0)
        		throw new EElASiCError("Only one XAdES signature is allowed in ASiC-S");

        	if (getDirectory().entryWithPath(SBASiCContainer.ASiCMETAINF + "/" + Entryname) != null)
        		throw new EElASiCError("Archive already contains entry with ASiC-S XAdES signature path");

        }

        result = new TElASiCXAdESSignature();
        result.setFileName(Entryname);
        FXAdESSignatures.add(result);
        Idx = result.addSignatureEntry(Certificate);
        if (FSignatureForm == TSBASiCSignatureForm.asfSimple)
        	result.getSignatureEntries(Idx).addReference(aSiCSSignedEntry());

        return result;
    }

    /**
     * Extended form only; the name follows ASiCManifest.xml, ASiCManifest1.xml and so on.
     */
    public final TElASiCManifest addManifest()
    {
        TElASiCManifest result = null;
        if (FSignatureForm != TSBASiCSignatureForm.asfExtended)
        	throw new EElASiCError("Operation is applicable only to ASiC-E signature form");

        result = new TElASiCManifest();
        result.setFileName(nextAvailableFilename("ASiCManifest", "xml"));
        FManifests.add(result);
        return result;
    }

    /**
     * Any type other than CAdES gets an ODF-style manifest*.xml name, which load also collects;
     * CAdES gets an ASiCManifest*.xml name.
     */
    public final TElASiCManifest addManifest(TSBASiCSignatureType SignatureType)
    {
        TElASiCManifest result = null;
        if (FSignatureForm != TSBASiCSignatureForm.asfExtended)
        	throw new EElASiCError("Operation is applicable only to ASiC-E signature form");

        result = new TElASiCManifest();
        if (SignatureType != TSBASiCSignatureType.astCAdESSignature)
        	result.setFileName(nextAvailableFilename("manifest", "xml"));
        else
        	result.setFileName(nextAvailableFilename("ASiCManifest", "xml"));

        FManifests.add(result);
        return result;
    }

    /**
     * Detaches the signature from its manifest, removes it from its type's list and removes its
     * directory entry from the parent. The object itself is not freed here.
     */
    public final void deleteSignature(TElASiCSignature Signature)
    {
        int Idx = 0;
        TElZipArchiveDirectoryEntry Entry = null;

        if (Signature.getManifest() != null)
        	Signature.getManifest().setSignature(null);

        Entry = Signature.getFileEntry();
        if (Signature.getSignatureType() == TSBASiCSignatureType.astTimestamp)
        {
        	Idx = FTimestamps.indexOf((TElASiCTimestamp)Signature);
        	if (Idx >= 0)
        		FTimestamps.removeAt(Idx);
        }
        else
        	if (Signature.getSignatureType() == TSBASiCSignatureType.astCAdESSignature)
        {
        	Idx = FCAdESSignatures.indexOf((TElASiCCAdESSignature)Signature);
        	if (Idx >= 0)
        		FCAdESSignatures.removeAt(Idx);
        }
        else
        	if (Signature.getSignatureType() == TSBASiCSignatureType.astXAdESSignature)
        {
        	Idx = FXAdESSignatures.indexOf((TElASiCXAdESSignature)Signature);
        	if (Idx >= 0)
        		FXAdESSignatures.removeAt(Idx);
        }

        if (Entry != null)
        	Entry.getParent().removeEntry(Entry);

    }

    /**
     * With DeleteSignature the attached signature is removed through deleteSignature; otherwise
     * only its manifest link is cleared. The manifest is then removed from the list and the
     * directory, without being freed.
     */
    public final void deleteManifest(TElASiCManifest Manifest, boolean DeleteSignature)
    {
        int Idx = 0;
        TElZipArchiveDirectoryEntry Entry = null;

        if (Manifest.getSignature() != null)
        {
        	if (!DeleteSignature)
        		Manifest.getSignature().setManifest(null);
        	else
        		deleteSignature(Manifest.getSignature());
        }

        Entry = Manifest.getFileEntry();
        Idx = FManifests.indexOf(Manifest);
        if (Idx >= 0)
        	FManifests.removeAt(Idx);

        if (Entry != null)
        	Entry.getParent().removeEntry(Entry);

    }

    /**
     * Manifests go first, taking their signatures with them, then any remaining signatures, always
     * from the end of the lists so the indices stay valid.
     */
    public final void deleteAllSignatures()
    {
        while (getManifestCount() > 0)
        	deleteManifest(getManifests(getManifestCount() - 1), true);

        while (getASiCSignatureCount() > 0)
        	deleteSignature(getASiCSignatures(getASiCSignatureCount() - 1));
    }

    public TSBASiCSignatureForm getSignatureForm()
    {
    	TSBASiCSignatureForm result = TSBASiCSignatureForm.asfUnknown;
        result = FSignatureForm;
        return result;
    }

    /**
     * Returns a copy of the stored event, so changing the returned value does not change the
     * container's handler.
     */
    public TSBASiCXAdESSignatureEvent getOnPrepareXAdESSignature()
    {
        TSBASiCXAdESSignatureEvent result = new TSBASiCXAdESSignatureEvent();
        FOnPrepareXAdESSignature.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies the given event into the stored one; later changes to the caller's object have no
     * effect.
     */
    public void setOnPrepareXAdESSignature(TSBASiCXAdESSignatureEvent value)
    {
        value.fpcDeepCopy(FOnPrepareXAdESSignature);
    }

    public TSBASiCXAdESSignatureEvent getOnBeforeXAdESSign()
    {
        TSBASiCXAdESSignatureEvent result = new TSBASiCXAdESSignatureEvent();
        FOnBeforeXAdESSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeXAdESSign(TSBASiCXAdESSignatureEvent value)
    {
        value.fpcDeepCopy(FOnBeforeXAdESSign);
    }

    public TSBASiCXAdESSignatureEvent getOnAfterXAdESSign()
    {
        TSBASiCXAdESSignatureEvent result = new TSBASiCXAdESSignatureEvent();
        FOnAfterXAdESSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnAfterXAdESSign(TSBASiCXAdESSignatureEvent value)
    {
        value.fpcDeepCopy(FOnAfterXAdESSign);
    }

    public TSBASiCCAdESExternalSignEvent getOnExternalCAdESSign()
    {
        TSBASiCCAdESExternalSignEvent result = new TSBASiCCAdESExternalSignEvent();
        FOnExternalCAdESSign.fpcDeepCopy(result);
        return result;
    }

    public void setOnExternalCAdESSign(TSBASiCCAdESExternalSignEvent value)
    {
        value.fpcDeepCopy(FOnExternalCAdESSign);
    }

    /**
     * Wraps a method found by name on a given class, so create can call a class-level factory
     * through the class passed in.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodProcVar()
        {
            super();
        }

        public final TElASiCContainer invoke(TSBBaseObject AOwner)
        {
            TElASiCContainer result = null;
            Object[] args = new Object[1];

            args[0] = AOwner;
            result = (TElASiCContainer)invokeObjectFunc(args);
            return result;
        }
    }

    /**
     * Default factory body; the class argument is ignored and a TElASiCContainer is always built
     * with the owner.
     */
    public static TElASiCContainer create__fpcvirtualclassmethod__(Class c, TSBBaseObject AOwner)
    {
        TElASiCContainer result = null;
        
        result = new TElASiCContainer(AOwner);
        return result;
    }

    /**
     * Binds the wrapper to the method create__fpcvirtualclassmethod__ on class c, with parameters
     * (Class, TSBBaseObject), copies it into procVar and invokes it with the owner.
     */
    public static TElASiCContainer create(Class c, TSBBaseObject AOwner)
    {
    	VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar();
        TElASiCContainer result = null;
        new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__",  new Class[] {Class.class, TSBBaseObject.class}).fpcDeepCopy(procVar);

        result = procVar.invoke(AOwner);
        return result;
    }

}
