/*
 * Accumulates a checksum over bytes fed in pieces. Bytes are paired into little-endian 16-bit
 * words and summed, with any carry above bit 15 folded back into the low half. An odd trailing
 * byte waits in FBuffer for the next update, and finish reads the state without changing it.
 */
package ObnoRix.PKI;

import org.freepascal.rtl.TObject;

public class TElAuthenticodeChecksum extends TObject
{

  int FCurrent;
  short FBuffer;
  boolean FBufferUsed;

  public TElAuthenticodeChecksum() {
    super();
    clear();
  }

  public final void clear() {
    FCurrent = 0;
    FBuffer = (0 & 0xFFFF);
    FBufferUsed = false;
  }

  public final TElAuthenticodeChecksum clone_2() {
    TElAuthenticodeChecksum result = null;
    result = new TElAuthenticodeChecksum();
    result.FCurrent = FCurrent;
    result.FBuffer = FBuffer;
    result.FBufferUsed = FBufferUsed;
    return result;
    
  }

  public final int finish(int DataSize) {
    int result = 0;
    result = FCurrent;
    if ((FBuffer & 0xFFFF) != 0) {
      result += (FBuffer & 0xFFFF);
      // True exactly when bits above the low 16 are set: XOR with the sign bit makes the signed
      // compare fail only when those bits are zero.
      if ((((result) & ~0xFFFF ^ 0x80000000) > 0x80000000)) {
        result = (result & 0xFFFF) + ((result & ~0xFFFF) >>> 16);
      }
    }
    result += DataSize;
    return result;
  }

  public final void update(byte[] Buffer) {
    update(Buffer, 0, Buffer != null ? Buffer.length : (0));
  }

  public final void update(byte[] Buffer, int Offset, int Count) {
    int word = 0;
    if ((Buffer != null ? Buffer.length : (0)) == 0 || Count == 0) {
      return;
    }
    if (FBufferUsed) {
      // The held byte was the low half of a word split across calls, and this call's first byte
      // becomes its high half.
      word = (Buffer[Offset] & 0xFF) << 8;
      word = (((FBuffer & 0xFFFF) | word) & 0xFFFF);
      Offset++;
      Count--;
      if (word != 0) {
        FCurrent += word;
        if ((FCurrent & ~0xFFFF) != 0) {
          // Folds the carry back so the sum stays within 16 bits, e.g. 0xFFFF + 0x0002 = 0x10001
          // becomes 0x0001 + 1 = 0x0002.
          FCurrent = (FCurrent & 0xFFFF) + ((FCurrent & ~0xFFFF) >>> 16);
        }
      }
      FBuffer = (0 & 0xFFFF);
      FBufferUsed = false;
    }
    while (true) {
      if (!(Count > 1)) break;
      word = (Buffer[Offset] & 0xFF);
      Offset++;
      word = ((word | (Buffer[Offset] & 0xFF) << 8) & 0xFFFF);
      Offset++;
      Count -= 2;
      if (word == 0) {
        continue;
      }
      FCurrent += word;
      if ((FCurrent & ~0xFFFF) != 0) {
        FCurrent = (FCurrent & 0xFFFF) + ((FCurrent & ~0xFFFF) >>> 16);
      }
      
      
    }
    if (Count == 0) {
      return;
    }
    FBuffer = (short)(Buffer[Offset] & 0xFF);
    FBufferUsed = true;
  }

}
