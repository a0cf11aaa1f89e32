package gg.selleria.browser;

import java.nio.LongBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.SharedLibrary;

/**
 * Holds raw kernel32 entry points and calls them through LWJGL's JNI helpers.
 */
final class Win32 {

    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");

    /**
     * -1 is the Win32 pseudo-handle for the calling process, so source and target below are both
     * this JVM.
     */
    private static final long CURRENT_PROCESS    = -1; // (HANDLE)-1
    private static final long DUPLICATE_SAME_ACCESS = 0x00000002;

    private static final long FN_DUPLICATE_HANDLE;
    private static final long FN_CLOSE_HANDLE;

    static {
        // Both entry points are looked up once when the class loads and reused by every call.
        SharedLibrary kernel32 = APIUtil.apiCreateLibrary("kernel32");
        FN_DUPLICATE_HANDLE = kernel32.getFunctionAddress("DuplicateHandle");
        FN_CLOSE_HANDLE     = kernel32.getFunctionAddress("CloseHandle");
    }

    private Win32() {}

    // -------------------------------------------------------------------------

    /**
     * Duplicates {@code srcHandle} into the current (JVM) process.
     * Returns 0 on failure.
     */
    static long duplicateHandle(long srcHandle) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Zeroed on allocation, so the slot reads 0 if the call never writes it. It lives on
            // the LWJGL stack and must be read before the try block pops it.
            LongBuffer pTarget = stack.callocLong(1);
            // PP(src_proc, src, tgt_proc, &tgt, access, inherit, options)
            int ok = JNI.callPPPPPPPI(
                    CURRENT_PROCESS,    // source process        (HANDLE -1 = self)
                    srcHandle,          // source handle
                    CURRENT_PROCESS,    // target process        (HANDLE -1 = self)
                    MemoryUtil.memAddress(pTarget),// &phTarget
                    0L,                 // dwDesiredAccess       (ignored due to SAME_ACCESS)
                    0L,                 // bInheritHandle        (FALSE)
                    DUPLICATE_SAME_ACCESS,
                    FN_DUPLICATE_HANDLE);
            // DuplicateHandle returns nonzero on success. A nonzero result here is a new handle
            // the caller owns and must release with closeHandle.
            if (ok == 0) {
                LOG.debug("DuplicateHandle(0x{}) failed", Long.toHexString(srcHandle));
                return 0;
            }
            return pTarget.get(0);
        }
    }

    /**
     * Closes a Win32 handle.
     * No-op when {@code handle} is 0.
     */
    static void closeHandle(long handle) {
        // The result of CloseHandle is ignored.
        if (handle != 0L) JNI.callPI(handle, FN_CLOSE_HANDLE);
    }
}
