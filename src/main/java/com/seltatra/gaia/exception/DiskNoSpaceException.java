/*
 * An IOException that FileUtils.copyFile throws when the target volume has less usable space than
 * the source file.
 */
package com.seltatra.gaia.exception;

import java.io.IOException;

public class DiskNoSpaceException extends IOException {
    public DiskNoSpaceException(String message) {
        super(message);
    }
}
