/*
 * Collects SAML 2.0 protocol identifiers as string constants, along with the byte codes for the
 * consent, comparison and reference groups and the message texts for request and response errors.
 * The only method, consentToStr, turns a code from the sct group into its consent URN. Because of
 * that, the order of the sct values 0 to 6 and the order of the URNs it returns must stay in step.
 * Nothing here holds state, and every member is static.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;

public final class SBXMLSAMLProtocol {
    /**
     * Four top-level status code URNs; the further status URNs start at AuthnFailed below.
     */
    public static final String xmlSAMLStatusSuccess = "urn:oasis:names:tc:SAML:2.0:status:Success";
    public static final String xmlSAMLStatusRequester = "urn:oasis:names:tc:SAML:2.0:status:Requester";
    public static final String xmlSAMLStatusResponder = "urn:oasis:names:tc:SAML:2.0:status:Responder";
    public static final String xmlSAMLStatusVersionMismatch = "urn:oasis:names:tc:SAML:2.0:status:VersionMismatch";
    /**
     * Consent URNs, listed in the same order as the sct codes 0 to 6 declared below; consentToStr
     * returns these same literals rather than reading the constants.
     */
    public static final String xmlSAMLConsentUnspecified = "urn:oasis:names:tc:SAML:2.0:consent:unspecified";
    public static final String xmlSAMLConsentObtained = "urn:oasis:names:tc:SAML:2.0:consent:obtained";
    public static final String xmlSAMLConsentPrior = "urn:oasis:names:tc:SAML:2.0:consent:prior";
    public static final String xmlSAMLConsentImplicit = "urn:oasis:names:tc:SAML:2.0:consent:current-implicit";
    public static final String xmlSAMLConsentExplicit = "urn:oasis:names:tc:SAML:2.0:consent:current-explicit";
    public static final String xmlSAMLConsentUnavailable = "urn:oasis:names:tc:SAML:2.0:consent:unavailable";
    public static final String xmlSAMLConsentInapplicable = "urn:oasis:names:tc:SAML:2.0:consent:inapplicable";
    public static final String xmlSAMLStatusAuthnFailed = "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed";
    public static final String xmlSAMLStatusInvalidAttrNameOrValue = "urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue";
    public static final String xmlSAMLStatusInvalidNameIDPolicy = "urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy";
    public static final String xmlSAMLStatusNoAuthnContext = "urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext";
    public static final String xmlSAMLStatusNoAvailableIDP = "urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP";
    public static final String xmlSAMLStatusNoPassive = "urn:oasis:names:tc:SAML:2.0:status:NoPassive";
    public static final String xmlSAMLStatusNoSupportedIDP = "urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP";
    public static final String xmlSAMLStatusPartialLogout = "urn:oasis:names:tc:SAML:2.0:status:PartialLogout";
    public static final String xmlSAMLStatusProxyCountExceeded = "urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded";
    public static final String xmlSAMLStatusRequestDenied = "urn:oasis:names:tc:SAML:2.0:status:RequestDenied";
    public static final String xmlSAMLStatusRequestUnsupported = "urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported";
    public static final String xmlSAMLStatusRequestVersionDeprecated = "urn:oasis:names:tc:SAML:2.0:status:RequestVersionDeprecated";
    public static final String xmlSAMLStatusRequestVersionTooHigh = "urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooHigh";
    public static final String xmlSAMLStatusRequestVersionTooLow = "urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooLow";
    public static final String xmlSAMLStatusResourceNotRecognized = "urn:oasis:names:tc:SAML:2.0:status:ResourceNotRecognized";
    public static final String xmlSAMLStatusTooManyResponses = "urn:oasis:names:tc:SAML:2.0:status:TooManyResponses";
    public static final String xmlSAMLStatusUnknownAttrProfile = "urn:oasis:names:tc:SAML:2.0:status:UnknownAttrProfile";
    public static final String xmlSAMLStatusUnknownPrincipal = "urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal";
    public static final String xmlSAMLStatusUnsupportedBinding = "urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding";
    /**
     * Only the unspecified and encrypted NameID formats are declared here.
     */
    public static final String xmlSAMLNameIDPolicyFormatUnspecified = "urn:oasis:names:tc:SAML:2.0:nameid-format:unspecified";
    public static final String xmlSAMLNameIDPolicyFormatEncrypted = "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted";
    public static final String xmlSAMLConfirmationHolderOfKey = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
    public static final String xmlSAMLConfirmationMethodSenderVouches = "urn:oasis:names:tc:SAML:2.0:cm:sender-vouches";
    public static final String xmlSAMLConfirmationMethodBearer = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
    public static final String xmlSAMLLogoutReasonUser = "urn:oasis:names:tc:SAML:2.0:logout:user";
    public static final String xmlSAMLLogoutReasonAdmin = "urn:oasis:names:tc:SAML:2.0:logout:admin";
    public static final String xmlSAMLAuthnContextClassInternetProtocol = "urn:oasis:names:tc:SAML:2.0:ac:classes:InternetProtocol";
    public static final String xmlSAMLAuthnContextClassInternetProtocolPassword = "urn:oasis:names:tc:SAML:2.0:ac:classes:InternetProtocolPassword";
    public static final String xmlSAMLAuthnContextClassPassword = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
    public static final String xmlSAMLAuthnContextClassPasswordProtectedTransport = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
    public static final String xmlSAMLAuthnContextClassTLSClient = "urn:oasis:names:tc:SAML:2.0:ac:classes:TLSClient";
    public static final String xmlSAMLAuthnContextClassUnspecified = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified";
    /**
     * Comparison words that pair with acctExact through acctBetter (1 to 4); acctNone, code 0, has
     * no word.
     */
    public static final String SExact = "exact";
    public static final String SMinimum = "minimum";
    public static final String SMaximum = "maximum";
    public static final String SBetter = "better";
    /**
     * Error message texts for request and response handling.
     */
    public static final String SUnknownRequestType = "Unknown request type";
    public static final String SUnknownResponseType = "Unknown response type";
    public static final String SWrongResponseName = "Wrong response name";
    public static final String SWrongRequestType = "Wrong request type";
    /**
     * A single flag of value 1; no other spo values are declared in this class.
     */
    public static final byte spoUseIssuer = 1;
    /**
     * Consent codes; each value is the input that consentToStr maps to the consent URN at the same
     * position, so 0 gives unspecified and 6 gives inapplicable.
     */
    public static final byte sctUnspecified = 0;
    public static final byte sctObtained = 1;
    public static final byte sctPrior = 2;
    public static final byte sctImplicit = 3;
    public static final byte sctExplicit = 4;
    public static final byte sctUnavailable = 5;
    public static final byte sctInapplicable = 6;
    /**
     * Comparison codes: 0 for none, and 1 to 4 matching SExact, SMinimum, SMaximum and SBetter in
     * that order.
     */
    public static final byte acctNone = 0;
    public static final byte acctExact = 1;
    public static final byte acctMinimum = 2;
    public static final byte acctMaximum = 3;
    public static final byte acctBetter = 4;
    /**
     * Codes 0 to 2 for the acrt group, with 0 for the unknown case.
     */
    public static final byte acrtUnknown = 0;
    public static final byte acrtClass = 1;
    public static final byte acrtDecl = 2;

    // Maps a consent type (sct* value) to its SAML consent URN; unknown values give an empty string
    static final String consentToStr(short consent) {
        String result = "";
        // Stays SBStrUtils.EmptyString for negative codes and for codes above 6, since no branch
        // below assigns in those cases.
        result = SBStrUtils.EmptyString;
        // The parameter is a short while the sct codes are bytes; a byte code widens to the same
        // value.
        short value = consent;
        // Each nested level subtracts one and tests the count reached so far against 1, so the
        // depth at which a test succeeds picks the URN. For consent 4: current1 is 4 and
        // remaining1 3, current2 is 3 and remaining2 2, current3 is 2 and remaining3 1, then
        // current4 is 1, which picks current-explicit.
        if (value >= 0) {
            if (value != 0) {
                short current1 = value;
                short remaining1 = (short) (value - 1);
                if (current1 != 1) {
                    short current2 = remaining1;
                    short remaining2 = (short) (remaining1 - 1);
                    if (current2 != 1) {
                        short current3 = remaining2;
                        short remaining3 = (short) (remaining2 - 1);
                        if (current3 != 1) {
                            short current4 = remaining3;
                            short remaining4 = (short) (remaining3 - 1);
                            if (current4 != 1) {
                                short current5 = remaining4;
                                short remaining5 = (short) (remaining4 - 1);
                                if (current5 != 1) {
                                    short current6 = remaining5;
                                    short remaining6 = (short) (remaining5 - 1);
                                    // Reached only for consent 6; for 7 or more, current6 is above
                                    // 1 and the result is left unchanged.
                                    if (current6 == 1) result = "urn:oasis:names:tc:SAML:2.0:consent:inapplicable";
                                } else result = "urn:oasis:names:tc:SAML:2.0:consent:unavailable";
                            } else result = "urn:oasis:names:tc:SAML:2.0:consent:current-explicit";
                        } else result = "urn:oasis:names:tc:SAML:2.0:consent:current-implicit";
                    } else result = "urn:oasis:names:tc:SAML:2.0:consent:prior";
                } else result = "urn:oasis:names:tc:SAML:2.0:consent:obtained";
            } else result = "urn:oasis:names:tc:SAML:2.0:consent:unspecified";
        }
        return result;
    }

}
