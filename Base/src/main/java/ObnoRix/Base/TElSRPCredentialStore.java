package ObnoRix.Base;

/**
 * The store of SRP credentials a TLS server is given (TElSSLServer.setSRPCredentialStore). Declares
 * no members, so it serves only as a named type.
 */
public class TElSRPCredentialStore extends TSBBaseObject
{
}
