package gg.selleria.browser;

import static org.lwjgl.system.APIUtil.apiCreateLibrary;
import static org.lwjgl.system.JNI.callPI;
import static org.lwjgl.system.JNI.callPPI;
import static org.lwjgl.system.JNI.callPPPI;
import static org.lwjgl.system.JNI.callPPPPI;
import static org.lwjgl.system.JNI.callPPPV;
import static org.lwjgl.system.JNI.callPPV;
import static org.lwjgl.system.JNI.callPV;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memGetAddress;
import static org.lwjgl.system.libffi.LibFFI.FFI_DEFAULT_ABI;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_pointer;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_sint32;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_uint32;
import static org.lwjgl.system.libffi.LibFFI.nffi_call;
import static org.lwjgl.system.libffi.LibFFI.nffi_prep_cif;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.system.libffi.FFICIF;

/**
 * Minimal D3D11 device management for the DX interop path, via raw COM calls
 * through LWJGL's JNI and libffi helpers. Vtable indices, HRESULTs and struct
 * layouts follow the DirectX headers.
 */
final class D3D11Interop {

    private static final Logger LOG = LogManager.getLogger("BorealisBrowser");

    // ---- vtable slot indices (from d3d11.h interface declaration order) ----
    private static final int VT_QUERY_INTERFACE            = 0;
    /**
     * Slots count inherited methods, so IUnknown's QueryInterface, AddRef and Release take 0–2 in
     * every interface, and an interface's own methods start after those of its bases.
     */
    private static final int VT_RELEASE                    = 2;
    private static final int VT_DEVICE_CREATE_TEXTURE2D    = 5;
    private static final int VT_DEVICE1_OPEN_SHARED_RESOURCE1 = 48;
    private static final int VT_CONTEXT_COPY_RESOURCE      = 47;
    private static final int VT_CONTEXT_FLUSH              = 111;
    private static final int VT_TEXTURE2D_GET_DESC         = 10;

    // ---- enum / flag values ----
    private static final int D3D_DRIVER_TYPE_HARDWARE   = 1;
    private static final int D3D11_SDK_VERSION          = 7;
    private static final int D3D11_USAGE_DEFAULT        = 0;
    private static final int D3D11_BIND_SHADER_RESOURCE = 0x8;
    private static final int D3D11_BIND_RENDER_TARGET   = 0x20;
    // DXGI_FORMAT values
    static final int DXGI_FORMAT_R8G8B8A8_UNORM = 28;
    static final int DXGI_FORMAT_B8G8R8A8_UNORM = 87;

    // IDXGIFactory1 vtable index and adapter enumeration constants
    private static final int VT_FACTORY1_ENUM_ADAPTERS1 = 12;
    private static final int VT_ADAPTER1_GET_DESC1       = 10;
    private static final int DXGI_ADAPTER_FLAG_SOFTWARE  = 0x2;
    /**
     * The hex literal exceeds Integer.MAX_VALUE, so it is a negative int; HRESULTs come back from
     * the JNI call helpers as int and compare directly against it.
     */
    private static final int DXGI_ERROR_NOT_FOUND        = 0x887A0002;
    private static final int D3D_DRIVER_TYPE_UNKNOWN     = 0;

    // ---- IIDs ----
    // IID_IDXGIFactory1:            {770aae78-f26f-4dba-a829-253c83d1b387}
    private static final ByteBuffer IID_IDXGIFACTORY1 =
            guid(0x770aae78, 0xf26f, 0x4dba, 0xa8, 0x29, 0x25, 0x3c, 0x83, 0xd1, 0xb3, 0x87);
    // IID_ID3D11Device1:            {a04bfb29-08ef-43d6-a49c-a9bdbdcbe686}
    private static final ByteBuffer IID_ID3D11DEVICE1 =
            guid(0xa04bfb29, 0x08ef, 0x43d6, 0xa4, 0x9c, 0xa9, 0xbd, 0xbd, 0xcb, 0xe6, 0x86);
    // IID_ID3D11Texture2D:          {6f15aaf2-d208-4e89-9ab4-489535d34f9c}
    private static final ByteBuffer IID_ID3D11TEXTURE2D =
            guid(0x6f15aaf2, 0xd208, 0x4e89, 0x9a, 0xb4, 0x48, 0x95, 0x35, 0xd3, 0x4f, 0x9c);

    /**
     * Filled by getDesc; the fields keep the last values read until the next call overwrites them.
     */
    static final class TextureDesc {
        int width, height, format;
    }

    /** Holds the adapter COM object and its PCI identifiers for matching. */
    static final class AdapterInfo {
        /** Raw IDXGIAdapter1*, owned by the holder of this info. */
        final long adapter;
        final String description;
        final int vendorId;
        final int luidLow;
        final int luidHigh;

        AdapterInfo(long adapter, String description, int vendorId, int luidLow, int luidHigh) {
            this.adapter = adapter;
            this.description = description;
            this.vendorId = vendorId;
            this.luidLow = luidLow;
            this.luidHigh = luidHigh;
        }
    }

    /**
     * device and context are written once D3D11CreateDevice succeeds, device1 only after
     * QueryInterface succeeds too; initialize reports success by device1 alone.
     */
    private static long device;   // ID3D11Device*
    private static long device1;  // ID3D11Device1*
    private static long context;  // ID3D11DeviceContext* (immediate)
    /**
     * Makes initialize one-shot: a failed first attempt is never retried.
     */
    private static boolean initAttempted;

    /** Set by {@link #setPreferredAdapter} before {@link #initialize}; null = default adapter. */
    private static volatile AdapterInfo preferredAdapter;

    private D3D11Interop() {}

    /**
     * Only takes effect before the first initialize call, since the device is created once. The
     * adapter pointer is passed to D3D11CreateDevice, so it must stay valid until initialize has
     * run.
     */
    static void setPreferredAdapter(AdapterInfo info) {
        preferredAdapter = info;
    }

    /**
     * Enumerates DXGI adapters and returns the one that should match the current
     * OpenGL renderer.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>Description contained in the GL_RENDERER string (best match: same card).
     *   <li>PCI vendor ID matches the GL_VENDOR string (correct brand; may be
     *       the wrong card when the name strings differ).
     * </ol>
     * When neither matches, returns {@code null} (caller falls back to default
     * adapter). The returned {@link AdapterInfo#adapter} COM pointer is owned
     * by the caller.
     */
    static AdapterInfo findAdapterMatching(String glVendor, String glRenderer) {
        try {
            SharedLibrary dxgi = apiCreateLibrary("dxgi");
            long fnCreateFactory = dxgi.getFunctionAddress("CreateDXGIFactory1");
            if (fnCreateFactory == NULL) {
                return null;
            }
            long factory;
            try (MemoryStack stack = stackPush()) {
                LongBuffer out = stack.callocLong(1);
                // CreateDXGIFactory1 returns an HRESULT; only 0 (S_OK) counts as success, and any
                // other code, including other success codes, gives up.
                int hr = callPPI(memAddress(IID_IDXGIFACTORY1), memAddress(out), fnCreateFactory);
                if (hr != 0) {
                    LOG.debug("CreateDXGIFactory1 failed: HRESULT 0x{}", Integer.toHexString(hr));
                    return null;
                }
                factory = out.get(0);
            }

            // A null GL string becomes empty and can never match: no non-empty description or
            // vendor keyword is contained in "". Null input therefore ends with a null result.
            String vendorLower = glVendor == null ? "" : glVendor.toLowerCase(Locale.ENGLISH);
            String rendererLower = glRenderer == null ? "" : glRenderer.toLowerCase(Locale.ENGLISH);

            // Single pass: an exact renderer-name match wins right away; otherwise
            // fall back to the first adapter whose PCI vendor ID matches GL_VENDOR.
            AdapterInfo vendorFallback = null;
            try {
                // Looks at no more than 16 adapter indices; EnumAdapters1 ends the list with
                // DXGI_ERROR_NOT_FOUND, and any other failure also stops the scan.
                for (int i = 0; i < 16; i++) {
                    long adapter;
                    try (MemoryStack stack = stackPush()) {
                        LongBuffer out = stack.callocLong(1);
                        int hr = callPPPI(factory, i, memAddress(out), vt(factory, VT_FACTORY1_ENUM_ADAPTERS1));
                        if (hr == DXGI_ERROR_NOT_FOUND || hr != 0) {
                            break;
                        }
                        // From here on this iteration owns one reference to adapter and must
                        // release it, return it or keep it in vendorFallback.
                        adapter = out.get(0);
                    }

                    // DXGI_ADAPTER_DESC1 layout (Windows x64):
                    //   WCHAR Description[128]  offset   0   bytes 256
                    //   UINT  VendorId           offset  256   bytes   4
                    //   UINT  DeviceId           offset  260   bytes   4
                    //   UINT  SubSysId           offset  264   bytes   4
                    //   UINT  Revision           offset  268   bytes   4
                    //   SIZE_T DedicatedVideoMemory  offset 272  bytes   8
                    //   SIZE_T DedicatedSystemMemory offset 280  bytes   8
                    //   SIZE_T SharedSystemMemory    offset 288  bytes   8
                    //   LUID   AdapterLuid        offset 296  bytes   8
                    //   UINT   Flags              offset 304  bytes   4
                    //   total: 308; struct size is 312 (pad to 8-byte align)
                    String description;
                    int vendorId, luidLow, luidHigh, flags;
                    try (MemoryStack stack = stackPush()) {
                        // 312 bytes is the full struct size from the layout above; GetDesc1 writes
                        // the whole struct, so a smaller buffer would be overrun.
                        ByteBuffer desc = stack.calloc(312);
                        int hr = callPPI(adapter, memAddress(desc), vt(adapter, VT_ADAPTER1_GET_DESC1));
                        if (hr != 0) {
                            release(adapter);
                            continue;
                        }
                        byte[] descBytes = new byte[256]; // 128 wide chars × 2 bytes
                        desc.get(0, descBytes);
                        description = new String(descBytes, StandardCharsets.UTF_16LE);
                        // The fixed array is NUL-padded; cut at the first NUL, or keep all 128
                        // chars when none is present.
                        int nul = description.indexOf('\0');
                        if (nul >= 0) description = description.substring(0, nul);
                        vendorId = desc.getInt(256);
                        luidLow  = desc.getInt(296);
                        luidHigh = desc.getInt(300);
                        flags    = desc.getInt(304);
                    }

                    // Skip software renderers (WARP etc.)
                    if ((flags & DXGI_ADAPTER_FLAG_SOFTWARE) != 0 || description.isEmpty()) {
                        // An empty description is dropped too, since it could never be matched by
                        // name.
                        release(adapter);
                        continue;
                    }

                    // First-match-wins: return as soon as we find a description match.
                    String descLower = description.trim().toLowerCase(Locale.ENGLISH);
                    // GL_RENDERER must contain the adapter name, not the reverse: renderer
                    // "X/PCIe/SSE2" matches adapter "X". The non-empty check stops an all-space
                    // name, empty after trim, from matching every renderer.
                    if (!descLower.isEmpty() && rendererLower.contains(descLower)) {
                        // The earlier vendor match is no longer returned, so its reference is
                        // dropped here.
                        if (vendorFallback != null) release(vendorFallback.adapter);
                        return new AdapterInfo(adapter, description.trim(), vendorId, luidLow, luidHigh);
                    }

                    // Remember the first adapter whose PCI vendor matches GL_VENDOR as fallback.
                    if (vendorFallback == null && pciVendorMatchesGl(vendorId, vendorLower)) {
                        vendorFallback = new AdapterInfo(adapter, description.trim(), vendorId, luidLow, luidHigh);
                        continue; // do NOT release — owned by vendorFallback
                    }

                    release(adapter);
                }
                // The factory is released in the finally below; the returned adapter holds its own
                // COM reference and stays valid.
                return vendorFallback; // null if neither matched
            } finally {
                release(factory);
            }
        } catch (Throwable t) {
            LOG.warn("DXGI adapter enumeration failed: {}", t.getMessage());
            return null;
        }
    }

    /** PCI vendor IDs: 0x10DE=NVIDIA, 0x1002=AMD, 0x8086=Intel. */
    private static boolean pciVendorMatchesGl(int pciVendorId, String glVendorLower) {
        // glVendorLower must already be lower case; upper-case text never matches these keywords.
        return switch (pciVendorId) {
            case 0x10DE -> glVendorLower.contains("nvidia");
            case 0x1002 -> glVendorLower.contains("amd") || glVendorLower.contains("ati");
            case 0x8086 -> glVendorLower.contains("intel");
            default     -> false;
        };
    }

    /**
     * Lazily creates the D3D11 device on the adapter set by
     * {@link #setPreferredAdapter}. If no preferred adapter was set, falls back
     * to the default (the driver chooses). Returns false on any failure.
     */
    static boolean initialize() {
        // Later calls report the first attempt's result; if D3D11CreateDevice worked but
        // QueryInterface did not, this is false even though device is set.
        if (initAttempted) {
            return device1 != NULL;
        }
        initAttempted = true;
        try {
            SharedLibrary d3d11 = apiCreateLibrary("d3d11");
            long fnCreateDevice = d3d11.getFunctionAddress("D3D11CreateDevice");
            if (fnCreateDevice == NULL) {
                LOG.warn("D3D11CreateDevice not found in d3d11.dll");
                return false;
            }

            // D3D11CreateDevice takes 10 arguments, so it is called through libffi.
            FFICIF cif = FFICIF.calloc();
            try (MemoryStack stack = stackPush()) {
                LongBuffer argTypes = stack.mallocLong(10);
                argTypes.put(ffi_type_pointer.address())   // adapter (pAdapter IDXGIAdapter*)
                        .put(ffi_type_uint32.address())   // DriverType
                        .put(ffi_type_pointer.address())   // Software
                        .put(ffi_type_uint32.address())   // Flags
                        .put(ffi_type_pointer.address())   // pFeatureLevels
                        .put(ffi_type_uint32.address())   // FeatureLevels
                        .put(ffi_type_uint32.address())   // SDKVersion
                        .put(ffi_type_pointer.address())   // ppDevice
                        .put(ffi_type_pointer.address())   // pFeatureLevel (out)
                        .put(ffi_type_pointer.address());  // ppContext
                argTypes.flip();

                // Return type sint32 is the HRESULT; the ten argument types must line up
                // one-to-one with avalues below.
                int rc = nffi_prep_cif(
                        cif.address(), FFI_DEFAULT_ABI, 10,
                        ffi_type_sint32.address(), memAddress(argTypes));
                if (rc != 0) {
                    LOG.warn("ffi_prep_cif failed for D3D11CreateDevice: {}", rc);
                    return false;
                }

                LongBuffer ppDevice  = stack.callocLong(1);
                LongBuffer ppContext = stack.callocLong(1);

                // If a specific adapter was chosen, pass it as the first argument
                // and set DriverType to UNKNOWN (required by the docs when pAdapter
                // is non-null). Otherwise pass NULL for the adapter and HARDWARE
                // for the driver type.
                AdapterInfo preferred = preferredAdapter;
                long adapterPtr  = preferred != null ? preferred.adapter : NULL;
                int  driverType  = preferred != null ? D3D_DRIVER_TYPE_UNKNOWN : D3D_DRIVER_TYPE_HARDWARE;
                if (preferred != null) {
                    LOG.info("Creating D3D11 device on adapter '{}'", preferred.description);
                }

                // libffi takes a pointer to each argument value, so every value gets its own slot.
                LongBuffer nullSlot = stack.callocLong(1);
                // nullSlot is an 8-byte zero read as a NULL pointer for Software, pFeatureLevels
                // and pFeatureLevel; zeroSlot is a 4-byte zero for the two UINT arguments.
                LongBuffer adapterSlot = stack.longs(adapterPtr);
                IntBuffer driverTypeSlot = stack.ints(driverType);
                IntBuffer zeroSlot = stack.ints(0);
                IntBuffer sdkSlot = stack.ints(D3D11_SDK_VERSION);
                // The argument is itself a pointer (ID3D11Device**), so the slot holds ppDevice's
                // address and avalues holds the slot's address: two levels of indirection.
                LongBuffer ppDeviceSlot = stack.longs(memAddress(ppDevice));
                LongBuffer ppContextSlot = stack.longs(memAddress(ppContext));

                LongBuffer avalues = stack.mallocLong(10);
                avalues.put(memAddress(adapterSlot))       // pAdapter
                        .put(memAddress(driverTypeSlot))  // DriverType
                        .put(memAddress(nullSlot))         // Software (null)
                        .put(memAddress(zeroSlot))        // Flags
                        .put(memAddress(nullSlot))        // pFeatureLevels (null = default list)
                        .put(memAddress(zeroSlot))        // FeatureLevels
                        .put(memAddress(sdkSlot))         // SDKVersion
                        .put(memAddress(ppDeviceSlot))     // ppDevice
                        .put(memAddress(nullSlot))        // pFeatureLevel out (null)
                        .put(memAddress(ppContextSlot));   // ppContext
                avalues.flip();

                // libffi writes integral results as a full ffi_arg, 8 bytes on x64, so the buffer
                // needs 8 bytes though the HRESULT is 4; getInt(0) reads its low half.
                ByteBuffer rvalue = stack.calloc(8);
                nffi_call(cif.address(), fnCreateDevice, memAddress(rvalue), memAddress(avalues));

                int hr = rvalue.getInt(0);
                if (hr != 0) {
                    LOG.warn("D3D11CreateDevice failed: HRESULT 0x{}", Integer.toHexString(hr));
                    return false;
                }
                device  = ppDevice.get(0);
                context = ppContext.get(0);

                LongBuffer out = stack.callocLong(1);
                // QueryInterface adds a reference, so device1 and device are separate references
                // to the same object.
                hr = callPPPI(device, memAddress(IID_ID3D11DEVICE1), memAddress(out),
                        vt(device, VT_QUERY_INTERFACE));
                if (hr != 0) {
                    LOG.warn("QueryInterface(ID3D11Device1) failed: HRESULT 0x{}", Integer.toHexString(hr));
                    return false;
                }
                device1 = out.get(0);
            } finally {
                cif.free();
            }
            LOG.info("D3D11 interop device created");
            return true;
        } catch (Throwable t) {
            LOG.warn("Failed to initialize D3D11 interop", t);
            // Keeps later calls returning false, since the one-shot guard checks only device1.
            device1 = NULL;
            return false;
        }
    }

    /** {@code ID3D11Device*} for {@code wglDXOpenDeviceNV}. */
    static long devicePointer() {
        // NULL until D3D11CreateDevice has succeeded.
        return device;
    }

    /** Opens the shared handle as an ID3D11Texture2D; 0 on failure. */
    static long openSharedTexture(long sharedHandle) {
        // Requires device1 from a successful initialize; with device1 NULL the vtable read
        // dereferences address 0. A non-zero result is a new reference the caller must release.
        try (MemoryStack stack = stackPush()) {
            LongBuffer out = stack.callocLong(1);
            int hr = callPPPPI(device1, sharedHandle, memAddress(IID_ID3D11TEXTURE2D), memAddress(out),
                    vt(device1, VT_DEVICE1_OPEN_SHARED_RESOURCE1));
            if (hr != 0) {
                LOG.debug("OpenSharedResource1(0x{}) failed: HRESULT 0x{}",
                        Long.toHexString(sharedHandle), Integer.toHexString(hr));
                return 0;
            }
            return out.get(0);
        }
    }

    /** Reads Width/Height/Format from a D3D11_TEXTURE2D_DESC at offsets 0/4/16. */
    static void getDesc(long texture, TextureDesc desc) {
        try (MemoryStack stack = stackPush()) {
            ByteBuffer raw = stack.calloc(44);
            // GetDesc returns void, hence callPPV and no HRESULT check.
            callPPV(texture, memAddress(raw), vt(texture, VT_TEXTURE2D_GET_DESC));
            desc.width = raw.getInt(0);
            desc.height = raw.getInt(4);
            desc.format = raw.getInt(16);
        }
    }

    /** Creates a SHADER_RESOURCE|RENDER_TARGET 2D texture; 0 on failure. */
    static long createTexture(int width, int height, int dxgiFormat) {
        try (MemoryStack stack = stackPush()) {
            // D3D11_TEXTURE2D_DESC, 44 bytes (see d3d11.h)
            ByteBuffer desc = stack.calloc(44);
            desc.putInt(0, width);
            desc.putInt(4, height);
            desc.putInt(8, 1);      // MipLevels
            desc.putInt(12, 1);     // ArraySize
            desc.putInt(16, dxgiFormat);
            desc.putInt(20, 1);     // SampleDesc.Count
            desc.putInt(24, 0);     // SampleDesc.Quality
            desc.putInt(28, D3D11_USAGE_DEFAULT);
            // CPUAccessFlags (offset 36) and MiscFlags (offset 40) stay 0 from calloc, so the
            // texture is neither shared nor CPU-accessible.
            desc.putInt(32, D3D11_BIND_SHADER_RESOURCE | D3D11_BIND_RENDER_TARGET);

            LongBuffer out = stack.callocLong(1);
            // pInitialData is NULL: no initial contents; the first CopyResource fills the texture.
            int hr = callPPPPI(device, memAddress(desc), NULL, memAddress(out),
                    vt(device, VT_DEVICE_CREATE_TEXTURE2D));
            if (hr != 0) {
                LOG.warn("CreateTexture2D({}x{}, format {}) failed: HRESULT 0x{}",
                        width, height, dxgiFormat, Integer.toHexString(hr));
                return 0;
            }
            return out.get(0);
        }
    }

    /** CopyResource(dst, src) + Flush on the immediate context. */
    static void copyAndFlush(long dstTexture, long srcTexture) {
        // CopyResource needs both textures to match in size and format; the renderer recreates dst
        // whenever the source's desc changes.
        callPPPV(context, dstTexture, srcTexture, vt(context, VT_CONTEXT_COPY_RESOURCE));
        // Flush submits the queued copy now instead of leaving it batched in the immediate
        // context.
        callPV(context, vt(context, VT_CONTEXT_FLUSH));
    }

    static void release(long comObject) {
        if (comObject != NULL) {
            // Release returns the new reference count, which is ignored here.
            callPI(comObject, vt(comObject, VT_RELEASE));
        }
    }

    private static long vt(long obj, int index) {
        // A COM object's first field points to its vtable; slots are read 8 bytes apart, which
        // assumes 64-bit pointers. Release (slot 2) is at byte offset 16.
        return memGetAddress(memGetAddress(obj) + (long) index * Long.BYTES);
    }

    /** Builds a GUID buffer from its standard textual components. */
    private static ByteBuffer guid(int d1, int d2, int d3, int... d4) {
        // Fields are written in the buffer's native byte order, which is the in-memory GUID layout
        // on little-endian Windows; Data4 is a plain byte array. d4 needs at least 8 values, and
        // extra ones are ignored.
        ByteBuffer b = memAlloc(16);
        b.putInt(0, d1);
        b.putShort(4, (short) d2);
        b.putShort(6, (short) d3);
        for (int i = 0; i < 8; i++) {
            b.put(8 + i, (byte) d4[i]);
        }
        return b;
    }
}
