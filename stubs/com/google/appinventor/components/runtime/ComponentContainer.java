// Stand-in for App Inventor's runtime (the host that loads these extensions): what a component is
// created in.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
  Form $form();

  Activity $context();
}
