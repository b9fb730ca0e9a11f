/*
 * Represents a user ID whose state lives in an owned TElPGPUserIDEntity. Name reads and writes are
 * forwarded to that entity, and writes are skipped while the inherited read-only flag is set.
 * compare, assign and assignTo first check that the other object is also a TElPGPUserID, and they
 * copy or compare through the entity. Destroy frees the entity before the base teardown.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElPGPUserID extends TElPGPCustomUser
{
    /**
     * Returns true for every signature without looking at it.
     */
    protected boolean isValidSignature(TElPGPSignature signature)
    {
        boolean result = false;
        result = true;
        return result;
    }

    protected boolean compare(TElPGPCustomUser source)
    {
        boolean result = false;
        result = false;
        if (!(source instanceof TElPGPUserID))
            return result;

        // A match needs a TElPGPUserID source and a compare result of 0, so only the names are
        // compared.
        if (system.fpc_unicodestr_compare_equal(((TElPGPUserID)source).getName(), getName()) == 0)
            result = true;
        return result;
    }

	/**
	 * Created with the object and owned by it. Destroy frees it and sets the field to null.
	 */
	protected TElPGPUserIDEntity FPacket = new TElPGPUserIDEntity();
    /**
     * Specifies the user's name.
     *
     */
    public final String getName()
    {
        String result = "";
        result = FPacket.getName();
        return result;
    }

	public final void setName(String value)
    {
        // When FReadOnly is set, the call leaves the name unchanged and raises no error.
        if (!(super.FReadOnly))
            FPacket.setName(value);
    }
    /**
     * Destroys the object instance.
     *
     */
    public void Destroy()
    {
        Object[] refArg0 = new Object[1];
		refArg0[0] = FPacket;
        SBUtils.freeAndNil(refArg0);
		FPacket = (TElPGPUserIDEntity)refArg0[0];
        super.Destroy();
    }
    
    /**
     * Assigns the object from an external source.
     *
     */
    public void assign(TElPGPCustomUser source)
    {
        super.assign(source);
        if (!(source instanceof TElPGPUserID))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        // The entity's fields are copied into this object's own entity, so the two users do not
        // share one entity.
        FPacket.assign(((TElPGPUserID) source).FPacket);
    }
    
    /**
     * Assigns the object to an external destination.
     *
     */
    public void assignTo(TElPGPCustomUser dest)
    {
        // The base assignTo runs before the type check. dest then pulls this user's entity data
        // through assign.
        super.assignTo(dest);
        if (!(dest instanceof TElPGPUserID))
            throw new EElPGPInvalidTypeCastException("Invalid type cast");
        
        ((TElPGPUserID) dest).assign(this);
    }
    
    public static TElPGPUserID create(Class<? extends TElPGPUserID> cls)
    {
        TElPGPUserID result = null;
        class CreateProcVar extends FpcBaseProcVarType
        {
            CreateProcVar(Object inst, String methodName, Class<?>[] paramTypes)
            {
                super(inst, methodName, paramTypes);
            }

            CreateProcVar(TMethod meth)
            {
                super(meth);
            }

            CreateProcVar()
            {
                super();
            }

            public final TElPGPUserID invoke()
            {
                TElPGPUserID result = null;
                Object[] fpcArgs = new Object[0];
                Object[] tempFpcArgs = fpcArgs;
                result = (TElPGPUserID)invokeObjectFunc(fpcArgs);
                return result;
            }
        }
        
        CreateProcVar pv = new CreateProcVar();
        result = null;
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[] { Class.class }).fpcDeepCopy(pv);
        result = pv.invoke();
        return result;
    }
    
    public static TElPGPUserID create__fpcvirtualclassmethod__(Class<? extends TElPGPUserID> cls)
    {
        TElPGPUserID result = null;
        result = new TElPGPUserID();
        return result;
    }
    
    public TElPGPTrust getTrust()
    {
        TElPGPTrust result = null;
        // Returns the inherited FTrust field as it stands.
        result = super.FTrust;
        return result;
    }
}
