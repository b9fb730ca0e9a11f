package ObnoRix.Base;

/**
 * What other openers may do with a file while it is open: read but not write, or nothing.
 */
public enum TSBFileShareMode
{
	ssmDenyWrite,
	ssmExclusive
}
