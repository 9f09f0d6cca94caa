package org.eu.vooo.commons.net.wrapper;

import java.util.List;

/**
 * 通用List包装形式
 *
 */
public interface IResultDataListWrapper<D extends IResultData> extends IResultWrapper<List<D>> {
}
