// Stand-in for App Inventor's runtime (the host that loads these extensions): a blocks list.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class YailList extends ArrayList<Object> {
  private YailList(List<?> items) {
    super(items);
  }

  public static YailList makeList(List<?> items) {
    return new YailList(items);
  }

  public static YailList makeList(Object[] items) {
    return new YailList(Arrays.asList(items));
  }
}
