/*
 * Loads a principal-search-property-set XML document from a stream into FDoc. It keeps references
 * to the root's principal-search-property children, which getResponse and getCount expose by
 * index. Destroy frees both the list and the document those nodes come from.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVPrincipalSearchPropertySetResponse extends TObject
{
	protected TElXMLDOMDocument FDoc;
	protected ArrayList FResponseList = new ArrayList();
	public final TElXMLDOMNode getResponse(int Idx)
	{
		TElXMLDOMNode result = null;
		result = (TElXMLDOMNode) FResponseList.getItem(Idx);
		return result;
	}

	public final int getCount()
	{
		int result = 0;
		result = FResponseList.getCount();
		return result;
	}

	public TElWebDAVPrincipalSearchPropertySetResponse()
	{
		super();
		FDoc = new TElXMLDOMDocument();
	}

	public void Destroy()
	{
		Object[] responseListHolder = new Object[1];
		responseListHolder[0] = FResponseList;
		SBUtils.freeAndNil(responseListHolder);
		FResponseList = (ArrayList) responseListHolder[0];
		Object[] docHolder = new Object[1];
		docHolder[0] = FDoc;
		SBUtils.freeAndNil(docHolder);
		FDoc = (TElXMLDOMDocument) docHolder[0];
		super.Destroy();
	}

	/**
	 * FResponseList is not cleared here, so a second call appends to the nodes stored by the
	 * first.
	 */
	public final void loadFromStream(TElStream Strm)
	{
		TElXMLDOMNode Node = null;
		try
		{
			FDoc.loadFromStream(Strm);
			// The root's local name must match exactly, with case counted. Children are
			// lower-cased before comparing, so "Principal-Search-Property" is also kept. No
			// namespace is checked at either level.
			if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode) FDoc.getDocumentElement()).getLocalName(), "principal-search-property-set") != 0)
			{
				throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
			}
			Node = ((TElXMLDOMNode) FDoc.getDocumentElement()).getFirstChild();
			for (;;)
			{
				if (Node == null)
				{
					break;
				}
				if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "principal-search-property") == 0)
				{
					FResponseList.add(Node);
				}
				Node = Node.getNextSibling();
			}
		}
		catch (Exception E)
		{
			// When defaultExceptionHandler returns false, the failure is replaced by an
			// invalid-XML error; otherwise the original exception is rethrown.
			if (!SBUtils.defaultExceptionHandler(E))
			{
				throw new EElWebDAVClientError("Invalid XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_XML);
			}
			throw E;
		}
	}

}
