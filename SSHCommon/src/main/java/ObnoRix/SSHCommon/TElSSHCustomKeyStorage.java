/*
 * Abstract key store: subclasses keep the keys and implement counting, indexing, editing, and
 * loading or saving public keys from streams or files. The base holds a crypto provider manager
 * and a shared resource, and Destroy frees the shared resource before the parent's Destroy.
 */
package ObnoRix.SSHCommon;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSharedResource;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class TElSSHCustomKeyStorage extends TSBBaseObject 
{

	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	public TElCustomCryptoProviderManager getCryptoProviderManager() 
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}
	public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value) 
	{
		FCryptoProviderManager = Value;
	}
	public abstract int getCount() ;
	public abstract TElSSHKey getKey(int Index) ;
	/**
	 * Created with each instance and set to null by freeAndNil in Destroy, so it must not be used
	 * after Destroy.
	 */
	protected TElSharedResource FSharedResource = new TElSharedResource();
	public void Destroy() 
	{
		Object[] os = new Object[1];
		os[0] = FSharedResource;
		SBUtils.freeAndNil(os);
		FSharedResource = (TElSharedResource)(os[0]);
		super.Destroy();
	}
	public abstract void add(TElSSHKey Key) ;
	public abstract void remove(int Index) ;
	public abstract void clear() ;
	public abstract int indexOf(TElSSHKey Key) ;
	/**
	 * Loads from a stream take a format argument; the load by file name does not.
	 */
	public abstract int loadPublic(TElStream Stream, int format) ;
	public abstract int loadPublic(String FileName) ;
	public abstract int savePublic(TElStream Stream) ;
	public abstract int savePublic(String FileName) ;
	public abstract int loadPublic(InputStream Stream, int format) ;
	public abstract int savePublic(OutputStream Stream) ;
}
