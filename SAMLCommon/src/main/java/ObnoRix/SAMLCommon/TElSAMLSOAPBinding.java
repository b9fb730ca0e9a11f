/*
 * Wraps SAML XML documents in SOAP envelopes and unwraps them again, acting as the SOAP binding
 * beside the other bindings derived from TElSAMLBinding. Outgoing documents pass through
 * saveRequest, which deep-clones the root element into a fresh envelope body, lets the
 * OnBeforeEnvelope handler edit the message, then serializes the whole envelope. Incoming text
 * passes through loadRequest, which parses it as a SOAP message and returns only the body's inner
 * XML. The version field set through setVersion is read only when an envelope is built, and detect
 * classifies a buffer without needing an instance.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TSBString;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XMLSecurity.TElXMLSOAPMessage;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;

public class TElSAMLSOAPBinding extends TElSAMLBinding
{
    /**
     * Passed to createEnvelope for each outgoing message; starts at 1.
     */
    short FVersion;
    /**
     * Optional handler; an empty code pointer means no handler is set.
     */
    TSBSAMLBeforeSOAPEnvelope FOnBeforeEnvelope = new TSBSAMLBeforeSOAPEnvelope();

    public TElSAMLSOAPBinding()
    {
        FVersion = 1;
    }

    @Override
    public void Destroy()
    {
        super.Destroy();
    }
 
    @Override
    public String getName()
    {
        String result = "";
        result = "SOAP";
        return result;
    }

    /**
     * Any parse or load failure is caught and yields sdtNone, so callers can probe arbitrary text;
     * Proto may still hold a name copied before the failure.
     */
    public static TSBSAMLDataType detect(String Buf, TSBString Proto)
    {
        Proto.fpcInitializeRec();
        TSBSAMLDataType result = TSBSAMLDataType.sdtNone;
        TElXMLDOMDocument Doc;
        TElXMLDOMElement Elem;
        TElXMLSOAPMessage Msg;
        result  = TSBSAMLDataType.sdtNone;
        Doc = null;
        Elem = null;
        Msg = null;
        try {
            Doc = new TElXMLDOMDocument();
            try {
                Elem = SBXMLUtils.parseElementFromXMLString(Buf, Doc);
                Msg = new TElXMLSOAPMessage(null);
                try {
                    Msg.loadFromXML(Elem);
                    // Only a body with exactly one entry is classified; zero or several entries
                    // leave sdtNone.
                    if (Msg.getEnvelope().getBody().getEntryCount() == 1)
                    {
                        // Proto receives the entry's node name, so callers learn which message
                        // type was found.
                        TSBString.assign(((TElXMLDOMNode) ((TElXMLCustomElement) Msg.getEnvelope().getBody().getEntry(0)).getXMLElement()).getNodeName()).fpcDeepCopy(Proto);
                        // "Response" is checked first, so a name holding both words counts as a
                        // response: "samlp:Response" gives sdtResponse, while "samlp:AuthnRequest"
                        // or "samlp:ArtifactResolve" gives sdtRequest.
                        if (SBStrUtils.stringIndexOf(TSBString.assign(Proto), "Response") < 1)
                        {
                            if (SBStrUtils.stringIndexOf(TSBString.assign(Proto), "Request") >= 1 || SBStrUtils.stringIndexOf(TSBString.assign(Proto), "Resolve") >= 1)
                                result = TSBSAMLDataType.sdtRequest;
                        }
                        else
                            result = TSBSAMLDataType.sdtResponse;
                    }
                } finally {
                    // The reference goes through a one-element array so freeAndNil can free it and
                    // the local can take back whatever the call leaves in the slot.
                    Object[] holder8 = new Object[1];
                    holder8[0] = Msg;
                    SBUtils.freeAndNil(holder8);
                    Msg = (TElXMLSOAPMessage) holder8[0];
                }
            } finally {
                Object[] holder10 = new Object[1];
                holder10[0] = Doc;
                SBUtils.freeAndNil(holder10);
                Doc = (TElXMLDOMDocument) holder10[0];
            }
        } catch(Throwable e){}
        return result;
    }

    @Override
    public String saveRequest(TElXMLDOMDocument Doc)
    {
        String result = "";
        String XMLStr;
        TElXMLDOMDocument Env;
        TElXMLDOMElement Elem;
        TElXMLSOAPMessage Msg;
        XMLStr = "";
        Env = null;
        Elem = null;
        Msg = new TElXMLSOAPMessage(null);
        try {
            // This canonical form of the unwrapped document is only given to doXMLPrepared; the
            // returned text is serialized separately from the envelope.
            XMLStr = Doc.getDocumentElement().getOuterXMLCanonical((short) 0);
            this.doXMLPrepared(XMLStr);
            {
                String[] elementName = new String[1];
                system.fpc_initialize_array_unicodestring(elementName, 0);
                String[] elementName1 = elementName;
                elementName1[0] = XMLStr;
                SBUtils.releaseString(elementName1);
                XMLStr = elementName1[0];
            }
            Env = new TElXMLDOMDocument();
            try {
                // Header and body must exist before the body element is looked up to receive the
                // clone.
                Msg.createEnvelope(Env, FVersion);
                Msg.getEnvelope().createHeader();
                Msg.getEnvelope().createBody();
                // The clone is made in the envelope's own document, because the caller's Doc is
                // left unchanged and a node must belong to the document it is appended to.
                Elem = (TElXMLDOMElement) Doc.getDocumentElement().cloneNode(true, ((TElXMLDOMNode) ((TElXMLCustomElement) Msg.getEnvelope().getBody()).getXMLElement()).getOwnerDocument());
                ((TElXMLDOMNode) ((TElXMLCustomElement) Msg.getEnvelope().getBody()).getXMLElement()).appendChild(Elem);
                // The handler runs after the payload is in place, so any edits it makes to headers
                // or body appear in the output.
                if (((TSBSAMLBeforeSOAPEnvelope) FOnBeforeEnvelope).method.code != null)
                    ((TSBSAMLBeforeSOAPEnvelope) FOnBeforeEnvelope).invoke(this, Msg);
                // Serialized while Env is still alive; the finally block frees it afterwards.
                result = ((TElXMLCustomElement) Msg.getEnvelope()).getXMLElement().getOuterXMLCanonical((short) 1);
            } finally {
                Object[] holder22 = new Object[1];
                holder22[0] = Env;
                SBUtils.freeAndNil(holder22);
                Env = (TElXMLDOMDocument) holder22[0];
            }
        } finally {
            Object[] holder24 = new Object[1];
            holder24[0] = Msg;
            SBUtils.freeAndNil(holder24);
            Msg = (TElXMLSOAPMessage) holder24[0];
        }
        return result;
    }

    @Override
    public String saveResponse(TElXMLDOMDocument Doc)
    {
        String result = "";
        // Responses are wrapped exactly like requests.
        result = this.saveRequest(Doc);
        return result;
    }

    @Override
    public String loadRequest(String Request)
    {
        String result = "";
        byte[] Tmp;
        TElXMLDOMElement Elem;
        TElXMLSOAPMessage Msg;
        TElXMLDOMDocument Doc;
        TElMemoryStream MS;
        Tmp = new byte[0];
        Elem = null;
        Msg = null;
        MS = null;
        Doc = new TElXMLDOMDocument();
        try {
            try {
                // Text that fails to parse as a string is retried below as bytes through a stream,
                // so input the string parser rejects still gets a second attempt.
                Elem = SBXMLUtils.parseElementFromXMLString(Request, Doc);
            } catch (Throwable e) {
                MS = new TElMemoryStream();
                try {
                    Tmp = SBUtils.bytesOfString(Request);
                    MS.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
                    ((TElStream) MS).setPosition(0L);
                    {
                        byte[][] cell = new byte[1][];
                        system.fpc_initialize_array_dynarr(cell, 0);
                        byte[][] cell1 = cell;
                        cell1[0] = Tmp;
                        // The byte array is released right after it has been written to the stream
                        // and before the stream is read.
                        SBUtils.releaseArray(cell1);
                        Tmp = cell1[0];
                    }
                    // Errors from this second attempt are not caught and reach the caller.
                    Doc.loadFromStream(MS);
                    Elem = Doc.getDocumentElement();
                } finally {
                    Object[] holder45 = new Object[1];
                    holder45[0] = MS;
                    SBUtils.freeAndNil(holder45);
                    MS = (TElMemoryStream) holder45[0];
                }
            }
            Msg = new TElXMLSOAPMessage(null);
            try {
                Msg.loadFromXML(Elem);
                // Returns everything inside Body, so several entries come back joined and an empty
                // body yields its empty inner text.
                result = ((TElXMLCustomElement) Msg.getEnvelope().getBody()).getXMLElement().getInnerXML();
            } finally {
                Object[] holder53 = new Object[1];
                holder53[0] = Msg;
                SBUtils.freeAndNil(holder53);
                Msg = (TElXMLSOAPMessage) holder53[0];
            }
        } finally {
            Object[] holder55 = new Object[1];
            holder55[0] = Doc;
            SBUtils.freeAndNil(holder55);
            Doc = (TElXMLDOMDocument) holder55[0];
        }
        return result;
    }

    @Override
    public String loadResponse(String Response)
    {
        String result = "";
        // Responses are unwrapped with the same logic as requests.
        result = this.loadRequest(Response);
        return result;
    }

    public short getVersion()
    {
        short result = 0;
        result = FVersion;
        return result;
    }

    public void setVersion(short value)
    {
        FVersion = value;
    }

    public TSBSAMLBeforeSOAPEnvelope getOnBeforeEnvelope()
    {
        TSBSAMLBeforeSOAPEnvelope result = new TSBSAMLBeforeSOAPEnvelope();
        ((FpcBaseProcVarType) FOnBeforeEnvelope).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeEnvelope(TSBSAMLBeforeSOAPEnvelope value)
    {
    	((FpcBaseProcVarType) value).fpcDeepCopy(FOnBeforeEnvelope);
    }

}
