/*
 * Wraps a handler for file-operation events so that it can be called with the sender, the
 * operation, the remote and local paths, and a parameters object. The Callback constructor binds
 * by method name and parameter type list, and invoke packs its arguments into an array in that
 * same order.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TElFileOperationEventParams;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSftpFileOperationEvent  extends FpcBaseProcVarType
{
    public interface Callback
    {
        void tElSftpFileOperationEventCallback(TObject Sender, TSBSftpFileOperation Operation, String 
            RemotePath, String LocalPath, TElFileOperationEventParams Params);
    }


	public TElSftpFileOperationEvent(Object inst, String meth, Class[] args)
	{
		super(inst, meth, args);
	}

	public TElSftpFileOperationEvent(TMethod meth)
	{
		super(meth);
	}
    
    public TElSftpFileOperationEvent(){}

	public TElSftpFileOperationEvent(Callback callback)
		{
			// The name and types here must match Callback's method exactly, so change them
			// together.
			super(callback, "tElSftpFileOperationEventCallback", new Class[]{
						TObject.class,
						TSBSftpFileOperation.class,
						String.class,
						String.class,
						TElFileOperationEventParams.class
			});
		}  
			
			
	public final void invoke(TObject Sender, TSBSftpFileOperation Operation, String RemotePath, String LocalPath, TElFileOperationEventParams Params)
	{
		super.invokeObjectFunc(new Object[]{Sender, Operation, RemotePath, LocalPath, Params});
	}
    
}
