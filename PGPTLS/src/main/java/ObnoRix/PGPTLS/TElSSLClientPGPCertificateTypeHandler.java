/*
 * Subclass that adds nothing to the shared PGP certificate handler.
 */
package ObnoRix.PGPTLS;

public class TElSSLClientPGPCertificateTypeHandler extends TElSSLPGPCertificateTypeHandler {
	
		
}
