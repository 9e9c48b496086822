/*
 * load looks in the oat directory beside the APK, treats each subdirectory's name as an
 * instruction set, and records the readable <base>.odex and .vdex files there. The other methods
 * answer from that snapshot taken at load. Only an odex marks its instruction set as optimized; a
 * vdex alone adds a class file but no instruction set.
 */
package com.seltatra.gaia.install;

import com.seltatra.gaia.helper.utils.OdexPathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the classes the host keeps pre-optimized beside an APK: oat/<isa>/<name>.odex and .vdex.
 */
class DexClassChecker {
    private final Set<String> optimizedInstructionSets = new HashSet<String>();
    private final List<File> classFiles = new ArrayList<File>();

    static DexClassChecker load(File apkFile) {
        DexClassChecker checker = new DexClassChecker();
        // base.apk gives base, so the files sought are base.odex and base.vdex.
        String baseName = OdexPathUtils.getBaseName(apkFile);
        // listFiles gives null when oat is missing or is not a directory, which leaves the checker
        // empty.
        File[] isaDirs = new File(apkFile.getParentFile(), "oat").listFiles();
        if (isaDirs != null) {
            for (File isaDir : isaDirs) {
                File odex = new File(isaDir, baseName + ".odex");
                File vdex = new File(isaDir, baseName + ".vdex");
                if (odex.isFile() && odex.canRead()) {
                    checker.optimizedInstructionSets.add(isaDir.getName());
                    checker.classFiles.add(odex);
                }
                if (vdex.isFile() && vdex.canRead()) {
                    checker.classFiles.add(vdex);
                }
            }
        }
        return checker;
    }

    boolean hasOptimizedClassesFor(String instructionSet) {
        return optimizedInstructionSets.contains(instructionSet);
    }

    boolean hasClasses() {
        return !classFiles.isEmpty();
    }

    List<File> getClassFiles() {
        // Returns the live list, in the order the files were found.
        return classFiles;
    }
}
