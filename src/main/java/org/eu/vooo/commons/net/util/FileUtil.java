/*
 * Helpers for moving files over Retrofit. Bytes become a multipart form part for upload. A
 * download call is executed synchronously and streamed to disk, while a DownloadListener hears
 * onStart, then progress, then onFinish or onFail.
 */
package org.eu.vooo.commons.net.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.eu.vooo.commons.lang.exception.ServiceException;
import org.eu.vooo.commons.net.listener.DownloadListener;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 文件工具类
 *
 */
public class FileUtil {

    public static final String DEFAULT_FORM_DATA_FILE_NAME = "file";

    /**
     * 将字节转换为文件上传形式
     */
    public static MultipartBody.Part toRequestBody(byte[] fileBytes, String fileName) throws ServiceException {
        return toRequestBody(fileBytes, DEFAULT_FORM_DATA_FILE_NAME, fileName);
    }

    public static MultipartBody.Part toRequestBody(byte[] fileBytes, String formDataFileName,
                                                   String fileName) throws ServiceException {
        // A null array fails here with NullPointerException; an empty one is refused, so no
        // zero-length part is sent.
        if (fileBytes.length <= 0) {
            throw new ServiceException("文件上传异常");
        }
        // Every part is labelled with the media type multipart/form-data, whatever the bytes hold.
        RequestBody fileRequestBody = RequestBody.create(fileBytes,
                MediaType.parse("multipart/form-data"));
        return MultipartBody.Part.createFormData(formDataFileName, fileName, fileRequestBody);
    }

    /**
     * 执行下载请求并将文件保存到 path，过程通知 listener；进度为已下载的百分比，仅在长度已知时通知
     */
    public static void download(Call<ResponseBody> call, String path, DownloadListener listener) {
        listener.onStart();
        try {
            Response<ResponseBody> response = call.execute();
            ResponseBody body = response.body();
            // On this path onFail gets only the status code, and neither progress nor onFinish is
            // reported.
            if (!response.isSuccessful() || body == null) {
                listener.onFail("文件下载异常: " + response.code());
                return;
            }
            long total = body.contentLength();
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            try (InputStream inputStream = body.byteStream();
                 OutputStream outputStream = Files.newOutputStream(Paths.get(path))) {
                byte[] buffer = new byte[8192];
                long current = 0;
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    current += read;
                    if (total > 0) {
                        // OkHttp reports -1 for an unknown length, and the total > 0 guard skips
                        // progress then and avoids dividing by zero. Long arithmetic keeps current
                        // * 100 from overflowing. For 20000 bytes read as 8192, 8192 and 3616,
                        // listeners see 40, 81 and 100.
                        listener.onProgress((int) (current * 100 / total));
                    }
                }
            }
            // Reached only after the try-with-resources has closed both streams.
            listener.onFinish(path);
        } catch (Exception e) {
            listener.onFail("文件下载异常: " + e);
        }
    }

}
