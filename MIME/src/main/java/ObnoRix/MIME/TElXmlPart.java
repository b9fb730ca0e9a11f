/*
 * Represents a MIME body part whose content type is text and whose subtype is xml, and otherwise
 * defers to TElMessagePart. Both constructors set that type after the base constructor runs.
 * assemble and parse forward every argument to the base class and return its result. The
 * is-methods give constant answers that mark the part as text only. clone_2 builds a fresh part on
 * the same message and parent and copies parameters into it, while the static create overloads
 * build a procedure variable for the class passed in and invoke it, reaching the matching
 * create__fpcvirtualclassmethod__ factory that calls a constructor.
 */
package ObnoRix.MIME;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStream;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXmlPart extends TElMessagePart
{
    public TElXmlPart()
    {
        super();
        ((TElMessagePart) this).setContentType(SBMIME.cwsText, true);
        ((TElMessagePart) this).setContentSubtype(SBMIME.cwsXml, true);
    }

    public TElXmlPart(TElMessage AMessage, TElMessagePart AParent)
    {
        super(AMessage, AParent);
        ((TElMessagePart) this).setContentType(SBMIME.cwsText, true);
        ((TElMessagePart) this).setContentSubtype(SBMIME.cwsXml, true);
    }

    /**
     * Adds nothing to the base assembly; the returned int is the base class's result unchanged.
     */
    public int assemble(TElStream Destination, String Charset, TElHeaderEncoding HeaderEncoding,
        String BodyEncoding, String AttachEncoding, boolean bAssembleSource)
    {
        int result = 0;
        result =
            super.assemble(
                Destination, Charset, HeaderEncoding, BodyEncoding, AttachEncoding, bAssembleSource);
        return result;
    }

    public TElMessagePart clone_2()
    {
        TElMessagePart result = null;
        // The clone is attached to the same message and parent as this part and gets its text/xml
        // type from the constructor before copyParam runs.
        result = new TElXmlPart(super.fMessage, super.fParent);
        if (!((TElMessagePart) this).copyParam(result))
        {
            // When copyParam reports failure, the new part is passed to freeAndNil through a
            // one-slot holder, and the method returns whatever the holder contains afterwards.
            Object[] holder = new Object[1];
            holder[0] = result;
            SBUtils.freeAndNil(holder);
            result = (TElMessagePart) holder[0];
        }
        return result;
    }

    /**
     * Constant true, while isTextPlain and isTextHtml stay false, so the part counts as text
     * without matching either of those subtypes.
     */
    public boolean isText()
    {
        boolean result = false;
        result = true;
        return result;
    }

    public boolean isTextPlain()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isTextHtml()
    {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Constant false from here to isMultipart: the part never reports itself as a message, image,
     * audio, video or multipart part.
     */
    public boolean isMessage()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isImage()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isAudio()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isVideo()
    {
        boolean result = false;
        result = false;
        return result;
    }

    public boolean isMultipart()
    {
        boolean result = false;
        result = false;
        return result;
    }

    /**
     * Forwards all nine arguments unchanged and returns the base result, so parsing follows the
     * rules of TElMessagePart.
     */
    public int parse(
        TElMessageHeader Header,
        TElStream Source,
        String Boundary,
        String HeaderCharset,
        String BodyCharset,
        short AOptions,
        boolean IgnoreHeaderNativeCharset,
        boolean IgnoreBodyNativeCharset,
        boolean bActivatePartHandlers)
    {
        int result = 0;
        result =
            super.parse(
                Header,
                Source,
                Boundary,
                HeaderCharset,
                BodyCharset,
                AOptions,
                IgnoreHeaderNativeCharset,
                IgnoreBodyNativeCharset,
                bActivatePartHandlers);
        return result;
    }

    /**
     * Typed wrapper whose invoke takes no arguments and casts the object returned by
     * invokeObjectFunc to TElXmlPart.
     */
    private static final class CreateProcVar extends FpcBaseProcVarType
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
            super();
        }

        public final TElXmlPart invoke()
        {
            TElXmlPart result = null;
            Object[] args = new Object[0];
            result = (TElXmlPart) ((FpcBaseProcVarType) this).invokeObjectFunc(args);
            return result;
        }
    }

    public static TElXmlPart create(Class c)
    {
        CreateProcVar procVar = new CreateProcVar();
        TElXmlPart result = null;
        Class[] argTypes = new Class[1];
        // Describes the signature create__fpcvirtualclassmethod__(Class), which picks that
        // overload rather than the three-argument one.
        argTypes[0] = Class.class;
        ((CreateProcVar) new CreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
        // procVar, the copy filled by fpcDeepCopy, is the one invoked, not the temporary it was
        // copied from.
        result = ((CreateProcVar) procVar).invoke();
        return result;
    }

    /**
     * Does not use c; it always builds a plain TElXmlPart with no message or parent.
     */
    public static TElXmlPart create__fpcvirtualclassmethod__(Class c)
    {
        TElXmlPart result = null;
        result = new TElXmlPart();
        return result;
    }

    private static final class CreateWithArgsProcVar extends FpcBaseProcVarType
    {
        public CreateWithArgsProcVar(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public CreateWithArgsProcVar(TMethod meth)
        {
            super(meth);
        }

        public CreateWithArgsProcVar()
        {
            super();
        }

        public final TElXmlPart invoke(TElMessage AMessage, TElMessagePart AParent)
        {
            TElXmlPart result = null;
            Object[] args = new Object[2];
            args[0] = AMessage;
            args[1] = AParent;
            result = (TElXmlPart) ((FpcBaseProcVarType) this).invokeObjectFunc(args);
            return result;
        }
    }

    public static TElXmlPart create(Class c, TElMessage AMessage, TElMessagePart AParent)
    {
        CreateWithArgsProcVar procVar = new CreateWithArgsProcVar();
        TElXmlPart result = null;
        // Three entries mirror create__fpcvirtualclassmethod__(Class, TElMessage, TElMessagePart),
        // selecting that overload over the one-argument one.
        Class[] argTypes = new Class[3];
        argTypes[0] = Class.class;
        argTypes[1] = TElMessage.class;
        argTypes[2] = TElMessagePart.class;
        ((CreateWithArgsProcVar) new CreateWithArgsProcVar(c, "create__fpcvirtualclassmethod__", argTypes)).fpcDeepCopy(procVar);
        result = ((CreateWithArgsProcVar) procVar).invoke(AMessage, AParent);
        return result;
    }

    /**
     * As in the one-argument factory, c is not used; AMessage and AParent go straight to the
     * constructor.
     */
    public static TElXmlPart create__fpcvirtualclassmethod__(Class c, TElMessage AMessage, TElMessagePart AParent)
    {
        TElXmlPart result = null;
        result = new TElXmlPart(AMessage, AParent);
        return result;
    }
}
