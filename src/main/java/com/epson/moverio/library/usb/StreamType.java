package com.epson.moverio.library.usb;

/** Each Interface has stream type */
public enum StreamType {
  /**
   * getType of each stream interface returns one of these; filterByType matches on it.
   */
  AUDIO,
  VIDEO
}
