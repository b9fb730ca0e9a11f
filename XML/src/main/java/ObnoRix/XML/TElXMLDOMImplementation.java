package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/**
 * The implementation object of a document (TElXMLDOMDocument.getImpl).
 */
public class TElXMLDOMImplementation extends TObject
{
}
