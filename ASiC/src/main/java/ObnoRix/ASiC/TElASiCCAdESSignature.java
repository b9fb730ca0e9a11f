package ObnoRix.ASiC;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PKI.TElCMSProperty;
import ObnoRix.PKI.TElSignedCMSMessage;
import ObnoRix.PKI.TSBCMSRemoteSignCallback;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/**
 * CAdES form of an ASiC signature. One signed CMS message holds every signature, and a separate
 * list holds one entry per signature, each pointing into the message by index. The list and the
 * message have to change together.
 */
public class TElASiCCAdESSignature extends TElASiCSignature
{
	public TElSignedCMSMessage FCMSMessage;
	
	/**
	 * An array of the {@link TElASiCCAdESSignatureEntry} instances containing the signature settings.
	 */
	public ArrayList FSignatureEntries;
	
	/**
	 * The number of the {@link TElASiCCAdESSignatureEntry} instances in the signature entry list.
	 */
	public final int getSignatureEntryCount()
	{
		int result = 0;
		result = FSignatureEntries.getCount();
		return result;
	}
	
	/**
	 * An array of the {@link TElASiCCAdESSignatureEntry} instances containing the signature settings.
	 */
	public final TElASiCCAdESSignatureEntry getSignatureEntries(int Index)
	{
		TElASiCCAdESSignatureEntry result = null;
		// Returns null for negative or out-of-range indexes instead of throwing.
		if ((Index < 0) || (FSignatureEntries.getCount() <= Index))
		{
			result = null;
		}
		else
		{
			result = (TElASiCCAdESSignatureEntry) FSignatureEntries.getItem(Index);
		}
		return result;
	}
	
	/**
	 * Frees all signature entries and removes the signatures from the CMS message.
	 */
	public final void clearSignatureEntries()
	{
		// Frees each entry, then empties the list and removes the signatures from the CMS message,
		// so both end up empty.
		int i = 0;
		for(i = 0; i <= FSignatureEntries.getCount() - 1; i++)
		{
			((TElASiCCAdESSignatureEntry) FSignatureEntries.getItem(i)).Free();
		}
		FSignatureEntries.clear();
		FCMSMessage.clearSignatures();
	}
	
	public TElASiCCAdESSignature()
	{
		super();
		FCMSMessage = new TElSignedCMSMessage();
		FSignatureEntries = new ArrayList();
		// Sets the signature type to CAdES; no method shown here changes it afterwards.
		super.FSignatureType = TSBASiCSignatureType.astCAdESSignature;
	}
	
	@Override
	public void Destroy()
	{
		// Has to run while FCMSMessage still exists, because clearSignatureEntries calls
		// clearSignatures on it. Only after that is the message freed.
		clearSignatureEntries();
		{Object __ObjectFCMSMessage[] = new Object[1];__ObjectFCMSMessage[0] = FCMSMessage;SBUtils.freeAndNil(__ObjectFCMSMessage);FCMSMessage = (TElSignedCMSMessage)__ObjectFCMSMessage[0];}
		{Object __ObjectFSignatureEntries[] = new Object[1];__ObjectFSignatureEntries[0] = FSignatureEntries;SBUtils.freeAndNil(__ObjectFSignatureEntries);FSignatureEntries = (ArrayList)__ObjectFSignatureEntries[0];}
		super.Destroy();
	}
	
	/**
	 * Adds a signature to the signature list.
	 *
	 * @param {@link ObnoRix.Base.TElX509Certificate} Certificate The signing certificate.
	 * @param {@link ObnoRix.Base.TElCustomCertStorage} Chain The certificate chain to include into the signed message.
	 * @return This method returns a zero-based index of the newly added signature.
	 */
	public final int addSignatureEntry(TElX509Certificate Certificate, TElCustomCertStorage Chain)
	{
		int result = 0;
		TElASiCCAdESSignatureEntry SigEntry = null;
		SigEntry = new TElASiCCAdESSignatureEntry();
		// The index and the signature object both come from the same addSignature call, so each
		// entry matches exactly one message signature.
		SigEntry.FSignatureIdx = FCMSMessage.addSignature();
		SigEntry.setSignature(FCMSMessage.getSignature(SigEntry.FSignatureIdx));
		SigEntry.setSigningCertificate(Certificate);
		SigEntry.setSigningCertificateChain(Chain);
		// Local signing also turns on the commitment type indication with proof of origin and
		// proof of creation. The remote-sign overload below does not set these.
		SigEntry.setRemoteSign(false);
		((TElCMSProperty) SigEntry.getSignature().getCommitmentTypeIndication()).setIncluded(true);
		SigEntry.getSignature().getCommitmentTypeIndication().setProofOfOrigin(true);
		SigEntry.getSignature().getCommitmentTypeIndication().setProofOfCreation(true);
		// Returns the entry's position in the list, not FSignatureIdx.
		result = FSignatureEntries.add(SigEntry);
		return result;
	}
	
	/**
	 * Adds a signature to the signature list.
	 *
	 * @param {@link ObnoRix.Base.TElX509Certificate} Certificate The signing certificate.
	 * @param callback A reference to a callback function used for signing hash values.
	 * @param param A pointer to any data that is context-specific to the application. Do not interpret this parameter - just pass its
	 * value to the remote sign callback.
	 * @param {@link ObnoRix.Base.TElCustomCertStorage} Chain The certificate chain to include into the signed message.
	 * @return This method returns a zero-based index of the newly added signature.
	 */
	public final int addSignatureEntry(TElX509Certificate Certificate, TSBCMSRemoteSignCallback callback, TObject Param, TElCustomCertStorage Chain)
	{
		int result = 0;
		// Copies the callback into a new holder, so the entry does not share the caller's callback
		// object.
		TSBCMSRemoteSignCallback SignCallback = new TSBCMSRemoteSignCallback();
		((FpcBaseProcVarType)callback).fpcDeepCopy(SignCallback);
		TElASiCCAdESSignatureEntry SigEntry = null;
		SigEntry = new TElASiCCAdESSignatureEntry();
		SigEntry.FSignatureIdx = FCMSMessage.addSignature();
		SigEntry.setSignature(FCMSMessage.getSignature(SigEntry.FSignatureIdx));
		SigEntry.setSigningCertificate(Certificate);
		SigEntry.setSigningCertificateChain(Chain);
		SigEntry.setRemoteSign(true);
		SigEntry.setRemoteSignCallback(SignCallback);
		// Stores Param by reference without copying it.
		SigEntry.setRemoteSignParam(Param);
		result = FSignatureEntries.add(SigEntry);
		return result;
	}
	
	/**
	 * The CMS message object used by the ASiC signature.
	 */
	public TElSignedCMSMessage getCMSMessage()
	{
		// Returns the message object itself, not a copy. Signatures added to it directly get no
		// entry in the list.
		TElSignedCMSMessage result = null;
		result = FCMSMessage;
		return result;
	}
}
