/*
 * Keeps WebDAV users and groups in memory and serves principal lookups, group membership and
 * home-set queries for them. Each principal is held three ways: in a list in insertion order, in a
 * dictionary keyed by its URL and in a dictionary keyed by its display name. addPrincipal computes
 * the URL and the CardDAV/CalDAV paths and registers the principal in all three; the remove
 * methods take it out of the same three. Adding and removing hold the write side of FMtx, while
 * lookups and queries hold the read side.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStringList;
import ObnoRix.DAVCommon.SBWebDAVCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElWebDAVPrincipalMemoryBackend extends TElWebDAVPrincipalBackend
{
    /**
     * Path prefixes and the contact file name used by addPrincipal; the constructor gives them
     * their defaults.
     */
    protected String FCardDAVPrefix;
    protected String FCalDAVPrefix;
    protected String FContactFileName;

    /**
     * addPrincipal returns a principal's index in this list, and Destroy frees every principal
     * still in it.
     */
    protected ArrayList FList; // of TElWebDAVPrincipal
    /**
     * Keys are URLs from getPrincipalURL, so each key ends with '/'; lookups must pass that same
     * trailing slash.
     */
    protected TElDictionary FByURLMap;
    /**
     * Keys are display names as they were when the principal was added, or the username if the
     * display name was empty.
     */
    protected TElDictionary FByNameMap;
    /**
     * Readers-writer lock guarding the list and both dictionaries.
     */
    protected TElSharedResource FMtx;
    /**
     * getPrincipalURL picks this base for non-groups and FGroupBaseURL for groups.
     */
    protected String FPrincipalBaseURL;
    protected String FGroupBaseURL;


    /**
     * Builds the principal's URL from the base chosen by getIsGroup and its username; with the
     * defaults, a user named alice gets "/users/" joined with "alice", then a '/' appended.
     */
    protected final String getPrincipalURL(TElWebDAVPrincipal Principal)
    {
        String result = "";

        if (!Principal.getIsGroup())
            result = SBWebDAVCommon.urlConcat(FPrincipalBaseURL, Principal.getUsername());
        else
            result = SBWebDAVCommon.urlConcat(FGroupBaseURL, Principal.getUsername());
        result += '/';

        return result;
    }

    /**
     * Changing a prefix or base URL later does not rewrite principals already added, since their
     * URLs and paths are computed once in addPrincipal.
     */
    public TElWebDAVPrincipalMemoryBackend()
    {
        FMtx = new TElSharedResource();
        FList = new ArrayList();
        FByURLMap = new TElDictionary();
        FByNameMap = new TElDictionary();

        FCardDAVPrefix = "/carddav/";
        FCalDAVPrefix = "/caldav/";
        FPrincipalBaseURL = "/users/";
        FGroupBaseURL = "/groups/";
        FContactFileName = "contacts.vcf";
    }

    /**
     * Frees only principals still in FList; a principal taken out by removePrincipal is not freed
     * here.
     */
    public void Destroy()
    {
        int i;
        for (i = 0; i <= FList.getCount() - 1; i++)
            ((TElWebDAVPrincipal)(FList.getItem(i))).Free();

        // freeAndNil and releaseString take a one-element array so they can reset the field, which
        // is then read back.
        Object[] tempVar = new Object[1];
        tempVar[0] = FByURLMap;
        SBUtils.freeAndNil(tempVar);
        FByURLMap = (TElDictionary)(tempVar[0]);
        Object[] tempVar2 = new Object[1];
        tempVar2[0] = FByNameMap;
        SBUtils.freeAndNil(tempVar2);
        FByNameMap = (TElDictionary)(tempVar2[0]);

        String[] tempVar3 = new String[1];
        tempVar3[0] = FPrincipalBaseURL;
        SBUtils.releaseString(tempVar3);
        FPrincipalBaseURL = tempVar3[0];
        String[] tempVar4 = new String[1];
        tempVar4[0] = FGroupBaseURL;
        SBUtils.releaseString(tempVar4);
        FGroupBaseURL = tempVar4[0];
        String[] tempVar5 = new String[1];
        tempVar5[0] = FCardDAVPrefix;
        SBUtils.releaseString(tempVar5);
        FCardDAVPrefix = tempVar5[0];
        String[] tempVar6 = new String[1];
        tempVar6[0] = FCalDAVPrefix;
        SBUtils.releaseString(tempVar6);
        FCalDAVPrefix = tempVar6[0];
        String[] tempVar7 = new String[1];
        tempVar7[0] = FContactFileName;
        SBUtils.releaseString(tempVar7);
        FContactFileName = tempVar7[0];
        super.Destroy();
    }

    /**
     * beginRead, beginWrite and done expose FMtx to callers; each begin must be paired with one
     * done.
     */
    public void beginRead()
    {
        FMtx.waitToRead();
    }

    public void beginWrite()
    {
        FMtx.waitToWrite();
    }

    public void done()
    {
        FMtx.done();
    }

    /**
     * Returns the principal's index in FList, or -1 if a principal with the same computed URL or
     * the same display name is already stored.
     */
    public long addPrincipal(TElWebDAVPrincipal Principal)
    {
        String URL = "";
        long result = 0;
        TObject Value = null;
        // Looking up and inserting happen under one write lock, so two adds of the same URL cannot
        // both pass the check.
        FMtx.waitToWrite();
        try
        {
            URL = getPrincipalURL(Principal);
            TObject[] tempVar = new TObject[1];
            tempVar[0] = Value;
            boolean tempVar2 = FByURLMap.tryGetValue(URL, tempVar);
            Value = tempVar[0];
            // A display name the name index holds already is refused like a known URL, before
            // anything changes; an empty one stands for the username, as below.
            if (!tempVar2 && !FByNameMap.containsKey(SBStrUtils.stringIsEmpty(Principal.getDisplayName()) ? Principal.getUsername() : Principal.getDisplayName()))
            {
                // Everything from here on runs only for an accepted principal; a refused one is
                // returned -1 and left unchanged.
                Principal.setURL(URL);
                // The address is the CardDAV prefix, then the URL, then the contact file name.
                // With the defaults, alice gets "/carddav/", "/users/alice/" and "contacts.vcf"
                // joined.
                Principal.setAddress(SBWebDAVCommon.urlConcat(SBWebDAVCommon.urlConcat(FCardDAVPrefix, URL),
                    FContactFileName));
                ((TElWebDAVInMemoryPrincipal)Principal).getAddressBookHomeSet().add(SBWebDAVCommon.urlConcat(SBWebDAVCommon.urlConcat(FCardDAVPrefix, URL),
                    "addressbooks/"));
                ((TElWebDAVInMemoryPrincipal)Principal).getCalendarHomeSet().add(SBWebDAVCommon.urlConcat(SBWebDAVCommon.urlConcat(FCalDAVPrefix, URL),
                    "calendars/"));
                String displayName = Principal.getDisplayName();
                int length;
                if (displayName == null)
                    length = 0;
                else
                    length = displayName.length();
                // The display name is filled in before indexing, so the name key equals the one
                // checked above.
                if (length == 0)
                    Principal.setDisplayName(Principal.getUsername());
                // Both dictionaries are filled before the list, and the list's add gives the
                // returned index.
                FByURLMap.add(Principal.getURL(), Principal);
                FByNameMap.add(Principal.getDisplayName(), Principal);
                result = FList.add(Principal);
            }
            else
            {
                result = (long)-1;
            }
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    /**
     * The key the name index holds the principal under: its display name when it was added, which
     * may have been changed since.
     */
    protected final String getNameKey(TElWebDAVPrincipal Principal)
    {
        String result = Principal.getDisplayName();
        // Scans every key and compares values by reference, so the cost grows with the number of
        // principals. If the principal is not found, the current display name is used.
        for (int i = 0; i <= FByNameMap.getCount() - 1; i++)
            if (FByNameMap.getItem(FByNameMap.getStringKeys(i)) == Principal)
                result = FByNameMap.getStringKeys(i);
        return result;
    }

    public boolean removePrincipal(TElWebDAVPrincipal Principal)
    {
        boolean result = false;

        FMtx.waitToWrite();
        try
        {
            // The name entry is removed only if the URL entry was removed, and the list entry only
            // if both were removed. The principal is not freed.
            if ((!FByURLMap.remove(Principal.getURL())) || (!FByNameMap.remove(getNameKey(Principal))))
            {
                result = false;
            }
            else
            {
                result = true;
            }
            if (result)
                ((java.util.ArrayList)FList).remove(Principal);
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    /**
     * The principal is found by URL first because it is needed to find its key in the name
     * index.
     */
    public boolean removePrincipal(String URL)
    {
        boolean result = false;
        TObject Value = null;
        TElWebDAVPrincipal Principal = null;

        FMtx.waitToWrite();
        try
        {
            TObject[] tempVar = new TObject[1];
            tempVar[0] = Value;
            boolean tempVar2 = FByURLMap.tryGetValue(URL, tempVar);
            Value = tempVar[0];
            if (!tempVar2)
            {
                result = false;
            }
            else
            {
                Principal = ((TElWebDAVPrincipal)Value);
                // Both removals follow a successful URL lookup, so their results are not checked.
                FByURLMap.remove(URL);
                FByNameMap.remove(getNameKey(Principal));
                ((java.util.ArrayList)FList).remove(Principal);
                result = true;
            }
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public boolean principalExists(String URL)
    {
        boolean result = false;

        FMtx.waitToRead();
        try
        {
            // A missing URL yields null from getItem, which is read as absence.
            if (FByURLMap.getItem(URL) == null)
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public TElWebDAVPrincipal findPrincipalByURL(String URL)
    {
        TElWebDAVPrincipal result = null;

        FMtx.waitToRead();
        try
        {
            // Returns null when no principal has this URL.
            result = (TElWebDAVPrincipal)(FByURLMap.getItem(URL));
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public TElWebDAVPrincipal findPrincipalByName(String Name)
    {
        TElWebDAVPrincipal result = null;

        FMtx.waitToRead();
        try
        {
            // Matches the display name the principal had when added, not a later rename.
            result = (TElWebDAVPrincipal)(FByNameMap.getItem(Name));
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public boolean getGroupMemberSet(String URL, TElStringList List)
    {
        boolean result = false;
        TElWebDAVPrincipal Principal = null;
        TElWebDAVPrincipal P = null;
        int i;

        result = false;

        FMtx.waitToRead();
        try
        {
            Principal = findPrincipalByURL(URL);
            // Unknown URLs and non-group principals give false; the finally block still releases
            // the lock on that return.
            if ((Principal == null) || (!Principal.getIsGroup()))
                return false;

            // Members are found by asking every stored principal, in list order, whether it is a
            // member of the group URL. Results are appended to List without clearing it.
            for (i = 0; i <= FList.getCount() - 1; i++)
            {
                P = ((TElWebDAVPrincipal)FList.getItem(i));
                if (P.memberOf(Principal.getURL()))
                    List.add(P.getURL());
            }

            result = true;
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public boolean getGroupMembership(String URL, TElStringList List)
    {
        boolean result = false;
        TElWebDAVPrincipal Principal = null;
        int i;

        result = false;
        FMtx.waitToRead();
        try
        {
            Principal = findPrincipalByURL(URL);
            if (Principal == null)
                return false;

            // Copies the principal's own group strings in stored order.
            for (i = 0; i <= Principal.getGroups().getCount() - 1; i++)
                List.add(Principal.getGroups().getString(i));

            result = true;
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    /**
     * URL is not used: both base URLs are appended and the result is always true.
     */
    public boolean getPrincipalCollectionSet(String URL, TElStringList List)
    {
        boolean result = false;

        FMtx.waitToRead();
        try
        {
            List.add(FPrincipalBaseURL);
            List.add(FGroupBaseURL);
            result = true;
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public boolean getPrincipalAddressBookHomeSet(String URL, TElStringList List)
    {
        boolean result = false;
        TElWebDAVPrincipal Principal = null;
        TElWebDAVInMemoryPrincipal MP = null;
        int i;

        result = false;
        FMtx.waitToRead();
        try
        {
            Principal = findPrincipalByURL(URL);
            // Only TElWebDAVInMemoryPrincipal carries home sets, so other principal types give
            // false.
            if ((Principal == null) || (!(Principal instanceof TElWebDAVInMemoryPrincipal)))
                return false;

            MP = (TElWebDAVInMemoryPrincipal)(Principal);
            for (i = 0; i <= MP.getAddressBookHomeSet().getCount() - 1; i++)
                List.add(MP.getAddressBookHomeSet().getString(i));

            result = true;
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public boolean getPrincipalCalendarHomeSet(String URL, TElStringList List)
    {
        boolean result = false;
        TElWebDAVPrincipal Principal = null;
        TElWebDAVInMemoryPrincipal MP = null;
        int i;

        result = false;
        FMtx.waitToRead();
        try
        {
            Principal = findPrincipalByURL(URL);
            if ((Principal == null) || (!(Principal instanceof TElWebDAVInMemoryPrincipal)))
                return false;

            MP = (TElWebDAVInMemoryPrincipal)(Principal);
            for (i = 0; i <= MP.getCalendarHomeSet().getCount() - 1; i++)
                List.add(MP.getCalendarHomeSet().getString(i));

            result = true;
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public boolean enumPrincipals(String URL, TElStringList List)
    {
        boolean result = false;
        TElWebDAVPrincipal Principal = null;
        int i;

        FMtx.waitToRead();
        try
        {
            // Prefix match on stored URLs: with the defaults, "/users/" lists every non-group
            // principal and "/groups/" lists every group.
            for (i = 0; i <= FList.getCount() - 1; i++)
            {
                Principal = ((TElWebDAVPrincipal)(FList.getItem(i)));
                if (SBStrUtils.stringStartsWith(Principal.getURL(), URL))
                    List.add(Principal.getURL());
            }

            result = true;
        }
        finally
        {
            FMtx.done();
        }

        return result;
    }

    public String getCardDAVPrefix()
    {
        String result = "";

        result = FCardDAVPrefix;

        return result;
    }

    /**
     * Like the other setters, this affects only principals added afterwards.
     */
    public void setCardDAVPrefix(String value)
    {
        FCardDAVPrefix = value;
    }

    public String getCalDAVPrefix()
    {
        String result = "";

        result = FCalDAVPrefix;

        return result;
    }

    public void setCalDAVPrefix(String value)
    {
        FCalDAVPrefix = value;
    }

    public String getPrincipalBaseURL()
    {
        String result = "";

        result = FPrincipalBaseURL;

        return result;
    }

    public void setPrincipalBaseURL(String value)
    {
        FPrincipalBaseURL = value;
    }

    public String getGroupBaseURL()
    {
        String result = "";

        result = FGroupBaseURL;

        return result;
    }

    public void setGroupBaseURL(String value)
    {
        FGroupBaseURL = value;
    }

    public String getContactFileName()
    {
        String result = "";

        result = FContactFileName;

        return result;
    }

    public void setContactFileName(String value)
    {
        FContactFileName = value;
    }

    // looked up by name through reflection in create()
    public static TElWebDAVPrincipalMemoryBackend create__fpcvirtualclassmethod__(Class cls)
    {
        TElWebDAVPrincipalMemoryBackend result = null;

        result = new TElWebDAVPrincipalMemoryBackend();

        return result;
    }

    /**
     * Binds a proc var to the method named above on cls, copies it into tempVar and invokes it
     * with no arguments to get a new backend.
     */
    public static TElWebDAVPrincipalMemoryBackend create(Class cls)
    {
        VirtualClassMethodProcVar tempVar = new VirtualClassMethodProcVar();
        TElWebDAVPrincipalMemoryBackend result = null;
        (new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class})).fpcDeepCopy(tempVar);
        result = tempVar.invoke();

        return result;
    }

    /**
     * Wraps FpcBaseProcVarType so that invoking the bound method yields a typed backend.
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
        }

        /**
         * Calls the bound method with an empty argument array and casts its result.
         */
        public final TElWebDAVPrincipalMemoryBackend invoke()
        {
            TElWebDAVPrincipalMemoryBackend result = null;
            result = ((TElWebDAVPrincipalMemoryBackend)(((FpcBaseProcVarType)this).invokeObjectFunc(new Object[0])));
            return result;
        }
    }
}
