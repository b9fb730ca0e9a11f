package ObnoRix.PGPTLS;

/**
 * Adds nothing to the base handler, and its static helper is empty.
 */
public class TElSSLClientPGPCertificateTypeHandler extends TElSSLPGPCertificateTypeHandler {
	
	
	static {
		fpc_init_typed_consts_helper();
	}
	
	public static void fpc_init_typed_consts_helper() {
		
	}	
		
}
