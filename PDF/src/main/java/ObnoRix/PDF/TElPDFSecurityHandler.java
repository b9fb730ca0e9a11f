package ObnoRix.PDF;

import ObnoRix.Base.SBRC4;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TRC4Context;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCAsyncSignMethod;
import ObnoRix.DC.TElDCParameters;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.freepascal.rtl.TObject;

/**
 * Base of the security handlers. A handler encrypts and decrypts the strings and streams of a
 * document (ISO 32000-1, 7.6) once it has the file encryption key, and signs and validates
 * signatures; the subclasses supply the key (password or public-key handler) and the signature
 * format.
 */
public class TElPDFSecurityHandler extends TObject
{
	public static final int SB_PDF_ENCRYPTION_RC4 = 28673;
	public static final int SB_PDF_ENCRYPTION_AES128 = 28677;
	public static final int SB_PDF_ENCRYPTION_AES256 = 28679;

	public TElPDFDocument FDocument;
	public TElPDFFile FPDFFile;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	/**
	 * The file encryption key; empty until the subclass computed it.
	 */
	protected byte[] FKey;
	/**
	 * Key length in bits.
	 */
	protected int FKeyLength;
	protected int FEncryptionAlgorithm;
	protected boolean FEncryptMetadata;
	/**
	 * The encryption dictionary last loaded or made.
	 */
	protected TElPDFDictionary FEncryptionDict;

	static final String SPDFUnsupportedEncryption = "Unsupported encryption (%s)";
	static final String SPDFNoKey = "The security handler has no encryption key";

	public TElPDFSecurityHandler()
	{
		super();
		initialize();
	}

	protected void initialize()
	{
		FKey = SBUtils.emptyArray();
		FKeyLength = 128;
		FEncryptionAlgorithm = SB_PDF_ENCRYPTION_RC4;
		FEncryptMetadata = true;
	}

	protected void finalizeHandler()
	{
		FDocument = null;
		FPDFFile = null;
		FEncryptionDict = null;
	}

	@Override
	public void Destroy()
	{
		finalizeHandler();
		super.Destroy();
	}

	/**
	 * Forgets the state gathered from the last document.
	 */
	public void reset()
	{
		FKey = SBUtils.emptyArray();
		FEncryptionDict = null;
	}

	public String getName()
	{
		return "";
	}

	public String getDescription()
	{
		return "";
	}

	public void setEncryptionAlgorithm(int Value)
	{
		FEncryptionAlgorithm = Value;
		if (Value == SB_PDF_ENCRYPTION_AES256)
			FKeyLength = 256;
		else if (Value == SB_PDF_ENCRYPTION_AES128)
			FKeyLength = 128;
	}

	public void setKeyLength(int Value)
	{
		FKeyLength = Value;
	}

	public boolean getEncryptMetadata()
	{
		return FEncryptMetadata;
	}

	protected final TElPDFFile file()
	{
		return FDocument != null ? FDocument.getPDFFile() : FPDFFile;
	}

	public TElPDFDictionary getDocumentCatalog()
	{
		return FDocument != null ? FDocument.getDocumentCatalog() : FPDFFile.getDocumentCatalog();
	}

	public TElPDFIndirect createIndirectObject(TElPDFDictionary Obj, int[] ObjNum, int[] GenNum)
	{
		return file().createIndirectObject(Obj, ObjNum, GenNum);
	}

	public TElPDFIndirect createIndirectObject(TElPDFStream Obj, int[] ObjNum, int[] GenNum)
	{
		return file().createIndirectObject(Obj, ObjNum, GenNum);
	}

	public TElPDFRef createReference(int ObjNum, int GenNum)
	{
		return file().createReference(ObjNum, GenNum);
	}

	// Encryption (7.6.2)

	/**
	 * True when the handler can encrypt and decrypt, that is when it has the key.
	 */
	public boolean getKeyReady()
	{
		return (FKey != null) && (FKey.length > 0);
	}

	/**
	 * Finds the file key for a file opened; the subclasses use their password or certificates.
	 */
	public boolean authenticate()
	{
		return getKeyReady();
	}

	/**
	 * Makes the key and the encryption dictionary for encrypting file F.
	 */
	protected void prepareEncryption(TElPDFFile F)
	{
		throw new EElPDFSecurityHandlerError(721408, SPDFUnsupportedEncryption, getName());
	}

	/**
	 * Reads the entries every encryption dictionary shares (table 20): V, Length and, for V 4 and
	 * 5, the crypt filter named by StmF with its CFM.
	 */
	protected void loadEncryptionProps(TElPDFDictionary Dict)
	{
		FEncryptionDict = Dict;
		int V = SBPDFCore.getIntObjectFromDictionary(Dict, "V", 0, false);
		FKeyLength = SBPDFCore.getIntObjectFromDictionary(Dict, "Length", 40, false);
		FEncryptMetadata = true;
		TElPDFObject EM = Dict.getItemByName("EncryptMetadata");
		if (EM instanceof TElPDFBoolean)
			FEncryptMetadata = ((TElPDFBoolean)EM).getBool();
		if ((V == 1) || (V == 2))
		{
			FEncryptionAlgorithm = SB_PDF_ENCRYPTION_RC4;
			if (V == 1)
				FKeyLength = 40;
		}
		else if ((V == 4) || (V == 5))
		{
			String Name = SBPDFCore.getNameObjectFromDictionary(Dict, "StmF", "Identity", false);
			TElPDFDictionary CF = SBPDFCore.getDictionaryObjectFromDictionary(SBPDFCore.getDictionaryObjectFromDictionary(Dict, "CF", false), Name, false);
			String CFM = SBPDFCore.getNameObjectFromDictionary(CF, "CFM", "None", false);
			if (SBUtils.compareStr(CFM, "V2") == 0)
			{
				FEncryptionAlgorithm = SB_PDF_ENCRYPTION_RC4;
				FKeyLength = SBPDFCore.getIntObjectFromDictionary(CF, "Length", FKeyLength, false);
				// a crypt filter length may be given in bytes
				if (FKeyLength <= 16)
					FKeyLength *= 8;
			}
			else if (SBUtils.compareStr(CFM, "AESV2") == 0)
			{
				FEncryptionAlgorithm = SB_PDF_ENCRYPTION_AES128;
				FKeyLength = 128;
			}
			else if (SBUtils.compareStr(CFM, "AESV3") == 0)
			{
				FEncryptionAlgorithm = SB_PDF_ENCRYPTION_AES256;
				FKeyLength = 256;
			}
			else
				throw new EElPDFSecurityHandlerError(721408, SPDFUnsupportedEncryption, "crypt filter " + CFM);
		}
		else
			throw new EElPDFSecurityHandlerError(721408, SPDFUnsupportedEncryption, "V " + V);
	}

	/**
	 * The V of the algorithm: 1 for 40-bit RC4, 2 for longer RC4 keys, 4 for AES-128 and 5 for
	 * AES-256.
	 */
	protected final int getV()
	{
		if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES256)
			return 5;
		if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES128)
			return 4;
		return FKeyLength == 40 ? 1 : 2;
	}

	/**
	 * Writes Filter, V, Length and, for AES, the crypt filter CFName (with Extra entries added by
	 * the caller) that StmF and StrF name.
	 */
	protected TElPDFDictionary saveEncryptionProps(String Filter, String SubFilter, String CFName)
	{
		TElPDFDictionary Dict = new TElPDFDictionary(file());
		Dict.setRender(true);
		SBPDFCore.addNameObjectToDictionary(Dict, "Filter", Filter);
		if ((SubFilter != null) && (SubFilter.length() > 0))
			SBPDFCore.addNameObjectToDictionary(Dict, "SubFilter", SubFilter);
		int V = getV();
		SBPDFCore.addIntObjectToDictionary(Dict, "V", V);
		SBPDFCore.addIntObjectToDictionary(Dict, "Length", FKeyLength);
		if (V >= 4)
		{
			TElPDFDictionary CF = new TElPDFDictionary(file());
			CF.setRender(true);
			TElPDFDictionary StdCF = new TElPDFDictionary(file());
			StdCF.setRender(true);
			SBPDFCore.addNameObjectToDictionary(StdCF, "Type", "CryptFilter");
			SBPDFCore.addNameObjectToDictionary(StdCF, "CFM", V == 5 ? "AESV3" : "AESV2");
			SBPDFCore.addNameObjectToDictionary(StdCF, "AuthEvent", "DocOpen");
			SBPDFCore.addIntObjectToDictionary(StdCF, "Length", FKeyLength);
			CF.setItemByName(CFName, StdCF);
			Dict.setItemByName("CF", CF);
			SBPDFCore.addNameObjectToDictionary(Dict, "StmF", CFName);
			SBPDFCore.addNameObjectToDictionary(Dict, "StrF", CFName);
			if (!FEncryptMetadata)
				SBPDFCore.addBooleanObjectToDictionary(Dict, "EncryptMetadata", false);
		}
		FEncryptionDict = Dict;
		return Dict;
	}

	/**
	 * The encryption dictionary to write into a file this handler encrypts.
	 */
	protected TElPDFDictionary getEncryptionDictionary()
	{
		return FEncryptionDict;
	}

	protected boolean isEncryptionDictionary(TElPDFObject Obj)
	{
		return (Obj != null) && (Obj == FEncryptionDict);
	}

	/**
	 * The key of object ObjNum GenNum (algorithm 1): the file key itself for AES-256, else the
	 * MD5 of the file key, the low 3 bytes of the object number, the low 2 bytes of the
	 * generation number and, for AES, "sAlT", cut to the file key's length plus 5, at most 16.
	 */
	protected final byte[] objectKey(int ObjNum, int GenNum)
	{
		if (!getKeyReady())
			throw new EElPDFSecurityHandlerError(721409, SPDFNoKey);
		if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES256)
			return FKey;
		int N = FKey.length;
		boolean AES = FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES128;
		byte[] Buf = new byte[N + 5 + (AES ? 4 : 0)];
		SBUtils.sbMove(FKey, 0, Buf, 0, N);
		Buf[N] = (byte)ObjNum;
		Buf[N + 1] = (byte)(ObjNum >>> 8);
		Buf[N + 2] = (byte)(ObjNum >>> 16);
		Buf[N + 3] = (byte)GenNum;
		Buf[N + 4] = (byte)(GenNum >>> 8);
		if (AES)
			SBUtils.sbMove(SBUtils.bytesOfString("sAlT"), 0, Buf, N + 5, 4);
		byte[] Digest = md5(Buf);
		return SBUtils.cloneArray(Digest, 0, Math.min(N + 5, 16));
	}

	/**
	 * Encrypts a string's or a stream's data of object ObjNum GenNum: RC4, or AES-CBC with a
	 * random IV in front and PKCS#5 padding.
	 */
	protected byte[] encryptData(int ObjNum, int GenNum, byte[] Data, boolean IsStream)
	{
		byte[] Key = objectKey(ObjNum, GenNum);
		if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_RC4)
			return rc4(Key, Data);
		byte[] IV = new byte[16];
		new SecureRandom().nextBytes(IV);
		byte[] Enc = aes(Cipher.ENCRYPT_MODE, "AES/CBC/PKCS5Padding", Key, IV, Data);
		byte[] result = new byte[16 + Enc.length];
		SBUtils.sbMove(IV, 0, result, 0, 16);
		SBUtils.sbMove(Enc, 0, result, 16, Enc.length);
		return result;
	}

	protected byte[] decryptData(int ObjNum, int GenNum, byte[] Data, boolean IsStream)
	{
		byte[] Key = objectKey(ObjNum, GenNum);
		if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_RC4)
			return rc4(Key, Data);
		int Len = Data != null ? Data.length : 0;
		// too short to hold an IV and a block: nothing was encrypted
		if ((Len < 32) || (Len % 16 != 0))
			return SBUtils.emptyArray();
		byte[] IV = SBUtils.cloneArray(Data, 0, 16);
		return aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", Key, IV, SBUtils.cloneArray(Data, 16, Len - 16));
	}

	static final byte[] md5(byte[] Data)
	{
		return TElHashFunction.hash(TElHashFunction.class, 28930, Data, 0, Data.length);
	}

	static final byte[] rc4(byte[] Key, byte[] Data)
	{
		TRC4Context Ctx = new TRC4Context();
		int Len = Data != null ? Data.length : 0;
		byte[][] Out = new byte[][] { new byte[Len] };
		SBRC4.initialize(Ctx, Key);
		if (Len > 0)
			SBRC4.encrypt(Ctx, Data, Out, Len);
		return Out[0];
	}

	/**
	 * AES through the JDK: Mode is a javax.crypto transformation; IV null for ECB.
	 */
	static final byte[] aes(int Direction, String Mode, byte[] Key, byte[] IV, byte[] Data)
	{
		try
		{
			Cipher C = Cipher.getInstance(Mode);
			if (IV == null)
				C.init(Direction, new SecretKeySpec(Key, "AES"));
			else
				C.init(Direction, new SecretKeySpec(Key, "AES"), new IvParameterSpec(IV));
			return C.doFinal(Data == null ? new byte[0] : Data);
		}
		catch (GeneralSecurityException E)
		{
			throw new EElPDFSecurityHandlerError(721410, "AES failed: " + E.getMessage());
		}
	}

	// Signatures (12.8); the subclasses that sign override these.

	/**
	 * Called before a signature is made into file F.
	 */
	protected void preInitializeSigning(TElPDFFile F)
	{
		FPDFFile = F;
	}

	/**
	 * Reads the handler's entries of a signature dictionary; SignatureType is the kind of the
	 * signature (1 for a document signature).
	 */
	protected void loadCustomSignatureProps(TElPDFDictionary Dict, short SignatureType)
	{
	}

	/**
	 * Writes the handler's entries into a new signature dictionary.
	 */
	protected void saveCustomSignatureProps(TElPDFDictionary Dict)
	{
	}

	/**
	 * Bytes to reserve for the signature value in /Contents.
	 */
	protected int getEstimatedSignatureSize(boolean AsyncMode)
	{
		return 0;
	}

	/**
	 * Signs the digest of the signed byte ranges and returns the /Contents value.
	 */
	protected byte[] signHash(byte[] Hash, int StartIndex, int Count)
	{
		throw new EElPDFSecurityHandlerError(721411, "The security handler does not sign");
	}

	/**
	 * Checks the loaded signature against the digest of the signed byte ranges.
	 */
	protected boolean validateHash(byte[] Hash, int StartIndex, int Count)
	{
		return false;
	}

	/**
	 * Gives the handler the chance to change a signature or the document after signing; returns
	 * the new signature value when SignatureValueChanged is set.
	 */
	protected byte[] updateSignature(TSBBoolean SignatureValueChanged, TSBBoolean DocumentChanged)
	{
		TSBBoolean.assign(false).fpcDeepCopy(SignatureValueChanged);
		TSBBoolean.assign(false).fpcDeepCopy(DocumentChanged);
		return SBUtils.emptyArray();
	}

	/**
	 * Describes the loaded signature in three lines of text; false when there is none.
	 */
	protected boolean getSignatureInfo(String[] Header, String[] SignerInfo, String[] AlgoInfo)
	{
		Header[0] = "";
		SignerInfo[0] = "";
		AlgoInfo[0] = "";
		return false;
	}

	protected byte[] initiateAsyncSign(byte[] Hash, int StartIndex, int Count, TSBDCAsyncSignMethod AsyncSignMethod, TElDCParameters Pars, byte[] AdditionalData, TElDCAsyncState[] State)
	{
		throw new EElPDFSecurityHandlerError(721411, "The security handler does not sign asynchronously");
	}

	protected byte[] completeAsyncSign(byte[] PreSig, TElDCAsyncState State)
	{
		throw new EElPDFSecurityHandlerError(721411, "The security handler does not sign asynchronously");
	}

	protected byte[] extractAsyncData(TElDCAsyncState State)
	{
		return SBUtils.emptyArray();
	}
}
