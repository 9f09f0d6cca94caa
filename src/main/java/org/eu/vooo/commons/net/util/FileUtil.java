package org.eu.vooo.commons.net.util;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.eu.vooo.commons.lang.exception.ServiceException;

/**
 * 文件工具类
 *
 */
public class FileUtil {

    /**
     * Form field name used when the caller gives none.
     */
    public static final String DEFAULT_FORM_DATA_FILE_NAME = "file";

    /**
     * 将字节转换为文件上传形式
     */
    public static MultipartBody.Part toRequestBody(byte[] fileBytes, String fileName) throws ServiceException {
        return toRequestBody(fileBytes, DEFAULT_FORM_DATA_FILE_NAME, fileName);
    }

    public static MultipartBody.Part toRequestBody(byte[] fileBytes, String formDataFileName,
                                                   String fileName) throws ServiceException {
        // Empty arrays are rejected; a null array throws NullPointerException instead.
        if (fileBytes.length <= 0) {
            throw new ServiceException("文件上传异常");
        }
        // Content type is always multipart/form-data, whatever the file holds.
        RequestBody fileRequestBody = RequestBody.create(fileBytes,
                MediaType.parse("multipart/form-data"));
        return MultipartBody.Part.createFormData(formDataFileName, fileName, fileRequestBody);
    }

}
