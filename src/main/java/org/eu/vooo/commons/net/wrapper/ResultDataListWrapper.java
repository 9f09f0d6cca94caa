/*
 * Mutable holder for a decoded list payload; getData returns null until setData has been called.
 */
package org.eu.vooo.commons.net.wrapper;

import java.util.List;

/**
 * 通用List包装形式
 *
 */
public class ResultDataListWrapper<D extends IResultData> implements IResultDataListWrapper<D> {

    private List<D> data;

    public void setData(List<D> data) {
        this.data = data;
    }

    @Override
    public List<D> getData() {
        return data;
    }

}
