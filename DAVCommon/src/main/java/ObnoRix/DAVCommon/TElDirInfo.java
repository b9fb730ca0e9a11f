/*
 * Holds one section of a vCard-style text tree (a name, named property lists and child sections)
 * and reads and writes it as BEGIN:/END: delimited lines of NAME:VALUE. loadFromStream unfolds
 * continuation lines, splits each at its first colon, builds sections under this object and
 * attaches properties with their ;name=value attributes to the current section. The header, footer
 * and version checks are hooks that return false here. save walks the tree depth-first, filtered
 * by the Include list of path keys, and saveToStream, saveToFile and toString all reach it.
 * Destroy frees every child held in the children list.
 */
package ObnoRix.DAVCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElDirInfo extends TSBBaseObject 
{
    /**
     * Set by addSection(String) and by loadFromStream; getFullPathEx follows it upward, so a wrong
     * parent changes every path key built below this section.
     */
    protected TElDirInfo FParent;
    /**
     * Child sections in insertion order; Destroy frees each entry, so a section should sit in only
     * one such list.
     */
    protected ArrayList FChildren;
    /**
     * Maps a property name to a TElDirInfoPropertiesList holding every value with that name;
     * getPropertyNames and getPropertyNamesEx both read its keys by index, so their arrays line
     * up.
     */
    protected TElDictionary FMap;
    protected String FName;
    /**
     * Filter for save: entries of the form "C:" plus a section path select sections, and "P:" plus
     * a section path, "/" and a property name select properties; when empty, everything is
     * written.
     */
    protected TElStringList FInclude;
    /**
     * True by default; save then gives the root a generated UID when its UID value is empty.
     */
    protected boolean FGenerateUID;
    
    // Splits "NAME:VALUE" at the first colon; returns an empty array if there is none
    protected final String[] split(String S)
    {
        // With a colon, element 0 is the text before the first colon and element 1 everything
        // after it, so "NOTE:a:b" yields "NOTE" and "a:b".
        String[] result = new String[0];
        
        int Idx = 0;
        
        Idx = SBStrUtils.stringIndexOf(S, ':');
        // A colon position of zero or below, as the library reports it, yields the empty array,
        // which loadFromStream rejects as a format error.
        if (Idx <= 0)
        {
            String[][] resultRef = new String[][]{result};
            SBUtils.setLength(resultRef, 0);
            result = resultRef[0];
        }
        else
        {
            String[][] resultRef = new String[][]{result};
            SBUtils.setLength(resultRef, 2);
            result = resultRef[0];
            result[0] = SBStrUtils.stringSubstring(S, 1, Idx - 1);
            result[1] = SBStrUtils.stringSubstring(S, Idx + 1);

        }
        
        return result;
    }
    
    // Recursive saving function.
    protected final void save(TElDirInfo Di, TElStringList SL)
    {
        TSBVCardSaveVars nestedVars = new TSBVCardSaveVars();
        
        
        String[] Names = new String[0];
        String[] NamesEx = new String[0];
        String Fp = "", FpEx = "";
        TElDirInfoPropertiesList PropList = null;
        TElDirInfoProperty Prop = null;
        int i = 0, j = 0;
        boolean AllProp = false;
        
        // Checks this object, not Di, so only the root is tagged; getPropertyValue also returns
        // empty when UID holds several values, and setPropertyValue then replaces them all with
        // one generated value.
        if (FGenerateUID && SBStrUtils.stringEquals(this.getPropertyValue("UID"), SBStrUtils.EmptyString))
            this.setPropertyValue("UID", SBUtils.generateGUID());
        
        SL.add("BEGIN:" + Di.getName());
        Names = Di.getPropertyNames();
        NamesEx = Di.getPropertyNamesEx();
        // The section key compared against "C:" entries of the Include list.
        Fp = Di.getFullPath();
        // The prefix shared by every property key of this section, used to test whether Include
        // names any single property here.
        FpEx = "P:" + Di.getFullPathEx() + "/";
        // AllProp is true only when Include lists this section and lists none of its properties;
        // e.g. with only "C:/VCARD" included, every property of that section is written.
        if ((FInclude.indexOf(Fp) < 0) || hasChildren(nestedVars, FpEx, FInclude))
            AllProp = false;
        else
            AllProp = true;
        
        for (i = 0; i <= (Names != null ? Names.length : 0) - 1; i++)
        {
            // NamesEx[i] is the "P:" key for Names[i], since both arrays come from the same map
            // indices.
            if ((FInclude.getCount() == 0) || (FInclude.indexOf(NamesEx[i]) >= 0) || AllProp)
            {
                PropList = Di.getProperty(Names[i]);
                for (j = 0; j <= PropList.getSubPropertyCount() - 1; j++)
                {
                    Prop = PropList.getSubProperty(j);
                    // Writes one line per stored value, with the full name (which may carry
                    // attributes) before the colon.
                    SL.add(Prop.getFullName() + (":" + Prop.getValue()));
                }                
            }
        }
        
        for (i = 0; i <= Di.getSectionCount() - 1; i++)
        {
            Fp = Di.getSection(i).getFullPath();
            // Child sections are written only when Include is empty or lists their "C:" path; the
            // section passed in by the caller is always written.
            if ((FInclude.getCount() == 0) || (FInclude.indexOf(Fp) >= 0))
                save(Di.getSection(i), SL);
        }
        
        SL.add("END:" + Di.getName());
    }
    
    // Helper function to faster path filtering of properties (used during serialization)
    public static boolean hasChildren(TSBVCardSaveVars parentFp, String S, TElStringList SL)
    {
        boolean result = false;
        int i = 0;
        
        result = false;
        for (i = 0; i <= SL.getCount() - 1; i++)
        {
            if (SBStrUtils.stringStartsWith(SL.getString(i), S))
            {
                result = true;
                return result;
            }
        }
        
        return result;
    }
    
    public final String getFullPath()
    {
        String result = "";
        // Prefixes the section path with "C:", e.g. "C:/VCALENDAR/VEVENT".
        result = "C:" + getFullPathEx();
        return result;
    }
    
    public final String getFullPathEx()
    {
        String result = "";
        TElDirInfo Di = null;
        
        result = SBStrUtils.EmptyString;
        Di = this;
        // Walks up the parent chain and prepends "/" plus each non-empty name, so a child VEVENT
        // under a root VCALENDAR gives "/VCALENDAR/VEVENT" and unnamed sections add nothing.
        while (Di != null)
        {
            if (Di.getName() != null && Di.getName().length() > 0)
                result = "/" + Di.getName() + result;
            Di = Di.getParent();
        }
        
        return result;
    }
    
    protected final String[] getPropertyNamesEx()
    {
        String[] result = new String[0];
        String Fp = "";
        int i = 0;
        
        String[][] resultRef = new String[][]{result};
        SBUtils.setLength(resultRef, FMap.getCount());
        result = resultRef[0];
        Fp = getFullPathEx();
        for (i = 0; i <= FMap.getCount() - 1; i++)
        {
            // Builds keys such as "P:/VCARD/TEL" in the same order as getPropertyNames.
            result[i] = "P:" + Fp + "/" + FMap.getStringKeys(i);
        }
        
        String[] fpRef = new String[]{Fp};
        SBUtils.releaseString(fpRef);
        Fp = fpRef[0];
        return result;
    }
    
    protected boolean doCheckHeaderAndFooter(String Header, String Footer)
    {
        boolean result = false;
        
        // Returning false makes loadFromStream reject any input of two or more lines with a format
        // error; an override must return true for an accepted first and last line.
        result = false;
        return result;
    }
    
    protected boolean doCheckVersion(String Version)
    {
        boolean result = false;
        
        // Returning false makes loadFromStream reject every VERSION value; an override decides
        // which versions are accepted.
        result = false;
        return result;
    }
    
    public final TElDirInfoPropertiesList getProperty(String Index)
    {
        TElDirInfoPropertiesList result = null;
        
        // Returns null when no property with that name exists.
        result = (TElDirInfoPropertiesList) FMap.getItem(Index);
        return result;
    }
    
    public final int getPropertyCount()
    {
        int result = 0;
        
        result = FMap.getCount();
        return result;
    }
    
    public final TElDirInfo getSection(int Index)
    {
        TElDirInfo result = null;
        
        // Out-of-range indices give null instead of an exception.
        if (Index < 0 || FChildren.getCount() <= Index)
            result = null;
        else
            result = (TElDirInfo)(FChildren.getItem(Index));
        return result;
    }
    
    public final int getSectionCount()
    {
        int result = 0;
        
        result = FChildren.getCount();
        return result;
    }
    
    public TElDirInfo()
    {
        super();
        this.FChildren = new ArrayList();
        this.FMap = new TElDictionary();
        this.FName = SBStrUtils.EmptyString;
        this.FInclude = new TElStringList();
        
        this.FParent = null;
        // Property-level filtering starts empty, so a fresh object writes everything.
        this.FGenerateUID = true;
        
        return;
    }
    
    @Override
    public void Destroy()
    {
        int i = 0;
        
        // Children are freed before the lists that hold them.
        for (i = 0; i <= FChildren.getCount() - 1; i++)
        {
            ((TElDirInfo)(FChildren.getItem(i))).Free();
        }
        
        Object[] includeRef = new Object[]{this.FInclude};
        SBUtils.freeAndNil(includeRef);
        this.FInclude = (TElStringList) includeRef[0];
        Object[] childrenRef = new Object[]{this.FChildren};
        SBUtils.freeAndNil(childrenRef);
        this.FChildren = (ArrayList) childrenRef[0];
        Object[] mapRef = new Object[]{this.FMap};
        SBUtils.freeAndNil(mapRef);
        this.FMap = (TElDictionary) mapRef[0];
        super.Destroy();
    }
    
    public final void loadFromStream(TElStream Stream)
    {
        String Line = "";
        String[] SA = new String[0];
        String[] LeftParts = new String[0];
        String[] AttrParts = new String[0];
        TElStringList SL = null;
        TElDirInfoProperty Prop = null;
        TElDirInfoAttribute Attr = null;
        TElDirInfoPropertiesList PropList = null;
        int i = 0, j = 0;
        TElDirInfo Parent = null;
        TElDirInfo Curr = null;
        boolean FirstSection = false;
        
        FirstSection = true;
        
        SL = new TElStringList();
        try
        {
            SL.loadFromStream(Stream);
            
            // A valid input needs at least a header and a footer line, so fewer than two lines is
            // a format error.
            if (SL.getCount() >= 2)
            {
                if (doCheckHeaderAndFooter(SL.getString(0), SL.getString(SL.getCount() - 1)))
                {
                    i = 0;
                    while (i <= SL.getCount() - 1)
                    {
                        Line = SL.getString(i);
                        // i already points past the line just read, so the inner loop inspects the
                        // following lines.
                        i++;
                        // Lines starting with a space continue the previous line
                        while ((SL.getCount() - 1 >= i) && SL.getString(i) != null && SL.getString(i).length() > 0 && 
                               SL.getString(i).charAt(0) == ' ')
                        {
                            // Drops the leading space of the continuation line before appending
                            // its text.
                            Line = Line + SBStrUtils.stringSubstring(SL.getString(i), 2);
                            i++;
                        }
                        
                        SA = split(Line);
                        // Every logical line, including BEGIN and END, must contain a colon,
                        // otherwise parsing stops with a format error.
                        if ((SA != null ? SA.length : 0) == 2)
                        {
                            if (SBStrUtils.stringEquals(SA[0], "BEGIN"))
                            {
                                // The first BEGIN names this object itself and clears its parent.
                                // Every later BEGIN creates a child of the current section.
                                if (!FirstSection)
                                {
                                    Parent = Curr;
                                    Curr = new TElDirInfo();
                                    Curr.setParent(Parent);
                                    Curr.setName(SA[1]);
                                    // Child sections are added to the current section in file
                                    // order; this object's existing sections and properties are
                                    // not cleared, so loaded content adds to them.
                                    Parent.FChildren.add(Curr);
                                }
                                else
                                {
                                    setParent(null);
                                    setName(SA[1]);
                                    FirstSection = false;
                                    Curr = this;
                                    Parent = null;
                                }
                            }
                            else if (SBStrUtils.stringEquals(SA[0], "END"))
                            {
                                // Moves back to the enclosing section; after the root END both
                                // Curr and Parent become null.
                                Curr = Parent;
                                if (Curr != null)
                                    Parent = Curr.getParent();
                            }
                            else
                            {
                                // Must be processing a property
                                Prop = new TElDirInfoProperty();
                                try
                                {
                                    Prop.setValue(SA[1]);
                                    // No semicolon in the left part, or one only at its start,
                                    // means the whole left part is the name.
                                    if (SBStrUtils.stringIndexOf(SA[0], ';') <= 1)
                                        Prop.setName(SA[0]);
                                    else
                                    {
                                        // For "TEL;TYPE=WORK:123" the left part splits into "TEL"
                                        // and "TYPE=WORK", giving name TEL, one attribute
                                        // TYPE=WORK and value 123.
                                        LeftParts = SBStrUtils.stringSplit(SA[0], ';');
                                        Prop.setName(LeftParts[0]);
                                        for (j = 1; j <= (LeftParts != null ? LeftParts.length : 0) - 1; j++)
                                        {
                                            AttrParts = SBStrUtils.stringSplit(LeftParts[j], '=');
                                            // Each attribute needs exactly one name and one value,
                                            // so "TYPE" or "A=B=C" aborts the load.
                                            if ((AttrParts != null ? AttrParts.length : 0) != 2)
                                            {
                                                throw new EElVCardCalError("Wrong vCard format", SBVCard.SB_VCARDCAL_ERROR_FORMAT);
                                            }
                                            
                                            Attr = new TElDirInfoAttribute();
                                            Attr.setName(AttrParts[0]);
                                            Attr.setValue(AttrParts[1]);
                                            Prop.addAttribute(Attr);
                                        }                                        
                                    }
                                    
                                    // Adding
                                    PropList = (TElDirInfoPropertiesList) Curr.FMap.getItem(Prop.getName());
                                    // Values with the same name are grouped in one list in file
                                    // order.
                                    if (PropList == null)
                                    {
                                        PropList = new TElDirInfoPropertiesList();
                                        PropList.add(Prop);
                                        Curr.FMap.add(Prop.getName(), PropList);
                                    }
                                    else
                                        PropList.add(Prop);
                                }
                                catch (Throwable e)
                                {
                                    // Frees the property built for this line before rethrowing, so
                                    // a failed line leaves no half-built property behind.
                                    Object[] propRef = new Object[]{Prop};
                                    SBUtils.freeAndNil(propRef);
                                    Prop = (TElDirInfoProperty) propRef[0];
                                    throw e;
                                }
                            }
                        }
                        else
                            throw new EElVCardCalError("Wrong vCard format", SBVCard.SB_VCARDCAL_ERROR_FORMAT);
                    }
                    
                    // Only the root is checked: it must carry exactly one VERSION value and
                    // doCheckVersion must accept it.
                    PropList = this.getProperty("VERSION");
                    if (PropList != null)
                    {
                        if ((PropList.getSubPropertyCount() != 1) || !doCheckVersion(PropList.getSubProperty(0).getValue()))
                        {
                            throw new EElVCardCalError("Wrong vCard version", SBVCard.SB_VCARDCAL_ERROR_VERSION);
                        }
                    }
                    else
                    {
                        throw new EElVCardCalError("Wrong vCard version", SBVCard.SB_VCARDCAL_ERROR_VERSION);
                    }
                }
                else
                {
                    throw new EElVCardCalError("Wrong vCard format", SBVCard.SB_VCARDCAL_ERROR_FORMAT);
                }
            }
            else
            {
                throw new EElVCardCalError("Wrong vCard format", SBVCard.SB_VCARDCAL_ERROR_FORMAT);
            }
            
        }
        finally
        {
            // The line list is freed whether parsing succeeded or threw.
            Object[] slRef = new Object[]{SL};
            SBUtils.freeAndNil(slRef);
            SL = (TElStringList) slRef[0];
        }
        
        return;
    }
    
    public final void saveToStream(TElStream Stream)
    {
        TElStringList SL = null;
        
        SL = new TElStringList();
        try
        {
            // Builds every output line in memory first, so nothing reaches the stream if save
            // throws.
            save(this, SL);
            SL.saveToStream(Stream);
        }
        finally
        {
            Object[] slRef = new Object[]{SL};
            SBUtils.freeAndNil(slRef);
            SL = (TElStringList) slRef[0];
        }
        
        return;
    }
    
    public final void loadFromFile(String FileName)
    {
        TElFileStream FS = null;
        
        // The open mode is passed through unchanged to TElFileStream.
        FS = new TElFileStream(FileName, 66);
        try
        {
            loadFromStream(FS);
        }
        finally
        {
            Object[] fsRef = new Object[]{FS};
            SBUtils.freeAndNil(fsRef);
            FS = (TElFileStream) fsRef[0];
        }
        
        return;
    }
    
    public final void saveToFile(String FileName)
    {
        TElFileStream FS = null;
        
        // The open mode is passed through unchanged to TElFileStream.
        FS = new TElFileStream(FileName, 65);
        try
        {
            saveToStream(FS);
        }
        finally
        {
            Object[] fsRef = new Object[]{FS};
            SBUtils.freeAndNil(fsRef);
            FS = (TElFileStream) fsRef[0];
        }
        
        return;
    }
    
    @Override
    public String toString()
    {
        String result = "";
        
        byte[] Buf = new byte[0];
        TElMemoryStream MS = null;
        
        MS = new TElMemoryStream();
        try
        {
            // Serializes into memory and reads back every written byte, then decodes them as
            // UTF-8.
            saveToStream(MS);
            MS.setPosition(0);
            byte[][] bufRef = new byte[][]{Buf};
            SBUtils.setLength(bufRef, (int)(MS.getLength()));
            Buf = bufRef[0];
            MS.read(Buf, 0, Buf != null ? Buf.length : 0);
            result = SBStrUtils.utf8ToStr(Buf);
        }
        finally
        {
            Object[] msRef = new Object[]{MS};
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream) msRef[0];
        }
        
        return result;
    }
    
    public final TElDirInfo addSection(String Name)
    {
        TElDirInfo result = null;
        
        // The new section is owned by this one and freed with it in Destroy.
        result = new TElDirInfo();
        result.setName(Name);
        result.setParent(this);
        FChildren.add(result);
        return result;
    }
    
    public final void addSection(TElDirInfo Sect)
    {
        
        // Only appends; the section keeps whatever parent and name it already has, which decides
        // the path keys save uses for it.
        FChildren.add(Sect);
    }
    
    public final void removeSection(int Index)
    {
        
        // Out-of-range indices are ignored; the removed section is not freed here.
        if ((Index < 0) || (FChildren.getCount() <= Index))
            return;
        FChildren.removeAt(Index);
    }
    
    public final void addProperty(TElDirInfoProperty Prop)
    {
        TElDirInfoPropertiesList PropList = null;
        
        // A second property with an existing name is appended to that name's list instead of
        // replacing it.
        PropList = (TElDirInfoPropertiesList) FMap.getItem(Prop.getName());
        if (PropList == null)
        {
            PropList = new TElDirInfoPropertiesList();
            PropList.add(Prop);
            FMap.add(Prop.getName(), PropList);
        }
        else
            PropList.add(Prop);
    }
    
    public final void insertProperty(int Index, TElDirInfoProperty Prop)
    {
        TElDirInfoPropertiesList PropList = null;
        
        PropList = (TElDirInfoPropertiesList) FMap.getItem(Prop.getName());
        if (PropList == null)
        {
            // With no list for this name only index 0 makes sense, any other index raises an
            // internal error.
            if (Index != 0)
            {
                throw new EElVCardCalError("Can not insert an item to empty list", SBVCard.SB_VCARDCAL_ERROR_INTERNAL);
            }
            
            PropList = new TElDirInfoPropertiesList();
            PropList.add(Prop);
            FMap.add(Prop.getName(), PropList);
        }
        else
            PropList.insert(Index, Prop);
    }
    
    public final void removeProperty(String Name)
    {
        // Drops every value stored under the name at once.
        FMap.remove(Name);
    }
    
    public final void removeAndAddProperty(TElDirInfoProperty Prop)
    {
        // Replaces all values of that name with the single given property.
        removeProperty(Prop.getName());
        addProperty(Prop);
    }
    
    public final String[] getPropertyNames()
    {
        String[] result = new String[0];
        int i = 0;
        
        String[][] resultRef = new String[][]{result};
        SBUtils.setLength(resultRef, FMap.getCount());
        result = resultRef[0];
        for (i = 0; i <= FMap.getCount() - 1; i++)
        {
            result[i] = FMap.getStringKeys(i);
        }
        
        return result;
    }
    
    public final TElDirInfo sectionByName(String Name)
    {
        TElDirInfo result = null;
        int i = 0;
        
        result = null;
        // Returns the first child whose name matches, or null.
        for (i = 0; i <= FChildren.getCount() - 1; i++)
        {
            if (SBStrUtils.stringEquals(((TElDirInfo)(FChildren.getItem(i))).getName(), Name))
            {
                result = (TElDirInfo)(FChildren.getItem(i));
                return result;
            }
        }
        
        return result;
    }
    
    public final String getPropertyValue(String Name)
    {
        String result = "";
        TElDirInfoPropertiesList PropList = null;
        
        PropList = this.getProperty(Name);
        // Empty both when the name is missing and when getIsSingle reports false, so callers
        // cannot tell these cases apart.
        if ((PropList == null) || !PropList.getIsSingle())
            result = SBStrUtils.EmptyString;
        else
            result = PropList.getSingleProperty().getValue();
        return result;
    }
    
    public final void setPropertyValue(String Name, String Value)
    {
        TElDirInfoProperty Prop = null;
        
        // Goes through removeAndAddProperty, so any earlier values of this name are discarded.
        Prop = new TElDirInfoProperty();
        Prop.setName(Name);
        Prop.setValue(Value);
        this.removeAndAddProperty(Prop);
    }
    
    public TElDirInfo getParent()
    {
        TElDirInfo result = null;
        
        result = FParent;
        return result;
    }
    
    public void setParent(TElDirInfo Value)
    {
        FParent = Value;
    }
    
    public String getName()
    {
        String result = "";
        
        result = FName;
        return result;
    }
    
    public void setName(String Value)
    {
        FName = Value;
    }
    
    public TElStringList getInclude()
    {
        TElStringList result = null;
        
        result = FInclude;
        return result;
    }
    
    public boolean getGenerateUID()
    {
        boolean result = false;
        
        result = FGenerateUID;
        return result;
    }
    
    public void setGenerateUID(boolean Value)
    {
        FGenerateUID = Value;
    }
    
    public static TElDirInfo create__fpcvirtualclassmethod__(Class<? extends TElDirInfo> c)
    {
        TElDirInfo result = null;
        
        // The class argument is not consulted; a plain TElDirInfo is returned.
        result = new TElDirInfo();
        return result;
    }
    
    static public TElDirInfo create(Class<? extends TElDirInfo> c)
    {
        TElDirInfo result = null;
        
        // Delegates to create__fpcvirtualclassmethod__ through a procedural-variable wrapper built
        // from c and that method name, then casts the result.
        VirtualClassMethodProcVar procVar = new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class});
        result = procVar.invoke();
        
        return result;
    }
    
    /**
     * Wraps a named method so create can call it without arguments and get a TElDirInfo back.
     */
    private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
    {
        public VirtualClassMethodProcVar(Object inst, String methName, Class[] argTypes)
        {
            super(inst, methName, argTypes);
        }
        
        public VirtualClassMethodProcVar(TMethod meth)
        {
            super(meth);
        }
        
        public VirtualClassMethodProcVar()
        {
            super();
        }
        
        final public TElDirInfo invoke()
        {
            TElDirInfo result = null;
            Object[] args = new Object[]{};
            // Calls the bound method with an empty argument list and casts its result to
            // TElDirInfo.
            result = (TElDirInfo) invokeObjectFunc(args);
            return result;
        }
    }
}
