package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;

import lombok.Getter;
import lombok.Setter;

/**
 * The fields of an HTTP/2 header block, first line "METHOD scheme://authority/path HTTP/2.0" or "HTTP/2.0 STATUS".
 */
@Getter
@Setter
public class Http2Fields extends HttpFields {

    /**
     * Lombok generates isPushPromise and setPushPromise.
     */
    private boolean pushPromise;
}
