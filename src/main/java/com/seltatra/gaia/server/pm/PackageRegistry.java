/*
 * Holds one in-memory map of guest packages, shared through the singleton. PackageStore fills this
 * map from the packages file and writes it back to that file.
 */
package com.seltatra.gaia.server.pm;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The guest packages loaded in memory, by name.
 */
public class PackageRegistry {
    private static final PackageRegistry INSTANCE = new PackageRegistry();

    /**
     * A ConcurrentHashMap lets PackageStore.scanApps remove entries while it iterates the values,
     * without ConcurrentModificationException.
     */
    private final Map<String, PackageG> packages = new ConcurrentHashMap<String, PackageG>();

    public static PackageRegistry getInstance() {
        return INSTANCE;
    }

    public PackageG getPackage(String pkgName) {
        return packages.get(pkgName);
    }

    /**
     * Returns null both for an unknown package and for one whose settings were never attached.
     */
    public PackageSettingG getPackageSetting(String pkgName) {
        PackageG pkg = packages.get(pkgName);
        return pkg != null ? pkg.mPackageSettingG : null;
    }

    public Collection<PackageG> getPackages() {
        // A live view, not a snapshot: later adds and removes show through it.
        return packages.values();
    }

    public int size() {
        return packages.size();
    }

    public boolean contains(String pkgName) {
        return packages.containsKey(pkgName);
    }

    /**
     * Keyed by packageName, so adding a package with the same name replaces the earlier one.
     */
    public void add(PackageG pkg) {
        packages.put(pkg.packageName, pkg);
    }

    public void remove(String pkgName) {
        packages.remove(pkgName);
    }
}
