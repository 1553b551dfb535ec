// Stand-in for App Inventor's runtime (the host that loads these extensions): marks a component.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DesignerComponent {
  int version();

  ComponentCategory category();

  boolean nonVisible() default false;

  String description() default "";

  String iconName() default "";
}
