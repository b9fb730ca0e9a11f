/*
 * Server-side SSH2 helpers that settle the negotiated algorithms from the client's eight
 * comma-separated name-lists, find a stored host key for a public-key algorithm, draw a
 * Diffie-Hellman group from the moduli tables by requested size, collect decompressed bytes, and
 * create and look up channel connections. Negotiation writes each chosen id into both FSSH2Params
 * and the matching F* field. Channel helpers share the FChannels list and the FLastChannelIndex
 * counter. dhN must be set before a group is chosen.
 */
package ObnoRix.SSHServer;
import ObnoRix.Base.SBMath;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TLInt;
import ObnoRix.SSHCommon.SBSSHConstants;
import ObnoRix.SSHCommon.TElCustomSSHTunnel;
import ObnoRix.SSHCommon.TElSSHAuthHandler;
import ObnoRix.SSHCommon.TElSSHClass;
import org.freepascal.rtl.TObject;

public class TElSSHServer extends TElSSHClass
{
  /**
   * Requested modulus size that findSuitableDHGroup compares against SSH_MODULI_SIZES.
   */
  protected int dhN;

  /**
   * Null until the first chunk arrives; this code only appends to it and never clears it.
   */
  protected byte[] FDecompressionBuffer;

  /**
   * Walks list indexes 0 to 7 in order and takes the first name in the client's list that maps to
   * a known id and is enabled locally, so the client's order decides among names both sides allow.
   * A required list with no match raises error 6, closes with code 2 and returns at once, leaving
   * every later parameter as it was.
   */
  protected final void ssh2ChooseAlgorithms(TElStringList KexLines)
  {
    String Lex = "";
    int i = 0;
    int tmp;
    TElStringTokenizer Tokenizer;

    tmp = 0;

    Tokenizer = new TElStringTokenizer();

    try
    {

      Tokenizer.setDelimiters(",");
      // Empty tokens are dropped, so "a,,b" yields only a and b.
      Tokenizer.setReturnEmptyTokens(false);
      Tokenizer.setTrimSpaces(true);

      /* KexAlgorithm */
      Tokenizer.setSourceString(((KexLines.getString(0))));
      // -1 marks "no acceptable name yet" and stays so if the list runs out.
      i = -1;

      while (true)
      {
        // The one-element array is getNext's by-reference out slot; its value is copied back into
        // Lex.
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetKexByName(Lex);

        // Unknown names map to -1 and are skipped, as are known ids switched off in
        // FKexAlgorithms.
        if ((tmp != -1) && (FKexAlgorithms[tmp]))
        {
          i = tmp;
          break;
        }
        // The rejected name is released before the next token replaces it.
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.KexAlgorithm = i;
      FKexAlgorithm = (short)i;

      // The hash id follows from the kex id: for example kex 7 gives 28933, kex 16 gives 28934,
      // and any id not listed, such as 0, falls through to 28929.
      if ((FKexAlgorithm == 3) || (FKexAlgorithm == 6) || ((FKexAlgorithm >= 9) && (FKexAlgorithm <= 13)) || (FKexAlgorithm == 18) || (FKexAlgorithm == 19))
        FSSH2Params.HashAlgorithm = 28932;
      else
      if ((FKexAlgorithm == 7) || (FKexAlgorithm == 14))
        FSSH2Params.HashAlgorithm = 28933;
      else
      if ((FKexAlgorithm == 8) || ((FKexAlgorithm >= 15) && (FKexAlgorithm <= 17)))
        FSSH2Params.HashAlgorithm = 28934;
      else
        FSSH2Params.HashAlgorithm = 28929;

      /* PublicKeyAlgorithm */

      Tokenizer.setSourceString(((KexLines.getString(1))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetPublicKeyAlgorithmByName(Lex);
        // A host-key algorithm must also pass publicKeyAvailable, so an enabled algorithm with no
        // usable key is passed over.
        if ((tmp != -1) && (getPublicKeyAlgorithm((short) tmp)) && (publicKeyAvailable(tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.ServerHostKeyAlgorithm = i;
      FPublicKeyAlgorithm = (short)i;

      /* Encryption Client->Server */

      Tokenizer.setSourceString(((KexLines.getString(2))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetEncryptionAlgorithmByName(Lex);
        // Both cipher directions use the same acceptance test but are chosen independently and may
        // differ.
        if ((tmp != -1) && (getEncryptionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.EncryptionAlgorithmCS = i;
      FEncryptionAlgorithmCS = (short)i;

      /* Encryption Server->Client */

      Tokenizer.setSourceString(((KexLines.getString(3))));
      i = -1;

      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetEncryptionAlgorithmByName(Lex);
        if ((tmp != -1) && (getEncryptionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.EncryptionAlgorithmSC = i;
      FEncryptionAlgorithmSC = (short)i;

      /* MAC Client->Server; ciphers with built-in integrity imply their own MAC id */

      if ((FEncryptionAlgorithmCS == 31) || (FEncryptionAlgorithmCS == 33))
        i = 16;
      else
      if ((FEncryptionAlgorithmCS == 32) || (FEncryptionAlgorithmCS == 34))
        i = 17;
      else
      if ((FEncryptionAlgorithmCS == 35) || (FEncryptionAlgorithmCS == 36))
        i = 18;
      else
      {
        // Only reached when the chosen cipher implies no MAC id, so list 4 is read only then.
        Tokenizer.setSourceString(((KexLines.getString(4))));
        i = -1;
        while (true)
        {
          String[] LexRef = new String[] { Lex };
          boolean HasNext = Tokenizer.getNext(LexRef);
          Lex = LexRef[0];
          if (!HasNext)
            break;
          tmp = ssh2GetMacAlgorithmByName(Lex);
          if ((tmp != -1) && (getMACAlgorithm((short)tmp)))
          {
            i = tmp;
            break;
          }
          LexRef = new String[] { Lex };
          SBUtils.releaseString(LexRef);
          Lex = LexRef[0];
        }

        // If the list itself selects one of the implied ids 16, 17 or 18, the client-to-server
        // cipher is overwritten with 31, 32 or 35. For example, MAC 17 replaces whatever cipher
        // was chosen above with 32.
        if (i == 16)
        {
          FSSH2Params.EncryptionAlgorithmCS = 31;
          FEncryptionAlgorithmCS = 31;
        }
        if (i == 17)
        {
          FSSH2Params.EncryptionAlgorithmCS = 32;
          FEncryptionAlgorithmCS = 32;
        }
        if (i == 18)
        {
          FSSH2Params.EncryptionAlgorithmCS = 35;
          FEncryptionAlgorithmCS = 35;
        }
      }

      // The implied ids are never -1, so this check can only trip after a failed list scan.
      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.MacAlgorithmCS = i;

      FMacAlgorithmCS = (short)i;

      /* MAC Server->Client */

      if ((FEncryptionAlgorithmSC == 31) || (FEncryptionAlgorithmSC == 33))
        i = 16;
      else
      if ((FEncryptionAlgorithmSC == 32) || (FEncryptionAlgorithmSC == 34))
        i = 17;
      else
      if ((FEncryptionAlgorithmSC == 35) || (FEncryptionAlgorithmSC == 36))
        i = 18;
      else
      {
        // Mirrors the client-to-server MAC step, reading list 5 and rewriting the server-to-client
        // cipher.
        Tokenizer.setSourceString(((KexLines.getString(5))));
        i = -1;
        while (true)
        {
          String[] LexRef = new String[] { Lex };
          boolean HasNext = Tokenizer.getNext(LexRef);
          Lex = LexRef[0];
          if (!HasNext)
            break;
          tmp = ssh2GetMacAlgorithmByName(Lex);
          if ((tmp != -1) && (getMACAlgorithm((short)tmp)))
          {
            i = tmp;
            break;
          }
          LexRef = new String[] { Lex };
          SBUtils.releaseString(LexRef);
          Lex = LexRef[0];
        }

        if (i == 16)
        {
          FSSH2Params.EncryptionAlgorithmSC = 31;
          FEncryptionAlgorithmSC = 31;
        }
        if (i == 17)
        {
          FSSH2Params.EncryptionAlgorithmSC = 32;
          FEncryptionAlgorithmSC = 32;
        }
        if (i == 18)
        {
          FSSH2Params.EncryptionAlgorithmSC = 35;
          FEncryptionAlgorithmSC = 35;
        }
      }

      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.MacAlgorithmSC = i;

      FMacAlgorithmSC = (short)i;

      /* Compression Client->Server */

      Tokenizer.setSourceString(((KexLines.getString(6))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetCompressionAlgorithmByName(Lex);
        if ((tmp != -1) && (getCompressionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      // No match is an error only when FRequestCompression is set; otherwise -1 is stored as the
      // client-to-server compression id.
      if (FRequestCompression)
      {
        if ((i == -1))
        {
          doError(6);
          closeByError(2, "Invalid packet");
          return;
        }
      }

      FSSH2Params.CompAlgorithmCS = i;
      FCompressionAlgorithmCS = (short)i;

      /* Compression Server->Client */

      Tokenizer.setSourceString(((KexLines.getString(7))));
      i = -1;
      while (true)
      {
        String[] LexRef = new String[] { Lex };
        boolean HasNext = Tokenizer.getNext(LexRef);
        Lex = LexRef[0];
        if (!HasNext)
          break;
        tmp = ssh2GetCompressionAlgorithmByName(Lex);
        if ((tmp != -1) && (getCompressionAlgorithm((short)tmp)))
        {
          i = tmp;
          break;
        }
        LexRef = new String[] { Lex };
        SBUtils.releaseString(LexRef);
        Lex = LexRef[0];
      }

      // Unlike the other direction, no match here always fails, whatever FRequestCompression says.
      if (i == -1)
      {
        doError(6);
        closeByError(2, "Invalid packet");
        return;
      }

      FSSH2Params.CompAlgorithmSC = i;
      FCompressionAlgorithmSC = (short)i;

    }
    finally
    {
      // Runs on every path, including the early returns, so the tokenizer is always freed.
      Object[] TokenizerRef = new Object[] { Tokenizer };
      SBUtils.freeAndNil(TokenizerRef);
      Tokenizer = (TElStringTokenizer) TokenizerRef[0];
    }
  }

  /**
   * Returns an index into getKeyStorage() for a key usable with Algorithm, or -1 when no storage
   * is set or nothing fits. Auth handlers are asked first, and the key list is scanned only if
   * none answers.
   */
  protected final int findKeyByAlgorithm(short Algorithm)
  {
    int result;
    TElSSHAuthHandler FAuthHandler;
    int I;

    result = -1;

    if (getKeyStorage() == null)
      return result;

    I = 0;
    // Handlers are asked in index order from 0. The loop stops at the first null handler or the
    // first non-negative answer, and a -1 answer moves on to the next index.
    do 
    {
      FAuthHandler = getAuthHandler(I);
      I++;
      if (FAuthHandler != null)
      {
        result = FAuthHandler.findKeyByAlgorithm(getKeyStorage(),Algorithm);
      }
    } while (!((FAuthHandler == null) || (result != -1)));

    if (result != -1)
      return result;

    for (int i = 0, u = getKeyStorage().getCount() - 1; i <= u; i++)
    {
      // Matching rules: key algorithm 0 answers request 1 and key algorithm 1 answers request 0. A
      // key of format ordinal 3 answers request 2 when its certificate algorithm is 0, and request
      // 3 when it is 4. A key of algorithm 2 answers when the curve table entry at its curve id
      // equals Algorithm. The first key in storage order that matches wins.
      if (((getKeyStorage().getKey(i).getAlgorithm() == 0) && (Algorithm == 1))
          || ((getKeyStorage().getKey(i).getAlgorithm() == 1) && (Algorithm == 0))
          || ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 3) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 0) && (Algorithm == 2))
          || ((getKeyStorage().getKey(i).getKeyFormat().fpcOrdinal() == 3) && (getKeyStorage().getKey(i).getCertificate().getPublicKeyAlgorithm() == 4) && (Algorithm == 3))
          || ((getKeyStorage().getKey(i).getAlgorithm() == 2)
              && (SBSSHConstants.SSH2EllipticCurvesPublickKeyTable[getKeyStorage().getKey(i).getCurveID()] == Algorithm)))
      {
        result = i;
        return result;
      }
    }

    return result;
  }

  /**
   * Loads into P and G the modulus and generator of a table entry whose size is the first one at
   * or above dhN, chosen at random among entries sharing that size. Returns false and leaves P and
   * G untouched when dhN exceeds entry 227, which the code treats as the largest size.
   */
  protected final boolean findSuitableDHGroup(TLInt P, TLInt G)
  {
    boolean result;
    int StartIndex;
    int EndIndex;
    int RealIndex;

    StartIndex = 0;
    EndIndex = 0;
    RealIndex = 0;

    if (dhN > SBSSHServer.SSH_MODULI_SIZES[227])
    {
      result = false;
      return result;
    }

    // After the guard above, some entry satisfies this test, so StartIndex is always set here.
    for (int i = 0; i <= 227; i++)
    {
      if (dhN <= SBSSHServer.SSH_MODULI_SIZES[i])
      {
        StartIndex = i;
        break;
      }
    }

    /* pick a random group among those of the same size */
    EndIndex = StartIndex + 1;
    // EndIndex becomes an exclusive bound over the run of equal sizes. For example, if entries 5
    // to 8 share a size and dhN fits entry 5, then StartIndex is 5, EndIndex is 9 and the run
    // holds 4 entries.
    for (int i = (StartIndex+1), u = 227; i <= u; i++)
    {
      if (SBSSHServer.SSH_MODULI_SIZES[StartIndex] != SBSSHServer.SSH_MODULI_SIZES[i])
        break;
      EndIndex++;
    }

    // EndIndex - StartIndex is the run length and is at least 1, since EndIndex starts at
    // StartIndex + 1.
    RealIndex = StartIndex + SBRandom.sbRndGenerate(EndIndex - StartIndex);

    TLInt[] PRef = new TLInt[] { P };
    SBMath.lInit(PRef, SBSSHConstants.SSH_MODULI[RealIndex]);
    P = PRef[0];
    // G is stored as a single-digit value holding only the table generator.
    G.Length = 1;
    G.Digits[0] = SBSSHServer.SSH_GENERATORS[RealIndex];

    result = true;
    return result;
  }

  /**
   * Decompression callback that appends the first Size bytes of Buffer after the existing content,
   * growing the array first. Param is ignored, and it always returns true. A Size of 0 leaves the
   * content unchanged.
   */
  protected final boolean decomprFunc(byte[] Buffer, int Size, TObject Param)
  {
    boolean result;
    int OldLen;

    OldLen = 0;
    if (FDecompressionBuffer!=null)
    {
      OldLen = FDecompressionBuffer.length;
    }
    byte[][] BufferRef = new byte[][] { FDecompressionBuffer };
    SBUtils.setLength(BufferRef, OldLen + Size);
    FDecompressionBuffer = BufferRef[0];
    SBUtils.sbMove(Buffer,0, FDecompressionBuffer,OldLen, Size);

    result = true;
    return result;
  }

  /**
   * Linear search of FChannels by local channel number; returns the first match or null.
   */
  protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByLocalChannel(int Channel)
  {
    TElSSHServerTunnelConnection result;

    result = null;
    for (int i = 0, u = FChannels.getCount() - 1; i <= u; i++)
    {
      if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getLocalChannel() == Channel)
      {
        result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
        return result;
      }
    }

    return result;
  }

  /**
   * Linear search by peer channel number. Connections just made by ssh2CreateChannel hold -1 here
   * until their peer number is assigned.
   */
  protected final TElSSHServerTunnelConnection ssh2GetTunnelConnectionByRemoteChannel(int Channel)
  {
    TElSSHServerTunnelConnection result;

    result = null;
    for (int i = 0, u = FChannels.getCount() - 1; i <= u; i++)
    {
      if (((TElSSHServerTunnelConnection) FChannels.getItem(i)).getRemoteChannel() == Channel)
      {
        result = (TElSSHServerTunnelConnection) FChannels.getItem(i);
        return result;
      }
    }

    return result;
  }

  /**
   * Fills Connection[0] with a new connection, freeing any previous one first. All flags start
   * cleared, the remote channel starts at -1, and the local channel is taken from
   * FLastChannelIndex. The connection is added to FChannels and, for a non-null Tunnel, registered
   * with that tunnel.
   */
  protected final void ssh2CreateChannel(TElCustomSSHTunnel Tunnel, TElSSHServerTunnelConnection[] Connection)
  {
    if (Connection[0] != null)
      SBUtils.freeAndNil(Connection);
    Connection[0] = new TElSSHServerTunnelConnection();
    Connection[0].FServerPF = false;
    Connection[0].FX11F = false;
    Connection[0].FSessionRequested = false;
    Connection[0].FSessionCompleted = false;
    Connection[0].setTunnel(Tunnel);
    Connection[0].setParent(this);
    Connection[0].setLocalChannelClosed(false);
    Connection[0].setRemoteChannelClosed(false);
    Connection[0].setLocalChannel(FLastChannelIndex);
    Connection[0].setRemoteChannel(-1);
    Connection[0].setInternalType(0);
    Connection[0].setInternalState(0);
    Connection[0].FAppDataCachedDuringKeyRenegotiation = false;
    FChannels.add(Connection[0]);
    if (Tunnel != null)
      Connection[0].getTunnel().addConnection(Connection[0]);

    // Incremented only after assignment, so each created channel gets the next number; for
    // example, a counter at 5 gives this channel 5 and leaves 6 for the next.
    FLastChannelIndex++;
  }

}
