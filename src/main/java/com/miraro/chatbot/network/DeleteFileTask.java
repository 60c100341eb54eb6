/*
 * Wraps one file as a Runnable whose run passes it to FileUploader.uploadFile.
 */
package com.miraro.chatbot.network;

import com.miraro.chatbot.utils.FileUploader;

import java.io.File;

public class DeleteFileTask  implements Runnable {

    private File file;

    public DeleteFileTask(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        FileUploader.uploadFile(file);
    }

}
