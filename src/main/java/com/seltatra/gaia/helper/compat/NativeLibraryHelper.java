package com.seltatra.gaia.helper.compat;

import android.os.Build;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.ApkInfo;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Chooses the ABIs an APK runs with, from its lib/<abi>/ entries and the device's ABIs.
 */
public class NativeLibraryHelper {
    private static final String TAG = LogTags.of(NativeLibraryHelper.class);

    /**
     * Result of resolveAbi; supportedAbis is the device-ordered set of ABIs the APK ships and may
     * be empty.
     */
    public static class AbiInfo {
        private final String apkPath;
        private final String primaryAbi;
        private final String secondaryAbi;
        private final String[] supportedAbis;

        AbiInfo(String apkPath, String primaryAbi, String secondaryAbi, String[] supportedAbis) {
            this.apkPath = apkPath;
            this.primaryAbi = primaryAbi;
            this.secondaryAbi = secondaryAbi;
            this.supportedAbis = supportedAbis;
        }

        public String getPrimaryAbi() {
            return primaryAbi;
        }

        public String getSecondaryAbi() {
            return secondaryAbi;
        }

        public String[] getSupportedAbis() {
            // Returns the array itself, so a caller that changes it changes this info.
            return supportedAbis;
        }

        public String getPrimaryInstructionSet() {
            return VMRuntime.getInstructionSet(primaryAbi);
        }

        public String getSecondaryInstructionSet() {
            // Null when the APK ships no libraries of the other bitness.
            return secondaryAbi == null ? null : VMRuntime.getInstructionSet(secondaryAbi);
        }

        /**
         * Extracts the primary ABI's libraries into libDir. Returns their count, or -1 on error.
         */
        public int copyNativeBinaries(File libDir) {
            int count = 0;
            try (ZipFile zip = new ZipFile(apkPath)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Non-library entries give null, which never equals primaryAbi. If the APK
                    // ships no libraries, primary is the device's fallback ABI and the count stays
                    // 0.
                    if (!primaryAbi.equals(getLibraryAbi(entry))) {
                        continue;
                    }
                    // Only the file name is kept, so lib/arm64-v8a/libfoo.so lands as
                    // libDir/libfoo.so.
                    File target = new File(libDir, new File(entry.getName()).getName());
                    // Creates libDir if needed and deletes any library of the same name left from
                    // before.
                    FileUtils.prepareFile(target);
                    try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                        in.transferTo(out);
                    }
                    count++;
                }
            } catch (IOException e) {
                // No '%' in the first string, so Logger joins these parts.
                Logger.error(TAG, "copy native binaries of ", apkPath, " failed", e);
                // Files extracted before the failure stay in libDir.
                return -1;
            }
            return count;
        }
    }

    /**
     * The ABI of a lib/<abi>/<name>.so entry, or null for any other entry.
     */
    private static String getLibraryAbi(ZipEntry entry) {
        String[] parts = entry.getName().split("/");
        // Needs exactly three parts: lib/x86/libc.so gives x86, while lib/x86/sub/a.so or
        // assets/lib.so gives null.
        return parts.length == 3 && parts[0].equals("lib") && parts[2].endsWith(".so") ? parts[1] : null;
    }

    public static AbiInfo resolveAbi(String pkgName, ApkInfo apkInfo) {
        Set<String> shipped = new HashSet<String>();
        try (ZipFile zip = new ZipFile(apkInfo.apkPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String abi = getLibraryAbi(entries.nextElement());
                if (abi != null) {
                    shipped.add(abi);
                }
            }
        } catch (IOException e) {
            // The failure is only logged; whatever was read so far stays in shipped, and
            // resolution goes on with those ABIs or none.
            Logger.error(TAG, "read abis of ", pkgName, " failed", e);
        }

        List<String> supported = new ArrayList<String>();
        // Walking the device's list, not the APK's, makes the primary the device's most preferred
        // ABI that the APK ships.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (shipped.contains(abi)) {
                supported.add(abi);
            }
        }
        // With no shipped libraries it falls back to the device's first ABI, and supported stays
        // empty.
        String primary = supported.isEmpty() ? Build.SUPPORTED_ABIS[0] : supported.get(0);
        String secondary = null;
        for (String abi : supported) {
            // The primary is in supported but has equal bitness, so it is skipped. With device
            // ABIs arm64-v8a, armeabi-v7a, armeabi and an APK shipping the first two, primary is
            // arm64-v8a and secondary armeabi-v7a.
            if (VMRuntime.is64BitAbi(abi) != VMRuntime.is64BitAbi(primary)) {
                secondary = abi;
                break;
            }
        }
        Logger.debug(TAG, "package(%s) primary abi %s, secondary abi %s", pkgName, primary, secondary);
        return new AbiInfo(apkInfo.apkPath, primary, secondary, supported.toArray(new String[0]));
    }
}
