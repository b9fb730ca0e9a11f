/*
 * Holds constants shared by the SAML classes: metadata and decryption error messages, profile
 * codes (Web SSO, ECP), connection-state codes, and event-handler messages. It also has a helper
 * that turns a DOM document into XML text by taking its root element's outer XML.
 */
package ObnoRix.SAMLCommon;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * holds common declarations for the SAML classes
 */

public final class SBXMLSAMLCommon {

  public final static String SFailedToDownloadMetadata = "Failed to download metadata: ";
  public final static String SWrongEntityID = "Wrong entityID attribute: ";
  public final static String SWrongKeyDescriptor = "Metadata: wrong KeyDescriptor element";
  public final static String SMetadataIncomplete = "Metadata is incomplete";
  public final static String SMetadataExpired = "Matadata expired";
  public final static String SMetadataMultipleDescriptorsAvailable = "Multiple descriptors are stored in metadata file. Please assign OnChooseMetadataIDPDescriptor event handler to choose the one to use.";
  public final static String SDecryptionError = "Failed to decrypt encrypted XML element";

  /**
   * Profile codes 1 and 2 are plain values, not bit flags.
   */
  public final static byte scpWebSSO = 0x01;
  public final static byte scpECP = 0x02;

  /**
   * State codes run in sequence from 1 to 7, pairing receive and send steps for request, identity
   * and response.
   */
  public final static byte scsStart = 0x01;
  public final static byte scsSAMLRequestRecv = 0x02;
  public final static byte scsSAMLRequestSent = 0x03;
  public final static byte scsIdentRecv = 0x04;
  public final static byte scsIdentSent = 0x05;
  public final static byte scsResponseRecv = 0x06;
  public final static byte scsResponseSent = 0x07;

  static final String SOnSAMLCredentialsChallengeRequired = "OnSAMLCredentialsChallenge event handler is required";
  static final String SCredentialsURLNotSet = "TargetURL parameter of OnSAMLCredentialsChallenge event handler should be set to IDP URL that accepts login credentials";
  
  /**
   * Serializes only the document element, so anything outside the root node is not part of the
   * result. A null Doc, or a null document element, throws NullPointerException.
   */
  public final static String xmlDocToStr(TElXMLDOMDocument Doc) {
    String result = "";

    result = ((TElXMLDOMNode)Doc.getDocumentElement()).getOuterXML();
    return result;
  }
}
