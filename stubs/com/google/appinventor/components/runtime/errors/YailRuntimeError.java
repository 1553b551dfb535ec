// Stand-in for App Inventor's runtime (the host that loads these extensions): an error a block
// shows to the user. The error type names the component that raised it.
package com.google.appinventor.components.runtime.errors;

public class YailRuntimeError extends RuntimeException {
  public YailRuntimeError(String message, String errorType) {
    // Drops errorType, unlike App Inventor, whose error keeps it.
    super(message);
  }
}
