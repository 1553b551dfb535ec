/*
 * Runs the four extension components from a text script, acting as their host under Robolectric so
 * no device is needed. main hands the class to JUnit, and its Robolectric runner gives run an
 * Android environment. run builds one Form, seeds ANDROID_ID, sends every dispatched event to
 * standard output and creates each component against that Form. Each script line then goes through
 * call. call finds a block method by reflection with block, and convert and number turn each
 * argument text into that method's parameter type.
 */
import android.provider.Settings;

import com.garbevia.sparkshiftprotocol.GarbeViaProtocol;
import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.YailList;

import de.cyvovel.minSdk21.minSdk21;
import io.miredex.kaywictest_31355.androidid.androidid;
import uk.co.dradeza.justhmac256hash.JustHmac256Hash;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example screen: does App Inventor's part for the four extensions under Robolectric. It builds
 * the Form, creates each component with it, then reads block calls from standard input, one a line:
 * "Component.Member arg|arg|...". It prints what a call returns as "= value", each event that the
 * screen receives as "Component.Event(arg, ...)" and a failed call as "error: message".
 */
@RunWith(RobolectricTestRunner.class)
public class Screen {
  /**
   * Each class here needs a public constructor that takes a ComponentContainer, and a script names
   * it by its simple class name.
   */
  private static final Class<?>[] COMPONENTS = {
    GarbeViaProtocol.class, minSdk21.class, androidid.class, JustHmac256Hash.class
  };

  public static void main(String[] args) {
    // Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
    // Form and Settings need before run starts.
    Result result = new JUnitCore().run(Screen.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Exits with 0 when the test passed and 1 when it failed, which includes any exception that
    // escapes run.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // setup() takes the activity through its creation lifecycle, so the Form has a working content
    // resolver before anything uses it.
    Form form = Robolectric.buildActivity(Form.class).setup().get();
    // The device's part: a random ANDROID_ID of 16 hex digits, as a device makes on its first start.
    Settings.Secure.putString(form.getContentResolver(), Settings.Secure.ANDROID_ID,
        String.format("%016x", new SecureRandom().nextLong()));
    // The handler is set before the components are built, so an event raised inside a constructor
    // is printed too.
    form.setEventHandler((component, eventName, args) -> System.out.println(
        component.getClass().getSimpleName() + "." + eventName + "(" + join(args) + ")"));
    Map<String, Object> components = new HashMap<>();
    for (Class<?> type : COMPONENTS) {
      // The map key, such as JustHmac256Hash, is the part before the dot in a script line.
      components.put(type.getSimpleName(), type.getConstructor(ComponentContainer.class).newInstance(form));
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    // readLine returns null at end of input, which ends the script.
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      // Blank lines and lines that start with # are skipped, so a script can carry comments.
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      try {
        call(components, line);
      } catch (InvocationTargetException e) {
        System.out.println("error: " + e.getCause().getMessage());
      } catch (Exception e) {
        System.out.println("error: " + e.getMessage());
      }
    }
  }

  private static void call(Map<String, Object> components, String line) throws Exception {
    int space = line.indexOf(' ');
    String name = space < 0 ? line : line.substring(0, space);
    // Only the first space splits the line. "A.B x y|z" gives name A.B and the arguments "x y" and
    // "z". The limit -1 keeps empty fields, so "A.B x|" passes two arguments with the second
    // empty, and "A.B " passes one empty argument.
    String[] texts = space < 0 ? new String[0] : line.substring(space + 1).split("\\|", -1);
    int dot = name.indexOf('.');
    // A name with no dot, or an unknown component, leaves component null, and the null method that
    // follows gives the "no block" error.
    Object component = dot < 0 ? null : components.get(name.substring(0, dot));
    // Arity tells apart members that share a name, such as a property's getter with no argument
    // and its setter with one.
    Method method = component == null ? null : block(component.getClass(), name.substring(dot + 1), texts.length);
    if (method == null) {
      throw new IllegalArgumentException("no block " + name + " with " + texts.length + " arguments");
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[texts.length];
    for (int i = 0; i < texts.length; i++) {
      args[i] = convert(texts[i], types[i]);
    }
    Object result = method.invoke(component, args);
    // A void block prints nothing, and a block that returns null prints "= null".
    if (method.getReturnType() != void.class) {
      System.out.println("= " + result);
    }
  }

  /** Like App Inventor, only members marked as blocks of a class marked as an extension. */
  private static Method block(Class<?> type, String member, int arity) {
    // Both annotations must be on the class, and SimpleObject must have external set. Without them
    // no member of the class can be called.
    SimpleObject object = type.getAnnotation(SimpleObject.class);
    if (object == null || !object.external() || !type.isAnnotationPresent(DesignerComponent.class)) {
      return null;
    }
    // getMethods includes inherited public members, and the first match wins. SimpleEvent methods
    // never match, so a script can receive events but cannot call them.
    for (Method method : type.getMethods()) {
      if (method.getName().equals(member) && method.getParameterCount() == arity
          && (method.isAnnotationPresent(SimpleFunction.class) || method.isAnnotationPresent(SimpleProperty.class))) {
        return method;
      }
    }
    return null;
  }

  private static Object convert(String text, Class<?> type) {
    // Number texts are trimmed first, so " 5" parses.
    if (type == int.class) {
      return Integer.parseInt(text.trim());
    }
    if (type == double.class) {
      return Double.parseDouble(text.trim());
    }
    if (type == boolean.class) {
      // Boolean.parseBoolean would turn any other text into false, so only exact lowercase true or
      // false is accepted.
      if (!text.equals("true") && !text.equals("false")) {
        throw new IllegalArgumentException("not true or false: " + text);
      }
      return Boolean.parseBoolean(text);
    }
    if (type == YailList.class) {
      if (!text.startsWith("[") || !text.endsWith("]")) {
        throw new IllegalArgumentException("not a list: " + text);
      }
      // "[1, 2.5, x]" becomes the items 1, 2.5 and "x", while "[]" gives an empty list. The
      // brackets are required.
      String body = text.substring(1, text.length() - 1);
      List<Object> items = new ArrayList<>();
      for (String item : body.isEmpty() ? new String[0] : body.split(",", -1)) {
        items.add(number(item.trim()));
      }
      return YailList.makeList(items);
    }
    // Any other parameter type receives the text as a String, with each backslash-n pair turned
    // into a line break so a one-line script can carry multi-line text.
    return text.replace("\\n", "\n");
  }

  /**
   * Tries Integer, then Double, and otherwise keeps the text. "7" gives 7, "7.5" gives 7.5, "1e3"
   * gives 1000.0, and "" or "x" stay strings.
   */
  private static Object number(String item) {
    try {
      return Integer.valueOf(item);
    } catch (NumberFormatException notInteger) {
      try {
        return Double.valueOf(item);
      } catch (NumberFormatException notNumber) {
        return item;
      }
    }
  }

  private static String join(Object[] args) {
    // Arrays.toString gives "[a, b]", and dropping the first and last characters leaves "a, b". No
    // arguments give an empty string.
    String text = Arrays.toString(args);
    return text.substring(1, text.length() - 1);
  }
}
