/*
 * Exercises the protocol component on a Robolectric Form. The Form's handler records each event as
 * "Name[args]", and events() drains that record between checks. Outgoing checks compare command
 * builders with frames built here by frame and text, and check the exact YailRuntimeError messages
 * for bad input. Incoming checks feed frames through ParseBytes and assert the events raised and
 * the values cached. The preset tests fill the cache with receivePresetValues, then check export
 * and import text against a CRC32 checksum line made by checksummed.
 */
package com.garbevia.sparkshiftprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.google.appinventor.components.runtime.util.YailList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarbeViaProtocolTest {
  /**
   * The message this test expects with the warning whose code bytes are 0x20 and 0x02.
   */
  private static final String GYRO = "Launch control needs the gyroscope addon, but it is not available.";

  /**
   * Filled by the handler installed in createOnScreen and emptied by events(). It is an instance
   * field, so each test starts empty.
   */
  private final List<String> events = new ArrayList<>();
  private GarbeViaProtocol protocol;

  @Before
  public void createOnScreen() {
    Form form = Robolectric.buildActivity(Form.class).setup().get();
    form.setEventHandler((component, name, args) -> events.add(name + Arrays.toString(args)));
    protocol = new GarbeViaProtocol(form);
  }

  /** A frame as the jobs describe it: signed bytes, 0xA5, opcode, length, payload, XOR checksum. */
  private static List<Object> frame(int opcode, int... payload) {
    // Bytes are stored as signed ints, so 0xA5 is -91 and opcode 0x83 is -125. frame(0x01) gives
    // [-91, 1, 0, 1]: the checksum is opcode ^ length = 1 ^ 0 = 1, which matches
    // StatusCommandBytes.
    List<Object> bytes = new ArrayList<>(Arrays.asList(-91, (int) (byte) opcode, payload.length));
    int checksum = opcode ^ payload.length;
    for (int b : payload) {
      bytes.add((int) (byte) b);
      // The checksum XORs the unsigned values and is cast to a signed byte only at the end.
      checksum ^= b;
    }
    bytes.add((int) (byte) checksum);
    return bytes;
  }

  private static int[] text(int first, String text) {
    // The first byte is a key index or preset slot, and each char follows as its code. text(17,
    // "90") gives [17, 57, 48].
    int[] bytes = new int[text.length() + 1];
    bytes[0] = first;
    for (int i = 0; i < text.length(); i++) {
      bytes[i + 1] = text.charAt(i);
    }
    return bytes;
  }

  private void receive(int opcode, int... payload) {
    // Sends one complete frame with a correct checksum through the parser.
    protocol.ParseBytes(YailList.makeList(frame(opcode, payload)));
  }

  private List<String> events() {
    // Returns a copy, then clears the record, so each assertion sees only the events since the
    // previous call.
    List<String> seen = new ArrayList<>(events);
    events.clear();
    return seen;
  }

  private static void fails(String message, ThrowingRunnable call) {
    // Checks both the exception type and its exact message.
    assertEquals(message, assertThrows(YailRuntimeError.class, call).getMessage());
  }

  private static String checksummed(String body) {
    CRC32 crc = new CRC32();
    crc.update(body.getBytes(StandardCharsets.ISO_8859_1));
    // CRC32 runs over the ISO-8859-1 bytes of everything before the checksum line and is written
    // as 8 uppercase hex digits, so a value of 0x1F becomes 0000001F.
    return body + "\nchecksum=" + String.format("%08X", crc.getValue());
  }

  /** Fills the cache with a value for every preset key, as the firmware answers get commands. */
  private void receivePresetValues() {
    Object[] keys = protocol.PresetKeysList().toArray();
    for (int i = 0; i < keys.length; i++) {
      // Key byte 15 + i names the i-th preset key, because the preset keys are indices 15 to 32 of
      // AllKeysList. ign.map gets '=', '%' and a tab so that export has to escape them.
      String value = keys[i].equals("ign.map") ? "10,12=x%\t" : "v" + i;
      receive(0x83, text(15 + i, value));
    }
    // Drops the GotValue events so that tests start with an empty record.
    events.clear();
  }

  @Test
  public void requestAndAccessCommands() {
    assertEquals(Arrays.asList(-91, 1, 0, 1), protocol.StatusCommandBytes());
    // GetCommandBytes sends key index 17 for rev.limit_rpm, and the checksum is 2 ^ 1 ^ 17 = 18.
    assertEquals(Arrays.asList(-91, 2, 1, 17, 18), protocol.GetCommandBytes("rev.limit_rpm"));
    assertEquals(frame(0x04), protocol.SchemaCommandBytes());
    assertEquals(frame(0x05), protocol.LockCommandBytes());
    assertEquals(frame(0x06, '1', '2', '3', '4'), protocol.UnlockCommandBytes("1234"));
    assertEquals(frame(0x07, '1', '2', '3', '4', 'a', '_', '-', 'Z'), protocol.ChangePinCommandBytes("1234", "a_-Z"));
    assertEquals(frame(0x0B), protocol.LockFlashCommandBytes());
    assertEquals(frame(0x0C, 'k', '-', '9'), protocol.UnlockFlashCommandBytes("k-9"));
    // true is sent as the payload byte 1.
    assertEquals(frame(0x0A, 1), protocol.SetFirmwareWarningsEnabledCommandBytes(true));
  }

  @Test
  public void requestRulesRejectUnknownKeysAndBadPins() {
    fails("Unknown key: no.such_key", () -> protocol.GetCommandBytes("no.such_key"));
    // The space makes this PIN invalid even though it has four characters.
    fails("Invalid pin.", () -> protocol.UnlockCommandBytes("12 4"));
    fails("Invalid passkey.", () -> protocol.UnlockFlashCommandBytes("pass.key"));
    // The same length message covers both a new PIN that is too long and an old PIN that is too
    // short.
    fails("PINs must be exactly 4 characters.", () -> protocol.ChangePinCommandBytes("1234", "12345"));
    fails("PINs must be exactly 4 characters.", () -> protocol.ChangePinCommandBytes("123", "1234"));
  }

  @Test
  public void settingsWrites() {
    // A set frame carries the key index and then the value as ASCII text.
    assertEquals(frame(0x03, 17, '9', '0', '0', '0'), protocol.SetCommandBytes("rev.limit_rpm", "9000"));
    assertEquals(frame(0x03, 20, '2'), protocol.SetLaunchAxisCommandBytes(2));
    assertEquals(frame(0x03, 21, '1'), protocol.SetLaunchInvertAxisCommandBytes(true));
    assertEquals(frame(0x03, text(15, "Track")), protocol.SetPresetNameCommandBytes("Track"));
    assertEquals(frame(0x03, 29, '0'), protocol.SetTemperatureProtectionEnabledCommandBytes(false));
    assertEquals(frame(0x03, text(30, "105.5")), protocol.SetTemperatureLimitCCommandBytes(105.5));
    // The integer 4 is sent as "4.0", the text form of the double value.
    assertEquals(frame(0x03, text(31, "4.0")), protocol.SetTemperatureRetardDegCommandBytes(4));
  }

  @Test
  public void settingsRulesRejectBadValues() {
    fails("Missing value.", () -> protocol.SetCommandBytes("rev.limit_rpm", ""));
    fails("Only ASCII text is supported.", () -> protocol.SetCommandBytes("preset.name", "Caf\u00e9"));
    fails("value cannot contain new lines.", () -> protocol.SetCommandBytes("ign.map", "1\n2"));
    String name65 = String.format("%065d", 0);
    // The 64-character limit holds through the dedicated setter and also through SetCommandBytes
    // with the preset.name key.
    fails("Preset name must be 64 characters or less.", () -> protocol.SetPresetNameCommandBytes(name65));
    fails("Preset name must be 64 characters or less.", () -> protocol.SetCommandBytes("preset.name", name65));
    fails("Axis must be 0, 1, or 2.", () -> protocol.SetLaunchAxisCommandBytes(3));
    fails("Axis must be 0, 1, or 2.", () -> protocol.SetLaunchAxisCommandBytes(-1));
  }

  @Test
  public void flashPresetSlots() {
    assertEquals(frame(0x08, 3), protocol.SavePresetCommandBytes(3));
    assertEquals(frame(0x09, 7), protocol.LoadPresetCommandBytes(7));
    assertEquals(frame(0x0D, 0), protocol.GetPresetNameCommandBytes(0));
    assertEquals(frame(0x0E, text(2, "Rain")), protocol.SetPresetNameByIndexCommandBytes(2, "Rain"));
    // Slots run from 0 to 7, so 8 and -1 are both rejected.
    fails("Preset index must be between 0 and 7.", () -> protocol.SavePresetCommandBytes(8));
    fails("Preset index must be between 0 and 7.", () -> protocol.SetPresetNameByIndexCommandBytes(-1, "Rain"));
  }

  @Test
  public void receivingTelemetry() {
    // A literal raw frame. This one telemetry frame raises both GotTelemetry and GotStatus and
    // updates the three read-only values.
    protocol.ParseBytes(YailList.makeList(new Object[] {-91, -127, 6, 16, 39, -106, 0, 56, -1, -31}));
    assertEquals(Arrays.asList("GotTelemetry[10000, 15.0, -20.0]", "GotStatus[10000, 15.0, -20.0, false, false, false]"),
        events());
    assertEquals(10000, protocol.CurrentRpm());
    assertEquals(15.0, protocol.IgnitionAngleDeg(), 0);
    assertEquals(-20.0, protocol.LaunchControlAngleDeg(), 0);
  }

  @Test
  public void receivingEachFrameKind() {
    receive(0x82, 0x03, 2);
    assertEquals(Arrays.asList("HandleUnlockStateUpdate[true]", "HandleImuReadyUpdate[true]",
        "HandleGyroscopeAvailabilityUpdate[true]", "HandleCurrentActivePresetUpdate[2]", "GotState[true, true, false]"),
        events());
    // Sending the same state again raises only GotState. The update events fire only when a field
    // changes.
    receive(0x82, 0x03, 2);
    assertEquals(Arrays.asList("GotState[true, true, false]"), events());
    assertTrue(protocol.IsUnlocked() && protocol.HasGyroscope());
    assertEquals(2, protocol.CurrentActivePreset());

    receive(0x83, text(1, "1234"));
    // A value frame both caches the text and raises GotValue. CurrentRpm then reads the cached
    // 1234 as an int.
    assertEquals(Arrays.asList("GotValue[runtime.current_rpm, 1234]"), events());
    assertEquals("1234", protocol.Value("runtime.current_rpm"));
    assertEquals(1234, protocol.CurrentRpm());

    receive(0x84, text(17, "rev.limit_rpm int 1000 12000 9000 revs per minute"));
    // A schema line cut short after the type gives a parse warning with target "schema" instead of
    // GotSchema.
    receive(0x84, text(17, "rev.limit_rpm int"));
    receive(0x85, 0x10, 0x11);
    receive(0x86, 0x03);
    receive(0x87, 0x05);
    receive(0x88, 0x20, 0x02);
    receive(0x89, text(2, "Rain"));
    // Only the slot 2 name, which matches CurrentActivePreset from above, also raises
    // HandlePresetNameUpdate and sets PresetName. The slot 3 name only raises GotPresetName.
    receive(0x89, text(3, "Dry"));
    // An opcode the parser does not handle still raises an event, GotUnknownFrame.
    receive(0x90);
    assertEquals(Arrays.asList("GotSchema[rev.limit_rpm, int, 1000, 12000, 9000, revs per minute]",
        "GotWarning[schema, parse]", "GotWarningMessage[schema, parse, Firmware warning schema target parse]",
        "GotError[0x10, 0x11]", "Done[0x03]", "Ack[5]",
        "GotWarning[0x20, 0x02]", "GotWarningMessage[0x20, 0x02, " + GYRO + "]",
        "HandlePresetNameUpdate[Rain]", "GotPresetName[2, Rain]", "GotPresetName[3, Dry]", "GotUnknownFrame[0x90]"),
        events());
    assertEquals("0x10", protocol.LastErrorCode());
    assertEquals("0x03", protocol.LastDoneCommand());
    assertEquals("Rain", protocol.PresetName());
  }

  @Test
  public void receivingRecoversFromSplitNoisyAndBadFrames() {
    List<Object> ack = frame(0x87, 0x09);
    // The noise bytes before the start byte are skipped, and a frame split across two calls is
    // joined before it raises Ack.
    protocol.ParseBytes(YailList.makeList(Arrays.asList(0x12, 0x34, ack.get(0), ack.get(1))));
    protocol.ParseBytes(YailList.makeList(ack.subList(2, ack.size())));
    assertEquals(Arrays.asList("Ack[9]"), events());

    // The last byte, 0, is not the XOR checksum, so the frame is rejected with a checksum warning
    // that names its opcode.
    protocol.ParseBytes(YailList.makeList(new Object[] {-91, -121, 1, 9, 0}));
    assertEquals(Arrays.asList("GotWarning[checksum, 0x87]",
        "GotWarningMessage[checksum, 0x87, Received Bluetooth frame checksum is invalid.]"), events());

    // With warnings disabled, the bad frame raises nothing, and the next good frame is still
    // parsed.
    protocol.WarningEventsEnabled(false);
    protocol.ParseBytes(YailList.makeList(new Object[] {-91, -121, 1, 9, 0}));
    receive(0x87, 0x0A);
    assertEquals(Arrays.asList("Ack[10]"), events());

    protocol.ParseBytes(YailList.makeList(ack.subList(0, 3)));
    // Drops the three buffered bytes of the partial frame, so the next frame parses normally.
    protocol.ResetBluetoothParser();
    receive(0x87, 0x0B);
    assertEquals(Arrays.asList("Ack[11]"), events());
  }

  @Test
  public void receivingDropsAFrameLeftIncompletePastTheTimeout() throws Exception {
    protocol.RxFrameTimeoutMs(1);
    protocol.ParseBytes(YailList.makeList(frame(0x87, 0x09).subList(0, 3)));
    // Sleeping 20 ms runs past the 1 ms timeout. The timeout warning then appears when the next
    // bytes arrive, before that frame's Ack.
    Thread.sleep(20);
    receive(0x87, 0x0C);
    assertEquals(Arrays.asList("GotWarning[timeout, 0x87]",
        "GotWarningMessage[timeout, 0x87, Received Bluetooth frame timed out before it was complete.]", "Ack[12]"),
        events());
  }

  @Test
  public void valuesAndKeys() throws Exception {
    receive(0x83, text(17, "9000"));
    assertTrue(protocol.HasValue("rev.limit_rpm"));
    assertEquals("9000", protocol.Value("rev.limit_rpm"));
    protocol.ClearValues();
    assertFalse(protocol.HasValue("rev.limit_rpm"));
    // An uncached key reads as an empty string rather than throwing.
    assertEquals("", protocol.Value("rev.limit_rpm"));
    assertEquals(".skst", protocol.PresetFileExtension());

    List<Object> keys = protocol.AllKeysList();
    assertEquals(33, keys.size());
    assertEquals("rev.limit_rpm", keys.get(17));
    // The preset keys are the last 18 of the 33 keys, indices 15 to 32.
    assertEquals(keys.subList(15, 33), protocol.PresetKeysList());
    List<Object> fromKeyFunctions = new ArrayList<>();
    // Calls every declared method whose name starts with Key, with no arguments. The set check
    // then shows that each key has a matching getter.
    for (Method method : GarbeViaProtocol.class.getDeclaredMethods()) {
      if (method.getName().startsWith("Key")) {
        fromKeyFunctions.add(method.invoke(protocol));
      }
    }
    assertEquals(33, fromKeyFunctions.size());
    assertEquals(new HashSet<>(keys), new HashSet<>(fromKeyFunctions));
    // Both the nested GarbeViaKey and the top-level GarbeViaKey must expose 33 static fields whose
    // values are exactly the keys.
    for (Class<?> holder : new Class<?>[] {GarbeViaProtocol.GarbeViaKey.class, GarbeViaKey.class}) {
      List<Object> constants = new ArrayList<>();
      for (Field field : holder.getFields()) {
        constants.add(field.get(null));
      }
      assertEquals(33, constants.size());
      assertEquals(new HashSet<>(keys), new HashSet<>(constants));
    }
    // A malformed key name gives "Invalid key", which differs from the "Unknown key" that
    // GetCommandBytes gives for a well-formed name not in the list.
    fails("Invalid key: rev-limit", () -> protocol.Value("rev-limit"));
    fails("Invalid key: rev limit", () -> protocol.HasValue("rev limit"));
  }

  @Test
  public void presetExport() {
    receivePresetValues();
    List<Object> reads = protocol.ReadPresetValuesCommandBytes();
    // The read frames are one get frame per preset key, in key order from index 15 to 32.
    assertEquals(18, reads.size());
    assertEquals(frame(0x02, 15), reads.get(0));
    assertEquals(frame(0x02, 32), reads.get(17));

    String text = protocol.ExportPresetText();
    String[] lines = text.split("\n");
    assertEquals("GARBEVIA_PRESET v1", lines[0]);
    assertEquals("preset.name=v0", lines[1]);
    // Export percent-escapes '=', '%' and tab as %3D, %25 and %09, so a value cannot break the
    // key=value line.
    assertEquals("ign.map=10,12%3Dx%25%09", lines[18]);
    // The final line is the CRC32 of all text before the last newline.
    assertEquals(checksummed(text.substring(0, text.lastIndexOf('\n'))), text);
  }

  @Test
  public void presetExportNeedsEveryPresetValue() {
    receive(0x83, text(17, "9000"));
    // Export needs every preset value cached. It names the first missing key in key order, which
    // is preset.name.
    fails("Missing cached preset value: preset.name", () -> protocol.ExportPresetText());
  }

  @Test
  public void presetImport() {
    receivePresetValues();
    String text = protocol.ExportPresetText();
    List<Object> sets = protocol.ImportPresetSetCommandBytes(checksummed("GARBEVIA_PRESET v1\nrev.limit_rpm=9000\npreset.name=Track"));
    // The file lists rev.limit_rpm first, but the returned set frames follow key index order, with
    // 15 (preset.name) before 17.
    assertEquals(Arrays.asList(frame(0x03, text(15, "Track")), frame(0x03, text(17, "9000"))), sets);

    protocol.ClearValues();
    // CRLF line endings are accepted. The escaped ign.map value comes back decoded, and re-export
    // gives identical text.
    protocol.LoadPresetTextIntoCache(text.replace("\n", "\r\n"));
    assertEquals("10,12=x%\t", protocol.Value("ign.map"));
    assertEquals(text, protocol.ExportPresetText());
  }

  @Test
  public void presetImportRulesApplyNothing() {
    String good = checksummed("GARBEVIA_PRESET v1\nrev.limit_rpm=9000");
    // Changing one digit after checksumming breaks the CRC.
    fails("Preset checksum is invalid.", () -> protocol.LoadPresetTextIntoCache(good.replace("9000", "9001")));
    fails("Preset checksum is missing.", () -> protocol.LoadPresetTextIntoCache("GARBEVIA_PRESET v1\nrev.limit_rpm=9000"));
    fails("Not a GarbeVia preset file.", () -> protocol.LoadPresetTextIntoCache(checksummed("PRESET v1\nrev.limit_rpm=9000")));
    fails("Invalid preset line.",
        () -> protocol.LoadPresetTextIntoCache(checksummed("GARBEVIA_PRESET v1\nrev.limit_rpm=9000\nrev.enabled")));
    // Only preset keys may appear in an import, so sys.version is refused.
    fails("Key is not preset-writable: sys.version",
        () -> protocol.ImportPresetSetCommandBytes(checksummed("GARBEVIA_PRESET v1\nrev.limit_rpm=9000\nsys.version=2")));
    fails("Preset has no settings.", () -> protocol.ImportPresetSetCommandBytes(checksummed("GARBEVIA_PRESET v1")));
    // None of the failed loads above cached anything, so a rejected file is applied in no part.
    assertFalse(protocol.HasValue("rev.limit_rpm"));
  }
}
