/*
 * Gives the wrapper suppliers one way to pull the payload out.
 */
package org.eu.vooo.commons.net.wrapper;

/**
 * 结果包装类
 *
 */
public interface IResultWrapper<D> {

    D getData();

}
