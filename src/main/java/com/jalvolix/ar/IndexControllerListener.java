/*
 * A two-way outcome with no payload: complete or fail.
 */
package com.jalvolix.ar;

interface IndexControllerListener {
    void complete();

    void fail();
}
