/*
 * Holds a list of attribute entries, each pairing a numeric type code from the CKA_ set with a
 * byte-array value, and lays them out in native memory. The type codes and the values live in two
 * parallel lists, and every method that changes the length (setCount, add(), insert(Index),
 * remove, clear) touches both so that they stay in step. The typed add and insert overloads turn
 * booleans and integers into little-endian byte arrays, and each value is cloned before it is
 * stored. serialize writes one fixed-size attribute struct per entry, then a data area holding the
 * values, each aligned to the platform long size. toString renders each entry through the name
 * table.
 */
package ObnoRix.PKI;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.JNI$Pointer;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElDynStruct;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPKCS11AttributeList extends TObject 
{
	/**
	 * Type codes, boxed as Integer. setAttribute and insert narrow the long code to int on store,
	 * and getAttribute widens it back with sign extension, so a code with bit 31 set reads back
	 * negative.
	 */
	protected  ArrayList FAttributes;
	/**
	 * Value bytes, index-aligned with FAttributes; getCount reads only FAttributes and relies on
	 * the two lists having equal length.
	 */
	protected  TElByteArrayList FValues;
	/**
	 * Passed through unchanged to every TPKCS11Attribute that serialize builds, together with the
	 * pointer size below.
	 */
	protected int FPlatformAlignment;
	protected int FPlatformPointerSize;
	/**
	 * Selects 4-byte or 8-byte encoding in add(long,long) and insert(int,long,long), and serves as
	 * the modulus when serialize aligns each value.
	 */
	protected int FPlatformLongIntSize;
	
	public final long getAttribute(int Index)
	{
	    long result = 0;
	    // Unboxes the stored Integer and widens it; for example, a stored int of -1 (the
	    // placeholder) comes back as -1L.
	    result = (Integer)FAttributes.getItem(Index);
	    return result;
	}

	public final void setAttribute(int Index, long value)
	{
	    FAttributes.setItem(Index, (int)value);
	}

	public final byte[] getValue(int Index)
	{
	    byte[] result = new byte[0];
	    result = FValues.getItem(Index);
	    return result;
	}

	public final void setValue(int Index, byte[] value)
	{
	    FValues.setItem(Index, value);
	}

	public final int getCount()
	{
	    int result = 0;
	    result = FAttributes.getCount();
	    return result;
	}

	/**
	 * Shrinks by deleting from the tail of both lists until FValues reaches the new count. Grows
	 * by appending the same placeholder that add() uses: type -1 with an empty value. Both loops
	 * test FValues, so FAttributes follows only because each step changes both lists together.
	 */
	public final void setCount(int value)
	{
	    while (FValues.getCount() > value)
	    {
	        FValues.delete(FValues.getCount() - 1);
	        FAttributes.removeAt(FAttributes.getCount() - 1);
	    }
	    while (FValues.getCount() < value)
	    {
	        FAttributes.add(-1);
	        FValues.add(SBUtils.emptyArray());
	    }
	}

	/**
	 * The three platform sizes describe the target native layout and stay fixed for the life of
	 * the object.
	 */
	public TElPKCS11AttributeList(int PlatformAlignment, int PlatformPointerSize, 
	        int PlatformLongIntSize)
	{
	    super();
	    FAttributes = new ArrayList();
	    FValues = new TElByteArrayList();
	    FPlatformAlignment = PlatformAlignment;
	    FPlatformPointerSize = PlatformPointerSize;
	    FPlatformLongIntSize = PlatformLongIntSize;
	}

	/**
	 * Each list goes to freeAndNil through a one-element array, so that the helper can replace the
	 * reference, and the field is then reassigned from that slot.
	 */
	public void Destroy()
	{
	    Object[] tmpVar0 = new Object[1];
	    tmpVar0[0] = FAttributes;
	    SBUtils.freeAndNil(tmpVar0);
	    FAttributes = (ArrayList)tmpVar0[0];
	    Object[] tmpVar1 = new Object[1];
	    tmpVar1[0] = FValues;
	    SBUtils.freeAndNil(tmpVar1);
	    FValues = (TElByteArrayList)tmpVar1[0];
	    super.Destroy();
	}

	/**
	 * Empties this list first and then appends a copy of each source entry, cloning each value so
	 * that the two lists share no arrays. If Source is this same object, clear() has already
	 * emptied it, so the loop copies nothing and the list ends up empty.
	 */
	public final void assign(TElPKCS11AttributeList Source)
	{
	    int I = 0;
	    int J = 0;
	    clear();
	    {
	        I = 0;
	        int stop = Source.getCount() - 1;
	        if (stop >= I)
	        {
	            I--;
	            do
	            {
	                I++;
	                J = add();
	                setAttribute(J, Source.getAttribute(I));
	                setValue(J, SBUtils.cloneArray(Source.getValue(I)));
	            }
	            while (I != stop);
	        }
	    }
	}

	/**
	 * Appends a placeholder entry (type -1, empty value) and returns its index, taken from
	 * FValues.add.
	 */
	public final int add()
	{
	    int result = 0;
	    FAttributes.add(-1);
	    result = FValues.add(SBUtils.emptyArray());
	    return result;
	}

	public final int add(long Attribute, byte[] Value)
	{
	    int result = 0;
	    result = add();
	    setAttribute(result, Attribute);
	    // Stores a clone, so later changes the caller makes to Value do not reach the list.
	    setValue(result, SBUtils.cloneArray(Value));
	    return result;
	}

	/**
	 * Encodes Value little-endian: 4 bytes when FPlatformLongIntSize is exactly 4, otherwise 8.
	 * For example, 0x0102 with a 4-byte long gives {02,01,00,00}, while bits above 32 are dropped
	 * on 4-byte platforms.
	 */
	public final int add(long Attribute, long Value)
	{
	    byte[] S = new byte[0];
	    int result = 0;
	    long B = 0;
	    if (FPlatformLongIntSize != 4)
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 8);
	        S = SRef[0];
	        B = Value;
	        // Each byte takes the next 8 bits of B, lowest first, so S[0] holds the least
	        // significant byte.
	        S[0] = (byte)((((int)B) & 0xFF) & 0xFF);
	        S[1] = (byte)(((int)(B >>> 8) & 0xFF) & 0xFF);
	        S[2] = (byte)(((int)(B >>> 16) & 0xFF) & 0xFF);
	        S[3] = (byte)(((int)(B >>> 24) & 0xFF) & 0xFF);
	        S[4] = (byte)(((int)(B >>> 32) & 0xFF) & 0xFF);
	        S[5] = (byte)(((int)(B >>> 40) & 0xFF) & 0xFF);
	        S[6] = (byte)(((int)(B >>> 48) & 0xFF) & 0xFF);
	        S[7] = (byte)(((int)(B >>> 56) & 0xFF) & 0xFF);
	    }
	    else
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 4);
	        S = SRef[0];
	        S[0] = (byte)((((int)Value) & 0xFF) & 0xFF);
	        S[1] = (byte)(((int)(Value >>> 8) & 0xFF) & 0xFF);
	        S[2] = (byte)(((int)(Value >>> 16) & 0xFF) & 0xFF);
	        S[3] = (byte)(((int)(Value >>> 24) & 0xFF) & 0xFF);
	    }
	    // The release below is safe because add(long, byte[]) stored a clone rather than S itself.
	    result = add(Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	    return result;
	}

	/**
	 * Stores a single byte: 0 for false, 1 for true.
	 */
	public final int add(long Attribute, boolean Value)
	{
	    byte[] S = new byte[0];
	    int result = 0;
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 1);
	        S = SRef[0];
	    }
	    if (!Value)
	        S[0] = 0;
	    else
	        S[0] = 1;
	    result = add(Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	    return result;
	}

	public final int addByte(long Attribute, byte Value)
	{
	    // The mask gives 0..255, so a negative byte such as -1 is stored as the bit pattern 0xFF.
	    short V = (short)(Value & 0xFF);
	    byte[] S = new byte[0];
	    int result = 0;
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 1);
	        S = SRef[0];
	    }
	    S[0] = (byte)V;
	    result = add(Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	    return result;
	}

	/**
	 * Stores two bytes, low byte first; for example, 0x1234 becomes {0x34, 0x12}.
	 */
	public final int addWord(long Attribute, short Value)
	{
	    int V = 0;
	    V = (Value & 65535);
	    byte[] S = new byte[0];
	    int result = 0;
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 2);
	        S = SRef[0];
	    }
	    S[0] = (byte)((V & 255 & 65535 & 255));
	    S[1] = (byte)((V >>> 8 & 255));
	    result = add(Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	    return result;
	}

	/**
	 * Stores only the low 24 bits, little-endian, so 0x123456 becomes {0x56, 0x34, 0x12}, and any
	 * higher bits are dropped.
	 */
	public final int addThreeByteInteger(long Attribute, long Value)
	{
	    byte[] S = new byte[0];
	    int result = 0;
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 3);
	        S = SRef[0];
	    }
	    S[0] = (byte)((((int)Value) & 0xFF) & 0xFF);
	    S[1] = (byte)(((int)(Value >>> 8) & 0xFF) & 0xFF);
	    S[2] = (byte)(((int)(Value >>> 16) & 0xFF) & 0xFF);
	    result = add(Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	    return result;
	}

	/**
	 * Picks the shortest width that holds Value: 1, 2 or 3 bytes, or otherwise the platform long
	 * width through add(long,long). For example, 300 goes to addWord and becomes {0x2C, 0x01}. A
	 * negative Value passes the first test (Value < 256), so -1 is stored as the single byte 0xFF.
	 */
	public final int addIntegerOptEnc(long Attribute, long Value)
	{
	    int result = 0;
	    if (Value < 256)
	        result = addByte(Attribute, (byte)(((int)Value) & 0xFF));
	    else
	        if ((Value >= 256) && (Value < 65536))
	            result = addWord(Attribute, (short)(((int)Value) & 65535));
	        else
	            if ((Value >= 65536) && (Value < 16777216))
	                result = addThreeByteInteger(Attribute, Value);
	            else
	                result = add(Attribute, Value);
	    return result;
	}

	/**
	 * Places a placeholder entry at Index in both lists and shifts the later entries up by one.
	 */
	public final void insert(int Index)
	{
	    FAttributes.insert(Index, -1);
	    FValues.insert(Index, SBUtils.emptyArray());
	}

	/**
	 * Fills the slot that insert(Index) just created; the type is narrowed to int and the value is
	 * cloned, exactly as in the add path.
	 */
	public final void insert(int Index, long Attribute, byte[] Value)
	{
	    insert(Index);
	    FAttributes.setItem(Index, (int)Attribute);
	    FValues.setItem(Index, SBUtils.cloneArray(Value));
	}

	/**
	 * Uses the same 4-byte or 8-byte little-endian encoding as add(long,long), but places the
	 * entry at Index instead of appending it.
	 */
	public final void insert(int Index, long Attribute, long Value)
	{
	    byte[] S = new byte[0];
	    long B = 0;
	    if (FPlatformLongIntSize != 4)
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 8);
	        S = SRef[0];
	        B = Value;
	        S[0] = (byte)((((int)B) & 0xFF) & 0xFF);
	        S[1] = (byte)(((int)(B >>> 8) & 0xFF) & 0xFF);
	        S[2] = (byte)(((int)(B >>> 16) & 0xFF) & 0xFF);
	        S[3] = (byte)(((int)(B >>> 24) & 0xFF) & 0xFF);
	        S[4] = (byte)(((int)(B >>> 32) & 0xFF) & 0xFF);
	        S[5] = (byte)(((int)(B >>> 40) & 0xFF) & 0xFF);
	        S[6] = (byte)(((int)(B >>> 48) & 0xFF) & 0xFF);
	        S[7] = (byte)(((int)(B >>> 56) & 0xFF) & 0xFF);
	    }
	    else
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 4);
	        S = SRef[0];
	        S[0] = (byte)((((int)Value) & 0xFF) & 0xFF);
	        S[1] = (byte)(((int)(Value >>> 8) & 0xFF) & 0xFF);
	        S[2] = (byte)(((int)(Value >>> 16) & 0xFF) & 0xFF);
	        S[3] = (byte)(((int)(Value >>> 24) & 0xFF) & 0xFF);
	    }
	    insert(Index, Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	}

	public final void insert(int Index, long Attribute, boolean Value)
	{
	    byte[] S = new byte[0];
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.setLength(SRef, 1);
	        S = SRef[0];
	    }
	    if (!Value)
	        S[0] = 0;
	    else
	        S[0] = 1;
	    insert(Index, Attribute, S);
	    {
	        byte[][] SRef = new byte[1][];
	        system.fpc_initialize_array_dynarr(SRef, 0);
	        SRef[0] = S;
	        SBUtils.releaseArray(SRef);
	        S = SRef[0];
	    }
	}

	/**
	 * Removes position Index from both lists, so the later entries shift down in step.
	 */
	public final void remove(int Index)
	{
	    FValues.delete(Index);
	    FAttributes.removeAt(Index);
	}

	public final void clear()
	{
	    FAttributes.clear();
	    FValues.clear();
	}

	/**
	 * Size is an in/out single-element array. With Size[0] == 0, nothing is written and the
	 * required size is returned. With Size[0] at or above the estimate, the entries are written to
	 * Buffer and Size[0] becomes the number of bytes actually used. Any smaller nonzero Size[0]
	 * raises "Buffer is too small". Callers can therefore call once with 0, allocate that many
	 * bytes, and call again.
	 */
	public final void serialize(JNI$Pointer Buffer, int[] Size)
	{
	    byte[] S = new byte[0];
	    byte[] TmpBuf = new byte[0];
	    int I = 0;
	    int EstSize = 0;
	    TPKCS11Attribute CurrAttrib = null;
	    JNI$Pointer CurrPtr = null;
	    JNI$Pointer DataPtr = null;
	    int Len = 0;
	    long Delta = 0;
	    long Tmpi64 = 0;
	    int CurrAttrSize = 0;
	    int CurrOffset = 0;
	    int DataOffset = 0;
	    S = SBUtils.emptyArray();
	    CurrAttrib = new TPKCS11Attribute(FPlatformAlignment, FPlatformPointerSize, 
	            FPlatformLongIntSize);
	    try
	    {
	        // This first struct instance only supplies the per-entry struct size used for the
	        // estimate and for locating the data area.
	        CurrAttrSize = ((TElDynStruct)CurrAttrib).getSize();
	        EstSize = 0;
	        {
	            I = 0;
	            int stop = getCount() - 1;
	            if (stop >= I)
	            {
	                I--;
	                do
	                {
	                    I++;
	                    EstSize = EstSize + CurrAttrSize;
	                    S = getValue(I);
	                    EstSize = EstSize + (S != null ? S.length : 0);
	                }
	                while (I != stop);
	            }
	        }
	        // Adds 8 bytes of slack per entry to cover alignment padding, which is at most
	        // FPlatformLongIntSize - 1 per value. For example, if the struct size were 24, two
	        // values of 1 and 4 bytes would give 2*24 + 5 + 16 = 69.
	        EstSize = EstSize + (getCount() << 3);
	        if ((Size[0] == 0) || (Size[0] >= EstSize))
	        {
	            if (Size[0] != 0)
	            {
	                CurrOffset = 0;
	                DataOffset = 0;
	                CurrPtr = Buffer;
	                // The data area begins right after the array of count structs, so each
	                // struct's pValue can point forward into it.
	                DataPtr = JNI$Pointer.getInstance((CurrPtr.getValue() 
	                        + CurrAttrSize * getCount()));
	                {
	                    I = 0;
	                    int stop = getCount() - 1;
	                    if (stop >= I)
	                    {
	                        I--;
	                        do
	                        {
	                            I++;
	                            S = getValue(I);
	                            Len = S != null ? S.length : 0;
	                            // align each value to the platform long size
	                            Delta = (((int)(DataOffset + DataPtr.getValue()) & 0xFFFFFFFFL) 
	                                    % FPlatformLongIntSize);
	                            long Tmp = Delta;
	                            Tmpi64 = FPlatformLongIntSize - Tmp;
	                            Delta = Tmpi64;
	                            // Delta is first set to the platform long size minus the current
	                            // address mod that size, and padding is added only when the result
	                            // lies strictly between 0 and that size. For example, with a size
	                            // of 8 and an address ending in 0x13, 0x13 % 8 = 3, the pad is 5,
	                            // and the value lands at 0x18. An address that is already aligned
	                            // gives 8, so it gets no pad. Masking the address to 32 bits does
	                            // not change the remainder for a modulus of 4 or 8.
	                            if ((Delta > 0) && (Delta < FPlatformLongIntSize))
	                                DataOffset = DataOffset + (int)(Delta);
	                            CurrAttrib = new TPKCS11Attribute(FPlatformAlignment, FPlatformPointerSize, 
	                                    FPlatformLongIntSize);
	                            try
	                            {
	                                // The struct records the type code, the absolute address of
	                                // this value inside the data area, and the value's length in
	                                // bytes.
	                                CurrAttrib._type = getAttribute(I);
	                                CurrAttrib.pValue = JNI$Pointer.getInstance((DataOffset 
	                                        + DataPtr.getValue()));
	                                CurrAttrib.ulValueLen = Len;
	                                TmpBuf = ((TElDynStruct)CurrAttrib).serialize();
	                                // Copies the encoded struct into the struct array at
	                                // CurrOffset, then copies the value bytes to the aligned data
	                                // position.
	                                JNI$Pointer.copy(SBUtils.byteArrayToJByteArray(TmpBuf), 0, 
	                                        CurrPtr, CurrOffset, TmpBuf != null ? TmpBuf.length : 0);
	                                JNI$Pointer.copy(S, 0, DataPtr, DataOffset, Len);
	                                {
	                                    byte[][] TmpBufRef = new byte[1][];
	                                    system.fpc_initialize_array_dynarr(TmpBufRef, 0);
	                                    TmpBufRef[0] = TmpBuf;
	                                    SBUtils.releaseArray(TmpBufRef);
	                                    TmpBuf = TmpBufRef[0];
	                                }
	                                // Structs are packed with no gaps, while values advance by
	                                // their own length plus any padding added before the next one.
	                                CurrOffset = CurrOffset + CurrAttrSize;
	                                DataOffset = DataOffset + Len;
	                            }
	                            finally
	                            {
	                                Object[] tmpVar0 = new Object[1];
	                                tmpVar0[0] = CurrAttrib;
	                                SBUtils.freeAndNil(tmpVar0);
	                                CurrAttrib = (TPKCS11Attribute)tmpVar0[0];
	                            }
	                        }
	                        while (I != stop);
	                    }
	                }
	                // Measures from the start of Buffer to the end of the last value, so the
	                // result can be smaller than EstSize. An empty list yields 0.
	                Size[0] = (int)((DataOffset + DataPtr.getValue()) - Buffer.getValue());
	            }
	            else
	                Size[0] = EstSize;
	        }
	        else
	            throw new Exception("Buffer is too small");
	    }
	    catch (Throwable e)
	    {
	        // Every failure, including the size check above, propagates unchanged through rethrow
	        // rather than being wrapped.
	        throw rethrow(e);
	    }
	}

	/**
	 * Builds one line per entry in list order, in the form NAME=value followed by CR LF, with the
	 * value converted by binaryToString. An empty list yields "".
	 */
	public String toString()
	{
	    TSBPKCS11BaseToStringVars NestedFP = new TSBPKCS11BaseToStringVars();
	    String result = "";
	    byte[] V = new byte[0];
	    int I = 0;
	    result = "";
	    {
	        I = 0;
	        int stop = getCount() - 1;
	        if (stop >= I)
	        {
	            I--;
	            do
	            {
	                I++;
	                V = getValue(I);
	                String[] ResultRef = new String[1];
	                system.fpc_initialize_array_unicodestring(ResultRef, 0);
	                ResultRef[0] = result;
	                String[] Parts = new String[5];
	                system.fpc_initialize_array_unicodestring(Parts, 0);
	                Parts[0] = result;
	                // Codes that are missing from the table render as UNKNOWN, and that includes
	                // the -1 placeholder left by add() and insert(Index).
	                Parts[1] = getAttributeNameByID(NestedFP, getAttribute(I));
	                Parts[2] = "=";
	                Parts[3] = SBUtils.binaryToString(V);
	                Parts[4] = "\r\n";
	                system.fpc_unicodestr_concat_multi(ResultRef, Parts);
	                result = ResultRef[0];
	            }
	            while (I != stop);
	        }
	    }
	    return result;
	}

	/**
	 * Maps each listed CKA_ type code to its name and returns "UNKNOWN" for any other code; for
	 * example, 256 gives CKA_KEY_TYPE.
	 */
	public static final String getAttributeNameByID(
	    TSBPKCS11BaseToStringVars NestedFP,
	    long ID
	)
	{
	    String result = "";
	    // IDs outside the int range are never known attributes
	    switch(ID == (int)ID ? (int)ID : -1)
	    {
	        case 0 :
	        {
	            result = "CKA_CLASS";
	            break;
	        }
	        case 1 :
	        {
	            result = "CKA_TOKEN";
	            break;
	        }
	        case 2 :
	        {
	            result = "CKA_PRIVATE";
	            break;
	        }
	        case 3 :
	        {
	            result = "CKA_LABEL";
	            break;
	        }
	        case 16 :
	        {
	            result = "CKA_APPLICATION";
	            break;
	        }
	        case 17 :
	        {
	            result = "CKA_VALUE";
	            break;
	        }
	        case 18 :
	        {
	            result = "CKA_OBJECT_ID";
	            break;
	        }
	        case 128 :
	        {
	            result = "CKA_CERTIFICATE_TYPE";
	            break;
	        }
	        case 129 :
	        {
	            result = "CKA_ISSUER";
	            break;
	        }
	        case 130 :
	        {
	            result = "CKA_SERIAL_NUMBER";
	            break;
	        }
	        case 131 :
	        {
	            result = "CKA_AC_ISSUER";
	            break;
	        }
	        case 132 :
	        {
	            result = "CKA_OWNER";
	            break;
	        }
	        case 133 :
	        {
	            result = "CKA_ATTR_TYPES";
	            break;
	        }
	        case 134 :
	        {
	            result = "CKA_TRUSTED";
	            break;
	        }
	        case 135 :
	        {
	            result = "CKA_CERTIFICATE_CATEGORY";
	            break;
	        }
	        case 137 :
	        {
	            result = "CKA_URL";
	            break;
	        }
	        case 138 :
	        {
	            result = "CKA_HASH_OF_SUBJECT_PUBLIC_KEY";
	            break;
	        }
	        case 139 :
	        {
	            result = "CKA_HASH_OF_ISSUER_PUBLIC_KEY";
	            break;
	        }
	        case 144 :
	        {
	            result = "CKA_CHECK_VALUE";
	            break;
	        }
	        case 256 :
	        {
	            result = "CKA_KEY_TYPE";
	            break;
	        }
	        case 257 :
	        {
	            result = "CKA_SUBJECT";
	            break;
	        }
	        case 258 :
	        {
	            result = "CKA_ID";
	            break;
	        }
	        case 259 :
	        {
	            result = "CKA_SENSITIVE";
	            break;
	        }
	        case 260 :
	        {
	            result = "CKA_ENCRYPT";
	            break;
	        }
	        case 261 :
	        {
	            result = "CKA_DECRYPT";
	            break;
	        }
	        case 262 :
	        {
	            result = "CKA_WRAP";
	            break;
	        }
	        case 263 :
	        {
	            result = "CKA_UNWRAP";
	            break;
	        }
	        case 264 :
	        {
	            result = "CKA_SIGN";
	            break;
	        }
	        case 265 :
	        {
	            result = "CKA_SIGN_RECOVER";
	            break;
	        }
	        case 266 :
	        {
	            result = "CKA_VERIFY";
	            break;
	        }
	        case 267 :
	        {
	            result = "CKA_VERIFY_RECOVER";
	            break;
	        }
	        case 268 :
	        {
	            result = "CKA_DERIVE";
	            break;
	        }
	        case 272 :
	        {
	            result = "CKA_START_DATE";
	            break;
	        }
	        case 273 :
	        {
	            result = "CKA_END_DATE";
	            break;
	        }
	        case 288 :
	        {
	            result = "CKA_MODULUS";
	            break;
	        }
	        case 289 :
	        {
	            result = "CKA_MODULUS_BITS";
	            break;
	        }
	        case 290 :
	        {
	            result = "CKA_PUBLIC_EXPONENT";
	            break;
	        }
	        case 291 :
	        {
	            result = "CKA_PRIVATE_EXPONENT";
	            break;
	        }
	        case 292 :
	        {
	            result = "CKA_PRIME_1";
	            break;
	        }
	        case 293 :
	        {
	            result = "CKA_PRIME_2";
	            break;
	        }
	        case 294 :
	        {
	            result = "CKA_EXPONENT_1";
	            break;
	        }
	        case 295 :
	        {
	            result = "CKA_EXPONENT_2";
	            break;
	        }
	        case 296 :
	        {
	            result = "CKA_COEFFICIENT";
	            break;
	        }
	        case 304 :
	        {
	            result = "CKA_PRIME";
	            break;
	        }
	        case 305 :
	        {
	            result = "CKA_SUBPRIME";
	            break;
	        }
	        case 306 :
	        {
	            result = "CKA_BASE";
	            break;
	        }
	        case 307 :
	        {
	            result = "CKA_PRIME_BITS";
	            break;
	        }
	        case 308 :
	        {
	            result = "CKA_SUBPRIME_BITS";
	            break;
	        }
	        case 353 :
	        {
	            result = "CKA_VALUE_LEN";
	            break;
	        }
	        case 354 :
	        {
	            result = "CKA_EXTRACTABLE";
	            break;
	        }
	        case 355 :
	        {
	            result = "CKA_LOCAL";
	            break;
	        }
	        case 356 :
	        {
	            result = "CKA_NEVER_EXTRACTABLE";
	            break;
	        }
	        case 357 :
	        {
	            result = "CKA_ALWAYS_SENSITIVE";
	            break;
	        }
	        case 368 :
	        {
	            result = "CKA_MODIFIABLE";
	            break;
	        }
	        case 514 :
	        {
	            result = "CKA_ALWAYS_AUTHENTICATE";
	            break;
	        }
	        case 528 :
	        {
	            result = "CKA_WRAP_WITH_TRUSTED";
	            break;
	        }
	        default :
	        {
	            result = "UNKNOWN";
	            break;
	        }
	    }
	    return result;
	}

	/**
	 * Leaves both lists null and all three sizes at 0; only the three-argument constructor creates
	 * the lists that the other methods use.
	 */
	public TElPKCS11AttributeList()
	{
	}

	/**
	 * Does nothing; the static block at the end of the class calls it once, when the class is
	 * loaded.
	 */
	public static void initTypedConsts()
	{
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
	    throw (T)thrown;
	}

	static
	{
	    initTypedConsts();
	}
}
