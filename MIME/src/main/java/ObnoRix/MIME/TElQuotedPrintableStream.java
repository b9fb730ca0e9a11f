/*
 * Encodes and decodes quoted-printable data as a stream over the inner stream held by
 * TElMimeEncodingStream. writeEx turns each input byte into either itself or an '=' escape and
 * passes it to addToInnerStream, which tracks fCharInLineCount and writes eqCrLf before a write
 * would pass fSplitOnLen. read pulls single bytes through readFromInnerStream, undoes escapes and
 * soft breaks, and sets fErrorOccured on malformed input without stopping. The create class
 * methods reach create__fpcvirtualclassmethod__ on a given class through the ClassCreator
 * wrappers.
 */
package ObnoRix.MIME;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.AnsistringClass;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElQuotedPrintableStream extends TElMimeEncodingStream
{
	/**
	 * Three bytes filled by the static initializer; addToInnerStream writes all three before
	 * starting a new output line.
	 */
	static byte[] eqCrLf = new byte[3];
	
	/**
	 * Each ClassCreator wraps a create__fpcvirtualclassmethod__ call: invoke packs the arguments
	 * into an Object array, boxing ints as Integer, and casts the returned object.
	 */
	private static final class ClassCreator1 extends FpcBaseProcVarType
	{
		public ClassCreator1(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ClassCreator1(TMethod meth)
		{
			super(meth);
		}
		
		public ClassCreator1()
		{
			super();
		}
		
		public final TElQuotedPrintableStream invoke()
		{
			TElQuotedPrintableStream result = null;
			Object [] args;
			args = new Object[0];
			result= (TElQuotedPrintableStream)invokeObjectFunc(args);
			return result;
		}
	}
	
	private static final class ClassCreator2 extends FpcBaseProcVarType
	{
		public ClassCreator2(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		
		public ClassCreator2(TMethod meth)
		{
			super(meth);
		}
		
		public ClassCreator2()
		{
			super();
		}
		
		public final TElQuotedPrintableStream invoke(TElStream Stream, int StreamLen, int SplitOnLen)
		{
			TElQuotedPrintableStream result = null;
			Object [] args;
			args = new Object[3];
			args[0 ] =  Stream;
			args[1 ] =  new Integer(StreamLen);
			args[2 ] =  new Integer(SplitOnLen);
			
			result = (TElQuotedPrintableStream)invokeObjectFunc(args);
			return result;
		}
	}
	
	/**
	 * Writes eqCrLf and resets fCharInLineCount when the line would pass fSplitOnLen, so an escape
	 * is never split across lines. With fSplitOnLen 76, a three-byte escape at count 75 gives 78,
	 * so the break goes first and the count ends at 3.
	 */
	protected final void addToInnerStream(/*const */ byte[] Buf, int Count) {
		byte[] data = new byte[0];
		data = Buf;
		if ((fCharInLineCount+Count)>fSplitOnLen) {
			super.fStream.write(eqCrLf, 0, 3);
			fCharInLineCount = 0;
		}
		super.fStream.write(data, 0, (Count));
		data = new byte[0];
		fCharInLineCount += Count;
    }

    
	/**
	 * Takes this class's value from slot 1 of SBMIMEEnc.cSplitOutLenDefByEnc; the plain
	 * getSplitOutLenDefault forwards to TElMimeEncodingStream with the class argument.
	 */
	protected static int getSplitOutLenDefault__fpcvirtualclassmethod__(Class c)
	{
		int result = 0;
		
		result = SBMIMEEnc.cSplitOutLenDefByEnc[1];
		return result;
	}
	
	protected static int getSplitOutLenDefault(Class c)
	{
		int result = 0;
		
		result = TElMimeEncodingStream.getSplitOutLenDefault(c);
		return result;
	}
	
	
	public static /* override */ String getEncodingName__fpcvirtualclassmethod__(Class c)
	
	{
		String result = "";
		
		result = "quoted-printable";
		return result;
	}
	
	public static String getEncodingName(Class c)
	{
		String result = "";
		
		result = TElMimeEncodingStream.getEncodingName(c);
		return result;
	}
	
	
	/**
	 * Decodes until Count bytes are stored at Buffer[Offset..] or the inner stream returns
	 * nothing, and returns the number stored. Errors only set fErrorOccured; the offending byte is
	 * still stored.
	 */
	public int read(byte[] Buffer, int Offset, int Count)
	
	{
		int result = 0;
		byte[] chTmp = new byte[0];
		int i = 0;
		boolean bAfterEqual = false;
		char c;
		int BytesRead = 0;
		byte[] oneByte = new byte[1];
		
		try
		{
			c = (char)0;
			result = 0;
			bAfterEqual = false;
			chTmp  = (byte[])system.fpc_setlength_dynarr_generic(chTmp, new byte[2], false, true);
			while (Count>result) {
				oneByte[0] = (byte)c;
				BytesRead = readFromInnerStream(/* as variable parameter */  oneByte);
				c = (char)(oneByte[0] & 0xff);
				if (BytesRead==0) {
					return result;
				}

            
				switch (c) {
					case 9: 
					case 32: 
						// Spaces and tabs are dropped while bAfterEqual is set, which happens when
						// whitespace follows '=' and is cleared only by a following CR LF.
						if (!(bAfterEqual)) {
							Buffer[Offset+result] = (byte)c;
							result++;
						}
						continue;
					
					case 10: 
					case 13: 
						Buffer[Offset+result] = (byte)c;
						result++;
						continue;
					
					case 61: 
						// '=' starts either an escaped byte or a soft line break
						if (bAfterEqual) {
							fErrorOccured = true;
						}
						// i is incremented before each character is stored
						i = -1;
						while (true) {
							i++;
							oneByte[0] = (byte)c;
							BytesRead = readFromInnerStream(/* as variable parameter */  oneByte);
							c = (char)(oneByte[0] & 0xff);
							if (BytesRead==0) {
								fErrorOccured = true;
								return result;
							}
							// Whitespace after '=' is skipped and i restarts, so the next byte
							// goes to chTmp[0].
							if ((c==9)|(c==32)) {
								bAfterEqual = true;
								i = -1;
								continue;
							}
							else if (c==13) {
								oneByte[0] = (byte)c;
								BytesRead = readFromInnerStream(/* as variable parameter */  oneByte);
								c = (char)(oneByte[0] & 0xff);
								// '=' CR LF is a soft break: nothing is stored, because c is 10 at
								// the check below.
								if ((BytesRead!=0)&(c==10)) {
									bAfterEqual = false;
								}
								else {
									fErrorOccured = true;
									if (i<1) {
										continue;
									}
								}
							}
							else {
								// Only hex digits are allowed after '='
								if (!(((c>=48)&(c<=57))|((c>=65)&(c<=70)))) {
									fErrorOccured = true;
								}
								// The first digit is kept and the loop reads the second; with both
								// in chTmp, strToAnsiChar converts them to the stored byte.
								// Lowercase digits set fErrorOccured but are still decoded.
								chTmp[i] = (byte)c;
								if (i<1) {
									continue;
								}
							}
							if ((c!=32)&(c!=9)&(c!=10)) {
								c = (char)(SBMIMEEnc.strToAnsiChar(chTmp) & 0xff);
								Buffer[Offset+result] = (byte)c;
								result++;
							}
							break;
						}
						continue;
					
				}
            
				// Bytes outside tab, space, 33 to 60 and 62 to 126 flag an error but are copied
				// unchanged.
				if (!((c==9)|(c==32)|((c>=33)&(c<=60))|((c>=62)&(c<=126)))) {
					fErrorOccured = true;
				}
				Buffer[Offset+result] = (byte)c;
				result++;
				continue;
			}
		} finally {
			chTmp  = new byte[0];
		}
		return result;
	}

	
	/**
	 * Returns the input bytes consumed (Count when positive), not the bytes written, which grow
	 * with escapes and inserted breaks.
	 */
	public int writeEx(/*const */ byte[] Buffer, int Offset, int Count)
	
	{
		int result = 0;
		byte[] ch = new byte[0];
		AnsistringClass hex= null;
		
		result = 0;
		ch  = (byte[])system.fpc_setlength_dynarr_generic(ch, new byte[3], false, true);
		while (Count>result) {
			ch[((0-(0)) + 0)] = Buffer[(Offset+result) + ((0-(0)))];     
			switch (ch[((0-(0)) + 0)] & 0xff) {
				// Tab
				case 9: 
				// Linefeed
				case 10: 
				// CR
				case 13: 
					addToInnerStream(ch, 1);
					// Only CR restarts the line count, so a hard break starts a fresh line for
					// splitting.
					if ((ch[((0-(0)) + 0)] & 0xff)==13) {
						fCharInLineCount = 0;
					}
					break;
				
				default : 
					// Printable characters except '='
					if (((ch[((0-(0)) + 0)] & 0xff)>=32)&((ch[((0-(0)) + 0)] & 0xff)<=126)&((ch[((0-(0)) + 0)] & 0xff)!=61)) {
						addToInnerStream(ch, 1);
					}
					else
						// Binary characters and '='
					{
						// Escapes as '=' plus the two characters toHex2A gives; ch doubles as the
						// output buffer, and ch[0] is reloaded from Buffer on the next pass.
						hex = SBMIMEEnc.toHex2A((byte)(ch[((0-(0)) + 0)] & 0xff));
						ch[((0-(0)) + 0)] = 61;
						ch[((0-(0)) + 1)] = (byte)(hex.charAt(0) & 0xff);
						ch[((0-(0)) + 2)] = (byte)(hex.charAt(1) & 0xff);
						addToInnerStream(ch, 3);
					}
					break;
				
			}
			result++;
			continue;
		}
		return result;
	}

	
	public int getEncodedSize(int SourceSize)
 {
 		int result = 0;
 		
 		result = 0;
 		if (SourceSize>0) {
 			// Worst case: every byte is escaped as '=XX'
 			result = SourceSize*3;
 			
 			// Add extra space for SplitOn
 			if (fSplitOnLen>0) {
 				// Each soft break adds three bytes. For 100 bytes with fSplitOnLen 76, the
 				// result is 300 + (300/76)*3 = 309.
 				result = result+(result/fSplitOnLen)*3;
 			}
 		}
 		return result;
 	}

	
	/**
	 * Removes two bytes per started line of iSplitOnLen (50 when getSplitOnLen is not positive),
	 * then divides by three rounding up. Example: 300 bytes with length 76 gives 4 lines, 300 - 8
	 * = 292, and (292 + 2) / 3 = 98.
	 */
	public int getDecodedSize(int SourceSize)
	
	{
		int result = 0;
		int iSplitOnLen = 0;
		
		result = 0;
		if (SourceSize>0) {
			if (getSplitOnLen()<=0) {
				iSplitOnLen = 50;
			}
			else {
				iSplitOnLen = getSplitOnLen();
			}
			if (iSplitOnLen<=0) {
				iSplitOnLen = 70;
			}
			if (iSplitOnLen>0) {
				SourceSize = SourceSize-((SourceSize+iSplitOnLen-1)/iSplitOnLen<<1);
			}
			result = (SourceSize+2)/3;
		}
		return result;
	}

	
	public /* override constructor */  TElQuotedPrintableStream(/*const*/ TElStream Stream, int StreamLen, int SplitOnLen)
	{
		super(Stream, StreamLen, SplitOnLen);
		
	}


	
	public TElQuotedPrintableStream()
	{
	
	}
	
	
	public static TElQuotedPrintableStream create__fpcvirtualclassmethod__(Class c,/*const*/ TElStream Stream, int StreamLen, int SplitOnLen)
	{
		TElQuotedPrintableStream result = null;
		
		result = new TElQuotedPrintableStream(/*const*/ Stream, StreamLen, SplitOnLen);
		return result;
	}
	
	
	static
	{
		system.fpc_tcon_byte_array_from_string("\u3d0d\u0a00", eqCrLf, 0, 3);
	}
	
	/**
	 * Builds a ClassCreator2 from c, the method name and the parameter types in vptp, copies it
	 * into pv with fpcDeepCopy, and invokes pv to get the instance.
	 */
	public static TElQuotedPrintableStream create(Class c,/*const*/ TElStream Stream, int StreamLen, int SplitOnLen)
	{
		@SuppressWarnings("unchecked")
		final java.lang.Class[] vptp = new Class[] {java.lang.Class.class, TElStream.class, int.class, int.class};
		final ClassCreator2 pv= new ClassCreator2();TElQuotedPrintableStream result = null;
		
		final ClassCreator2 lpv_tmp = new ClassCreator2(c, "create__fpcvirtualclassmethod__", vptp);
		lpv_tmp.fpcDeepCopy(pv);
		result = pv.invoke(Stream, StreamLen, SplitOnLen);
		return result;
	}
	
	public static TElQuotedPrintableStream create__fpcvirtualclassmethod__(Class c)
	{
		TElQuotedPrintableStream result = null;
		
		result = new TElQuotedPrintableStream();
		return result;
	}
	
	public static TElQuotedPrintableStream create(Class c)
	{
		@SuppressWarnings("unchecked")
		final java.lang.Class[] vptp = new Class[] {java.lang.Class.class};
		final ClassCreator1 pv = new ClassCreator1();TElQuotedPrintableStream result = null;
		
		final ClassCreator1 lpv_tmp = new ClassCreator1(c, "create__fpcvirtualclassmethod__", vptp);
		lpv_tmp.fpcDeepCopy(pv);
		result = pv.invoke();
		return result;
	}
}
