/*
 * Wraps a handler called after a file-list entry is parsed, taking the sender, the raw entry text,
 * the parsed file info and a success flag. invoke packs the four arguments into an array in
 * declared order and passes them to invokeObjectFunc.
 */
package ObnoRix.FTPSClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBFTPSAfterParseFileListEntry extends FpcBaseProcVarType
{
public TSBFTPSAfterParseFileListEntry(Object inst, String methodName, Class param0[]){
	super(inst, methodName, param0);
}

public TSBFTPSAfterParseFileListEntry(TMethod method){
	super(method);
}

public TSBFTPSAfterParseFileListEntry(){
}
public final void invoke(TObject Sender, String Entry, TElFTPFileInfo FileInfo, TSBBoolean Success){
	Object[] params;
	params = new Object[]{ Sender, Entry, FileInfo, Success };
	
	this.invokeObjectFunc(params);
}

public static interface Callback{
	void tsbftpsAfterParseFileListEntryCallback(TObject Sender, String Entry, TElFTPFileInfo FileInfo, TSBBoolean Success);
}

public TSBFTPSAfterParseFileListEntry(Callback callback) {
	// The method name and Class array given here are those of Callback's single method, which
	// tells the base class which method to call.
	super(callback, "tsbftpsAfterParseFileListEntryCallback", new Class[]{
	TObject.class	,
	String.class	,
	TElFTPFileInfo.class	,
	TSBBoolean.class	});
}

}
