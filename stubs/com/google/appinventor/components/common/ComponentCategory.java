// Stand-in for App Inventor's runtime (the host that loads these extensions): palette categories.
package com.google.appinventor.components.common;

public enum ComponentCategory {
  EXTENSION
}
