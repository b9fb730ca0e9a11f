/*
 * Adds WebDAV, CardDAV and WebDAV ACL requests to the HTTPS client by turning each verb into a
 * call on the inherited customRequest, delete or put. Every call that sends a request first clears
 * the custom-header list on the inherited request parameters and then adds only the headers its
 * verb needs, such as Depth, If, Destination, Overwrite, Timeout or Lock-Token. Verbs that carry a
 * body build an XML document in memory, serialise it into a memory stream, rewind the stream, send
 * it, and return the callee's int result unchanged. Any prefixed element name is formed from a
 * TElWebDAVNamespacePrefixMap only after every property namespace has been added to it. The
 * document, codec, map and stream are released in finally blocks, so an exception while building
 * or sending frees them before it propagates.
 */
package ObnoRix.DAVClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.DAVCommon.EElWebDAVClientError;
import ObnoRix.DAVCommon.SBWebDAVCommon;
import ObnoRix.DAVCommon.TElCardDavFilter;
import ObnoRix.DAVCommon.TElWebDAVACL;
import ObnoRix.DAVCommon.TElWebDAVLock;
import ObnoRix.DAVCommon.TElWebDAVNamespacePrefixMap;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfo;
import ObnoRix.DAVCommon.TElWebDAVPropertyInfoList;
import ObnoRix.DAVCommon.TSBWebDAVDepth;
import ObnoRix.DAVCommon.TSBWebDAVLockScope;
import ObnoRix.HTTPClient.TElHTTPSClient;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.XML.TElXMLCodec;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLUTF8Codec;

import org.freepascal.rtl.system;

/**
 * Declares no fields of its own; all per-request state lives in the inherited FRequestParameters.
 * Because every request method rewrites that header list, two calls running at the same time on
 * one instance would share and overwrite each other's headers.
 */
public class TElHTTPSWebDAVClient extends TElHTTPSClient {

   // An owner is treated as a URL when it contains a scheme separator or starts with '/'
   protected final boolean isURL(String S) {
      // A null string is treated as length 0, so null and empty owners both give false and are
      // written into the owner element as XML rather than wrapped in an href.
      boolean result = false;
      int Len = 0;
      if (S == null) {
         Len = 0;
      } else {
         Len = S.length();
      }

      if (Len > 0 && (SBStrUtils.stringIndexOf(S, "://") > 1 || S.charAt(0) == '/')) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Sends a PROPFIND whose body asks for all properties and, if Properties is non-empty, also
    * lists those properties inside a DAV include element. Properties is dereferenced without a
    * null check, so a caller must pass a list, possibly empty. The Depth header is built here, so
    * propFind reaches this method only through its All branch.
    */
   protected final int propFindAll(String URL, TElWebDAVPropertyInfoList Properties, TSBWebDAVDepth Depth) {
      byte[] Arr = new byte[0];
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMNode Base = null;
      TElXMLDOMElement SubElem = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      int i = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      {
         // Builds "Depth: " plus the text form of Depth into header[0], which is then added to the
         // list that was just cleared.
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      MS = new TElMemoryStream();

      try {
         // Fixed allprop template; when no extra properties are requested these bytes are sent
         // exactly as written.
         Arr = SBUtils.bytesOfString("<?xml version=\"1.0\" encoding=\"utf-8\" ?><A:propfind xmlns:A=\"DAV:\"><A:allprop/></A:propfind>");
         // The stream is rewound after writing so that either loadFromStream below or
         // customRequest reads the template from its first byte.
         MS.write(Arr, 0, Arr.length);
         ((TElStream)MS).setPosition(0L);
         // Only a non-empty list needs the template parsed and extended; with zero properties the
         // DOM, codec and map are never created.
         if (Properties.getCount() > 0) {
            PrefixMap = new TElWebDAVNamespacePrefixMap(true);
            Doc = new TElXMLDOMDocument();
            Codec = new TElXMLUTF8Codec();
            Codec.setWriteBOM(false);

            try {
               Doc.loadFromStream(MS);
               Base = Doc.getDocumentElement();
               // The include element is put in the DAV: namespace and appended under the parsed
               // root, next to the allprop element.
               SubElem = Doc.createElementNS("DAV:", "include");
               // appendChild's return value becomes the new parent, so the property elements
               // created below nest inside include rather than under the root.
               Base = Base.appendChild(SubElem);

               // All namespaces are added to the map before any name is formed, so getPrefix below
               // is only asked about namespaces the map already holds.
               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  PrefixMap.addNS(Properties.getItem(i).getNS());
               }

               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  // The qualified name is prefix, colon, local name: if the map gives prefix P for
                  // a property's namespace and its name is "color", the element is created as
                  // "P:color" in that namespace.
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(Properties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], Properties.getItem(i).getName());
                  SubElem = Doc.createElementNS(Properties.getItem(i).getNS(), name[0]);
                  Base.appendChild(SubElem);
               }

               // The stream still holds the template; truncating it to zero length makes the
               // serialised document replace those bytes instead of being appended after them.
               MS.setLength(0L);
               // Serialised with the encoding name "utf-8", then rewound so the request body
               // starts at offset 0.
               Doc.saveToStream(MS, (short)0, "utf-8");
               ((TElStream)MS).setPosition(0L);
            } finally {
               // Each object is freed through a one-element array so freeAndNil can also clear the
               // local variable it came from.
               Object[] docRef = new Object[]{Doc};
               SBUtils.freeAndNil(docRef);
               Doc = (TElXMLDOMDocument)docRef[0];
               Object[] codecRef = new Object[]{Codec};
               SBUtils.freeAndNil(codecRef);
               Codec = (TElXMLCodec)codecRef[0];
               Object[] mapRef = new Object[]{PrefixMap};
               SBUtils.freeAndNil(mapRef);
               PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
            }
         }

         // The false flag is passed to customRequest as given; the int it returns is this method's
         // result.
         result = this.customRequest(URL, "PROPFIND", MS, false);
      } finally {
         // The stream is freed only after customRequest has returned, because the request reads
         // its body from it.
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
         // The template bytes are handed to SBUtils.releaseArray through a one-element array, and
         // Arr takes back whatever that call leaves in the slot.
         byte[][] arrRef = new byte[][]{Arr};
         system.fpc_initialize_array_dynarr(arrRef, 0);
         arrRef[0] = Arr;
         SBUtils.releaseArray(arrRef);
         Arr = arrRef[0];
      }

      return result;
   }

   /**
    * Sets the content type once on the shared request parameters, so every XML body sent by this
    * instance is labelled application/xml; the per-call header clearing touches only custom
    * headers, not this value.
    */
   public TElHTTPSWebDAVClient() {
      ((TElHTTPParams)super.FRequestParameters).setContentType("application/xml");
   }

   @Override
   public void Destroy() {
      // Adds no cleanup of its own; all owned objects are per-call locals released in the request
      // methods.
      super.Destroy();
   }

   /**
    * Sends a PROPFIND with a propname body, which in WebDAV asks the server for the names of the
    * properties on the resource, not their values, to the depth given in the Depth header.
    */
   public final int propFind(String URL, TSBWebDAVDepth Depth) {
      byte[] Arr = new byte[0];
      int result = 0;
      TElMemoryStream MS = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      MS = new TElMemoryStream();

      try {
         // The body is a fixed string using a default DAV: namespace, so no prefix map or DOM is
         // needed.
         Arr = SBUtils.bytesOfString("<?xml version=\"1.0\" encoding=\"utf-8\" ?><propfind xmlns=\"DAV:\"><propname/></propfind>");
         MS.write(Arr, 0, Arr.length);
         ((TElStream)MS).setPosition(0L);
         // The stream was rewound just before this call so the whole body is sent.
         result = this.customRequest(URL, "PROPFIND", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
         byte[][] arrRef = new byte[][]{Arr};
         system.fpc_initialize_array_dynarr(arrRef, 0);
         arrRef[0] = Arr;
         SBUtils.releaseArray(arrRef);
         Arr = arrRef[0];
      }

      return result;
   }

   /**
    * With All false, sends a PROPFIND that requests exactly the properties in Properties; with All
    * true, delegates to propFindAll, which asks for all properties plus these ones. Properties is
    * read in both branches without a null check.
    */
   public final int propFind(String URL, TElWebDAVPropertyInfoList Properties, boolean All, TSBWebDAVDepth Depth) {
      int i = 0;
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMNode Base = null;
      TElXMLDOMElement SubElem = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      // The Depth header is added only on this path because propFindAll clears the headers and
      // adds its own.
      if (!All) {
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
         {
            String[] header = new String[]{""};
            system.fpc_initialize_array_unicodestring(header, 0);
            system.fpc_unicodestr_concat(header, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
            ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
         }

         MS = new TElMemoryStream();

         try {
            // A fresh map per call means prefixes assigned here never carry over into another
            // request.
            PrefixMap = new TElWebDAVNamespacePrefixMap(true);
            Doc = new TElXMLDOMDocument();
            Codec = new TElXMLUTF8Codec();
            Codec.setWriteBOM(false);

            try {
               String[] rootName = new String[]{""};
               system.fpc_initialize_array_unicodestring(rootName, 0);
               // The root's prefix is taken from the map for DAV:, giving a name such as
               // P:propfind where P is whatever the map returns.
               system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(rootName, rootName[0], "propfind");
               Base = Doc.createElementNS("DAV:", rootName[0]);
               Doc.appendChild(Base);
               // prop reuses the root's namespace URI but is given an unprefixed local name.
               SubElem = Doc.createElementNS(Base.getNamespaceURI(), "prop");
               Base = Base.appendChild(SubElem);

               // Namespaces are registered before the property loop so that each getPrefix call
               // below refers to an entry already in the map.
               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  PrefixMap.addNS(Properties.getItem(i).getNS());
               }

               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(Properties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], Properties.getItem(i).getName());
                  SubElem = Doc.createElementNS(Properties.getItem(i).getNS(), name[0]);
                  Base.appendChild(SubElem);
               }

               // Written through the UTF-8 codec, whose byte-order mark was switched off above, so
               // the body starts directly with XML.
               Doc.saveToStream(MS, (short)0, Codec);
            } finally {
               Object[] docRef = new Object[]{Doc};
               SBUtils.freeAndNil(docRef);
               Doc = (TElXMLDOMDocument)docRef[0];
               Object[] codecRef = new Object[]{Codec};
               SBUtils.freeAndNil(codecRef);
               Codec = (TElXMLCodec)codecRef[0];
               Object[] mapRef = new Object[]{PrefixMap};
               SBUtils.freeAndNil(mapRef);
               PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
            }

            ((TElStream)MS).setPosition(0L);
            // The document has already been freed; only the serialised bytes in MS are needed from
            // here on.
            result = this.customRequest(URL, "PROPFIND", MS, false);
         } finally {
            Object[] msRef = new Object[]{MS};
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream)msRef[0];
         }

         return result;
      } else {
         // Depth is passed through so propFindAll can send it in its own header.
         return this.propFindAll(URL, Properties, Depth);
      }
   }

   /**
    * Sends a CardDAV REPORT. A non-empty Hrefs selects an addressbook-multiget root, anything else
    * an addressbook-query root. The body then holds, in this order, either a prop list with
    * address-data or an allprop element, an optional filter with an optional limit, and one href
    * per entry in Hrefs. Properties and AddressDataProps are only read when All is false, and are
    * then dereferenced without null checks.
    */
   public final int addressBookReport(String URL, TElWebDAVPropertyInfoList Properties, TElStringList AddressDataProps, TElCardDavFilter Filter, int Limit, TElStringList Hrefs, boolean All, TSBWebDAVDepth Depth) {
      int i = 0;
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMElement Base = null;
      TElXMLDOMElement SubElem = null;
      TElXMLDOMElement SubElem2 = null;
      TElXMLDOMElement SubElem3 = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      MS = new TElMemoryStream();

      try {
         PrefixMap = new TElWebDAVNamespacePrefixMap(true);
         Doc = new TElXMLDOMDocument();
         Codec = new TElXMLUTF8Codec();
         Codec.setWriteBOM(false);

         try {
            // A null Hrefs and an empty one both lead to the query root; only at least one href
            // switches to multiget.
            if (Hrefs != null && Hrefs.getCount() != 0) {
               String[] rootName = new String[]{""};
               system.fpc_initialize_array_unicodestring(rootName, 0);
               system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
               system.fpc_unicodestr_concat(rootName, rootName[0], "addressbook-multiget");
               Base = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", rootName[0]);
            } else {
               String[] rootName = new String[]{""};
               system.fpc_initialize_array_unicodestring(rootName, 0);
               system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
               system.fpc_unicodestr_concat(rootName, rootName[0], "addressbook-query");
               Base = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", rootName[0]);
            }

            Doc.appendChild(Base);
            // With All false the request names its properties explicitly; with All true it asks
            // for every DAV property instead.
            if (!All) {
               String[] propName = new String[]{""};
               system.fpc_initialize_array_unicodestring(propName, 0);
               system.fpc_unicodestr_concat(propName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(propName, propName[0], "prop");
               SubElem = Doc.createElementNS("DAV:", propName[0]);
               ((TElXMLDOMNode)Base).appendChild(SubElem);

               // Every requested property namespace is registered before the property elements are
               // named.
               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  PrefixMap.addNS(Properties.getItem(i).getNS());
               }

               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(Properties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], Properties.getItem(i).getName());
                  SubElem2 = Doc.createElementNS(Properties.getItem(i).getNS(), name[0]);
                  ((TElXMLDOMNode)SubElem).appendChild(SubElem2);
               }

               // address-data is always added inside prop in this branch, after the listed
               // properties, whatever AddressDataProps holds.
               String[] dataName = new String[]{""};
               system.fpc_initialize_array_unicodestring(dataName, 0);
               system.fpc_unicodestr_concat(dataName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
               system.fpc_unicodestr_concat(dataName, dataName[0], "address-data");
               SubElem2 = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", dataName[0]);
               ((TElXMLDOMNode)SubElem).appendChild(SubElem2);
               // An empty AddressDataProps asks for the whole address-data through an allprop
               // child instead of listing fields.
               if (AddressDataProps.getCount() <= 0) {
                  String[] allName = new String[]{""};
                  system.fpc_initialize_array_unicodestring(allName, 0);
                  system.fpc_unicodestr_concat(allName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
                  system.fpc_unicodestr_concat(allName, allName[0], "allprop");
                  SubElem3 = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", allName[0]);
                  ((TElXMLDOMNode)SubElem2).appendChild(SubElem3);
               } else {
                  // Each entry becomes its own prop element carrying the entry in a name
                  // attribute; for entries "FN" and "EMAIL" two elements are added, one with
                  // name="FN" and one with name="EMAIL".
                  for(i = 0; i <= AddressDataProps.getCount() - 1; ++i) {
                     String[] name = new String[1];
                     system.fpc_initialize_array_unicodestring(name, 0);
                     system.fpc_unicodestr_concat(name, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
                     system.fpc_unicodestr_concat(name, name[0], "prop");
                     SubElem3 = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", name[0]);
                     SubElem3.setAttribute("name", AddressDataProps.getString(i));
                     ((TElXMLDOMNode)SubElem2).appendChild(SubElem3);
                  }
               }
            } else {
               // In the All case no prop element is written, so Properties and AddressDataProps
               // are never read.
               String[] allName = new String[]{""};
               system.fpc_initialize_array_unicodestring(allName, 0);
               system.fpc_unicodestr_concat(allName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(allName, allName[0], "allprop");
               SubElem = Doc.createElementNS("DAV:", allName[0]);
               ((TElXMLDOMNode)Base).appendChild(SubElem);
            }

            // The filter element is created empty and attached to the root before the
            // TElCardDavFilter writes its contents into it.
            if (Filter != null) {
               String[] filterName = new String[]{""};
               system.fpc_initialize_array_unicodestring(filterName, 0);
               system.fpc_unicodestr_concat(filterName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
               system.fpc_unicodestr_concat(filterName, filterName[0], "filter");
               SubElem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", filterName[0]);
               ((TElXMLDOMNode)Base).appendChild(SubElem);
               // The filter object writes its own conditions under the element passed in; this
               // method adds nothing else inside it.
               Filter.saveToXML(SubElem);
               // A limit is written only when a filter is present and Limit is positive; zero or
               // negative means no limit element. Example: Limit 50 appends a limit element whose
               // nresults child has the text "50".
               if (Limit > 0) {
                  String[] limitName = new String[]{""};
                  system.fpc_initialize_array_unicodestring(limitName, 0);
                  system.fpc_unicodestr_concat(limitName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
                  system.fpc_unicodestr_concat(limitName, limitName[0], "limit");
                  SubElem = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", limitName[0]);
                  ((TElXMLDOMNode)Base).appendChild(SubElem);
                  String[] resultsName = new String[]{""};
                  system.fpc_initialize_array_unicodestring(resultsName, 0);
                  system.fpc_unicodestr_concat(resultsName, PrefixMap.getPrefix("urn:ietf:params:xml:ns:carddav"), ":");
                  system.fpc_unicodestr_concat(resultsName, resultsName[0], "nresults");
                  SubElem2 = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", resultsName[0]);
                  SubElem2.setTextContent(SBStrUtils.intToStr(Limit));
                  ((TElXMLDOMNode)SubElem).appendChild(SubElem2);
               }
            }

            // Hrefs are appended last, directly under the root; an empty list adds nothing and
            // already chose the query root above.
            if (Hrefs != null) {
               for(i = 0; i <= Hrefs.getCount() - 1; ++i) {
                  String[] hrefName = new String[1];
                  system.fpc_initialize_array_unicodestring(hrefName, 0);
                  system.fpc_unicodestr_concat(hrefName, PrefixMap.getPrefix("DAV:"), ":");
                  system.fpc_unicodestr_concat(hrefName, hrefName[0], "href");
                  SubElem = Doc.createElementNS("DAV:", hrefName[0]);
                  SubElem.setTextContent(Hrefs.getString(i));
                  Base.appendChild(SubElem);
               }
            }

            // Serialised only after every element has been added, since the document is freed
            // straight afterwards in the finally block.
            Doc.saveToStream(MS, (short)0, Codec);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
            Object[] codecRef = new Object[]{Codec};
            SBUtils.freeAndNil(codecRef);
            Codec = (TElXMLCodec)codecRef[0];
            Object[] mapRef = new Object[]{PrefixMap};
            SBUtils.freeAndNil(mapRef);
            PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
         }

         ((TElStream)MS).setPosition(0L);
         // The REPORT is sent with the Depth header added at the top of the method.
         result = this.customRequest(URL, "REPORT", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends a DAV acl-principal-prop-set REPORT with a fixed "Depth: 0" header and a prop element
    * listing Properties, which is dereferenced without a null check; an empty list sends an empty
    * prop element.
    */
   public final int aclPrincipalPropSetReport(String URL, TElWebDAVPropertyInfoList Properties) {
      int i = 0;
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMElement Base = null;
      TElXMLDOMElement SubElem = null;
      TElXMLDOMElement SubElem2 = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add("Depth: 0");
      MS = new TElMemoryStream();

      try {
         PrefixMap = new TElWebDAVNamespacePrefixMap(true);
         Doc = new TElXMLDOMDocument();
         Codec = new TElXMLUTF8Codec();
         Codec.setWriteBOM(false);

         try {
            String[] rootName = new String[]{""};
            system.fpc_initialize_array_unicodestring(rootName, 0);
            system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
            system.fpc_unicodestr_concat(rootName, rootName[0], "acl-principal-prop-set");
            Base = Doc.createElementNS("DAV:", rootName[0]);
            Doc.appendChild(Base);
            String[] propName = new String[1];
            system.fpc_initialize_array_unicodestring(propName, 0);
            system.fpc_unicodestr_concat(propName, PrefixMap.getPrefix("DAV:"), ":");
            system.fpc_unicodestr_concat(propName, propName[0], "prop");
            SubElem = Doc.createElementNS("DAV:", propName[0]);
            Base.appendChild(SubElem);

            // Namespaces are registered in a separate pass so the naming loop below only asks for
            // prefixes already added.
            for(i = 0; i <= Properties.getCount() - 1; ++i) {
               PrefixMap.addNS(Properties.getItem(i).getNS());
            }

            for(i = 0; i <= Properties.getCount() - 1; ++i) {
               String[] name = new String[1];
               system.fpc_initialize_array_unicodestring(name, 0);
               system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(Properties.getItem(i).getNS()), ":");
               system.fpc_unicodestr_concat(name, name[0], Properties.getItem(i).getName());
               SubElem2 = Doc.createElementNS(Properties.getItem(i).getNS(), name[0]);
               SubElem.appendChild(SubElem2);
            }

            Doc.saveToStream(MS, (short)0, Codec);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
            Object[] codecRef = new Object[]{Codec};
            SBUtils.freeAndNil(codecRef);
            Codec = (TElXMLCodec)codecRef[0];
            Object[] mapRef = new Object[]{PrefixMap};
            SBUtils.freeAndNil(mapRef);
            PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
         }

         ((TElStream)MS).setPosition(0L);
         // Uses the same REPORT verb as the other report builders; only the body and the fixed
         // depth differ.
         result = this.customRequest(URL, "REPORT", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends a DAV principal-match REPORT with "Depth: 0". A null PrincipalProperty asks for the
    * resources that belong to the current user through a self element, otherwise the match goes
    * through the named principal property. A null Properties omits the prop element entirely.
    */
   public final int aclPrincipalMatchReport(String URL, TElWebDAVPropertyInfo PrincipalProperty, TElWebDAVPropertyInfoList Properties) {
      int i = 0;
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMElement Base = null;
      TElXMLDOMElement SubElem = null;
      TElXMLDOMElement SubElem2 = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add("Depth: 0");
      MS = new TElMemoryStream();

      try {
         PrefixMap = new TElWebDAVNamespacePrefixMap(true);
         Doc = new TElXMLDOMDocument();
         Codec = new TElXMLUTF8Codec();
         Codec.setWriteBOM(false);

         try {
            String[] rootName = new String[]{""};
            system.fpc_initialize_array_unicodestring(rootName, 0);
            system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
            system.fpc_unicodestr_concat(rootName, rootName[0], "principal-match");
            Base = Doc.createElementNS("DAV:", rootName[0]);
            Doc.appendChild(Base);
            // Without a principal property the body contains a self element, and the map needs no
            // extra namespace for it.
            if (PrincipalProperty == null) {
               String[] selfName = new String[1];
               system.fpc_initialize_array_unicodestring(selfName, 0);
               system.fpc_unicodestr_concat(selfName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(selfName, selfName[0], "self");
               SubElem = Doc.createElementNS("DAV:", selfName[0]);
               Base.appendChild(SubElem);
            } else {
               // The principal property's namespace is added first so the getPrefix call that
               // names its element refers to an entry already in the map.
               PrefixMap.addNS(PrincipalProperty.getNS());
               String[] principalName = new String[1];
               system.fpc_initialize_array_unicodestring(principalName, 0);
               system.fpc_unicodestr_concat(principalName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(principalName, principalName[0], "principal-property");
               SubElem = Doc.createElementNS("DAV:", principalName[0]);
               Base.appendChild(SubElem);
               String[] name = new String[1];
               system.fpc_initialize_array_unicodestring(name, 0);
               system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(PrincipalProperty.getNS()), ":");
               system.fpc_unicodestr_concat(name, name[0], PrincipalProperty.getName());
               SubElem2 = Doc.createElementNS(PrincipalProperty.getNS(), name[0]);
               SubElem.appendChild(SubElem2);
            }

            // A non-null but empty list still produces an empty prop element; only null omits it.
            if (Properties != null) {
               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  PrefixMap.addNS(Properties.getItem(i).getNS());
               }

               String[] propName = new String[]{""};
               system.fpc_initialize_array_unicodestring(propName, 0);
               system.fpc_unicodestr_concat(propName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(propName, propName[0], "prop");
               SubElem = Doc.createElementNS("DAV:", propName[0]);
               Base.appendChild(SubElem);

               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(Properties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], Properties.getItem(i).getName());
                  SubElem2 = Doc.createElementNS(Properties.getItem(i).getNS(), name[0]);
                  SubElem.appendChild(SubElem2);
               }
            }

            Doc.saveToStream(MS, (short)0, Codec);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
            Object[] codecRef = new Object[]{Codec};
            SBUtils.freeAndNil(codecRef);
            Codec = (TElXMLCodec)codecRef[0];
            Object[] mapRef = new Object[]{PrefixMap};
            SBUtils.freeAndNil(mapRef);
            PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
         }

         ((TElStream)MS).setPosition(0L);
         result = this.customRequest(URL, "REPORT", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends a DAV principal-search-property-set REPORT with "Depth: 0" whose body is just the empty
    * root element, so the map is needed only for the root's prefix.
    */
   public final int principalSearchPropertySetReport(String URL) {
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMElement Base = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add("Depth: 0");
      MS = new TElMemoryStream();

      try {
         PrefixMap = new TElWebDAVNamespacePrefixMap(true);
         Doc = new TElXMLDOMDocument();
         Codec = new TElXMLUTF8Codec();
         Codec.setWriteBOM(false);

         try {
            String[] rootName = new String[]{""};
            system.fpc_initialize_array_unicodestring(rootName, 0);
            system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
            system.fpc_unicodestr_concat(rootName, rootName[0], "principal-search-property-set");
            Base = Doc.createElementNS("DAV:", rootName[0]);
            Doc.appendChild(Base);
            // Serialised through the codec without a byte-order mark, like the other report
            // bodies.
            Doc.saveToStream(MS, (short)0, Codec);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
            Object[] codecRef = new Object[]{Codec};
            SBUtils.freeAndNil(codecRef);
            Codec = (TElXMLCodec)codecRef[0];
            Object[] mapRef = new Object[]{PrefixMap};
            SBUtils.freeAndNil(mapRef);
            PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
         }

         ((TElStream)MS).setPosition(0L);
         result = this.customRequest(URL, "REPORT", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends a DAV principal-property-search REPORT that pairs MatchProperties and Matches by index,
    * so both lists must have the same count. When they differ, EElWebDAVClientError is thrown
    * before any header is changed or any object is created. Properties is always read and must not
    * be null.
    */
   public final int principalPropertySearchReport(String URL, TElWebDAVPropertyInfoList MatchProperties, TElStringList Matches, TElWebDAVPropertyInfoList Properties, boolean ApplyToPrincipalCollectionSet) {
      int i = 0;
      int result = 0;
      if (Matches.getCount() == MatchProperties.getCount()) {
         TElMemoryStream MS = null;
         TElXMLDOMDocument Doc = null;
         TElXMLCodec Codec = null;
         TElXMLDOMElement Base = null;
         TElXMLDOMElement SubElem = null;
         TElXMLDOMElement SubElem2 = null;
         TElXMLDOMElement SubElem3 = null;
         TElWebDAVNamespacePrefixMap PrefixMap = null;
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add("Depth: 0");
         MS = new TElMemoryStream();

         try {
            PrefixMap = new TElWebDAVNamespacePrefixMap(true);
            Doc = new TElXMLDOMDocument();
            Codec = new TElXMLUTF8Codec();
            Codec.setWriteBOM(false);

            try {
               // Namespaces from both lists are registered before the root is created, so every
               // later getPrefix call refers to a namespace the map holds.
               for(i = 0; i <= MatchProperties.getCount() - 1; ++i) {
                  PrefixMap.addNS(MatchProperties.getItem(i).getNS());
               }

               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  PrefixMap.addNS(Properties.getItem(i).getNS());
               }

               String[] rootName = new String[]{""};
               system.fpc_initialize_array_unicodestring(rootName, 0);
               system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(rootName, rootName[0], "principal-property-search");
               Base = Doc.createElementNS("DAV:", rootName[0]);
               Doc.appendChild(Base);

               // One property-search element per pair: for MatchProperties [displayname] and
               // Matches ["Smith"], it holds a prop naming displayname and a match element with
               // the text "Smith".
               for(i = 0; i <= MatchProperties.getCount() - 1; ++i) {
                  String[] searchName = new String[1];
                  system.fpc_initialize_array_unicodestring(searchName, 0);
                  system.fpc_unicodestr_concat(searchName, PrefixMap.getPrefix("DAV:"), ":");
                  system.fpc_unicodestr_concat(searchName, searchName[0], "property-search");
                  SubElem = Doc.createElementNS("DAV:", searchName[0]);
                  Base.appendChild(SubElem);
                  String[] propName = new String[1];
                  system.fpc_initialize_array_unicodestring(propName, 0);
                  system.fpc_unicodestr_concat(propName, PrefixMap.getPrefix("DAV:"), ":");
                  system.fpc_unicodestr_concat(propName, propName[0], "prop");
                  SubElem2 = Doc.createElementNS("DAV:", propName[0]);
                  SubElem.appendChild(SubElem2);
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(MatchProperties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], MatchProperties.getItem(i).getName());
                  SubElem3 = Doc.createElementNS(MatchProperties.getItem(i).getNS(), name[0]);
                  SubElem2.appendChild(SubElem3);
                  String[] matchName = new String[]{""};
                  system.fpc_initialize_array_unicodestring(matchName, 0);
                  system.fpc_unicodestr_concat(matchName, PrefixMap.getPrefix("DAV:"), ":");
                  system.fpc_unicodestr_concat(matchName, matchName[0], "match");
                  // SubElem2 is reused here; the property element was already attached under prop,
                  // so the match element becomes a sibling of prop inside the same
                  // property-search.
                  SubElem2 = Doc.createElementNS("DAV:", matchName[0]);
                  SubElem2.setTextContent(Matches.getString(i));
                  SubElem.appendChild(SubElem2);
               }

               // A single prop element after all property-search elements lists what the server
               // should return for each match; an empty Properties leaves it empty.
               String[] propName = new String[]{""};
               system.fpc_initialize_array_unicodestring(propName, 0);
               system.fpc_unicodestr_concat(propName, PrefixMap.getPrefix("DAV:"), ":");
               system.fpc_unicodestr_concat(propName, propName[0], "prop");
               SubElem = Doc.createElementNS("DAV:", propName[0]);
               Base.appendChild(SubElem);

               for(i = 0; i <= Properties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(Properties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], Properties.getItem(i).getName());
                  SubElem2 = Doc.createElementNS(Properties.getItem(i).getNS(), name[0]);
                  SubElem.appendChild(SubElem2);
               }

               // When requested, the search covers the principal collection set through this empty
               // element, which is appended last.
               if (ApplyToPrincipalCollectionSet) {
                  String[] applyName = new String[]{""};
                  system.fpc_initialize_array_unicodestring(applyName, 0);
                  system.fpc_unicodestr_concat(applyName, PrefixMap.getPrefix("DAV:"), ":");
                  system.fpc_unicodestr_concat(applyName, applyName[0], "apply-to-principal-collection-set");
                  SubElem = Doc.createElementNS("DAV:", applyName[0]);
                  Base.appendChild(SubElem);
               }

               Doc.saveToStream(MS, (short)0, Codec);
            } finally {
               Object[] docRef = new Object[]{Doc};
               SBUtils.freeAndNil(docRef);
               Doc = (TElXMLDOMDocument)docRef[0];
               Object[] codecRef = new Object[]{Codec};
               SBUtils.freeAndNil(codecRef);
               Codec = (TElXMLCodec)codecRef[0];
               Object[] mapRef = new Object[]{PrefixMap};
               SBUtils.freeAndNil(mapRef);
               PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
            }

            ((TElStream)MS).setPosition(0L);
            result = this.customRequest(URL, "REPORT", MS, false);
         } finally {
            Object[] msRef = new Object[]{MS};
            SBUtils.freeAndNil(msRef);
            MS = (TElMemoryStream)msRef[0];
         }

         return result;
      } else {
         // Thrown when the two lists have different counts, for example two properties with one
         // match string.
         throw new EElWebDAVClientError("Invalid method parameters");
      }
   }

   /**
    * Sends an ACL request whose DAV acl root is filled by NewAcl itself; no Depth or If header is
    * added, only the earlier clear.
    */
   public final int acl(String URL, TElWebDAVACL NewAcl) {
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMElement Base = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      MS = new TElMemoryStream();

      try {
         PrefixMap = new TElWebDAVNamespacePrefixMap(true);
         Doc = new TElXMLDOMDocument();
         Codec = new TElXMLUTF8Codec();
         Codec.setWriteBOM(false);

         try {
            String[] rootName = new String[]{""};
            system.fpc_initialize_array_unicodestring(rootName, 0);
            system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
            system.fpc_unicodestr_concat(rootName, rootName[0], "acl");
            Base = Doc.createElementNS("DAV:", rootName[0]);
            Doc.appendChild(Base);
            // The ACL object writes its entries under the root element it is given; NewAcl is used
            // without a null check.
            NewAcl.saveToXML(Base);
            Doc.saveToStream(MS, (short)0, Codec);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
            Object[] codecRef = new Object[]{Codec};
            SBUtils.freeAndNil(codecRef);
            Codec = (TElXMLCodec)codecRef[0];
            Object[] mapRef = new Object[]{PrefixMap};
            SBUtils.freeAndNil(mapRef);
            PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
         }

         ((TElStream)MS).setPosition(0L);
         result = this.customRequest(URL, "ACL", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends a PROPPATCH whose propertyupdate body holds a set block, when SetProperties has items,
    * followed by a remove block, when RemoveProperties has items. Either list may be null. With
    * both null or empty, the body is just the empty root.
    */
   public final int propPatch(String URL, TElWebDAVPropertyInfoList SetProperties, TElWebDAVPropertyInfoList RemoveProperties, String IfHeader) {
      int i = 0;
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMNode Top = null;
      TElXMLDOMNode Base = null;
      TElXMLDOMElement SubElem = null;
      TElWebDAVNamespacePrefixMap PrefixMap = null;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      // An If header is added only for a non-empty IfHeader; null and "" send none.
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      MS = new TElMemoryStream();

      try {
         // This map is constructed with false, unlike the true used by the other request builders.
         PrefixMap = new TElWebDAVNamespacePrefixMap(false);
         Doc = new TElXMLDOMDocument();
         Codec = new TElXMLUTF8Codec();
         Codec.setWriteBOM(false);

         try {
            // Namespaces from both lists are added before the root is named, so each list's
            // prefixes are already known when the elements are created.
            if (SetProperties != null) {
               for(i = 0; i <= SetProperties.getCount() - 1; ++i) {
                  PrefixMap.addNS(SetProperties.getItem(i).getNS());
               }
            }

            if (RemoveProperties != null) {
               for(i = 0; i <= RemoveProperties.getCount() - 1; ++i) {
                  PrefixMap.addNS(RemoveProperties.getItem(i).getNS());
               }
            }

            String[] rootName = new String[]{""};
            system.fpc_initialize_array_unicodestring(rootName, 0);
            system.fpc_unicodestr_concat(rootName, PrefixMap.getPrefix("DAV:"), ":");
            system.fpc_unicodestr_concat(rootName, rootName[0], "propertyupdate");
            Base = Doc.createElementNS("DAV:", rootName[0]);
            Doc.appendChild(Base);
            // Top remembers the root because Base is moved down to the set/prop pair; restoring it
            // below makes remove a sibling of set rather than a child of its prop.
            Top = Base;
            if (SetProperties != null && SetProperties.getCount() > 0) {
               // set and prop reuse the root's namespace URI with unprefixed local names.
               SubElem = Doc.createElementNS(Base.getNamespaceURI(), "set");
               Base = Base.appendChild(SubElem);
               SubElem = Doc.createElementNS(Base.getNamespaceURI(), "prop");
               Base = Base.appendChild(SubElem);

               for(i = 0; i <= SetProperties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(SetProperties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], SetProperties.getItem(i).getName());
                  SubElem = Doc.createElementNS(SetProperties.getItem(i).getNS(), name[0]);
                  // The property value is inserted through setInnerXML rather than as text
                  // content, so it is handled as markup.
                  SubElem.setInnerXML(SetProperties.getItem(i).getValue());
                  Base.appendChild(SubElem);
               }
            }

            // Base is reset to the root whether or not a set block was written.
            Base = Top;
            if (RemoveProperties != null && RemoveProperties.getCount() > 0) {
               SubElem = Doc.createElementNS(Base.getNamespaceURI(), "remove");
               Base = Base.appendChild(SubElem);
               SubElem = Doc.createElementNS(Base.getNamespaceURI(), "prop");
               Base = Base.appendChild(SubElem);

               for(i = 0; i <= RemoveProperties.getCount() - 1; ++i) {
                  String[] name = new String[1];
                  system.fpc_initialize_array_unicodestring(name, 0);
                  system.fpc_unicodestr_concat(name, PrefixMap.getPrefix(RemoveProperties.getItem(i).getNS()), ":");
                  system.fpc_unicodestr_concat(name, name[0], RemoveProperties.getItem(i).getName());
                  SubElem = Doc.createElementNS(RemoveProperties.getItem(i).getNS(), name[0]);
                  Base.appendChild(SubElem);
               }
            }

            // Serialised once after both blocks, so set always precedes remove in the body.
            Doc.saveToStream(MS, (short)0, Codec);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
            Object[] codecRef = new Object[]{Codec};
            SBUtils.freeAndNil(codecRef);
            Codec = (TElXMLCodec)codecRef[0];
            Object[] mapRef = new Object[]{PrefixMap};
            SBUtils.freeAndNil(mapRef);
            PrefixMap = (TElWebDAVNamespacePrefixMap)mapRef[0];
         }

         ((TElStream)MS).setPosition(0L);
         result = this.customRequest(URL, "PROPPATCH", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends MKCOL with no body, adding an If header only when IfHeader is non-empty.
    */
   public final int mkCol(String URL, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      // This customRequest overload takes no stream, so no content is sent.
      result = this.customRequest(URL, "MKCOL");
      return result;
   }

   /**
    * Sends an extended MKCOL whose body creates a CardDAV address book: a resourcetype of
    * collection plus addressbook, a displayname, and an addressbook-description tagged with Lang.
    * No prefix map is used; the D and C prefixes are written directly into the names.
    */
   public final int mkColEx(String URL, String DisplayName, String Description, String Lang, String IfHeader) {
      int result = 0;
      TElXMLDOMDocument Doc = null;
      TElXMLDOMElement Root = null;
      TElXMLDOMElement SetEl = null;
      TElXMLDOMElement PropEl = null;
      TElXMLDOMElement Sub = null;
      TElMemoryStream MS = null;
      MS = new TElMemoryStream();

      try {
         Doc = new TElXMLDOMDocument();

         try {
            // Element names carry the literal prefixes D and C together with their namespace URIs,
            // so the serialised output relies on those fixed prefixes.
            Root = Doc.createElementNS("DAV:", "D:mkcol");
            Doc.appendChild(Root);
            SetEl = Doc.createElementNS("DAV:", "D:set");
            Root.appendChild(SetEl);
            PropEl = Doc.createElementNS("DAV:", "D:prop");
            SetEl.appendChild(PropEl);
            Sub = Doc.createElementNS("DAV:", "D:resourcetype");
            Sub.appendChild(Doc.createElementNS("DAV:", "D:collection"));
            // The addressbook marker sits next to collection inside resourcetype, which makes the
            // new collection an address book rather than a plain folder.
            Sub.appendChild(Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "C:addressbook"));
            PropEl.appendChild(Sub);
            Sub = Doc.createElementNS("DAV:", "D:displayname");
            Sub.setTextContent(DisplayName);
            PropEl.appendChild(Sub);
            Sub = Doc.createElementNS("urn:ietf:params:xml:ns:carddav", "C:addressbook-description");
            // The xml:lang attribute is set in the XML namespace; Lang is passed as given.
            Sub.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", Lang);
            Sub.setTextContent(Description);
            PropEl.appendChild(Sub);
            // Saved with the encoding name "utf-8" and rewound inside the inner try, so the stream
            // is ready before the document is freed.
            Doc.saveToStream(MS, (short)0, "utf-8");
            ((TElStream)MS).setPosition(0L);
         } finally {
            Object[] docRef = new Object[]{Doc};
            SBUtils.freeAndNil(docRef);
            Doc = (TElXMLDOMDocument)docRef[0];
         }

         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
         // Unlike the other builders, the header list is cleared only after the body is built; it
         // still happens before the request is sent.
         if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
            String[] header = new String[]{""};
            system.fpc_initialize_array_unicodestring(header, 0);
            system.fpc_unicodestr_concat(header, "If: ", IfHeader);
            ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
         }

         // No Depth header is sent with this MKCOL.
         result = this.customRequest(URL, "MKCOL", MS, false);
      } finally {
         Object[] msRef = new Object[]{MS};
         SBUtils.freeAndNil(msRef);
         MS = (TElMemoryStream)msRef[0];
      }

      return result;
   }

   /**
    * Sends COPY to SrcURL with Destination and Depth headers, plus optional Overwrite and If
    * headers. DestURL is written into the header exactly as given.
    */
   public final int copy(String SrcURL, String DestURL, TSBWebDAVDepth Depth, boolean Overwrite, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      String[] destinationHeader = new String[]{""};
      system.fpc_initialize_array_unicodestring(destinationHeader, 0);
      // The Destination header is always sent; a null or empty DestURL is not checked here.
      system.fpc_unicodestr_concat(destinationHeader, "Destination: ", DestURL);
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(destinationHeader[0]);
      String[] depthHeader = new String[]{""};
      system.fpc_initialize_array_unicodestring(depthHeader, 0);
      system.fpc_unicodestr_concat(depthHeader, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(depthHeader[0]);
      // Only a false Overwrite sends a header; true sends nothing and leaves the server's default,
      // which in WebDAV permits overwriting.
      if (!Overwrite) {
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add("Overwrite: F");
      }

      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] ifHeader = new String[]{""};
         system.fpc_initialize_array_unicodestring(ifHeader, 0);
         system.fpc_unicodestr_concat(ifHeader, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(ifHeader[0]);
      }

      // The request goes to the source URL; the target appears only in the Destination header.
      result = this.customRequest(SrcURL, "COPY");
      return result;
   }

   /**
    * Sends MOVE with the same headers COPY uses: Destination and Depth always, "Overwrite: F" only
    * when Overwrite is false, and If only when IfHeader is non-empty.
    */
   public final int move(String SrcURL, String DestURL, TSBWebDAVDepth Depth, boolean Overwrite, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      String[] destinationHeader = new String[]{""};
      system.fpc_initialize_array_unicodestring(destinationHeader, 0);
      system.fpc_unicodestr_concat(destinationHeader, "Destination: ", DestURL);
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(destinationHeader[0]);
      String[] depthHeader = new String[]{""};
      system.fpc_initialize_array_unicodestring(depthHeader, 0);
      system.fpc_unicodestr_concat(depthHeader, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(depthHeader[0]);
      // As in copy, a true Overwrite adds no header.
      if (!Overwrite) {
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add("Overwrite: F");
      }

      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] ifHeader = new String[]{""};
         system.fpc_initialize_array_unicodestring(ifHeader, 0);
         system.fpc_unicodestr_concat(ifHeader, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(ifHeader[0]);
      }

      // Addressed to SrcURL; the new location travels in the Destination header.
      result = this.customRequest(SrcURL, "MOVE");
      return result;
   }

   /**
    * Sends LOCK with Depth and Timeout headers. An empty IfHeader sends a lockinfo body that asks
    * for a new write lock with the chosen scope and owner. A non-empty IfHeader sends no body and
    * only adds the If header, the form WebDAV uses to refresh an existing lock. A Depth with
    * ordinal 1 or any other value outside 0 and 2 throws before any header is touched.
    */
   public final int lock(String URL, String IfHeader, String Owner, TSBWebDAVLockScope Scope, TSBWebDAVDepth Depth, int Timeout) {
      int i = 0;
      byte[] Arr = new byte[0];
      int result = 0;
      TElMemoryStream MS = null;
      TElXMLDOMDocument Doc = null;
      TElXMLCodec Codec = null;
      TElXMLDOMNode Node = null;
      TElXMLDOMElement SubElem = null;
      TElXMLDOMNodeList NodeList = null;
      // Arr starts as an empty array so the finally block below can release it even if
      // bytesOfString is never reached.
      byte[][] arrRef = new byte[][]{Arr};
      system.fpc_initialize_array_dynarr(arrRef, 0);
      arrRef[0] = Arr;
      SBUtils.setLength(arrRef, 0);
      Arr = arrRef[0];
      // only depth 0 and infinity are valid for LOCK
      switch(Depth.fpcOrdinal()) {
         case 0:
         case 2:
            ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
            {
               String[] depthHeader = new String[]{""};
               system.fpc_initialize_array_unicodestring(depthHeader, 0);
               system.fpc_unicodestr_concat(depthHeader, "Depth: ", SBWebDAVCommon.depthToStr(Depth));
               ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(depthHeader[0]);
            }

            {
               String[] timeoutHeader = new String[1];
               system.fpc_initialize_array_unicodestring(timeoutHeader, 0);
               // The Timeout value is the text TElWebDAVLock.timeoutToString produces for Timeout.
               system.fpc_unicodestr_concat(timeoutHeader, "Timeout: ", TElWebDAVLock.timeoutToString(TElWebDAVLock.class, Timeout));
               ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(timeoutHeader[0]);
            }

            // Null and empty IfHeader both count as no header and take the new-lock path.
            if ((IfHeader == null ? 0 : IfHeader.length()) <= 0) {
               MS = new TElMemoryStream();

               try {
                  // The template has empty lockscope and owner elements that are filled in after
                  // parsing; the locktype is fixed to write.
                  Arr = SBUtils.bytesOfString("<?xml version=\"1.0\" encoding=\"utf-8\" ?><A:lockinfo xmlns:A='DAV:'><A:lockscope></A:lockscope><A:locktype><A:write/></A:locktype><A:owner></A:owner></A:lockinfo>");
                  MS.write(Arr, 0, Arr.length);
                  ((TElStream)MS).setPosition(0L);
                  Doc = new TElXMLDOMDocument();
                  Codec = new TElXMLUTF8Codec();
                  Codec.setWriteBOM(false);

                  try {
                     Doc.loadFromStream(MS);
                     // The first child of the document is the lockinfo root, and its children are
                     // scanned by local name, so the A prefix in the template does not matter.
                     Node = Doc.getFirstChild();
                     NodeList = Node.getChildNodes();
                     if (NodeList != null) {
                        for(i = 0; i <= NodeList.getLength() - 1; ++i) {
                           Node = NodeList.getItem(i);
                           if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "lockscope") == 0) {
                              // Ordinal 0 adds exclusive and 1 adds shared; any other ordinal
                              // leaves lockscope empty.
                              switch(Scope.fpcOrdinal()) {
                                 case 0:
                                    SubElem = Doc.createElementNS(Node.getNamespaceURI(), "exclusive");
                                    Node.appendChild(SubElem);
                                    break;
                                 case 1:
                                    SubElem = Doc.createElementNS(Node.getNamespaceURI(), "shared");
                                    Node.appendChild(SubElem);
                              }
                           }

                           if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "owner") == 0) {
                              // A URL-like owner is wrapped in an href element; any other owner
                              // text becomes the owner element's inner XML directly.
                              if (!this.isURL(Owner)) {
                                 ((TElXMLDOMElement)Node).setInnerXML(Owner);
                              } else {
                                 SubElem = Doc.createElementNS(Node.getNamespaceURI(), "href");
                                 SubElem.setInnerXML(Owner);
                                 Node.appendChild(SubElem);
                              }
                           }
                        }
                     }

                     // The template bytes are still in the stream; truncating first makes the
                     // serialised document replace them.
                     MS.setLength(0L);
                     Doc.saveToStream(MS, (short)0, Codec);
                  } finally {
                     Object[] docRef = new Object[]{Doc};
                     SBUtils.freeAndNil(docRef);
                     Doc = (TElXMLDOMDocument)docRef[0];
                     Object[] codecRef = new Object[]{Codec};
                     SBUtils.freeAndNil(codecRef);
                     Codec = (TElXMLCodec)codecRef[0];
                  }

                  ((TElStream)MS).setPosition(0L);
                  result = this.customRequest(URL, "LOCK", MS, false);
               } finally {
                  Object[] msRef = new Object[]{MS};
                  SBUtils.freeAndNil(msRef);
                  MS = (TElMemoryStream)msRef[0];
                  byte[][] releaseRef = new byte[][]{Arr};
                  system.fpc_initialize_array_dynarr(releaseRef, 0);
                  releaseRef[0] = Arr;
                  SBUtils.releaseArray(releaseRef);
                  Arr = releaseRef[0];
               }
            } else {
               {
                  // The refresh path sends only headers: Depth, Timeout and this If header.
                  String[] ifHeader = new String[]{""};
                  system.fpc_initialize_array_unicodestring(ifHeader, 0);
                  system.fpc_unicodestr_concat(ifHeader, "If: ", IfHeader);
                  ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(ifHeader[0]);
               }

               // Overload without a body, since a refresh needs no lockinfo.
               result = this.customRequest(URL, "LOCK");
            }
            break;
         // Ordinal 1 is rejected together with any value not handled above.
         case 1:
         default:
            throw new EElWebDAVClientError("Invalid depth parameter");
      }

      return result;
   }

   /**
    * Sends UNLOCK with a Lock-Token header. Token is appended verbatim, so any bracket form the
    * server expects must already be part of it.
    */
   public final int unlock(String URL, String Token) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         // A null or empty Token is not checked; the header is built from whatever is passed.
         system.fpc_unicodestr_concat(header, "Lock-Token: ", Token);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      result = this.customRequest(URL, "UNLOCK");
      return result;
   }

   /**
    * Clears the custom headers, adds If when IfHeader is non-empty, and hands the request to the
    * inherited delete.
    */
   public final int delete(String URL, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      // Calls the superclass method explicitly, so this method is not re-entered.
      result = super.delete(URL);
      return result;
   }

   /**
    * Same header handling as delete, then delegates to the inherited string put; the four put
    * overloads differ only in how Content is passed on.
    */
   public final int put(String URL, String Content, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      // The inherited put sends Content; this class adds only the If header.
      result = super.put(URL, Content);
      return result;
   }

   /**
    * Byte-array variant; the If header is optional as in the other overloads.
    */
   public final int put(String URL, byte[] Content, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      result = super.put(URL, Content);
      return result;
   }

   /**
    * Passes StartIndex and Count through to the inherited put without checking them here.
    */
   public final int put(String URL, byte[] Content, int StartIndex, int Count, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      result = super.put(URL, Content, StartIndex, Count);
      return result;
   }

   /**
    * Stream variant; CloseStream is passed unchanged to the inherited put.
    */
   public final int put(String URL, TElStream Content, boolean CloseStream, String IfHeader) {
      int result = 0;
      ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().clear();
      if ((IfHeader == null ? 0 : IfHeader.length()) > 0) {
         String[] header = new String[]{""};
         system.fpc_initialize_array_unicodestring(header, 0);
         system.fpc_unicodestr_concat(header, "If: ", IfHeader);
         ((TElHTTPParams)super.FRequestParameters).getCustomHeaders().add(header[0]);
      }

      // Whatever the inherited put returns is returned unchanged.
      result = super.put(URL, Content, CloseStream);
      return result;
   }

   /**
    * Unlike the public constructor, this one does not set the application/xml content type; it
    * only passes WSMode to the superclass.
    */
   protected TElHTTPSWebDAVClient(boolean WSMode) {
      super(WSMode);
   }
}
