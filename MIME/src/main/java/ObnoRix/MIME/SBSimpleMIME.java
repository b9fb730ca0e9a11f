/*
 * Fixed error message texts for failures in signing and assembling messages.
 */
package ObnoRix.MIME;

public final class SBSimpleMIME
{
	static final String SDomainKeysSigningFailed = "DomainKeys signing failed";
	static final String SMessageAssemblyFailed = "Message could not be assembled";
	/**
	 * The %s format specifier takes the empty field's name.
	 */
	static final String SMandatoryFieldEmpty = "Mandatory field %s is empty";
}
