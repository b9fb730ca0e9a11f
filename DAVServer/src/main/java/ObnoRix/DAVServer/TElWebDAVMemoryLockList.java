/*
 * Keeps WebDAV locks in memory in a list guarded by a TElSharedResource, and saves or restores
 * them as an XML document. Callers bracket access with enter and done, passing false to enter for
 * writing and true for reading. loadFromStream and saveToStream take the lock themselves, while
 * add, remove, the find methods and cleanup do not. A find handle records the URL and the next
 * index so that findNext resumes the scan.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.DAVCommon.EElWebDAVServerError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElWebDAVMemoryLockList extends TElWebDAVCustomLockList 
{

	public TElWebDAVLock getLockByIndex(int Index)
	{
		TElWebDAVLock result = null;
		result = (TElWebDAVLock)FList.getItem(Index);
		return result;
	}

	public int getLockCount()
	{
		int result = 0;
		result = FList.getCount();
		return result;
	}

	/**
	 * The mutex is disabled first, then every stored lock is freed, then the list and the mutex,
	 * so any lock obtained earlier from this list is gone afterwards.
	 */
	public void Destroy()
	{
		TElWebDAVLock o = null;
		int i = 0;

		FMutex.setEnabled(false);

		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			o = (TElWebDAVLock)FList.getItem(i);
			Object[] os = new Object[1];
			os[0] = o;
			SBUtils.freeAndNil(os);
			o = (TElWebDAVLock)os[0];
		}

		Object[] os = new Object[1];
		os[0] = FList;
		SBUtils.freeAndNil(os);
		FList = (ArrayList)os[0];
		Object[] os1 = new Object[1];
		os1[0] = FMutex;
		SBUtils.freeAndNil(os1);
		FMutex = (TElSharedResource)os1[0];
		super.Destroy();
	}

	/**
	 * Each enter must be matched by one done, which releases whichever wait was taken.
	 */
	public void enter(boolean ReadOnly)
	{
		if (!ReadOnly)
			FMutex.waitToWrite();
		else
			FMutex.waitToRead();
	}

	public void done()
	{
		FMutex.done();
	}

	public void add(TElWebDAVLock Lock)
	{
		FList.add(Lock);
	}

	/**
	 * java.util.ArrayList.remove(Object) drops only the first element equal to Lock and does
	 * nothing if Lock is absent; the lock is not freed.
	 */
	public void remove(TElWebDAVLock Lock)
	{
		((java.util.ArrayList)FList).remove(Lock);
	}

	public TElWebDAVLock find(String Token)
	{
		TElWebDAVLock result = null;
		int i = 0;

		result = null;

		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			if (system.fpc_unicodestr_compare_equal(((TElWebDAVLock)FList.getItem(i)).getToken(), Token) == 0)
			{
				result = (TElWebDAVLock)FList.getItem(i);
				return result;
			}
		}

		return result;
	}

	/**
	 * The caller owns the returned list, but the locks in it still belong to this list.
	 */
	public ArrayList findAll(String URL)
	{
		Object o = null;
		int i = 0;
		ArrayList result = new ArrayList();

		for (i = 0; i <= FList.getCount() - 1; i++)
			if (((TElWebDAVLock)FList.getItem(i)).locksURL(URL))
				result.add(FList.getItem(i));

		return result;
	}

	/**
	 * With no match, returns null and leaves Handle[0] unchanged. Example: with four locks and
	 * matches at indexes 1 and 3, this returns 1 and sets LastIndex to 2. findNext then returns 3
	 * and sets LastIndex to 4, and a further findNext returns null.
	 */
	public TElWebDAVLock findFirst(TObject[] Handle, String URL)
	{
		TElWebDAVLock result = null;
		TElWebDAVFindMemoryLockHandle O = null;
		int i = 0;

		result = null;

		for (i = 0; i <= FList.getCount() - 1; i++)
		{
			if (((TElWebDAVLock)FList.getItem(i)).locksURL(URL))
			{
				O = new TElWebDAVFindMemoryLockHandle();
				O.URL = URL;
				O.LastIndex = i + 1;
				Handle[0] = O;
				result = (TElWebDAVLock)FList.getItem(i);
				return result;
			}
		}

		return result;
	}

	public TElWebDAVLock findNext(TObject Handle)
	{
		TElWebDAVLock result = null;
		TElWebDAVFindMemoryLockHandle O = null;
		int i = 0;

		result = null;

		for (i = ((TElWebDAVFindMemoryLockHandle)Handle).LastIndex; i <= FList.getCount() - 1; i++)
		{
			if (((TElWebDAVLock)FList.getItem(i)).locksURL(((TElWebDAVFindMemoryLockHandle)Handle).URL))
			{
				O = (TElWebDAVFindMemoryLockHandle)Handle;
				O.LastIndex = i + 1;
				result = (TElWebDAVLock)FList.getItem(i);
				return result;
			}
		}

		return result;
	}

	/**
	 * Accepts null, which is what a caller still holds when findFirst matched nothing.
	 */
	public void findClose(TObject Handle)
	{
		TElWebDAVFindMemoryLockHandle O = null;

		if (Handle != null)
		{
			O = (TElWebDAVFindMemoryLockHandle)Handle;
			Object[] os = new Object[1];
			os[0] = O;
			SBUtils.freeAndNil(os);
			O = (TElWebDAVFindMemoryLockHandle)os[0];
		}
	}

	/**
	 * cleanup runs under the write lock. ClearLocks removes only locks already marked unlocked; other
	 * existing locks stay, and loaded locks are appended after them.
	 */
	public void loadFromStream(TElStream Stream, boolean ClearLocks)
	{
		Object o = null;
		TElXMLDOMNode Elem = null, Sub = null;
		TElWebDAVLock Lock = null;
		java.util.Date TS = null;

		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		enter(false);
		try
		{
			if (ClearLocks)
				cleanup();

			Doc.loadFromStream(Stream);

			// The root must have local name WebDAVBlackbox in the namespace that saveToStream
			// writes.
			if (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "WebDAVBlackbox") != 0 || system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Doc.getDocumentElement()).getNamespaceURI(), "http://www.eldos.com/sbb/") != 0)
				throw new EElWebDAVServerError("Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML);

			Elem = SBXMLUtils.findChildElementByLocalName(Doc.getDocumentElement(), "Timestamp");

			// A missing Timestamp is rejected, so TS is set before any lock is compared with it.
			if (Elem != null)
			{
				try
				{
					TS = TElHTTPUtils.httpTimeToDateTime(((TElXMLDOMElement)Elem).getTextContent());
				}
				catch (java.lang.Exception e)
				{
					// If defaultExceptionHandler returns false, the parse failure is reported as
					// invalid lock XML; otherwise the original exception propagates.
					if (!SBUtils.defaultExceptionHandler(e))
						throw new EElWebDAVServerError("Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML);
					else
						throw e;
				}
			}
			else
				throw new EElWebDAVServerError("Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML);

			Elem = SBXMLUtils.findChildElementByLocalName(Doc.getDocumentElement(), "Locks");

			if (Elem != null)
			{
				Sub = Elem.getFirstChild();
				while (Sub != null)
				{
					Lock = TElWebDAVLock.loadFromXML(TElWebDAVLock.class, (TElXMLDOMElement)Sub);

					// only locks that were still active when the list was saved are restored
					if (Lock.getUnlockTime().compareTo(TS) > 0)
						add(Lock);

					Sub = Sub.getNextSibling();
				}
			}
			else
				throw new EElWebDAVServerError("Invalid serialized XML structure", SBWebDAVCommon.SB_WEBDAV_ERROR_INVALID_LOCKS_XML);
		}
		finally
		{
			// Runs on success and on any exception, so the document is freed and the write lock
			// released.
			Object[] os = new Object[1];
			os[0] = Doc;
			SBUtils.freeAndNil(os);
			Doc = (TElXMLDOMDocument)os[0];
			done();
		}
	}

	public void saveToStream(TElStream Stream)
	{
		Object o = null;
		TElXMLDOMNode Node = null, Elem = null;
		int i = 0;

		TElXMLDOMDocument Doc = new TElXMLDOMDocument();
		enter(true);
		try
		{
			Node = Doc.createElementNS("http://www.eldos.com/sbb/", "WebDAVBlackbox");
			Doc.appendChild(Node);
			Node = Doc.createElement("Timestamp");
			((TElXMLDOMElement)Node).setTextContent(TElHTTPUtils.dateTimeToHTTPTime(SBUtils.utcNow()));
			Doc.getDocumentElement().appendChild(Node);
			Node = Doc.createElement("Locks");
			Elem = Doc.getDocumentElement().appendChild(Node);

			for (i = 0; i <= getLockCount() - 1; i++)
			{
				Node = Doc.createElement("Lock");
				((TElXMLDOMElement)Node).setInnerXML(getLockByIndex(i).toXML(true, "", true));
				Elem.appendChild(Node);
			}

			Doc.saveToStream(Stream);
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = Doc;
			SBUtils.freeAndNil(os);
			Doc = (TElXMLDOMDocument)os[0];
			done();
		}
	}

	/**
	 * Removes every lock marked unlocked and returns how many were removed; for example, five
	 * locks with two of them unlocked leaves three and returns 2. Matches are collected first so
	 * that removal does not shift indexes during the scan. The mutex is not taken here, and the
	 * removed locks are not freed.
	 */
	public final int cleanup()
	{
		int result = 0;
		Object o = null;
		int i = 0;
		ArrayList List = new ArrayList();

		try
		{
			for (i = 0; i <= FList.getCount() - 1; i++)
				if (((TElWebDAVLock)FList.getItem(i)).getUnlocked())
					List.add(FList.getItem(i));

			result = List.getCount();

			for (i = 0; i <= List.getCount() - 1; i++)
				((java.util.ArrayList)FList).remove(List.getItem(i));
		}
		finally
		{
			Object[] os = new Object[1];
			os[0] = List;
			SBUtils.freeAndNil(os);
			List = (ArrayList)os[0];
		}

		return result;
	}

	protected TElSharedResource FMutex;
	protected ArrayList FList;
	
	public TElWebDAVMemoryLockList()
	{
		FMutex = new TElSharedResource();
		FList = new ArrayList();
	}
	
}
