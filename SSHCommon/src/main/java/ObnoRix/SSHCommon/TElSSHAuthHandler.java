/*
 * Defines the key, signature and host-key operations an SSH auth handler must supply, and links
 * the handler to a container that registers it. The two helper methods go through the container's
 * control, so they need FSSHClass set.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;

public abstract class TElSSHAuthHandler extends TSBBaseObject 
{

	protected IElSSHAuthHandlerContainer FSSHClass;
	public IElSSHAuthHandlerContainer getSSHClass() 
	{
		IElSSHAuthHandlerContainer result = null;
		result = FSSHClass;
		return result;
	}
	public final void setSSHClass(IElSSHAuthHandlerContainer Value) 
	{
		// Moving to a new container unregisters from the old one first. Setting the same container
		// again does nothing, so the handler is not added twice.
		if (FSSHClass != Value)
		{
			if (FSSHClass != null)
				FSSHClass.removeAuthHandler(this);
			FSSHClass = Value;
			if (FSSHClass != null)
				FSSHClass.addAuthHandler(this);
		}
	}
	public abstract int getAlgorithmFromClientKexDHReply(byte[] Reply) ;
	public abstract boolean validateServerSignature(int HostKeyAlgorithm, byte[] KeyBlob, byte[] Signature, byte[] Fingerprint, int HashAlgorithm, int[] ErrorCode, String[] Messages) ;
	public abstract int findKeyByAlgorithm(TElSSHCustomKeyStorage Storage, int Algorithm) ;
	public abstract byte[] getKeyBlob(TElSSHKey Key) ;
	public abstract TElSSHKey keyBlobToKey(String KeyAlgorithm, byte[] KeyBlob) ;
	public abstract int hashAlgFromKey(TElSSHKey Key) ;
	public abstract byte[] calculateServerSignature(TElSSHKey Key, byte[] Fingerprint) ;
	public abstract boolean serverValidateClientSignature(byte[] SessionID, byte[] UsernameServiceMethod, byte[] AlgorithmRequest, byte[] Signature, TSBBoolean ValidKey) ;
	protected final TSSH2Params getSSH2Params() 
	{
		TSSH2Params result = new TSSH2Params();
		// Returns a copy of the control's SSH2 params, so changes to the result stay local.
		FSSHClass.getControl().FSSH2Params.fpcDeepCopy(result);
		return result;
	}
	protected final void doKeyValidate(TElSSHKey Key, TSBBoolean Validate)  
	{
		FSSHClass.getControl().doKeyValidate(Key, Validate);
	}
}
