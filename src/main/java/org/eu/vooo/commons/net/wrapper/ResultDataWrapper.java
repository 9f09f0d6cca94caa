/*
 * Holds one decoded payload object; data stays null until setData assigns it.
 */
package org.eu.vooo.commons.net.wrapper;

/**
 * 通用对象包装形式
 *
 */
public class ResultDataWrapper<D extends IResultData> implements IResultDataWrapper<D> {
    private D data;

    public void setData(D data) {
        this.data = data;
    }

    @Override
    public D getData() {
        return data;
    }
}
