/*
 * Builds a PGP/MIME message by setting up a PGP/MIME part handler just before the inherited MIME
 * assembly runs. The message keeps its signing and encrypting keyrings by reference, owns its
 * options object, and holds three event handlers by value. doAssemble copies all of these onto a
 * new handler, attaches that handler to the main part, and then calls the base assembly. Each call
 * builds a new handler, so anything changed after a call starts only affects the next assembly.
 */
package ObnoRix.PGPMIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.MIME.TElMessage;
import ObnoRix.MIME.TElSimpleMIMEMessage;
import ObnoRix.PGP.TElPGPKeyring;
import ObnoRix.PGP.TSBPGPKeyPassphraseEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElSimplePGPMIMEMessage extends TElSimpleMIMEMessage 
{
	/**
	 * Stored by reference and null until setEncryptingKeys is called; it goes to the handler
	 * as-is.
	 */
	protected TElPGPKeyring FEncryptingKeys;
	protected TElSimplePGPMIMEOptions FPGPMIMEOptions;
	protected TElPGPKeyring FSigningKeys;
	
	/**
	 * These event fields are held by value: the setters, the getters and doAssemble copy contents
	 * with fpcDeepCopy and never share the objects.
	 */
	protected TSBPGPKeyNotFoundEvent FOnEncryptingKeyNotFound = new TSBPGPKeyNotFoundEvent();
	protected TSBPGPKeyPassphraseEvent FOnKeyPassphrase = new TSBPGPKeyPassphraseEvent();
	
	protected TSBPGPKeyNotFoundEvent FOnSigningKeyNotFound = new TSBPGPKeyNotFoundEvent();

	/**
	 * Attaching the handler before filling in its settings works because the main part holds the
	 * same object, so every later setter still applies. The inherited assembly runs only after the
	 * keys, options, events and flags are set, and its result is returned unchanged.
	 */
	protected int doAssemble(TElStream Stream)
	{
		int result = 0;
		TElMessage Message = null;
		TElMessagePartHandlerPGPMime pgpmime = null;
		Message = getMessage();
		pgpmime = new TElMessagePartHandlerPGPMime(null);
		pgpmime.setEncryptingKeys(getEncryptingKeys());
		pgpmime.setSigningKeys(FSigningKeys);
		Message.getMainPart().setMessagePartHandler(pgpmime);
		pgpmime.setIgnoreHeaderRecipients(FPGPMIMEOptions.getIgnoreHeaderRecipients());
		pgpmime.setIgnoreHeaderSigners(FPGPMIMEOptions.getIgnoreHeaderSigners());
		pgpmime.setCompressionAlgorithm(FPGPMIMEOptions.getCompressionAlgorithm());
		pgpmime.setHashAlgorithm(FPGPMIMEOptions.getHashAlgorithm());
		pgpmime.setSymmetricKeyAlgorithm(FPGPMIMEOptions.getSymmetricKeyAlgorithm());
		pgpmime.setUseNewFeatures(FPGPMIMEOptions.getUseNewFeatures());
		pgpmime.setUseOldPackets(FPGPMIMEOptions.getUseOldPackets());
		pgpmime.setEncryptionType(FPGPMIMEOptions.getEncryptionType());
		pgpmime.setPassphrases(FPGPMIMEOptions.getPassphrases());
		pgpmime.setArmorHeaders(FPGPMIMEOptions.getArmorHeaders());
		pgpmime.setProtection(FPGPMIMEOptions.getProtection());
		
		// a.fpcDeepCopy(b) copies a into b, so these lines push this message's handlers into the
		// handler's own event fields.
		FOnKeyPassphrase.fpcDeepCopy(pgpmime.FOnKeyPassphrase);
		FOnEncryptingKeyNotFound.fpcDeepCopy(pgpmime.FOnEncryptingKeyNotFound);
		FOnSigningKeyNotFound.fpcDeepCopy(pgpmime.FOnSigningKeyNotFound);
		pgpmime.setSign(FPGPMIMEOptions.FSignMessage);
		pgpmime.setEncrypt(FPGPMIMEOptions.FEncryptMessage);
		pgpmime.setCompress(FPGPMIMEOptions.FCompressMessage);
		result = super.doAssemble(Stream);
		return result;
	}

	/**
	 * Copies values into the options object this message owns instead of replacing it, so a
	 * reference from getPGPMIMEOptions stays live and Value remains the caller's.
	 */
	public final void setPGPMIMEOptions(TElSimplePGPMIMEOptions Value)
	{
		FPGPMIMEOptions.assign(Value);
	}

	public final void setEncryptingKeys(TElPGPKeyring Value)
	{
		FEncryptingKeys = Value;
	}

	public final void setSigningKeys(TElPGPKeyring Value)
	{
		FSigningKeys = Value;
	}

	public TElSimplePGPMIMEMessage()
	{
		FPGPMIMEOptions = new TElSimplePGPMIMEOptions();
	}
	
	/**
	 * freeAndNil takes a one-element array so it can change the slot; the field is then set from
	 * what the slot holds.
	 */
	public void Destroy()
	{
		Object[] TempObject = new Object[1];
		TempObject[0] = FPGPMIMEOptions;
		SBUtils.freeAndNil(TempObject);
		FPGPMIMEOptions = (TElSimplePGPMIMEOptions)TempObject[0];
		super.Destroy();
	}

	public TElPGPKeyring getEncryptingKeys()
	{
		TElPGPKeyring result = null;
		result = FEncryptingKeys;
		return result;
	}

	public TElSimplePGPMIMEOptions getPGPMIMEOptions()
	{
		TElSimplePGPMIMEOptions result = null;
		result = FPGPMIMEOptions;
		return result;
	}

	public TElPGPKeyring getSigningKeys()
	{
		TElPGPKeyring result = null;
		result = FSigningKeys;
		return result;
	}

	/**
	 * Returns a new copy, so changes to it reach doAssemble only after being passed back through
	 * the setter.
	 */
	public TSBPGPKeyNotFoundEvent getOnEncryptingKeyNotFound()
	{
		TSBPGPKeyNotFoundEvent result = new TSBPGPKeyNotFoundEvent();
		FOnEncryptingKeyNotFound.fpcDeepCopy(result);
		return result;
	}

	public void setOnEncryptingKeyNotFound(TSBPGPKeyNotFoundEvent value)
	{
		value.fpcDeepCopy(FOnEncryptingKeyNotFound);
	}

	public TSBPGPKeyPassphraseEvent getOnKeyPassphrase()
	{
		TSBPGPKeyPassphraseEvent result = new TSBPGPKeyPassphraseEvent();
		FOnKeyPassphrase.fpcDeepCopy(result);
		return result;
	}

	public void setOnKeyPassphrase(TSBPGPKeyPassphraseEvent value)
	{
		value.fpcDeepCopy(FOnKeyPassphrase);
	}

	public TSBPGPKeyNotFoundEvent getOnSigningKeyNotFound()
	{
		TSBPGPKeyNotFoundEvent result = new TSBPGPKeyNotFoundEvent();
		FOnSigningKeyNotFound.fpcDeepCopy(result);
		return result;
	}

	public void setOnSigningKeyNotFound(TSBPGPKeyNotFoundEvent value)
	{
		value.fpcDeepCopy(FOnSigningKeyNotFound);
	}

}
