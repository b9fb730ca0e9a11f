package ObnoRix.DAVCommon;

/**
 * Why an ACL request failed: none, or one of the ACL method preconditions of RFC 3744, section
 * 8.1.1 (no-ace-conflict through allowed-principal, in that order).
 */
public enum TSBWebDAVACLError
{
	waeNone,
	waeNoAceConflict,
	waeNoProtectedAceConflict,
	waeNoInheritedAceConflict,
	waeLimitedNumberOfAces,
	waeDenyBeforeGrant,
	waeGrantOnly,
	waeNoInvert,
	waeNoAbstract,
	waeNotSupportedPrivilege,
	waeMissingRequiredPrincipal,
	waeRecognizedPrincipal,
	waeAllowedPrincipal;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
