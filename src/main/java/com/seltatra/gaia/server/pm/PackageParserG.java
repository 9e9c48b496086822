/*
 * Turns an APK described by ApkInfo into a PackageG. It runs the platform PackageParser with no
 * flags and copies the name, versions, split paths and used libraries. Parse failures reach the
 * caller as PackageParserException.
 */
package com.seltatra.gaia.server.pm;

import android.content.pm.PackageParser;

import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;

public class PackageParserG {
    /**
     * A split APK is parsed from its folder, so that the base and every split are read.
     */
    public static PackageG parse(ApkInfo apkInfo) throws PackageParser.PackageParserException {
        File file = new File(apkInfo.apkPath);
        PackageParser.Package parsed = new PackageParser().parsePackage(apkInfo.splitApk ? file.getParentFile() : file, 0);
        // Only the five parsed fields are filled; mPackageSettingG stays null here.
        PackageG pkg = new PackageG();
        pkg.packageName = parsed.packageName;
        pkg.mVersionName = parsed.mVersionName;
        pkg.mVersionCode = parsed.mVersionCode;
        pkg.splitCodePaths = parsed.splitCodePaths;
        pkg.usesLibraries = parsed.usesLibraries;
        return pkg;
    }
}
