/*
 * An empty final class with no fields, methods or constants.
 */
package ObnoRix.PKI;

public final class SBTSPServer
{
	
};
