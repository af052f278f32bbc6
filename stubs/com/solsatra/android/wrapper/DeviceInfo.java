/*
 * Stand-in for the wrapper's DeviceInfo (outside code): sizes of the app's files and the free memory.
 */
package com.solsatra.android.wrapper;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    /** Size of a file inside the app's package, 0 when it can't be read. */
    public long getFileSize(String name) {
        try (ZipFile apk = new ZipFile(new File(WrapperUtils.getContext().getPackageCodePath()))) {
            ZipEntry entry = apk.getEntry(name);
            return entry == null ? 0 : entry.getSize();
        } catch (Exception e) {
            return 0;
        }
    }

    public long getAvailableMemory() {
        return Runtime.getRuntime().freeMemory();
    }
}
