/*
 * Keeps a PDF dictionary as a name-keyed list inherited from the array class: flist pairs each key
 * string with its child object. add, setItemByName and the typed add helpers attach a child by
 * setting its FParent and then call refresh. When fRender is set, refresh serializes the children
 * through writeChildren and rebuilds FData as "<<", sp_before, the children and ">>". The typed
 * helpers edit an existing value in place only when Overwrite is set and the stored value, after
 * following one reference, has the expected type; otherwise they hand the insertion to SBPDFCore.
 */
package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public class TElPDFDictionary extends TElPDFArray
{
  /**
   * The long index is narrowed to int before the key is read, so it must lie inside the list.
   */
  public final String getNames(long Index)
  {
    String result = "";
    result = super.flist.getString((int)Index);
    return result;
  }
  
  /**
   * Emits each entry in list order as "/", the formatted name and a single space, then lets the
   * child write itself with the same Assemble flag.
   */
  protected void writeChildren(TElStream stream, boolean Assemble)
  {
    byte[] slash = new byte[0];
    byte[] Buf = new byte[0];
    String TmpS = "";
    int i = 0;
    // The slash bytes are built once, outside the loop, and reused for every entry.
    slash = SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes("/", (short)0));
    int last = super.flist.getCount() - 1;
    for(i = 0; i <= last; i++)
    {
      stream.write(slash, 0, slash != null ?  slash .length : 0);
      TmpS = SBPDFCore.formatName(super.flist.getString(i));
      Buf = SBUtils.bytesOfString(TmpS);
      SBPDFCore.writeArr(stream, Buf);
      // Buf and TmpS are released through one-element holders because the release helpers take
      // their argument by reference; the holder's content is copied back afterwards.
      byte[][] BufWrapper = new byte[1][];
      system.fpc_initialize_array_dynarr(BufWrapper, 0);
      BufWrapper[0] = Buf;
      SBUtils.releaseArray(BufWrapper);
      Buf = BufWrapper[0];
      String[] TmpSWrapper = new String[1];
      system.fpc_initialize_array_unicodestring(TmpSWrapper, 0);
      TmpSWrapper[0] = TmpS;
      SBUtils.releaseString(TmpSWrapper);
      TmpS = TmpSWrapper[0];
      Buf = SBUtils.bytesOfString(AnsistringClass.CreateFromLiteralStringBytes(" ", (short)0));
      SBPDFCore.writeArr(stream, Buf);
      byte[][] BufWrapper2 = new byte[1][];
      system.fpc_initialize_array_dynarr(BufWrapper2, 0);
      BufWrapper2[0] = Buf;
      SBUtils.releaseArray(BufWrapper2);
      Buf = BufWrapper2[0];
      ((TElPDFObject)super.flist.getObject(i)).write(stream, Assemble);
    }
  }
  
  /**
   * Does nothing unless fRender is set. It writes the children into a memory stream, copies that
   * stream into a byte block, and then assembles FData around the block.
   */
  protected void refresh()
  {
    byte[] assembled = new byte[0];
    TElMemoryStream ms = null;
    int i = 0;
    int j = 0;
    if(super.fRender)
    {
      try
      {
        ms = new TElMemoryStream();
        try
        {
          // Assemble is passed as true so each child writes its assembled form into the block.
          writeChildren(ms, true);
          byte[][] assembledWrapper = new byte[1][];
          system.fpc_initialize_array_dynarr(assembledWrapper, 0);
          assembledWrapper[0] = assembled;
          // The block is sized to the stream length and the stream is rewound to position 0, so
          // readArr copies the whole serialized body.
          SBUtils.setLength(assembledWrapper, (int)ms.getLength());
          assembled = assembledWrapper[0];
          ((TElStream)ms).setPosition(0L);
          byte[][] assembledWrapper2 = new byte[1][];
          system.fpc_initialize_array_dynarr(assembledWrapper2, 0);
          assembledWrapper2[0] = assembled;
          SBPDFCore.readArr(ms, assembledWrapper2);
          assembled = assembledWrapper2[0];
        }
        finally
        {
          // The memory stream is freed in this inner finally, so it is released even when writing
          // or reading fails.
          Object[] msWrapper = {ms};
          SBUtils.freeAndNil(msWrapper);
          ms = (TElMemoryStream)msWrapper[0];
        }
        byte[][] FDataWrapper = new byte[1][];
        system.fpc_initialize_array_dynarr(FDataWrapper, 0);
        FDataWrapper[0] = FData;
        // FData is given a 128-byte starting buffer. i is the write position that addB advances
        // after each append.
        SBUtils.setLength(FDataWrapper, 128);
        FData = FDataWrapper[0];
        i = 0;
        byte[][] FDataWrapper2 = new byte[1][];
        system.fpc_initialize_array_dynarr(FDataWrapper2, 0);
        FDataWrapper2[0] = FData;
        int[] iWrapper = {i};
        SBPDFCore.addB(FDataWrapper2, iWrapper, SBUtils.bytesOfString("<<"));
        FData = FDataWrapper2[0];
        i = iWrapper[0];
        byte[][] FDataWrapper3 = new byte[1][];
        system.fpc_initialize_array_dynarr(FDataWrapper3, 0);
        FDataWrapper3[0] = FData;
        int[] iWrapper2 = {i};
        SBPDFCore.addB(FDataWrapper3, iWrapper2, sp_before);
        FData = FDataWrapper3[0];
        i = iWrapper2[0];
        int last = super.flist.getCount() - 1;
        // Each child's FOffset is shifted by i, the length of the header written so far. With a
        // one-byte sp_before, i is 3 and every child's FOffset grows by 3.
        for(j = 0; j <= last; j++)
          ((TElPDFObject)super.flist.getObject(j)).FOffset += (long)i;
        byte[][] FDataWrapper4 = new byte[1][];
        system.fpc_initialize_array_dynarr(FDataWrapper4, 0);
        FDataWrapper4[0] = FData;
        int[] iWrapper3 = {i};
        SBPDFCore.addB(FDataWrapper4, iWrapper3, assembled);
        FData = FDataWrapper4[0];
        i = iWrapper3[0];
        byte[][] FDataWrapper5 = new byte[1][];
        system.fpc_initialize_array_dynarr(FDataWrapper5, 0);
        FDataWrapper5[0] = FData;
        int[] iWrapper4 = {i};
        SBPDFCore.addB(FDataWrapper5, iWrapper4, SBUtils.bytesOfString(">>"));
        FData = FDataWrapper5[0];
        i = iWrapper4[0];
        byte[][] FDataWrapper6 = new byte[1][];
        system.fpc_initialize_array_dynarr(FDataWrapper6, 0);
        FDataWrapper6[0] = FData;
        // FData is trimmed to i, the exact number of bytes appended.
        SBUtils.setLength(FDataWrapper6, i);
        FData = FDataWrapper6[0];
      }
      finally
      {
        // The temporary block is released in the outer finally whether or not assembly succeeded.
        byte[][] assembledWrapper = new byte[1][];
        system.fpc_initialize_array_dynarr(assembledWrapper, 0);
        assembledWrapper[0] = assembled;
        SBUtils.releaseArray(assembledWrapper);
        assembled = assembledWrapper[0];
      }
    }
  }
  
  /**
   * Builds a deep copy. Each child is copied with createCopy and stored under the same key, and
   * its FParent is pointed at the new dictionary. Rendering is then switched on and refresh is
   * called, so the copy gets its own FData.
   */
  public TElPDFObject createCopy()
  {
    TElPDFObject result = null;
    int I = 0;
    TElPDFObject Obj = null;
    TElPDFObject NewObj = null;
    result = new TElPDFDictionary(((TElPDFObject)this).FFile);
    copyBaseProps((TElPDFObject)result);
    // For an empty dictionary the count minus one is -1, so the loop body never runs and only the
    // base properties and an empty body are produced.
    int i = (int) (this.getCount() - 1L);
    for(I = 0; I <= i; I++)
    {
      Obj = ((TElPDFArray)this).getItems(I);
      NewObj = Obj.createCopy();
      ((TElPDFDictionary)result).flist.addObject(getNames(I), (Object)NewObj);
      NewObj.FParent = (TElPDFObject)result;
    }
    ((TElPDFDictionary)result).fRender = true;
    ((TElPDFDictionary)result).refresh();
    return result;
  }
  
  /**
   * Appends without looking up the name first, so an existing key is not replaced here. Use
   * setItemByName to replace the value stored under a key.
   */
  public void add(byte[] Name, TElPDFObject value)
  {
    super.flist.addObject(SBUtils.stringOfBytes(Name), (Object)value);
    value.FParent = this;
    refresh();
  }
  
  public void add(String Name, TElPDFObject value)
  {
    super.flist.addObject(Name, (Object)value);
    value.FParent = this;
    refresh();
  }
  
  /**
   * Converts the byte name with stringOfBytes and defers to the String overload. The same holds
   * for the byte setter below.
   */
  public final TElPDFObject getItemByName(byte[] Name)
  {
    TElPDFObject result = null;
    result = getItemByName(SBUtils.stringOfBytes(Name));
    return result;
  }
  
  public final void setItemByName(byte[] Name, TElPDFObject Item)
  {
    setItemByName(SBUtils.stringOfBytes(Name), Item);
  }
  
  /**
   * Returns null when indexOf finds no entry for S.
   */
  public final TElPDFObject getItemByName(String S)
  {
    TElPDFObject result = null;
    int Index = 0;
    Index = super.flist.indexOf(S);
    if(Index < 0)
      result = null;
    else
      result = (TElPDFObject)super.flist.getObject(Index);    
    return result;
  }
  
  /**
   * Replaces the object under an existing key, or appends a new key at the index returned by add.
   * Either way the item is reparented and the dictionary re-rendered.
   */
  public final void setItemByName(String S, TElPDFObject Item)
  {
    int Index = 0;
    Index = super.flist.indexOf(S);
    if(Index < 0)
    {
      Index = super.flist.add(S);
      super.flist.setObject(Index, (Object)Item);
    }
    else
      super.flist.setObject(Index, (Object)Item);
    Item.FParent = this;
    refresh();
  }
  
  /**
   * A reference is followed one level through getObj().getObj() when it resolves, so an indirect
   * string is edited where it is stored.
   */
  public final void addString(String Name, String Data, TPDFStringEncoding Enc, boolean Overwrite)
  {
    TElPDFObject Obj = null;
    Obj = getItemByName(Name);
    if(Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
      Obj = ((TElPDFRef)Obj).getObj().getObj();
    // A new string entry is added when the stored value is missing, is not a string, or Overwrite
    // is false.
    if(!(Obj instanceof TElPDFString) || !Overwrite)
      SBPDFCore.addStringObjectToDictionary(this, Name, SBUtils.bytesOfString(Data), Enc);
    else
    {
      ((TElPDFString)Obj).setStr(Data);
      ((TElPDFString)Obj).setEncoding(Enc);
      ((TElPDFString)Obj).refresh();
      // The child is refreshed first, then this dictionary, so the parent's FData includes the
      // child's new bytes.
      refresh();
    }
  }
  
  public final void addName(String Name, String Data, boolean Overwrite)
  {
    TElPDFObject Obj = null;
    Obj = getItemByName(Name);
    if(Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
      Obj = ((TElPDFRef)Obj).getObj().getObj();
    if(!(Obj instanceof TElPDFName) || !Overwrite)
      SBPDFCore.addNameObjectToDictionary(this, Name, Data);
    else
    {
      ((TElPDFName)Obj).setName(Data);
      ((TElPDFName)Obj).refresh();
      refresh();
    }
  }
  
  /**
   * Integers are kept as TElPDFReal values set through setIntValue. Value is narrowed to int in
   * both branches.
   */
  public final void addInt(String Name, long Value, boolean Overwrite)
  {
    TElPDFObject Obj = null;
    Obj = getItemByName(Name);
    if(Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
      Obj = ((TElPDFRef)Obj).getObj().getObj();
    if(!(Obj instanceof TElPDFReal) || !Overwrite)
      SBPDFCore.addIntObjectToDictionary(this, Name, (int)Value);
    else
    {
      ((TElPDFReal)Obj).setIntValue((int)Value);
      ((TElPDFReal)Obj).refresh();
      refresh();
    }
  }
  
  public final void addBoolean(String Name, boolean Value, boolean Overwrite)
  {
    TElPDFObject Obj = null;
    Obj = getItemByName(Name);
    if(Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
      Obj = ((TElPDFRef)Obj).getObj().getObj();
    if(!(Obj instanceof TElPDFBoolean) || !Overwrite)
      SBPDFCore.addBooleanObjectToDictionary(this, Name, Value);
    else
    {
      ((TElPDFBoolean)Obj).setBool(Value);
      ((TElPDFBoolean)Obj).refresh();
      refresh();
    }
  }
  
  public final void addReal(String Name, double Value, boolean Overwrite)
  {
    TElPDFObject Obj = null;
    Obj = getItemByName(Name);
    if(Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
      Obj = ((TElPDFRef)Obj).getObj().getObj();
    if(!(Obj instanceof TElPDFReal) || !Overwrite)
      SBPDFCore.addRealObjectToDictionary(this, Name, Value);
    else
    {
      ((TElPDFReal)Obj).setRealValue(Value);
      ((TElPDFReal)Obj).refresh();
      refresh();
    }
  }
  
  /**
   * Writes a four-number rectangle in the order X1, Y1, X2, Y2, reusing an existing array when
   * Overwrite is set.
   */
  public final void addRect(String Name, int X1, int Y1, int X2, int Y2, boolean Overwrite)
  {
    TElPDFObject Obj = null;
    TElPDFArray Rect = null;
    int I = 0;
    Obj = getItemByName(Name);
    if(Obj instanceof TElPDFRef && ((TElPDFRef)Obj).getObj() != null)
      Obj = ((TElPDFRef)Obj).getObj().getObj();
    if(!(Obj instanceof TElPDFArray) || !Overwrite)
      SBPDFCore.addRectangleObjectToDictionary(this, Name, X1, Y1, X2, Y2);
    else
    {
      Rect = (TElPDFArray)Obj;
      // An array that does not hold exactly four TElPDFReal items is cleared and refilled with
      // four new reals. A three-item array, for example, is replaced rather than extended.
      if(Rect.getCount() != 4L || !(Rect.getItems(0L) instanceof TElPDFReal) || 
        !(Rect.getItems(1L) instanceof TElPDFReal) || 
        !(Rect.getItems(2L) instanceof TElPDFReal) || 
        !(Rect.getItems(3L) instanceof TElPDFReal))
      {
        Rect.clear();
        for(I = 0; I <= 3; I++)
          Rect.add((TElPDFObject)new TElPDFReal(((TElPDFObject)this).FFile));
      }
      ((TElPDFReal)Rect.getItems(0L)).setIntValue(X1);
      ((TElPDFReal)Rect.getItems(1L)).setIntValue(Y1);
      ((TElPDFReal)Rect.getItems(2L)).setIntValue(X2);
      ((TElPDFReal)Rect.getItems(3L)).setIntValue(Y2);
      // Each number, then the array, then this dictionary is refreshed, innermost first, so each
      // level serializes its updated children.
      for(I = 0; I <= 3; I++)
        Rect.getItems((long)I).refresh();
      Rect.refresh();
      refresh();
    }
  }
  
  /**
   * Removes the entry by its object through the inherited remove. A name that is not present
   * leaves the dictionary unchanged.
   */
  public final void removeItemByName(String S)
  {
    TElPDFObject Obj = null;
    Obj = getItemByName(S);
    if(Obj != null)
      ((TElPDFArray)this).remove(Obj);
  }
  
  public TElPDFDictionary(TElPDFFile Owner)
  {
    super(Owner);
  }
  
  public TElPDFDictionary()
  {
    super();
  }
  
}
