package ObnoRix.Office;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCPParameters;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRC4SymmetricCrypto;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElOfficeBinaryRC4CryptoAPIEncryptionHandler extends TElOfficeBinaryCustomEncryptionHandler 
{
	boolean FAutoIncrementBlock;
	long FBlockCount;
	int FBlock;
	byte[] FBlockInBuffer;
	byte[] FBlockOutBuffer;
	int FBlockSize;
	TElRC4SymmetricCrypto FCrypto;
	boolean FEncryptDocumentProperties = false;
	byte[] FEncryptedVerifier;
	byte[] FEncryptedVerifierHash;
	byte[] FEncryptionKey;
	byte[] FEncryptionKeyIntermediateDigest;
	TElHashFunction FHashFunc;
	boolean FHardenedKeyGeneration = false;
	TElSymmetricKeyMaterial FKeyMaterial;
	int FKeyLength = 128;
	String FPassword;
	boolean FPasswordChecked;
	boolean FPasswordValid;
	byte[] FSalt;
	
	final void generateEncryptionInfo() {
		int verifierLength = 0;
		int verifierHashLength = 0;
		byte[] Verifier = new byte[0];
		byte[] VerifierHash = new byte[0];

		TElRC4SymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial = null;
		TElHashFunction HashFunc = null;
		
		int OutSize;
		
		try
		{
			byte[][] saltRef = { FSalt };
			SBUtils.setLength(saltRef, 16);
			FSalt = saltRef[0];
			byte[][] verifierRef = { Verifier };
			SBUtils.setLength(verifierRef, 16);
			Verifier = verifierRef[0];
			SBRandom.sbRndGenerate(FSalt, (FSalt != null) ? FSalt.length : 0);
			SBRandom.sbRndGenerate(Verifier, (Verifier != null) ? Verifier.length : 0);
			
			HashFunc = new TElHashFunction(28929, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
			try
			{
				HashFunc.update(Verifier, 0, (Verifier != null) ? Verifier.length : 0);
				VerifierHash = HashFunc.finish();
			}
			finally
			{
				Object[] hashFuncRef = { HashFunc };
				SBUtils.freeAndNil(hashFuncRef);
				HashFunc = (TElHashFunction) hashFuncRef[0];
			}
			
			KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager , null);
			Crypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);

			try
			{
				KeyMaterial.setKey(generateEncryptionKey(0));
				Crypto.setKeyMaterial(KeyMaterial);
				Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
				
				Crypto.initializeEncryption();

				byte[][] encryptedVerifierRef = { FEncryptedVerifier };
				SBUtils.setLength(encryptedVerifierRef, (Verifier != null) ? Verifier.length : 0);
				FEncryptedVerifier = encryptedVerifierRef[0];
        
				OutSize = (FEncryptedVerifier != null) ? FEncryptedVerifier.length : 0;
				verifierLength = (Verifier != null) ? Verifier.length : 0;
				OutSize = Crypto.encryptUpdate(Verifier, 0, verifierLength, encryptedVerifierRef, 0, OutSize);
				FEncryptedVerifier = encryptedVerifierRef[0];
				
				byte[][] encryptedVerifierHashRef = { FEncryptedVerifierHash };
				SBUtils.setLength(encryptedVerifierHashRef, (VerifierHash != null) ? VerifierHash.length : 0);
				FEncryptedVerifierHash = encryptedVerifierHashRef[0];
        
				verifierHashLength = (VerifierHash != null) ? VerifierHash.length : 0;
				OutSize = (FEncryptedVerifierHash != null) ? FEncryptedVerifierHash.length : 0;
				OutSize = Crypto.encryptUpdate(VerifierHash, 0, verifierHashLength, encryptedVerifierHashRef, 0, OutSize);
				FEncryptedVerifierHash = encryptedVerifierHashRef[0];
			}
			finally
			{
				Object[] cryptoRef = { Crypto };
				SBUtils.freeAndNil(cryptoRef);
				Crypto = (TElRC4SymmetricCrypto) cryptoRef[0];
				Object[] keyMaterialRef = { KeyMaterial };
				SBUtils.freeAndNil(keyMaterialRef);
				KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
			}
		}
		finally
		{
			byte[][] verifierRef = { Verifier };
			SBUtils.releaseArray(verifierRef);
			Verifier = verifierRef[0];
			byte[][] verifierHashRef = { VerifierHash };
			SBUtils.releaseArray(verifierHashRef);
			VerifierHash = verifierHashRef[0];
		}
	}
	
	final byte[] generateEncryptionKey(int Block)
	{
		byte[] Buf = new byte[0];
		byte[] Digest = new byte[0];
		
		byte[] result = new byte[0];
		
		int I = 0;
		
		try
		{
			
			if((FEncryptionKey != null ? FEncryptionKey.length : 0) > 0 && FBlock == Block)
			{
				result = FEncryptionKey;
				return result;
			}
			
			if(FHashFunc != null)
				FHashFunc.reset();
			else
				FHashFunc = new TElHashFunction(28929, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
			
			if((FEncryptionKeyIntermediateDigest != null ? FEncryptionKeyIntermediateDigest.length : 0) != 0)
				Digest = FEncryptionKeyIntermediateDigest;
			else
			{
				FHashFunc.update(FSalt, 0, (FSalt != null) ? FSalt.length : 0);
				Buf = SBUtils.getBytesUTF16LEStr(FPassword);
				FHashFunc.update(Buf, 0, (Buf != null) ? Buf.length : 0);
				Digest = FHashFunc.finish();
				FHashFunc.reset();
				
				if(FHardenedKeyGeneration)
				{
					byte[][] bufRef = { Buf };
					SBUtils.setLength(bufRef, 4);
					Buf = bufRef[0];
					
					// hash the iteration counter together with the previous digest, 50000 rounds
					for(I = 0; I <= 49999; I++)
					{
						bufRef[0] = Buf;
						SBOfficeBinaryCore.uInt32ToBuffer(bufRef, 0, I);
						Buf = bufRef[0];
						FHashFunc.update(Buf, 0, 4);
						FHashFunc.update(Digest);
						Digest = FHashFunc.finish();
						FHashFunc.reset();
					}
				}
				
				FEncryptionKeyIntermediateDigest = Digest;
			}
			
			FHashFunc.update(Digest);
      
			byte[][] blockBufRef = { Buf };
			SBUtils.setLength(blockBufRef, 4);
			Buf = blockBufRef[0];
			SBOfficeBinaryCore.uInt32ToBuffer(blockBufRef, 0, Block);
			Buf = blockBufRef[0];
			FHashFunc.update(Buf, 0, (Buf != null) ? Buf.length : 0);
			Digest = FHashFunc.finish();
			
			byte[][] digestRef = { Digest };
			if(FKeyLength != 40)
			{
				SBUtils.setLength(digestRef, FKeyLength >>> 3);
				Digest = digestRef[0];
				result = Digest;
			}
			else
			{
				SBUtils.setLength(digestRef, 16);
				Digest = digestRef[0];
				result = Digest;
				// a 40-bit key is used as a 128-bit key with the remaining bytes zeroed
				for(I = FKeyLength >>> 3; I <= ((result != null) ? result.length : 0) - 1; I++)
					result[I] = 0;
			}
      
			if(FBlock == Block)
				FEncryptionKey = result;
		}
		finally
		{
			byte[][] bufRef = { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
		return result;
	}
	
	public final void setEncryptDocumentProperties(boolean Value) {
		if((FSalt != null ? FSalt.length : 0) == 0)
			FEncryptDocumentProperties = Value;
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
	}
	
	public final void setHardenedKeyGeneration(boolean Value) {
		if((FSalt != null ? FSalt.length : 0) == 0)
			FHardenedKeyGeneration = Value;
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
	}
	
	public final void setKeyLength(int Value) {
		if((FSalt != null ? FSalt.length : 0) == 0)
		{
			if((Value & 0x07) != 0 || Value < 40 || Value > 128)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_KEY_LENGTH, "Invalid key length");
			
			FKeyLength = Value;
		}
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_CANT_MODIFY_ENCRYPTION_HANDLER_PROPERTIES, "Cannot modify encryption handler properties (document already encrypted)");
	}
	
	public final void setPassword(String Value) {
		if((Value == null ? 0 : Value.length()) > 0)
		{
			if((Value == null ? 0 : Value.length()) <= 255)
			{
				FPassword = Value;
				FPasswordChecked = false;
				byte[][] keyRef = { FEncryptionKey };
				SBUtils.releaseArray(keyRef, true);
				FEncryptionKey = keyRef[0];
				byte[][] intermediateDigestRef = { FEncryptionKeyIntermediateDigest };
				SBUtils.setLength(intermediateDigestRef, 0);
				FEncryptionKeyIntermediateDigest = intermediateDigestRef[0];
			}
			else
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_LONG, "Password is too long");
		}
		else
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_PASSWORD_TOO_SHORT, "Password is too short");
	}
	
	protected static boolean isEncryptionVersionSupported__fpcvirtualclassmethod__(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		
		if(DocumentFormat.fpcOrdinal() == 1)
		{
			switch(((short)(Version.Major & 0xFFFF)))
			{
				case 2:
				case 3:
				case 4:
				{
					if((short)(Version.Minor & 0xFFFF) == 2)
					{
						result = true;
						return result;
					}
					break;
				}
			}
		}
		
		result = false;
		return result;
	}
	protected static boolean isEncryptionVersionSupported(Class c, TSBOfficeVersion Version, TSBOfficeDocumentFormat DocumentFormat)
	{
		boolean result = false;
		result = TElOfficeBinaryCustomEncryptionHandler.isEncryptionVersionSupported(c, Version, DocumentFormat);
		return result;
	}
	
	@Override
	protected void loadFromStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType) {
		TElOfficeEncryptionInfoV2 EncInfo = null;
		
		EncInfo = new TElOfficeEncryptionInfoV2();
		try
		{
			EncInfo.getEncryptionVerifier().setExpectedEncryptedVerifierHashSize(20);
			EncInfo.loadFromStream(Stream);
			
			if((EncInfo.getEncryptionHeaderFlags() & 0x4) != 0x4 || (EncInfo.getEncryptionHeader().getFlags() & 0x4) != 0x4)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_HEADER_FLAGS, "Invalid EncryptionHeader flags");

			if(EncInfo.getEncryptionHeader().getAlgID() != SBOfficeSecurity.MS_ALGORITHM_RC4)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_ALGORITHM, "Invalid encryption algorithm");

			if(EncInfo.getEncryptionHeader().getAlgIDHash() != 0x8004)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_DIGEST_ALGORITHM, "Invalid hash algorithm");

			if(EncInfo.getEncryptionHeader().getKeySize() != 0 && (EncInfo.getEncryptionHeader().getKeySize() ^ 0x80000000) < (0x80000000 ^ 0x28) || (EncInfo.getEncryptionHeader().getKeySize() ^ 0x80000000) > (0x80000000 ^ 0x80))
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_ENCRYPTION_ALGORITHM_KEY_SIZE, "Invalid encryption algorithm key size");
			
			if((EncInfo.getEncryptionVerifier().getSalt() != null ? EncInfo.getEncryptionVerifier().getSalt().length : 0) != 16)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_SALT_SIZE, "Invalid salt size");

			if(EncInfo.getEncryptionVerifier().getVerifierHashSize() != 20)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_VERIFIER_HASH_SIZE, "Invalid verifier hash size");
			
			FSalt = EncInfo.getEncryptionVerifier().getSalt();
			FEncryptedVerifier = EncInfo.getEncryptionVerifier().getEncryptedVerifier();
			FEncryptedVerifierHash = EncInfo.getEncryptionVerifier().getEncryptedVerifierHash();
			
			if(DocumentType.fpcOrdinal() != 1)
			{
				if((EncInfo.getEncryptionHeader().getFlags() & 0x08) == 0x08)
					FEncryptDocumentProperties = false;
				else
					FEncryptDocumentProperties = true;
			}
			else
			{
				if((EncInfo.getEncryptionHeader().getFlags() & 0x08) != 0x08)
					FEncryptDocumentProperties = false;
				else
					FEncryptDocumentProperties = true;
			}
			
			if((EncInfo.getEncryptionHeader().getFlags() & 0x20) != 0x20)
				FHardenedKeyGeneration = false;
			else
				FHardenedKeyGeneration = true;
			
			FKeyLength = EncInfo.getEncryptionHeader().getKeySize();
			if(FKeyLength == 0)
				FKeyLength = 40;
		}
		finally
		{
			Object[] encInfoRef = { EncInfo };
			SBUtils.freeAndNil(encInfoRef);
			EncInfo = (TElOfficeEncryptionInfoV2) encInfoRef[0];
		}
	}
	
	@Override
	protected void saveToStream(TElStream Stream, TSBOfficeBinaryDocumentType DocumentType) {
		TElOfficeEncryptionInfoV2 EncInfo = null;
		
		if((FSalt != null ? FSalt.length : 0) == 0)
			generateEncryptionInfo();
		
		EncInfo = new TElOfficeEncryptionInfoV2();
		try
		{
			
			EncInfo.setEncryptionHeaderFlags(0x4);
			
			if(DocumentType.fpcOrdinal() != 1)
			{
				if(!FEncryptDocumentProperties)
					EncInfo.setEncryptionHeaderFlags(EncInfo.getEncryptionHeaderFlags() | 0x08);
			}
			else
			{
				if(FEncryptDocumentProperties)
					EncInfo.setEncryptionHeaderFlags(EncInfo.getEncryptionHeaderFlags() | 0x08);
			}
			
			if(FHardenedKeyGeneration)
				EncInfo.setEncryptionHeaderFlags(EncInfo.getEncryptionHeaderFlags() | 0x20);
			
			EncInfo.getEncryptionHeader().setFlags(EncInfo.getEncryptionHeaderFlags());
			EncInfo.getEncryptionHeader().setAlgID(SBOfficeSecurity.MS_ALGORITHM_RC4);
			EncInfo.getEncryptionHeader().setAlgIDHash(0x8004);
			EncInfo.getEncryptionHeader().setKeySize(FKeyLength);
			EncInfo.getEncryptionHeader().setProviderType(SBOfficeSecurity.MS_PROVIDER_TYPE_1);
			EncInfo.getEncryptionHeader().setCSPName("Microsoft Strong Cryptographic Provider");
			
			EncInfo.getEncryptionVerifier().setSalt(FSalt);
			EncInfo.getEncryptionVerifier().setEncryptedVerifier(FEncryptedVerifier);
			EncInfo.getEncryptionVerifier().setEncryptedVerifierHash(FEncryptedVerifierHash);
			EncInfo.getEncryptionVerifier().setVerifierHashSize(20);
			
			EncInfo.saveToStream(Stream);
		}
		finally
		{
			Object[] encInfoRef = { EncInfo };
			SBUtils.freeAndNil(encInfoRef);
			EncInfo = (TElOfficeEncryptionInfoV2) encInfoRef[0];
		}
	}
	
	@Override
	protected TSBOfficeVersion getEncryptionVersionInfo() {
		TSBOfficeVersion result = new TSBOfficeVersion();
		
		if(!FHardenedKeyGeneration)
			result.Major = 2;
		else
			result.Major = 3;
		
		result.Minor = 2;
		
		return result;
	}
	
	@Override
	protected boolean canEncrypt(TSBOfficeBinaryDocumentType DocumentType) {
		boolean result = false;
		
		if(DocumentType.fpcOrdinal() == 0)
			result = false;
		else
			result = true;
		
		return result;
	}
	
	@Override
	protected boolean isStreamEncrypted(String Path, TSBOfficeBinaryDocumentType DocumentType) {
		boolean result = false;
		
		if(DocumentType.fpcOrdinal() != 1)
		{
			if(DocumentType.fpcOrdinal() != 2)
			{
				if(DocumentType.fpcOrdinal() != 3)
					result = false;
				else
					result = ("/Pictures".equals(Path) || "/PowerPoint Document".equals(Path));
			}
			else
				result = "/Workbook".equals(Path) || SBStrUtils.stringStartsWith(Path, "/_SX_DB_CUR/") || "/Revision Log".equals(Path);
		}
		else
			result = ("/1Table".equals(Path) || "/0Table".equals(Path) || "/WordDocument".equals(Path) || "/Data".equals(Path));
		
		return result;
	}
	
	@Override
	protected boolean isStreamEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType) {
		boolean result = false;
		
		if(FEncryptDocumentProperties && ("/\u0005DocumentSummaryInformation".equals(Path) || "/\u0005SummaryInformation".equals(Path)))
			result = true;
		else
		{
			if(DocumentType.fpcOrdinal() != 2)
				result = false;
			else
				result = ("/Ctls".equals(Path) || "/List Data".equals(Path) || "/XML".equals(Path));
		}
		
		return result;
	}
	
	@Override
	protected boolean isStorageEncryptedInEncryptionStream(String Path, TSBOfficeBinaryDocumentType DocumentType) {
		boolean result = false;
		
		if(DocumentType.fpcOrdinal() != 2)
			result = false;
		else
			result = SBStrUtils.stringStartsWith(Path, "/MBD") || SBStrUtils.stringStartsWith(Path, "/LNK");
		
		return result;
	}
	
	@Override
	protected void resetBlock(TSBOfficeBinaryDocumentType DocumentType, int BlockNumber, boolean AutoIncrementBlock) {
		FBlock = BlockNumber;
		FAutoIncrementBlock = AutoIncrementBlock;
		
		if(DocumentType.fpcOrdinal() != 1)
			FBlockSize = 1024;
		else
			FBlockSize = 512;
		
		FBlockCount = FBlockSize;
		
		byte[][] inBufferRef = { FBlockInBuffer };
		SBUtils.setLength(inBufferRef, FBlockSize);
		FBlockInBuffer = inBufferRef[0];
		byte[][] outBufferRef = { FBlockOutBuffer };
		SBUtils.setLength(outBufferRef, FBlockSize);
		FBlockOutBuffer = outBufferRef[0];
		byte[][] keyRef = { FEncryptionKey };
		SBUtils.releaseArray(keyRef, true);
		FEncryptionKey = keyRef[0];
	}
	
	@Override
	protected void decryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData) {
		int Size = 0;
		int OutSize = 0;
		
		if(!isPasswordValid())
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_PASSWORD, "Invalid password");

		if(!IgnoreData)
		{
			if(Source.getLength() - Source.getPosition() < Count)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INSUFFICIENT_DATA, "Insufficient data");
		}
		
		if(FCrypto == null)
		{
			FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			FCrypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
			FCrypto.setKeyMaterial(FKeyMaterial);
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}
		while(Count > 0)
		{
			if((FEncryptionKey != null ? FEncryptionKey.length : 0) == 0 || (FKeyMaterial.getKey() != null ? FKeyMaterial.getKey().length : 0) == 0)
			{
				FKeyMaterial.setKey(generateEncryptionKey(FBlock));
				FCrypto.initializeDecryption();
			}
			
			if(FBlockCount <= Count)
				Size = (int)FBlockCount;
			else
				Size = (int)Count;
			
			if(!IgnoreData)
				Size = Source.read(FBlockInBuffer, 0, Size);
			else
				SBUtils.fillChar(FBlockInBuffer, 0, (byte)(Size & 0xFF), 0);
			
			OutSize = FBlockSize;
			byte[][] outBufferRef = { FBlockOutBuffer };
			OutSize = FCrypto.decryptUpdate(FBlockInBuffer, 0, Size, outBufferRef, 0, OutSize);
			FBlockOutBuffer = outBufferRef[0];
			
			if(!IgnoreData)
				Dest.write(FBlockOutBuffer, 0, OutSize);
			
			Count -= Size;
			FBlockCount -= Size;
			if(FBlockCount != 0)
				continue;
			FBlockCount = FBlockSize;
			if(FAutoIncrementBlock)
			{
				byte[][] keyRef = { FEncryptionKey };
				SBUtils.releaseArray(keyRef, true);
				FEncryptionKey = keyRef[0];
				FBlock++;
			}
		}
	}
	
	@Override
	protected void encryptBlock(TElStream Source, TElStream Dest, long Count, boolean IgnoreData) {
		int Size = 0;
		int OutSize = 0;

		if((FSalt != null ? FSalt.length : 0) == 0)
		{
			generateEncryptionInfo();
			FEncryptionKey = new byte[0];
			byte[][] intermediateDigestRef = { FEncryptionKeyIntermediateDigest };
			SBUtils.setLength(intermediateDigestRef, 0);
			FEncryptionKeyIntermediateDigest = intermediateDigestRef[0];
		}
		
		if(!IgnoreData)
		{
			if(Source.getLength() - Source.getPosition() < Count)
				throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_INSUFFICIENT_DATA, "Insufficient data");
		}
		
		if(FCrypto == null)
		{
			FKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
			FCrypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
			FCrypto.setKeyMaterial(FKeyMaterial);
			FCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
		}
		while(Count > 0)
		{
			if((FEncryptionKey != null ? FEncryptionKey.length : 0) == 0)
			{
				FKeyMaterial.setKey(generateEncryptionKey(FBlock));
				FCrypto.initializeEncryption();
			}
			
			if(FBlockCount <= Count)
				Size = (int)FBlockCount;
			else
				Size = (int)Count;
			
			if(!IgnoreData)
				Size = Source.read(FBlockInBuffer, 0, Size);
			else
				system.fillchar(FBlockInBuffer, Size, (byte)0);
			
			OutSize = FBlockSize;
			byte[][] outBufferRef = { FBlockOutBuffer };
			OutSize = FCrypto.encryptUpdate(FBlockInBuffer, 0, Size, outBufferRef, 0, OutSize);
			FBlockOutBuffer = outBufferRef[0];
			
			if(!IgnoreData)
				Dest.write(FBlockOutBuffer, 0, OutSize);
			
			Count -= Size;
			FBlockCount -= Size;
			if(FBlockCount != 0)
				continue;
			FBlockCount = FBlockSize;
			if(FAutoIncrementBlock)
			{
				byte[][] keyRef = { FEncryptionKey };
				SBUtils.releaseArray(keyRef, true);
				FEncryptionKey = keyRef[0];
				FBlock++;
			}
		}
	}
	
	public TElOfficeBinaryRC4CryptoAPIEncryptionHandler(TSBBaseObject Owner) {
		super(Owner);
	}
	
	public TElOfficeBinaryRC4CryptoAPIEncryptionHandler() {
	}
	
	@Override
	public void Destroy() {
		Object[] hashFuncRef = { FHashFunc };
		SBUtils.freeAndNil(hashFuncRef);
		FHashFunc = (TElHashFunction) hashFuncRef[0];
		Object[] cryptoRef = { FCrypto };
		SBUtils.freeAndNil(cryptoRef);
		FCrypto = (TElRC4SymmetricCrypto) cryptoRef[0];
		Object[] keyMaterialRef = { FKeyMaterial };
		SBUtils.freeAndNil(keyMaterialRef);
		FKeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
		byte[][] saltRef = { FSalt };
		SBUtils.releaseArray(saltRef);
		FSalt = saltRef[0];
		byte[][] encryptedVerifierRef = { FEncryptedVerifier };
		SBUtils.releaseArray(encryptedVerifierRef);
		FEncryptedVerifier = encryptedVerifierRef[0];
		byte[][] encryptedVerifierHashRef = { FEncryptedVerifierHash };
		SBUtils.releaseArray(encryptedVerifierHashRef);
		FEncryptedVerifierHash = encryptedVerifierHashRef[0];
		byte[][] keyRef = { FEncryptionKey };
		SBUtils.releaseArray(keyRef, true);
		FEncryptionKey = keyRef[0];
		byte[][] intermediateDigestRef = { FEncryptionKeyIntermediateDigest };
		SBUtils.releaseArray(intermediateDigestRef);
		FEncryptionKeyIntermediateDigest = intermediateDigestRef[0];
		byte[][] inBufferRef = { FBlockInBuffer };
		SBUtils.releaseArray(inBufferRef);
		FBlockInBuffer = inBufferRef[0];
		byte[][] outBufferRef = { FBlockOutBuffer };
		SBUtils.releaseArray(outBufferRef);
		FBlockOutBuffer = outBufferRef[0];
		String[] passwordRef = { FPassword };
		SBUtils.releaseString(passwordRef, true);
		FPassword = passwordRef[0];
		super.Destroy();
	}
	
	public static String getName__fpcvirtualclassmethod__(Class c) {
		String result = "";
		result = "Binary RC4 CryptoAPI Encryption";
		return result;
	}
	
	@Override
	public void reset() {
		FKeyLength = 0x80;
		FEncryptDocumentProperties = false;
		FHardenedKeyGeneration = false;
		FPassword = "";
		FPasswordChecked = false;
		byte[][] saltRef = { FSalt };
		SBUtils.setLength(saltRef, 0);
		FSalt = saltRef[0];
		byte[][] encryptedVerifierRef = { FEncryptedVerifier };
		SBUtils.setLength(encryptedVerifierRef, 0);
		FEncryptedVerifier = encryptedVerifierRef[0];
		byte[][] encryptedVerifierHashRef = { FEncryptedVerifierHash };
		SBUtils.setLength(encryptedVerifierHashRef, 0);
		FEncryptedVerifierHash = encryptedVerifierHashRef[0];
		byte[][] keyRef = { FEncryptionKey };
		SBUtils.releaseArray(keyRef, true);
		FEncryptionKey = keyRef[0];
		byte[][] intermediateDigestRef = { FEncryptionKeyIntermediateDigest };
		SBUtils.setLength(intermediateDigestRef, 0);
		FEncryptionKeyIntermediateDigest = intermediateDigestRef[0];
	}
	
	public final boolean isPasswordValid() {
		int verifierLength = 0;
		int verifierHashLength = 0;
		byte[] Verifier = new byte[0];
		byte[] VerifierHash = new byte[0];
		byte[] Digest = new byte[0];
		
		boolean result = false;
		
		TElRC4SymmetricCrypto Crypto = null;
		TElSymmetricKeyMaterial KeyMaterial = null;
		TElHashFunction HashFunc = null;
		
		int OutSize;
		
		if((FSalt != null ? FSalt.length : 0) == 0)
			throw new EElOfficeSecurityError(SBOfficeConstants.SB_OFFICE_ERROR_DOCUMENT_NOT_ENCRYPTED, "Document is not encrypted");

		try
		{
			
			if(!FPasswordChecked)
			{
				
				KeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
				Crypto = new TElRC4SymmetricCrypto(28673, TSBSymmetricCryptoMode.cmDefault, FCryptoProviderManager, null);
				try
				{
					KeyMaterial.setKey(generateEncryptionKey(0));
					Crypto.setKeyMaterial(KeyMaterial);
					Crypto.setPadding(TSBSymmetricCipherPadding.cpNone);
					
					Crypto.initializeDecryption();

					byte[][] verifierRef = { Verifier };
					SBUtils.setLength(verifierRef, (FEncryptedVerifier != null) ? FEncryptedVerifier.length : 0);
					Verifier = verifierRef[0];
					
					verifierLength = (FEncryptedVerifier != null) ? FEncryptedVerifier.length : 0;
					OutSize = (Verifier != null) ? Verifier.length : 0;
					OutSize = Crypto.decryptUpdate(FEncryptedVerifier, 0, verifierLength, verifierRef, 0, OutSize);
					Verifier = verifierRef[0];

					verifierHashLength = (FEncryptedVerifierHash != null) ? FEncryptedVerifierHash.length : 0;
					byte[][] verifierHashRef = { VerifierHash };
					SBUtils.setLength(verifierHashRef, (FEncryptedVerifierHash != null) ? FEncryptedVerifierHash.length : 0);
					VerifierHash = verifierHashRef[0];
					
					OutSize = (VerifierHash != null) ? VerifierHash.length : 0;
					OutSize = Crypto.decryptUpdate(FEncryptedVerifierHash, 0, verifierHashLength, verifierHashRef, 0, OutSize);
					VerifierHash = verifierHashRef[0];
				}
				finally
				{
					Object[] cryptoRef = { Crypto };
					SBUtils.freeAndNil(cryptoRef);
					Crypto = (TElRC4SymmetricCrypto) cryptoRef[0];
					Object[] keyMaterialRef = { KeyMaterial };
					SBUtils.freeAndNil(keyMaterialRef);
					KeyMaterial = (TElSymmetricKeyMaterial) keyMaterialRef[0];
				}
				
				HashFunc = new TElHashFunction(28929, (TElCPParameters) null, FCryptoProviderManager, (TElCustomCryptoProvider) null);
				try
				{
					HashFunc.update(Verifier, 0, (Verifier != null) ? Verifier.length : 0);
					Digest = HashFunc.finish();
				}
				finally
				{
					Object[] hashFuncRef = { HashFunc };
					SBUtils.freeAndNil(hashFuncRef);
					HashFunc = (TElHashFunction) hashFuncRef[0];
				}
				
				result = SBUtils.compareMem(VerifierHash, 0, Digest, 0, (Digest != null) ? Digest.length : 0);
				FPasswordValid = result;
				FPasswordChecked = true;
			}
			else
				result = FPasswordValid;
		}
		finally
		{
			byte[][] verifierRef = { Verifier };
			SBUtils.releaseArray(verifierRef);
			Verifier = verifierRef[0];
			byte[][] verifierHashRef = { VerifierHash };
			SBUtils.releaseArray(verifierHashRef);
			VerifierHash = verifierHashRef[0];
			byte[][] digestRef = { Digest };
			SBUtils.releaseArray(digestRef);
			Digest = digestRef[0];
		}
		return result;
	}
	
	public boolean getEncryptDocumentProperties() {
		boolean result = false;
		result = FEncryptDocumentProperties;
		return result;
	}
	
	public boolean getHardenedKeyGeneration() {
		boolean result = false;
		result = FHardenedKeyGeneration;
		return result;
	}
	
	public int getKeyLength() {
		int result = 0;
		result = FKeyLength;
		return result;
	}
	
	public String getPassword() {
		String result = "";
		result = FPassword;
		return result;
	}

	protected static boolean isSignatureTypeSupported__fpcvirtualclassmethod__(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
		boolean result = false;
		result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported__fpcvirtualclassmethod__(c, SigType, DocumentFormat);
		return result;
	}

  private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
    public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
      super(inst, methodName, argTypes);
    }

    public VirtualClassMethodProcVar(TMethod aMethod) {
      super(aMethod);
    }

    public VirtualClassMethodProcVar() {
    }

    public final TElOfficeBinaryRC4CryptoAPIEncryptionHandler invoke() {
      TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = null;
      Object[] args = new Object[0];
      result = (TElOfficeBinaryRC4CryptoAPIEncryptionHandler) invokeObjectFunc(args);
      return result;
    }
  }

  public static TElOfficeBinaryRC4CryptoAPIEncryptionHandler create__fpcvirtualclassmethod__(Class c) {
    TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = null;
    result = new TElOfficeBinaryRC4CryptoAPIEncryptionHandler();
    return result;
  }

  public static TElOfficeBinaryRC4CryptoAPIEncryptionHandler create(Class c) {
    TElOfficeBinaryRC4CryptoAPIEncryptionHandler result = null;
    VirtualClassMethodProcVar vi;
    vi = new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", new Class[]{ Class.class });
    result = vi.invoke();
    return result;
  }

  public static String getName(Class c) {
    String result = "";
    result = TElOfficeBinaryCustomEncryptionHandler.getName(c);
    return result;
  }

  protected static boolean isSignatureTypeSupported(Class c, String SigType, TSBOfficeDocumentFormat DocumentFormat) {
    boolean result = false;
    result = TElOfficeBinaryCustomEncryptionHandler.isSignatureTypeSupported(c, SigType, DocumentFormat);
    return result;
  }

}
