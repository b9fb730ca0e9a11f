package ObnoRix.PGP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/**
 * What a handler asked for a stream gives back: the stream to use (null for the default), and
 * whether the asker frees it when done.
 */
public class TElPGPCreateStreamEventParams extends TObject
{
	public TElStream Stream;
	public boolean FreeOnFinish;
}
