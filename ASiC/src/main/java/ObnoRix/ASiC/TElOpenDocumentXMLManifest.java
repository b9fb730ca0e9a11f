/*
 * Models an OpenDocument manifest as an owned list of file entries. loadFromXML rebuilds the list
 * from a manifest element in the OpenDocument manifest namespace. saveToXML builds a fresh element
 * from the list. Both record the element in FXMLElement. The modified flag is aggregated: reading
 * it checks the manifest and then each entry, and clearing it clears every entry. add, insert and
 * delete mark the manifest modified, and delete, clear and Destroy free the entries they drop.
 * Path lookup converts both sides to absolute part URIs before comparing.
 */
package ObnoRix.ASiC;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElOpenDocumentXMLManifest extends TElOpenDocumentXMLElement
{
    /**
     * Entries in this list are owned: delete, clear and Destroy free them.
     */
    ArrayList FFileEntries =  new ArrayList() ;
    
    public final int getCount()
    {
        int result = 0;
        result = FFileEntries.getCount();
        return result;
    }
    
    
    public final TElOpenDocumentXMLManifestFileEntry getFileEntry(int Index)
    {
        TElOpenDocumentXMLManifestFileEntry result = null;
    
        // Unlike the signature classes, a bad index here throws EElASiCError carrying the index.
        if ((Index < 0) || (getCount() <= Index))
            throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        else result = (TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(Index);
        return result;
    }
    

    @Override
    public boolean getIsModified()
    {
        boolean result = false;
        int index = 0;
        result = super.getIsModified();
        // The manifest's own flag wins. Otherwise the loop stops at the first modified entry: with
        // entry flags false, true, false it returns true after the second entry.
        if (!result)
        {
            int last = FFileEntries.getCount() - 1;
            index = 0;
            if (last >= index)
            {
                index--;
                do
                {
                    index++;
                    result = ((TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(index)).getIsModified();
                    if (result)
                        break;
                }
                while (!(last == index));
            }
        }
        return result;
    }

    @Override
    public void setIsModified(boolean Value)
    {
        int index = 0;
        super.setIsModified(Value);
        // Only false is pushed down to entries. Setting true marks just the manifest, which
        // getIsModified already reports as modified.
        if (!Value)
        {
            int last = FFileEntries.getCount() - 1;
            index = 0;
            if (last >= index)
            {
                index--;
                do
                {
                    index++;
                    ((TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(index)).setIsModified(false);
                }
                while (!(last == index));
            }
        }
    }

    @Override
    public void Destroy()
    {
        // clear frees every entry before the list object itself is freed.
        clear();
        Object[] entriesHolder = new Object[] { FFileEntries };
        SBUtils.freeAndNil(entriesHolder);
        FFileEntries = (ArrayList) entriesHolder[0];
        super.Destroy();
    }

    public final int add(TElOpenDocumentXMLManifestFileEntry AFileEntry)
    {
        int result = 0;
        // A null entry is not stored and -1 is returned, yet the modified flag below is still set.
        if (AFileEntry == null)
            result = -1;
        else result = FFileEntries.add(AFileEntry);
        FModified = true;
        return result;
    }

    public final int add(String FullPath, String MediaType)
    {
        int result = 0;
        TElOpenDocumentXMLManifestFileEntry FileEntry = null;
        FileEntry = new TElOpenDocumentXMLManifestFileEntry();
        FileEntry.setFullPath(FullPath);
        FileEntry.setMediaType(MediaType);
        // Goes through add(entry), so the new entry is marked modified and its index is returned.
        result = add(FileEntry);
        return result;
    }

    public final void insert(int Index, TElOpenDocumentXMLManifestFileEntry AFileEntry)
    {
        // Index range is left to the list's own insert.
        FFileEntries.insert(Index, AFileEntry);
        FModified = true;
    }

    public final void delete(int Index)
    {
        // The index is checked before anything is freed, so a bad index leaves the list unchanged.
        if ((Index < 0) || (getCount() <= Index))
            throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_INDEX_OUT_OF_BOUNDS, "Index out of bounds (%d)", Index);
        ((TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(Index)).Free();
        FFileEntries.removeAt(Index);
        FModified = true;
    }

    @Override
    public void clear()
    {
        int index = 0;
        // The base clear also resets FModified, so a cleared manifest reports unmodified unless
        // entries are added again.
        super.clear();
        int last = FFileEntries.getCount() - 1;
        index = 0;
        if (last >= index)
        {
            index--;
            do
            {
                index++;
                ((TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(index)).Free();
                // Each slot is nulled right after its entry is freed, so the list never points at
                // a freed object before the final clear.
                FFileEntries.setItem(index, null);
            }
            while (!(last == index));
        }
        FFileEntries.clear();
    }

    public final TElOpenDocumentXMLManifestFileEntry getFileEntryByFullPath(String FullPath)
    {
        String resolvedPath = "";
        TElOpenDocumentXMLManifestFileEntry result = null;
        int index = 0;
        result = null;
        // Paths are compared as absolute part URIs
        resolvedPath = SBASiCContainer.resolveRelativePartURI("/", SBASiCContainer.convertPartIRIToURI(FullPath));
        int last = FFileEntries.getCount() - 1;
        index = 0;
        if (last >= index)
        {
            index--;
            do
            {
                index++;
                // Each stored path goes through the same conversion on every comparison. The first
                // match wins, so when two entries normalize to one path, the earlier one is
                // returned; null means no match.
                if (SBASiCContainer.comparePartURI(SBASiCContainer.resolveRelativePartURI("/", SBASiCContainer.convertPartIRIToURI(((TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(index)).getFullPath())), resolvedPath) == 0)
                {
                    result = ((TElOpenDocumentXMLManifestFileEntry)FFileEntries.getItem(index));
                    break;
                }
            }
            while (!(last == index));
        }
        // The temporary normalized path is released whether or not a match was found.
        String[] pathHolder = new String[] { resolvedPath };
        SBUtils.releaseString(pathHolder);
        resolvedPath = pathHolder[0];
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Node = null;
        TElOpenDocumentXMLManifestFileEntry FileEntry = null;
        // The list is emptied before the element is checked, so existing entries are gone even
        // when the call then throws for a null or invalid element.
        clear();
        if (Element != null)
        {
            // The instanceof test always holds for a non-null element. The real check is local
            // name "manifest" in the manifest namespace, where the compare returns 0 on equality.
            if (((Element instanceof TElXMLDOMElement)) && (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "manifest") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") == 0))
            {
                FXMLElement = Element;
                Node = Element.getFirstChild();
                for (;;)
                {
                    if (!(Node != null))
                        break;
                    // Only element nodes (DOM type 1) named file-entry in the manifest namespace
                    // become entries; text, comments and other elements are skipped.
                    if ((Node.getNodeType() == 1) && (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "file-entry") == 0) && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0") == 0))
                    {
                        FileEntry = new TElOpenDocumentXMLManifestFileEntry();
                        // If an entry fails to load, that entry is freed and the exception is
                        // rethrown. Entries loaded before it stay in the list.
                        try
                        {
                            FileEntry.loadFromXML((TElXMLDOMElement) Node);
                            FFileEntries.add(FileEntry);
                        }
                        catch (Throwable ex)
                        {
                            Object[] entryHolder = new Object[] { FileEntry };
                            SBUtils.freeAndNil(entryHolder);
                            FileEntry = (TElOpenDocumentXMLManifestFileEntry) entryHolder[0];
                            throw ex;
                        }
                    }
                    Node = Node.getNextSibling();
                }
            }
            else throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_INVALID_XML_ELEMENT, "Invalid XML element");
        }
        else throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_NO_XML_ELEMENT_PARAMETER, "No XML element available");
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement entryElement = null;
        int index = 0;
        if (Document != null)
        {
            // Builds the new element and registers the "manifest" prefix for its namespace.
            result = Document.createElementNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "manifest");
            SBXMLUtils.addPrefixes(result, "manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0");
            // FXMLElement points at the new element before any entry is written, so it is set even
            // if writing an entry later fails.
            FXMLElement = result;
            int last = getCount() - 1;
            index = 0;
            if (last >= index)
            {
                index--;
                do
                {
                    index++;
                    // Without a formatter each entry serializes itself and is appended directly.
                    // With one, the formatter does the appending.
                    if (Formatter == null)
                    {
                        // getFileEntry checks bounds, but the loop keeps index within 0 to
                        // Count-1, so it never throws here.
                        entryElement = ((TElXMLCustomElement)getFileEntry(index)).saveToXML(Document);
                        result.appendChild(entryElement);
                    }
                    else Formatter.appendElement(result, getFileEntry(index), Document);
                }
                while (!(last == index));
            }
        }
        else throw new EElASiCError(SBASiCContainer.SB_ASIC_ERROR_NO_XML_DOCUMENT_PARAMETER, "No XML document available");
        return result;
    }
}
