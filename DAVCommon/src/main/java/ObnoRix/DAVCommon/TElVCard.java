/*
 * Specializes the directory-info container for vCard data: it accepts only exact BEGIN:VCARD /
 * END:VCARD markers and the version strings "2.1", "3.0" and "4.0". getVersion and setVersion
 * translate between those strings and the codes 0, 1 and 2 through the inherited VERSION property.
 * getVersion reports -1 when that property is absent, repeated or holds another value.
 * Construction names the component VCARD, and create builds instances through a method looked up
 * by name on the class passed in.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.SBStrUtils;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElVCard extends TElDirInfo
{


	
	@Override
	protected boolean doCheckHeaderAndFooter(String Header, String Footer) 
	{
    	boolean result = false;

    	if (!SBStrUtils.stringEquals(Header, "BEGIN:VCARD") || !SBStrUtils.stringEquals(Footer, "END:VCARD")) 
    	  result = false;
    	else 
    	  result = true;
    	return result;
	}

    
    @Override
    protected boolean doCheckVersion(String Version) 
    {
    	boolean result = false;

    	// Any one of the three listed strings passes; comparison is exact, so "3" or "4.0 " with a
    	// trailing space fail.
    	if (!SBStrUtils.stringEquals(Version, "2.1") && !SBStrUtils.stringEquals(Version, "3.0") && !SBStrUtils.stringEquals(Version, "4.0")) 
    	  result = false;
    	else 
    	  result = true;
    	return result;
    }
    
    //  Returns the version of the VCard.
    //  
    //  @return   the version of the VCard
    public final int getVersion() 
    {
    	String S = "";
    	int result = 0;

    	TElDirInfoPropertiesList PropList = null;

    	// Stays -1 unless exactly one VERSION property exists and its value is a known string; for
    	// example, two VERSION entries give -1 even if both read "3.0".
    	result = -1;
    	PropList = getProperty("VERSION");
    	if (PropList != null) 
    	{
    	  if (PropList.getIsSingle()) 
    	  {
    	    S = PropList.getSingleProperty().getValue();

    	    // Example: the value "4.0" fails the first two tests and yields 2; an unlisted value
    	    // such as "5.0" leaves -1.
    	    if (SBStrUtils.stringEquals(S, "2.1"))
    	      result = 0;
    	    else if (SBStrUtils.stringEquals(S, "3.0"))
    	      result = 1;
    	    else if (SBStrUtils.stringEquals(S, "4.0"))
    	      result = 2;
    	  }
    	}
    	return result;
    }

    //  Sets the version of the VCard.
    //  
    //  @param   Value          version of the VCard
    public final void setVersion(int Value) 
    {
    	String S = "";

    	// Only codes 0 to 2 are accepted; negative and larger values raise the same
    	// unsupported-version error before any property is written.
    	if (Value < 0)
    		throw new EElVCardCalError("Unsupported version", SBVCard.SB_VCARDCAL_ERROR_UNSUPPORTED_VERSION);
    	else if (Value == 0) 
    	{
    	  S = "2.1";
    	  // Codes here mirror getVersion: 0 is written as "2.1", 1 as "3.0" and 2 as "4.0".
    	  setPropertyValue("VERSION", S);
    	}
    	else if (Value == 1) 
    	{
    	  S = "3.0";
    	  setPropertyValue("VERSION", S);
    	}
    	else if (Value == 2) 
    	{
    	  S = "4.0";
    	  setPropertyValue("VERSION", S);
    	}
    	else
    		throw new EElVCardCalError("Unsupported version", SBVCard.SB_VCARDCAL_ERROR_UNSUPPORTED_VERSION);
    }
    
    public TElVCard() 
    {
    	super();

    	// Assigned after super() returns, so this is the name the object starts with whatever the
    	// base constructor set.
    	FName = "VCARD";
    }
    
    @Override
    public void Destroy() {
    	super.Destroy();
      }

	
    public static TElVCard create__fpcvirtualclassmethod__(java.lang.Class cls)
    {
        TElVCard result = null;
        result = new TElVCard();
        return result;
    }

    public static TElVCard create(java.lang.Class cls)
    {
        // pv starts empty and receives a deep copy of the wrapper bound to cls; invoke calls it
        // with no arguments and casts the result to TElVCard.
        CreateProcVar pv = new CreateProcVar();
        Class[] argTypes = new Class[] { Class.class };
        // bind the virtual class constructor of the given class by name
        new CreateProcVar(cls, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
        TElVCard result = pv.invoke();
        return result;
    }

    private static final class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        public final TElVCard invoke()
        {
            TElVCard result = null;
            Object[] args = new Object[0];
            result = (TElVCard) invokeObjectFunc(args);
            return result;
        }
    }
    
    
}
