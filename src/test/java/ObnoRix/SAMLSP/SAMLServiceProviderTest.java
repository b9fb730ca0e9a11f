/*
 * Checks the service provider's side of metadata and request handling. One test writes IdP
 * metadata built by SAMLMetadataTest to a file and loads it into TElSAMLServiceProvider. It then
 * writes the SP's own metadata to memory, parses it back, and sends one request to the consumer
 * endpoint. The other test checks the default decision on a server certificate.
 */
package ObnoRix.SAMLSP;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElFileStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPServer.TElHTTPServerRequestParams;
import ObnoRix.SAMLCommon.SAMLMetadataTest;
import ObnoRix.SAMLCommon.SBXMLSAMLCore;
import ObnoRix.SAMLCommon.TElMemorySessionManager;
import ObnoRix.SAMLCommon.TElSAMLEntityDescriptorElement;
import ObnoRix.SAMLCommon.TElSAMLMetadata;
import ObnoRix.SAMLCommon.TElSAMLSPSSODescriptorElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SAMLServiceProviderTest
{
	// the SP takes the IdP from its metadata and publishes its own; the requests it serves stop at
	// the licence check
	@Test
	void theServiceProviderReadsIdPMetadataWritesItsOwnAndServesNoRequestWithoutALicence(@TempDir File Dir) throws Exception
	{
		TElX509Certificate Cert = SAMLMetadataTest.certificate();
		String Path = new File(Dir, "idp.xml").getPath();
		TElFileStream F = new TElFileStream(Path, "rw", false);
		SAMLMetadataTest.idpMetadata(Cert).saveToStream(F);
		F.Destroy();

		TElSAMLServiceProvider SP = new TElSAMLServiceProvider();
		SP.setURL("https://sp.example");
		SP.loadMetadata(Path);
		assertEquals("https://idp.example/metadata", SP.getIDPEntityID());
		assertEquals("https://idp.example/sso", SP.getIDPSingleSignOnServices(0).getLocation());
		// The signing certificate is compared by its encoded bytes, not by object.
		assertArrayEquals(Cert.getCertificateBinary(), SP.getIDPSigningCertificate().getCertificateBinary());

		TElMemoryStream Own = new TElMemoryStream();
		SP.saveMetadata(Own);
		// The stream is rewound after writing; without this, loadFromStream would start reading at
		// the end.
		Own.setPosition(0);
		TElSAMLMetadata Meta = new TElSAMLMetadata();
		Meta.loadFromStream(Own);
		TElSAMLEntityDescriptorElement Entity = (TElSAMLEntityDescriptorElement) Meta.getRootElement();
		// The SP's entity ID is its URL with /sp/metadata appended.
		assertEquals("https://sp.example/sp/metadata", Entity.getEntityID());
		assertTrue(Entity.getDescriptors().getItem(0) instanceof TElSAMLSPSSODescriptorElement);

		SP.setSessionManager(new TElMemorySessionManager());
		TElHTTPServerRequestParams Request = new TElHTTPServerRequestParams();
		Request.setURL("/sp/AssertionConsumerService");
		// The path is the assertion consumer service under the SP's /sp prefix; handling it ends
		// in the licence error.
		assertThrows(EElLicenseError.class, () -> SP.doRequestHeadersReceived(null, Request, new TSBBoolean()));
	}

	// without a handler set through OnBeforeHTTPSClientUse, an IdP's server certificate is not taken on trust
	@Test
	void theServiceProviderDoesNotAcceptAnyServerCertificate() throws Exception
	{
		TSBBoolean Validate = new TSBBoolean();
		// The sender is null and no OnBeforeHTTPSClientUse handler is set; Validate starts false
		// and stays false.
		new TElSAMLServiceProvider().doCertificateValidate(null, SAMLMetadataTest.certificate(), Validate);
		assertFalse(Validate.value);
	}
}
