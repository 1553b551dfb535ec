// Stand-in for App Inventor's runtime (the host that loads these extensions): hands a component's
// event to its screen.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
  private EventDispatcher() {
  }

  public static void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
    component.form.dispatchEvent(component, eventName, args);
  }
}
