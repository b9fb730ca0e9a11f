/*
 * Models a time-stamp whose covered data is listed by HashDataInfo children and whose token is
 * kept as encapsulated data. loadFromXML and saveToXML map the HashDataInfo list and the
 * EncapsulatedTimeStamp child to and from XML. digest feeds the data of each HashDataInfo into one
 * running hash, in list order. Both timestamp, which requests a token, and checkTimestamp, which
 * compares a token's message imprint, rely on that digest, so the list must be filled in the right
 * order before either is called.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElClientTSPInfo;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElCustomTSPClient;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * A XAdES 1.1.1 time-stamp (XAdESTimeStampType): the HashDataInfo elements of the data it covers
 * and the encapsulated time-stamp token.
 */
public class TElXMLTimestamp extends TElXMLCustomTimestamp
{
	protected TElXMLHashDataInfoList FHashDataInfos = new TElXMLHashDataInfoList();
	protected TElXMLEncapsulatedPKIData FEncapsulatedTimestamp;

	public TElXMLTimestamp(short AVersion, String AName)
	{
		super(AVersion, AName);
		FEncapsulatedTimestamp = new TElXMLEncapsulatedPKIData(AVersion, "EncapsulatedTimeStamp");
	}

	@Override
	public void Destroy()
	{
		FHashDataInfos.Free();
		FEncapsulatedTimestamp.Free();
		super.Destroy();
	}

	@Override
	public void clear()
	{
		super.clear();
		FHashDataInfos.clear();
		FEncapsulatedTimestamp.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// An object with no HashDataInfo and no token data counts as empty.
		return FHashDataInfos.getCount() == 0 && FEncapsulatedTimestamp.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		SBXMLAdES.checkElement(this, Element);
		FXMLElement = Element;
		// HashDataInfo children are matched by local name only, ignoring case and namespace, while
		// EncapsulatedTimeStamp is looked up in this element's own namespace.
		for (TElXMLDOMNode Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			if (Node instanceof TElXMLDOMElement && "HashDataInfo".equalsIgnoreCase(Node.getLocalName()))
			{
				TElXMLHashDataInfo Info = new TElXMLHashDataInfo(FVersion);
				// The info is added before it loads, so it stays in the list even if its load
				// throws.
				FHashDataInfos.add(Info);
				Info.loadFromXML((TElXMLDOMElement) Node);
			}
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "EncapsulatedTimeStamp", FNamespaceURI);
		if (T != null)
			FEncapsulatedTimestamp.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		// Every HashDataInfo is written, in list order, before the token; the token is written
		// only when it holds data.
		for (int i = 0; i < FHashDataInfos.getCount(); i++)
			if (Formatter == null)
				result.appendChild(FHashDataInfos.getHashDataInfo(i).saveToXML(Document));
			else
				Formatter.appendElement(result, FHashDataInfos.getHashDataInfo(i), Document);
		if (!FEncapsulatedTimestamp.isEmpty())
			if (Formatter == null)
				result.appendChild(FEncapsulatedTimestamp.saveToXML(Document));
			else
				Formatter.appendElement(result, FEncapsulatedTimestamp, Document);
		return result;
	}

	@Override
	public TElClientTSPInfo getTimestampInfo()
	{
		return SBXMLAdES.parseTimestampInfo(FEncapsulatedTimestamp.getData());
	}

	/**
	 * The digest of the covered data, in the order of the HashDataInfo elements.
	 */
	protected final byte[] digest(int HashAlgorithm, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		TElHashFunction HashFunc = new TElHashFunction(HashAlgorithm, (TElCPParameters) null, Manager, Prov);
		try
		{
			// All infos feed the same hash object, so the result is a single digest over their
			// data in list order, and reordering the list changes it.
			for (int i = 0; i < FHashDataInfos.getCount(); i++)
				FHashDataInfos.getHashDataInfo(i).processData((short) 1, HashFunc);
			return HashFunc.finish();
		}
		finally
		{
			// A new hash object is made on each call and freed here, so repeated calls do not
			// share hash state.
			HashFunc.Free();
		}
	}

	@Override
	public boolean checkTimestamp(TElClientTSPInfo Info, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		if (Info == null)
			return false;
		// A one-slot array used as an out parameter that receives the imprint digest from the
		// parser.
		byte[][] SrcDigest = new byte[1][];
		int HashAlgorithm = SBXMLAdES.parseTimestampMessageImprint(Info, SrcDigest);
		// A return of 0 is treated as no usable algorithm, and the check fails without hashing
		// anything.
		if (HashAlgorithm == 0)
			return false;
		// The covered data is rehashed with the algorithm taken from the token and compared with
		// the imprint.
		return SBUtils.compareMem(SrcDigest[0], digest(HashAlgorithm, Manager, Prov));
	}

	/**
	 * Asks TSPClient for a token over the covered data; returns the client's result (0 when the
	 * token was taken in). A null client does nothing and gives 0.
	 */
	@Override
	public int timestamp(TElCustomTSPClient TSPClient, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		// The old token is dropped first, so a null client or a failed request leaves the
		// time-stamp with no token.
		FEncapsulatedTimestamp.clear();
		if (TSPClient == null)
			return 0;
		TElTSPReply Reply = new TElTSPReply();
		// The digest is computed with the client's hash algorithm, which is what the token's
		// imprint will name when checkTimestamp later recomputes it.
		int result = TSPClient.timestamp(digest(TSPClient.getHashAlgorithm(), Manager, Prov), Reply);
		// Only a zero result stores the CMS reply; any other value is passed back to the caller
		// unchanged.
		if (result == 0)
			FEncapsulatedTimestamp.FData = Reply.ReplyCMS;
		return result;
	}

	public TElXMLHashDataInfoList getHashDataInfos()
	{
		return FHashDataInfos;
	}
}
