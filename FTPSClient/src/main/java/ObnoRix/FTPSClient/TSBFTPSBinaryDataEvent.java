/*
 * Wraps a handler that receives the sender and a block of bytes; invoke packs both into an array
 * and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSBinaryDataEvent extends FpcBaseProcVarType
{
public TSBFTPSBinaryDataEvent(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSBinaryDataEvent(TMethod method){
	super(method);
}

public TSBFTPSBinaryDataEvent(){
}
public final void invoke(TObject Sender, byte[] Data){
	Object[] params;
	params = new Object[]{ Sender, Data };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsBinaryDataEventCallback(TObject Sender, byte[] Data);
}

public TSBFTPSBinaryDataEvent(Callback callback) {
	// The name and parameter types here are those of the Callback method, which selects it as the
	// target.
	super(callback, "tsbftpsBinaryDataEventCallback", new Class[]{
	TObject.class	,
	byte[].class	});
}

}
