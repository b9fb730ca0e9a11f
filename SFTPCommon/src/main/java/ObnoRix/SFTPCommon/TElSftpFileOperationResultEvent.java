/*
 * Wraps a handler that reports the outcome of a file operation: sender, operation, both paths, an
 * error code, a comment, and a cancel flag. The Callback constructor binds by method name and an
 * ordered parameter type list, and invoke passes its arguments in that order.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TElSftpFileOperationResultEvent extends FpcBaseProcVarType
{
    public interface Callback
    {
        void tElSftpFileOperationResultEventCallback(TObject Sender, TSBSftpFileOperation Operation, String 
            RemotePath, String LocalPath, int ErrorCode, String Comment, TSBBoolean Cancel);
    }


	public TElSftpFileOperationResultEvent(Object inst, String meth, Class[] args)
	{
		super(inst, meth, args);
	}

	public TElSftpFileOperationResultEvent(TMethod meth)
	{
		super(meth);
	}
    
    public TElSftpFileOperationResultEvent(){}

	public TElSftpFileOperationResultEvent(Callback callback)
		{
			// int.class matches the primitive parameter. invoke boxes ErrorCode to Integer when it
			// builds the argument array.
			super(callback, "tElSftpFileOperationResultEventCallback", new Class[]{
						TObject.class,
						TSBSftpFileOperation.class,
						String.class,
						String.class,
						int.class,
						String.class,
						TSBBoolean.class
			});
		}  
			
			
	public final void invoke(TObject Sender, TSBSftpFileOperation Operation, String RemotePath, String LocalPath, int ErrorCode, String Comment, TSBBoolean Cancel)
	{
		super.invokeObjectFunc(new Object[]{Sender, Operation, RemotePath, LocalPath, ErrorCode, Comment, Cancel});
	}
    
}
