package org.eu.vooo.commons.net.header;

/**
 * Name/value pair that AbstractHeaderInterceptor puts on outgoing requests, replacing any
 * same-named header.
 */
public interface IHeader {
    /**
     * Header键
     *
     * @return Header键
     */
    String getName();

    /**
     * Header值
     *
     * @return Header值
     */
    String getValue();
}
