/*
 * Marker type that narrows OkHttp interceptors; it declares no members of its own.
 */
package org.eu.vooo.commons.net.interceptor;

import okhttp3.Interceptor;

public interface XIInterceptor extends Interceptor {

}
