/*
 * Server-side PGP handler that adds a key descriptor type, kdtKey by default, exposed through a
 * plain getter and setter.
 */
package ObnoRix.PGPTLS;

public class TElSSLServerPGPCertificateTypeHandler extends TElSSLPGPCertificateTypeHandler {

	protected TSBPGPKeyDescriptorType FKeyDescriptorType;
	
	public TElSSLServerPGPCertificateTypeHandler() {
		super();
		FKeyDescriptorType = TSBPGPKeyDescriptorType.kdtKey;
	}
	
	
	public TSBPGPKeyDescriptorType getKeyDescriptorType() {
		// The kdtFingerprint starting value is always overwritten by the field value.
		TSBPGPKeyDescriptorType result = TSBPGPKeyDescriptorType.kdtFingerprint;
		result = FKeyDescriptorType;
		return result;
	}
	
	public void setKeyDescriptorType(final TSBPGPKeyDescriptorType newValue) {
		FKeyDescriptorType = newValue;	
	}
	
		
}
