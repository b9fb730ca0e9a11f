/*
 * Implements the Base64 XML transform in two modes chosen by FOldMode. By default the byte
 * overload decodes Base64 input, and the node overloads first gather text from text, CDATA and
 * element nodes. In old mode the byte overload encodes its input to Base64, and the node overloads
 * first turn the nodes into bytes through SBXMLTransform. Every node path ends in
 * transformData(byte[]), which leaves the output in FTransformedData and returns tdtBinary. Static
 * class methods report the algorithm URI, test whether an algorithm string is supported, and
 * create instances.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMCharacterData;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLBase64Transform extends TElXMLTransform
{
    /**
     * False by default, meaning input is decoded from Base64. When true, input is encoded to
     * Base64 instead, and node input is serialized rather than read as text.
     */
    protected boolean FOldMode;

    @Override
    protected TElXMLTransform clone_2()
    {
        // Copies the algorithm URI and the mode only. Transformed data held by this object is not
        // carried over to the clone.
        TElXMLTransform result = null;
        result = new TElXMLBase64Transform();
        result.FTransformAlgorithmURI = FTransformAlgorithmURI;
        ((TElXMLBase64Transform) result).FOldMode = FOldMode;
        return result;
    }

    public boolean getOldMode()
    {
        return FOldMode;
    }

    public void setOldMode(boolean value)
    {
        FOldMode = value;
    }

    @Override
    public short transformData(byte[] Data)
    {
        short result = 0;
        int OutSize = 0;
        // Old output is cleared first, and the result type is tdtBinary on every path that
        // returns.
        clearData();
        result = SBXMLTransform.tdtBinary;
        if( ((Data == null) ? 0 : Data.length) > 0 )
        {
            // The decoder is called twice. With a zero size it reports the needed length in
            // OutSize, and the buffer is sized to that length. The second call fills the buffer
            // and sets OutSize to the bytes actually written, and the buffer is finally trimmed to
            // that count.
            if( !FOldMode )
            {
                // first call only determines the output size
                OutSize = 0;
                byte[][] tmpVar3 = new byte[1][];
                tmpVar3[0] = FTransformedData;
                int[] tmpSize3 = new int[1];
                tmpSize3[0] = OutSize;
                SBEncoding.base64Decode(Data, tmpVar3, tmpSize3);
                FTransformedData = tmpVar3[0];
                OutSize = tmpSize3[0];
                byte[][] tmpVar4 = new byte[1][];
                tmpVar4[0] = FTransformedData;
                SBUtils.setLength(tmpVar4, OutSize);
                FTransformedData = tmpVar4[0];
                byte[][] tmpVar5 = new byte[1][];
                tmpVar5[0] = FTransformedData;
                int[] tmpSize5 = new int[1];
                tmpSize5[0] = OutSize;
                // Decoding succeeds only when base64Decode returns 0. Any other code raises error
                // 725511.
                boolean tmpVar1 = (SBEncoding.base64Decode(Data, tmpVar5, tmpSize5) == 0);
                FTransformedData = tmpVar5[0];
                OutSize = tmpSize5[0];
                if( !tmpVar1 )
                {
                    throw new EElXMLTransformError(725511, "Transform from Base64 failed.");
                }
                
                byte[][] tmpVar8 = new byte[1][];
                tmpVar8[0] = FTransformedData;
                SBUtils.setLength(tmpVar8, OutSize);
                FTransformedData = tmpVar8[0];
            }
            else
            {
                // first call only determines the output size
                OutSize = 0;
                byte[][] tmpVar10 = new byte[1][];
                tmpVar10[0] = FTransformedData;
                int[] tmpSize10 = new int[1];
                tmpSize10[0] = OutSize;
                // Follows the same size-then-fill sequence as decoding, with the fourth argument
                // false. Here success is the boolean returned by the second call.
                SBEncoding.base64Encode(Data, tmpVar10, tmpSize10, false);
                FTransformedData = tmpVar10[0];
                OutSize = tmpSize10[0];
                byte[][] tmpVar11 = new byte[1][];
                tmpVar11[0] = FTransformedData;
                SBUtils.setLength(tmpVar11, OutSize);
                FTransformedData = tmpVar11[0];
                byte[][] tmpVar12 = new byte[1][];
                tmpVar12[0] = FTransformedData;
                int[] tmpSize12 = new int[1];
                tmpSize12[0] = OutSize;
                boolean tmpVar6 = SBEncoding.base64Encode(Data, tmpVar12, tmpSize12, false);
                FTransformedData = tmpVar12[0];
                OutSize = tmpSize12[0];
                if( !tmpVar6 )
                {
                    throw new EElXMLTransformError(725511, "Transform from Base64 failed.");
                }
                
                byte[][] tmpVar15 = new byte[1][];
                tmpVar15[0] = FTransformedData;
                SBUtils.setLength(tmpVar15, OutSize);
                FTransformedData = tmpVar15[0];
            }
            
        }
        else
        {
            byte[][] tmpVar16 = new byte[1][];
            tmpVar16[0] = FTransformedData;
            // Null or empty input yields empty output rather than an error.
            SBUtils.setLength(tmpVar16, 0);
            FTransformedData = tmpVar16[0];
        }
        
        return result;
    }

    @Override
    public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
    {
        short result = 0;
        if( !FOldMode )
        {
            // A non-element node contributes its character data only for the two node types
            // checked below. Any other kind goes through the null path and produces empty output.
            if( !(Node instanceof TElXMLDOMElement) )
            {
                // text (3) or CDATA section (4) node
                if( (Node.getNodeType() == 3) || 
                        (Node.getNodeType() == 4) )
                {
                    result = transformData(SBUtils.bytesOfString(((TElXMLDOMCharacterData) Node).getData()));
                }
                else
                {
                    result = transformData((byte[])null);
                }
            }
            else
            {
                // For an element, the text gathered by getTextFromXMLElement is what gets decoded.
                result = transformData(SBUtils.bytesOfString(SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement) Node)));
            }
            
        }
        else
        {
            // In old mode the node is turned into bytes by transformNodeToData, and the byte
            // overload then Base64-encodes those bytes.
            result = transformData(SBXMLTransform.transformNodeToData(Node, Reference, (short) 1));
        }
        
        return result;
    }

    @Override
    public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode Reference[])
    {
        // Text accumulates across all nodes, so an encoding split over several nodes is decoded as
        // one string. For example, a text node holding the first half and an element holding the
        // second half decode as a single value.
        String Text = "";
        short result = 0;
        int i = 0;
        if( !FOldMode )
        {
            Text = "";
            try 
            {
                // With an empty list, stop2 is -1, so the loop is skipped and the empty text
                // produces empty output.
                final int stop2 = Nodes.getLength() - (1);
                if( i <= stop2 )
                {
                    i--;
                    do
                    {
                        i++;
                        // Nodes of other types are skipped, and the remaining nodes keep their
                        // order.
                        if( !(Nodes.getItem(i) instanceof TElXMLDOMElement) )
                        {
                            // text (3) or CDATA section (4) node
                            if( (Nodes.getItem(i).getNodeType() == 3) || 
                                    (Nodes.getItem(i).getNodeType() == 4) )
                            {
                                String[] tmpStrVar2 = new String[1];
                                tmpStrVar2[0] = Text;
                                system.fpc_unicodestr_concat(tmpStrVar2, Text,
                                        ((TElXMLDOMCharacterData) Nodes.getItem(i)).getData());
                                Text = tmpStrVar2[0];
                            }
                            
                        }
                        else
                        {
                            String[] tmpStrVar3 = new String[1];
                            tmpStrVar3[0] = Text;
                            system.fpc_unicodestr_concat(tmpStrVar3, Text,
                                    SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement) Nodes.getItem(i)));
                            Text = tmpStrVar3[0];
                        }
                        
                    }
                    while( !(i==stop2) );
                }
                result = transformData(SBUtils.bytesOfString(Text));
            }
            finally
            {
                // Text is released even when decoding throws.
                String[] tmpStrVar1 = new String[1];
                tmpStrVar1[0] = Text;
                SBUtils.releaseString(tmpStrVar1);
                Text = tmpStrVar1[0];
            }
        }
        else
        {
            // In old mode the whole list is serialized by transformNodesToData with Reference
            // passed through, and the result is then Base64-encoded.
            result = transformData(SBXMLTransform.transformNodesToData(Nodes, Reference, (short) 1, ""));
        }
        
        return result;
    }

    public TElXMLBase64Transform()
    {
        // No transform properties are set, and the mode starts as decode.
        system.fpc_enumset_copy(EnumSet.noneOf(TSBXMLTransformProperty.class), FTransformProperties);
        FOldMode = false;
    }

    public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class c)
    {
        String result = "";
        result = "http://www.w3.org/2000/09/xmldsig#base64";
        return result;
    }

    public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class c,
            String Algorithm)
    {
        boolean result = false;
        // An algorithm is supported only when it compares equal to the same Base64 URI that
        // getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__ returns. Any comparison result
        // other than 0 means the string differs.
        if( system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#base64") != 0 )
        {
            result = false;
        }
        else
        {
            result = true;
        }
        
        return result;
    }

    public static TElXMLBase64Transform create__fpcvirtualclassmethod__(Class c)
    {
        TElXMLBase64Transform result = null;
        result = new TElXMLBase64Transform();
        return result;
    }

    // Dispatches to create__fpcvirtualclassmethod__ of the given class through reflection
    public static TElXMLBase64Transform create(Class c)
    {
        VirtualCreateInvoker invoker = new VirtualCreateInvoker();
        TElXMLBase64Transform result = null;
        Class[] argTypes = new Class[1];
        argTypes[0] = Class.class;
        new VirtualCreateInvoker(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(invoker);
        result = invoker.invoke();
        return result;
    }

    /**
     * Delegates to TElXMLTransform's static method with the same class argument.
     */
    public static String getDefaultTransformAlgorithmURI(Class c)
    {
        String result = "";
        result = TElXMLTransform.getDefaultTransformAlgorithmURI(c);
        return result;
    }

    public static boolean isTransformAlgorithmSupported(Class c, String Algorithm)
    {
        boolean result = false;
        result = TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm);
        return result;
    }

    private static final class VirtualCreateInvoker extends FpcBaseProcVarType
    {
        public VirtualCreateInvoker(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualCreateInvoker(TMethod meth)
        {
            super(meth);
        }

        public VirtualCreateInvoker()
        {
        }

        /**
         * Calls the bound static method with an empty argument array and casts the returned
         * object. A method that returns another type therefore fails with ClassCastException.
         */
        public final TElXMLBase64Transform invoke()
        {
            TElXMLBase64Transform result = null;
            Object[] args = new Object[0];
            result = (TElXMLBase64Transform) invokeObjectFunc(args);
            return result;
        }
    }
}
