/*
 * Holds a handle, an offset and two byte caches. On Destroy it hands each cache to
 * SBUtils.releaseArray through a one-element holder, then runs the inherited teardown.
 */
package ObnoRix.SFTPCommon;

import ObnoRix.Base.SBUtils;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TSBSftpTextHandleInfo extends TObject {

    public long RealOffset;

    public byte[] Handle;

    public byte[] Cache;

    public byte[] DecodedCache;

    @Override
    public void Destroy() {
        // releaseArray takes the array by reference, so pass it through a holder
        byte[][] cacheRef = new byte[1][];
        system.fpc_initialize_array_dynarr(cacheRef, 0);
        cacheRef[0] = Cache;
        SBUtils.releaseArray(cacheRef);
        // Reading the slot back makes the field take whatever releaseArray left there.
        Cache = cacheRef[0];
        byte[][] decodedCacheRef = new byte[1][];
        system.fpc_initialize_array_dynarr(decodedCacheRef, 0);
        decodedCacheRef[0] = DecodedCache;
        SBUtils.releaseArray(decodedCacheRef);
        DecodedCache = decodedCacheRef[0];
        super.Destroy();
    }
}
