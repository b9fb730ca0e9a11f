/*
 * Decrypts an OpenPGP message as a push-style stream. On the first dataAvailable call, an async
 * TElPGPStreamProcessor is wired to the onProcessor* callbacks, which parse packets into two owned
 * lists of session-key entities. A data packet (tag 9 or 18) sets FState to 3, and processBlock
 * then buffers ciphertext in FCFBPrefix until 18 bytes or the end of data. findSuitableKey tries
 * keyring secret keys and then passphrases, checks each candidate with a two-byte quick check, and
 * initializeDecryption prepares FDecryptionCrypto, after which FState 2 decrypts each block as it
 * arrives. For tag 18, writeDecryptedData holds back the last 22 plaintext bytes and hashes the
 * rest, and nFinalize checks that trailer when the processor finishes.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPDecryptingStream extends TElPGPStream
{

  protected TElPGPKeyring FKeyring;
  protected TElPGPSymmetricallyEncrypted FSymEnc;
  protected boolean FIntegrityProtected;
  protected int FAlgorithm;
  protected TSBPGPProtectionType FProtection;
  protected TElPGPStreamProcessor FStreamProcessor;
  /**
   * Public-key session-key entities from tag 1 packets; this object owns them, and clearESK frees
   * them.
   */
  protected ArrayList FPKESKEntities;
  /**
   * Symmetric-key session-key entities from tag 3 packets, plus the one onProcessorPacket builds
   * when no session-key packet precedes the data; freed by clearESK.
   */
  protected ArrayList FSKESKEntities;
  protected TSBPGPPassphraseEvent FOnPassphrase;
  protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase;
  protected TSBPGPKeyIDsEvent FOnKeyIDs;
  protected TNotifyEvent FOnDecryptionStart;
  /**
   * Ciphertext buffered while FState is 3; after initializeDecryption it holds only the bytes that
   * follow the BlockSize + 2 prefix, until processBlock decrypts and empties it.
   */
  protected byte[] FCFBPrefix;
  /**
   * Streaming cipher built by initializeDecryption; processBlock feeds every later ciphertext byte
   * through decryptUpdate so the cipher state carries over between calls.
   */
  protected TElSymmetricCrypto FDecryptionCrypto;
  /**
   * Running hash over the decrypted prefix and the plaintext, used only when FIntegrityProtected
   * is set; nFinalize turns it into the digest.
   */
  protected TElHashFunction FHashFunction;
  /**
   * Plaintext held back by writeDecryptedData: fewer than 22 bytes until the first 22 arrive, then
   * exactly 22, so the trailer nFinalize checks is never written out.
   */
  protected byte[] FProtCache;
  protected boolean FSymmetricallyEncrypted;
  /**
   * Tag of the last packet header seen; onProcessorPacketProcessed reads it to tell whether the
   * data packet has just ended.
   */
  protected byte FLastPacket;
  /**
   * Set once the data packet (tag 9 or 18) is processed; it lets processBlock run the key search
   * on a short prefix and stops dataAvailable from forwarding more input.
   */
  protected boolean FNoMoreData;

  // Resizes a byte array through the reference-style SBUtils.setLength
  private static byte[] resizeBytes(byte[] value, int length)
  {
    byte[][] arrayRef = new byte[][] { value };
    SBUtils.setLength(arrayRef, length);
    return arrayRef[0];
  }

  /**
   * Frees every entity in both session-key lists before clearing them; the entities were created
   * in onProcessorPacket and are owned here.
   */
  protected final void clearESK()
  {
    int i = 0;

    i = 0;
    // The count-minus-one bound with a pre-decremented index runs the body once per item, and not
    // at all on an empty list.
    int stop = FSKESKEntities.getCount() - 1;
    if (stop >= i)
    {
      --i;
      do
      {
        ++i;
        ((TElPGPEntity)FSKESKEntities.getItem(i)).Free();
      } while (!(stop <= i)); 
    }
    FSKESKEntities.clear();
    i = 0;
    stop = FPKESKEntities.getCount() - 1;
    if (stop >= i)
    {
      --i;
      do
      {
        ++i;
        ((TElPGPEntity)FPKESKEntities.getItem(i)).Free();
      } while (!(stop <= i)); 
    }
    FPKESKEntities.clear();
  }

  /**
   * Resets the stream to FState 0 so that the next dataAvailable call wires the processor again;
   * drops collected session keys, buffered ciphertext, held-back plaintext and the processed byte
   * count.
   */
  protected void initialize()
  {
    super.FState = 0;
    clearESK();

    FCFBPrefix = resizeBytes(FCFBPrefix, 0);

    FProtCache = resizeBytes(FProtCache, 0);
    super.FProcessedLength = 0;
  }

  /**
   * Receives ciphertext from the processor. In FState 3 it appends to FCFBPrefix until the key can
   * be checked; in FState 2 it decrypts straight into FTempBuffer and passes the result on. Other
   * states ignore the input.
   */
  protected void processBlock(byte[] Buffer, int Index, int Size)
  {
    DecryptingStreamFrame frame = new DecryptingStreamFrame();
    int osz = 0;

    frame.self = this;
    if (super.FState == 3)
    {
      // Appends the new bytes after those already buffered, e.g. 10 buffered plus 12 new gives a
      // 22-byte prefix.
      osz = FCFBPrefix == null ? 0 : FCFBPrefix.length;
      FCFBPrefix = resizeBytes(FCFBPrefix, osz + Size);
      SBUtils.sbMove(Buffer, Index, FCFBPrefix, osz, Size);
      // FNoMoreData forces the key search even below 18 bytes, because no further input will
      // arrive once the data packet has ended.
      if ((enoughInputAvailable(frame)) || (FNoMoreData))
      {
        // A false result means no key matched; an unsupported session-key algorithm throws its own
        // exception inside findSuitableKey instead.
        if (!findSuitableKey(frame))
          throw new EElPGPDecryptionStreamException("No appropriate OpenPGP secret key for decryption found");
        // Switching to FState 2 before flushing the remainder sends every later block straight to
        // the decrypt branch.
        super.FState = 2;
        if (FCFBPrefix != null)
          osz = FCFBPrefix.length;
        else
          osz = 0;
        // FTempBuffer only grows, so one buffer serves all later blocks of equal or smaller size.
        if (super.FTempBufferSize < osz)
        {
          super.FTempBuffer = resizeBytes(super.FTempBuffer, osz);
          super.FTempBufferSize = osz;
        }
        byte[][] outRef = new byte[][] { super.FTempBuffer };
        // findSuitableKey has already consumed the BlockSize + 2 prefix bytes, so what remains
        // here is message ciphertext and is decrypted in one pass.
        osz = FDecryptionCrypto.decryptUpdate(FCFBPrefix, 0, osz, outRef, 0, osz);
        super.FTempBuffer = outRef[0];
        writeDecryptedData(super.FTempBuffer, 0, osz);
        FCFBPrefix = resizeBytes(FCFBPrefix, 0);
      }
    }
    else
      if (super.FState == 2)
      {
        // Decrypted output has the same length as the input, so the buffer is sized to Size.
        osz = Size;
        if (super.FTempBufferSize < osz)
        {
          super.FTempBuffer = resizeBytes(super.FTempBuffer, osz);
          super.FTempBufferSize = osz;
        }
        byte[][] outRef = new byte[][] { super.FTempBuffer };
        osz = FDecryptionCrypto.decryptUpdate(Buffer, Index, osz, outRef, 0, osz);
        super.FTempBuffer = outRef[0];
        writeDecryptedData(super.FTempBuffer, 0, osz);
      }

  }

  /**
   * Checks a candidate session key without touching the stream's cipher. It decrypts the first
   * BlockSize + 2 buffered bytes with a zero IV on a throwaway cipher and accepts the key when the
   * last two bytes repeat the two before them. It throws when fewer than BlockSize + 2 bytes are
   * buffered.
   */
  public final static boolean trySymmetricKey(DecryptingStreamFrame frame, int Alg, byte[] Key)
  {
    byte[] IV = new byte[0];
    byte[] Src = new byte[0];
    boolean Result = false;
    TElSymmetricCrypto Crypto = null;
    int BlockSize = 0;
    int OutSize = 0;

    Result = false;
    try 
    {
      BlockSize = SBPGPUtils.skGetBlockSize(Alg);
      // With a 16-byte block at least 18 bytes are required, matching the threshold in
      // enoughInputAvailable.
      if (BlockSize + 2 > (frame.self.FCFBPrefix == null ? 0 : frame.self.FCFBPrefix.length))
        throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[]{Integer.valueOf(6)
          }));
      IV = resizeBytes(IV, BlockSize);
      SBUtils.fillByteArray(IV, (byte) 0);
      TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
      SBPGPUtils.symmetricInitialize(Alg, cryptoRef, Key, IV);
      Crypto = cryptoRef[0];
      if (Crypto == null)
        Result = false;
      else
      {
        // IV is reused as the output buffer for the decrypted prefix, so it grows from BlockSize
        // to BlockSize + 2.
        Src = resizeBytes(Src, BlockSize + 2);
        IV = resizeBytes(IV, BlockSize + 2);
        SBUtils.sbMove(frame.self.FCFBPrefix, 0, Src, 0, BlockSize + 2);
        OutSize = BlockSize + 2;
        byte[][] ivRef = new byte[][] { IV };
        OutSize = Crypto.decrypt(Src, 0, BlockSize + 2, ivRef, 0, OutSize);
        IV = ivRef[0];
        cryptoRef[0] = Crypto;
        SBPGPUtils.symmetricFinalize(cryptoRef);
        Crypto = cryptoRef[0];
        // For an 8-byte block this compares byte 6 with byte 8 and byte 7 with byte 9; any
        // mismatch rejects the key.
        if ((IV[BlockSize - 2] != IV[BlockSize]) || (IV[1 + BlockSize] != IV[BlockSize - 1]))
          Result = false;
        else
          Result = true;
      }
    }
    finally
    {
      SBUtils.releaseArrays(new byte[][] { IV }, new byte[][] { Src });
    }
    return Result;
  }

  /**
   * Builds FDecryptionCrypto for the chosen key and consumes the BlockSize + 2 prefix from
   * FCFBPrefix. It returns false, and releases the new cipher, when the quick check fails.
   * Otherwise it prepares either CFB resynchronization (tag 9) or the integrity hash (tag 18).
   */
  public final static boolean initializeDecryption(DecryptingStreamFrame frame, int Alg, byte[] Key)
  {
    byte[] IV = new byte[0];
    boolean Result = false;
    int BlockSize = 0;
    int OutSize = 0;

    try 
    {
      Result = false;
      BlockSize = SBPGPUtils.skGetBlockSize(Alg);
      IV = resizeBytes(IV, BlockSize);
      SBUtils.fillByteArray(IV, (byte) 0);
      TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
      // Releases any cipher left by an earlier call so decryption always starts from a fresh
      // state.
      if (frame.self.FDecryptionCrypto != null)
      {
        cryptoRef[0] = frame.self.FDecryptionCrypto;
        SBPGPUtils.symmetricFinalize(cryptoRef);
        frame.self.FDecryptionCrypto = cryptoRef[0];
      }
      cryptoRef[0] = null;
      SBPGPUtils.symmetricInitialize(Alg, cryptoRef, Key, IV);
      frame.self.FDecryptionCrypto = cryptoRef[0];
      frame.self.FDecryptionCrypto.initializeDecryption();
      IV = resizeBytes(IV, BlockSize + 2);
      OutSize = BlockSize + 2;
      byte[][] ivRef = new byte[][] { IV };
      // decryptUpdate, unlike the one-shot decrypt in trySymmetricKey, leaves the cipher
      // positioned after the prefix for the data that follows.
      OutSize = frame.self.FDecryptionCrypto.decryptUpdate(frame.self.FCFBPrefix, 0, BlockSize + 2, ivRef, 0, OutSize);
      IV = ivRef[0];
      if ((IV[BlockSize - 2] != IV[BlockSize]) || (IV[1 + BlockSize] != IV[BlockSize - 1]))
      {
        cryptoRef[0] = frame.self.FDecryptionCrypto;
        SBPGPUtils.symmetricFinalize(cryptoRef);
        frame.self.FDecryptionCrypto = cryptoRef[0];
      }
      else
      {
        Result = true;
        if (!frame.self.FIntegrityProtected)
        {
          // For tag 9 data the cipher is restarted with an IV taken from ciphertext bytes 2
          // through BlockSize + 1, the OpenPGP CFB resynchronization step.
          frame.self.FDecryptionCrypto.getKeyMaterial().setIV(SBStrUtils.sbCopy(frame.self.FCFBPrefix, 2, BlockSize));
          frame.self.FDecryptionCrypto.initializeDecryption();
        }
        else
        {
          // Only version 1 of the tag 18 packet is handled; any other version aborts the stream.
          if (frame.self.FSymEnc.getVersion() != 1)
            throw new EElPGPDecryptionStreamException("Unsupported version");
          TElHashFunction[] hashRef = new TElHashFunction[1];
          if (frame.self.FHashFunction != null)
          {
            hashRef[0] = frame.self.FHashFunction;
            SBPGPMD.mdFinalize(hashRef);
            frame.self.FHashFunction = hashRef[0];
          }
          hashRef[0] = null;
          // The hash is created with id 2; nFinalize expects its digest to be 20 bytes.
          SBPGPMD.mdInitialize(hashRef, 2);
          frame.self.FHashFunction = hashRef[0];
          // IV now holds the decrypted prefix, and the integrity hash must cover these bytes
          // before any message plaintext.
          frame.self.FHashFunction.update(IV, 0, BlockSize + 2);
        }
        // The shift comes after the resync IV was read from the unshifted buffer. For example, 40
        // buffered bytes with a 16-byte block leave 22 bytes of message ciphertext.
        SBUtils.sbMove(frame.self.FCFBPrefix, BlockSize + 2, frame.self.FCFBPrefix, 0, (frame.self.FCFBPrefix == null ? 0 : frame.self.FCFBPrefix.length) - BlockSize - 2);
        frame.self.FCFBPrefix = resizeBytes(frame.self.FCFBPrefix, (frame.self.FCFBPrefix == null ? 0 : frame.self.FCFBPrefix.length) - BlockSize - 2);
      }
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { IV });
    }
    return Result;
  }

  /**
   * Decrypts an encrypted session key with a passphrase-derived key and a zero IV. It returns a
   * buffer of the same length, or an empty array when the cipher could not be created.
   */
  public final static byte[] decryptSymmetricKey(DecryptingStreamFrame frame, int Alg, byte[] EncryptedKey, byte[] Key)
  {
    byte[] Result = new byte[0];
    byte[] IV = new byte[0];
    TElSymmetricCrypto Crypto = null;
    int OutSize = 0;


    try 
    {
      IV = resizeBytes(IV, SBPGPUtils.skGetBlockSize(Alg));
      SBUtils.fillByteArray(IV, (byte) 0);
      TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[1];
      SBPGPUtils.symmetricInitialize(Alg, cryptoRef, Key, IV);
      Crypto = cryptoRef[0];
      if (Crypto == null)
        Result = SBUtils.emptyArray();
      else
      {
        OutSize = EncryptedKey == null ? 0 : EncryptedKey.length;
        Result = resizeBytes(Result, OutSize);
        byte[][] resultRef = new byte[][] { Result };
        OutSize = Crypto.decrypt(EncryptedKey, 0, OutSize, resultRef, 0, OutSize);
        Result = resultRef[0];
        cryptoRef[0] = Crypto;
        SBPGPUtils.symmetricFinalize(cryptoRef);
        Crypto = cryptoRef[0];
      }
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { IV });
    }
    return Result;
  }

  /**
   * Finds the session key. It first tries each public-key packet against matching keyring secret
   * keys, asking for key passphrases as needed. Then it repeatedly asks for a message passphrase
   * and tries every symmetric-key packet with it. On success it stores the algorithm, initializes
   * decryption and fires FOnDecryptionStart.
   */
  public final static boolean findSuitableKey(DecryptingStreamFrame frame)
  {
    TSBBoolean Cancel = new TSBBoolean();
    TSBString Pass = new TSBString();
    byte[] TmpKeyID = new byte[8];
    TElFindSecretKeyByIDResult FindRes = new TElFindSecretKeyByIDResult();
    byte[] Key = new byte[0];
    byte[] TmpKey = new byte[0];
    boolean Result = false;
    int I = 0;
    int J = 0;
    TElPGPSymmetricKeyEncryptedSessionKeyEntity Ent = null;
    TElPGPPublicKeyEncryptedSessionKeyEntity EntPK = null;
    int Alg = 0;
    int KeySize = 0;
    TElPGPCustomSecretKey SecretKey = null;
    boolean KeyAsked = false;
    boolean KeyFound = false;
    int Checksum = 0;
    boolean UnsupportedAlgErrorEncountered = false;
    int UnsupportedAlgValue = 0;

    Result = false;
    try 
    {
      KeyFound = false;
      UnsupportedAlgErrorEncountered = false;
      UnsupportedAlgValue = -1;
      TmpKey = resizeBytes(TmpKey, 0);
      Alg = 255;
      // The public-key pass is skipped entirely when no keyring is set.
      if (frame.self.FKeyring != null)
      {
        I = 0;
        int stop = frame.self.FPKESKEntities.getCount() - 1;
        if (stop >= I)
        {
          --I;
          do
          {
            ++I;
            EntPK = (TElPGPPublicKeyEncryptedSessionKeyEntity)frame.self.FPKESKEntities.getItem(I);
            // The key ID is copied into a fixed 8-byte buffer; an ID longer than 8 bytes makes
            // arraycopy throw.
            System.arraycopy(EntPK.getKeyID(), 0, TmpKeyID, 0, EntPK.getKeyID().length);
            FindRes = frame.self.FKeyring.findSecretKeyByID(TmpKeyID, 0);
            SecretKey = FindRes.Key;
            J = FindRes.Total;
            KeyAsked = false;
            // Total counts the matching secret keys, but only the first match is tried.
            if (J > 0)
            {
              // The key stays locked for the whole passphrase loop, and the finally block always
              // releases it.
              SecretKey.acquireLock();
              try 
              {
                do
                {
                  Pass.value = "";
                  Cancel  = TSBBoolean.assign(false);
                  // The handler is asked only for a protected key whose passphrase is not yet
                  // valid; every other case sets Cancel so the loop makes one attempt and stops.
                  if (!SecretKey.passphraseValid())
                  {
                    if (frame.self.FOnKeyPassphrase.method.code != null)
                    {
                      if (SecretKey.getProtection().fpcOrdinal() != 0)
                      {
                        if (!SecretKey.passphraseValid())
                        {
                          frame.self.FOnKeyPassphrase.invoke(frame.self, SecretKey, Pass, Cancel);
                          // An empty passphrase is accepted once; an empty answer to a repeated
                          // prompt cancels, so the handler cannot loop forever on blanks.
                          if ((SBStrUtils.stringIsEmpty(TSBString.assign(Pass))) && (KeyAsked))
                            Cancel  = TSBBoolean.assign(true);
                          if (TSBBoolean.not(Cancel))
                            KeyAsked = true;
                        }
                        else
                          Cancel  = TSBBoolean.assign(true);
                      }
                      else
                        Cancel  = TSBBoolean.assign(true);
                    }
                    else
                      Cancel  = TSBBoolean.assign(true);
                    SecretKey.setPassphrase(TSBString.assign(Pass));
                  }
                  if (SecretKey.passphraseValid())
                    try
                    {
                      TSBPGPEncryptedSymmetricKey EncryptedKey = new TSBPGPEncryptedSymmetricKey();
                      EntPK.getEncryptedKey().fpcDeepCopy(EncryptedKey);
                      // The decrypted block must be the algorithm byte, KeySize key bytes and a
                      // two-byte checksum, i.e. KeySize + 3 bytes in all.
                      TmpKey = SecretKey.decrypt(EncryptedKey);
                      if ((TmpKey == null ? 0 : TmpKey.length) < 1)
                        throw new EElPGPException("Bad decrypted key");
                      Alg = ((int)TmpKey[0] & 0xff);
                      KeySize = SBPGPUtils.skGetKeySize(Alg);
                      if ((TmpKey == null ? 0 : TmpKey.length) != KeySize + 3)
                        throw new EElPGPException("Bad decrypted key");
                      Checksum = 0;
                      J = 1;
                      int stop1 = KeySize;
                      if (stop1 >= J)
                      {
                        --J;
                        do
                        {
                          ++J;
                          Checksum = (((int)Checksum + (int)((int)TmpKey[J] & 0xff)) & 0xffff);
                        } while (!(stop1 <= J)); 
                      }
                      // The checksum is the sum of the key bytes modulo 65536, stored high byte
                      // first. For key bytes 0x01 and 0x02 the last two bytes must be 0x00 0x03.
                      if ((((int)((int)TmpKey[1 + KeySize] & 0xff) << 8) | (int)((int)TmpKey[2 + KeySize] & 0xff)) != Checksum)
                        throw new EElPGPException("Bad decrypted key");
                      Key = resizeBytes(Key, KeySize);
                      SBUtils.sbMove(TmpKey, 1, Key, 0, KeySize);
                      KeyFound = trySymmetricKey(frame, Alg, Key);
                    }
                    catch (Exception e)
                    {
                      // Errors that defaultExceptionHandler lets through count as a failed
                      // attempt; an unsupported algorithm also ends this key's loop and is
                      // remembered for the final error.
                      if (SBUtils.defaultExceptionHandler(e))
                        throw e;
                      if (e instanceof EElPGPUnsupportedAlgorithmException)
                      {
                        Cancel  = TSBBoolean.assign(true);
                        UnsupportedAlgErrorEncountered = true;
                        UnsupportedAlgValue = Alg;
                      }
                      KeyFound = false;
                    }
                  // The passphrase is cleared after every attempt, successful or not.
                  SecretKey.setPassphrase("");
                  if (TSBBoolean.or(Cancel, KeyFound))
                    break;
                } while (true); 
              }
              finally
              {
                SecretKey.releaseLock();
              }
              // The first key that passes the check ends the scan of public-key packets.
              if (KeyFound)
              {
                frame.self.FProtection = TSBPGPProtectionType.ptNormal;
                break;
              }
            }
          } while (!(stop <= I)); 
        }
      }
      // The passphrase loop repeats until the handler cancels or a key is found; with no handler
      // assigned, one round is tried with an empty passphrase.
      if ((!KeyFound) && (frame.self.FSKESKEntities.getCount() > 0))
        do
        {
          Cancel = TSBBoolean.assign(false);
          Pass.value = "";
          if (frame.self.FOnPassphrase.method.code != null)
            frame.self.FOnPassphrase.invoke(frame.self, Pass, Cancel);
          else
            Cancel = TSBBoolean.assign(true);
          I = 0;
          int stop = frame.self.FSKESKEntities.getCount() - 1;
          if (stop >= I)
          {
            --I;
            do
            {
              ++I;
              Ent = (TElPGPSymmetricKeyEncryptedSessionKeyEntity)frame.self.FSKESKEntities.getItem(I);
              Alg = Ent.getSymmetricAlgorithm();
              KeySize = SBPGPUtils.skGetKeySize(Alg);
              // The S2K specifier turns the passphrase into a key of the size the packet's
              // algorithm needs.
              TmpKey = Ent.getS2K().getSymmetricKey(TSBString.assign(Pass), KeySize);
              // With an encrypted key present, the derived key decrypts it. Without one, the
              // derived key itself is the session key and Alg stays the packet's algorithm.
              if ((Ent.getEncryptedKey() == null ? 0 : Ent.getEncryptedKey().length) != 0)
              {
                try 
                {
                  Key = decryptSymmetricKey(frame, Alg, Ent.getEncryptedKey(), TmpKey);
                }
                catch (Exception e)
                {
                  if (SBUtils.defaultExceptionHandler(e))
                    throw e;
                  Key = resizeBytes(Key, 0);
                }
                // The first decrypted byte names the session algorithm; e.g. 17 bytes yield Alg
                // and a 16-byte Key.
                if ((Key == null ? 0 : Key.length) >= 1)
                {
                  Alg = ((int)Key[0] & 0xff);
                  SBUtils.sbMove(Key, 1, Key, 0, (Key == null ? 0 : Key.length) - 1);
                  Key = resizeBytes(Key, (Key == null ? 0 : Key.length) - 1);
                }
              }
              else
                Key = TmpKey;
              try 
              {
                KeyFound = trySymmetricKey(frame, Alg, Key);
              }
              catch (Exception e)
              {
                if (SBUtils.defaultExceptionHandler(e))
                  throw e;
                KeyFound = false;
              }
              if (KeyFound)
              {
                // S2K types 0, 1 and 2 map to low, normal and high protection; other types leave
                // FProtection as it was.
                switch (((int)Ent.getS2K().getS2KType() & 0xff))
                {
                  case 0:
                    frame.self.FProtection = TSBPGPProtectionType.ptLow;
                    break;
                  case 1:
                    frame.self.FProtection = TSBPGPProtectionType.ptNormal;
                    break;
                  case 2:
                    frame.self.FProtection = TSBPGPProtectionType.ptHigh;
                    break;
                  default:
                    break;
                }
                break;
              }
            } while (!(stop <= I)); 
          }
        } while (!(TSBBoolean.or(Cancel, KeyFound)));
      // A plain miss returns false, and processBlock raises the no-key error.
      if (!KeyFound)
      {
        if (UnsupportedAlgErrorEncountered)
          throw new EElPGPDecryptionStreamException(SBStrUtils.format("Unsupported stream cipher algorithm : %d", new Object[]{Integer.valueOf(UnsupportedAlgValue)
            }));
      }
      else
      {
        frame.self.FAlgorithm = Alg;
        // The key already passed trySymmetricKey on the same bytes, so a failure here is reported
        // as an internal error.
        if (!initializeDecryption(frame, Alg, Key))
          throw new EElPGPInternalException(SBStrUtils.format("Internal exception [%d]", new Object[]{Integer.valueOf(7)
            }));
        if (frame.self.FOnDecryptionStart.method.code != null)
          frame.self.FOnDecryptionStart.invoke(frame.self);
      }
      Result = KeyFound;
    }
    finally
    {
      SBUtils.releaseArrays(new byte[][] { Key }, new byte[][] { TmpKey });
    }
    return Result;
  }

  /**
   * True once 18 ciphertext bytes are buffered, enough for BlockSize + 2 with blocks of up to 16
   * bytes.
   */
  public final static boolean enoughInputAvailable(DecryptingStreamFrame frame)
  {
    boolean Result = false;

    if ((frame.self.FCFBPrefix == null ? 0 : frame.self.FCFBPrefix.length) < 18)
      Result = false;
    else
      Result = true;
    return Result;
  }


  /**
   * Runs when the processor finishes. For tag 18 it checks the held-back 22-byte trailer against
   * the hash; in every case it then frees FSymEnc.
   */
  protected void nFinalize()
  {
    byte[] Digest = new byte[0];

    if (FIntegrityProtected)
    {
      try 
      {
        Digest = resizeBytes(Digest, 0);
        // A trailer of any length other than 22 bytes, including a message too short to fill
        // FProtCache, is treated as tampering.
        if ((FProtCache == null ? 0 : FProtCache.length) != 22)
          throw new EElPGPIntegrityViolationException("Message was tampered");
        if ((((int)FProtCache[0] & 0xff) != 211) || (((int)FProtCache[1] & 0xff) != 20))
          throw new EElPGPIntegrityViolationException("Message was tampered");
        // The trailer's first two bytes are hashed after all the plaintext, and its remaining 20
        // bytes must equal the resulting digest.
        FHashFunction.update(FProtCache, 0, 2);
        TElHashFunction[] hashRef = new TElHashFunction[] { FHashFunction };
        Digest = SBPGPMD.mdFinalize(hashRef);
        FHashFunction = hashRef[0];
        if (((Digest == null ? 0 : Digest.length) != 20) || (!SBUtils.compareMem(Digest, 0, FProtCache, 2, 20)))
          throw new EElPGPIntegrityViolationException("Message was tampered");
      }
      finally
      {
        SBUtils.releaseArray(new byte[][] { Digest });
      }
    }
    Object[] objectRef = new Object[] { FSymEnc };
    SBUtils.freeAndNil(objectRef);
    FSymEnc = (TElPGPSymmetricallyEncrypted) objectRef[0];
  }

  /**
   * Pulls raw input for the processor from the base stream's input function and adds it to
   * FProcessedLength; with no function assigned, Written is left as the processor passed it.
   */
  protected final void onProcessorRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
  {
    if (((TSBInputFunc) super.FInputFunc).method.code != null)
      Written[0] = ((TSBInputFunc) super.FInputFunc).invoke(Buffer, MaxSize, Last);
    super.FProcessedLength += Written[0];
  }

  /**
   * Everything the processor reports as data, which is the ciphertext of the data packet, goes
   * through processBlock.
   */
  protected final void onProcessorWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
  {
    processBlock(Buffer, Index, Size);
  }

  /**
   * Gives the processor an entity to parse each packet header into. Marker packets (tag 10) get
   * none, and any tag outside 1, 3, 9, 10 and 18 aborts the stream.
   */
  protected final void onProcessorPacket(TObject Sender, byte PacketTag, TElPGPEntity[] Entity, TSBBoolean Stop)
  {
    byte[] TmpKeyID = new byte[8];
    short PacketType = (short)(PacketTag & 0xff);
    byte[][] KeyIDs = new byte[0][];
    byte[] Buf = new byte[0];
    int I = 0;
    TElMemoryStream MemStream = null;

    try 
    {
      FLastPacket = (byte)PacketType;
      switch (PacketType)
      {
        case 1:
          Entity[0] = new TElPGPPublicKeyEncryptedSessionKeyEntity();
          FPKESKEntities.add(Entity[0]);
          break;
        case 3:
          Entity[0] = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
          FSKESKEntities.add(Entity[0]);
          break;
        case 10:
          break;
        case 9:
        case 18:
          // With no session-key packet before the data, a symmetric-key entity is loaded from a
          // fixed six-byte record so the passphrase path still has an entry to try.
          if ((FPKESKEntities.getCount() == 0) && (FSKESKEntities.getCount() == 0))
          {
            Entity[0] = new TElPGPSymmetricKeyEncryptedSessionKeyEntity();
            MemStream = new TElMemoryStream();
            Buf = resizeBytes(Buf, 6);
            Buf[0] = (byte)140;
            Buf[1] = (byte)4;
            Buf[2] = (byte)4;
            Buf[3] = (byte)1;
            Buf[4] = (byte)0;
            Buf[5] = (byte)1;
            MemStream.write(Buf, 0, 6);
            MemStream.setPosition(0L);
            try 
            {
              ((TElPGPSymmetricKeyEncryptedSessionKeyEntity)Entity[0]).loadFromStream(MemStream);
            }
            finally
            {
              Object[] objectRef = new Object[] { MemStream };
              SBUtils.freeAndNil(objectRef);
              MemStream = (TElMemoryStream) objectRef[0];
            }
            FSKESKEntities.add(Entity[0]);
          }
          // FSymEnc becomes the parse target for the data packet and is freed in nFinalize.
          FSymEnc = new TElPGPSymmetricallyEncrypted();
          ((TElPGPEntity)(FSymEnc)).setForceUndefLenProcessing(super.FIgnoreDataPacketLengthTag);
          Entity[0] = FSymEnc;
          super.FState = 3;
          // Only tag 18 carries the integrity trailer checked by writeDecryptedData and nFinalize.
          FIntegrityProtected = PacketType == 18;
          // The count includes any entity built above, so a message with no session-key packets
          // reports true.
          FSymmetricallyEncrypted = FSKESKEntities.getCount() > 0;
          I = 0;
          int stop = FPKESKEntities.getCount() - 1;
          if (stop >= I)
          {
            --I;
            do
            {
              ++I;
              // KeyIDs grows by one 8-byte row per public-key packet, and the loop fills the
              // newest row.
              KeyIDs = (byte [][])system.fpc_setlength_dynarr_multidim(KeyIDs, new byte[(KeyIDs == null ? 0 : KeyIDs.length) + 1][8], false, 2, 'B');
              System.arraycopy(((TElPGPPublicKeyEncryptedSessionKeyEntity)FPKESKEntities.getItem(I)).getKeyID(), 0, TmpKeyID, 0, ((TElPGPPublicKeyEncryptedSessionKeyEntity)FPKESKEntities.getItem(I)).getKeyID().length);
              System.arraycopy(TmpKeyID, 0, KeyIDs[(KeyIDs == null ? 0 : KeyIDs.length) - 1], 0, TmpKeyID.length);
            } while (!(stop <= I)); 
          }
          if (FOnKeyIDs.method.code != null)
            FOnKeyIDs.invoke(this, KeyIDs);
          break;
        default:
          throw new EElPGPDecryptionStreamException("Unexpected packet");
      }
    }
    finally
    {
      SBUtils.releaseArray(new byte[][] { Buf });
    }
  }

  protected final void onProcessorPacketProcessed(TObject Sender, TElPGPEntity Entity, TSBBoolean Continue)
  {
    // Continue is false only after the data packet, and FNoMoreData is set at the same moment.
    TSBBoolean.assign((FLastPacket != 9) && (FLastPacket != 18)).fpcDeepCopy(Continue);
    FNoMoreData = (FLastPacket == 9) || (FLastPacket == 18);
    // If the whole data packet was shorter than 18 bytes, FState is still 3 here, so an empty
    // block triggers the key search on what was buffered.
    if ((FNoMoreData) && (super.FState == 3))
      processBlock(SBUtils.emptyArray(), 0, 0);
  }

  /**
   * Verifies integrity before marking the stream finished with FState 255 and firing FOnFinish.
   */
  protected final void onProcessorFinish(TObject Sender)
  {
    nFinalize();
    super.FState = 255;
    if (((TNotifyEvent) super.FOnFinish).method.code != null)
      ((TNotifyEvent) super.FOnFinish).invoke(this);
  }

  /**
   * Passes plaintext on; for tag 18 it keeps the latest 22 bytes in FProtCache and writes and
   * hashes only bytes proven not to be part of the trailer.
   */
  protected final void writeDecryptedData(byte[] Buffer, int Index, int Size)
  {
    int osz = 0;
    int P = 0;

    if (!FIntegrityProtected)
      writeToOutput(Buffer, Index, Size);
    else
    {
      osz = FProtCache == null ? 0 : FProtCache.length;
      // Once 22 bytes are available in total, FProtCache is first filled to 22 from the input.
      if (osz + Size >= 22)
      {
        P = Index;
        if (osz < 22)
        {
          FProtCache = resizeBytes(FProtCache, 22);
          SBUtils.sbMove(Buffer, P, FProtCache, osz, 22 - osz);
          P += 22 - osz;
          Size -= 22 - osz;
        }
        // osz is how many cached bytes stay held back. With 22 cached and 5 new, osz is 17: 5
        // cached bytes are written, 17 shift to the front, and the 5 new bytes refill the tail.
        osz = (int) SBUtils.max(22 - Size, 0L);
        writeToOutput(FProtCache, 0, 22 - osz);
        FHashFunction.update(FProtCache, 0, 22 - osz);
        SBUtils.sbMove(FProtCache, 22 - osz, FProtCache, 0, osz);
        // With 30 new bytes and a full cache, osz is 0: all 22 cached bytes go out, then 8 input
        // bytes, and the last 22 input bytes become the new cache.
        writeToOutput(Buffer, P, osz + Size - 22);
        FHashFunction.update(Buffer, P, osz + Size - 22);
        P += osz + Size - 22;
        SBUtils.sbMove(Buffer, P, FProtCache, osz, 22 - osz);
      }
      else
      {
        // Below 22 bytes in total nothing can be released yet, so the input is only appended.
        FProtCache = resizeBytes(FProtCache, osz + Size);
        SBUtils.sbMove(Buffer, Index, FProtCache, osz, Size);
      }
    }
  }

  /**
   * The keyring is used only by findSuitableKey; with none set, only passphrase-protected session
   * keys can be found.
   */
  public final void setKeyring(TElPGPKeyring Value)
  {
    FKeyring = Value;
  }


  public TElPGPDecryptingStream()
  {
    super();
    FOnPassphrase = new TSBPGPPassphraseEvent();
    FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
    FOnKeyIDs = new TSBPGPKeyIDsEvent();
    FOnDecryptionStart = new TNotifyEvent();
    FStreamProcessor = new TElPGPStreamProcessor();
    // Async mode lets dataAvailable push input in steps instead of the processor reading
    // everything in one call.
    FStreamProcessor.setAsyncMode(true);
    FPKESKEntities = new ArrayList();
    FSKESKEntities = new ArrayList();
    FHashFunction = null;
    FDecryptionCrypto = null;

  }

  /**
   * Releases everything this stream owns: the session-key entities, cipher, hash, packet processor
   * and buffers.
   */
  public void Destroy()
  {
    clearESK();
    if (FDecryptionCrypto != null)
    {
      TElSymmetricCrypto[] cryptoRef = new TElSymmetricCrypto[] { FDecryptionCrypto };
      SBPGPUtils.symmetricFinalize(cryptoRef);
      FDecryptionCrypto = cryptoRef[0];
    }
    if (FHashFunction != null)
    {
      TElHashFunction[] hashRef = new TElHashFunction[] { FHashFunction };
      SBPGPMD.mdFinalize(hashRef);
      FHashFunction = hashRef[0];
    }
    Object[] objectRef = new Object[] { FPKESKEntities };
    SBUtils.freeAndNil(objectRef);
    FPKESKEntities = (ArrayList) objectRef[0];
    objectRef = new Object[] { FSKESKEntities };
    SBUtils.freeAndNil(objectRef);
    FSKESKEntities = (ArrayList) objectRef[0];
    objectRef = new Object[] { FStreamProcessor };
    SBUtils.freeAndNil(objectRef);
    FStreamProcessor = (TElPGPStreamProcessor) objectRef[0];

    byte[][] arrayRef = new byte[][] { FCFBPrefix };
    SBUtils.releaseArray(arrayRef);
    FCFBPrefix = arrayRef[0];
    arrayRef = new byte[][] { FProtCache };
    SBUtils.releaseArray(arrayRef);
    FProtCache = arrayRef[0];
    // No need to Free, since we don't own FKeyring

    FKeyring = null;
    FSymEnc = null;
    super.Destroy();
  }

  /**
   * The first call wires the processor callbacks by method name and starts processing. Later calls
   * resume the processor until the data packet has ended.
   */
  public void dataAvailable()
  {
    if (super.FState == 0)
    {
      FStreamProcessor.setOnRead(new TSBPGPReadEvent(this, "onProcessorRead", new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
      FStreamProcessor.setOnPacket(new TSBPGPPacketEvent(this, "onProcessorPacket", new Class[] { TObject.class, byte.class, TElPGPEntity[].class, TSBBoolean.class }));
      FStreamProcessor.setOnWrite(new TSBPGPWriteEvent(this, "onProcessorWrite", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
      FStreamProcessor.setOnFinish(new TNotifyEvent(this, "onProcessorFinish", new Class[] { TObject.class }));
      FStreamProcessor.setOnPacketProcessed(new TSBPGPPacketProcessedEvent(this, "onProcessorPacketProcessed", new Class[] { TObject.class, TElPGPEntity.class, TSBBoolean.class }));
      super.FState = 1;
      FStreamProcessor.process(null, null);
    }
    else
      if (!FNoMoreData)
        FStreamProcessor.dataAvailable();
  }
  
  
  public TElPGPKeyring getKeyring()
  {
    TElPGPKeyring result = null;
    result = FKeyring;
    return result;
  }

  public boolean getIntegrityProtected()
  {
    boolean result = false;
    result = FIntegrityProtected;
    return result;
  }

  public int getAlgorithm()
  {
    int result = 0;
    result = FAlgorithm;
    return result;
  }

  public TSBPGPProtectionType getProtection()
  {
    TSBPGPProtectionType result = TSBPGPProtectionType.ptNone;
    result = FProtection;
    return result;
  }

  public boolean getSymmetricallyEncrypted()
  {
    boolean result = false;
    result = FSymmetricallyEncrypted;
    return result;
  }

  /**
   * Returns a separate event object filled from the stored one, so changing the result does not
   * rebind the handler.
   */
  public TSBPGPPassphraseEvent getOnPassphrase()
  {
    TSBPGPPassphraseEvent result = new TSBPGPPassphraseEvent();
    FOnPassphrase.fpcDeepCopy(result);
    return result;
  }

  /**
   * Copies into the existing field object, so the stored event object stays the same one.
   */
  public void setOnPassphrase(TSBPGPPassphraseEvent Value)
  {
    Value.fpcDeepCopy(FOnPassphrase);
  }

  public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
  {
    TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
    FOnKeyPassphrase.fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent Value)
  {
    Value.fpcDeepCopy(FOnKeyPassphrase);
  }

  public TSBPGPKeyIDsEvent getOnKeyIDs()
  {
    TSBPGPKeyIDsEvent result = new TSBPGPKeyIDsEvent();
    FOnKeyIDs.fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyIDs(TSBPGPKeyIDsEvent Value)
  {
    Value.fpcDeepCopy(FOnKeyIDs);
  }

  public TNotifyEvent getOnDecryptionStart()
  {
    TNotifyEvent result = new TNotifyEvent();
    FOnDecryptionStart.fpcDeepCopy(result);
    return result;
  }

  public void setOnDecryptionStart(TNotifyEvent Value)
  {
    Value.fpcDeepCopy(FOnDecryptionStart);
  }


}
