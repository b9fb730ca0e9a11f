package ObnoRix.DC;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCBaseMessage;
import ObnoRix.Base.TElDCOperationRequestMessage;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBDCRequestedCertificatesOption;

import java.util.ArrayList;

/**
 * The signing side of a distributed signing: beginProcess reads the state a requester made
 * (TElDCRequestFactory) and has a signed request checked by the request signature handler of the
 * name it gives, endProcess has each operation request in it signed by the first handler
 * that supports it and gives the state back with a response to each request, which the
 * requester completes its signature with. The signing certificate always comes back; its chain
 * too when the request asks for the certificates.
 */
public class TElDCStandardServer extends TSBBaseObject
{
	protected final ArrayList<TElDCSignOperationHandler> FOperationHandlers = new ArrayList<TElDCSignOperationHandler>();
	protected final ArrayList<TElDCServerRequestSignatureHandler> FRequestSignatureHandlers = new ArrayList<TElDCServerRequestSignatureHandler>();

	public TElDCStandardServer()
	{
		super();
	}

	public void addOperationHandler(TElDCSignOperationHandler Handler)
	{
		FOperationHandlers.add(Handler);
	}

	public void addRequestSignatureHandler(TElDCServerRequestSignatureHandler Handler)
	{
		FRequestSignatureHandlers.add(Handler);
	}

	/**
	 * The state saved in Request; EElDCServerError when it can't be read or asks for no operation.
	 * The signature of a signed request is checked by the handler of its name, which raises when
	 * it doesn't check out; a request whose handler is not added is read as it is.
	 */
	public TElDCAsyncState beginProcess(byte[] Request)
	{
		TElDCAsyncState Result = new TElDCAsyncState();
		try
		{
			Result.loadFromBuffer(Request);
		}
		catch (EObnoRixError E)
		{
			throw new EElDCServerError("Invalid request: " + E.getMessage());
		}
		if (Result.findMessageByType(TElDCOperationRequestMessage.class) == null)
			throw new EElDCServerError("The request asks for no operation");
		for (TElDCServerRequestSignatureHandler Handler : FRequestSignatureHandlers)
			if (Handler.getName().equals(Result.getSignatureHandlerName()))
			{
				Handler.validateSignature(Result.getSignature(), Result.calculateHash(Result.getSignatureHashAlgorithm()),
					Result.getSignatureHashAlgorithm(), Result.getSignatureParams());
				break;
			}
		return Result;
	}

	/**
	 * Adds the responses to State and returns it saved; the errors of the handlers pass on.
	 */
	public byte[] endProcess(TElDCAsyncState State)
	{
		int Count = State.getMessages().getCount();
		for (int I = 0; I < Count; I++)
		{
			if (!(State.getMessages().getMessage(I) instanceof TElDCOperationRequestMessage))
				continue;
			TElDCOperationRequestMessage Request = (TElDCOperationRequestMessage)State.getMessages().getMessage(I);

			TElDCSignOperationHandler Handler = null;
			for (int K = 0; (K < FOperationHandlers.size()) && (Handler == null); K++)
				if (FOperationHandlers.get(K).isOperationSupported(Request.getOperation(), Request.getOperationID()))
					Handler = FOperationHandlers.get(K);
			if (Handler == null)
				throw new EElDCServerError("Unsupported operation: " + Request.getOperationID());

			TElRelativeDistinguishedName SigningCertInfo = new TElRelativeDistinguishedName();
			TElRelativeDistinguishedName Keys = new TElRelativeDistinguishedName();
			TElRelativeDistinguishedName OutputPars = new TElRelativeDistinguishedName();
			try
			{
				byte[] Result = Handler.sign(Request.getSource(), Request.getHashAlgorithm(), Request.getIncludeCertificates()
					? TSBDCRequestedCertificatesOption.rcoFullChain : TSBDCRequestedCertificatesOption.rcoSigningCertificate,
					SigningCertInfo, Request.getPars(), Keys, OutputPars);
				TElDCOperationResponseMessage Response = new TElDCOperationResponseMessage(Request.getOperation(), Result,
					TElDCBaseMessage.loadFromBuffer(Request.saveToBuffer()));
				Response.getKeysRDN().assign(Keys);
				State.getMessages().add(Response);
			}
			finally
			{
				SigningCertInfo.Free();
				Keys.Free();
				OutputPars.Free();
			}
		}
		return State.saveToBuffer();
	}
}
