package ObnoRix.Base;

import ObnoRix.DC.TElDCParameters;
import ObnoRix.PKI.TElSignedCMSMessage;

/**
 * Makes the states of asynchronous signings (SBDCDef.defaultDCRequestFactory): each holds one
 * operation request, under a transaction ID of its own that the caller gets back, and the
 * caller's additional data. It also checks the state that comes back and keeps the pre-signed
 * data of the transactions (getStateStorage). signRequest signs a request for the signing side
 * to check.
 */
public class TElDCRequestFactory extends TSBBaseObject
{
	protected TElDCStateStorage FStateStorage = new TElDCStateStorage();

	public TElDCRequestFactory()
	{
		super();
	}

	/**
	 * Completes the request with a new transaction ID, which goes to TransactionID too, and puts
	 * it in a new state.
	 */
	protected TElDCAsyncState createRequest(TElDCOperationRequestMessage Request, String OperationID, byte[] Hash, int HashAlgorithm, byte[] AdditionalData, TSBString TransactionID)
	{
		Request.FOperationID = OperationID == null ? "" : OperationID;
		Request.FSource = Hash == null ? new byte[0] : Hash.clone();
		Request.FHashAlgorithm = SBConstants.getOIDByHashAlgorithm(HashAlgorithm);
		Request.FTransactionID = java.util.UUID.randomUUID().toString();
		TSBString.assign(Request.FTransactionID).fpcDeepCopy(TransactionID);
		TElDCAsyncState Result = new TElDCAsyncState();
		Result.FAdditionalData = AdditionalData == null ? new byte[0] : AdditionalData.clone();
		Result.getMessages().add(Request);
		return Result;
	}

	/**
	 * A state asking for a PKCS#1 signature of Hash, made with HashAlgorithm; IncludeCertificates
	 * asks for the signer's certificates to come back too. Pars is not part of the request.
	 */
	public TElDCAsyncState createPKCS1SignRequest(String OperationID, byte[] Hash, int HashAlgorithm, boolean IncludeCertificates, byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID)
	{
		TElDCOperationRequestMessage Request = new TElDCOperationRequestMessage();
		Request.FOperation = TSBDCOperation.dcoPKCS1Sign;
		Request.FIncludeCertificates = IncludeCertificates;
		return createRequest(Request, OperationID, Hash, HashAlgorithm, AdditionalData, TransactionID);
	}

	/**
	 * A state asking for a PKCS#7 signature of Hash, with the signing parameters P7Pars.
	 */
	public TElDCAsyncState createPKCS7SignRequest(String OperationID, byte[] Hash, int HashAlgorithm, TElDCPKCS7SignParameters P7Pars, byte[] AdditionalData, TElDCParameters Pars, TSBString TransactionID)
	{
		TElDCOperationRequestMessage Request = new TElDCOperationRequestMessage();
		Request.FOperation = TSBDCOperation.dcoPKCS7Sign;
		Request.FIncludeCertificates = P7Pars.getIncludeCertsToSgnData();
		P7Pars.saveToRDN(Request.FPars);
		return createRequest(Request, OperationID, Hash, HashAlgorithm, AdditionalData, TransactionID);
	}

	/**
	 * Signs the request in State with Cert, which must hold its private key; Chain (may be null)
	 * holds the certificates that go with it. The signature is a detached CMS signature over the
	 * SHA-256 hash of the state (TElDCAsyncState.calculateHash), as the signing side's
	 * TElDCServerCMSRequestSignatureHandler ("pkcs7") checks it.
	 */
	public void signRequest(TElDCAsyncState State, TElX509Certificate Cert, TElCustomCertStorage Chain)
	{
		TElSignedCMSMessage CMS = createRequestSignature(State);
		try
		{
			CMS.getSignature(0).sign(Cert, Chain);
			setRequestSignature(State, CMS);
		}
		finally
		{
			CMS.Free();
		}
	}

	/**
	 * A detached CMS message over the hash of State, with one signature still to be made.
	 */
	static TElSignedCMSMessage createRequestSignature(TElDCAsyncState State)
	{
		byte[] Hash = State.calculateHash(28932);
		TElSignedCMSMessage CMS = new TElSignedCMSMessage();
		CMS.createNew(Hash, 0, Hash.length);
		CMS.setDetached(true);
		CMS.addSignature();
		return CMS;
	}

	/**
	 * Puts the signed CMS message into State as its signature.
	 */
	static void setRequestSignature(TElDCAsyncState State, TElSignedCMSMessage CMS)
	{
		TElMemoryStream Out = new TElMemoryStream();
		try
		{
			CMS.save(Out);
			State.FSignatureHandlerName = "pkcs7";
			State.FSignatureHashAlgorithm = 28932;
			State.FSignature = java.util.Arrays.copyOf(Out.getBuffer(), (int)Out.getSize());
			State.FSignatureParams.clear();
		}
		finally
		{
			Out.Free();
		}
	}

	/**
	 * Checks that the state holds responses and that each answers, unchanged, a request of the
	 * state.
	 */
	public TSBDCMDCCheckResult verifyResponseMDC(TElDCAsyncState State)
	{
		boolean Found = false;
		TElDCMessageList Messages = State.getMessages();
		for (int I = 0; I < Messages.getCount(); I++)
		{
			if (!(Messages.getMessage(I) instanceof TElDCOperationResponseMessage))
				continue;
			Found = true;
			TElDCBaseMessage Original = ((TElDCOperationResponseMessage)Messages.getMessage(I)).getOriginalMessage();
			boolean Matches = false;
			for (int K = 0; (K < Messages.getCount()) && (Original != null) && !Matches; K++)
				Matches = (Messages.getMessage(K) instanceof TElDCOperationRequestMessage)
					&& java.util.Arrays.equals(Messages.getMessage(K).saveToBuffer(), Original.saveToBuffer());
			if (!Matches)
				return TSBDCMDCCheckResult.mdcMismatch;
		}
		return Found ? TSBDCMDCCheckResult.mdcValid : TSBDCMDCCheckResult.mdcNoResponse;
	}

	public byte[] extractAdditionalData(TElDCAsyncState State)
	{
		return State.FAdditionalData.clone();
	}

	public TElDCStateStorage getStateStorage()
	{
		return FStateStorage;
	}
}
