/*
 * Holds one shared parameters manager, created when the class loads, along with the message texts
 * for SOAP client errors. The accessor hands out that shared instance, and the private cleanup
 * routine releases it through a one-element holder.
 */
package ObnoRix.SOAPClient;

import ObnoRix.Base.SBUtils;

public final class SBXMLSOAPClient
{
    /**
     * Returns the instance made in the static initializer, which stays the same object until the
     * cleanup routine replaces the field.
     */
    public static final TElXMLSOAPParametersManager soapParametersManager()
    {
        TElXMLSOAPParametersManager result = null;
        result = SOAPParametersManagerInt;
        return result;
    }
    
    static TElXMLSOAPParametersManager SOAPParametersManagerInt = null;
    static final String SSOAPInvalidParameterName = "Invalid parameter name";
    
    static final String SSOAPNoHTTPClient = "HTTPClient is missing";
    
    static final String SSOAPInvalidPartsListParameter = "Invalid PartsList parameter";
    
    static final String SSOAPInvalidBooleanValue = "Invalid boolean value";
    
    static final String SSOAPUnsupportedOperation = "This operation is not supported";
    
    /**
     * Texts containing %s or %d take one string or integer argument at that placeholder.
     */
    static final String SSOAPParamNotANumber = "Parameter value \'%s\' is not a number";
    
    static final String SSOAPParamNotABase64 = "Parameter value \'%s\' is not a Base64 encoded binary";
    
    static final String SSOAPParamNotADateTime = "Parameter value \'%s\' is not a properly formatted DateTime";
    
    static final String SSOAPUnexpectedHTTPStatusCode = "Unexpected HTTP status code: %d";
    
    private static final void finalizeUnit()
    {
        // A one-element array lets freeAndNil change the reference, and the field is then
        // reassigned from holder[0].
        Object[] holder = new Object[1];
        holder[0] = SOAPParametersManagerInt;
        SBUtils.freeAndNil(holder);
        SOAPParametersManagerInt = (TElXMLSOAPParametersManager)holder[0];
    }
    
    static
    {
        SOAPParametersManagerInt = new TElXMLSOAPParametersManager();
    }
    
}
