package ObnoRix.Cloud;

/**
 * The grantee of an S3 access control grant.
 */
public enum TSBAWSS3AccessControlGranteeType
{
	acqtUnknown,
	acgtCanonicalUser,
	acgtAmazonCustomerByEmail,
	acgtGroup,
	acgtAuthenticatedUsersGroup,
	acgtAllUsersGroup,
	acgtLogDeliveryGroup;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
