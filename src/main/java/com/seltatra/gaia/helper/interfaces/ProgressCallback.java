/*
 * Receives progress as a fraction; FileUtils.copyFile passes bytes copied over total bytes.
 */
package com.seltatra.gaia.helper.interfaces;

public interface ProgressCallback {
    void onProgress(float progressRate);
}
