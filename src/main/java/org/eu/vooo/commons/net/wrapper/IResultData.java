package org.eu.vooo.commons.net.wrapper;

import java.io.Serializable;

/**
 * 通用结果对象
 *
 */
public interface IResultData extends Serializable {
}
