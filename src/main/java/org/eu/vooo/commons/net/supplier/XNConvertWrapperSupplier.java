/*
 * Runs a caller-supplied Retrofit call whose body wraps one object, unwraps it through getData and
 * returns it; a non-2xx status or any thrown exception ends as NetException.
 */
package org.eu.vooo.commons.net.supplier;

import org.eu.vooo.commons.net.exception.NetException;
import org.eu.vooo.commons.net.wrapper.IResultData;
import org.eu.vooo.commons.net.wrapper.IResultDataWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 通用包装类供应者
 *
 */
@FunctionalInterface
public interface XNConvertWrapperSupplier<D extends IResultData, W extends IResultDataWrapper<D>> {
    Logger logger = LoggerFactory.getLogger(XNConvertWrapperSupplier.class);

	/**
	 * 获取数据
	 */
	default D get() {
		try {
			Response<W> response = request().execute();
			if (!response.isSuccessful()) {
				throw new NetException(response.code() + " " + response.errorBody().string());
			}
			W wrapper = response.body();
			// Without -ea this line is skipped, and a null body surfaces as NullPointerException
			// at getData, which is then rethrown as NetException.
			assert wrapper != null;
			return wrapper.getData();
		} catch (Exception e) {
            logger.error("发生异常", e);
			throw new NetException("获取数据异常: " + e.getMessage());
		}
	}

	/**
	 * 发出请求
	 */
	Call<W> request() throws Exception;
}
