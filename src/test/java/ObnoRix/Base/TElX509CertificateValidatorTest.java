package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class TElX509CertificateValidatorTest
{
	private static TElMemoryCRLStorage crls(byte[] Crl)
	{
		TElCertificateRevocationList crl = new TElCertificateRevocationList();
		assertEquals(0, crl.loadFromBuffer(Crl));
		TElMemoryCRLStorage st = new TElMemoryCRLStorage();
		st.add(crl);
		return st;
	}

	/** Validates the leaf offline with the intermediate at hand, the root trusted or not, and the CRL given. */
	private static TElX509CertificateValidatorResult validate(boolean TrustRoot, byte[] Crl)
	{
		TElX509CertificateValidator v = new TElX509CertificateValidator((android.content.Context)null);
		v.setOfflineMode(true);
		v.setCacheValidationResults(false);
		if (TrustRoot)
		{
			TElMemoryCertStorage trusted = new TElMemoryCertStorage();
			trusted.add(CMSTestData.load(CMSTestData.ROOT, null), false);
			v.addTrustedCertificates(trusted);
		}
		v.addKnownCRLs(crls(Crl));
		TElMemoryCertStorage additional = new TElMemoryCertStorage();
		additional.add(CMSTestData.load(CMSTestData.INT, null), false);
		TElX509CertificateValidatorResult res = new TElX509CertificateValidatorResult();
		v.validate(CMSTestData.load(CMSTestData.LEAF, null), additional, false, new Date(), res);
		return res;
	}

	private static byte[] emptyCrl() throws Exception
	{
		X509v2CRLBuilder b = new X509v2CRLBuilder(CMSTestData.INT.getSubject(), CMSTestData.FROM);
		b.setNextUpdate(CMSTestData.TO);
		return b.build(CMSTestData.signer(CMSTestData.INT_KEY.getPrivate())).getEncoded();
	}

	@Test
	void validatesAChainOffline() throws Exception
	{
		TElX509CertificateValidatorResult ok = validate(true, emptyCrl());
		assertEquals(TSBCertificateValidity.cvOk, ok.Validity);
		assertEquals(0, ok.Reason);

		TElX509CertificateValidatorResult revoked = validate(true, CMSTestData.crl());
		assertEquals(TSBCertificateValidity.cvInvalid, revoked.Validity);
		assertTrue((revoked.Reason & 2) != 0);

		TElX509CertificateValidatorResult untrusted = validate(false, emptyCrl());
		assertNotEquals(TSBCertificateValidity.cvOk, untrusted.Validity);
		assertTrue((untrusted.Reason & 32) != 0);
	}

	/** A CA of its own name, with its leaf naming a CRL, an OCSP responder and the CA's certificate at Base. */
	private static X509CertificateHolder[] onlineChain(String Base) throws Exception
	{
		X500Name ca = new X500Name("CN=Online CA");
		JcaX509v3CertificateBuilder c = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, CMSTestData.FROM, CMSTestData.TO, ca, CMSTestData.TSA_KEY.getPublic());
		c.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		c.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		JcaX509v3CertificateBuilder l = new JcaX509v3CertificateBuilder(ca, BigInteger.TWO, CMSTestData.FROM, CMSTestData.TO, new X500Name("CN=Online"), CMSTestData.LEAF_KEY.getPublic());
		l.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
			new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, Base + "/ca.crl"))), null, null)}));
		l.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
			new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, Base + "/ocsp")),
			new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, Base + "/ca.der"))}));
		return new X509CertificateHolder[] {c.build(CMSTestData.signer(CMSTestData.TSA_KEY.getPrivate())), l.build(CMSTestData.signer(CMSTestData.TSA_KEY.getPrivate()))};
	}

	/** The CRL, then the OCSP responder, then (the CA unknown) the CA certificate is fetched through the HTTP client, which stops at the licence check. */
	@Test
	void onlineChecksReachTheHTTPClient() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(5000);
			X509CertificateHolder[] chain = onlineChain("http://127.0.0.1:" + server.getLocalPort());
			for (int Case = 0; Case < 3; Case++)
			{
				TElX509CertificateValidator v = new TElX509CertificateValidator((android.content.Context)null);
				v.setCacheValidationResults(false);
				v.setUseSystemStorages(false);
				v.setCheckCRL(Case == 0);
				v.setCheckOCSP(Case == 1);
				if (Case < 2)
				{
					TElMemoryCertStorage trusted = new TElMemoryCertStorage();
					trusted.add(CMSTestData.load(chain[0], null), false);
					v.addTrustedCertificates(trusted);
				}
				assertThrows(EElLicenseError.class, () -> v.validate(CMSTestData.load(chain[1], null), null, false, new Date(), new TElX509CertificateValidatorResult()));
				server.accept().close();
			}
		}
	}

	/** Two OCSP responders: the first answers good, the second fails; the good answer stands. */
	@Test
	void aGoodOCSPAnswerIsNotUndoneByALaterFailingResponder() throws Exception
	{
		JcaX509v3CertificateBuilder l = new JcaX509v3CertificateBuilder(CMSTestData.INT.getSubject(), BigInteger.TEN, CMSTestData.FROM, CMSTestData.TO, new X500Name("CN=Two"), CMSTestData.LEAF_KEY.getPublic());
		l.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
			new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:1/a")),
			new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:1/b"))}));
		X509CertificateHolder leaf = l.build(CMSTestData.signer(CMSTestData.INT_KEY.getPrivate()));
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(CMSTestData.INT.getSubject()));
		b.addResponse(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), CMSTestData.INT, BigInteger.TEN),
			CertificateStatus.GOOD, CMSTestData.FROM, CMSTestData.TO);
		byte[] good = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(CMSTestData.signer(CMSTestData.INT_KEY.getPrivate()), null, new Date())).getEncoded();
		TElOCSPClient client = new TElOCSPClient()
		{
			public boolean supportsLocation(String Location) { return true; }
			protected byte[] sendRequest(byte[] Request) { return getURL().endsWith("/a") ? good : null; }
		};
		TElX509CertificateValidator v = new TElX509CertificateValidator((android.content.Context)null);
		v.setOfflineMode(true);
		v.setMandatoryOCSPCheck(true);
		TElMemoryCertStorage trusted = new TElMemoryCertStorage();
		trusted.add(CMSTestData.load(CMSTestData.INT, null), false);
		v.addTrustedCertificates(trusted);
		v.setOnBeforeOCSPClientUse(new TSBBeforeOCSPClientUseEvent((TSBBeforeOCSPClientUseEvent.Callback) (S, C, CA, L, Cl) -> client));
		TSBCertificateValidity[] validity = {TSBCertificateValidity.cvOk};
		int[] reason = {0};
		v.performOCSPCheck(null, CMSTestData.load(leaf, null), CMSTestData.load(CMSTestData.INT, null), new Date(), validity, reason, new TSBBoolean());
		assertEquals(TSBCertificateValidity.cvOk, validity[0]);
		assertEquals(0, reason[0]);
	}
}
