package ObnoRix.SSLClient;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSessionTicketSSLExtension;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// Record helpers of the TElSSLClient class: deflate compression and decompression,
// AEAD and ChaCha nonce and additional-data construction, and the writer that
// assembles the ClientHello extensions block.
public class TElSSLClient extends TElSSLClass {
  protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
  protected byte[] FInputGCMNonce;
  protected long FTLS1ClientSeqNum;
  protected long FTLS1ServerSeqNum;
  /**
   * Sequence number used for DTLS records whose epoch differs from FTLS1ClientEpoch.
   */
  protected long FTLS1PrevClientSeqNum;
  protected int FTLS1ClientEpoch;
  protected byte[] FTLS1ClientWriteIV;
  protected TZlibContext FTLS1ZlibInputCtx;
  protected TZlibContext FTLS1ZlibOutputCtx;
  protected TElClientSSLExtensions FExtensions;
  protected byte[] FSessionTicket;

  protected final boolean tls1Compress(byte[] inBuffer) {
    byte[] tmpBuf = new byte[0];
    boolean result;
    int oldLen = 0;
    int outSize = 0;
    int inSize = 0;

    result = false;
    try {
      inSize = inBuffer == null ? 0 : inBuffer.length;
      result = true;

      oldLen = super.FCompressionResult == null ? 0 : super.FCompressionResult.length;
      // make tmpBuf large enough to accomodate compressed data
      outSize = (int)(system.fpc_round_real(inSize * 1.0001) + 12);
      // Worked number: 1000 input bytes reserve round(1000.1) + 12 = 1012 bytes, which leaves room
      // for data that does not shrink.
      byte[][] tmpBufRef = new byte[1][];
      tmpBufRef[0] = tmpBuf;
      SBUtils.setLength(tmpBufRef, outSize);
      tmpBuf = tmpBufRef[0];
      byte[][] compressionResultRef = new byte[1][];
      compressionResultRef[0] = super.FCompressionResult;
      // FCompressionResult is grown by the worst case first and trimmed to the real size after
      // compression. New output goes after the existing oldLen bytes, so results accumulate across
      // calls.
      SBUtils.setLength(compressionResultRef, oldLen + outSize);
      super.FCompressionResult = compressionResultRef[0];
      try {
        {
          TZlibContext context = FTLS1ZlibOutputCtx;
          byte[][] outBufRef = new byte[1][];
          outBufRef[0] = tmpBuf;
          int[] outSizeRef = new int[1];
          outSizeRef[0] = outSize;
          SBZlib.compress(/*var*/context, inBuffer, inSize, /*var*/outBufRef, /*var*/outSizeRef);
          tmpBuf = outBufRef[0];
          outSize = outSizeRef[0];
        }

        SBUtils.sbMove(tmpBuf, 0, super.FCompressionResult, oldLen, outSize);
        byte[][] trimmedResultRef = new byte[1][];
        trimmedResultRef[0] = super.FCompressionResult;
        SBUtils.setLength(trimmedResultRef, oldLen + outSize);
        super.FCompressionResult = trimmedResultRef[0];
      } catch (Exception e) {
        // An exception the default handler does not rethrow becomes a false result. tmpBuf is
        // still released in the finally block.
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        result = false;
      }
    } finally {
      byte[][] releaseRef = new byte[1][];
      releaseRef[0] = tmpBuf;
      SBUtils.releaseArray(releaseRef);
      tmpBuf = releaseRef[0];
    }
    return result;
  }

  protected final boolean tls1Decompress(byte[] inBuffer) {
    try {
      boolean result = false;
      result = true;
      try {
        {
          TZlibContext context = FTLS1ZlibInputCtx;
          int inLen = inBuffer == null ? 0 : inBuffer.length;
          // The callback is found by reflection from the name "zlibOutputFunc" and these three
          // parameter types. Renaming that method or changing its signature breaks decompression
          // without any compile error.
          Class[] paramTypes = new Class[3];
          paramTypes[0] = Class.forName("[B");
          paramTypes[1] = int.class;
          paramTypes[2] = TObject.class;
          SBZlib.decompressEx(/*var*/context, inBuffer, inLen, 
                  (TSBZLibOutputFunc)new TSBZLibOutputFunc(this, "zlibOutputFunc", paramTypes), null);
        }

      } catch (Exception e) {
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
        result = false;
      }
      return result;
    } catch (Throwable undeclared) {
      throw rethrow$(undeclared);
    }
  }

  /**
   * Receives each decompressed chunk and appends size bytes to FDecompressionResult. Output from
   * successive calls accumulates until the caller clears that field. It always returns true.
   */
  protected final boolean zlibOutputFunc(byte[] buffer, int size, TObject param) {
    boolean result = false;
    result = false;
    int oldLen = 0;
    oldLen = super.FDecompressionResult == null ? 0 : super.FDecompressionResult.length;
    byte[][] decompressionResultRef = new byte[1][];
    decompressionResultRef[0] = super.FDecompressionResult;
    SBUtils.setLength(decompressionResultRef, oldLen + size);
    super.FDecompressionResult = decompressionResultRef[0];
    SBUtils.sbMove(buffer, 0, super.FDecompressionResult, oldLen, size);
    result = true;
    return result;
  }

  /**
   * Draws 8 fresh random bytes as the explicit nonce and hands them back through expNonce[0]. The
   * result is the first four bytes of the client write IV followed by those 8 bytes. The IV prefix
   * is copied only when the IV holds at least four bytes.
   */
  protected final byte[] tls1GenerateAEADNonce(byte[][] expNonce) {
    byte[] result = new byte[0];
    byte[][] expNonceRef = new byte[1][];
    expNonceRef[0] = expNonce[0];
    SBUtils.setLength(expNonceRef, 8);
    expNonce[0] = expNonceRef[0];
    int offset = 0;
    int count = expNonce[0] == null ? 0 : expNonce[0].length;
    SBRandom.sbRndGenerate(expNonce[0], offset, count);
    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, 12);
    result = resultRef[0];

    if ((FTLS1ClientWriteIV == null ? 0 : FTLS1ClientWriteIV.length) >= 4)
      SBUtils.sbMove(FTLS1ClientWriteIV, 0, result, 0, 4);
    SBUtils.sbMove(expNonce[0], 0, result, 4, 8);
    return result;
  }

  /**
   * The result is the first four bytes of FInputGCMNonce followed by expNonceLen bytes read from
   * expNonce at expNonceIndex. An 8-byte explicit nonce gives 12 bytes.
   */
  protected final byte[] tls1BuildRemoteAEADNonce(byte[] expNonce, int expNonceIndex, int expNonceLen) {
    byte[] result = new byte[0];
    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, expNonceLen + 4);
    result = resultRef[0];
    if ((FInputGCMNonce == null ? 0 : FInputGCMNonce.length) >= 4)
      SBUtils.sbMove(FInputGCMNonce, 0, result, 0, 4);
    SBUtils.sbMove(expNonce, expNonceIndex, result, 4, expNonceLen);
    return result;
  }

  /**
   * Builds 12 bytes: four zero bytes, then the chosen sequence number as 8 big-endian bytes.
   * Worked number: sequence number 0x0102 gives ten zero bytes followed by 01 02.
   */
  protected final byte[] tls1BuildChaChaNonce(TSBRole role, int epoch) {
    byte[] result = new byte[0];
    int i = 0;
    long seqNum = 0;
    // Any role with a nonzero ordinal takes the server counter. Under DTLS, a record whose epoch
    // differs from the current client epoch takes FTLS1PrevClientSeqNum instead.
    if (role.fpcOrdinal() != 0)
      seqNum = FTLS1ServerSeqNum;
    else if (!super.FUseDTLS)
      seqNum = FTLS1ClientSeqNum;
    else if (FTLS1ClientEpoch != epoch)
      seqNum = FTLS1PrevClientSeqNum;
    else
      seqNum = FTLS1ClientSeqNum;
    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, 12);
    result = resultRef[0];
    for (i = 0; i <= 3; i++)
      result[i] = (byte)(0);
    for (i = 1; i <= 8; i++)
      result[i + 3] = (byte)((long)(seqNum >>> (8 - i) * 8) & 0xFF);
    return result;
  }

  /**
   * Builds the 13-byte AEAD additional data: an 8-byte big-endian sequence number, the content
   * type, two version bytes and a 2-byte big-endian length. The sequence number is chosen the same
   * way as in tls1BuildChaChaNonce.
   */
  protected final byte[] tls1GenerateAEADAdditionalData(TSBRole role, TSSL3ContentType contentType, 
          int len, int epoch) {
    byte[] result = new byte[0];
    long seqNum = 0;
    int i = 0;
    if (role.fpcOrdinal() != 0)
      seqNum = FTLS1ServerSeqNum;
    else if (!super.FUseDTLS)
      seqNum = FTLS1ClientSeqNum;
    else {
      if (FTLS1ClientEpoch != epoch)
        seqNum = FTLS1PrevClientSeqNum;
      else
        seqNum = FTLS1ClientSeqNum;
    }

    byte[][] resultRef = new byte[1][];
    resultRef[0] = result;
    SBUtils.setLength(resultRef, 13);
    result = resultRef[0];
    for (i = 1; i <= 8; i++)
      result[i - 1] = (byte)((long)(seqNum >>> (8 - i) * 8) & 0xFF);
    // Maps the enum ordinal to the TLS wire content types 20 to 24. Any other ordinal leaves byte
    // 8 untouched by this switch.
    switch (contentType.fpcOrdinal()) {
      case 0: {
        result[8] = 20;
        break;
      }

      case 1: {
        result[8] = 21;
        break;
      }

      case 2: {
        result[8] = 22;
        break;
      }

      case 3: {
        result[8] = 23;
        break;
      }

      case 4: {
        result[8] = 24;
        break;
      }

    }
    // Under DTLS with option bit 2 set, the version bytes are fixed at 3,1 instead of the
    // negotiated version.
    if (!super.FUseDTLS || (short)(((TElSSLClass)this).getOptions() & 2) != 2) {
      result[9] = (byte)(super.FSSLVersion.Major & 0xFF);
      result[10] = (byte)(super.FSSLVersion.Minor & 0xFF);
    } 
    else {
      result[9] = 0x03;
      result[10] = 0x01;
    }
    // Only the low 16 bits of len are kept. Worked number: len 300 gives 0x01 0x2C.
    result[11] = (byte)((len >>> 8) & 0xFF);
    result[12] = (byte)(len & 0xFF);
    return result;
  }

  /**
   * Writes the ClientHello extensions block into buffer[0]. The block is a 2-byte big-endian total
   * length followed by every enabled extension in the fixed order below, with the other extensions
   * last in index order.
   */
  protected final void tls1WriteExtensions(byte[][] buffer) {
    $SBSSLClient$$_fpc_nestedvars$397 nestedVars = new $SBSSLClient$$_fpc_nestedvars$397();
    nestedVars.$hiddenExtensions = new byte[0];
    int i = 0;
    TElSessionTicketSSLExtension ticket = null;
    try {
      byte[][] extensionsRef = new byte[1][];
      extensionsRef[0] = nestedVars.Extensions;
      // These two bytes are reserved now and filled with the total length once every extension has
      // been appended.
      SBUtils.setLength(extensionsRef, 2);
      nestedVars.Extensions = extensionsRef[0];
      // Server name is sent only when it is enabled and holds at least one name.
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getServerName()).getEnabled()
            && ((TElCustomSSLExtensions)FExtensions).getServerName().getCount() > 0)
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getServerName()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTrustedCAs()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getTrustedCAs()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getClientCertURLs()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getClientCertURLs()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getCertificateStatus()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getCertificateStatus()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getUserName()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getUserName()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getCertHashTypes()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getCertHashTypes()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getECCurves()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getECPoints()));
      if (((TElCustomSSLExtension)FExtensions.getServerCertificateType()).getEnabled()) {
        // When no types are listed, or only X.509, the extension is left out. It is also disabled
        // and cleared on FExtensions itself, so it stays off for later hellos.
        if (FExtensions.getServerCertificateType().getCertTypesCount() == 0 || (FExtensions.getServerCertificateType().getCertTypesCount() == 1
              && FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctX509))) {
          ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(false);
          FExtensions.getServerCertificateType().clearCertTypes();
        } 
        else {
          // Ordinal 0 picks type 20 when raw public keys are listed and 9 otherwise. Ordinals 1
          // and 2 force 9 or 20. Any other ordinal keeps whatever type was set before.
          switch (FUsedCertificateTypeExtension.fpcOrdinal()) {
            case 0: {
              if (!FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey))
                ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
              else
                ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(20);
              break;
            }

            case 1: {
              ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
              break;
            }

            case 2: {
              ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(20);
              break;
            }

          }
          $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, FExtensions.getServerCertificateType()));
        }

      } 
      if (((TElCustomSSLExtension)FExtensions.getClientCertificateType()).getEnabled()) {
        if (FExtensions.getClientCertificateType().getCertTypesCount() == 0 || (FExtensions.getClientCertificateType()
              .getCertTypesCount() == 1 && FExtensions.getClientCertificateType()
              .checkCertType(TElSSLCertificateType.ctX509))) {
          ((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(false);
          FExtensions.getClientCertificateType().clearCertTypes();
        } 
        else {
          ((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
          $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, FExtensions.getClientCertificateType()));
        }

      }
      // A temporary session ticket extension carries FSessionTicket. It is freed even if saving it
      // throws.
      if (((TElCustomSSLExtensions)FExtensions).getStatelessTLS()) {
        ticket = new TElSessionTicketSSLExtension();
        try {
          ticket.setTicket(FSessionTicket);
          $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ticket));
        } finally {
          Object[] ticketRef = new Object[1];
          ticketRef[0] = ticket;
          SBUtils.freeAndNil(ticketRef);
          ticket = (TElSessionTicketSSLExtension) ticketRef[0];
        }

      }

      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getHeartbeat()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getSRP()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getSRP()));
      if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret()).getEnabled())
        $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret()));
      for (int lastIndex = ((TElCustomSSLExtensions)FExtensions).getOtherCount() - 1, index = 0; index <= lastIndex; index++) {
        i = index;
        if (((TElCustomSSLExtensions)FExtensions).getOtherExtension(i).getEnabled())
          $tls1WriteExtensions$1638$addExtension(nestedVars, $tls1WriteExtensions$1638$saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getOtherExtension(i)));
      }

      // the first two bytes hold the total length of the extensions that follow
      i = (nestedVars.Extensions == null ? 0 : nestedVars.Extensions.length) - 2;
      // With no extension appended, the result is an empty array, not a zero length prefix. Worked
      // number: 300 bytes of extensions give the prefix 0x01 0x2C.
      if (i <= 0)
        buffer[0] = SBUtils.emptyArray();
      else {
        nestedVars.Extensions[0] = (byte)((long)(i >>> 8) & 0xFF);
        nestedVars.Extensions[1] = (byte)(i & 0xFF);
        // The caller gets a copy, and the working array is released in the finally block.
        buffer[0] = SBUtils.cloneArray(nestedVars.Extensions);
      }
    } finally {
      byte[][] releaseRef = new byte[1][];
      releaseRef[0] = nestedVars.Extensions;
      SBUtils.releaseArray(releaseRef);
      nestedVars.Extensions = releaseRef[0];
    }
  }
}
