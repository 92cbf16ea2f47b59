/*
 * Empty marker interface with no members.
 */
package com.epson.moverio.library.usb;

public interface UsbCallback
{
}
