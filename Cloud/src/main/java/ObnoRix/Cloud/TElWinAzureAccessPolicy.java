package ObnoRix.Cloud;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.ArrayList;
import java.util.Date;

/**
 * The stored access policies (signed identifiers) of an Azure container. The storage fills it
 * from the container's ACL and sends it back when the ACL is set; a shared access signature can
 * name one of the policies by its ID.
 */
public class TElWinAzureAccessPolicy extends TSBBaseObject
{
	protected ArrayList<TElWinAzureSingleAccessPolicy> FPolicies = new ArrayList<TElWinAzureSingleAccessPolicy>();

	public void Destroy()
	{
		clear();
		super.Destroy();
	}

	public final void clear()
	{
		for (TElWinAzureSingleAccessPolicy Policy : FPolicies)
			Policy.Free();
		FPolicies.clear();
	}

	/**
	 * Adds an empty policy and returns its index.
	 */
	public final int add()
	{
		FPolicies.add(new TElWinAzureSingleAccessPolicy());
		return FPolicies.size() - 1;
	}

	public final int getCount()
	{
		return FPolicies.size();
	}

	public final TElWinAzureSingleAccessPolicy getPolicies(int Index)
	{
		return FPolicies.get(Index);
	}

	/**
	 * Reads a SignedIdentifiers element; any other root is an unexpected message.
	 */
	protected final void loadFromXml(TElXMLDOMElement Elem)
	{
		if (SBUtils.compareStr(Elem.getLocalName(), "SignedIdentifiers") != 0)
			throw new EElWinAzureDataStorageError(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
		clear();
		TElXMLDOMNodeList Nodes = Elem.getChildNodes();
		for (int I = 0; (Nodes != null) && (I < Nodes.getLength()); I++)
		{
			TElXMLDOMNode Node = Nodes.getItem(I);
			if (Node instanceof TElXMLDOMElement)
				getPolicies(add()).loadFromXml((TElXMLDOMElement)Node);
		}
	}

	/**
	 * The SignedIdentifiers document the Set Container ACL request carries. Policies without an ID
	 * get a random one first; unset times (OA date 0) and empty permissions are left out.
	 */
	protected final String saveToXml()
	{
		StringBuilder S = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><SignedIdentifiers>");
		Date Unset = SBUtils.dateTimeFromOADate(0.0);
		for (TElWinAzureSingleAccessPolicy Policy : FPolicies)
		{
			Policy.prepareID();
			S.append("<SignedIdentifier><Id>").append(escape(Policy.getID())).append("</Id><AccessPolicy>");
			if ((Policy.getStartTime() != null) && !Policy.getStartTime().equals(Unset))
				S.append("<Start>").append(SBUtils.dateTimeToISO8601Time(Policy.getStartTime(), false)).append("</Start>");
			if ((Policy.getExpiryTime() != null) && !Policy.getExpiryTime().equals(Unset))
				S.append("<Expiry>").append(SBUtils.dateTimeToISO8601Time(Policy.getExpiryTime(), false)).append("</Expiry>");
			if ((Policy.getPermissions() != null) && (Policy.getPermissions().length() > 0))
				S.append("<Permission>").append(escape(Policy.getPermissions())).append("</Permission>");
			S.append("</AccessPolicy></SignedIdentifier>");
		}
		return S.append("</SignedIdentifiers>").toString();
	}

	private static String escape(String S)
	{
		return S.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
