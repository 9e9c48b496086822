/*
 * Starts dex2oat as a child process, reads its merged output to the end, then waits for it to
 * exit. A nonzero exit status or an interrupt becomes an IOException, and a failure carries the
 * tool's output. optimizeZip passes a zip path straight through, and checkOutput is a separate
 * check that the output exists and is not empty.
 */
package com.seltatra.gaia.helper;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.IOException;

/**
 * Runs the device's dex2oat, found on PATH, on a dex container.
 */
public class DexOptimizer {
    public static void dex2oat(String dexPath, String oatPath, String abi) throws IOException {
        Process process = new ProcessBuilder("dex2oat", "--dex-file=" + dexPath, "--oat-file=" + oatPath,
                "--instruction-set=" + VMRuntime.getInstructionSet(abi)).redirectErrorStream(true).start();
        // Decoded with the platform's default charset.
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) {
                throw new IOException("dex2oat of " + dexPath + " failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException("dex2oat of " + dexPath + " interrupted", e);
        }
    }

    public static void optimizeZip(String zipPath, String oatPath, String abi) throws IOException {
        dex2oat(zipPath, oatPath, abi);
    }

    public static void checkOutput(String path) throws IOException {
        File file = new File(path);
        // A missing path, a directory or a zero-length file all count as no output.
        if (!file.isFile() || file.length() == 0) {
            throw new IOException("no optimized output at " + path);
        }
    }
}
