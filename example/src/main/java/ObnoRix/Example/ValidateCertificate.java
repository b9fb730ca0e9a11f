package ObnoRix.Example;

import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElMemoryCRLStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Date;

/**
 * The library's example: validates a certificate offline against a trusted CA certificate, with a
 * CRL if one is named (PEM or DER each), and prints the certificate's subject, issuer and validity
 * and the verdict with its reasons.
 *
 *   ValidateCertificate CERTIFICATE CA-CERTIFICATE [CRL]
 */
public class ValidateCertificate
{
	public static void main(String[] Args)
	{
		run(Args, System.out);
	}

	/** Validates as main does, printing to Out; false when a file can't be read. */
	public static boolean run(String[] Args, PrintStream Out)
	{
		if ((Args.length < 2) || (Args.length > 3))
		{
			Out.println("usage: ValidateCertificate CERTIFICATE CA-CERTIFICATE [CRL]");
			return false;
		}
		String Name = Args[0];
		try
		{
			TElX509Certificate Certificate = loadCertificate(Name);
			Name = Args[1];
			TElMemoryCertStorage Trusted = new TElMemoryCertStorage();
			Trusted.add(loadCertificate(Name), false);
			TElX509CertificateValidator Validator = new TElX509CertificateValidator((android.content.Context) null);
			Validator.setOfflineMode(true);
			Validator.setUseSystemStorages(false);
			// a verdict of an earlier run, against another CA, is not taken
			Validator.setCacheValidationResults(false);
			Validator.addTrustedCertificates(Trusted);
			if (Args.length == 3)
			{
				Name = Args[2];
				TElCertificateRevocationList CRL = new TElCertificateRevocationList();
				if (CRL.loadFromBuffer(Files.readAllBytes(Paths.get(Name))) != 0)
					throw new EObnoRixError("not a CRL");
				TElMemoryCRLStorage CRLs = new TElMemoryCRLStorage();
				CRLs.add(CRL);
				Validator.addKnownCRLs(CRLs);
				// the CRL is taken for the certificate by its issuer's name
				Validator.setLookupCRLByNameIfDPNotPresent(true);
			}
			TElX509CertificateValidatorResult Result = new TElX509CertificateValidatorResult();
			Validator.validate(Certificate, null, false, new Date(), Result);

			Out.println("Subject:  " + Certificate.getSubjectRDN().saveToDNString());
			Out.println("Issuer:   " + Certificate.getIssuerRDN().saveToDNString());
			Out.println("Validity: " + Certificate.getValidFrom().toInstant() + " to " + Certificate.getValidTo().toInstant());
			Out.println("Verdict:  " + Validator.getInternalLogger().getValidityString(Result.Validity)
				+ " (reasons: " + Validator.getInternalLogger().getValidityReasonString(Result.Reason) + ")");
			return true;
		}
		catch (NoSuchFileException E)
		{
			Out.println(Name + ": no such file");
		}
		catch (IOException E)
		{
			Out.println(Name + ": can't be read (" + E.getMessage() + ")");
		}
		catch (EObnoRixError E)
		{
			Out.println(Name + ": " + E.getMessage());
		}
		return false;
	}

	static TElX509Certificate loadCertificate(String Name) throws IOException
	{
		TElX509Certificate Result = new TElX509Certificate();
		Result.loadFromBuffer(Files.readAllBytes(Paths.get(Name)));
		return Result;
	}
}
