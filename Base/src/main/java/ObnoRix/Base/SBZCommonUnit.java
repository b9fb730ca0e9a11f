/*
 * Provides zlib constants and helpers: a version string, the Adler-32 checksum, byte-array
 * allocation and release, a byte copy, and a check that turns negative return codes into
 * exceptions. adler32 keeps its running sums in one Adler32Vars object. Each 16-byte block is
 * summed through a chain of helper calls, and each holder links to its caller's state, so the
 * innermost step reaches the sums by walking four parent links.
 */
package ObnoRix.Base;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBZCommonUnit
{
  public static byte[] ZLIB_VERSION;
  public static final short ENOUGH = (short)2048;
  public static final short MAXD = (short)592;
  public static final byte LENGTH_CODES = (byte)29;
  public static final short LITERALS = (short)256;
  public static final short L_CODES = (short)286;
  public static final short HEAP_SIZE = (short)573;
  public static final byte D_CODES = (byte)30;
  public static final byte BL_CODES = (byte)19;
  public static final byte MAX_BITS = (byte)15;
  public static final short ZLIB_VERNUM = (short)4640;
  public static final byte Z_NO_FLUSH = (byte)0;
  public static final byte Z_PARTIAL_FLUSH = (byte)1;
  public static final byte Z_SYNC_FLUSH = (byte)2;
  public static final byte Z_FULL_FLUSH = (byte)3;
  public static final byte Z_FINISH = (byte)4;
  public static final byte Z_BLOCK = (byte)5;
  public static final byte Z_OK = (byte)0;
  public static final byte Z_STREAM_END = (byte)1;
  public static final byte Z_NEED_DICT = (byte)2;
  public static final byte Z_STREAM_ERROR = (-2);
  public static final byte Z_DATA_ERROR = (-3);
  public static final byte Z_MEM_ERROR = (-4);
  public static final byte Z_BUF_ERROR = (-5);
  public static final byte Z_VERSION_ERROR = (-6);
  public static Object Z_NULL;
  public static final byte MAX_PTR = (byte)10;
  public static final byte MAX_WBITS = (byte)16;
  public static final byte Z_RLE = (byte)3;
  public static final byte Z_FIXED = (byte)4;
  public static final byte Z_DEFLATED = (byte)8;
  public static final byte PRESET_DICT = (byte)32;
  
  public static ptr_table_s[] table;
  
  /**
   * Runs once on class load: ZLIB_VERSION is built from the literal bytes, and table gets
   * MAX_PTR+1 = 11 slots that fpc_initialize_array_record fills from index 0.
   */
  static
  {
    ZLIB_VERSION = SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("1.2.3", (short)0));
    table = new ptr_table_s [MAX_PTR+1];
    system.fpc_initialize_array_record(table, 0, new ptr_table_s());
  }  
  
  /**
   * Returns the shared ZLIB_VERSION array itself, so a caller writing into it changes what later
   * calls see.
   */
  public static final byte[] zlibVersion()
  {
    byte[] result = new byte[0];
    result = ZLIB_VERSION;
    return result;
  }
  
  static final short BASE = (short)65521, NMAX = (short)5552;
  
  /**
   * Continues a checksum whose low 16 bits are s1 and high 16 bits are s2. It returns 1 when buf
   * is null or empty, whatever adler was. Example: adler32(1, {0x61}, 0, 1) starts with s1=1 and
   * s2=0; the byte gives s1=98 and s2=98, so the result is 98<<16 | 98 = 0x00620062.
   */
  public static final int adler32(int adler, byte[] buf, int index, int len)
  {
    Adler32Vars nestedVars = new Adler32Vars();
    int result = 0;
    nestedVars.s1 = 0;
    nestedVars.s2 = 0;
    int k = 0;
    nestedVars.bufIndex = 0;
    nestedVars.buf = buf;
    nestedVars.s1 = (adler) & 0xffff;
    nestedVars.s2 = (adler >>> 16) & 0xffff;
    byte[] buf1 = nestedVars.buf;
    byte[] buf_0 = ((byte[])buf1);
    int buflen = 0;
    buflen = ((buf_0) == null ? 0 : buf_0.length);
    if((buflen) != (0))
    {
      nestedVars.bufIndex = index;
      // unsigned comparisons: len > 0
      while((len ^ 0x80000000) > ((int)0x80000000))
      {
        // at most NMAX bytes before the sums are reduced
        if((len ^ 0x80000000) >= ((int)0x800015B0))
          k = 5552;
        else
          k = len;
        len -= k;
        // XOR with 0x80000000 makes these signed compares unsigned, so this loop runs while k >=
        // 16, and the 0x800015B0 test above means len >= 5552.
        for(; (k ^ 0x80000000) >= ((int)0x80000010); k -= 16)
        {
          adler32Do16(nestedVars);
          nestedVars.bufIndex += 16;
        }
        // The 0 to 15 leftover bytes are added one at a time, with s2 taking the new s1 after
        // each.
        if((k) != (0))
        {
          do
          {
            nestedVars.s1 += (nestedVars.buf[nestedVars.bufIndex] & 0xff);
            nestedVars.bufIndex++;
            nestedVars.s2 = nestedVars.s2 + nestedVars.s1;
          }
          while (--k != 0);
        }
        // Masking to long before % 65521 treats a sum past 2^31 as unsigned rather than negative.
        nestedVars.s1 = (int) ((nestedVars.s1 & 0xffffffffL) % 65521);
        nestedVars.s2 = (int) ((nestedVars.s2 & 0xffffffffL) % 65521);
      }
      int i = (nestedVars.s2 << 16);
      result = (nestedVars.s1 | i);
      return result;
    }
    result = 1;
    return result;
  }
  
  // Unrolled summing of 16 bytes starting at bufIndex
  public static final void adler32Do16(Adler32Vars parent)
  {
    // Offsets 0 and 8, then i+4, i+2 and i+1 in the helpers, make do2Do1 see offsets 0 through 15
    // in ascending order, which matters because s2 depends on byte order.
    Do16Vars nestedVars = new Do16Vars();
    nestedVars.parent = parent;
    do16Do8(nestedVars, (byte)0);
    do16Do8(nestedVars, (byte)8);
  }
  
  public static final void do16Do8(Do16Vars parent, byte _i)
  {
    Do8Vars nestedVars = new Do8Vars();
    int i = 0;
    i = _i & 0xff;
    nestedVars.parent = parent;
    do8Do4(nestedVars, (byte)i);
    do8Do4(nestedVars, (byte)((i + 4) & (long)(int)0xff));
  }

  public static final void do8Do4(Do8Vars parent, byte _i)
  {
    Do4Vars nestedVars = new Do4Vars();
    int i = 0;
    i = _i & 0xff;
    nestedVars.parent = parent;
    do4Do2(nestedVars, (byte)i);
    do4Do2(nestedVars, (byte)((i + 2) & (long)(int)0xff));
  }

  public static final void do4Do2(Do4Vars parent, byte _i)
  {
    Do2Vars nestedVars = new Do2Vars();
    int i = 0;
    i = _i & 0xff;
    nestedVars.parent = parent;
    do2Do1(nestedVars, (byte)i);
    do2Do1(nestedVars, (byte)((i + 1) & (long)(int)0xff));
  }
  
  /**
   * Adds the byte at bufIndex+i, read as unsigned, to s1, then adds the new s1 to s2; the caller
   * advances bufIndex only after all 16 bytes.
   */
  public static final void do2Do1(Do2Vars parent, byte _i)
  {
    int i = 0;
    i = _i & 0xff;
    parent.parent.parent.parent.parent.s1 += ((byte)(parent.parent.parent.parent.parent.buf[(i + parent.parent.parent.parent.parent.bufIndex)]) & (long)(int)0xff);
    parent.parent.parent.parent.parent.s2 = parent.parent.parent.parent.parent.s1 + parent.parent.parent.parent.parent.s2;
  }
  
  public static final int adler32(int adler, byte[] buf, int len)
  {
    int result = 0;
    result = adler32(adler, buf, 0, len);
    return result;
  }
  
  /**
   * Returns an array of Items*Size bytes. The two-slot holder lets SBUtils.setLength replace the
   * array, which is read back from slot 0; fpc_var_copyout_mismatch is called only when neither
   * slot still holds the original reference.
   */
  public static final byte[] zlibAllocMem(byte[] AppData, int Items, int Size)
  {
    byte[] result = new byte[0];
    byte[][] Block = new byte[2][];
    system.fpc_initialize_array_dynarr(Block,0);
    Block[0] = result;
    Block[1] = Block[0];
    SBUtils.setLength(Block, (Items * Size));
    if(!((Block[0]) == (result)) && !((Block[1]) == (result)))
      system.fpc_var_copyout_mismatch(534, 19);
    result = Block[0];
    return result;
  }
  
  public static final void zlibFreeMem(byte[] AppData, byte[] Block)
  {
    byte[][] Block_0 = new byte[2][];
    system.fpc_initialize_array_dynarr(Block_0,0);
    Block_0[0] = Block;
    Block_0[1] = Block_0[0];
    SBUtils.setLength(Block_0,0);
    if(!((Block_0[0]) == (Block)) && !((Block_0[1]) == (Block)))
      system.fpc_var_copyout_mismatch(550, 18);
    Block = Block_0[0];
  }
  
  /**
   * Codes >= 0, such as Z_OK or Z_STREAM_END, pass through unchanged. A negative code such as
   * Z_DATA_ERROR = -3 is thrown as an Exception with the message "Compression error -3".
   */
  public static final int cCheck(int code)
  {
    int result = 0;
    result = code;
    if((code) >= 0)
      return result;
    String _s = "";
    String[] Message = new String[2];
    system.fpc_initialize_array_unicodestring(Message,0);
    Message[0] = _s;
    Message[1] = Message[0];
    system.fpc_unicodestr_concat(Message, "Compression error ", (Integer.toString(code)));
    if((system.fpc_unicodestr_compare_equal(_s, Message[0]) != 0) && (system.fpc_unicodestr_compare_equal(_s, Message[1]) != 0))
      system.fpc_var_copyout_mismatch(562, 94);
    // rethrow never returns, so the throw here only satisfies Java's flow rules while the checked
    // Exception escapes undeclared.
    throw rethrow(new Exception(Message[0]));
  }
  
  public static final void zlibMemCpy(byte[] dest, byte[] source, int count)
  {
    SBUtils.sbMove(source, 0, dest, 0, count);
  }
  
  private static final void finalizeImplicit()
  {
  }
  
  // Running sums of adler32, shared by its unrolled helpers
  static final class Adler32Vars
  {
    int s1, s2;
    int bufIndex;
    byte[] buf;
  }

  static final class Do16Vars
  {
    /**
     * Each level holds only a link to its caller's state, giving do2Do1 a chain back to the sums.
     */
    Adler32Vars parent;
  }

  static final class Do8Vars
  {
    Do16Vars parent;
  }

  static final class Do4Vars
  {
    Do8Vars parent;
  }

  static final class Do2Vars
  {
    Do4Vars parent;
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so any Throwable is thrown as is.
    throw (T) thrown;
  }
}
