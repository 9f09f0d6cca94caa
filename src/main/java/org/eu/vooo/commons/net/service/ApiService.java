package org.eu.vooo.commons.net.service;

/**
 * API 服务接口层
 * 注意：请继承使用此接口
 *
 */
public interface ApiService {

}
