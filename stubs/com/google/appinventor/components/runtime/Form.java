// Stand-in for App Inventor's runtime (the host that loads these extensions): the screen, an
// activity that contains its components and receives their events.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public class Form extends Activity implements ComponentContainer {
  /** What the screen's blocks do with an event. */
  public interface EventHandler {
    void handle(AndroidNonvisibleComponent component, String eventName, Object[] args);
  }

  private EventHandler eventHandler;

  public void setEventHandler(EventHandler eventHandler) {
    this.eventHandler = eventHandler;
  }

  @Override
  public Form $form() {
    return this;
  }

  @Override
  public Activity $context() {
    return this;
  }

  void dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
    if (eventHandler != null) {
      eventHandler.handle(component, eventName, args);
    }
  }
}
