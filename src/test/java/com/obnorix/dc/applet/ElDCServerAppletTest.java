/*
 * Tests the signing server behind the applet without any window. Headless mode is set in a static
 * block, before any AWT class can load. Each test makes a self-signed RSA certificate and a PKCS#1
 * sign request over a SHA-256 hash from the default request factory. The first passes an unsigned
 * request, round-tripped through Base64, to beginProcess, checks that other bytes are rejected,
 * then expects endProcess with the X.509 and PKCS#7 handlers to stop at EElLicenseError. The
 * second signs the request, checks that the validate listener receives the signer's certificate,
 * and expects code 770 once one byte is changed.
 */
package com.obnorix.dc.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import com.obnorix.ElBase64;
import com.obnorix.dc.ElDCServerException;
import com.obnorix.dc.ElDCServerRequest;
import com.obnorix.dc.ElDCStandardServer;
import com.obnorix.dc.handlers.ElDCPKCS7SignOperationHandler;
import com.obnorix.dc.handlers.ElDCServerPKCS1RequestSignatureHandler;
import com.obnorix.dc.handlers.ElDCX509SignOperationHandler;

import ObnoRix.Base.DCRequestBehindTheCheck;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBDCDef;
import ObnoRix.Base.TElDCAsyncState;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBString;

/**
 * What ElDCServerApplet does with a request, without its windows (an applet can't be made
 * headless): loadData reads the page's Data, processData signs it with the key the user picked.
 */
class ElDCServerAppletTest {

    static {
        // Setting it in the static initializer makes it take effect when the class loads, before
        // any test method runs and before the AWT toolkit could start.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void requestIsReadAndSigningStopsAtTheLicenceCheck() throws Exception {
        // the user's key store: a self-signed RSA certificate and its key
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Subject and issuer are the same name, and the validity runs from one day (86,400,000 ms)
        // before now to one day after, so the certificate is valid during the test.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=User"),
                BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name("CN=User"), key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        KeyStore certificates = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; load with nulls gives an empty one.
        certificates.load(null, null);
        certificates.setKeyEntry("user", key.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });

        // the page's Data: a PKCS#1 request made by the requesting side
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
        // The request is saved and Base64-encoded as the page would carry it, then decoded again
        // for beginProcess.
        String value = ElBase64.encodeString(SBDCDef.defaultDCRequestFactory()
                .createPKCS1SignRequest("MainOperation", hash, 28932, false, null, null, new TSBString()).saveToBuffer());

        // loadData
        ElDCStandardServer server = new ElDCStandardServer();
        ElDCServerPKCS1RequestSignatureHandler signatureListener = new ElDCServerPKCS1RequestSignatureHandler();
        // An unsigned request must not make the server ask for a certificate.
        signatureListener.addCertificateNeededListener(e -> fail("the request is not signed"));
        server.addRequestSignatureHandler(signatureListener);
        ElDCServerRequest request = server.beginProcess(new ByteArrayInputStream(ElBase64.decodeString(value)));
        // Input that is not a request is refused with ElDCServerException; the request already
        // begun is still used below.
        assertThrows(ElDCServerException.class, () -> server.beginProcess(new ByteArrayInputStream("no request".getBytes())));

        // processData
        ElDCX509SignOperationHandler x509Listener = new ElDCX509SignOperationHandler();
        x509Listener.addKeyStore(certificates);
        // The key is read back with the alias and password it was stored under.
        x509Listener.setSigningCertificate(cert, certificates.getKey("user", "pw".toCharArray()));
        server.addOperationHandler(x509Listener);
        ElDCPKCS7SignOperationHandler pkcsListener = new ElDCPKCS7SignOperationHandler();
        pkcsListener.addKeyStore(certificates);
        pkcsListener.setSigningCertificate(cert, certificates.getKey("user", "pw".toCharArray()));
        server.addOperationHandler(pkcsListener);
        // Signing happens in endProcess, after the handlers are added; here it is expected to stop
        // at the licence check.
        assertThrows(EElLicenseError.class, () -> server.endProcess(request, new ByteArrayOutputStream()));
    }

    @Test
    void signedRequestIsShownWithItsSigner() throws Exception {
        // the web server's certificate and key, which sign the request
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Web Server"),
                BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name("CN=Web Server"), key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        TElX509Certificate signer = new TElX509Certificate();
        // The certificate is loaded from its DER encoding and the RSA key from its PKCS#8 encoding
        // (getEncoded of a JCA private key).
        signer.loadFromBuffer(cert.getEncoded());
        signer.loadKeyFromBuffer(key.getPrivate().getEncoded());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes());
        TElDCAsyncState state = SBDCDef.defaultDCRequestFactory().createPKCS1SignRequest("MainOperation", hash, 28932, false, null, null, new TSBString());
        DCRequestBehindTheCheck.signRequest(state, signer, null);
        byte[] data = state.saveToBuffer();

        // loadData: the validate listener gets the signer's certificate, and says whether it is trusted
        ElDCStandardServer server = new ElDCStandardServer();
        ElDCServerPKCS1RequestSignatureHandler signatureListener = new ElDCServerPKCS1RequestSignatureHandler();
        // The signed request carries its certificate, so the needed listener must not fire.
        signatureListener.addCertificateNeededListener(e -> fail("the signature carries its certificate"));
        ArrayList<Certificate> validated = new ArrayList<Certificate>();
        signatureListener.addCertificateValidateListener(e -> validated.add(e.getSigningCertificate()));
        server.addRequestSignatureHandler(signatureListener);
        server.beginProcess(new ByteArrayInputStream(data));
        // Certificate.equals compares encodings, so this checks that the listener got the same DER
        // certificate.
        assertEquals(cert, validated.get(0));
        // "RISK OF ATTACK" when a byte of the request is changed
        data[new String(data, "ISO-8859-1").indexOf("MainOperation")] ^= 1;
        assertEquals(770, assertThrows(ElDCServerException.class, () -> server.beginProcess(new ByteArrayInputStream(data))).getErrorCode());
    }
}
