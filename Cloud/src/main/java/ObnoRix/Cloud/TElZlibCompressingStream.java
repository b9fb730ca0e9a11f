/*
 * Supplies zlib compression for the chunked compressing stream it extends, through three overrides
 * that all share FZlibCtx. initializeCompression sets up the context with the stored level,
 * compressNextChunk compresses one input chunk into a new array, and finalizeCompression takes the
 * remaining output from the same context. Each output method sizes a buffer, lets SBZlib fill it,
 * and trims it to the length SBZlib reports.
 */
package ObnoRix.Cloud;

import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TZlibContext;

import org.freepascal.rtl.system;

public class TElZlibCompressingStream extends TElCustomCompressingStream
{
  TZlibContext FZlibCtx = new TZlibContext();
  /**
   * Set only by the first constructor. The other constructors leave it at 0, which
   * initializeCompression then passes to SBZlib.
   */
  int FCompressionLevel;

  protected void initializeCompression()
  {
    SBZlib.initializeCompression(FZlibCtx, FCompressionLevel);
  }

  protected byte[] compressNextChunk(byte[] Buffer, int StartIndex, int Size)
  {
    byte[] result = new byte[0];

    int outSize = 0;

    // The buffer gets room for the input plus 255 bytes. For Size 1000 it is 1255 bytes, and if
    // compress reports 412 written bytes the result is cut to 412.
    outSize = Size + 255;
    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[outSize], false, true);
    TZlibContext context = FZlibCtx;
    // Single-element holders let SBZlib replace the output array and report the written length.
    // Both values are read back after the call.
    byte[][] holders = new byte[1][];
    system.fpc_initialize_array_dynarr(holders, 0);
    byte[][] holderRef = holders;
    holderRef[0] = result;
    int[] sizes = new int[1];
    sizes[0] = outSize;
    SBZlib.compress(context, Buffer, Size, holderRef, sizes);
    result = holderRef[0];
    outSize = sizes[0];
    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[outSize], false, true);
    return result;
  }

  protected byte[] finalizeCompression()
  {
    byte[] result = new byte[0];

    int OutLen = 0;

    // Allows a fixed 64 KiB (65536 bytes) for the final output. The array is then trimmed to the
    // length returned in sizes[0].
    OutLen = 64 * 1024;
    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutLen], false, true);
    TZlibContext context = FZlibCtx;
    byte[][] holders = new byte[1][];
    system.fpc_initialize_array_dynarr(holders, 0);
    byte[][] holderRef = holders;
    holderRef[0] = result;
    int[] sizes = new int[1];
    sizes[0] = OutLen;
    SBZlib.finalizeCompressionEx(context, holderRef, sizes);
    result = holderRef[0];
    OutLen = sizes[0];
    result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[OutLen], false, true);
    return result;
  }

  public TElZlibCompressingStream(int CompressionLevel, TElStream SourceStream, long Count, boolean ReleaseSourceStream)
  {
    super(SourceStream, Count, ReleaseSourceStream);
    FCompressionLevel = CompressionLevel;
  }

  public TElZlibCompressingStream(TElStream SourceStream, long Count, boolean ReleaseSourceStream)
  {
    super(SourceStream, Count, ReleaseSourceStream);
  }

  public TElZlibCompressingStream()
  {
  }
}
