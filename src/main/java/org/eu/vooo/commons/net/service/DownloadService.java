package org.eu.vooo.commons.net.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 文件下载
 *
 */
public interface DownloadService extends ApiService {

	/**
	 * 以流式方式下载指定地址的文件
	 */
	@GET
	@Streaming
	Call<ResponseBody> download(@Url String url);

}
