// Stand-in for App Inventor's runtime (the host that loads these extensions): a component with no
// view, tied to its screen.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent {
  protected final Form form;

  protected AndroidNonvisibleComponent(Form form) {
    this.form = form;
  }
}
