/*
 * Like a plain completion callback, except that complete carries a long, dtGap.
 */
package com.jalvolix.ar;

interface IndexIatControllerListener {
    void complete(long dtGap);

    void fail();
}
