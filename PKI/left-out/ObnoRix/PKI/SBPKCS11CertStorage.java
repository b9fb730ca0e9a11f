/*
 * Resolves a certificate that came from a PKCS#11 storage back to the storage context that holds
 * it. getContextByCertificate checks the certificate's storage type and has extractData split its
 * storage name into token serial, hash, slot ID, module ID and consumer ID. It then narrows the
 * search step by step: the global module list, the matching module's slots, that slot's
 * cert-storage consumers, and finally the owning storage's context list. A wrong storage type or
 * an unparsable name throws, while a miss at any search level returns null.
 */
package ObnoRix.PKI;

import ObnoRix.Base.EElCertStorageError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.system;

final public class SBPKCS11CertStorage
{
	/**
	 * Error message texts for storage errors; the two containing %d are formatted with a
	 * certificate algorithm number.
	 */
	final static String SPKCS11ProviderNotOpened = "PKCS#11 storage is not opened";
	final static String SNoPKCS11ProviderSpecified = "No PKCS#11 provider DLL has been specified";
	final static String SIndexOutOfBounds = "Index out of bounds";
	final static String SObjectNotFound = "Object not found";
	final static String SAlgorithmDoesNotSupportEncryption = "Certificate algorithm (%d) does not support encryption";
	final static String SAlgorithmDoesNotSupportSigning = "Certificate algorithm (%d) does not support signing";
	final static String SInternalError = "Internal error";
	final static String SNotPKCS11Certificate = "Not a PKCS#11 certificate";
	final static String SUnsupportedCertificateType = "Unsupported certificate type";
	final static String SUnsupportedKeyType = "Unsupported key type";
	final static String SOnlyOneSessionAllowed = "Only one session allowed";
	final static String SComponentRequiresElevatedPermissions = "The component requires elevated permissions";
	final static String SPKCS11SessionDoesNotBelongToStorage = "The provided PKCS11 session was created by a different storage component";
	/**
	 * Returns the context whose hash matches, or null when the module, slot, consumer or hash
	 * search finds nothing; throws EElCertStorageError when the certificate is not of storage type
	 * 2 or its storage name cannot be parsed.
	 */
	final public static TElPKCS11StgCtx getContextByCertificate(TElX509Certificate Cert)
{
	TElPKCS11StgCtx result = null;
	TElPKCS11CertStorage Storage = null;
	long SlotID = 0;
	int i = 0;
	int Idx = 0;
	TElPKCS11Module aModule = null;
	TElPKCS11SlotInfo Slot = null;
	
	$SBPKCS11CertStorage$$_fpc_nestedvars$200 $_fpc_nestedvars = new $SBPKCS11CertStorage$$_fpc_nestedvars$200();
	
	String Hash = "";
	String Serial = "";
	byte[] ModuleID = null;
	byte[] ConsumerID = null;
	int vari = 0;
	
	ModuleID = new byte[0];
	ConsumerID = new byte[0];
	result = null;
	Storage = null;
	Idx = -1;
	SlotID = 0;
	// storage type 2 marks a certificate kept in a PKCS#11 storage
	if (Cert.getBelongsTo() != 2)
		throw new EElCertStorageError(SNotPKCS11Certificate);
	// One-element arrays act as out parameters: extractData writes into element 0, and the values
	// are copied back into the locals right after the call.
	String[] serialRef = new String[] { Serial };
	long[] slotIdRef = new long[] { SlotID };
	String[] hashRef = new String[] { Hash };
	byte[][] moduleIdRef = new byte[][] { ModuleID };
	byte[][] consumerIdRef = new byte[][] { ConsumerID };
	boolean extracted = $getContextByCertificate$658$extractData($_fpc_nestedvars, Cert.getStorageName(), serialRef, slotIdRef, hashRef, moduleIdRef, consumerIdRef);
	Serial = serialRef[0];
	SlotID = slotIdRef[0];
	Hash = hashRef[0];
	ModuleID = moduleIdRef[0];
	ConsumerID = consumerIdRef[0];
	if (!extracted)
		throw new EElCertStorageError(SNotPKCS11Certificate);
	// Each search below runs i from 0 to count-1 inclusive: i starts at -1 and is incremented
	// before each test, the loop stops once i reaches vari, and an empty list skips it entirely.
	// For example, with 3 modules i takes 0, 1, 2, and Idx stays -1 if none match.
	Idx = -1;
	{
		vari=SBPKCS11Base.ModuleList.getModuleCount() - 1;
		i=0;
		if (vari>=i)
		{
			i -= 1;
			do {
				i += 1;
				// Modules are matched by byte-wise equality of their unique ID with the parsed
				// module ID.
				if (SBUtils.compareMem(ModuleID,SBPKCS11Base.ModuleList.getModule(i).getUniqueID()))
				{
					Idx = i;
					break;
				}
			} while (!(vari<=i));
		}
	}
	if (Idx != -1)
	{
		aModule = SBPKCS11Base.ModuleList.getModule(Idx);
		Idx = -1;
		{
			vari=aModule.getSlotCount() - 1;
			i=0;
			if (vari>=i)
			{
				i -= 1;
				do {
					i += 1;
					// A slot matches only when both its slot ID and its token serial equal the
					// parsed values; the string compare returns 0 on equality.
					if ((aModule.getSlot(i).getSlotID() == SlotID) && (system.fpc_unicodestr_compare_equal(aModule.getSlot(i).getTokenSerial(),Serial) == 0))
					{
						Idx = i;
						break;
					}
				} while (!(vari<=i));
			}
		}
		if (Idx != -1)
		{
			Slot = aModule.getSlot(Idx);
			Idx = -1;
			{
				vari=Slot.getConsumerCount() - 1;
				i=0;
				if (vari>=i)
				{
					i -= 1;
					do {
						i += 1;
						// Only consumers that are cert storages are checked. Storage keeps the
						// owner of the last one examined, so the matched consumer is read again by
						// index below.
						if (Slot.getConsumer(i) instanceof TElPKCS11ConsumerCertStorage)
						{
							Storage = ((TElPKCS11ConsumerCertStorage)Slot.getConsumer(i)).FOwner;
							if (SBUtils.compareMem(ConsumerID,Storage.getUniqueID()))
							{
								Idx = i;
								break;
							}
						}
					} while (!(vari<=i));
				}
			}
			if (Idx != -1)
			{
				if (Slot.getConsumer(Idx) instanceof TElPKCS11ConsumerCertStorage)
				{
					Storage = ((TElPKCS11ConsumerCertStorage)Slot.getConsumer(Idx)).FOwner;
					Idx = -1;
					{
						// The matched storage's contexts are searched by hash string.
						vari=Storage.FCtxList.getCount() - 1;
						i=0;
						if (vari>=i)
						{
							i -= 1;
							do {
								i += 1;
								if (system.fpc_unicodestr_compare_equal(((TElPKCS11StgCtx)Storage.FCtxList.getItem(i)).Hash,Hash) == 0)
								{
									Idx = i;
									break;
								}
							} while (!(vari<=i));
						}
					}
					// The storage was found but holds no context with this hash, so null is
					// returned.
					if ((Idx ==  -(1)))
						return result;
				}
				if (Storage != null)
					result = (TElPKCS11StgCtx)(Storage.FCtxList.getItem(Idx));
			}
			return result;
		}
		return result;
	}
	return result;
}

	// Parses the CRLF-separated storage name: a skipped first line, then token serial,
	// hash, slot ID, module ID and consumer ID (the IDs as binary strings)
	final public static boolean $getContextByCertificate$658$extractData(
	$SBPKCS11CertStorage$$_fpc_nestedvars$200 $_fpc_nestedvars,
	String text,
	String[] tokenSerial,
	long[]  slotId, 
	String[] hash,
	byte[][] moduleId, 
	byte[][] consumerId)
{
	boolean result = false;
	int Idx = 0;
	int size = 0;
	String Tmp = "";
	Tmp = "";
	result = false;
	// Positions from stringIndexOf are treated as one-based, so a found separator gives Idx >= 1
	// and the field is the Idx-1 characters before it. For example, Tmp = "AB\r\nXY..." gives Idx
	// 3, the field "AB", and the rest starting at position 5.
	Idx = SBStrUtils.stringIndexOf(text,"\r\n");
	// Every field, the last one included, must end in CRLF. A missing separator at any step
	// returns false and leaves the later outputs unchanged.
	if (Idx >= 1)
	{
		Tmp = SBStrUtils.stringSubstring(text,Idx + 2,text.length());
		Idx = SBStrUtils.stringIndexOf(Tmp,"\r\n");
		if (Idx >= 1)
		{
			tokenSerial[0] = SBStrUtils.stringSubstring(Tmp,1,Idx - 1);
			Tmp = SBStrUtils.stringSubstring(Tmp,Idx + 2,Tmp.length());
			Idx = SBStrUtils.stringIndexOf(Tmp,"\r\n");
			if (Idx >= 1)
			{
				hash[0] = SBStrUtils.stringSubstring(Tmp,1,Idx - 1);
				Tmp = SBStrUtils.stringSubstring(Tmp,Idx + 2,Tmp.length());
				Idx = SBStrUtils.stringIndexOf(Tmp,"\r\n");
				if (Idx >= 1)
				{
					try
					{
						// A slot ID that fails to convert goes to the default handler: false makes
						// the method return false, true rethrows the exception.
						slotId[0] = SBStrUtils.strToInt(SBStrUtils.stringSubstring(Tmp,1,Idx - 1));
					}
					catch (Exception EinternalExcept)
					{
						if (!SBUtils.defaultExceptionHandler(EinternalExcept))
							return result;
						else
							throw EinternalExcept;
					}
					Tmp = SBStrUtils.stringSubstring(Tmp,Idx + 2,Tmp.length());
					Idx = SBStrUtils.stringIndexOf(Tmp,"\r\n");
					if (Idx >= 1)
					{
						try
						{
							// The buffer is first sized at one byte per two characters, so a
							// 32-character field gets 16 bytes. It is then trimmed to the byte
							// count that stringToBinary reports back through sizeRef.
							size = (Idx - 1) >>> 1;
							SBUtils.setLength(moduleId,size);
							int[] sizeRef = new int[] { size };
							SBUtils.stringToBinary(SBStrUtils.stringSubstring(Tmp,1,Idx - 1),moduleId[0],sizeRef);
							size = sizeRef[0];
							SBUtils.setLength(moduleId,size);
						}
						catch (Exception EinternalExcept)
						{
							if (!SBUtils.defaultExceptionHandler(EinternalExcept))
								return result;
							else
								throw EinternalExcept;
						}
						Tmp = SBStrUtils.stringSubstring(Tmp,Idx + 2,Tmp.length());
						Idx = SBStrUtils.stringIndexOf(Tmp,"\r\n");
						if (Idx >= 1)
						{
							try
							{
								size = (Idx - 1) >>> 1;
								SBUtils.setLength(consumerId,size);
								int[] sizeRef = new int[] { size };
								SBUtils.stringToBinary(SBStrUtils.stringSubstring(Tmp,1,Idx - 1),consumerId[0],sizeRef);
								size = sizeRef[0];
								SBUtils.setLength(consumerId,size);
								result = true;
							}
							catch (Exception EinternalExcept)
							{
								// Unlike the earlier fields, a handled failure here does not
								// return; it falls through with result still false.
								if (SBUtils.defaultExceptionHandler(EinternalExcept))
									throw EinternalExcept;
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
	 * Copies the first Size bytes with their leading zero bytes removed. For example, {0,0,5,7}
	 * with Size 4 stops at Index 2 and returns {5,7}; an all-zero buffer yields an empty array.
	 * Size must not exceed Buffer's length.
	 */
	final static byte[] truncateZeros(byte[] Buffer, int Size)
{
	byte[] result = null;
	int Index = 0;
	result = new byte[0];
	Index = 0;
	while ((Index <= (Size - 1)) && ((Buffer[Index] & 0xFF) == 0))
		Index += 1;
	result = SBUtils.cloneArray(Buffer,Index,Size - Index);
	return result;
}

}
