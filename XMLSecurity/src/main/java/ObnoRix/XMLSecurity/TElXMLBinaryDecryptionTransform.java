/*
 * Decrypts the EncryptedData elements found under a node or node list and returns their
 * concatenated plaintext as binary output; byte input is rejected. Each transformData call clears
 * earlier output, collects EncryptedData elements, and feeds each element node to decryptBinary.
 * decryptBinary uses the inherited FKeyData and, if a key-data handler is set, asks it for new
 * keys until decryption succeeds or the handler declines. The class only answers to the binary
 * decryption algorithm URI, and instances are built through create or cloned with clone_2.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;
import ObnoRix.XML.TElXMLNodeSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLBinaryDecryptionTransform extends TElXMLCustomDecryptionTransform
{
    /**
     * Returns the plaintext of one EncryptedData element or throws EElXMLTransformError. A fresh
     * decryptor is loaded from the element and freed in the finally block, so it is released even
     * when decryption fails and the error is thrown.
     */
    protected final byte [] decryptBinary(TElXMLDOMElement encryptedData)
    {
        byte[] result = new byte[0];
        TElXMLDecryptor decryptor = null;
        TElXMLKeyInfoData newKeyData = null;
        int status = 0;
        TELXMLDecryptKeyDataEventParams eventParams = null;
        result = new byte[0];
        newKeyData = null;
        decryptor = new TElXMLDecryptor(null);
        try {
            decryptor.load(encryptedData);
            // With no preset key, status starts as xdrNoKey, so a handler, if set, is asked for a
            // key before any decryption is tried.
            if (FKeyData == null)
            {
                status = SBXMLEnc.xdrNoKey;
            }
            else
            {
                // The same key object goes either to the data key or to the key-encryption key,
                // depending on what the loaded element reports through getEncryptKey.
                if (!decryptor.getEncryptKey())
                {
                    decryptor.setKeyData(FKeyData);
                }
                else
                {
                    decryptor.setKeyEncryptionKeyData(FKeyData);
                }
                status = decryptor.decrypt(((TElXMLDOMNode)(encryptedData)).getOwnerDocument());
            }
            // The handler is used only when its method code is set; otherwise the first status
            // decides success or failure.
            if (((TSBXMLDecryptKeyDataEvent)super.FOnKeyData).method.code !=  null)
            {
                // Ask the key handler for another key until decryption succeeds or the handler gives up
                while ((status != SBXMLEnc.xdrOk) && (status != SBXMLEnc.xdrBinaryData))
                {
                    eventParams = new TELXMLDecryptKeyDataEventParams();
                    // outcome 0 means the handler supplied an answer and decryption is retried,
                    // while 3 means it declined and the loop stops with the last failing status.
                    int outcome;
                    try {
                        eventParams.KeyData = null;
                        eventParams.Result = false;
                        ((TSBXMLDecryptKeyDataEvent)FOnKeyData).invoke(this, encryptedData, decryptor, status, eventParams);
                        if (eventParams.Result)
                        {
                            newKeyData = eventParams.KeyData;
                            outcome = 0;
                        }
                        else
                        {
                            outcome = 3;
                        }
                    }
                    finally
                    {
                        // The params object is freed on every pass, including when the handler
                        // throws, so each retry needs a new one.
                        Object[] os = new Object[] { eventParams };
                        SBUtils.freeAndNil(os);
                        eventParams = (TELXMLDecryptKeyDataEventParams) os[0];
                    }
                    if (outcome != 0)
                    {
                        break;
                    }
                    // If the handler returns true but gives no key, decryption is retried with the
                    // key that is already set.
                    if (newKeyData !=  null)
                    {
                        if (!decryptor.getEncryptKey())
                        {
                            decryptor.setKeyData(newKeyData);
                        }
                        else
                        {
                            decryptor.setKeyEncryptionKeyData(newKeyData);
                        }
                    }
                    status = decryptor.decrypt(((TElXMLDOMNode)(encryptedData)).getOwnerDocument());
                }
            }
            // Both xdrOk and xdrBinaryData count as success. Any other status is reported in hex
            // in the exception message.
            if ((status == SBXMLEnc.xdrOk) || (status == SBXMLEnc.xdrBinaryData))
            {
                result = decryptor.getDecryptedData();
            }
            else
            {
                throw new EElXMLTransformError(725516, "Binary decryption transform failed. Error code: 0x%x", status);
            }
        }
        finally
        {
            Object[] os = new Object[] { decryptor };
            SBUtils.freeAndNil(os);
            decryptor = (TElXMLDecryptor) os[0];
        }
        return result;
    }

    /**
     * Returns the binary decryption algorithm URI for this class.
     */
    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class clz__)
    {
        String result = "";
        result = "http://www.w3.org/2002/07/decrypt#Binary";
        return result;
    }

    /**
     * Resolves the URI through the base class method rather than returning the constant directly.
     */
    public static String getDefaultTransformAlgorithmURI(Class clz__)
    {
        String result = "";
        result = TElXMLCustomDecryptionTransform.getDefaultTransformAlgorithmURI(clz__);
        return result;
    }

    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class clz__, String transformAlgorithmURI)
    {
        boolean result = false;
        // An exact, case-sensitive comparison: a compare result of 0 means equal, and only that
        // single URI is supported.
        if (system.fpc_unicodestr_compare_equal(transformAlgorithmURI, "http://www.w3.org/2002/07/decrypt#Binary") == 0)
        {
            result = true;
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Defers to the base class check, passing this class along.
     */
    public static boolean isTransformAlgorithmSupported(Class clz__, String transformAlgorithmURI)
    {
        boolean result = false;
        result = TElXMLCustomDecryptionTransform.isTransformAlgorithmSupported(clz__, transformAlgorithmURI);
        return result;
    }

    @Override
    public short transformData(byte [] value)
    {
        short result = 0;
        clearData();
        result = SBXMLTransform.tdtBinary;
        throw new EElXMLTransformError(725514, "Cann\'t apply {0} transform to binary data. ({1})", "Binary Decryption", "");
    }

    @Override
    public short transformData(TElXMLDOMNode ANode, TElXMLDOMNode AnParentNode)
    {
        short result = 0;
        TElXMLNodeSet nodeSet = null;
        int i = 0;
        clearData();
        result = SBXMLTransform.tdtBinary;
        // A null node leaves FTransformedData empty and still reports binary output.
        if (ANode !=  null)
        {
            nodeSet = getEncryptedDataElements(ANode);
            try {
                for (i = 0; i <= (nodeSet.getCount()) - 1; i++)
                {
                    // Only element nodes, type 1, are decrypted. For example, two matches with 3
                    // and 5 bytes of plaintext yield 8 bytes, joined in node-set order.
                    if (nodeSet.getNode(i).getNodeType() == ((short)(1)))
                    {
                        FTransformedData = SBUtils.sbConcatArrays(FTransformedData, decryptBinary((TElXMLDOMElement)(nodeSet.getNode(i))));
                    }
                }
            }
            finally
            {
                // The node set is freed even if a decryption throws. Output from elements already
                // decrypted stays in FTransformedData.
                Object[] os = new Object[] { nodeSet };
                SBUtils.freeAndNil(os);
                nodeSet = (TElXMLNodeSet) os[0];
            }
        }
        return result;
    }

    @Override
    public short transformData(TElXMLDOMNodeList ANodeList, TElXMLDOMNode[] AParentList)
    {
        short result = 0;
        TElXMLNodeSet nodeSet = null;
        int i = 0;
        int j = 0;
        clearData();
        result = SBXMLTransform.tdtBinary;
        if (ANodeList !=  null)
        {
            // Plaintext from every list item is appended to a single buffer, item by item and then
            // element by element. AParentList is not used.
            for (i = 0; i <= (ANodeList.getLength()) - 1; i++)
            {
                nodeSet = getEncryptedDataElements(ANodeList.getItem(i));
                try {
                    for (j = 0; j <= (nodeSet.getCount()) - 1; j++)
                    {
                        if (nodeSet.getNode(j).getNodeType() == ((short)(1)))
                        {
                            FTransformedData = SBUtils.sbConcatArrays(FTransformedData, decryptBinary((TElXMLDOMElement)(nodeSet.getNode(j))));
                        }
                    }
                }
                finally
                {
                    // Each item's node set is freed before the next item is searched.
                    Object[] os = new Object[] { nodeSet };
                    SBUtils.freeAndNil(os);
                    nodeSet = (TElXMLNodeSet) os[0];
                }
            }
        }
        return result;
    }

    @Override
    protected TElXMLTransform clone_2()
    {
        TElXMLTransform result = null;
        int i = 0;
        result = new TElXMLBinaryDecryptionTransform();
        result.setTransformAlgorithmURI(FTransformAlgorithmURI);
        ((TElXMLCustomDecryptionTransform)(result)).FKeyData = FKeyData;
        ((FpcBaseProcVarType) FOnKeyData).fpcDeepCopy(((TElXMLCustomDecryptionTransform)(result)).FOnKeyData);
        // Each exception entry is cloned and added to the clone, so the two transforms do not
        // share their entries.
        for (i = 0; i <= FExcepts.getCount() - 1; i++)
        {
            ((TElXMLCustomDecryptionTransform)(result)).add(((TElXMLCustomDecryptionTransform)(this)).getExcept(i).clone_2());
        }
        return result;
    }

    /**
     * Builds a procedure variable bound to clz__ and create__fpcvirtualclassmethod__, copies it
     * into v, and invokes it with no arguments, so the instance comes from the method that the
     * given class resolves under that name.
     */
    public static TElXMLBinaryDecryptionTransform create(Class clz__)
    {
        CreateProcVar v = new CreateProcVar();
        TElXMLBinaryDecryptionTransform result = null;
        new CreateProcVar(clz__, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(v);
        result = v.invoke();
        return result;
    }

    public static TElXMLBinaryDecryptionTransform create__fpcvirtualclassmethod__(Class clz__)
    {
        TElXMLBinaryDecryptionTransform result = null;
        result = new TElXMLBinaryDecryptionTransform();
        return result;
    }

    private final static class CreateProcVar extends FpcBaseProcVarType
    {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateProcVar()
        {
        }

        /**
         * Calls the bound function with an empty argument array and casts the returned object to
         * this transform type.
         */
        public final TElXMLBinaryDecryptionTransform invoke()
        {
            TElXMLBinaryDecryptionTransform result = null;
            Object tmp[] = new Object[0];
            result = (TElXMLBinaryDecryptionTransform) invokeObjectFunc(tmp);
            return result;
        }

    }

}
