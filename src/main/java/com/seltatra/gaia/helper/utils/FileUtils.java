/*
 * File helpers for installing guest packages: creating directories with POSIX modes through
 * Os.chmod, preparing a target to be written anew, walking trees to delete or chmod them, and a
 * buffered copy that checks free space and reports progress. Errors from the Os layer are rethrown
 * as IOException with the path, so callers deal with one exception type.
 */
package com.seltatra.gaia.helper.utils;

import android.system.ErrnoException;
import android.system.Os;

import com.seltatra.gaia.exception.DiskNoSpaceException;
import com.seltatra.gaia.helper.interfaces.ProgressCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Depth first: children go before their directory, which must be empty to delete. listFiles
     * gives null for a plain file, which is then deleted directly. Failed deletes are ignored.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void mkdirs(File dir, int mode) throws IOException {
        // mkdirs returns false when the directory already exists, so isDirectory tells that case
        // apart from a real failure.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("mkdirs failed: " + dir);
        }
        // Only the leaf gets the mode; parents created along the way keep the mode mkdirs gave
        // them.
        chmod(dir.getAbsolutePath(), mode);
    }

    /**
     * Makes the parent directories and removes any old file, so that the file can be written anew.
     */
    public static void prepareFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("mkdirs failed: " + parent);
        }
        // An existing file is removed rather than overwritten; a failed delete stops the caller
        // before it writes.
        if (file.exists() && !file.delete()) {
            throw new IOException("delete failed: " + file);
        }
    }

    public static void chmod(String path, int mode) throws IOException {
        try {
            // Sets the mode exactly, replacing any bits the path had before.
            Os.chmod(path, mode);
        } catch (ErrnoException e) {
            throw new IOException("chmod " + path, e);
        }
    }

    /**
     * Gives the mode to the path and its ancestors, up to the first that already has every bit of
     * it. The root is never changed.
     */
    public static void chmodParents(String path, int mode) throws IOException {
        // Stops before the root, which has no parent. For /a/b/c, c is checked first, then b, then
        // a; if b already has every bit, a is left alone.
        for (File file = new File(path); file.getParentFile() != null; file = file.getParentFile()) {
            try {
                // st_mode also carries file-type bits; masking with mode keeps only the bits asked
                // for.
                if ((Os.stat(file.getPath()).st_mode & mode) == mode) {
                    return;
                }
            } catch (ErrnoException e) {
                throw new IOException("stat " + file, e);
            }
            // chmod replaces the whole mode, so an ancestor missing one bit also loses any bits
            // outside mode.
            chmod(file.getPath(), mode);
        }
    }

    public static void chmodRecursive(String path, int mode, boolean includeSelf) throws IOException {
        if (includeSelf) {
            // With includeSelf false the top directory keeps its mode, while every descendant,
            // file or directory, gets the same mode.
            chmod(path, mode);
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                chmodRecursive(child.getPath(), mode, true);
            }
        }
    }

    public static void copyFile(File src, File dst, ProgressCallback callback) throws IOException {
        prepareFile(dst);
        long total = src.length();
        // The check comes after prepareFile, so the space of an old copy at dst, already deleted,
        // counts as free.
        if (dst.getParentFile().getUsableSpace() < total) {
            throw new DiskNoSpaceException("no space left for " + dst);
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                copied += count;
                // A zero-byte source never enters the loop, so nothing divides by zero and no
                // progress is reported. With full 64 KB reads of a 200 KB source, the values are
                // 0.32, 0.64, 0.96, then 1.0.
                callback.onProgress((float) copied / total);
            }
        }
    }
}
