/*
 * The outcome of an HttpAPIController request: the body text, or fail with nothing.
 */
package com.jalvolix.ar;

interface HttpAPIControllerListener {
    void success(String data);

    void fail();
}
