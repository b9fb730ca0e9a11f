/*
 * Builds IdP metadata in code, saves and reloads it, and checks the entity, SSO endpoint, signing
 * key and certificate. It also checks that an entity with no role descriptor is refused, that
 * signed saving needs a licence, and that a bad signature fails loading with getLoaded false.
 * certificate and idpMetadata are public helpers that build the fixtures used here and in other
 * tests. The last test checks that the service lists are saved in schema order.
 */
package ObnoRix.SAMLCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;

import org.junit.jupiter.api.Test;

public class SAMLMetadataTest
{
	/**
	 * Builds a self-signed certificate with BouncyCastle: issuer and subject are both "CN=IdP",
	 * the serial is 1, validity runs from 1_700_000_000_000 to 2_600_000_000_000 ms, it is signed
	 * with SHA256withRSA under its own fresh key, and its DER encoding is loaded into a
	 * TElX509Certificate.
	 */
	public static TElX509Certificate certificate() throws Exception
	{
		KeyPair Key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		org.bouncycastle.asn1.x500.X500Name Name = new org.bouncycastle.asn1.x500.X500Name("CN=IdP");
		TElX509Certificate Cert = new TElX509Certificate();
		Cert.loadFromBuffer(new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(Name, java.math.BigInteger.ONE, new Date(1_700_000_000_000L),
			new Date(2_600_000_000_000L), Name, Key.getPublic()).build(new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA")
			.build(Key.getPrivate())).getEncoded());
		return Cert;
	}

	// IdP metadata as an SP reads it: one entity with an IdP SSO descriptor, its endpoint and signing key
	public static TElSAMLMetadata idpMetadata(TElX509Certificate Cert)
	{
		TElSAMLIDPSSODescriptorElement IdP = new TElSAMLIDPSSODescriptorElement();
		TElSAMLSingleSignOnServiceElement SSO = new TElSAMLSingleSignOnServiceElement();
		SSO.setBinding(SBXMLSAMLBind.samlBindingRedirect);
		SSO.setLocation("https://idp.example/sso");
		IdP.getSingleSignOnServices().add(SSO);
		TElSAMLKeyDescriptorElement KD = new TElSAMLKeyDescriptorElement();
		KD.setUse(TSBSAMLKeyUse.skuSigning);
		// init puts the certificate into the descriptor's key info, from which
		// extractAllCertificates recovers it below.
		KD.init(Cert);
		IdP.getKeyDescriptors().add(KD);
		TElSAMLEntityDescriptorElement Entity = new TElSAMLEntityDescriptorElement();
		Entity.setEntityID("https://idp.example/metadata");
		Entity.getDescriptors().add(IdP);
		TElSAMLMetadata Meta = new TElSAMLMetadata();
		Meta.setRootElement(Entity);
		return Meta;
	}

	@Test
	void entityMetadataIsSavedAndLoadedBack() throws Exception
	{
		TElX509Certificate Cert = certificate();
		TElMemoryStream MS = new TElMemoryStream();
		idpMetadata(Cert).saveToStream(MS);
		MS.setPosition(0);
		String XML = SBXMLSAMLCore.streamToStrUTF8(MS);
		// validUntil was never set, so no such attribute is written, and after loading it reads
		// back as an empty date.
		assertFalse(XML.contains("validUntil"), XML);
		MS.setPosition(0);
		TElSAMLMetadata Meta = new TElSAMLMetadata();
		Meta.loadFromStream(MS);
		assertTrue(Meta.getLoaded());
		TElSAMLEntityDescriptorElement Entity = (TElSAMLEntityDescriptorElement) Meta.getRootElement();
		assertEquals("https://idp.example/metadata", Entity.getEntityID());
		TElSAMLIDPSSODescriptorElement IdP = (TElSAMLIDPSSODescriptorElement) Entity.getDescriptors().getItem(0);
		assertTrue(SBUtils.isEmptyDateTime(IdP.getValidUntil()));
		TElSAMLEndpointType SSO = (TElSAMLEndpointType) IdP.getSingleSignOnServices().getItem(0);
		assertEquals("https://idp.example/sso", SSO.getLocation());
		// The binding URI string set on the endpoint is mapped back to its numeric code through
		// strToBinding.
		assertEquals(8, TElSAMLBinding.strToBinding(SSO.getBinding()));
		TElSAMLKeyDescriptorElement KD = (TElSAMLKeyDescriptorElement) IdP.getKeyDescriptors().getItem(0);
		assertEquals(TSBSAMLKeyUse.skuSigning, KD.getUse());
		TElMemoryCertStorage Certs = new TElMemoryCertStorage();
		KD.getKeyInfo().extractAllCertificates(Certs);
		// The DER bytes are compared, so the certificate must pass through the key info unchanged.
		assertArrayEquals(Cert.getCertificateBinary(), Certs.getCertificate(0).getCertificateBinary());

		// an entity without any role descriptor is not valid metadata
		TElSAMLMetadata Empty = new TElSAMLMetadata();
		Empty.setRootElement(new TElSAMLEntityDescriptorElement());
		assertThrows(EElSAMLError.class, () -> Empty.saveToStream(new TElMemoryStream()));
		// signed metadata is signed through the XML signature, which needs a licence
		TElSAMLMetadata Signed = idpMetadata(Cert);
		Signed.setHandler(new TElSAMLSignatureHandler());
		((TElSAMLEntityDescriptorElement) Signed.getRootElement()).setSigned(true);
		assertThrows(EElLicenseError.class, () -> Signed.saveToStream(new TElMemoryStream()));
		// and a signature on loaded metadata is checked through the handler set before loading
		String SignedXML = SAMLSignatureTest.jdkSign(XML.substring(XML.indexOf('<')), KeyPairGenerator.getInstance("RSA").generateKeyPair());
		TElSAMLMetadata Checked = new TElSAMLMetadata();
		Checked.setHandler(new TElSAMLSignatureHandler());
		EElSAMLError E = assertThrows(EElSAMLError.class, () -> Checked.loadFromStream(SAMLBindingTest.stream(SignedXML)));
		assertEquals("Element signature is invalid", E.getMessage());
		// A load that fails on signature checking leaves the metadata marked as not loaded.
		assertFalse(Checked.getLoaded());
	}

	@Test
	void nameIDMappingServicesAreSavedBeforeAssertionIDRequestServices()
	{
		TElSAMLIDPSSODescriptorElement IdP = new TElSAMLIDPSSODescriptorElement();
		IdP.getSingleSignOnServices().add(new TElSAMLSingleSignOnServiceElement());
		IdP.getAssertionIDRequestServices().add(new TElSAMLAssertionIDRequestServiceElement());
		IdP.getNameIDMappingServices().add(new TElSAMLNameIDMappingServiceElement());
		String XML = SAMLMessageTest.text(SAMLMessageTest.save(IdP));
		// Both services are added in the opposite order, so the saved order comes from the writer,
		// not from insertion.
		assertTrue(XML.indexOf("NameIDMappingService") < XML.indexOf("AssertionIDRequestService"), XML);
	}
}
