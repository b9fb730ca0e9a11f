/*
 * Models a generic timestamp element of an XAdES signature. It reads and writes the element's Id,
 * its CanonicalizationMethod child and its Include, EncapsulatedTimeStamp and XMLTimeStamp
 * children, and it obtains and checks timestamps over data. To create timestamps, a caller adds
 * TSP clients, may feed data through the addTimestampData overloads, then calls timestamp(). The
 * first feed builds one running hash per distinct client algorithm, and timestamp() hashes the
 * includes itself when nothing was fed. Verification runs either in one step through
 * checkTimestamp, which rehashes the includes, or as startTimestampCheck, addTimestampData calls
 * and finishTimestampCheck, which share FHashFuncs and FSrcDigestData. Each successful timestamp
 * is stored as an EncapsulatedTimeStamp entry.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * XAdES Generic Timestamp element.
 */
public class TElXMLGenericTimestamp extends TElXMLCustomTimestamp {
	
	
	/**
	 * Value of the Id attribute; loadFromXML reads it back, and saveToXML writes it only when it
	 * is non-empty.
	 */
	protected String FID;
	
	/**
	 * Canonicalization method code, 1 by default, after clear, or when no CanonicalizationMethod
	 * child is loaded; used to serialize included data and DOM nodes before hashing.
	 */
	protected short FCanonicalizationMethod;
	
	protected TElXMLEncapsulatedPKIDataList FEncapsulatedTimestamps;
	
	protected TElXMLAnyTypeList FXMLTimestamps;
	
	protected TElXMLIncludeList FIncludes;
	
	protected TElCustomTSPClientList FTSPClients;
	
	/**
	 * Running hash functions shared by addTimestampData, timestamp and the start/finish check;
	 * null when none are in progress, and each one is freed through freeHashFuncs.
	 */
	protected ArrayList FHashFuncs;
	
	/**
	 * Expected digest that startTimestampCheck takes from a timestamp's message imprint and
	 * finishTimestampCheck compares against.
	 */
	protected byte[] FSrcDigestData;
	
	/**
	 * Provider manager handed to hash functions built by createHashFuncs and startTimestampCheck;
	 * the two methods that take a manager argument use that argument instead.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	/**
	 * Rebuilds FHashFuncs with one hash function per distinct algorithm among the TSP clients, in
	 * order of first appearance: for clients using algorithms A, B, A it builds two functions, A
	 * then B. Any existing functions are freed first, so data already accumulated is lost. With no
	 * clients the list is empty.
	 */
	protected final void createHashFuncs() {
		TElHashFunction HashFunc = null;
		int i = 0, j = 0;
		boolean Found = false;
		
		if (FHashFuncs != null) {
			freeHashFuncs();
		}
		
		FHashFuncs = new ArrayList();
		
		for (i = 0; i <= FTSPClients.getCount() - 1; i++) {
			Found = false;
			// Looks for an already built function with this client's algorithm so each algorithm
			// gets only one hash.
			for (j = 0; j <= FHashFuncs.getCount() - 1; j++) {
				if (FTSPClients.getTSPClient(i).getHashAlgorithm() == ((TElHashFunction)FHashFuncs.getItem(j)).getAlgorithm()) {
					Found = true;
					break;
				}
			}
			
			if (!Found) {
				HashFunc = new TElHashFunction(FTSPClients.getTSPClient(i).getHashAlgorithm(), (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null);
				FHashFuncs.add(HashFunc);
			}
		}
	}

	/**
	 * Frees each hash function and then the list itself, leaving FHashFuncs null so the next
	 * addTimestampData or timestamp call knows to rebuild.
	 */
	protected final void freeHashFuncs() {
		int i = 0;
		
		if (FHashFuncs != null) {
			for (i = 0; i <= FHashFuncs.getCount() - 1; i++) {
				((TElHashFunction)FHashFuncs.getItem(i)).Free();
				FHashFuncs.setItem(i, null);
			}
			
			((java.util.ArrayList)FHashFuncs).clear();
			// freeAndNil takes its target by reference, so the field goes through a one-element
			// array and the nulled value is copied back.
			Object[] TempSBObj0 = { FHashFuncs };
			SBUtils.freeAndNil(TempSBObj0);
			FHashFuncs = (ArrayList)TempSBObj0[0];
		}
	}

	/**
	 * Counts only EncapsulatedTimeStamp entries; XMLTimeStamp entries are not included, which
	 * matches the indices accepted by getTimestampInfo(int).
	 */
	public final int getTimestampInfoCount() {
		int result = 0;
		
		result = FEncapsulatedTimestamps.getCount();
		return result;
	}

	/**
	 * Uses GenericTimeStamp as the element name; every list starts empty, hash functions stay null
	 * until data is fed, and the expected digest is reset to length 0.
	 */
	public TElXMLGenericTimestamp(short AVersion) {
		super(AVersion, "GenericTimeStamp", false);
		byte[][] TempSBObj0 = { FSrcDigestData };
		
		FID = "";
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps = new TElXMLEncapsulatedPKIDataList();
		FXMLTimestamps = new TElXMLAnyTypeList();
		FIncludes = new TElXMLIncludeList();
		FTSPClients = new TElCustomTSPClientList(false);
		FHashFuncs = null;
		// setLength works on the array through a holder, so the resized value is copied back into
		// the field.
		SBUtils.setLength(TempSBObj0, 0);
		FSrcDigestData = TempSBObj0[0];
		FCryptoProviderManager = null;
	}

	public TElXMLGenericTimestamp(short AVersion, String AName) {
		super(AVersion, AName, false);
		byte[][] TempSBObj0 = { FSrcDigestData };
		
		FID = "";
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps = new TElXMLEncapsulatedPKIDataList();
		FXMLTimestamps = new TElXMLAnyTypeList();
		FIncludes = new TElXMLIncludeList();
		FTSPClients = new TElCustomTSPClientList(false);
		FHashFuncs = null;
		SBUtils.setLength(TempSBObj0, 0);
		FSrcDigestData = TempSBObj0[0];
		FCryptoProviderManager = null;
	}

	public TElXMLGenericTimestamp(short AVersion, String AName, boolean SupportedV141) {
		super(AVersion, AName, SupportedV141);
		byte[][] TempSBObj0 = { FSrcDigestData };
		
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps = new TElXMLEncapsulatedPKIDataList();
		FXMLTimestamps = new TElXMLAnyTypeList();
		FIncludes = new TElXMLIncludeList();
		FTSPClients = new TElCustomTSPClientList(false);
		FHashFuncs = null;
		SBUtils.setLength(TempSBObj0, 0);
		FSrcDigestData = TempSBObj0[0];
		FCryptoProviderManager = null;
	}

	/**
	 * Frees the hash functions before the lists, releases FID, then lets the base class finish,
	 * leaving the list fields null.
	 */
	@Override
	public void Destroy() {
		freeHashFuncs();
		
		Object[] TempSBObj0 = { FTSPClients };
		SBUtils.freeAndNil(TempSBObj0);
		FTSPClients = (TElCustomTSPClientList)TempSBObj0[0];
		Object[] TempSBObj1 = { FEncapsulatedTimestamps };
		SBUtils.freeAndNil(TempSBObj1);
		FEncapsulatedTimestamps = (TElXMLEncapsulatedPKIDataList)TempSBObj1[0];
		Object[] TempSBObj2 = { FXMLTimestamps };
		SBUtils.freeAndNil(TempSBObj2);
		FXMLTimestamps = (TElXMLAnyTypeList)TempSBObj2[0];
		Object[] TempSBObj3 = { FIncludes };
		SBUtils.freeAndNil(TempSBObj3);
		FIncludes = (TElXMLIncludeList)TempSBObj3[0];
		String[] TempSBObj4 = new String[1];
		system.fpc_initialize_array_unicodestring(TempSBObj4, 0);
		TempSBObj4[0] = FID;
		SBUtils.releaseString(TempSBObj4);
		FID = TempSBObj4[0];
		super.Destroy();
	}

	/**
	 * Resets content and also drops the TSP clients and any running hashes, so data already fed
	 * through addTimestampData is lost; loadFromXML calls this first.
	 */
	@Override
	public void clear() {
		super.clear();
		byte[][] TempSBObj0 = { FSrcDigestData };
		
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = 1;
		FEncapsulatedTimestamps.clear();
		FXMLTimestamps.clear();
		FIncludes.clear();
		FTSPClients.clear();
		freeHashFuncs();
		SBUtils.setLength(TempSBObj0, 0);
		FSrcDigestData = TempSBObj0[0];
	}

	/**
	 * True only when the Id is empty and there are no encapsulated timestamps, XML timestamps or
	 * includes; the canonicalization method and the TSP clients do not count.
	 */
	@Override
	public boolean isEmpty() {
		boolean result = false;
		
		if (((FID == null) ? 0 : FID.length()) != 0 || FEncapsulatedTimestamps.getCount() != 0 || FXMLTimestamps.getCount() != 0 || FIncludes.getCount() != 0) {
			result = false;
		}
		else {
			result = true;
		}
		
		return result;
	}

	/**
	 * Replaces the current content with the given element's content. A null element throws 725003.
	 * A local name that differs from FName, compared case-insensitively, or a namespace that
	 * differs from FNamespaceURI, compared exactly, throws 725009.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element) {
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLInclude Include = null;
		TElXMLEncapsulatedPKIData EncapsulatedTimestamp = null;
		TElXMLAnyType XMLTimestamp = null;
		
		clear();
		if (Element != null) {
			if ( !(Element instanceof TElXMLDOMElement) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), SBStrUtils.lowerCase(FName)) != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FNamespaceURI) != 0)) {
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			}
		}
		else {
			throw new EElXMLAdESError(725003, "No XML element available.");
		}
		
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		// A missing child gives the default method 1, the same value clear sets.
		T = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
		if (T == null) {
			FCanonicalizationMethod = 1;
		}
		else {
			FCanonicalizationMethod = SBXMLUtils.uriToCanonicalizationMethod(T.getAttribStrings("Algorithm"));
		}
		
		// Walks direct children only; element nodes (type 1) are matched by their lower-cased
		// local name without checking their namespace, and all other children are skipped.
		Node = ((TElXMLDOMNode)Element).getFirstChild();
		while (Node != null) {
			if (Node.getNodeType() == 1 && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "include") == 0)) {
				Include = new TElXMLInclude(FVersion);
				try {
					Include.loadFromXML((TElXMLDOMElement)Node);
					FIncludes.add(Include);
				}
				catch (Throwable e) {
					Object[] TempSBObj0 = { Include };
					SBUtils.freeAndNil(TempSBObj0);
					Include = (TElXMLInclude)TempSBObj0[0];
					throw e;
				}
			}
			else if (Node.getNodeType() == 1 && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "encapsulatedtimestamp") == 0)) {
				EncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
				try {
					EncapsulatedTimestamp.loadFromXML((TElXMLDOMElement)Node);
					FEncapsulatedTimestamps.add(EncapsulatedTimestamp);
				}
				catch (Throwable e) {
					Object[] TempSBObj1 = { EncapsulatedTimestamp };
					SBUtils.freeAndNil(TempSBObj1);
					EncapsulatedTimestamp = (TElXMLEncapsulatedPKIData)TempSBObj1[0];
					throw e;
				}
			}
			else if (Node.getNodeType() == 1 && (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "xmltimestamp") == 0)) {
				XMLTimestamp = new TElXMLAnyType(FVersion, "XMLTimeStamp");
				try {
					XMLTimestamp.loadFromXML((TElXMLDOMElement)Node);
					FXMLTimestamps.add(XMLTimestamp);
				}
				catch (Throwable e) {
					Object[] TempSBObj2 = { XMLTimestamp };
					SBUtils.freeAndNil(TempSBObj2);
					XMLTimestamp = (TElXMLAnyType)TempSBObj2[0];
					throw e;
				}
			}
			
			Node = Node.getNextSibling();
		}
	}

	/**
	 * Builds a new element named FName in FNamespaceURI and records it as FXMLElement. Children
	 * are emitted in a fixed order: Include elements, then CanonicalizationMethod, then
	 * EncapsulatedTimeStamp, then XMLTimeStamp. With a Formatter, children are added through it
	 * instead of being appended directly. A null Document throws 725002.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		int i = 0;
		
		if (Document != null) {
			result = Document.createElementNS(FNamespaceURI, FName);
			FXMLElement = result;
			if (((FID == null) ? 0 : FID.length()) > 0) {
				result.setAttribStrings("Id", FID);
			}
			
			for (i = 0; i <= FIncludes.getCount() - 1; i++) {
				if (Formatter == null) {
					T = FIncludes.getInclude(i).saveToXML(Document);
					result.appendChild(T);
				}
				else {
					Formatter.appendElement(result, FIncludes.getInclude(i), Document);
				}
			}
			
			// Written even when the method is the default, so the output always names the
			// canonicalization algorithm.
			T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
			T.setAttribStrings("Algorithm", SBXMLUtils.canonicalizationMethodToURI(FCanonicalizationMethod));
			if (Formatter == null) {
				result.appendChild(T);
			}
			else {
				Formatter.appendElement(result, T);
			}
			
			for (i = 0; i <= FEncapsulatedTimestamps.getCount() - 1; i++) {
				// Empty entries are left out, and each written entry's name is set to
				// EncapsulatedTimeStamp first, whatever name it was created or loaded with.
				if (!FEncapsulatedTimestamps.getPKIData(i).isEmpty()) {
					((TElXMLAdESElement)FEncapsulatedTimestamps.getPKIData(i)).FName = "EncapsulatedTimeStamp";
					if (Formatter == null) {
						T = FEncapsulatedTimestamps.getPKIData(i).saveToXML(Document);
						result.appendChild(T);
					}
					else {
						Formatter.appendElement(result, FEncapsulatedTimestamps.getPKIData(i), Document);
					}
				}
			}
			
			for (i = 0; i <= FXMLTimestamps.getCount() - 1; i++) {
				// Same rule for XML timestamps: empty ones are skipped and the rest are renamed
				// XMLTimeStamp before writing.
				if (!FXMLTimestamps.getItem(i).isEmpty()) {
					((TElXMLAdESElement)FXMLTimestamps.getItem(i)).FName = "XMLTimeStamp";
					if (Formatter == null) {
						T = FXMLTimestamps.getItem(i).saveToXML(Document);
						result.appendChild(T);
					}
					else {
						Formatter.appendElement(result, FXMLTimestamps.getItem(i), Document);
					}
				}
			}
			
			return result;
		}
		else {
			throw new EElXMLAdESError(725002, "No XML document available.");
		}
	}

	/**
	 * Parses only the first encapsulated timestamp and returns null, rather than throwing, when
	 * there are none.
	 */
	@Override
	public TElClientTSPInfo getTimestampInfo() {
		TElClientTSPInfo result = null;
		
		result = null;
		if (FEncapsulatedTimestamps.getCount() != 0) {
			result = SBXMLAdES.parseTimestampInfo(FEncapsulatedTimestamps.getPKIData(0).getData());
		}
		
		return result;
	}

	/**
	 * Index must lie in 0..count-1 of the encapsulated timestamps; otherwise error 724995 is
	 * thrown with the index.
	 */
	public final TElClientTSPInfo getTimestampInfo(int Index) {
		TElClientTSPInfo result = null;
		
		if (Index >= 0 && FEncapsulatedTimestamps.getCount() > Index) {
			result = SBXMLAdES.parseTimestampInfo(FEncapsulatedTimestamps.getPKIData(Index).getData());
		}
		else {
			throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
		}
		
		return result;
	}

	/**
	 * Feeds raw bytes into every running hash. The hash set is built from the TSP clients on the
	 * first feed, so clients must be added before that feed; after startTimestampCheck it is the
	 * single check hash. Null or empty data is ignored but still triggers the build.
	 */
	public final void addTimestampData(byte[] Data) {
		int i = 0, TempVar0 = 0;
		
		if (FHashFuncs == null) {
			createHashFuncs();
		}
		
		if ((Data != null ? Data.length : 0) > 0) {
			for (i = 0; i <= FHashFuncs.getCount() - 1; i++) {
				TempVar0 = (Data != null ? Data.length : 0);
				((TElHashFunction)FHashFuncs.getItem(i)).update(Data, 0, TempVar0);
			}
		}
	}

	/**
	 * Canonicalizes the node with the current method, encodes the text as UTF-8 and feeds it to
	 * every running hash. A null node throws 725004 before any hash is built. The temporary string
	 * and bytes are released in finally even if hashing fails.
	 */
	public final void addTimestampData(TElXMLDOMNode Node) {
		String s = "";
		byte[] Data = new byte[0];
		int i = 0, TempVar0 = 0;
		
		if (Node != null) {
			if (FHashFuncs == null) {
				createHashFuncs();
			}
		}
		else {
			throw new EElXMLAdESError(725004, "No XML node available.");
		}
		
		try {
			s = Node.getOuterXMLCanonical(FCanonicalizationMethod);
			Data = SBStrUtils.strToUTF8(s);
			if ((Data != null ? Data.length : 0) > 0) {
				for (i = 0; i <= FHashFuncs.getCount() - 1; i++) {
					TempVar0 = (Data != null ? Data.length : 0);
					((TElHashFunction)FHashFuncs.getItem(i)).update(Data, 0, TempVar0);
				}
			}
			
		}
		finally {
			byte[][] TempSBObj0 = { Data };
			SBUtils.releaseArray(TempSBObj0);
			Data = TempSBObj0[0];
			String[] TempSBObj1 = { s };
			SBUtils.releaseString(TempSBObj1);
			s = TempSBObj1[0];
		}
	}

	/**
	 * Lets the reference push its data into each running hash using the current canonicalization
	 * method; a null reference adds nothing, but the hash functions are still built.
	 */
	public final void addTimestampData(TElXMLReference Ref) {
		int i = 0;
		
		if (FHashFuncs == null) {
			createHashFuncs();
		}
		
		if (Ref != null) {
			for (i = 0; i <= FHashFuncs.getCount() - 1; i++) {
				Ref.processData((TElHashFunction)FHashFuncs.getItem(i), getCanonicalizationMethod());
			}
		}
	}

	/**
	 * First half of a two-step check: drops any running hashes, reads the message imprint from
	 * Info into FSrcDigestData along with its algorithm, and, when the algorithm is nonzero,
	 * creates one hash of that algorithm. Data must then be fed with addTimestampData before
	 * finishTimestampCheck. With null Info or algorithm 0, FHashFuncs stays null.
	 */
	public final void startTimestampCheck(TElClientTSPInfo Info) {
		int HashAlgorithm = 0;
		int TempVar0 = 0;
		int TempVar1 = 0;
		byte[][] TempSBObj0 = { FSrcDigestData };
		
		freeHashFuncs();
		if (Info != null) {
			// The imprint digest comes back through the holder array and the algorithm through the
			// return value.
			TempVar1 = SBXMLAdES.parseTimestampMessageImprint(Info, TempSBObj0);
			FSrcDigestData = TempSBObj0[0];
			TempVar0 = TempVar1;
			HashAlgorithm = TempVar0;
			if (HashAlgorithm != 0) {
				FHashFuncs = new ArrayList();
				FHashFuncs.add(new TElHashFunction(HashAlgorithm, (TElCPParameters)null, FCryptoProviderManager, (TElCustomCryptoProvider)null));
			}
		}
	}

	/**
	 * Finishes only the first running hash and compares it with FSrcDigestData, first by length
	 * and then by content: a 32-byte digest against a 20-byte imprint fails on length alone. The
	 * hashes are freed afterward, so a second call without a new start returns false, as does a
	 * call with no hash in progress.
	 */
	public final boolean finishTimestampCheck() {
		byte[] Digest = new byte[0];
		boolean result = false;
		int TempVar0 = 0;
		int TempVar1 = 0;
		
		result = false;
		if (FHashFuncs != null && FHashFuncs.getCount() > 0) {
			Digest = ((TElHashFunction)FHashFuncs.getItem(0)).finish();
			TempVar1 = (FSrcDigestData != null ? FSrcDigestData.length : 0);
			TempVar0 = TempVar1;
			if ((Digest != null ? Digest.length : 0) != TempVar0 || !SBUtils.compareContent(FSrcDigestData, Digest)) {
				result = false;
			}
			else {
				result = true;
			}
			
			byte[][] TempSBObj0 = { Digest };
			SBUtils.releaseArray(TempSBObj0);
			Digest = TempSBObj0[0];
			freeHashFuncs();
		}
		
		return result;
	}

	/**
	 * Uses the hash algorithm of the message imprint in the Info object.
	 */
	@Override
	public boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		// Verifies independently of FHashFuncs. It builds one hash with the imprint's algorithm
		// and the given Manager and Prov, pushes every include through it with the current
		// canonicalization method, and compares the result with the imprint digest. Returns false
		// for null Info or algorithm 0. Data fed through addTimestampData is not used here.
		byte[] SrcDigest = new byte[0];
		byte[] Digest = new byte[0];
		boolean result = false;
		TElHashFunction HashFunc = null;
		int HashAlgorithm = 0;
		int i = 0;
		int TempVar0 = 0;
		int TempVar1 = 0;
		
		result = false;
		if (Info != null) {
			byte[][] TempSBObj0 = { SrcDigest };
			TempVar1 = SBXMLAdES.parseTimestampMessageImprint(Info, TempSBObj0);
			SrcDigest = TempSBObj0[0];
			TempVar0 = TempVar1;
			HashAlgorithm = TempVar0;
			if (HashAlgorithm != 0) {
				HashFunc = new TElHashFunction(HashAlgorithm, (TElCPParameters)null, Manager, Prov);
			}
			else {
				return result;
			}
			
			try {
				for (i = 0; i <= FIncludes.getCount() - 1; i++) {
					FIncludes.getInclude(i).processIncludeData(FCanonicalizationMethod, HashFunc);
				}
				
				Digest = HashFunc.finish();
				TempVar1 = (Digest != null ? Digest.length : 0);
				TempVar0 = TempVar1;
				if ((SrcDigest != null ? SrcDigest.length : 0) != TempVar0 || !SBUtils.compareContent(SrcDigest, Digest)) {
					result = false;
				}
				else {
					result = true;
				}
				
			}
			finally {
				Object[] TempSBObj1 = { HashFunc };
				SBUtils.freeAndNil(TempSBObj1);
				HashFunc = (TElHashFunction)TempSBObj1[0];
				byte[][] TempSBObj2 = { SrcDigest };
				SBUtils.releaseArray(TempSBObj2);
				SrcDigest = TempSBObj2[0];
				byte[][] TempSBObj3 = { Digest };
				SBUtils.releaseArray(TempSBObj3);
				Digest = TempSBObj3[0];
			}
		}
		
		return result;
	}

	/**
	 * This method uses the hash algorithms of the TSPClients also for
	 * computing Digests of the Timestamp Includes.
	 */
	public final int timestamp() {
		// Requires at least one TSP client (726283) and either data already fed or some includes
		// (724993). Each client gets the digest from the hash that matches its algorithm, and
		// clients are asked in list order; each success appends an EncapsulatedTimeStamp. The
		// first nonzero client result is returned at once, and timestamps from earlier clients
		// stay stored. Running hashes are freed on every exit, so data must be fed again before
		// another call.
		TElTSPReply TSPReply = new TElTSPReply();
		byte[] Buf = new byte[0];
		byte[][] hashesInit = new byte[0][];
		system.fpc_initialize_array_dynarr(hashesInit, 0);
		byte[][] Hashes = hashesInit;
		int result = 0;
		TElXMLEncapsulatedPKIData EncapsulatedTimestamp = null;
		int i = 0;
		int j = 0;
		int TempVar0 = 0;
		int TempVar1 = 0;
		
		result = 0;
		if (FTSPClients.getCount() == 0) {
			throw new EElXMLAdESError(726283, "No TSP Client available.");
		}
		
		if (FHashFuncs == null && FIncludes.getCount() == 0) {
			throw new EElXMLAdESError(724993, "Internal error: No data to hash specified.");
		}
		
		try {
			// When nothing was fed, hashes are built and the includes hashed here; when data was
			// fed, the includes are not added to it.
			if (FHashFuncs == null) {
				createHashFuncs();
				for (i = 0; i <= FIncludes.getCount() - 1; i++) {
					for (j = 0; j <= FHashFuncs.getCount() - 1; j++) {
						FIncludes.getInclude(i).processIncludeData(FCanonicalizationMethod, (TElHashFunction)FHashFuncs.getItem(j));
					}
				}
				
			}
			
			byte[][][] TempSBObj0 = { Hashes };
			SBUtils.setLength(TempSBObj0, FTSPClients.getCount());
			Hashes = TempSBObj0[0];
			// Each hash is finished once and its digest shared by every client with that
			// algorithm: for clients using A, B, A, the A digest fills slots 0 and 2 and the B
			// digest fills slot 1.
			for (j = 0; j <= FHashFuncs.getCount() - 1; j++) {
				Buf = ((TElHashFunction)FHashFuncs.getItem(j)).finish();
				for (i = 0; i <= FTSPClients.getCount() - 1; i++) {
					if (FTSPClients.getTSPClient(i).getHashAlgorithm() == ((TElHashFunction)FHashFuncs.getItem(j)).getAlgorithm()) {
						Hashes[i] = Buf;
					}
				}
				
			}
			
			// An empty slot means no hash matches the client's algorithm, for example a client
			// added after the first addTimestampData call; this throws before any client is
			// contacted.
			for (i = 0; i <= FTSPClients.getCount() - 1; i++) {
				TempVar1 = (Hashes[i] != null ? Hashes[i].length : 0);
				TempVar0 = TempVar1;
				if (TempVar0 == 0) {
					throw new EElXMLAdESError(724993, "Internal error: There is no HashFunction corresponds to a TSPClient.");
				}
			}
			
			for (i = 0; i <= FTSPClients.getCount() - 1; i++) {
				// One TSPReply is reused for every client; each reply CMS is stored with encoding
				// 1.
				result = getTSPClients().getTSPClient(i).timestamp(Hashes[i], TSPReply);
				if (result != 0) {
					return result;
				}
				else {
					EncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
					EncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
					EncapsulatedTimestamp.FEncoding = 1;
					FEncapsulatedTimestamps.add(EncapsulatedTimestamp);
				}
				
			}
			
			
		}
		finally {
			freeHashFuncs();
			byte[][][] TempSBObj1 = { Hashes };
			SBUtils.releaseArray(TempSBObj1);
			Hashes = TempSBObj1[0];
			byte[][] TempSBObj2 = { Buf };
			SBUtils.releaseArray(TempSBObj2);
			Buf = TempSBObj2[0];
		}
		
		return result;
	}

	/**
	 * This method takes the Hash algorithm from the given TSP Client.
	 * Can be performed only when no Clients are added to TSPClients.
	 */
	@Override
	public int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov) {
		// Timestamps with a single caller-supplied client. This is allowed only when TSPClients is
		// empty (otherwise 724993) and there are includes. The includes are hashed with the
		// client's algorithm and the given Manager and Prov, ignoring FHashFuncs, and the hash is
		// freed before the client is called. A null client returns 0 and stores nothing; a nonzero
		// client result also stores nothing.
		TElTSPReply TSPReply = new TElTSPReply();
		byte[] Buf = new byte[0];
		int result = 0;
		TElHashFunction HashFunc = null;
		TElXMLEncapsulatedPKIData EncapsulatedTimestamp = null;
		int i = 0;
		
		if (FTSPClients.getCount() <= 0) {
			if (FIncludes.getCount() == 0) {
				throw new EElXMLAdESError(724993, "Internal error: Implicit mechanism should be used.");
			}
			byte[][] TempSBObj0 = { Buf };
			SBUtils.setLength(TempSBObj0, 0);
			Buf = TempSBObj0[0];
		}
		else {
			throw new EElXMLAdESError(724993, "Internal error: Cann't use this method when TSPClients specified.");
		}
		
		result = 0;
		if (TSPClient != null) {
			try {
				HashFunc = new TElHashFunction(TSPClient.getHashAlgorithm(), (TElCPParameters)null, Manager, Prov);
				try {
					for (i = 0; i <= FIncludes.getCount() - 1; i++) {
						FIncludes.getInclude(i).processIncludeData(FCanonicalizationMethod, HashFunc);
					}
					
					Buf = HashFunc.finish();
					
				}
				finally {
					Object[] TempSBObj1 = { HashFunc };
					SBUtils.freeAndNil(TempSBObj1);
					HashFunc = (TElHashFunction)TempSBObj1[0];
				}
				
				result = TSPClient.timestamp(Buf, TSPReply);
				if (result == 0) {
					EncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(FVersion, "EncapsulatedTimeStamp");
					EncapsulatedTimestamp.FData = TSPReply.ReplyCMS;
					EncapsulatedTimestamp.FEncoding = 1;
					FEncapsulatedTimestamps.add(EncapsulatedTimestamp);
				}
				
			}
			finally {
				byte[][] TempSBObj2 = { Buf };
				SBUtils.releaseArray(TempSBObj2);
				Buf = TempSBObj2[0];
			}
		}
		
		return result;
	}

	/**
	 * Returns the live list; clients added to it decide which hashes are built on the next feed or
	 * timestamp call.
	 */
	public TElCustomTSPClientList getTSPClients() {
		TElCustomTSPClientList result = null;
		
		result = FTSPClients;
		return result;
	}

	/**
	 * The crypto provider manager to be used for hashing.
	 */
	public TElCustomCryptoProviderManager getCryptoProviderManager() {
		TElCustomCryptoProviderManager result = null;
		
		result = FCryptoProviderManager;
		return result;
	}

	/**
	 * Takes effect for hash functions built afterward; hashes already running keep the manager
	 * they were built with.
	 */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager value) {
		FCryptoProviderManager = value;
	}

	/**
	 * The Id attribute in the Timestamp XAdES element.
	 */
	public String getID() {
		String result = "";
		
		result = FID;
		return result;
	}

	/**
	 * Stored as given; an empty value means saveToXML writes no Id attribute.
	 */
	public void setID(String value) {
		FID = value;
	}

	/**
	 * The Canonicalization method to be used for processing the timestamped XAdES elements.
	 */
	public short getCanonicalizationMethod() {
		short result = 0;
		
		result = FCanonicalizationMethod;
		return result;
	}

	/**
	 * Affects later serialization and hashing; running hashes keep the data already fed with the
	 * old method.
	 */
	public void setCanonicalizationMethod(short value) {
		FCanonicalizationMethod = value;
	}

	/**
	 * The timestamps packaged into XAdES EncapsulatedTimeStamp elements.
	 */
	public TElXMLEncapsulatedPKIDataList getEncapsulatedTimestamps() {
		TElXMLEncapsulatedPKIDataList result = null;
		
		result = FEncapsulatedTimestamps;
		return result;
	}

	/**
	 * The timestamps packaged into generic XML elements.
	 */
	public TElXMLAnyTypeList getXMLTimestamps() {
		TElXMLAnyTypeList result = null;
		
		result = FXMLTimestamps;
		return result;
	}

	/**
	 * References to the XAdES elements which must be timestamped.
	 */
	public TElXMLIncludeList getIncludes() {
		TElXMLIncludeList result = null;
		
		result = FIncludes;
		return result;
	}

	/**
	 * Leaves every field at its Java default, so the lists are null.
	 */
	public TElXMLGenericTimestamp() {
	}

	/**
	 * Plain factory that calls the three-argument constructor.
	 */
	public static TElXMLGenericTimestamp create__fpcvirtualclassmethod__(Class c, short AVersion, String AName, boolean SupportedV141) {
		TElXMLGenericTimestamp result = null;
		
		result = new TElXMLGenericTimestamp(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * Resolves the method named create__fpcvirtualclassmethod__ through c with the listed
	 * parameter types, then calls it with the three values and returns the created timestamp.
	 */
	public static TElXMLGenericTimestamp create(Class c, short AVersion, String AName, boolean SupportedV141) {
		CreateProcVar pv = new CreateProcVar();
		TElXMLGenericTimestamp result = null;
		
		Class[] cs = new Class[4];
		cs[0] = Class.class;
		cs[1] = short.class;
		cs[2] = String.class;
		cs[3] = boolean.class;
		new CreateProcVar(c, "create__fpcvirtualclassmethod__", cs).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	/**
	 * Typed wrapper around a bound method reference whose invoke passes the three constructor
	 * values and casts the result.
	 */
	private static final class CreateProcVar extends FpcBaseProcVarType {
		public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		public CreateProcVar(TMethod meth) {
			super(meth);
		}
		public CreateProcVar() {}

		public final TElXMLGenericTimestamp invoke(short AVersion, String AName, boolean SupportedV141) {
			TElXMLGenericTimestamp result = null;
			
			result = (TElXMLGenericTimestamp)invokeObjectFunc(new Object[]{ AVersion, AName, SupportedV141 });
			return result;
		}
	}

}
