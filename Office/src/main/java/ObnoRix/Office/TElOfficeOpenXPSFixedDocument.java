/*
 * Reads a fixed-document part from an Open XML package and turns it into a list of page content
 * objects. extractPageInfos looks up the part at getURI(), rewinds and parses its stream as an XML
 * DOM, and hands the root element to a fixed-document reader. For each page it finds, it builds a
 * page content object holding the page's resolved source URI, height and width. getCount and
 * getPageContent then read that list, and Destroy frees the page objects.
 */
package ObnoRix.Office;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.TObject;

public class TElOfficeOpenXPSFixedDocument extends TObject
{
	/**
	 * Package that the part is looked up in and that is passed to every page content object;
	 * Destroy only drops this reference and does not free it.
	 */
	TElOfficeOpenXMLPackage FPackage;
	/**
	 * Owns the TElOfficeOpenXPSPageContent objects; Destroy frees each one before freeing the list
	 * itself.
	 */
	ArrayList FPageContents;
	String FURI;
	
	/**
	 * New pages are appended to FPageContents without clearing it first, so each call adds one
	 * entry per page found in the part.
	 */
	final void extractPageInfos()
	{
	    TElOfficePackagePart Part = null;
	    TElStream Stream = null;
	    TElXMLDOMDocument Doc = null;
	    TElOfficeXMLFixedDocument FixDoc = null;
	    TElOfficeOpenXPSPageContent PageContent = null;
	    int i = 0;
	    Part = FPackage.getPackage().getPart(getURI());
	    if (Part != null)
	    {
	      Stream = Part.getStream();
	      try
	      {
	        // Rewinds the part stream so parsing starts at the beginning of the part even if the
	        // stream was read before.
	        Stream.setPosition(0L);
	        Doc = new TElXMLDOMDocument();
	        FixDoc = new TElOfficeXMLFixedDocument();
	        try
	        {
	          Doc.loadFromStream(Stream);
	          FixDoc.loadFromXML(Doc.getDocumentElement());
	          for (i = 0; i <= FixDoc.getCount() - 1; i++)
	          {
	            PageContent = new TElOfficeOpenXPSPageContent(FPackage);
	            // The page source is first converted from an IRI to a URI and then resolved
	            // against the directory of the fixed-document part, so relative page references
	            // become package-absolute part URIs.
	            PageContent.FSource = SBOfficeXMLCore.resolveRelativePartURI(SBOfficeXMLCore.getPartURIPath(Part.getURI()),
	                SBOfficeXMLCore.convertPartIRIToURI(FixDoc.getPageContent(i).getSource()));
	            PageContent.FHeight = FixDoc.getPageContent(i).getHeight();
	            PageContent.FWidth = FixDoc.getPageContent(i).getWidth();
	            FPageContents.add(PageContent);
	          }
	        }
	        finally
	        {
	          // freeAndNil takes a one-element array so it can both free the object and set the
	          // local back to null.
	          Object[] os = new Object[] { FixDoc };
	          SBUtils.freeAndNil(os);
	          FixDoc = (TElOfficeXMLFixedDocument) os[0];
	          Object[] os1 = new Object[] { Doc };
	          SBUtils.freeAndNil(os1);
	          Doc = (TElXMLDOMDocument) os1[0];
	        }
	      }
	      finally
	      {
	        // Placed in the outer finally so the part stream is closed even when loading or
	        // parsing throws.
	        Part.closeStream();
	      }
	    }
	    else
	      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_FIXED_DOCUMENT_PART_NOT_FOUND, "Fixed Document part not found");
	}
	
	public final int getCount()
	{
	    int result = 0;
	    result = FPageContents.getCount();
	    return result;
	}
	
	public final TElOfficeOpenXPSPageContent getPageContent(int Index)
	{
	    TElOfficeOpenXPSPageContent result = null;
	    if ((Index < 0) || (FPageContents.getCount() <= Index))
	      throw new EElOfficeDocumentError(SBOfficeConstants.SB_OFFICE_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
	    result = (TElOfficeOpenXPSPageContent) FPageContents.getItem(Index);
	    return result;
	}
	
	public TElOfficeOpenXPSFixedDocument(TElOfficeOpenXMLPackage APackage)
	{
		FPackage = APackage;
		FPageContents = new ArrayList();
		FURI = "";
	}
	
	@Override
	public void Destroy()
	{
	    int i = 0;
	    // Each page object is freed and its slot set to null before the list is freed, so the list
	    // holds no references to freed objects.
	    for (i = 0; i <= FPageContents.getCount() - 1; i++)
	    {
	      ((TElOfficeOpenXPSPageContent) FPageContents.getItem(i)).Free();
	      FPageContents.setItem(i, null);
	    }
	
		Object[] os = new Object[] { FPageContents };
		SBUtils.freeAndNil(os);
		FPageContents = (ArrayList) os[0];
	    String[] ss = new String[] { FURI };
	    SBUtils.releaseString(ss);
	    FURI = ss[0];
	    FPackage = null;
	    super.Destroy();
	}
	
	public TElOfficeOpenXMLPackage getPackage()
	{
	    TElOfficeOpenXMLPackage result = null;
	    result = FPackage;
	    return result;
	}
	
	public String getURI()
	{
	    String result = "";
	    result = FURI;
	    return result;
	}
	
	public TElOfficeOpenXPSFixedDocument()
	{
	}

}
