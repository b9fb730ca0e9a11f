package ObnoRix.HTTPCommon;

/**
 * The method of an HTTP request; hmCustom stands for any other method, whose name is kept apart.
 */
public enum TSBHTTPMethod
{
	hmGet,
	hmPost,
	hmHead,
	hmOptions,
	hmDelete,
	hmTrace,
	hmPut,
	hmConnect,
	hmCustom;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
