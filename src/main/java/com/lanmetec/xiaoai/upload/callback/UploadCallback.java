/*
 * Receiver of an upload's final status code.
 */
package com.lanmetec.xiaoai.upload.callback;

public interface UploadCallback {
    void onResult(int code);
}
