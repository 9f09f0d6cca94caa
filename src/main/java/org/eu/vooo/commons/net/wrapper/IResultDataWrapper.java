package org.eu.vooo.commons.net.wrapper;

/**
 * 通用对象包装形式
 *
 */
public interface IResultDataWrapper<D extends IResultData> extends IResultWrapper<D> {
}
