/*
 * Shared constants: the starting buffer size plus the line-break and space byte patterns used to
 * build and scan HTTP message headers.
 */
package ObnoRix.DAVEE;

//////////////////////////////////////////////////////////////////////////////
public class Consts
{
    public final static int ALLOC_LEN = 4096;   // initial size of the first chunk buffer

    /**
     * A lone LF, so each line of the rebuilt request text ends with LF.
     */
    public final static String CRLFStr = "\n";

    public final static byte[] CRLFBytes = new byte[] { (byte)'\r', (byte)'\n' };
    public final static byte[] CRLFCRLFBytes = new byte[] { (byte)'\r', (byte)'\n', (byte)'\r', (byte)'\n' };

    public final static byte[] LFBytes = new byte[] { '\n' }; 
    public final static byte[] LFLFBytes = new byte[] { '\n', '\n' }; 

    public final static byte[] SpaceBytes = new byte[] { ' ' }; 
}
