package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.system;

/**
 * A named property with a value and an ordered attribute list; it owns its attributes and frees
 * them in Destroy.
 */
public class TElDirInfoProperty extends TSBBaseObject
{
    
    protected String FName;
    
    protected ArrayList FAttrs;

    
    protected String FValue;
    
    //  Returns the attribute with the given index. Returns null in case of
    //   out-of-range
    //  
    //  @param   Index index of attribute to retrieve
    //   @return  the value of the attribute with the given index
    public final TElDirInfoAttribute getAttribute(int Index)
    {
        TElDirInfoAttribute result = null;
        if ((Index < 0) || (FAttrs.getCount() <= Index))
        {
            result = null;
        }
        else
        {
            result = (TElDirInfoAttribute) FAttrs.getItem(Index);
        }
        return result;
    }
    
    //  Returns the number of attributes in the property
    //  
    //  @return the number of attributes in the property
    public final int getAttributeCount()
    {
        int count = 0;
        
        int result = 0;
        result = FAttrs.getCount();
        return result;
    }
    
    //  Returns the fully-qualified name of the property, i.e.
    //   together with its attributes list
    //  
    //  @return the fully-qualified name of the property
    public final String getFullName() 
    {
    	String result = "";

    	int i = 0;
    	TElDirInfoAttribute Attr = null;

    	// For name "TEL" with attributes TYPE=work and PREF=1 this gives "TEL;TYPE=work;PREF=1";
    	// with no attributes it is the name alone, and the value is never included.
    	result = FName;
    	for (i = 0; i <= (FAttrs.getCount() - 1); i++) 
    	{
    	  Attr = (TElDirInfoAttribute) FAttrs.getItem(i);
    	  String[] dest = new String[] { result };
    	  // The current result is passed as the first part, so each attribute is appended to the
    	  // text built so far.
    	  system.fpc_unicodestr_concat_multi(dest, new String[] { result, ";", Attr.getName(), "=", Attr.getValue() });
    	  result = dest[0];
    	}
    	return result;
    }
    
    public TElDirInfoProperty()
    {
        // Name and value start as empty strings, not null, so getters and getFullName work before
        // any setter is called.
        FName = SBStrUtils.EmptyString;
    
        FValue = SBStrUtils.EmptyString;
    
        FAttrs = new ArrayList();
    }
    
    @Override
    public void Destroy()
    {
        int i = 0;
        for (i = 0; i <= (FAttrs.getCount() - 1); i++)
        {
            ((TElDirInfoAttribute) FAttrs.getItem(i)).Free();
        }
        // releaseString works on a one-element array so its result can be written back into the
        // field.
        String[] nameRef = new String[] { FName };
        SBUtils.releaseString(nameRef);
        FName = nameRef[0];
        String[] valueRef = new String[] { FValue };
        SBUtils.releaseString(valueRef);
        FValue = valueRef[0];
        Object[] attrsRef = new Object[] { FAttrs };
        SBUtils.freeAndNil(attrsRef);
        FAttrs = (ArrayList) attrsRef[0];
        super.Destroy();
    }
    
    
    public final void addAttribute(TElDirInfoAttribute Attr)
    {
        // No check for duplicate names; attributes stay in insertion order, which is the order
        // getFullName emits.
        FAttrs.add(Attr);
    }
    
    //  Removes the attribute with the given index from the list.
    //   If index is out of range, nothing is removed
    //  
    //  @param Index index of attribute to be removed
    public final void removeAttribute(int Index)
    {
        if ((Index < 0) || (FAttrs.getCount() <= Index))
        {
            //  nothing
        }
        else
        {
            // The removed attribute is only unlinked, not freed.
            FAttrs.removeAt(Index);
        }
    }
    
    //  Returns the attribute with the given name, or null
    //   if no such attribute found
    //  
    //  @param Name name of the attribute to be found
    //  @return the attribute with the given name, or null if not found
    public final TElDirInfoAttribute attributeByName(String Name)
    {
        TElDirInfoAttribute result = null;
        int i = 0;
        result = null;
        // When names repeat, the first matching attribute in list order is returned.
        for (i = 0; i <= (FAttrs.getCount() - 1); i++)
        {
            if (SBStrUtils.stringEquals(((TElDirInfoAttribute) FAttrs.getItem(i)).getName(), Name))
            {
                result = (TElDirInfoAttribute) FAttrs.getItem(i);
                return result;
            }
        }
        return result;
    }
    
    //  Name of the property
    public String getName()
    {
        
    	String result = "";
        result = FName;
        return result;  
    }
    
    //  Name of the property
    public void setName(String Value)
    {
        FName = Value;
    }
    
    //  Value of the property
    public String getValue()
    {
        
    	String result = "";
        result = FValue;
        return result;  
    }
    
    //  Value of the property
    public void setValue(String Value)
    {
        FValue = Value;
    }

}
