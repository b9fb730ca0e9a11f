package ObnoRix.PDF;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;

import javax.crypto.Cipher;

/**
 * The standard security handler (ISO 32000-1, 7.6.3): encryption with a user and an owner
 * password. Revision 2 is 40-bit RC4, revision 3 RC4 with longer keys, revision 4 AES-128 and
 * revision 6 (ISO 32000-2, 7.6.4.3.3) AES-256.
 */
public class TElPDFPasswordSecurityHandler extends TElPDFSecurityHandler
{
	protected String FUserPassword;
	protected String FOwnerPassword;
	protected TElPDFPermissions FPermissions;
	protected int FRevision;
	protected int FP;
	protected byte[] FO;
	protected byte[] FU;
	protected byte[] FOE;
	protected byte[] FUE;
	protected byte[] FPerms;
	protected byte[] FFileID;
	protected boolean FOwnerAuthenticated;

	/**
	 * The padding string of algorithm 2, step a.
	 */
	static final byte[] PasswordPadding = new byte[] { (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08, (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80, (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A };

	public TElPDFPasswordSecurityHandler()
	{
		super();
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		FUserPassword = "";
		FOwnerPassword = "";
		FPermissions = new TElPDFPermissions();
		FO = SBUtils.emptyArray();
		FU = SBUtils.emptyArray();
		FOE = SBUtils.emptyArray();
		FUE = SBUtils.emptyArray();
		FPerms = SBUtils.emptyArray();
		FFileID = SBUtils.emptyArray();
	}

	@Override
	protected void finalizeHandler()
	{
		if (FPermissions != null)
			FPermissions.Free();
		FPermissions = null;
		super.finalizeHandler();
	}

	@Override
	public String getName()
	{
		return "Standard";
	}

	@Override
	public String getDescription()
	{
		return "Password-based security handler";
	}

	public void setUserPassword(String Value)
	{
		FUserPassword = Value == null ? "" : Value;
	}

	public void setOwnerPassword(String Value)
	{
		FOwnerPassword = Value == null ? "" : Value;
	}

	public TElPDFPermissions getPermissions()
	{
		return FPermissions;
	}

	/**
	 * The revision of the encryption dictionary loaded, or of the one to be made.
	 */
	public int getRevision()
	{
		return FRevision;
	}

	/**
	 * True when the key was found with the owner password.
	 */
	public boolean getOwnerAuthenticated()
	{
		return FOwnerAuthenticated;
	}

	// Reading

	/**
	 * Takes the encryption dictionary of a file whose identifier's first string is FileID.
	 */
	protected void loadFromEncryptionDict(TElPDFDictionary Dict, byte[] FileID)
	{
		loadEncryptionProps(Dict);
		FRevision = SBPDFCore.getIntObjectFromDictionary(Dict, "R", 0, true);
		FP = SBPDFCore.getIntObjectFromDictionary(Dict, "P", -1, true);
		FO = SBPDFCore.getStringObjectFromDictionary(Dict, "O", true);
		FU = SBPDFCore.getStringObjectFromDictionary(Dict, "U", true);
		FOE = SBPDFCore.getStringObjectFromDictionary(Dict, "OE", FRevision >= 5);
		FUE = SBPDFCore.getStringObjectFromDictionary(Dict, "UE", FRevision >= 5);
		FPerms = SBPDFCore.getStringObjectFromDictionary(Dict, "Perms", false);
		FFileID = FileID == null ? SBUtils.emptyArray() : FileID;
		if ((FRevision < 2) || (FRevision > 6) || (FRevision == 5))
			throw new EElPDFSecurityHandlerError(721408, SPDFUnsupportedEncryption, "standard handler revision " + FRevision);
		FKey = SBUtils.emptyArray();
	}

	/**
	 * Finds the file key from the user password, or else from the owner password (the user
	 * password when the owner password is empty). Returns false when neither fits.
	 */
	public boolean authenticate()
	{
		FOwnerAuthenticated = false;
		byte[] Key = authenticateUser(FUserPassword);
		if (Key == null)
		{
			Key = authenticateOwner(FOwnerPassword.length() > 0 ? FOwnerPassword : FUserPassword);
			FOwnerAuthenticated = Key != null;
		}
		if (Key == null)
			return false;
		FKey = Key;
		FPermissions.load(FP, FRevision);
		return true;
	}

	/**
	 * The file key if Password is the user password (algorithm 6, or 2.A for revision 6).
	 */
	protected final byte[] authenticateUser(String Password)
	{
		if (FRevision >= 6)
		{
			byte[] Pw = utf8Password(Password);
			if ((FU.length < 48) || (FUE.length < 32))
				return null;
			byte[] H = hash2B(Pw, SBUtils.cloneArray(FU, 32, 8), SBUtils.emptyArray());
			if (!SBPDFCore.arrCmp(H, SBUtils.cloneArray(FU, 0, 32)))
				return null;
			byte[] K = hash2B(Pw, SBUtils.cloneArray(FU, 40, 8), SBUtils.emptyArray());
			return aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", K, new byte[16], SBUtils.cloneArray(FUE, 0, 32));
		}
		return keyForPaddedPassword(padPassword(Password));
	}

	/**
	 * The file key if the padded password is the user password; null if U does not fit.
	 */
	protected final byte[] keyForPaddedPassword(byte[] PaddedPassword)
	{
		byte[] Key = computeKey(PaddedPassword);
		byte[] U = computeU(Key);
		int N = FRevision == 2 ? 32 : 16;
		if ((FU.length < N) || !SBUtils.compareMem(U, 0, FU, 0, N))
			return null;
		return Key;
	}

	/**
	 * The file key if Password is the owner password (algorithm 7, or 2.A for revision 6).
	 */
	protected final byte[] authenticateOwner(String Password)
	{
		if (FRevision >= 6)
		{
			byte[] Pw = utf8Password(Password);
			if ((FO.length < 48) || (FOE.length < 32) || (FU.length < 48))
				return null;
			byte[] U48 = SBUtils.cloneArray(FU, 0, 48);
			byte[] H = hash2B(Pw, SBUtils.cloneArray(FO, 32, 8), U48);
			if (!SBPDFCore.arrCmp(H, SBUtils.cloneArray(FO, 0, 32)))
				return null;
			byte[] K = hash2B(Pw, SBUtils.cloneArray(FO, 40, 8), U48);
			return aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", K, new byte[16], SBUtils.cloneArray(FOE, 0, 32));
		}
		if (FO.length < 32)
			return null;
		byte[] RC4Key = ownerRC4Key(Password);
		byte[] User = SBUtils.cloneArray(FO, 0, 32);
		if (FRevision == 2)
			User = rc4(RC4Key, User);
		else
			for (int I = 19; I >= 0; I--)
				User = rc4(xorKey(RC4Key, I), User);
		return keyForPaddedPassword(User);
	}

	// Algorithms 2 to 5

	static final byte[] padPassword(String Password)
	{
		byte[] P = SBUtils.bytesOfString(Password);
		byte[] result = new byte[32];
		int N = Math.min(P.length, 32);
		SBUtils.sbMove(P, 0, result, 0, N);
		SBUtils.sbMove(PasswordPadding, 0, result, N, 32 - N);
		return result;
	}

	/**
	 * Algorithm 2: the file key from the padded user password.
	 */
	protected final byte[] computeKey(byte[] PaddedPassword)
	{
		int N = FRevision == 2 ? 5 : FKeyLength >>> 3;
		byte[] ID = FFileID;
		boolean NoMeta = (FRevision >= 4) && !FEncryptMetadata;
		byte[] Buf = new byte[32 + FO.length + 4 + ID.length + (NoMeta ? 4 : 0)];
		int K = 0;
		SBUtils.sbMove(PaddedPassword, 0, Buf, K, 32);
		K += 32;
		SBUtils.sbMove(FO, 0, Buf, K, FO.length);
		K += FO.length;
		SBUtils.sbMove(SBPDFUtils.intToByteArray(FP, true), 0, Buf, K, 4);
		K += 4;
		SBUtils.sbMove(ID, 0, Buf, K, ID.length);
		K += ID.length;
		if (NoMeta)
			for (int I = 0; I < 4; I++)
				Buf[K + I] = (byte)0xff;
		byte[] H = md5(Buf);
		if (FRevision >= 3)
			for (int I = 0; I < 50; I++)
				H = md5(SBUtils.cloneArray(H, 0, N));
		return SBUtils.cloneArray(H, 0, N);
	}

	/**
	 * Algorithm 3, steps a to d: the RC4 key made from the owner password. The 50 rounds hash the
	 * first n bytes only, as readers do (the standard says the whole hash; both agree for 128-bit
	 * keys, but 40-bit files made so open in readers with the owner password).
	 */
	protected final byte[] ownerRC4Key(String OwnerPassword)
	{
		int N = FRevision == 2 ? 5 : FKeyLength >>> 3;
		byte[] H = md5(padPassword(OwnerPassword));
		if (FRevision >= 3)
			for (int I = 0; I < 50; I++)
				H = md5(SBUtils.cloneArray(H, 0, N));
		return SBUtils.cloneArray(H, 0, N);
	}

	static final byte[] xorKey(byte[] Key, int Value)
	{
		byte[] result = new byte[Key.length];
		for (int I = 0; I < Key.length; I++)
			result[I] = (byte)(Key[I] ^ Value);
		return result;
	}

	/**
	 * Algorithm 3: the O entry.
	 */
	protected final byte[] computeO(String OwnerPassword, String UserPassword)
	{
		byte[] RC4Key = ownerRC4Key(OwnerPassword.length() > 0 ? OwnerPassword : UserPassword);
		byte[] result = rc4(RC4Key, padPassword(UserPassword));
		if (FRevision >= 3)
			for (int I = 1; I <= 19; I++)
				result = rc4(xorKey(RC4Key, I), result);
		return result;
	}

	/**
	 * Algorithms 4 and 5: the U entry for Key.
	 */
	protected final byte[] computeU(byte[] Key)
	{
		if (FRevision == 2)
			return rc4(Key, PasswordPadding);
		byte[] Buf = new byte[32 + FFileID.length];
		SBUtils.sbMove(PasswordPadding, 0, Buf, 0, 32);
		SBUtils.sbMove(FFileID, 0, Buf, 32, FFileID.length);
		byte[] H = rc4(Key, md5(Buf));
		for (int I = 1; I <= 19; I++)
			H = rc4(xorKey(Key, I), H);
		byte[] result = new byte[32];
		SBUtils.sbMove(H, 0, result, 0, 16);
		return result;
	}

	// Revision 6 (ISO 32000-2, 7.6.4.3.3 and 7.6.4.3.4)

	/**
	 * The password as revision 6 takes it: normalised (NFKC, as SASLprep does) and in UTF-8, at
	 * most 127 bytes.
	 */
	static final byte[] utf8Password(String Password)
	{
		byte[] P = Normalizer.normalize(Password, Normalizer.Form.NFKC).getBytes(StandardCharsets.UTF_8);
		return P.length > 127 ? SBUtils.cloneArray(P, 0, 127) : P;
	}

	/**
	 * Algorithm 2.B: the hash of a password with a salt and, for the owner, the U entry.
	 */
	static final byte[] hash2B(byte[] Password, byte[] Salt, byte[] UData)
	{
		byte[] Input = SBUtils.sbConcatArrays(Password, Salt, UData);
		byte[] K = TElHashFunction.hash(TElHashFunction.class, 28932, Input, 0, Input.length);
		int Round = 0;
		while (true)
		{
			byte[] Block = SBUtils.sbConcatArrays(Password, K, UData);
			byte[] K1 = new byte[Block.length * 64];
			for (int I = 0; I < 64; I++)
				SBUtils.sbMove(Block, 0, K1, I * Block.length, Block.length);
			byte[] E = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", SBUtils.cloneArray(K, 0, 16), SBUtils.cloneArray(K, 16, 16), K1);
			int Sum = 0;
			for (int I = 0; I < 16; I++)
				Sum += E[I] & 255;
			int Alg = Sum % 3 == 0 ? 28932 : (Sum % 3 == 1 ? 28933 : 28934);
			K = TElHashFunction.hash(TElHashFunction.class, Alg, E, 0, E.length);
			Round++;
			if ((Round >= 64) && ((E[E.length - 1] & 255) <= Round - 32))
				break;
		}
		return SBUtils.cloneArray(K, 0, 32);
	}

	// Writing

	/**
	 * Makes the key and the encryption dictionary for encrypting file F with the passwords,
	 * permissions and algorithm set.
	 */
	protected void prepareEncryption(TElPDFFile F)
	{
		FPDFFile = F;
		FFileID = F.getFileID();
		if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES256)
			FRevision = 6;
		else if (FEncryptionAlgorithm == SB_PDF_ENCRYPTION_AES128)
			FRevision = 4;
		else
			FRevision = FKeyLength == 40 ? 2 : 3;
		if ((FEncryptionAlgorithm == SB_PDF_ENCRYPTION_RC4) && ((FKeyLength < 40) || (FKeyLength > 128) || (FKeyLength % 8 != 0)))
			throw new EElPDFSecurityHandlerError(721408, SPDFUnsupportedEncryption, "RC4 key length " + FKeyLength);
		FP = FPermissions.save(FRevision);
		SecureRandom Rnd = new SecureRandom();
		if (FRevision == 6)
		{
			FKey = new byte[32];
			Rnd.nextBytes(FKey);
			byte[] Salts = new byte[32];
			Rnd.nextBytes(Salts);
			byte[] UserPw = utf8Password(FUserPassword);
			byte[] OwnerPw = utf8Password(FOwnerPassword.length() > 0 ? FOwnerPassword : FUserPassword);
			FU = SBUtils.sbConcatArrays(hash2B(UserPw, SBUtils.cloneArray(Salts, 0, 8), SBUtils.emptyArray()), SBUtils.cloneArray(Salts, 0, 16));
			FUE = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", hash2B(UserPw, SBUtils.cloneArray(Salts, 8, 8), SBUtils.emptyArray()), new byte[16], FKey);
			FO = SBUtils.sbConcatArrays(hash2B(OwnerPw, SBUtils.cloneArray(Salts, 16, 8), FU), SBUtils.cloneArray(Salts, 16, 16));
			FOE = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", hash2B(OwnerPw, SBUtils.cloneArray(Salts, 24, 8), FU), new byte[16], FKey);
			byte[] Perms = new byte[16];
			Rnd.nextBytes(Perms);
			SBUtils.sbMove(SBPDFUtils.intToByteArray(FP, true), 0, Perms, 0, 4);
			for (int I = 4; I < 8; I++)
				Perms[I] = (byte)0xff;
			Perms[8] = (byte)(FEncryptMetadata ? 'T' : 'F');
			Perms[9] = 'a';
			Perms[10] = 'd';
			Perms[11] = 'b';
			FPerms = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", FKey, null, Perms);
		}
		else
		{
			FO = computeO(FOwnerPassword, FUserPassword);
			FKey = computeKey(padPassword(FUserPassword));
			FU = computeU(FKey);
		}
		TElPDFDictionary Dict = saveEncryptionProps("Standard", null, "StdCF");
		SBPDFCore.addIntObjectToDictionary(Dict, "R", FRevision);
		SBPDFCore.addIntObjectToDictionary(Dict, "P", FP);
		SBPDFCore.addStringObjectToDictionary(Dict, "O", FO, TPDFStringEncoding.seHexadecimal);
		SBPDFCore.addStringObjectToDictionary(Dict, "U", FU, TPDFStringEncoding.seHexadecimal);
		if (FRevision == 6)
		{
			SBPDFCore.addStringObjectToDictionary(Dict, "OE", FOE, TPDFStringEncoding.seHexadecimal);
			SBPDFCore.addStringObjectToDictionary(Dict, "UE", FUE, TPDFStringEncoding.seHexadecimal);
			SBPDFCore.addStringObjectToDictionary(Dict, "Perms", FPerms, TPDFStringEncoding.seHexadecimal);
		}
		FOwnerAuthenticated = true;
	}
}
