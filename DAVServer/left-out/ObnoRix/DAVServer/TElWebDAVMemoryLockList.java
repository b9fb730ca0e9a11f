/*
 * Keeps WebDAV locks in an in-memory list guarded by a reader/writer shared resource that callers
 * enter with enter(ReadOnly) and release with done(). add, remove, find, findAll, the
 * findFirst/findNext/findClose walk and cleanup do not take that gate themselves, but
 * loadFromStream and saveToStream do. A find handle carries the searched URL and the list position
 * where findNext resumes. Saving writes every lock with the current UTC timestamp as XML. Loading
 * restores only locks whose unlock time is later than the saved timestamp.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.DAVCommon.EElWebDAVServerError;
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
    /**
     * Reader/writer gate taken by enter and released by done. Destroy disables it before freeing
     * anything.
     */
    protected TElSharedResource FMutex;
    /**
     * Holds TElWebDAVLock objects in insertion order. The LastIndex in a find handle is a position
     * in this list, and Destroy frees every lock still in it.
     */
    protected ArrayList FList;
    public int getLockCount()
    {
        int result = 0;
        result = FList.getCount();
        return result;
    }

    /**
     * No range check here, so Idx must lie in 0..getLockCount()-1.
     */
    public TElWebDAVLock getLockByIndex(int Idx)
    {
        TElWebDAVLock result = null;
        result = (TElWebDAVLock)( FList.getItem(Idx) );
        return result;
    }

    public TElWebDAVMemoryLockList()
    {
        super();
        FMutex = new TElSharedResource();
        FList = new ArrayList();
    }

    /**
     * The list owns its locks: each one is freed first, then the list, then the mutex, and only
     * then the inherited teardown runs.
     */
    public void Destroy()
    {
        TElWebDAVLock lock = null;
        int i = 0;
        FMutex.setEnabled( false );
        for (i = 0; i <= FList.getCount() - 1; i++)
        {
            lock = (TElWebDAVLock)( FList.getItem(i) );
            Object[] os = new Object[1];
            os[0] = lock;
            SBUtils.freeAndNil(os);
            lock = (TElWebDAVLock) os[0];
        }

        Object[] os = new Object[1];
        os[0] = FList;
        SBUtils.freeAndNil(os);
        FList = (ArrayList) os[0];
        Object[] os1 = new Object[1];
        os1[0] = FMutex;
        SBUtils.freeAndNil(os1);
        FMutex = (TElSharedResource) os1[0];
        super.Destroy();
    }

    /**
     * Each enter must be matched by exactly one done. A false ReadOnly waits for exclusive write
     * access, and a true one waits for shared read access.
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
     * Through java.util.ArrayList.remove(Object), only the first equal entry is dropped, and a
     * lock that is not present leaves the list unchanged. The removed lock is not freed.
     */
    public void remove(TElWebDAVLock Lock)
    {
        ((java.util.ArrayList)FList).remove(Lock);
    }

    /**
     * Linear scan that returns the first lock whose token compares equal (the compare helper
     * yields 0 on a match), or null when none matches or the list is empty.
     */
    public TElWebDAVLock find(String Token)
    {
        TElWebDAVLock result = null;
        int i = 0;
        result = null;
        for (i = 0; i <= FList.getCount() - 1; i++)
        {
            if ( system.fpc_unicodestr_compare_equal(((TElWebDAVLock)( FList.getItem(i) )).getToken(), Token) == 0)
            {
                result = (TElWebDAVLock)( FList.getItem(i) );
                return result;
            }

        }

        return result;
    }

    /**
     * Always returns a new list, empty when nothing matches, holding the same lock objects as
     * FList. The caller owns the returned list but not the locks in it.
     */
    public ArrayList findAll(String URL)
    {
        ArrayList result = null;
        int i = 0;
        result = new ArrayList();
        for (i = 0; i <= FList.getCount() - 1; i++)
        {
            if ( ((TElWebDAVLock)( FList.getItem(i) )).locksURL(URL) )
            {
                result.add((Object)( FList.getItem(i) ) );
            }

        }

        return result;
    }

    /**
     * Handle is a one-element out slot that is written only on a match, so a null result leaves
     * Handle[0] as passed in. Example: locks at positions 0 and 2 lock URL, so this returns lock 0
     * with LastIndex 1, findNext returns lock 2 with LastIndex 3, and the next findNext returns
     * null.
     */
    public TElWebDAVLock findFirst(TObject[] Handle, String URL)
    {
        TElWebDAVLock result = null;
        TElWebDAVFindMemoryLockHandle handle = null;
        int i = 0;
        result = null;
        for (i = 0; i <= FList.getCount() - 1; i++)
        {
            if ( ((TElWebDAVLock)( FList.getItem(i) )).locksURL(URL) )
            {
                // the handle remembers where findNext continues the search
                handle = new TElWebDAVFindMemoryLockHandle();
                handle.URL = URL;
                handle.LastIndex = i + 1;
                Handle[0]= (TObject)handle;
                result = (TElWebDAVLock)( FList.getItem(i) );
                return result;
            }

        }

        return result;
    }

    public TElWebDAVLock findNext(TObject Handle)
    {
        TElWebDAVLock result = null;
        TElWebDAVFindMemoryLockHandle handle = null;
        int i = 0;
        result = null;
        // The scan resumes at the stored LastIndex and uses the URL kept in the handle, not a new
        // argument.
        for (i = ((TElWebDAVFindMemoryLockHandle)( Handle )).LastIndex; i <= FList.getCount() - 1; i++)
        {
            if ( ((TElWebDAVLock)( FList.getItem(i) )).locksURL(((TElWebDAVFindMemoryLockHandle)( Handle )).URL) )
            {
                handle = (TElWebDAVFindMemoryLockHandle)( Handle );
                handle.LastIndex = i + 1;
                result = (TElWebDAVLock)( FList.getItem(i) );
                return result;
            }

        }

        return result;
    }

    /**
     * Frees a handle produced by findFirst. A null handle is ignored.
     */
    public void findClose(TObject Handle)
    {
        TElWebDAVFindMemoryLockHandle handle = null;
        if (Handle != null)
        {
            handle = (TElWebDAVFindMemoryLockHandle)( Handle );
            Object[] os = new Object[1];
            os[0] = handle;
            SBUtils.freeAndNil(os);
            handle = (TElWebDAVFindMemoryLockHandle) os[0];
        }

    }

    /**
     * With Clear set, cleanup drops only locks already marked unlocked before loading, and it runs
     * before the write gate is taken. Parsing and every add then happen under the write gate.
     */
    public void loadFromStream(TElStream Stream, boolean Clear)
    {
        TElXMLDOMDocument Doc = null;
        TElXMLDOMNode Elem = null;
        TElXMLDOMNode Sub = null;
        TElWebDAVLock Lock = null;
        Date TS;
        if (Clear)
            cleanup();
        Doc = new TElXMLDOMDocument();
        enter(false);
    try
    {
        try
        {
            Doc.loadFromStream(Stream);
            // The root must have local name WebDAVBlackbox in the expected namespace, and a
            // Timestamp and a Locks child must follow. Each failure raises error code 4.
            if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Doc.getDocumentElement()).getLocalName(), "WebDAVBlackbox") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Doc.getDocumentElement()).getNamespaceURI(), "http://www.eldos.com/sbb/") != 0))
                throw new EElWebDAVServerError("Invalid serialized XML structure", 4);
            Elem = SBXMLUtils.findChildElementByLocalName(Doc.getDocumentElement(),"Timestamp");
            if (Elem == null)
                throw new EElWebDAVServerError("Invalid serialized XML structure", 4);
            try
            {
                TS = TElHTTPUtils.httpTimeToDateTime(((TElXMLDOMElement)Elem).getTextContent());
            }
            catch (Exception e) {
                // If defaultExceptionHandler returns false, a bad timestamp becomes the structure
                // error. Otherwise the original exception propagates.
                if (!SBUtils.defaultExceptionHandler(e)) {
                    throw new EElWebDAVServerError("Invalid serialized XML structure", 4);
                }
                throw e;
            }
            Elem = SBXMLUtils.findChildElementByLocalName(Doc.getDocumentElement(),"Locks");
            if (Elem == null)
                throw new EElWebDAVServerError("Invalid serialized XML structure", 4);
            Sub = Elem.getFirstChild();
            while (Sub != null)
            {
                // Each child of Locks is parsed as one lock. Example: with TS at 10:00, a lock
                // unlocking at 10:05 is added and one unlocking at 09:55 is dropped.
                Lock = TElWebDAVLock.loadFromXML(TElWebDAVLock.class,(TElXMLDOMElement)Sub);
                // only locks still active at the saved timestamp are restored
                if (Lock.getUnlockTime().compareTo(TS) > 0) {
                    add(Lock);
                }
                Sub = (TElXMLDOMNode)( Sub.getNextSibling() );
            }
        }
        finally
        {
            // The document is freed in the inner finally, before done releases the gate in the
            // outer one.
            Object[] os = new Object[1];
            os[0] = Doc;
            SBUtils.freeAndNil(os);
            Doc = (TElXMLDOMDocument) os[0];
        }
    }
    finally
    {
        done();
    }
    }

    /**
     * Holds read access while building the root element in the same namespace that loadFromStream
     * checks. Its Timestamp child, the current UTC time in HTTP date form, is the value that
     * loading later compares unlock times against.
     */
    public void saveToStream(TElStream Stream)
    {
        TElXMLDOMDocument Doc = null;
        TElXMLDOMNode Elem = null;
        TElXMLDOMNode Sub = null;
        int i = 0;
        Doc = new TElXMLDOMDocument();
        enter(true);
    try
    {
        try
        {
            Elem = Doc.createElementNS("http://www.eldos.com/sbb/", "WebDAVBlackbox");
            Doc.appendChild(Elem);
            Sub = Doc.createElement("Timestamp");
            ((TElXMLDOMElement)Sub).setTextContent(TElHTTPUtils.dateTimeToHTTPTime(SBUtils.utcNow()));
            Doc.getDocumentElement().appendChild(Sub);
            Sub = Doc.createElement("Locks");
            Elem = Doc.getDocumentElement().appendChild(Sub);
            for (i = 0; i <= getLockCount() - 1; i++)
            {
                Sub = Doc.createElement("Lock");
                ((TElXMLDOMElement)Sub).setInnerXML(getLockByIndex(i).toXML(true,"",true));
                Elem.appendChild(Sub);
            }

            Doc.saveToStream(Stream);
        }
        finally
        {
            Object[] os = new Object[1];
            os[0] = Doc;
            SBUtils.freeAndNil(os);
            Doc = (TElXMLDOMDocument) os[0];
        }
    }
    finally
    {
        done();
    }
    }

    /**
     * Two passes: locks marked unlocked are collected first and removed afterwards, so the indexed
     * scan never sees the list shrink. Returns the number removed. Those locks are not freed here,
     * and no gate is taken.
     */
    public final int cleanup()
    {
        int result = 0;
        ArrayList toRemove = null;
        int i = 0;
        toRemove = new ArrayList();
    try
    {
        for (i = 0; i <= FList.getCount() - 1; i++)
        {
            if (((TElWebDAVLock)( FList.getItem(i) )).getUnlocked()) {
                toRemove.add(FList.getItem(i));
            }
        }

        result = toRemove.getCount();
        for (i = 0; i <= toRemove.getCount() - 1; i++) {
            ((java.util.ArrayList)FList).remove(toRemove.getItem(i));
        }

    }
    finally
    {
        Object[] os = new Object[1];
        os[0] = toRemove;
        SBUtils.freeAndNil(os);
        toRemove = (ArrayList) os[0];
    }
    return result;
    }

    static {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper() {
    }
} /*TElWebDAVMemoryLockList*/
