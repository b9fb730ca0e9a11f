/*
 * Keeps a manifest as an ordered list of file entries, read from and written to a "manifest"
 * element in the OpenDocument manifest namespace. loadFromXML empties the list, checks the root
 * element, then walks its direct children and builds one entry per "file-entry" element. saveToXML
 * builds a new root and appends each entry's element in list order, either directly or through a
 * formatter. The list owns its entries: delete and clear free them, and Destroy clears before
 * freeing the list. The modified state combines this object's own flag with that of every entry.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOpenOfficeXMLManifest extends TElOfficeOpenXMLElement
{
/**
 * Holds TElOpenOfficeXMLManifestFileEntry objects owned by this manifest; list order is the order
 * in which saveToXML writes them.
 */
ArrayList FFileEntries = new ArrayList();

public final int getCount()
{
    int result = 0;
    result = FFileEntries.getCount();
    return result;
}

public final TElOpenOfficeXMLManifestFileEntry getFileEntry(int Index)
{
    TElOpenOfficeXMLManifestFileEntry result = null;
    // Valid indexes run from 0 to getCount()-1; with 3 entries, both -1 and 3 throw.
    if (Index < 0 || getCount() <= Index)
      throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);

    result = (TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( Index);
    return result;
}

@Override
public  boolean getIsModified()
{
    boolean result = false;
    int i = 0;
    int stop_ = 0;
    result = super.getIsModified();
    if (!result)
    {
      // Stops at the first modified entry, so the result is true if the manifest itself or any one
      // entry is modified.
      for (i = 0, stop_ = FFileEntries.getCount() - 1; i <= stop_; i++)
	if (((TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( i)).getIsModified())
	{
	  result = true;
	  return result;
	}
    }

    return result;
}

@Override
public  void setIsModified(boolean value)
{
    int i = 0;
    int stop_ = 0;
    super.setIsModified(value);
    // Only a reset to false cascades into the entries; setting true marks just the manifest, which
    // getIsModified already reports.
    if (!value)
    {
      for (i = 0, stop_ = FFileEntries.getCount() - 1; i <= stop_; i++)
	( (TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( i)).setIsModified(false);

    }
}

public TElOpenOfficeXMLManifest()
{
    super();
}

@Override
public  void Destroy()
{
    // Entries are freed by clear before the list holding them is freed.
    clear();
    Object[] os = new Object[] { FFileEntries };
    SBUtils.freeAndNil(os);
    FFileEntries = (ArrayList)os[0];
    super.Destroy();
}

/**
 * Returns the entry's new position, or -1 for a null entry; the modified flag is set in both
 * cases.
 */
public final int add(TElOpenOfficeXMLManifestFileEntry aFileEntry)
{
    int result = 0;
    if (aFileEntry == null)
      result = -1;
    else
    {
      result = FFileEntries.add( aFileEntry);
    }

    FModified = true;
    return result;
}

/**
 * Builds a new entry from the path and media type and passes it to the other add, so its index is
 * returned.
 */
public final int add(String fullPath, String mediaType)
{
    int result = 0;
    TElOpenOfficeXMLManifestFileEntry fileEntry = null;
    fileEntry = new TElOpenOfficeXMLManifestFileEntry();
    fileEntry.setFullPath( fullPath);
    fileEntry.setMediaType( mediaType);
    result = add( fileEntry);
    return result;
}

public final void insert(int Index, TElOpenOfficeXMLManifestFileEntry aFileEntry)
{
    // Unlike add and delete, this neither checks the index nor sets the modified flag.
    FFileEntries.insert( Index, aFileEntry);
}

public final void delete(int Index)
{
    // The index is checked first, then the entry is freed and its slot removed; a reference
    // obtained earlier through getFileEntry for this index must not be used afterwards.
    if (Index < 0 || getCount() <= Index)
      throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);

    ((TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( Index)).Free();
    FFileEntries.removeAt(Index);
    FModified = true;
}

@Override
public  void clear()
{
    int i = 0;
    int stop_ = 0;
    super.clear();
    // Each entry is freed and its slot set to null before the list itself is emptied.
    for (i = 0, stop_ = FFileEntries.getCount() - 1; i <= stop_; i++)
    {
      ((TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( i)).Free();
      FFileEntries.setItem( i,null);
    }

    FFileEntries.clear();
}

public final TElOpenOfficeXMLManifestFileEntry getFileEntryByFullPath(String FullPath)
{
    String fullPath = "";
    TElOpenOfficeXMLManifestFileEntry result = null;
    int i = 0;
    int stop_ = 0;
    result = null;
    // The query and each stored path pass through the same IRI-to-URI conversion and resolution
    // against "/" before comparePartURI compares them; the first entry comparing equal (0) is
    // returned, or null if none does.
    fullPath = SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(FullPath));
    for (i = 0, stop_ = FFileEntries.getCount() - 1; i <= stop_; i++)
      if (SBOfficeXMLCore.comparePartURI(SBOfficeXMLCore.resolveRelativePartURI("/", SBOfficeXMLCore.convertPartIRIToURI(((TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( i)).getFullPath())), fullPath) == 0)
      {
	result = (TElOpenOfficeXMLManifestFileEntry)FFileEntries.getItem( i);
	break;
      }

    return result;
}

@Override
public  void loadFromXML(TElXMLDOMElement element)
{
    TElXMLDOMNode node = null;
    TElOpenOfficeXMLManifestFileEntry fileEntry = null;
    // Clearing comes first, so after a failed load the manifest holds only the entries read before
    // the failure.
    clear();
    if (element != null)
    {
      if (!(element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(element.getLocalName(), "manifest") != 0 || system.fpc_unicodestr_compare_equal(element.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") != 0)
	throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");

      FXMLElement = element;
      node = element.getFirstChild();
      while (node != null)
      {
	// Node type 1 is the DOM element node type, so text, comments and file-entry elements from
	// other namespaces are skipped.
	if (node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(node.getLocalName(), "file-entry") == 0 && system.fpc_unicodestr_compare_equal(node.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") == 0)
	{
	  fileEntry = new TElOpenOfficeXMLManifestFileEntry();
	  try
	  {
	    fileEntry.loadFromXML((TElXMLDOMElement)node);
	    FFileEntries.add( fileEntry);
	  }
	  catch (Throwable e)
	  {
	    // the entry was not added to the list, so release it before rethrowing
	    Object[] os = new Object[] { fileEntry };
	    SBUtils.freeAndNil(os);
	    fileEntry = (TElOpenOfficeXMLManifestFileEntry)os[0];
	    throw e;
	  }
	}

	node = node.getNextSibling();
      }

    }
    else
      throw new EElOfficeXMLParseError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
}

public  TElXMLDOMElement saveToXML(TElXMLDOMDocument document, TElXMLCustomFormatter Formatter)
{
    TElXMLDOMElement result = null;
    TElXMLDOMElement t = null;
    int i = 0;
    int stop_ = 0;
    if (document != null)
    {
      // Each save creates a new root and points FXMLElement at it, replacing any element kept from
      // loadFromXML.
      result = document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "manifest");
      SBXMLUtils.addPrefixes(result, "manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
      FXMLElement = result;
      {
	// Without a formatter, each entry's own saveToXML(document) result is appended; with one, the
	// formatter appends it.
	for (i = 0, stop_ = getCount() - 1; i <= stop_; i++)
	  if (Formatter == null)
	  {
	    t = getFileEntry(i).saveToXML(document);
	    result.appendChild( t);
	  }
	  else
	  {
	    Formatter.appendElement(result, getFileEntry( i), document);
	  }


      }

    }
    else
      throw new EElOfficeXMLError(SBOfficeConstants.SB_OFFICE_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
    return result;
}
}
