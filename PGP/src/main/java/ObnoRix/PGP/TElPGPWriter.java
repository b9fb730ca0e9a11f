package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBString;

import java.util.Date;

import org.freepascal.rtl.TObject;

/**
 * Makes OpenPGP messages (RFC 4880, 11.3) from data: signed, encrypted, or both, optionally
 * compressed and ASCII-armored. The data goes through the packet streams in turn: signatures over
 * the data, the literal data packet (TElPGPEnvelopingStream), compression, encryption and armor.
 */
public class TElPGPWriter extends TSBBaseObject
{
	protected TElPGPKeyring FEncryptingKeys;
	protected TElPGPKeyring FSigningKeys;
	protected Date FTimestamp;
	protected boolean FArmor;
	protected TSBPGPEncryptionType FEncryptionType = TSBPGPEncryptionType.etPublicKey;
	protected TSBPGPProtectionType FProtection = TSBPGPProtectionType.ptNormal;
	protected TElStringList FPassphrases = new TElStringList();
	protected String FArmorBoundary = "";
	protected TElStringList FArmorHeaders = new TElStringList();
	protected String FFilename = "";
	protected boolean FCompress;
	protected boolean FInputIsText;
	protected int FCompressionAlgorithm = 1;
	protected int FHashAlgorithm = 2;
	protected int FSymmetricKeyAlgorithm = 3;
	protected boolean FUseNewFeatures = true;
	protected boolean FUseOldPackets;
	protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();

	public TElPGPWriter(TObject Owner)
	{
		super();
	}

	@Override
	public void Destroy()
	{
		Object[] Ref = new Object[] { FPassphrases };
		SBUtils.freeAndNil(Ref);
		FPassphrases = (TElStringList) Ref[0];
		Ref[0] = FArmorHeaders;
		SBUtils.freeAndNil(Ref);
		FArmorHeaders = (TElStringList) Ref[0];
		FEncryptingKeys = null;
		FSigningKeys = null;
		super.Destroy();
	}

	static final void checkLicense()
	{
		SBUtils.checkLicenseKey();
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltPGP))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
	}

	/** Encrypts Count bytes of Source (all of the rest when Count is 0) into Dest. */
	public final void encrypt(TElStream Source, TElStream Dest, int Count)
	{
		checkLicense();
		byte[] Data = literal(readData(Source, Count), null);
		writeOut(encryptData(compressData(Data)), Dest, defaultBoundary("PGP MESSAGE"));
	}

	/**
	 * Signs Count bytes of Source into Dest: with Detached, Dest gets only the signature packets,
	 * otherwise the signatures followed by the data in a literal data packet.
	 */
	public final void sign(TElStream Source, TElStream Dest, boolean Detached, int Count)
	{
		checkLicense();
		byte[] Data = readData(Source, Count);
		ArrayList Signatures = signData(Data);
		try
		{
			if (Detached)
			{
				TElMemoryStream Out = new TElMemoryStream();
				try
				{
					for (int I = 0; I <= Signatures.getCount() - 1; I++)
						((TElPGPSignature) Signatures.getItem(I)).saveToStream(Out);
					writeOut(bytes(Out), Dest, defaultBoundary("PGP SIGNATURE"));
				}
				finally
				{
					Out.Free();
				}
			}
			else
				writeOut(compressData(literal(Data, Signatures)), Dest, defaultBoundary("PGP MESSAGE"));
		}
		finally
		{
			freeList(Signatures);
		}
	}

	/** Signs Count bytes of Source and encrypts the signed message into Dest. */
	public final void encryptAndSign(TElStream Source, TElStream Dest, int Count)
	{
		checkLicense();
		byte[] Data = readData(Source, Count);
		ArrayList Signatures = signData(Data);
		try
		{
			writeOut(encryptData(compressData(literal(Data, Signatures))), Dest, defaultBoundary("PGP MESSAGE"));
		}
		finally
		{
			freeList(Signatures);
		}
	}

	final String defaultBoundary(String Default)
	{
		return ((FArmorBoundary != null) && (FArmorBoundary.length() > 0)) ? FArmorBoundary : Default;
	}

	/** Count bytes of Source from its position, or all of the rest when Count is 0. */
	static final byte[] readData(TElStream Source, int Count)
	{
		long Left = Source.getLength() - Source.getPosition();
		byte[] Data = new byte[(int) (((Count > 0) && (Count < Left)) ? Count : Left)];
		int Read = 0;
		while (Read < Data.length)
		{
			int N = Source.read(Data, Read, Data.length - Read);
			if (N <= 0)
				throw new EElPGPInvalidDataException("Unexpected end of data");
			Read += N;
		}
		return Data;
	}

	static final byte[] bytes(TElMemoryStream S)
	{
		byte[] B = new byte[(int) S.getLength()];
		S.setPosition(0);
		S.read(B, 0, B.length);
		return B;
	}

	/**
	 * Runs Stream over Input: the stream reads Input and writes to the result until it reports
	 * OnFinish.
	 */
	static final byte[] runStream(TElPGPStream Stream, byte[] Input)
	{
		TElMemoryStream In = new TElMemoryStream();
		TElMemoryStream Out = new TElMemoryStream();
		final boolean[] Finished = new boolean[] { false };
		try
		{
			In.write(Input, 0, Input.length);
			In.setPosition(0);
			Stream.setOnRead(new TSBPGPReadEvent(new TElPGPStreamIO(In), "read", new Class[] { TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class }));
			Stream.setOnWrite(new TSBPGPWriteEvent(new TElPGPStreamIO(Out), "write", new Class[] { TObject.class, TObject.class, byte[].class, int.class, int.class }));
			Stream.setOnFinish(new ObnoRix.Base.TNotifyEvent(new ObnoRix.Base.TNotifyEvent.Callback() {
				public void tNotifyEventCallback(TObject Sender)
				{
					Finished[0] = true;
				}
			}));
			Stream.process(null, null);
			while (!Finished[0])
				Stream.dataAvailable();
			return bytes(Out);
		}
		finally
		{
			In.Free();
			Out.Free();
		}
	}

	/** The data in a literal data packet, preceded by the signature packets of Signatures. */
	final byte[] literal(byte[] Data, ArrayList Signatures)
	{
		TElPGPEnvelopingStream Envelope = new TElPGPEnvelopingStream();
		try
		{
			Envelope.setUseOldPackets(FUseOldPackets);
			Envelope.setFilename(FFilename);
			Envelope.setTimestamp((FTimestamp != null) ? FTimestamp : SBUtils.utcNow());
			Envelope.setTextMode(FInputIsText);
			if (Signatures != null)
				for (int I = 0; I <= Signatures.getCount() - 1; I++)
					Envelope.addSignature((TElPGPSignature) Signatures.getItem(I));
			return runStream(Envelope, Data);
		}
		finally
		{
			Envelope.Free();
		}
	}

	final byte[] compressData(byte[] Data)
	{
		if (!FCompress)
			return Data;
		TElPGPCompressingStream Compressor = new TElPGPCompressingStream();
		try
		{
			Compressor.setUseOldPackets(FUseOldPackets);
			Compressor.setAlgorithm(FCompressionAlgorithm);
			return runStream(Compressor, Data);
		}
		finally
		{
			Compressor.Free();
		}
	}

	final byte[] encryptData(byte[] Data)
	{
		TElPGPEncryptingStream Encrypter = new TElPGPEncryptingStream();
		try
		{
			Encrypter.setUseOldPackets(FUseOldPackets);
			if (FEncryptionType != TSBPGPEncryptionType.etPassphrase)
				Encrypter.setKeyring(FEncryptingKeys);
			if (FEncryptionType != TSBPGPEncryptionType.etPublicKey)
				Encrypter.getPassphrases().assign(FPassphrases);
			Encrypter.setAlgorithm(FSymmetricKeyAlgorithm);
			Encrypter.setPassphraseAlgorithm(FSymmetricKeyAlgorithm);
			Encrypter.setProtection(FProtection);
			Encrypter.setIntegrityProtected(FUseNewFeatures);
			return runStream(Encrypter, Data);
		}
		finally
		{
			Encrypter.Free();
		}
	}

	/**
	 * Signs Data with every usable key of FSigningKeys (the primary key, or its first signing
	 * subkey) whose passphrase is valid or given through OnKeyPassphrase: class 0x01 over the
	 * text with CRLF line ends when the input is text, 0x00 over the bytes otherwise.
	 */
	final ArrayList signData(byte[] Data)
	{
		ArrayList Result = new ArrayList();
		int SigClass = FInputIsText ? 1 : 0;
		byte[] Hashed = FInputIsText ? canonicalText(Data) : Data;
		if (FSigningKeys == null)
			throw new EElPGPSigningStreamException("No secret keys");
		for (int I = 0; I <= FSigningKeys.getSecretCount() - 1; I++)
		{
			TElPGPCustomSecretKey Key = TElPGPSigningStream.getSigningKey(null, FSigningKeys.getSecretKeys(I));
			if ((Key == null) || !keyPassphrase(Key))
				continue;
			TElHashFunction[] Hash = new TElHashFunction[1];
			SBPGPMD.mdInitialize(Hash, FHashAlgorithm);
			Hash[0].update(Hashed, 0, Hashed.length);
			TElPGPSignature Sig = new TElPGPSignature();
			Sig.setUseOldPackets(FUseOldPackets);
			Sig.setVersion((byte) (FUseOldPackets ? 3 : 4));
			Sig.setCreationTime((FTimestamp != null) ? FTimestamp : SBUtils.utcNow());
			Key.sign(Hash[0], Sig, SigClass);
			Result.add(Sig);
		}
		if (Result.getCount() == 0)
			throw new EElPGPSigningStreamException("No secret keys");
		return Result;
	}

	/** Whether Key can sign, asking OnKeyPassphrase until the passphrase is valid or cancelled. */
	final boolean keyPassphrase(TElPGPCustomSecretKey Key)
	{
		TSBBoolean Cancel = new TSBBoolean();
		TSBString Pass = new TSBString();
		if (Key.passphraseValid())
			return true;
		if (FOnKeyPassphrase.method.code == null)
			return false;
		do
		{
			TSBBoolean.assign(false).fpcDeepCopy(Cancel);
			FOnKeyPassphrase.invoke(this, Key, Pass, Cancel);
			Key.setPassphrase(TSBString.assign(Pass));
		}
		while (!TSBBoolean.or(Cancel, Key.passphraseValid()));
		return Key.passphraseValid();
	}

	/** Text with every line end (CR, LF or CRLF) written as CRLF (RFC 4880, 5.2.1). */
	static final byte[] canonicalText(byte[] Data)
	{
		java.io.ByteArrayOutputStream Out = new java.io.ByteArrayOutputStream(Data.length + Data.length / 16);
		for (int I = 0; I < Data.length; I++)
		{
			if (Data[I] == 13)
			{
				Out.write(13);
				Out.write(10);
				if ((I + 1 < Data.length) && (Data[I + 1] == 10))
					I++;
			}
			else if (Data[I] == 10)
			{
				Out.write(13);
				Out.write(10);
			}
			else
				Out.write(Data[I]);
		}
		return Out.toByteArray();
	}

	static final void freeList(ArrayList List)
	{
		for (int I = 0; I <= List.getCount() - 1; I++)
			((TObject) List.getItem(I)).Free();
		List.clear();
	}

	/** Writes Data to Dest, armored under Boundary with the armor headers when Armor is set. */
	final void writeOut(byte[] Data, TElStream Dest, String Boundary)
	{
		if (FArmor)
		{
			TElPGPArmoringStream Armoring = new TElPGPArmoringStream();
			try
			{
				Armoring.setBoundary(Boundary);
				Armoring.getHeaders().assign(FArmorHeaders);
				Data = runStream(Armoring, Data);
			}
			finally
			{
				Armoring.Free();
			}
		}
		Dest.write(Data, 0, Data.length);
	}

	public void setEncryptingKeys(TElPGPKeyring Value)
	{
		FEncryptingKeys = Value;
	}

	public void setSigningKeys(TElPGPKeyring Value)
	{
		FSigningKeys = Value;
	}

	public void setTimestamp(Date Value)
	{
		FTimestamp = Value;
	}

	public void setArmor(boolean Value)
	{
		FArmor = Value;
	}

	public void setEncryptionType(TSBPGPEncryptionType Value)
	{
		FEncryptionType = Value;
	}

	public void setProtection(TSBPGPProtectionType Value)
	{
		FProtection = Value;
	}

	public TElStringList getPassphrases()
	{
		return FPassphrases;
	}

	public void setArmorBoundary(String Value)
	{
		FArmorBoundary = Value;
	}

	public TElStringList getArmorHeaders()
	{
		return FArmorHeaders;
	}

	public void setFilename(String Value)
	{
		FFilename = Value;
	}

	public void setCompress(boolean Value)
	{
		FCompress = Value;
	}

	public void setInputIsText(boolean Value)
	{
		FInputIsText = Value;
	}

	public void setCompressionAlgorithm(int Value)
	{
		FCompressionAlgorithm = Value;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public void setSymmetricKeyAlgorithm(int Value)
	{
		FSymmetricKeyAlgorithm = Value;
	}

	public void setUseNewFeatures(boolean Value)
	{
		FUseNewFeatures = Value;
	}

	public void setUseOldPackets(boolean Value)
	{
		FUseOldPackets = Value;
	}

	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent Value)
	{
		Value.fpcDeepCopy(FOnKeyPassphrase);
	}
}
