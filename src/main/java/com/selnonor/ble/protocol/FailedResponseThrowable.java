/*
 * Throwable carrying the failed protocol Response, using the response's status message as its
 * message.
 */
package com.selnonor.ble.protocol;

import com.selnonor.ble.protocol.receive.Response;

public class FailedResponseThrowable extends Throwable {

    private Response response;

    FailedResponseThrowable(Response response) {
        super(response.getStatusMsg());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
