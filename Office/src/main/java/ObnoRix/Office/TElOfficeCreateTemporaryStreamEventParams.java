package ObnoRix.Office;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBBaseObject;

/**
 * What an OnCreateTemporaryStream handler answers: the stream to use (null lets the package make a
 * memory stream) and whether the package frees it when done (otherwise OnCloseTemporaryStream gets
 * it back).
 */
public class TElOfficeCreateTemporaryStreamEventParams extends TSBBaseObject
{
	public TElStream Stream;
	public boolean FreeOnClose = true;
}
