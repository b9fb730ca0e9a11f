/*
 * Static helpers and constants for the SSH server: byte search, integer max, length-prefixed
 * big-endian encoding of byte strings, and mapping of authentication method names to numeric
 * flags. The helpers keep no state of their own. The mutable shared values are static fields:
 * G_TickCounter, which tickCounter bumps; tickCounterMaxCount; and the buffers and int tables the
 * static initializer sets up when the class loads.
 */
package ObnoRix.SSHServer;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.SSHCommon.SBSSHConstants;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.system;

public final class SBSSHServer {
  /**
   * Equals the value lookupAuthMethod returns for the none method.
   */
  static final byte SSH_AUTH_TYPE_NONE = 0x00;

  /**
   * Adds one to the shared static G_TickCounter on each call.
   */
  static final void tickCounter() {
    G_TickCounter++;
  }

  // Returns the first offset of SubStr within Str, or -1 if it does not occur.
  static final int memPos(byte[] SubStr, int SubStrSize, byte[] Str, int Size) {
    int result = 0;
    int pos = 0;
    result = -1;
    // The last start tested is Size - SubStrSize, so a comparison never reads past Size. When
    // SubStrSize exceeds Size the loop never runs and the result is -1. Example: "ab" in "xxab"
    // tests starts 0, 1 and 2 and returns 2.
    for (int last =  (Size - SubStrSize), index =  pos; last >= index; index++) {
      if (SBUtils.compareMem(SubStr, 0, Str, index, SubStrSize)) {
        result = index;
        return result;
      }
    }
    return result;
  }

  static final int max(int A, int B) {
    int result = 0;
    if  (B > A) {
      result = B;
    } else  {
      result = A;
    }
    return result;
  }

  // Prefixes S with its 4-byte big-endian length; a zero byte is inserted
  // when the first byte has its high bit set.
  static final byte[] writeInt(byte[] S) {
    byte[] result = new byte[0];
    byte[] Tmp1 = new byte[0];
    byte[] Tmp2 = new byte[0];
    int Size = 0;
    boolean F = false;
    // A null S counts as length 0, which gives a header of four zero bytes.
    Size = (((S) != null) ? ((S).length) : 0);
    F = false;
    if  (Size > 0) {
      // Masking with 0xFF turns the signed Java byte into 0 to 255, so this tests the high bit.
      // The inserted zero byte keeps the value from reading as negative under the SSH mpint rule,
      // and Size counts that byte.
      if  ((S[0] & 0xFF) >= 0x80) {
        Size++;
        F = true;
      }
    }
    // Writes the 4-byte big-endian length header. Example: S = {0x80, 0x01} gives Size 3 and the
    // result 00 00 00 03 00 80 01, while S = {0x05} gives 00 00 00 01 05.
    result = (byte[])  system.fpc_setlength_dynarr_generic(result, new byte[4], false, true);
    result[0] = ((byte) ((Size >>> 24) & 0xff));
    result[1] = ((byte) ((((Size >>> 16) & 0xff) & 0xFF)));
    result[2] = ((byte) ((((Size >>> 8) & 0xff) & 0xFF)));
    result[3] = ((byte) (((Size & 0xff) & 0xFF)));
    Tmp1 = result;
    if  (!F) {
      result = SBUtils.sbConcatArrays(Tmp1, S);
    } else  {
      Tmp2 = SBUtils.getByteArrayFromByte((byte) 0x00);
      // The parts are joined in this order: header, zero pad, then content.
      byte[][] parts = new byte[3][];
      system.fpc_initialize_array_dynarr(parts, 0);
      byte[][] partsAlias = parts;
      byte[][] partsAlias2 = partsAlias;
      partsAlias2[0] = Tmp1;
      partsAlias2[1] = Tmp2;
      partsAlias2[2] = S;
      result = SBUtils.sbConcatMultipleArrays(partsAlias);
      // Tmp2 goes to releaseArray through a one-element holder so the call can replace the
      // reference, which is read back afterwards.
      byte[][] single = new byte[1][];
      system.fpc_initialize_array_dynarr(single, 0);
      byte[][] singleAlias = single;
      singleAlias[0] = Tmp2;
      SBUtils.releaseArray(singleAlias);
      Tmp2 = singleAlias[0];
    }
    // The same holder pattern is applied to the header Tmp1 on both branches, only after result
    // has been built.
    byte[][] tmp1Holder = new byte[1][];
    system.fpc_initialize_array_dynarr(tmp1Holder, 0);
    byte[][] tmp1Alias = tmp1Holder;
    tmp1Alias[0] = Tmp1;
    SBUtils.releaseArray(tmp1Alias);
    Tmp1 = tmp1Alias[0];
    return result;
  }

  // Maps an SSH authentication method name to its type flag, or -1 if unknown.
  static final int lookupAuthMethod(byte[] name) {
    int result = -1;
    // Names are compared by content, so the bytes must match a constant exactly. Any other name
    // falls through and returns -1.
    if  (SBUtils.compareContent(name, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_NONE))) {
      result = 0;
    } else if  (SBUtils.compareContent(name, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PUBLICKEY))) {
      // Results other than none are distinct single bits (2, 4, 8, 16). None maps to 0, which
      // equals SSH_AUTH_TYPE_NONE.
      result = 2;
    } else if  (SBUtils.compareContent(name, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_PASSWORD))) {
      result = 4;
    } else if  (SBUtils.compareContent(name, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_HOSTBASED))) {
      result = 8;
    } else if  (SBUtils.compareContent(name, TByteArrayConst.assign(SBSSHConstants.SSH_CONST_BUF_KEYBOARD_INTERACTIVE))) {
      result = 16;
    }
    return result;
  }

  /**
   * Both buffers are filled once by the static initializer from fixed identification texts.
   */
  static TByteArrayConst SSH_BUFFER_SECURE_SHELL =  new TByteArrayConst();
  static TByteArrayConst SSH_BUFFER_FSECURE_CLIENT =  new TByteArrayConst();
  static final String SPrematureAuthUse = "Premature use of 'ssh-userauth'";
  static final String SPrematureConnUse = "Premature use of 'ssh-connection'";
  static final byte SSH_OPEN_ADMINISTRATIVELY_PROHIBITED = (byte) 0x01;
  /**
   * Shared static value that tickCounter changes on every call.
   */
  static long G_TickCounter = 0;
  static int tickCounterMaxCount = 0x10;
  /**
   * Two 228-entry int tables, each filled by the static initializer.
   */
  static int[] SSH_MODULI_SIZES =  new int[228];
  static int[] SSH_GENERATORS =  new int[228];
  private static final void finalizeImplicit() {
  }

  static {
    system.fpc_tcon_longint_array_from_string("",
                                              SSH_MODULI_SIZES, 0, 228);
    system.fpc_tcon_longint_array_from_string("",
                                              SSH_GENERATORS, 0, 228);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("SSH Secure Shell", (short) 0))).fpcDeepCopy(SSH_BUFFER_SECURE_SHELL);
    TByteArrayConst.assign(SBUtils.createByteArrayConst(AnsistringClass.CreateFromLiteralStringBytes("3.2.0 F-Secure SSH Windows Client", (short) 0))).fpcDeepCopy(SSH_BUFFER_FSECURE_CLIENT);
  }
}
