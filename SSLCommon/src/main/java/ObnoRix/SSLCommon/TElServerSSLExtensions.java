package ObnoRix.SSLCommon;

/**
 * The hello extensions a TLS server sends (as the client reads them).
 */
public class TElServerSSLExtensions extends TElCustomSSLExtensions
{
}
