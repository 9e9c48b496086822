/*
 * Copies a host framework jar, /system/framework/<name>.jar, to the guest library file once; any
 * later call finds the target and returns at once.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.helper.interfaces.ProgressCallback;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.os.GuestPathManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Shared libraries that guest packages use, copied once from the host's framework.
 */
public class LibraryManager {
    /**
     * Synchronized on the class, so two installs that need the same library never copy it at the
     * same time. A missing host jar throws FileNotFoundException, which the tests see as "install
     * used library(...) failed".
     */
    public static synchronized void installLibrary(String name) throws IOException {
        File target = GuestPathManager.getLibraryFile(name);
        if (target.exists()) {
            return;
        }
        File source = new File("/system/framework/" + name + ".jar");
        if (!source.isFile()) {
            throw new FileNotFoundException("no host library " + source);
        }
        // Progress is not used.
        FileUtils.copyFile(source, target, new ProgressCallback() {
            @Override
            public void onProgress(float progressRate) {
            }
        });
    }
}
