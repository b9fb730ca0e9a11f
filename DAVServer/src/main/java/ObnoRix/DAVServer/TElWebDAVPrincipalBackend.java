/*
 * Base type for principal storage, in which the locking, lookup, membership and enumeration
 * methods each raise EElWebDAVServerError("Not implemented"). Working behaviour therefore comes
 * only from a subclass that overrides them. collectionExists is the single concrete query, and it
 * is built on getPrincipalCollectionSet, so in this base class it ends in that same error. create
 * builds an instance through a class-specific factory found by name on the given class.
 */
package ObnoRix.DAVServer;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.DAVCommon.EElWebDAVServerError;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElWebDAVPrincipalBackend extends TSBBaseObject
{
    
    public TElWebDAVPrincipalBackend()
    {
        super();
    }

    public void Destroy()
    {
        super.Destroy();
    }

    public  void beginRead()
    {
        throw new EElWebDAVServerError("Not implemented");
    }

    public  void beginWrite()
    {
        throw new EElWebDAVServerError("Not implemented");
    }

    public  void done()
    {
        throw new EElWebDAVServerError("Not implemented");
    }

    public long addPrincipal(TElWebDAVPrincipal Principal)
    {
        long result = 0L;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean removePrincipal(TElWebDAVPrincipal Principal)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean removePrincipal(String URL)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean principalExists(String URL)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public TElWebDAVPrincipal findPrincipalByURL(String URL)
    {
        TElWebDAVPrincipal result = null;
        throw new EElWebDAVServerError("Not implemented");
    }

    public TElWebDAVPrincipal findPrincipalByName(String Name)
    {
        TElWebDAVPrincipal result = null;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean getGroupMemberSet(String URL, TElStringList List)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean getGroupMembership(String URL, TElStringList List)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    /**
     * collectionExists treats a true result as meaning List has been filled with collection URLs.
     */
    public boolean getPrincipalCollectionSet(String URL, TElStringList List)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean getPrincipalAddressBookHomeSet(String URL, TElStringList List)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean getPrincipalCalendarHomeSet(String URL, TElStringList List)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    public boolean enumPrincipals(String URL, TElStringList List)
    {
        boolean result = false;
        throw new EElWebDAVServerError("Not implemented");
    }

    /**
     * Requests the collection set with an empty URL and then looks for an entry that stringEquals
     * accepts as equal to URL. It returns false when the call returns false or when no entry
     * matches. The temporary list is freed in finally even when getPrincipalCollectionSet throws.
     */
    public final boolean collectionExists(String URL)
    {
        boolean result = false;
        TElStringList list = null;
        int i = 0;
        result = false;
        list = new TElStringList();
    try
    {
        if (getPrincipalCollectionSet(SBStrUtils.EmptyString, list))
        {
            for (i = 0; i <= list.getCount() - 1; i++)
            {
                if (SBStrUtils.stringEquals(URL, list.getString(i)))
                {
                    result = true;
                    break;
                }
            }

        }
    }
    finally
    {
        Object[] os = new Object[1];
        os[0] = list;
        SBUtils.freeAndNil(os);
        list = (TElStringList) os[0];
    }
    return result;
    }

    /**
     * Binds the method name create__fpcvirtualclassmethod__ to class c, copies that binding into
     * pv, and invokes it. A subclass declaring its own static method of that name therefore gets
     * its own instance type.
     */
    public static TElWebDAVPrincipalBackend create(Class<? extends TElWebDAVPrincipalBackend> c) {
        CreateVirtualClassMethod pv = new CreateVirtualClassMethod();
        TElWebDAVPrincipalBackend result = null;
        // dispatches to the class-specific factory looked up by name
        (new CreateVirtualClassMethod(
                c, "create__fpcvirtualclassmethod__", new Class[] {
                        Class.class})).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }

    /**
     * This class's factory ignores c and always returns a plain TElWebDAVPrincipalBackend.
     */
    public static TElWebDAVPrincipalBackend create__fpcvirtualclassmethod__(Class<? extends TElWebDAVPrincipalBackend> c) {
        TElWebDAVPrincipalBackend result = null;
        result = new TElWebDAVPrincipalBackend();
        return result;
    }

    /**
     * Procedure-variable wrapper used only by create. invoke calls the bound function with an
     * empty argument array and casts the result to the backend type.
     */
    private static final class CreateVirtualClassMethod extends FpcBaseProcVarType {
        public CreateVirtualClassMethod(
                Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateVirtualClassMethod(TMethod meth) {
            super(meth);
        }

        public CreateVirtualClassMethod() {
            super();
        }

        public final TElWebDAVPrincipalBackend invoke() {
            TElWebDAVPrincipalBackend result = null;
            Object[] args = new Object[] {};
            result = (TElWebDAVPrincipalBackend)invokeObjectFunc(args);
            return result;
        }
    }
} /*TElWebDAVPrincipalBackend*/
