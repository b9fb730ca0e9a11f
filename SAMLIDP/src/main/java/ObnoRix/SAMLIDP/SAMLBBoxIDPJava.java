/*
 * Declares a final class with no members, fields or methods.
 */
package ObnoRix.SAMLIDP;

public final class SAMLBBoxIDPJava
	{
	
	}
