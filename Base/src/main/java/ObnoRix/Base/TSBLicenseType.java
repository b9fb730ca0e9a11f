package ObnoRix.Base;

/** The licence types that components check for in SBUtils.getLicense(). */
public enum TSBLicenseType {
	ltCloud, ltDC, ltEDI, ltFTPSC, ltFTPSS, ltHTTPS, ltLDAP, ltMIME, ltMail, ltOffice, ltPDF, ltPGP, ltPKI, ltSAML,
	ltSFTP, ltSFTPS, ltSSHC, ltSSHS, ltSSLC, ltSSLS, ltWebDAVCli, ltWebDAVSrv, ltXML, ltZIP;
}
