/*
 * Persists the whole registry as one serialized list of PackageG in packages.ser under the
 * settings dir. scanApps empties the registry and reloads it from that file. savePackage and
 * saveSettings rewrite the file from the registry. removePackage deletes the package's folders for
 * every existing user and then rewrites the file. Writes and scans hold the store's lock, so a
 * scan never reads a file that this instance is halfway through writing.
 */
package com.seltatra.gaia.server.pm;

import com.seltatra.gaia.LogTags;
import com.seltatra.gaia.helper.utils.FileUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GuestPathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registry and the packages file of the settings dir in step: every change of a package
 * or its settings writes all packages anew.
 */
public class PackageStore {
    private static final String TAG = LogTags.of(PackageStore.class);
    private static final PackageStore INSTANCE = new PackageStore();

    private final PackageRegistry registry = PackageRegistry.getInstance();

    public static PackageStore getInstance() {
        return INSTANCE;
    }

    private static File getPackagesFile() {
        return new File(GuestPathManager.getSettingsDir(), "packages.ser");
    }

    /**
     * The registry is updated before the write, so on an IOException the package stays in memory
     * but is missing from disk until the next successful write.
     */
    public synchronized void savePackage(PackageG pkg) throws IOException {
        registry.add(pkg);
        writePackages();
    }

    /**
     * Errors are logged, not thrown, so callers carry on with a file that may be stale.
     */
    public void saveSettings() {
        try {
            writePackages();
        } catch (IOException e) {
            Logger.error(TAG, "save settings failed", e);
        }
    }

    private synchronized void writePackages() throws IOException {
        File file = getPackagesFile();
        // Creates the settings dir if needed; the file is then truncated and written whole.
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // Writes a plain ArrayList snapshot rather than the registry's live values view;
            // scanApps casts the object back to a List.
            out.writeObject(new ArrayList<PackageG>(registry.getPackages()));
        }
    }

    /**
     * Drops the package from memory only; the file still lists it until the next write.
     */
    public void unloadPackage(String pkgName) {
        registry.remove(pkgName);
    }

    public void removePackage(String pkgName) {
        registry.remove(pkgName);
        FileUtils.deleteRecursively(GuestPathManager.getPackageDir(pkgName));
        // Data folders are removed for each user present on disk, whether or not the package was
        // installed for that user.
        for (int userId : GuestUserManager.getInstance().getUserIds()) {
            FileUtils.deleteRecursively(GuestPathManager.getUserDataDir(userId, pkgName));
            FileUtils.deleteRecursively(GuestPathManager.getUserDeDataDir(userId, pkgName));
            FileUtils.deleteRecursively(GuestPathManager.getUserExternalDataDir(userId, pkgName));
        }
        saveSettings();
    }

    @SuppressWarnings("unchecked")
    public synchronized void scanApps() {
        // Empties the registry first, so a missing or unreadable file leaves it empty rather than
        // holding stale entries.
        for (PackageG pkg : registry.getPackages()) {
            registry.remove(pkg.packageName);
        }
        File file = getPackagesFile();
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The list is read whole before any add, so a read failure adds nothing.
            for (PackageG pkg : (List<PackageG>) in.readObject()) {
                registry.add(pkg);
            }
        } catch (IOException | ClassNotFoundException e) {
            Logger.error(TAG, "scan apps failed", e);
        }
    }
}
