/*
 * Wraps a handler called before a file-list entry is parsed, taking the sender, the raw entry
 * text, a file info object and a handled flag. invoke packs the four arguments into an array in
 * declared order and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSBeforeParseFileListEntry extends FpcBaseProcVarType
{
public TSBFTPSBeforeParseFileListEntry(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSBeforeParseFileListEntry(TMethod method){
	super(method);
}

public TSBFTPSBeforeParseFileListEntry(){
}
public final void invoke(TObject Sender, String Entry, TElFTPFileInfo FileInfo, TSBBoolean Handled){
	Object[] params;
	params = new Object[]{ Sender, Entry, FileInfo, Handled };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsBeforeParseFileListEntryCallback(TObject Sender, String Entry, TElFTPFileInfo FileInfo, TSBBoolean Handled);
}

public TSBFTPSBeforeParseFileListEntry(Callback callback) {
	// The method name and Class array given here are those of Callback's single method, which
	// tells the base class which method to call.
	super(callback, "tsbftpsBeforeParseFileListEntryCallback", new Class[]{
	TObject.class	,
	String.class	,
	TElFTPFileInfo.class	,
	TSBBoolean.class	});
}

}
