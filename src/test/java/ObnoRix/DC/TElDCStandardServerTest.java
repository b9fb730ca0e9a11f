package ObnoRix.DC;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.DCRequestBehindTheCheck;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.SBDCPKIConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElDCOperationResponseMessage;
import ObnoRix.Base.TElDCPKCS7SignParameters;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBDCMDCCheckResult;
import ObnoRix.Base.TSBDCOperation;
import ObnoRix.Base.TSBDCRequestedCertificatesOption;
import ObnoRix.Base.TSBString;

public class TElDCStandardServerTest
{
	static final int SHA256 = 28932;
	static final byte[] DATA = "document to sign".getBytes();
	static final KeyPair ROOT_KEY = keys(), SIGNER_KEY = keys();
	static final X509CertificateHolder ROOT = cert("CN=Root", ROOT_KEY, ROOT_KEY), SIGNER = cert("CN=Signer", SIGNER_KEY, ROOT_KEY);

	static KeyPair keys()
	{
		try
		{
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			return g.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static X509CertificateHolder cert(String Subject, KeyPair Key, KeyPair IssuerKey)
	{
		try
		{
			return new JcaX509v3CertificateBuilder(new X500Name("CN=Root"), BigInteger.valueOf(Subject.length()), new Date(System.currentTimeMillis() - 86_400_000L),
				new Date(System.currentTimeMillis() + 86_400_000L), new X500Name(Subject), Key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(IssuerKey.getPrivate()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The signer's certificate with its private key, and the root that issued it. */
	static TElMemoryCertStorage storage() throws Exception
	{
		TElMemoryCertStorage Storage = new TElMemoryCertStorage();
		TElX509Certificate Root = new TElX509Certificate(), Signer = new TElX509Certificate();
		Root.loadFromBuffer(ROOT.getEncoded());
		Signer.loadFromBuffer(SIGNER.getEncoded());
		Signer.loadKeyFromBuffer(SIGNER_KEY.getPrivate().getEncoded());
		Storage.add(Root, false);
		Storage.add(Signer, true);
		return Storage;
	}

	/** A saved request as the requesting side makes it, for the SHA-256 hash of DATA. */
	static byte[] request(boolean PKCS7) throws Exception
	{
		byte[] Hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		TElDCAsyncState State = PKCS7
			? SBDCDef.defaultDCRequestFactory().createPKCS7SignRequest("MainOperation", Hash, SHA256, new TElDCPKCS7SignParameters(), null, null, new TSBString())
			: SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", Hash, SHA256, true, null, null, new TSBString());
		return State.saveToBuffer();
	}

	@Test
	void signingStopsAtTheLicenceCheck() throws Exception
	{
		TElDCX509SignOperationHandler PKCS1 = new TElDCX509SignOperationHandler();
		TElDCPKCS7SignOperationHandler PKCS7 = new TElDCPKCS7SignOperationHandler();
		PKCS1.setCertStorage(storage());
		PKCS7.setCertStorage(storage());
		PKCS1.getAcceptedOperationIDs().add("MainOperation");
		PKCS7.getAcceptedOperationIDs().add("MainOperation");
		TElDCStandardServer Server = new TElDCStandardServer();
		Server.addOperationHandler(PKCS1);
		Server.addOperationHandler(PKCS7);
		for (boolean P7 : new boolean[] {false, true})
		{
			TElDCAsyncState State = Server.beginProcess(request(P7));
			assertThrows(EElLicenseError.class, () -> Server.endProcess(State));
		}
	}

	/**
	 * A PKCS#1 handler for what the licence check doesn't guard: it signs with the certificate of
	 * Storage that the request asks for and reports the certificates, as TElDCX509SignOperationHandler
	 * does behind its check.
	 */
	public static TElDCSignOperationHandler pkcs1Handler(TElMemoryCertStorage Storage)
	{
		return new TElDCSignOperationHandler()
		{
			protected boolean isOperationSupported(TSBDCOperation Operation, String OperationID)
			{
				return Operation == TSBDCOperation.dcoPKCS1Sign;
			}

			protected byte[] sign(byte[] Data, byte[] HashAlg, TSBDCRequestedCertificatesOption RequestedCertificates,
				TElRelativeDistinguishedName SigningCertInfo, TElRelativeDistinguishedName InputPars, TElRelativeDistinguishedName Keys,
				TElRelativeDistinguishedName OutputPars)
			{
				TElX509Certificate[] Cert = new TElX509Certificate[1];
				TElMemoryCertStorage Others = new TElMemoryCertStorage();
				prepareCertificates(RequestedCertificates, SigningCertInfo, Storage, Cert, Others);
				TElRSAPublicKeyCrypto Crypto = new TElRSAPublicKeyCrypto();
				Crypto.setKeyMaterial(Cert[0].getKeyMaterial());
				Crypto.setInputIsHash(true);
				Crypto.setHashAlgorithm(SBConstants.getHashAlgorithmByOID(HashAlg));
				byte[] Sig = new byte[Crypto.signDetached(Data, 0, Data.length, null, 0, 0)];
				Crypto.signDetached(Data, 0, Data.length, Sig, 0, Sig.length);
				addCertToRDN(Cert[0], Keys, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE));
				for (int I = 0; I < Others.getCount(); I++)
					addCertToRDN(Others.getCertificate(I), Keys, TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_CERTIFICATE));
				return Sig;
			}
		};
	}

	@Test
	void responseCarriesTheHandlersSignatureAndChain() throws Exception
	{
		TElMemoryCertStorage Storage = storage();
		TElDCSignOperationHandler Handler = pkcs1Handler(Storage);
		TElDCStandardServer Server = new TElDCStandardServer();
		Server.addOperationHandler(Handler);

		TElDCAsyncState Answer = new TElDCAsyncState();
		Answer.loadFromBuffer(Server.endProcess(Server.beginProcess(request(false))));
		assertEquals(TSBDCMDCCheckResult.mdcValid, SBDCDef.defaultDCRequestFactory().verifyResponseMDC(Answer));
		TElDCOperationResponseMessage Response = (TElDCOperationResponseMessage)Answer.findMessageByType(TElDCOperationResponseMessage.class);
		CertificateFactory CF = CertificateFactory.getInstance("X.509");
		X509Certificate Signer = (X509Certificate)CF.generateCertificate(new ByteArrayInputStream(
			Response.getKeysRDN().getFirstValueByOID(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_SIGNING_CERTIFICATE))));
		Signature Verifier = Signature.getInstance("SHA256withRSA");
		Verifier.initVerify(Signer);
		Verifier.update(DATA);
		assertTrue(Verifier.verify(Response.getOperationResult()));
		// the request asked for the certificates: the chain up to the root comes too
		assertArrayEquals(ROOT.getEncoded(), Response.getKeysRDN().getFirstValueByOID(TByteArrayConst.assign(SBDCPKIConstants.SB_OID_DC_CERTIFICATE)));

		assertThrows(EElDCServerError.class, () -> Server.endProcess(Server.beginProcess(request(true))), "no handler for PKCS#7");
		assertThrows(EElDCServerError.class, () -> Server.beginProcess(new byte[] {0, 0, 0, 9}));
	}

	static boolean Trusted;

	public static void validate(TObject Sender, TElX509Certificate Cert, TElMemoryCertStorage Others, TSBBoolean Valid)
	{
		TSBBoolean.assign(Trusted && Cert.getSubjectRDN().saveToDNString().contains("Signer")).fpcDeepCopy(Valid);
	}

	@Test
	void cmsRequestSignatureIsChecked() throws Exception
	{
		byte[] Hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		CMSSignedDataGenerator Gen = new CMSSignedDataGenerator();
		Gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(SIGNER_KEY.getPrivate()), SIGNER));
		Gen.addCertificate(SIGNER);
		byte[] Sig = Gen.generate(new CMSProcessableByteArray(Hash), false).getEncoded();

		TElDCServerCMSRequestSignatureHandler Handler = new TElDCServerCMSRequestSignatureHandler();
		Handler.setOnCertificateValidate(new TSBDCServerCertificateValidateEvent(TElDCStandardServerTest.class, "validate",
			new Class[] {TObject.class, TElX509Certificate.class, TElMemoryCertStorage.class, TSBBoolean.class}));
		Trusted = false;
		assertEquals("Failed to validate the originator's certificate",
			assertThrows(EElDCServerError.class, () -> Handler.validateSignature(Sig, Hash, SHA256, null)).getMessage());
		Trusted = true;
		Handler.validateSignature(Sig, Hash, SHA256, null);
		Hash[0] ^= 1;
		assertEquals("Invalid signature", assertThrows(EElDCServerError.class, () -> Handler.validateSignature(Sig, Hash, SHA256, null)).getMessage());
	}

	@Test
	void signedRequestIsCheckedByItsHandler() throws Exception
	{
		TElX509Certificate Signer = storage().getCertificate(1);
		TElDCAsyncState State = new TElDCAsyncState();
		State.loadFromBuffer(request(false));
		assertThrows(EElLicenseError.class, () -> SBDCDef.defaultDCRequestFactory().signRequest(State, Signer, null));
		DCRequestBehindTheCheck.signRequest(State, Signer, null);
		byte[] Signed = State.saveToBuffer();

		TElDCServerCMSRequestSignatureHandler Handler = new TElDCServerCMSRequestSignatureHandler();
		Handler.setOnCertificateValidate(new TSBDCServerCertificateValidateEvent(TElDCStandardServerTest.class, "validate",
			new Class[] {TObject.class, TElX509Certificate.class, TElMemoryCertStorage.class, TSBBoolean.class}));
		TElDCStandardServer Server = new TElDCStandardServer();
		Server.addRequestSignatureHandler(Handler);
		Trusted = true;
		assertEquals("pkcs7", Server.beginProcess(Signed).getSignatureHandlerName());
		// one byte of the request changed: the operation ID
		byte[] Changed = Signed.clone();
		Changed[new String(Changed, "ISO-8859-1").indexOf("MainOperation")] ^= 1;
		assertEquals("Invalid signature", assertThrows(EElDCServerError.class, () -> Server.beginProcess(Changed)).getMessage());
		// an unsigned request is read as before
		assertEquals("", Server.beginProcess(request(false)).getSignatureHandlerName());
	}
}
