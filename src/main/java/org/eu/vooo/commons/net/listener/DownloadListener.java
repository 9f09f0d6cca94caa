/*
 * Callback contract for a download: start, progress updates, finish with a path, or failure.
 */
package org.eu.vooo.commons.net.listener;

/**
 * 下载监听器
 *
 */
public interface DownloadListener {

    void onStart();

    void onProgress(int currentProgress);

    void onFinish(String path);

    void onFail(String errorinfo);
}
