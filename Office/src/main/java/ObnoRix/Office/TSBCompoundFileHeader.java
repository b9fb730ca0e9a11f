/*
 * Mirrors the fixed header of a compound file as a record whose trailing comments give each
 * field's byte offset. The constructor allocates both arrays but leaves CLSID null until
 * initialize runs, and release hands CLSID off for disposal. clone and fpcDeepCopy do the same
 * field-by-field copy, one into a fresh instance and one into a caller-supplied one.
 */
package ObnoRix.Office;

import ObnoRix.Base.SBUtils;

import java.util.UUID;

import org.freepascal.rtl.FpcBaseRecordType;
import org.freepascal.rtl.system;

public final class TSBCompoundFileHeader extends FpcBaseRecordType {

  public TSBCompoundFileHeader() {
    Signature = new byte[8];
    // 109 four-byte entries starting at offset 76 fill bytes 76 through 511, so the laid-out
    // header ends at 512 bytes.
    DIFAT = new int[109];
  }

  public byte[] Signature; // 0
  public UUID CLSID; // 8
  public short MinorVersion; // 24
  public short MajorVersion; // 26
  public short ByteOrder; // 28
  public short SectorShift; // 30
  public short MiniSectorShift; // 32
  public short Reserved1; // 34
  public int Reserved2; // 36
  public int DirectorySectorsCount; // 40
  public int FATSectorsCount; // 44
  public int FirstDirectorySector; // 48
  public int TransactionSignatureNumber; // 52
  public int MiniStreamCutoffSize; // 56
  public int FirstMiniFATSector; // 60
  public int MiniFATSectorsCount; // 64
  public int FirstDIFATSector; // 68
  public int DIFATSectorsCount; // 72
  /**
   * Both arrays keep the lengths set by the constructor; the copy methods write into the
   * destination's existing arrays and never reassign them.
   */
  public int[] DIFAT; // 76

  public final void initialize()
  {
    CLSID = new UUID(0,0);
  }

  public final void release()
  {
    // freeAndNil takes a one-element holder so that it can change the reference; whatever it
    // leaves in slot 0 is written back into CLSID.
    Object[] holder = new Object[1];
    holder[0]=CLSID;
    SBUtils.freeAndNil(holder);
    CLSID=(UUID)holder[0];
  }

  @Override
  public final Object clone() {
    TSBCompoundFileHeader result = null;
    result = new TSBCompoundFileHeader();
    system.fpc_copy_shallow_array(Signature, result.Signature, -1, -1);
    // The copy shares the source's UUID object, which is harmless because UUID instances are
    // immutable.
    result.CLSID = CLSID;
    // Masking with 0xffff and casting back to short leaves the value unchanged; for example, -1
    // stays -1.
    result.MinorVersion = (short)((MinorVersion&0xffff)&0xffff);
    result.MajorVersion = (short)((MajorVersion&0xffff)&0xffff);
    result.ByteOrder = (short)((ByteOrder&0xffff)&0xffff);
    result.SectorShift = (short)((SectorShift&0xffff)&0xffff);
    result.MiniSectorShift = (short)((MiniSectorShift&0xffff)&0xffff);
    result.Reserved1 = (short)((Reserved1&0xffff)&0xffff);
    result.Reserved2 = Reserved2;
    result.DirectorySectorsCount = DirectorySectorsCount;
    result.FATSectorsCount = FATSectorsCount;
    result.FirstDirectorySector = FirstDirectorySector;
    result.TransactionSignatureNumber = TransactionSignatureNumber;
    result.MiniStreamCutoffSize = MiniStreamCutoffSize;
    result.FirstMiniFATSector = FirstMiniFATSector;
    result.MiniFATSectorsCount = MiniFATSectorsCount;
    result.FirstDIFATSector = FirstDIFATSector;
    result.DIFATSectorsCount = DIFATSectorsCount;
    system.fpc_copy_shallow_array(DIFAT, result.DIFAT, -1, -1);
    return result;
  }

  public final void fpcDeepCopy(FpcBaseRecordType dest) {
    TSBCompoundFileHeader result;
    // dest must be a TSBCompoundFileHeader, or the cast throws ClassCastException, and its
    // Signature and DIFAT arrays must already exist because they are copied into.
    result = (TSBCompoundFileHeader) dest;
    system.fpc_copy_shallow_array(Signature, result.Signature, -1, -1);
    result.CLSID = CLSID;
    result.MinorVersion = (short)((MinorVersion&0xffff)&0xffff);
    result.MajorVersion = (short)((MajorVersion&0xffff)&0xffff);
    result.ByteOrder = (short)((ByteOrder&0xffff)&0xffff);
    result.SectorShift = (short)((SectorShift&0xffff)&0xffff);
    result.MiniSectorShift = (short)((MiniSectorShift&0xffff)&0xffff);
    result.Reserved1 = (short)((Reserved1&0xffff)&0xffff);
    result.Reserved2 = Reserved2;
    result.DirectorySectorsCount = DirectorySectorsCount;
    result.FATSectorsCount = FATSectorsCount;
    result.FirstDirectorySector = FirstDirectorySector;
    result.TransactionSignatureNumber = TransactionSignatureNumber;
    result.MiniStreamCutoffSize = MiniStreamCutoffSize;
    result.FirstMiniFATSector = FirstMiniFATSector;
    result.MiniFATSectorsCount = MiniFATSectorsCount;
    result.FirstDIFATSector = FirstDIFATSector;
    result.DIFATSectorsCount = DIFATSectorsCount;
    system.fpc_copy_shallow_array(DIFAT, result.DIFAT, -1, -1);
  }
}
