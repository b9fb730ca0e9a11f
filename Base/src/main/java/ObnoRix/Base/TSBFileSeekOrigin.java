package ObnoRix.Base;

/**
 * Where a file seek counts its offset from: the start or the end of the file.
 */
public enum TSBFileSeekOrigin
{
	sfsoBegin,
	sfsoEnd
}
