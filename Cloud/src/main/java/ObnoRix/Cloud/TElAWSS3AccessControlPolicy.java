/*
 * Models an S3 access control policy as an owner ID, an owner display name and a list of grant
 * objects, and converts it to and from XML text. saveToXML builds the document by string
 * concatenation and leaves each grant's markup to the grant itself. Both loadFromXML overloads end
 * in the stream version, which parses a DOM, checks the root element, calls reset and then
 * rebuilds the owner fields and the grant list. Grants are freed when they are removed or cleared.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.freepascal.rtl.system;

public class TElAWSS3AccessControlPolicy extends TSBBaseObject
{
	/**
	 * Holds grants created by addGrant; removeGrant and clearGrants call Free on them, so a grant
	 * fetched with getGrant is unusable after it is removed or cleared.
	 */
	protected ArrayList FGrants = new ArrayList() /* of TElAWSS3AccessControlGrant */;
	/**
	 * Stays null until set or until reset runs; saveToXML treats null the same as an empty string.
	 */
	protected String FOwnerID;
	protected String FOwnerDisplayName;
	
	public final TElAWSS3AccessControlGrant getGrant(int Index)
	{
		TElAWSS3AccessControlGrant result = null;
		result = (TElAWSS3AccessControlGrant) FGrants.getItem(Index);
		return result;
	}
	
	public final int getGrantCount()
	{
		int unused = 0;
		int result = FGrants.getCount();
		return result;
	}
	
	/**
	 * Appends a new empty grant and returns its index, which the caller passes to getGrant to fill
	 * it in, as loadFromXML does.
	 */
	public final int addGrant()
	{
		int unused = 0;
		int result = FGrants.add(new TElAWSS3AccessControlGrant());
		return result;
	}
	
	/**
	 * Frees the grant before dropping it from the list; later grants shift down one index.
	 */
	public final void removeGrant(int Index)
	{
		((TElAWSS3AccessControlGrant) FGrants.getItem(Index)).Free();
		FGrants.removeAt(Index);
	}
	
	public final void clearGrants()
	{
		int index = 0;
		// Starting index one below zero lets the pre-increment visit 0 through last; with no
		// grants last is -1 and the loop is skipped, the same pattern used by the other loops
		// here.
		int last = FGrants.getCount() - 1;
		index = 0;
		if (last >= index)
		{
			--index;
			do
			{
				++index;
				((TElAWSS3AccessControlGrant) FGrants.getItem(index)).Free();
			} while (last > index);
		}
		((java.util.ArrayList) FGrants).clear();
	}
	
	public final String saveToXML()
	{
		String result = "";
		int index = 0;
		result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AccessControlPolicy xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">";
		// Owner is written only when the ID or display name is non-empty, and each child only when
		// its own value is non-empty; an ID of "abc" with an empty display name gives
		// <Owner><ID>abc</ID></Owner>.
		int ownerIdLength = (FOwnerID == null ? 0 : FOwnerID.length());
		if (ownerIdLength > 0 || (FOwnerDisplayName == null ? 0 : FOwnerDisplayName.length()) > 0)
		{
			String [] buf = new String [1];
			system.fpc_initialize_array_unicodestring(buf, 0);
			String [] bufAlias = buf;
			bufAlias[0] = result;
			system.fpc_unicodestr_concat(bufAlias, result, "<Owner>");
			result = bufAlias[0];
			if (ownerIdLength > 0)
			{
				String [] buf2 = new String [1];
				system.fpc_initialize_array_unicodestring(buf2, 0);
				String [] buf2Alias = buf2;
				buf2Alias[0] = result;
				String [] parts = new String [4];
				system.fpc_initialize_array_unicodestring(parts, 0);
				String [] partsAlias = parts;
				String [] partsRef = partsAlias;
				partsRef[0] = result;
				partsRef[1] = "<ID>";
				partsRef[2] = FOwnerID;
				partsRef[3] = "</ID>";
				system.fpc_unicodestr_concat_multi(buf2Alias, partsAlias);
				result = buf2Alias[0];
			}
			if ((FOwnerDisplayName == null ? 0 : FOwnerDisplayName.length()) > 0)
			{
				String [] buf2 = new String [1];
				system.fpc_initialize_array_unicodestring(buf2, 0);
				String [] buf2Alias = buf2;
				buf2Alias[0] = result;
				String [] parts = new String [4];
				system.fpc_initialize_array_unicodestring(parts, 0);
				String [] partsAlias = parts;
				String [] partsRef = partsAlias;
				partsRef[0] = result;
				partsRef[1] = "<DisplayName>";
				partsRef[2] = FOwnerDisplayName;
				partsRef[3] = "</DisplayName>";
				system.fpc_unicodestr_concat_multi(buf2Alias, partsAlias);
				result = buf2Alias[0];
			}
			String [] buf2 = new String [1];
			system.fpc_initialize_array_unicodestring(buf2, 0);
			String [] buf2Alias = buf2;
			buf2Alias[0] = result;
			system.fpc_unicodestr_concat(buf2Alias, result, "</Owner>");
			result = buf2Alias[0];
		}
		String [] buf = new String [1];
		system.fpc_initialize_array_unicodestring(buf, 0);
		String [] bufAlias = buf;
		bufAlias[0] = result;
		// AccessControlList is always written, so a policy with no grants still yields an empty
		// list element.
		system.fpc_unicodestr_concat(bufAlias, result, "<AccessControlList>");
		result = bufAlias[0];
		int lastGrant = FGrants.getCount() - 1;
		index = 0;
		if (lastGrant >= index)
		{
			--index;
			do
			{
				++index;
				String [] buf2 = new String [1];
				system.fpc_initialize_array_unicodestring(buf2, 0);
				String [] buf2Alias = buf2;
				buf2Alias[0] = result;
				// Each grant supplies its own markup, appended in list order.
				system.fpc_unicodestr_concat(buf2Alias, result, ((TElAWSS3AccessControlGrant) FGrants.getItem(index)).saveToXML());
				result = buf2Alias[0];
			} while (lastGrant > index);
		}
		String [] buf2 = new String [1];
		system.fpc_initialize_array_unicodestring(buf2, 0);
		String [] buf2Alias = buf2;
		buf2Alias[0] = result;
		system.fpc_unicodestr_concat(buf2Alias, result, "</AccessControlList></AccessControlPolicy>");
		result = buf2Alias[0];
		return result;
	}
	
	public final void loadFromXML(String Xml)
	{
		byte [] buf = new byte [0];
		TElMemoryStream Stream = null;
		Stream = new TElMemoryStream();
		try
		{
			// Encodes as UTF-8 to match the encoding the stream parser is told to use.
			buf = SBStrUtils.strToUTF8(Xml);
			Stream.write(buf, 0, buf != null ? buf.length : 0);
			// Rewinds to the start, since writing left the position at the end and the parser
			// would otherwise read nothing.
			Stream.setPosition(0L);
			loadFromXML(Stream);
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = Stream;
			// The stream is freed even when parsing throws.
			SBUtils.freeAndNil(os);
			Stream = (TElMemoryStream)os[0];
		}
	}
	
	public final void loadFromXML(TElStream XmlStream)
	{
		TElXMLDOMDocument Doc = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode SubNode = null;
		TElXMLDOMNodeList NodeList = null;
		int index = 0;
		int grantIndex = 0;
		Doc = new TElXMLDOMDocument();
		try
		{
			Doc.loadFromStream(XmlStream, false, (short) 4, "utf-8", false);
			// The root check runs before reset, so a document with the wrong root leaves the
			// current owner and grants untouched.
			if (SBUtils.compareStr(Doc.getDocumentElement().getLocalName(), "AccessControlPolicy") != 0)
				throw new EElAWSS3Error(SBDataStorage.SB_CLOUD_ERROR_UNEXPECTED_MESSAGE, "Unexpected message");
			// Clears the previous owner and grants so the document fully replaces them; a missing
			// Owner or AccessControlList leaves that part empty.
			reset();
			Node = Doc.getDocumentElement().findNode("Owner");
			if (Node != null)
			{
				SubNode = Node.findNode("ID");
				FOwnerID = SBAWSDataStorage.getNodeInnerXML(SubNode);
				SubNode = Node.findNode("DisplayName");
				FOwnerDisplayName = SBAWSDataStorage.getNodeInnerXML(SubNode);
			}
			Node = Doc.getDocumentElement().findNode("AccessControlList");
			if (Node != null)
			{
				NodeList = Node.getChildNodes();
				if (NodeList != null)
				{
					int last = NodeList.getLength() - 1;
					index = 0;
					if (last >= index)
					{
						--index;
						do
						{
							++index;
							// Only element children named Grant are loaded; text nodes and other
							// elements are skipped.
							if (NodeList.getItem(index) instanceof TElXMLDOMElement && SBUtils.compareStr(NodeList.getItem(index).getLocalName(), "Grant") == 0)
							{
								grantIndex = addGrant();
								try
								{
									getGrant(grantIndex).loadFromXML((TElXMLDOMElement) NodeList.getItem(index));
								}
								catch (Exception e)
								{
									// When the handler returns true the error propagates;
									// otherwise the half-filled grant is removed and loading
									// continues with the next child.
									if (SBUtils.defaultExceptionHandler(e))
										throw e;
									removeGrant(grantIndex);
								}
							}
						} while (last > index);
					}
				}
			}
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = Doc;
			SBUtils.freeAndNil(os);
			Doc = (TElXMLDOMDocument)os[0];
		}
	}
	
	public final void reset()
	{
		FOwnerID = "";
		FOwnerDisplayName = "";
		clearGrants();
	}
	
	public String getOwnerID()
	{
		String result = "";
		result = FOwnerID;
		return result;
	}
	
	public void setOwnerID(String Value)
	{
		FOwnerID = Value;
	}
	
	public String getOwnerDisplayName()
	{
		String result = "";
		result = FOwnerDisplayName;
		return result;
	}
	
	public void setOwnerDisplayName(String Value)
	{
		FOwnerDisplayName = Value;
	}
	
	public TElAWSS3AccessControlPolicy()
	{
	}
}
