/*
 * Builds a tree node from a DAV: supported-privilege element. It records the abstract flag, the
 * description with its xml:lang, and the privilege's namespace, local name and strToPrivilege
 * value. Nested supported-privilege children are loaded recursively into FList, which this object
 * owns. Destroy frees each child first, and each child frees its own subtree, before the list and
 * strings are released.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLNamespaceMap;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.system;

public class TElWebDAVSupportedPrivilege extends TSBBaseObject
{
	/**
	 * Holds the nested supported-privilege objects, exposed through getAggregatedPrivilege and
	 * getAggregatedPrivilegeCount.
	 */
	ArrayList FList = new ArrayList();
	String FNS = SBStrUtils.EmptyString;
	String FName = SBStrUtils.EmptyString;
	String FDescription = SBStrUtils.EmptyString;
	String FDescLang = SBStrUtils.EmptyString;
	boolean FAbstract = false;
	int FValue = 0;
	public final TElWebDAVSupportedPrivilege getAggregatedPrivilege(int Index)
	{
		TElWebDAVSupportedPrivilege result = null;
		result = (TElWebDAVSupportedPrivilege) FList.getItem(Index);
		return result;
	}

	public final int getAggregatedPrivilegeCount()
	{
		int result = 0;
		result = FList.getCount();
		return result;
	}

	/**
	 * On an empty list last is -1 and the freeing loop is skipped.
	 */
	public void Destroy()
	{
		int index = 0;
		int last = FList.getCount() - 1;
		index = 0;
		if (last >= index)
		{
			index--;
			do
			{
				index++;
				((TElWebDAVSupportedPrivilege) FList.getItem(index)).Free();
			} while (!(last == index));
		}
		Object[] listHolder = new Object[1];
		listHolder[0] = FList;
		SBUtils.freeAndNil(listHolder);
		FList = (ArrayList) listHolder[0];
		String[] nsArr = new String[1];
		system.fpc_initialize_array_unicodestring(nsArr, 0);
		String[] nsAlias = nsArr;
		nsAlias[0] = FNS;
		SBUtils.releaseString(nsAlias);
		FNS = nsAlias[0];
		String[] nameArr = new String[1];
		system.fpc_initialize_array_unicodestring(nameArr, 0);
		String[] nameAlias = nameArr;
		nameAlias[0] = FName;
		SBUtils.releaseString(nameAlias);
		FName = nameAlias[0];
		String[] descriptionArr = new String[1];
		system.fpc_initialize_array_unicodestring(descriptionArr, 0);
		String[] descriptionAlias = descriptionArr;
		descriptionAlias[0] = FDescription;
		SBUtils.releaseString(descriptionAlias);
		FDescription = descriptionAlias[0];
		String[] descLangArr = new String[1];
		system.fpc_initialize_array_unicodestring(descLangArr, 0);
		String[] descLangAlias = descLangArr;
		descLangAlias[0] = FDescLang;
		SBUtils.releaseString(descLangAlias);
		FDescLang = descLangAlias[0];
		super.Destroy();
	}

	/**
	 * Fields are set in order as the checks pass, so a throw midway leaves earlier fields updated.
	 * FList is not cleared first, so loading twice appends children.
	 */
	public final void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement Elem = null;
		TElXMLNamespaceMap NSMap = null;
		TElXMLNodeSet Nodes = null;
		TElWebDAVSupportedPrivilege Priv = null;
		int i = 0;
		// Both conditions are needed: namespace DAV: and local name supported-privilege.
		if (!SBStrUtils.stringEquals(((TElXMLDOMNode) Element).getNamespaceURI(), "DAV:") || !SBStrUtils.stringEquals(((TElXMLDOMNode) Element).getLocalName(), "supported-privilege"))
		{
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		TElWebDAVSupportedPrivilege self = this;
		if (SBXMLUtils.findElementByName(Element, "abstract", "DAV:") == null)
		{
			self.FAbstract = false;
		}
		else
		{
			self.FAbstract = true;
		}
		Elem = SBXMLUtils.findElementByName(Element, "description", "DAV:");
		if (Elem != null)
		{
			FDescription = Elem.getTextContent();
			// The language is read from the attribute in the XML namespace, i.e. xml:lang.
			FDescLang = Elem.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
		}
		else
		{
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		Elem = SBXMLUtils.findElementByName(Element, "privilege", "DAV:");
		if (Elem != null)
		{
			Elem = SBWebDAVCommon.singleChildElement(Elem);
		}
		else
		{
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		// A null result from singleChildElement is treated as invalid structure.
		if (Elem != null)
		{
			FNS = ((TElXMLDOMNode) Elem).getNamespaceURI();
			FName = ((TElXMLDOMNode) Elem).getLocalName();
			// FValue is derived from the local name alone; FNS is stored but not used to compute
			// it.
			FValue = SBWebDAVCommon.strToPrivilege(FName);
		}
		else
		{
			throw new EElWebDAVError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
		}
		NSMap = new TElXMLNamespaceMap();
		try
		{
			NSMap.addNamespace("D", "DAV:");
			// The relative XPath with prefix D bound to DAV: selects the direct
			// supported-privilege children in that namespace.
			Nodes = ((TElXMLDOMNode) Element).selectNodes("D:supported-privilege", NSMap);
			int last = Nodes.getCount() - 1;
			i = 0;
			if (last >= i)
			{
				i--;
				do
				{
					i++;
					Priv = new TElWebDAVSupportedPrivilege();
					try
					{
						// On failure the half-loaded child is freed and the exception propagates,
						// while children added before it stay in FList.
						Priv.loadFromXML((TElXMLDOMElement) Nodes.getNode(i));
					}
					catch (Throwable e)
					{
						Object[] privHolder = new Object[1];
						privHolder[0] = Priv;
						SBUtils.freeAndNil(privHolder);
						Priv = (TElWebDAVSupportedPrivilege) privHolder[0];
						throw e;
					}
					// A child is added only after it has loaded fully.
					FList.add(Priv);
				} while (!(last == i));
			}
			int unusedIndex = 0;
		}
		finally
		{
			Object[] nodesHolder = new Object[1];
			nodesHolder[0] = Nodes;
			SBUtils.freeAndNil(nodesHolder);
			Nodes = (TElXMLNodeSet) nodesHolder[0];
			Object[] nsMapHolder = new Object[1];
			nsMapHolder[0] = NSMap;
			SBUtils.freeAndNil(nsMapHolder);
			NSMap = (TElXMLNamespaceMap) nsMapHolder[0];
		}
	}

	public String getNS()
	{
		String result = "";
		result = FNS;
		return result;
	}

	public void setNS(String value)
	{
		FNS = value;
	}

	public String getName()
	{
		String result = "";
		result = FName;
		return result;
	}

	public void setName(String value)
	{
		FName = value;
	}

	public String getDescription()
	{
		String result = "";
		result = FDescription;
		return result;
	}

	public void setDescription(String value)
	{
		FDescription = value;
	}

	public String getDescLang()
	{
		String result = "";
		result = FDescLang;
		return result;
	}

	public void setDescLang(String value)
	{
		FDescLang = value;
	}

	public boolean get_Abstract()
	{
		boolean result = false;
		result = FAbstract;
		return result;
	}

	public void set_Abstract(boolean value)
	{
		FAbstract = value;
	}

	public int getValue()
	{
		int result = 0;
		result = FValue;
		return result;
	}

	public void setValue(int value)
	{
		FValue = value;
	}

}
