/*
 * Gives simple hardware hints: whether the device counts as low on memory, and its preferred CPU
 * ABI.
 */
package com.fenlalia.go;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/** Device capability hints. */
final class DeviceProfile {
    private DeviceProfile() {}

    static boolean isLowRam(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return false;
            if (manager.isLowRamDevice()) return true;
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            // The device is low on RAM if the system flags it or if total memory is known and
            // under 3 GiB (3,221,225,472 bytes). An unknown total of 0, or any failure, counts as
            // not low.
            return memoryInfo.totalMem > 0 && memoryInfo.totalMem < 3L * 1024 * 1024 * 1024;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static String abi() {
        // The first entry in SUPPORTED_ABIS is the most preferred ABI. If that array is null or
        // empty, the code falls back to CPU_ABI, and then to "" if that is also null.
        if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) return Build.SUPPORTED_ABIS[0];
        return Build.CPU_ABI == null ? "" : Build.CPU_ABI;
    }
}
