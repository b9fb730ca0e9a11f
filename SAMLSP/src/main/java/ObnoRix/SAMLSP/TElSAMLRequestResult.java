/*
 * Pairs an XML DOM document with a status response. Only the two-argument constructor sets them,
 * and the getters expose them; the no-argument constructor leaves both null.
 */
package ObnoRix.SAMLSP;

import ObnoRix.SAMLCommon.TElSAMLStatusResponseType;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.TObject;

public class TElSAMLRequestResult extends TObject {
	TElXMLDOMDocument FDoc;
	TElSAMLStatusResponseType FResponse;

	public TElSAMLRequestResult(TElXMLDOMDocument Doc, TElSAMLStatusResponseType Response) {
		FDoc = Doc;
		FResponse = Response;
	}

	public TElXMLDOMDocument getDoc() {
		TElXMLDOMDocument result = null;
		result = FDoc;
		return result;
	}

	public TElSAMLStatusResponseType getResponse() {
		TElSAMLStatusResponseType result = null;
		result = FResponse;
		return result;
	}

	public TElSAMLRequestResult() {
	}
}
