/*
 * Lets a caller supply only the Retrofit call for an endpoint whose body is a bare list. The
 * default get runs that call synchronously on the current thread, returns the decoded list and
 * turns every failure into NetException.
 */
package org.eu.vooo.commons.net.supplier;

import java.util.List;

import org.eu.vooo.commons.net.exception.NetException;
import org.eu.vooo.commons.net.wrapper.IResultData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 通用列表供应者
 *
 */
@FunctionalInterface
public interface XNConvertListSupplier<D extends IResultData, LIST extends List<D>>  {
	Logger logger = LoggerFactory.getLogger(XNConvertListSupplier.class);

	/**
	 * 获取数据
	 */
	default LIST get() {
		try {
			// A non-2xx response becomes NetException with its code and error body.
			Response<LIST> response = request().execute();
			if (!response.isSuccessful()) {
				throw new NetException(response.code() + " " + response.errorBody().string());
			}
			return response.body();
		} catch (Exception e) {
			logger.error("发生异常", e);
			// The message keeps only the original text; the cause is logged above but not
			// attached.
			throw new NetException("获取数据异常: " + e.getMessage());
		}
	}

	/**
	 * 发出请求
	 */
	Call<LIST> request() throws Exception;
}
