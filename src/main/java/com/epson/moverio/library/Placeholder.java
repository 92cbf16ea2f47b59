/*
 * Empty class with no fields, methods or constructors declared.
 */
package com.epson.moverio.library;

public class Placeholder {
}
