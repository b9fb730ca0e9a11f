/*
 * Extends a simple MIME message with signing and encryption. It keeps the sign and encrypt
 * certificate storages plus an owned options object, and applies them only when the message is
 * assembled. Each doAssemble call builds a new TElMessagePartHandlerSMime, copies the storages and
 * options into it, attaches it to the main part of the underlying message, then runs the base
 * assembly. Options must therefore be set before assembly; later changes do not alter a stream
 * already assembled.
 */
package ObnoRix.SMIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElSimpleMIMEMessage;

//
//	Provides S/MIME means to a simple MIME message.
//
//
//	Remarks:
//	TElSimpleMIMEMessage does not have any S/MIME capabilities, but this class does.
//
public class TElSimpleSMIMEMessage extends TElSimpleMIMEMessage
{
	//
	//	Protected fields
	//

	protected TElCustomCertStorage FEncryptCertStorage;

	protected TElCustomCertStorage FSignCertStorage;

	/**
	 * Created together with the message, linked back to it in the constructor, and freed in
	 * Destroy.
	 */
	protected TElSimpleSMIMEOptions FSMIMEOptions = new TElSimpleSMIMEOptions();	// to store a set of options

	@Override
	protected int doAssemble (TElStream Stream)
	{
		int Result = 0;
		TElMessagePartHandlerSMime smime = null;
		java.lang.Object o = null;
		TElMessage Message = getMessage();
		smime = new TElMessagePartHandlerSMime(null);
		// The provider, issuer-inclusion and ignore-address settings are copied whatever the sign
		// and encrypt flags say.
		smime.setCryptoProviderManager(FSMIMEOptions.getCryptoProviderManager());
		smime.setEncoderCryptCertStorage(FEncryptCertStorage);
		smime.setEncoderSignCertStorage(FSignCertStorage);
		Message.getMainPart().setMessagePartHandler(smime);
		boolean _input;
		_input = FSMIMEOptions.getIncludeIssuerCertificates();
		smime.setEncoderIncludeIssuerCertificates(_input);
		smime.setEncoderIgnoreCertAddress(FSMIMEOptions.FIgnoreCertAddress);
		// Signing settings are copied only when FSignMessage is set; otherwise the handler keeps
		// its own defaults for them. Both this block and the encryption block may apply, giving a
		// message that is both signed and encrypted.
		if (FSMIMEOptions.FSignMessage)
		{
			smime.setEncoderSigned(true);
			smime.setEncoderSignOnlyClearFormat(FSMIMEOptions.FSignOnlyClearFormat);
			smime.setEncoderMicalg(FSMIMEOptions.FMicalg);
			smime.setEncoderSignBeforeCrypt(FSMIMEOptions.fSignBeforeCrypt);
			smime.setEncoderSignTime(FSMIMEOptions.FSignTime);
			smime.setEncoderSignRootHeader(FSMIMEOptions.FSignRootHeader);
		}
		if (FSMIMEOptions.FEncryptMessage)
		{
			smime.setEncoderCrypted(true);
			smime.setEncoderCryptBitsInKey(FSMIMEOptions.FEncryptBitsInKey);
			smime.setEncoderCryptAlgorithm(FSMIMEOptions.FEncryptAlgorithm);
			smime.setEncoderAlignEncryptedKey(FSMIMEOptions.FAlignEncryptedKey);
		}
		// The handler is attached to the main part before this call, so the base assembly runs
		// with it in place.
		Result = super.doAssemble(Stream);
		return Result;
	}

	//
	// Sets the certificate storage used for encrypting the message.
	//
	public final void setEncryptCertStorage (TElCustomCertStorage Value)
	{
		FEncryptCertStorage = Value;
	}

	//
	// Sets the certificate storage used for signing the message.
	//
	public final void setSignCertStorage (TElCustomCertStorage Value)
	{
		FSignCertStorage = Value;
	}

	/**
	 * The passed object is not stored. FSMIMEOptions keeps its identity and receives Value through
	 * assign.
	 */
	public final void setSMIMEOptions (TElSimpleSMIMEOptions Value)
	{
		FSMIMEOptions.assign(Value);
	}


	public TElSimpleSMIMEMessage (TSBBaseObject AOwner)
	{
		FSMIMEOptions.FMessage = this;
	}


	public TElSimpleSMIMEMessage ()
	{
		this((TSBBaseObject)null);
	}

	/**
	 * freeAndNil receives the field inside a one-element array so that it can clear it. Reading
	 * os[0] back writes the result into the field before the base class is destroyed.
	 */
	@Override
	public void Destroy ()
	{
		java.lang.Object[] os = new java.lang.Object[]{FSMIMEOptions};
		SBUtils.freeAndNil(os);
		FSMIMEOptions = (TElSimpleSMIMEOptions)os[0];
		super.Destroy();
	}



	public TElSimpleSMIMEOptions getSMIMEOptions ()
	{
		TElSimpleSMIMEOptions result = null;
		result = FSMIMEOptions;
		return result;
	}

	public TElCustomCertStorage getEncryptCertStorage ()
	{
		TElCustomCertStorage result = null;
		result = FEncryptCertStorage;
		return result;
	}

	public TElCustomCertStorage getSignCertStorage ()
	{
		TElCustomCertStorage result = null;
		result = FSignCertStorage;
		return result;
	}
}
