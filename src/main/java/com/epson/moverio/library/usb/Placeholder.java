/*
 * Declares an empty public class with no members in this package.
 */
package com.epson.moverio.library.usb;

public class Placeholder {}
