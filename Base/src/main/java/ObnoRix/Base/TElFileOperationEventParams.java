package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * What the handler of a file operation event decides: skip this file, or cancel the whole
 * operation.
 */
public class TElFileOperationEventParams extends TObject
{
	public boolean Skip;
	public boolean Cancel;
}
