/*
 * Maps a dex file to its place in the oat layout under a guest package's directory. It also
 * rebuilds a plain dex zip by carving dex images out of any files: writeClasses scans each file
 * byte by byte for the dex magic and takes the image's length from its header. The images are
 * numbered in the order found across the files.
 */
package com.seltatra.gaia.helper.utils;

import com.seltatra.gaia.os.GuestPathManager;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OdexPathUtils {
    /**
     * A candidate needs at least a full header's bytes left before it is read.
     */
    private static final int DEX_HEADER_SIZE = 0x70;
    /**
     * Offset of the header's file_size field, read as a little-endian int.
     */
    private static final int DEX_FILE_SIZE_OFFSET = 0x20;

    /**
     * pkgDir/oat/<isa>/<dex base name>.odex
     */
    public static String getOdexPath(File dexFile, String pkgName, String abi) {
        // The ABI is turned into its instruction set, so arm64-v8a and base.apk give <package
        // dir>/oat/arm64/base.odex.
        File isaDir = new File(GuestPathManager.getPackageDir(pkgName), "oat/" + VMRuntime.getInstructionSet(abi));
        return new File(isaDir, getBaseName(dexFile) + ".odex").getAbsolutePath();
    }

    /**
     * The file's name without its extension, as oat files name the code they were made from.
     */
    public static String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".hidden" whole; "a.b.apk" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Copies each dex held in the files (magic "dex\n", length from the header's file_size) into
     * the zip as classes.dex, classes2.dex, ... Returns true when one was written.
     */
    public static boolean writeClasses(String zipPath, List<File> files) throws IOException {
        List<byte[]> dexes = new ArrayList<byte[]>();
        for (File file : files) {
            byte[] data = Files.readAllBytes(file.toPath());
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int i = 0;
            while (i + DEX_HEADER_SIZE <= data.length) {
                // The size is read before the magic is checked; the header bound above keeps
                // offset 0x20 plus 4 bytes inside the array.
                int size = buffer.getInt(i + DEX_FILE_SIZE_OFFSET);
                if (data[i] == 'd' && data[i + 1] == 'e' && data[i + 2] == 'x' && data[i + 3] == '\n'
                        && size >= DEX_HEADER_SIZE && size <= data.length - i) {
                    byte[] dex = new byte[size];
                    System.arraycopy(data, i, dex, 0, size);
                    dexes.add(dex);
                    // After a match, scanning resumes just past the image, so bytes inside it are
                    // never taken as another dex.
                    i += size;
                } else {
                    i++;
                }
            }
        }
        // Nothing is written when no dex is found, so no empty zip is left at zipPath.
        if (dexes.isEmpty()) {
            return false;
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (int n = 0; n < dexes.size(); n++) {
                // Names follow multidex order: classes.dex first, then classes2.dex, classes3.dex
                // and so on.
                out.putNextEntry(new ZipEntry(n == 0 ? "classes.dex" : "classes" + (n + 1) + ".dex"));
                out.write(dexes.get(n));
                out.closeEntry();
            }
        }
        return true;
    }
}
