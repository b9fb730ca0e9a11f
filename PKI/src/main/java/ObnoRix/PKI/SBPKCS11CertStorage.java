/*
 * Finds the storage context behind a certificate that came from a PKCS#11 token.
 * getContextByCertificate accepts only certificates whose getBelongsTo() is 2. It uses extractData
 * to split the certificate's storage name into a token serial, hash, slot ID, module ID and
 * consumer ID. It then walks the global module list, that module's slots, the slot's consumers and
 * finally the owning storage's context list, matching one field at each level. An unmarked
 * certificate or an unparsable name raises EElCertStorageError, while a miss at any level returns
 * null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCertStorageError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.system;

public final class SBPKCS11CertStorage
{
  static final String SPKCS11ProviderNotOpened = "PKCS#11 storage is not opened";
  static final String SNoPKCS11ProviderSpecified = "No PKCS#11 provider DLL has been specified";
  static final String SIndexOutOfBounds = "Index out of bounds";
  static final String SObjectNotFound = "Object not found";

  /**
   * The %d placeholder takes the certificate's algorithm number when the message is formatted.
   */
  static final String SAlgorithmDoesNotSupportEncryption = "Certificate algorithm (%d) does not support encryption";
  static final String SAlgorithmDoesNotSupportSigning = "Certificate algorithm (%d) does not support signing";

  static final String SInternalError = "Internal error";
  static final String SNotPKCS11Certificate = "Not a PKCS#11 certificate";
  static final String SUnsupportedCertificateType = "Unsupported certificate type";
  static final String SUnsupportedKeyType = "Unsupported key type";

  static final String SOnlyOneSessionAllowed = "Only one session allowed";
  static final String SComponentRequiresElevatedPermissions = "The component requires elevated permissions";
  static final String SPKCS11SessionDoesNotBelongToStorage = "The provided PKCS11 session was created by a different storage component";
  
  public final static TElPKCS11StgCtx getContextByCertificate(TElX509Certificate Cert)
  {
    TSBPKCS11CertStorageGetContextByCertificateVars nestedVars = new TSBPKCS11CertStorageGetContextByCertificateVars();
    String Hash = "";
    String Serial = "";
    byte []ModuleID = new byte[0]; 
    byte []ConsumerID = new byte[0];
    TElPKCS11StgCtx result = null;
    long SlotID = 0;
    int pos = 0;   
    int index = 0;
    TElPKCS11CertStorage Storage = null;

    // Any value other than 2 is rejected before the storage name is parsed.
    if (Cert.getBelongsTo() != 2)
      throw new EElCertStorageError(SNotPKCS11Certificate); 

    // One-element arrays serve as out parameters for extractData, and their contents are copied
    // back into the locals right after the call.
    String []SerialRef = new String[]{Serial};
    long []SlotIDRef = new long[]{SlotID};
    String []HashRef = new String[]{Hash};
    byte [][]ModuleIDRef = new byte[][]{ModuleID};
    byte [][]ConsumerIDRef = new byte[][]{ConsumerID};
    boolean extracted = extractData(
          nestedVars, Cert.getStorageName(), SerialRef, SlotIDRef, HashRef, ModuleIDRef, ConsumerIDRef);
    Serial = SerialRef[0];
    SlotID = SlotIDRef[0];
    Hash = HashRef[0];
    ModuleID = ModuleIDRef[0];
    ConsumerID = ConsumerIDRef[0];
    if (!extracted)
      throw new EElCertStorageError(SNotPKCS11Certificate); 

    result = null;
    Storage = null;

    index = -1;
    // Linear search comparing each module's unique ID bytes against the parsed module ID; the
    // first match wins, and index stays -1 if none matches.
    for (pos = 0; pos <= SBPKCS11Base.ModuleList.getModuleCount() - 1; pos++)
      if (SBUtils.compareMem(ModuleID, SBPKCS11Base.ModuleList.getModule(pos).getUniqueID()))
      {
        index = pos;
        break;
      }

    if (index != -1)
    {
      TElPKCS11Module aModule = SBPKCS11Base.ModuleList.getModule(index);

      index = -1;
      // A slot matches only if both its slot ID and its token serial agree; the string compare
      // returns 0 on equality.
      for (pos = 0; pos <= aModule.getSlotCount() - 1; pos++)
        if (aModule.getSlot(pos).getSlotID() == SlotID &&
          system.fpc_unicodestr_compare_equal(aModule.getSlot(pos).getTokenSerial(), Serial) == 0)
        {
          index = pos;
          break;
        }

      if (index != -1)
      {
        TElPKCS11SlotInfo Slot = aModule.getSlot(index);

        index = -1;
        // Only consumers of type TElPKCS11ConsumerCertStorage are checked, by their owner's unique
        // ID. Storage is overwritten on each such consumer, so it is non-null after the loop even
        // when none matched.
        for (pos = 0; pos <= Slot.getConsumerCount() - 1; pos++)
        {
          if (Slot.getConsumer(pos) instanceof TElPKCS11ConsumerCertStorage)
          {
            Storage = ((TElPKCS11ConsumerCertStorage)Slot.getConsumer(pos)).FOwner;
            if (SBUtils.compareMem(ConsumerID, Storage.getUniqueID()))
            {
              index = pos;
              break;
            }
          }
        }

        if (index != -1)
        {
          if (Slot.getConsumer(index) instanceof TElPKCS11ConsumerCertStorage)
          {
            Storage = ((TElPKCS11ConsumerCertStorage)Slot.getConsumer(index)).FOwner;
            index = -1;
            // Here index is reused for the position of the context whose Hash equals the parsed
            // hash.
            for (pos = 0; pos <= Storage.FCtxList.getCount() - 1; pos++)
            {
              if (system.fpc_unicodestr_compare_equal(((TElPKCS11StgCtx)Storage.FCtxList.getItem(pos)).Hash, Hash) == 0)
              {
                index = pos;
                break;
              }
            }

            if (index == -1)
              return result; // No such context
          }

          // index now refers to the matching context in FCtxList, not to the consumer.
          if (Storage != null)
            result = (TElPKCS11StgCtx)Storage.FCtxList.getItem(index);
        }
      }
    }

    return result;
  }

  /**
   * Parses S as CRLF-terminated fields. The text before the first CRLF is skipped; then come token
   * serial, hash, slot ID, module ID and consumer ID. Offsets are 1-based: a CRLF found at
   * position counter gives a field of counter-1 characters, and the rest starts at counter+2. For
   * example, "X\r\nSER\r\n..." drops "X" and reads TokenSerial "SER". Returns true only after the
   * consumer ID converts; a missing CRLF leaves the outputs reached so far set and returns false.
   */
  public final static boolean extractData(TSBPKCS11CertStorageGetContextByCertificateVars parentFrame,
    String S, String []TokenSerial, long []SlotID, String []Hash, byte [][]ModuleID, byte [][]ConsumerID)
  {
    String Tmp = "";
    boolean result = false;
    int counter = 0;
    int Size = 0;

    result = false;
    counter = SBStrUtils.stringIndexOf(S, "\r\n");
    if (counter >= 1)
    {
      Tmp = SBStrUtils.stringSubstring(S, counter + 2, (S == null ? 0 : S.length()));
      counter = SBStrUtils.stringIndexOf(Tmp, "\r\n");
      if (counter >= 1)
      {
        TokenSerial[0] = SBStrUtils.stringSubstring(Tmp, 1, counter - 1);
        Tmp = SBStrUtils.stringSubstring(Tmp, counter + 2, (Tmp == null ? 0 : Tmp.length()));
        counter = SBStrUtils.stringIndexOf(Tmp, "\r\n");
        if (counter >= 1)
        {
          Hash[0] = SBStrUtils.stringSubstring(Tmp, 1, counter - 1);
          Tmp = SBStrUtils.stringSubstring(Tmp, counter + 2, (Tmp == null ? 0 : Tmp.length()));
          counter = SBStrUtils.stringIndexOf(Tmp, "\r\n");
          if (counter >= 1)
          {
            try
            {
              // The slot ID field must parse as an integer. On failure, defaultExceptionHandler
              // decides whether to rethrow or just return false.
              SlotID[0] = SBStrUtils.strToInt(SBStrUtils.stringSubstring(Tmp, 1, counter - 1));
            }
            catch (Exception e)
            {
              if (SBUtils.defaultExceptionHandler(e))
                throw e;
              
              return result;
            }
            
            Tmp = SBStrUtils.stringSubstring(Tmp, counter + 2, (Tmp == null ? 0 : Tmp.length()));
            counter = SBStrUtils.stringIndexOf(Tmp, "\r\n");
            if (counter >= 1)
            {
              try
              {
                // Parsed as (counter-1)>>>1, giving half the field's character count as the
                // starting buffer size. For example, "AB01" (counter 5) gives 2 bytes;
                // stringToBinary reports the real size, which then trims the array.
                Size = counter - 1 >>> 1;
                ModuleID[0] = (byte[])system.fpc_setlength_dynarr_generic(ModuleID[0], new byte[Size], false, true);
                int []SizeRef = new int[]{Size};
                SBUtils.stringToBinary(
                  SBStrUtils.stringSubstring(Tmp, 1, counter - 1), ModuleID[0], SizeRef);
                Size = SizeRef[0];
                ModuleID[0] = (byte[])system.fpc_setlength_dynarr_generic(ModuleID[0], new byte[Size], false, true);
              }
              catch (Exception e)
              {
                if (SBUtils.defaultExceptionHandler(e))
                  throw e;
                
                return result;
              }
              
              Tmp = SBStrUtils.stringSubstring(Tmp, counter + 2, (Tmp == null ? 0 : Tmp.length()));
              counter = SBStrUtils.stringIndexOf(Tmp, "\r\n");
              if (counter >= 1)
              {
                try
                {
                  Size = counter - 1 >>> 1;
                  ConsumerID[0] = (byte[])system.fpc_setlength_dynarr_generic(ConsumerID[0], new byte[Size], false, true);
                  int []SizeRef = new int[]{Size};
                  SBUtils.stringToBinary(
                    SBStrUtils.stringSubstring(Tmp, 1, counter - 1), ConsumerID[0], SizeRef);
                  Size = SizeRef[0];
                  ConsumerID[0] = (byte[])system.fpc_setlength_dynarr_generic(ConsumerID[0], new byte[Size], false, true);
                  // Set only after the last field converts; a conversion failure that is not
                  // rethrown leaves it false.
                  result = true;
                }
                catch (Exception e)
                {
                  if (SBUtils.defaultExceptionHandler(e))
                    throw e;
                }
              }
            }
          }
        }
      }
    }

    return result;

  }

  /**
   * Same rule as the provider helper: drops leading zeros within the first Size bytes, so an
   * all-zero prefix gives an empty array.
   */
  final static byte []truncateZeros(byte []Buffer, int Size)
  {
    byte []result = new byte[0];
    
    int Index;
    
    Index = 0;
    while ((Index <= Size - 1) && (Buffer[Index] == (byte)0))
      Index++;
    
    result = SBUtils.cloneArray(Buffer, Index, Size - Index);
    
    return result;
  }

}
