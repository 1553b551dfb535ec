/*
 * Builds outgoing binary command frames for an App Inventor Bluetooth link to the firmware, parses
 * the frames it sends back, and converts cached settings to and from a checksummed text preset
 * format. Every outgoing command goes through frame(), which wraps an opcode and payload as start
 * byte, opcode, length, payload and XOR checksum, returned as signed bytes for
 * BluetoothClient.SendBytes. Incoming bytes passed to ParseBytes feed a per-byte state machine
 * whose partial frame lives in the rx fields between calls. Each complete frame goes to
 * handleFrame, which updates the values cache and the typed fields and raises events. Keys travel
 * as their position in ALL_KEYS_CSV. The preset export, import and cache-load paths share the
 * values map, so ExportPresetText succeeds only after every preset key has a cached value.
 */
package com.garbevia.sparkshiftprotocol;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.errors.YailRuntimeError;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Binary Bluetooth protocol extension for GarbeVia.
 */
@DesignerComponent(
    version = 1,
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    description = "Binary Bluetooth protocol extension for GarbeVia.")
@SimpleObject(external = true)
public class GarbeViaProtocol extends AndroidNonvisibleComponent {
  /**
   * First byte of every frame in both directions; while idle, parseByte discards every byte until
   * it sees this value. The builders below send opcodes under 0x80, and handleFrame recognises the
   * 0x81 to 0x89 group as firmware responses.
   */
  private static final int FRAME_START = 0xA5;
  private static final int OP_STATUS = 0x01;
  private static final int OP_GET = 0x02;
  private static final int OP_SET = 0x03;
  private static final int OP_SCHEMA = 0x04;
  private static final int OP_LOCK = 0x05;
  private static final int OP_UNLOCK = 0x06;
  private static final int OP_CHANGE_PIN = 0x07;
  private static final int OP_SAVE = 0x08;
  private static final int OP_LOAD = 0x09;
  private static final int OP_WARNINGS = 0x0A;
  private static final int OP_LOCK_FLASH = 0x0B;
  private static final int OP_UNLOCK_FLASH = 0x0C;
  private static final int OP_GET_PRESET_NAME = 0x0D;
  private static final int OP_SET_PRESET_NAME = 0x0E;
  private static final int OP_TELEMETRY = 0x81;
  private static final int OP_STATE = 0x82;
  private static final int OP_VALUE = 0x83;
  private static final int OP_SCHEMA_ROW = 0x84;
  private static final int OP_ERROR = 0x85;
  private static final int OP_DONE = 0x86;
  private static final int OP_ACK = 0x87;
  private static final int OP_WARNING = 0x88;
  private static final int OP_PRESET_NAME = 0x89;

  /**
   * A key's position in this list is its one-byte wire id: sys.version is 0, rev.limit_rpm is 17
   * and ign.map is 32, for 33 entries. keyId and keyName both split this string, so inserting or
   * reordering entries changes the ids sent in get and set frames and the names given to OP_VALUE
   * responses.
   */
  private static final String ALL_KEYS_CSV =
      "sys.version,"
      + "runtime.current_rpm,"
      + "runtime.ignition_angle_deg,"
      + "runtime.launch_angle_deg,"
      + "runtime.current_active_preset,"
      + "runtime.gyroscope_available,"
      + "runtime.temperature_sensor_available,"
      + "runtime.ambient_sensor_available,"
      + "runtime.pressure_sensor_available,"
      + "runtime.lcd_available,"
      + "runtime.engine_temperature_c,"
      + "runtime.temperature_retard_deg,"
      + "runtime.ambient_temperature_c,"
      + "runtime.ambient_humidity_rh,"
      + "runtime.ambient_pressure_pa,"
      + "preset.name,"
      + "rev.enabled,"
      + "rev.limit_rpm,"
      + "launch.enabled,"
      + "launch.max_angle_deg,"
      + "launch.axis,"
      + "launch.invert_axis,"
      + "launch.min_rpm,"
      + "launch.kp,"
      + "launch.ki,"
      + "launch.kd,"
      + "ign.angle_offset_deg,"
      + "ign.pulse_width_us,"
      + "input.denoiser_enabled,"
      + "temp.protection_enabled,"
      + "temp.limit_c,"
      + "temp.retard_deg,"
      + "ign.map";

  /**
   * parsePresetText requires this exact text as the first line of the body after trimming.
   * PresetFileExtension returns the extension; no code here adds it to a name.
   */
  private static final String PRESET_HEADER = "GARBEVIA_PRESET v1";
  private static final String PRESET_EXTENSION = ".skst";
  /**
   * The 18 writable entries from preset.name to ign.map, in the same order as in ALL_KEYS_CSV.
   * This list decides which keys export writes and in what order, which keys an imported file may
   * contain, and the order of the generated get and set commands.
   */
  private static final String PRESET_KEYS_CSV =
      "preset.name,"
      + "rev.enabled,"
      + "rev.limit_rpm,"
      + "launch.enabled,"
      + "launch.max_angle_deg,"
      + "launch.axis,"
      + "launch.invert_axis,"
      + "launch.min_rpm,"
      + "launch.kp,"
      + "launch.ki,"
      + "launch.kd,"
      + "ign.angle_offset_deg,"
      + "ign.pulse_width_us,"
      + "input.denoiser_enabled,"
      + "temp.protection_enabled,"
      + "temp.limit_c,"
      + "temp.retard_deg,"
      + "ign.map";

  /**
   * A set payload is one key-id byte plus the value, so 1 + 254 = 255, the largest count that
   * frame() can put in its single length byte.
   */
  private static final int MAX_ARGUMENT_LENGTH = 254;
  /**
   * Enforced by validatePresetName both when building set commands and when parsing preset text.
   */
  private static final int MAX_PRESET_NAME_LENGTH = 64;
  /**
   * warningMessage returns this text for one specific firmware warning code and target pair.
   */
  private static final String WARNING_LAUNCH_GYRO_UNAVAILABLE =
      "Launch control needs the gyroscope addon, but it is not available.";

  /**
   * Holds the last text value for each key name. It is filled by OP_VALUE and OP_PRESET_NAME
   * frames and by LoadPresetTextIntoCache, read by Value, HasValue and the preset export, and
   * emptied only by ClearValues. Telemetry and state frames update the typed fields but never this
   * map.
   */
  private final Map<String, String> values = new HashMap<>();

  /**
   * Gates both warning events for checksum, timeout, schema-parse and firmware warnings. A warning
   * raised while this is false is dropped, not kept for later.
   */
  private boolean warningEventsEnabled = true;
  /**
   * These three hold "0xNN" text from the latest error or done frame and stay empty until one
   * arrives.
   */
  private String lastErrorCode = "";
  private String lastErrorTarget = "";
  private String lastDoneCommand = "";

  /**
   * The typed fields mirror the latest telemetry, state and value frames. currentActivePreset
   * starts at 0xFF, outside the 0 to 7 range that validatePresetIndex allows, so the first index
   * the firmware reports always counts as a change. Until then, no OP_PRESET_NAME response matches
   * it.
   */
  private int currentRpm = 0;
  private int currentActivePreset = 0xFF;
  private double ignitionAngleDeg = 0;
  private double launchControlAngleDeg = 0;
  private double engineTemperatureC = 0;
  private double temperatureRetardDeg = 0;
  private double ambientTemperatureC = 0;
  private double ambientHumidityRh = 0;
  private double ambientPressurePa = 0;
  private String presetName = "";
  private boolean unlocked = false;
  private boolean imuReady = false;
  private boolean bluetoothReady = false;
  private boolean temperatureSensorAvailable = false;
  private boolean ambientSensorAvailable = false;
  private boolean pressureSensorAvailable = false;
  private boolean lcdAvailable = false;

  /**
   * Receive state: 0 waits for the start byte, 1 expects the opcode, 2 the length, 3 collects
   * payload bytes and 4 expects the checksum. These fields persist across ParseBytes calls, so a
   * frame split over several Bluetooth reads is put back together.
   */
  private int rxState = 0;
  private int rxOpcode = 0;
  private int rxLength = 0;
  /**
   * Time of the previous received byte, used by the inactivity timeout in parseByte.
   */
  private long rxLastByteMs = 0;
  private int rxFrameTimeoutMs = 2000;
  private final List<Integer> rxPayload = new ArrayList<>();

  public GarbeViaProtocol(ComponentContainer container) {
    super(container.$form());
  }

  @SimpleProperty(description = "Whether checksum and firmware warning frames raise warning events.")
  public boolean WarningEventsEnabled() {
    return warningEventsEnabled;
  }

  @SimpleProperty(description = "Sets whether checksum and firmware warning frames raise warning events.")
  public void WarningEventsEnabled(boolean enabled) {
    warningEventsEnabled = enabled;
  }

  @SimpleProperty(description = "Milliseconds to keep an incomplete Bluetooth frame before resetting it. Use 0 to disable.")
  public int RxFrameTimeoutMs() {
    return rxFrameTimeoutMs;
  }

  @SimpleProperty(description = "Sets the incomplete Bluetooth frame timeout in milliseconds. Use 0 to disable.")
  public void RxFrameTimeoutMs(int milliseconds) {
    // A value of 0 is allowed and turns off the staleness check in parseByte. Negative values are
    // rejected here, so that check never sees one.
    if (milliseconds < 0) {
      throw new YailRuntimeError("Timeout must be zero or greater.", "GarbeViaProtocol");
    }
    rxFrameTimeoutMs = milliseconds;
  }

  @SimpleProperty(description = "Last firmware error code.")
  public String LastErrorCode() {
    return lastErrorCode;
  }

  @SimpleProperty(description = "Last firmware error target.")
  public String LastErrorTarget() {
    return lastErrorTarget;
  }

  @SimpleProperty(description = "Last command reported by a done response.")
  public String LastDoneCommand() {
    return lastDoneCommand;
  }

  @SimpleProperty(description = "Last parsed current RPM.")
  public int CurrentRpm() {
    return currentRpm;
  }

  @SimpleProperty(description = "Last parsed ignition angle in degrees.")
  public double IgnitionAngleDeg() {
    return ignitionAngleDeg;
  }

  @SimpleProperty(description = "Last parsed selected and polarity-corrected launch control angle in degrees.")
  public double LaunchControlAngleDeg() {
    return launchControlAngleDeg;
  }

  @SimpleProperty(description = "Last preset index loaded by the firmware.")
  public int CurrentActivePreset() {
    return currentActivePreset;
  }

  @SimpleProperty(description = "Last parsed current preset name.")
  public String PresetName() {
    return presetName;
  }

  @SimpleProperty(description = "Whether firmware reports the settings interface as unlocked.")
  public boolean IsUnlocked() {
    return unlocked;
  }

  @SimpleProperty(description = "Whether firmware reports the IMU as ready.")
  public boolean IsImuReady() {
    return imuReady;
  }

  @SimpleProperty(description = "Whether firmware reports Bluetooth as ready.")
  public boolean IsBluetoothReady() {
    return bluetoothReady;
  }

  /**
   * Reports the same field as IsImuReady. Both follow bit 0x02 of state frames and the
   * runtime.gyroscope_available value.
   */
  @SimpleProperty(description = "Whether the gyroscope addon is present and usable.")
  public boolean HasGyroscope() {
    return imuReady;
  }

  @SimpleProperty(description = "Whether the future engine temperature sensor addon is present and usable.")
  public boolean HasTemperatureSensor() {
    return temperatureSensorAvailable;
  }

  @SimpleProperty(description = "Whether the AHT20 ambient temperature/humidity addon is present and usable.")
  public boolean HasAmbientSensor() {
    return ambientSensorAvailable;
  }

  @SimpleProperty(description = "Whether the BMP280 pressure addon is present and usable.")
  public boolean HasPressureSensor() {
    return pressureSensorAvailable;
  }

  @SimpleProperty(description = "Whether the I2C 20x4 LCD addon is present and usable.")
  public boolean HasLcdDisplay() {
    return lcdAvailable;
  }

  @SimpleProperty(description = "Last parsed engine temperature in degrees Celsius.")
  public double EngineTemperatureC() {
    return engineTemperatureC;
  }

  @SimpleProperty(description = "Last parsed ignition retard being applied by temperature protection.")
  public double TemperatureRetardDeg() {
    return temperatureRetardDeg;
  }

  @SimpleProperty(description = "Last parsed ambient air temperature in degrees Celsius.")
  public double AmbientTemperatureC() {
    return ambientTemperatureC;
  }

  @SimpleProperty(description = "Last parsed ambient relative humidity.")
  public double AmbientHumidityRh() {
    return ambientHumidityRh;
  }

  @SimpleProperty(description = "Last parsed ambient pressure in pascals.")
  public double AmbientPressurePa() {
    return ambientPressurePa;
  }

  @SimpleFunction(description = "Returns the binary status request command for BluetoothClient.SendBytes.")
  public YailList StatusCommandBytes() {
    // With no payload, the frame is start, opcode 1, length 0 and checksum 1 ^ 0 = 1, which comes
    // back as the list [-91, 1, 0, 1].
    return frame(OP_STATUS, null);
  }

  @SimpleFunction(description = "Returns a binary get command for the selected firmware key.")
  public YailList GetCommandBytes(String key) {
    return getCommandBytes(key);
  }

  private YailList getCommandBytes(String key) {
    // The payload is just the key's id byte. For example, rev.limit_rpm is id 17 and its checksum
    // is 2 ^ 1 ^ 17 = 18, giving [-91, 2, 1, 17, 18].
    return frame(OP_GET, new int[] {keyId(key)});
  }

  @SimpleFunction(description = "Returns a binary set command for the selected writable firmware key.")
  public YailList SetCommandBytes(String key, String value) {
    return setCommandBytes(key, value);
  }

  /**
   * Checks run in this order: the value must be non-empty, at most 254 characters and free of line
   * breaks; then the key format is checked, along with the name length if the key is preset.name.
   * keyId then throws for a well-formed name that is not in ALL_KEYS_CSV. For example, rev.enabled
   * set to "1" gives payload [16, 49] with checksum 3 ^ 2 ^ 16 ^ 49 = 32.
   */
  private YailList setCommandBytes(String key, String value) {
    validateArgument("value", value);
    validateValueForKey(key, value);
    int[] valueBytes = stringBytes(value);
    int[] payload = new int[valueBytes.length + 1];
    payload[0] = keyId(key);
    System.arraycopy(valueBytes, 0, payload, 1, valueBytes.length);
    return frame(OP_SET, payload);
  }

  @SimpleFunction(description = "Returns the binary lock command for BluetoothClient.SendBytes.")
  public YailList LockCommandBytes() {
    return frame(OP_LOCK, null);
  }

  @SimpleFunction(description = "Returns a binary unlock command for BluetoothClient.SendBytes.")
  public YailList UnlockCommandBytes(String pin) {
    // The PIN is limited to letters, digits, '_' and '-', but, unlike in ChangePinCommandBytes,
    // its length is not fixed here.
    validateToken("pin", pin);
    return frame(OP_UNLOCK, stringBytes(pin));
  }

  @SimpleFunction(description = "Returns a binary change PIN command for BluetoothClient.SendBytes.")
  public YailList ChangePinCommandBytes(String oldPin, String newPin) {
    validateToken("oldPin", oldPin);
    validateToken("newPin", newPin);
    // The payload is always 8 bytes: the old PIN's four bytes, then the new PIN's four bytes, with
    // no separator, so the two are told apart only by position.
    if (oldPin.length() != 4 || newPin.length() != 4) {
      throw new YailRuntimeError("PINs must be exactly 4 characters.", "GarbeViaProtocol");
    }
    int[] oldBytes = stringBytes(oldPin);
    int[] newBytes = stringBytes(newPin);
    int[] payload = new int[8];
    System.arraycopy(oldBytes, 0, payload, 0, 4);
    System.arraycopy(newBytes, 0, payload, 4, 4);
    return frame(OP_CHANGE_PIN, payload);
  }

  @SimpleFunction(description = "Returns a binary save preset command for BluetoothClient.SendBytes.")
  public YailList SavePresetCommandBytes(int index) {
    // The index travels as a single payload byte, and only 0 to 7 pass the check.
    validatePresetIndex(index);
    return frame(OP_SAVE, new int[] {index});
  }

  @SimpleFunction(description = "Returns a binary load preset command for BluetoothClient.SendBytes.")
  public YailList LoadPresetCommandBytes(int index) {
    validatePresetIndex(index);
    return frame(OP_LOAD, new int[] {index});
  }

  @SimpleFunction(description = "Returns a binary command that enables or disables firmware warning frames.")
  public YailList SetFirmwareWarningsEnabledCommandBytes(boolean enabled) {
    // The payload is a single byte, 1 to enable or 0 to disable.
    return frame(OP_WARNINGS, new int[] {enabled ? 1 : 0});
  }

  @SimpleFunction(description = "Returns a binary flash lock command for BluetoothClient.SendBytes.")
  public YailList LockFlashCommandBytes() {
    return frame(OP_LOCK_FLASH, null);
  }

  @SimpleFunction(description = "Returns a binary flash unlock command for BluetoothClient.SendBytes.")
  public YailList UnlockFlashCommandBytes(String passkey) {
    // The passkey is sent as its raw ASCII bytes after the token character check.
    validateToken("passkey", passkey);
    return frame(OP_UNLOCK_FLASH, stringBytes(passkey));
  }

  @SimpleFunction(description = "Returns the binary schema request command for BluetoothClient.SendBytes.")
  public YailList SchemaCommandBytes() {
    return frame(OP_SCHEMA, null);
  }

  @SimpleFunction(description = "Returns a binary command that selects launch control axis: 0 heading, 1 roll, 2 pitch.")
  public YailList SetLaunchAxisCommandBytes(int axis) {
    // The 0 to 2 range is checked only by this builder. SetCommandBytes with the launch.axis key
    // passes any non-empty text through. The axis is sent as decimal text, so 2 becomes the single
    // byte for '2'.
    if (axis < 0 || axis > 2) {
      throw new YailRuntimeError("Axis must be 0, 1, or 2.", "GarbeViaProtocol");
    }
    return setCommandBytes(KeyLaunchAxis(), Integer.toString(axis));
  }

  @SimpleFunction(description = "Returns a binary command that sets launch control axis polarity.")
  public YailList SetLaunchInvertAxisCommandBytes(boolean invert) {
    // Booleans are sent as the text "1" or "0", the same form parseBool reads back.
    return setCommandBytes(KeyLaunchInvertAxis(), invert ? "1" : "0");
  }

  @SimpleFunction(description = "Returns a binary command that sets the current preset name.")
  public YailList SetPresetNameCommandBytes(String name) {
    // setCommandBytes repeats this check through validateValueForKey, so the name is checked on
    // either path.
    validatePresetName(name);
    return setCommandBytes(KeyPresetName(), name);
  }

  @SimpleFunction(description = "Returns a binary command that reads a flash preset name by index without loading the preset.")
  public YailList GetPresetNameCommandBytes(int index) {
    validatePresetIndex(index);
    return frame(OP_GET_PRESET_NAME, new int[] {index});
  }

  @SimpleFunction(description = "Returns a binary command that sets a flash preset name by index without loading the preset.")
  public YailList SetPresetNameByIndexCommandBytes(int index, String name) {
    validatePresetIndex(index);
    validatePresetName(name);
    int[] nameBytes = stringBytes(name);
    int[] payload = new int[nameBytes.length + 1];
    payload[0] = index;
    System.arraycopy(nameBytes, 0, payload, 1, nameBytes.length);
    return frame(OP_SET_PRESET_NAME, payload);
  }

  @SimpleFunction(description = "Returns a binary command that enables or disables future temperature ignition protection.")
  public YailList SetTemperatureProtectionEnabledCommandBytes(boolean enabled) {
    // The boolean is sent as the text "1" or "0".
    return setCommandBytes(KeyTemperatureProtectionEnabled(), enabled ? "1" : "0");
  }

  @SimpleFunction(description = "Returns a binary command that sets the future temperature protection limit in degrees Celsius.")
  public YailList SetTemperatureLimitCCommandBytes(double limitC) {
    // Double.toString always produces a decimal form, so a limit of 90 is sent as the text "90.0".
    return setCommandBytes(KeyTemperatureLimitC(), Double.toString(limitC));
  }

  @SimpleFunction(description = "Returns a binary command that sets the ignition retard applied when future temperature protection is active.")
  public YailList SetTemperatureRetardDegCommandBytes(double retardDeg) {
    return setCommandBytes(KeyTemperatureRetardDeg(), Double.toString(retardDeg));
  }

  @SimpleFunction(description = "Parses bytes received from the firmware. Pass the list returned by BluetoothClient.ReceiveSignedBytes or ReceiveUnsignedBytes.")
  public void ParseBytes(YailList bytes) {
    // A null list is ignored. Otherwise each element is turned into a byte and fed to the state
    // machine in order, so one call may finish a frame begun in an earlier call and then start the
    // next.
    if (bytes == null) {
      return;
    }
    Object[] received = bytes.toArray();
    for (int i = 0; i < received.length; i++) {
      parseByte(toByte(received[i]));
    }
  }

  @SimpleFunction(description = "Returns the last parsed value for the selected firmware key, or an empty string.")
  public String Value(String key) {
    // Only the key's format is checked, not whether it is in the registry, so names such as
    // "key.40" made by keyName can be read too. Because a missing key returns "", HasValue is
    // needed to tell a missing key from an empty value.
    validateKey(key);
    String value = values.get(key);
    return value == null ? "" : value;
  }

  @SimpleFunction(description = "Returns true if a value has been parsed for the selected firmware key.")
  public boolean HasValue(String key) {
    validateKey(key);
    return values.containsKey(key);
  }

  @SimpleFunction(description = "Clears all cached key values.")
  public void ClearValues() {
    // The typed fields and any partial receive frame are left as they are.
    values.clear();
  }

  @SimpleFunction(description = "Resets the partial Bluetooth receive frame buffered by ParseBytes.")
  public void ResetBluetoothParser() {
    // Drops any partial frame without raising a warning; rxLastByteMs is left unchanged.
    resetRxFrame();
  }

  @SimpleFunction(description = "Returns all firmware registry keys as an App Inventor list.")
  public YailList AllKeysList() {
    // Each call builds a fresh list in wire-id order, so index i of the list is the key with id i.
    return YailList.makeList(ALL_KEYS_CSV.split(","));
  }

  @SimpleFunction(description = "Returns all writable preset keys as an App Inventor list.")
  public YailList PresetKeysList() {
    return YailList.makeList(presetKeysCsv().split(","));
  }

  @SimpleFunction(description = "Returns the GarbeVia preset file extension.")
  public String PresetFileExtension() {
    return PRESET_EXTENSION;
  }

  @SimpleFunction(description = "Returns binary get commands for all writable values saved in .skst preset files. Send each nested byte list in order before exporting.")
  public YailList ReadPresetValuesCommandBytes() {
    // Builds one get frame per preset key, 18 in all, in PRESET_KEYS_CSV order. The firmware
    // answers with OP_VALUE frames that fill the values map, and ExportPresetText needs every one
    // of those answers before it can succeed.
    List<YailList> commands = new ArrayList<>();
    String[] keys = presetKeysCsv().split(",");
    for (int i = 0; i < keys.length; i++) {
      commands.add(getCommandBytes(keys[i]));
    }
    return YailList.makeList(commands);
  }

  @SimpleFunction(description = "Builds .skst preset file text from cached writable values.")
  public String ExportPresetText() {
    return exportPresetTextForKeys(presetKeysCsv());
  }

  /**
   * The output is the header, then one "key=value" line per key with the value escaped, then a
   * "checksum=" line holding the CRC of everything above it joined with "\n". Blank entries in
   * keysCsv are skipped. A key with no cached value throws before any text is returned, so a
   * partial file is never produced.
   */
  private String exportPresetTextForKeys(String keysCsv) {
    List<String> lines = new ArrayList<>();
    lines.add(PRESET_HEADER);
    String[] keys = keysCsv.split(",");
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i].trim();
      if (key.length() == 0) {
        continue;
      }
      validatePresetKey(key);
      String value = values.get(key);
      if (value == null) {
        throw new YailRuntimeError("Missing cached preset value: " + key, "GarbeViaProtocol");
      }
      lines.add(key + "=" + escapePresetValue(value));
    }
    String text = joinLines(lines);
    // The checksum covers the text without a trailing newline. parsePresetText cuts at the same
    // "\nchecksum=" boundary, so it checks exactly these characters.
    return text + "\nchecksum=" + presetChecksum(text);
  }

  @SimpleFunction(description = "Parses .skst preset file text and returns binary set commands for BluetoothClient.SendBytes. Send each nested byte list in order.")
  public YailList ImportPresetSetCommandBytes(String text) {
    // The whole text is parsed and checked before any command is built, so one bad line means no
    // commands at all. Commands follow PRESET_KEYS_CSV order rather than file order, and keys the
    // file leaves out produce no command.
    Map<String, String> parsed = parsePresetText(text, true);
    List<YailList> commands = new ArrayList<>();
    String[] keys = presetKeysCsv().split(",");
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      if (parsed.containsKey(key)) {
        commands.add(setCommandBytes(key, parsed.get(key)));
      }
    }
    return YailList.makeList(commands);
  }

  @SimpleFunction(description = "Parses .skst preset file text into the extension value cache without sending it to the firmware.")
  public void LoadPresetTextIntoCache(String text) {
    Map<String, String> parsed = parsePresetText(text, true);
    // Entries from the text replace cached values, and keys absent from the text keep theirs.
    // updateKnownValue is not called, so the PresetName property and its update event do not
    // change even when preset.name is loaded.
    values.putAll(parsed);
  }

  @SimpleFunction(description = "Returns the firmware key for the firmware version.")
  public String KeySystemVersion() {
    return "sys.version";
  }

  @SimpleFunction(description = "Returns the firmware key for current RPM.")
  public String KeyCurrentRpm() {
    return "runtime.current_rpm";
  }

  @SimpleFunction(description = "Returns the firmware key for ignition angle.")
  public String KeyIgnitionAngleDeg() {
    return "runtime.ignition_angle_deg";
  }

  @SimpleFunction(description = "Returns the firmware key for selected and polarity-corrected launch angle.")
  public String KeyLaunchControlAngleDeg() {
    return "runtime.launch_angle_deg";
  }

  @SimpleFunction(description = "Returns the firmware key for the last loaded flash preset index.")
  public String KeyCurrentActivePreset() {
    return "runtime.current_active_preset";
  }

  @SimpleFunction(description = "Returns the firmware key for gyroscope addon availability.")
  public String KeyGyroscopeAvailable() {
    return "runtime.gyroscope_available";
  }

  @SimpleFunction(description = "Returns the firmware key for future temperature sensor availability.")
  public String KeyTemperatureSensorAvailable() {
    return "runtime.temperature_sensor_available";
  }

  @SimpleFunction(description = "Returns the firmware key for AHT20 ambient sensor availability.")
  public String KeyAmbientSensorAvailable() {
    return "runtime.ambient_sensor_available";
  }

  @SimpleFunction(description = "Returns the firmware key for BMP280 pressure sensor availability.")
  public String KeyPressureSensorAvailable() {
    return "runtime.pressure_sensor_available";
  }

  @SimpleFunction(description = "Returns the firmware key for I2C 20x4 LCD addon availability.")
  public String KeyLcdAvailable() {
    return "runtime.lcd_available";
  }

  @SimpleFunction(description = "Returns the firmware key for engine temperature in degrees Celsius.")
  public String KeyEngineTemperatureC() {
    return "runtime.engine_temperature_c";
  }

  @SimpleFunction(description = "Returns the firmware key for active temperature ignition retard.")
  public String KeyTemperatureRetardDegRuntime() {
    return "runtime.temperature_retard_deg";
  }

  @SimpleFunction(description = "Returns the firmware key for ambient air temperature in degrees Celsius.")
  public String KeyAmbientTemperatureC() {
    return "runtime.ambient_temperature_c";
  }

  @SimpleFunction(description = "Returns the firmware key for ambient relative humidity.")
  public String KeyAmbientHumidityRh() {
    return "runtime.ambient_humidity_rh";
  }

  @SimpleFunction(description = "Returns the firmware key for ambient pressure in pascals.")
  public String KeyAmbientPressurePa() {
    return "runtime.ambient_pressure_pa";
  }

  @SimpleFunction(description = "Returns the firmware key for the current preset name.")
  public String KeyPresetName() {
    return "preset.name";
  }

  @SimpleFunction(description = "Returns the firmware key for rev limiter enable.")
  public String KeyRevEnabled() {
    return "rev.enabled";
  }

  @SimpleFunction(description = "Returns the firmware key for rev limiter RPM.")
  public String KeyRevLimitRpm() {
    return "rev.limit_rpm";
  }

  @SimpleFunction(description = "Returns the firmware key for launch control enable.")
  public String KeyLaunchEnabled() {
    return "launch.enabled";
  }

  @SimpleFunction(description = "Returns the firmware key for launch control max selected-axis angle.")
  public String KeyLaunchMaxAngleDeg() {
    return "launch.max_angle_deg";
  }

  @SimpleFunction(description = "Returns the firmware key for launch control axis: 0 heading, 1 roll, 2 pitch.")
  public String KeyLaunchAxis() {
    return "launch.axis";
  }

  @SimpleFunction(description = "Returns the firmware key for launch control selected-axis polarity.")
  public String KeyLaunchInvertAxis() {
    return "launch.invert_axis";
  }

  @SimpleFunction(description = "Returns the firmware key for launch minimum RPM.")
  public String KeyLaunchMinRpm() {
    return "launch.min_rpm";
  }

  @SimpleFunction(description = "Returns the firmware key for launch controller proportional gain.")
  public String KeyLaunchKp() {
    return "launch.kp";
  }

  @SimpleFunction(description = "Returns the firmware key for launch controller integral gain.")
  public String KeyLaunchKi() {
    return "launch.ki";
  }

  @SimpleFunction(description = "Returns the firmware key for launch controller derivative gain.")
  public String KeyLaunchKd() {
    return "launch.kd";
  }

  @SimpleFunction(description = "Returns the firmware key for ignition angle offset.")
  public String KeyIgnitionAngleOffsetDeg() {
    return "ign.angle_offset_deg";
  }

  @SimpleFunction(description = "Returns the firmware key for ignition pulse width.")
  public String KeyIgnitionPulseWidthUs() {
    return "ign.pulse_width_us";
  }

  @SimpleFunction(description = "Returns the firmware key for input denoiser enable.")
  public String KeyInputDenoiserEnabled() {
    return "input.denoiser_enabled";
  }

  @SimpleFunction(description = "Returns the firmware key for future temperature ignition protection enable.")
  public String KeyTemperatureProtectionEnabled() {
    return "temp.protection_enabled";
  }

  @SimpleFunction(description = "Returns the firmware key for future temperature protection limit in degrees Celsius.")
  public String KeyTemperatureLimitC() {
    return "temp.limit_c";
  }

  @SimpleFunction(description = "Returns the firmware key for future temperature ignition retard in degrees.")
  public String KeyTemperatureRetardDeg() {
    return "temp.retard_deg";
  }

  @SimpleFunction(description = "Returns the firmware key for the ignition map.")
  public String KeyIgnitionMap() {
    return "ign.map";
  }

  @SimpleEvent(description = "Raised when a key value response is parsed.")
  public void GotValue(String key, String value) {
    // The event methods below are called directly by handleFrame and warn, so they run during the
    // ParseBytes call that completed the frame.
    EventDispatcher.dispatchEvent(this, "GotValue", key, value);
  }

  @SimpleEvent(description = "Raised when a status response is parsed.")
  public void GotStatus(int rpm, double ignitionAngle, double launchControlAngle, boolean unlocked, boolean imuReady, boolean bluetoothReady) {
    // Raised for each telemetry frame, with the unlock, IMU and Bluetooth flags taken from the
    // most recent state frame, since handleFrame treats no separate status response.
    EventDispatcher.dispatchEvent(this, "GotStatus", rpm, ignitionAngle, launchControlAngle, unlocked, imuReady, bluetoothReady);
  }

  @SimpleEvent(description = "Raised when periodic binary telemetry is parsed.")
  public void GotTelemetry(int rpm, double ignitionAngle, double launchControlAngle) {
    EventDispatcher.dispatchEvent(this, "GotTelemetry", rpm, ignitionAngle, launchControlAngle);
  }

  @SimpleEvent(description = "Raised when binary state flags change.")
  public void GotState(boolean unlocked, boolean imuReady, boolean bluetoothReady) {
    EventDispatcher.dispatchEvent(this, "GotState", unlocked, imuReady, bluetoothReady);
  }

  @SimpleEvent(description = "Raised when the unlock state changes.")
  public void HandleUnlockStateUpdate(boolean unlocked) {
    EventDispatcher.dispatchEvent(this, "HandleUnlockStateUpdate", unlocked);
  }

  @SimpleEvent(description = "Raised when the IMU ready state changes.")
  public void HandleImuReadyUpdate(boolean imuReady) {
    EventDispatcher.dispatchEvent(this, "HandleImuReadyUpdate", imuReady);
  }

  @SimpleEvent(description = "Raised when the Bluetooth ready state changes.")
  public void HandleBluetoothStateUpdate(boolean bluetoothReady) {
    EventDispatcher.dispatchEvent(this, "HandleBluetoothStateUpdate", bluetoothReady);
  }

  @SimpleEvent(description = "Raised when the gyroscope addon availability changes.")
  public void HandleGyroscopeAvailabilityUpdate(boolean available) {
    EventDispatcher.dispatchEvent(this, "HandleGyroscopeAvailabilityUpdate", available);
  }

  @SimpleEvent(description = "Raised when the future temperature sensor addon availability changes.")
  public void HandleTemperatureSensorAvailabilityUpdate(boolean available) {
    EventDispatcher.dispatchEvent(this, "HandleTemperatureSensorAvailabilityUpdate", available);
  }

  @SimpleEvent(description = "Raised when the AHT20 ambient sensor addon availability changes.")
  public void HandleAmbientSensorAvailabilityUpdate(boolean available) {
    EventDispatcher.dispatchEvent(this, "HandleAmbientSensorAvailabilityUpdate", available);
  }

  @SimpleEvent(description = "Raised when the BMP280 pressure sensor addon availability changes.")
  public void HandlePressureSensorAvailabilityUpdate(boolean available) {
    EventDispatcher.dispatchEvent(this, "HandlePressureSensorAvailabilityUpdate", available);
  }

  @SimpleEvent(description = "Raised when the I2C 20x4 LCD addon availability changes.")
  public void HandleLcdAvailabilityUpdate(boolean available) {
    EventDispatcher.dispatchEvent(this, "HandleLcdAvailabilityUpdate", available);
  }

  @SimpleEvent(description = "Raised when the active flash preset index changes.")
  public void HandleCurrentActivePresetUpdate(int preset) {
    EventDispatcher.dispatchEvent(this, "HandleCurrentActivePresetUpdate", preset);
  }

  @SimpleEvent(description = "Raised when the current preset name changes.")
  public void HandlePresetNameUpdate(String name) {
    EventDispatcher.dispatchEvent(this, "HandlePresetNameUpdate", name);
  }

  @SimpleEvent(description = "Raised when a flash preset name response is parsed.")
  public void GotPresetName(int index, String name) {
    EventDispatcher.dispatchEvent(this, "GotPresetName", index, name);
  }

  @SimpleEvent(description = "Raised when a binary command is acknowledged.")
  public void Ack(int command) {
    EventDispatcher.dispatchEvent(this, "Ack", command);
  }

  @SimpleEvent(description = "Raised when a warning is parsed or detected.")
  public void GotWarning(String warning, String data) {
    EventDispatcher.dispatchEvent(this, "GotWarning", warning, data);
  }

  @SimpleEvent(description = "Raised when a warning is parsed or detected with a readable message.")
  public void GotWarningMessage(String warning, String data, String message) {
    EventDispatcher.dispatchEvent(this, "GotWarningMessage", warning, data, message);
  }

  @SimpleEvent(description = "Raised when a schema row is parsed.")
  public void GotSchema(String key, String type, String min, String max, String defaultValue, String unit) {
    EventDispatcher.dispatchEvent(this, "GotSchema", key, type, min, max, defaultValue, unit);
  }

  @SimpleEvent(description = "Raised when a firmware error response is parsed.")
  public void GotError(String errorCode, String data) {
    EventDispatcher.dispatchEvent(this, "GotError", errorCode, data);
  }

  @SimpleEvent(description = "Raised when a done response is parsed.")
  public void Done(String command) {
    EventDispatcher.dispatchEvent(this, "Done", command);
  }

  @SimpleEvent(description = "Raised when an unsupported binary frame is parsed.")
  public void GotUnknownFrame(String command) {
    EventDispatcher.dispatchEvent(this, "GotUnknownFrame", command);
  }

  /**
   * The XOR checksum covers the opcode, the length and every payload byte, but not the start byte.
   * Each payload entry is cut to its low 8 bits, and every byte is returned as a signed value from
   * -128 to 127.
   */
  private YailList frame(int opcode, int[] payload) {
    int length = payload == null ? 0 : payload.length;
    if (length > 0xFF) {
      throw new YailRuntimeError("Payload too long.", "GarbeViaProtocol");
    }
    List<Integer> packet = new ArrayList<>();
    packet.add(signedByte(FRAME_START));
    packet.add(signedByte(opcode));
    packet.add(signedByte(length));
    // All operands are 8-bit values, so the running XOR never leaves the 0 to 255 range and needs
    // no final mask.
    int checksum = opcode ^ length;
    for (int i = 0; i < length; i++) {
      int value = payload[i] & 0xFF;
      packet.add(signedByte(value));
      checksum ^= value;
    }
    packet.add(signedByte(checksum));
    return YailList.makeList(packet);
  }

  /**
   * Maps 128 to 255 onto -128 to -1 and leaves 0 to 127 unchanged: for example, 0xA5 (165) becomes
   * -91.
   */
  private int signedByte(int value) {
    int b = value & 0xFF;
    return b > 127 ? b - 256 : b;
  }

  /**
   * Each character's code becomes one byte, and anything above 127 is rejected. The
   * validateArgument call means a PIN or passkey also throws when empty or longer than 254
   * characters.
   */
  private int[] stringBytes(String value) {
    validateArgument("value", value);
    int[] bytes = new int[value.length()];
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch > 127) {
        throw new YailRuntimeError("Only ASCII text is supported.", "GarbeViaProtocol");
      }
      bytes[i] = ch;
    }
    return bytes;
  }

  /**
   * Signed and unsigned inputs give the same byte: -91 & 0xFF and 165 & 0xFF are both 165, the
   * start byte. Other objects are parsed as decimal text, and text that is not a number makes
   * Integer.parseInt throw.
   */
  private int toByte(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue() & 0xFF;
    }
    return Integer.parseInt(value.toString()) & 0xFF;
  }

  private void parseByte(int byteValue) {
    long now = System.currentTimeMillis();
    // Staleness is checked only when a byte arrives, not on a timer. With a 2000 ms timeout, a
    // frame whose previous byte came at 1000 ms is dropped with a warning when the next byte
    // arrives at 3500 ms. That new byte is then handled from state 0, so it is discarded unless it
    // is a start byte.
    if (rxState != 0 && rxFrameTimeoutMs > 0 && now - rxLastByteMs > rxFrameTimeoutMs) {
      warn("timeout", "0x" + hex(rxOpcode));
      resetRxFrame();
    }
    // Updated for every byte, even while idle, so the timeout measures the gap between consecutive
    // bytes rather than the whole frame's duration.
    rxLastByteMs = now;

    switch (rxState) {
      case 0:
        // Discarding everything except the start byte is how the parser regains sync after noise
        // or a dropped frame.
        if (byteValue == FRAME_START) {
          rxState = 1;
          rxPayload.clear();
        }
        break;
      case 1:
        // Any opcode value is accepted here; ones handleFrame does not handle are reported through
        // GotUnknownFrame.
        rxOpcode = byteValue;
        rxState = 2;
        break;
      case 2:
        rxLength = byteValue;
        rxPayload.clear();
        // A zero-length frame skips payload collection and goes straight to the checksum byte.
        rxState = rxLength == 0 ? 4 : 3;
        break;
      case 3:
        rxPayload.add(byteValue);
        // The payload holds exactly rxLength bytes; a start byte inside the payload is stored as
        // ordinary data.
        if (rxPayload.size() >= rxLength) {
          rxState = 4;
        }
        break;
      case 4:
        // On a mismatch the frame is dropped with a "checksum" warning. The parser then waits for
        // a new start byte and does not rescan the dropped bytes.
        if (frameChecksum(rxOpcode, rxLength, rxPayload) == byteValue) {
          handleFrame(rxOpcode, rxPayload);
        } else {
          warn("checksum", "0x" + hex(rxOpcode));
        }
        resetRxFrame();
        break;
      default:
        resetRxFrame();
        break;
    }
  }

  private void resetRxFrame() {
    rxState = 0;
    rxOpcode = 0;
    rxLength = 0;
    rxPayload.clear();
  }

  /**
   * Uses the same XOR rule as frame(). For example, an ack frame with opcode 0x87, length 1 and
   * payload 0x03 has checksum 0x87 ^ 0x01 ^ 0x03 = 0x85.
   */
  private int frameChecksum(int opcode, int length, List<Integer> payload) {
    int checksum = opcode ^ length;
    for (int i = 0; i < payload.size(); i++) {
      checksum ^= payload.get(i) & 0xFF;
    }
    return checksum & 0xFF;
  }

  private void handleFrame(int opcode, List<Integer> payload) {
    // Telemetry must be exactly 6 bytes: RPM as unsigned 16-bit, then the ignition and launch
    // angles as signed 16-bit tenths of a degree, all low byte first. For example, E8 03 9C FF 00
    // 00 gives 1000 RPM, -10.0 degrees and 0.0 degrees. Any other length falls through to
    // GotUnknownFrame.
    if (opcode == OP_TELEMETRY && payload.size() == 6) {
      currentRpm = readU16(payload, 0);
      ignitionAngleDeg = readS16(payload, 2) / 10.0;
      launchControlAngleDeg = readS16(payload, 4) / 10.0;
      GotTelemetry(currentRpm, ignitionAngleDeg, launchControlAngleDeg);
      GotStatus(currentRpm, ignitionAngleDeg, launchControlAngleDeg, unlocked, imuReady, bluetoothReady);
      return;
    }
    if (opcode == OP_STATE && payload.size() >= 1) {
      // Bits 0x01 to 0x40 map in order to unlocked, IMU ready, Bluetooth ready, temperature
      // sensor, ambient sensor, pressure sensor and LCD; bit 0x80 is not read. For example, 0x05
      // means unlocked and Bluetooth ready with every other flag false. The second byte, the
      // active preset index, is optional, and the old index is kept when it is absent.
      int state = payload.get(0) & 0xFF;
      boolean nextUnlocked = (state & 0x01) != 0;
      boolean nextImuReady = (state & 0x02) != 0;
      boolean nextBluetoothReady = (state & 0x04) != 0;
      boolean nextTemperatureSensorAvailable = (state & 0x08) != 0;
      boolean nextAmbientSensorAvailable = (state & 0x10) != 0;
      boolean nextPressureSensorAvailable = (state & 0x20) != 0;
      boolean nextLcdAvailable = (state & 0x40) != 0;
      int nextActivePreset = currentActivePreset;
      if (payload.size() >= 2) {
        nextActivePreset = payload.get(1) & 0xFF;
      }
      // Each field is assigned before its event fires, so handlers reading the properties see the
      // new value. Only flags that changed raise their own event, while GotState fires for every
      // state frame. An IMU change raises two events.
      if (nextUnlocked != unlocked) {
        unlocked = nextUnlocked;
        HandleUnlockStateUpdate(unlocked);
      }
      if (nextImuReady != imuReady) {
        imuReady = nextImuReady;
        HandleImuReadyUpdate(imuReady);
        HandleGyroscopeAvailabilityUpdate(imuReady);
      }
      if (nextBluetoothReady != bluetoothReady) {
        bluetoothReady = nextBluetoothReady;
        HandleBluetoothStateUpdate(bluetoothReady);
      }
      if (nextTemperatureSensorAvailable != temperatureSensorAvailable) {
        temperatureSensorAvailable = nextTemperatureSensorAvailable;
        HandleTemperatureSensorAvailabilityUpdate(temperatureSensorAvailable);
      }
      if (nextAmbientSensorAvailable != ambientSensorAvailable) {
        ambientSensorAvailable = nextAmbientSensorAvailable;
        HandleAmbientSensorAvailabilityUpdate(ambientSensorAvailable);
      }
      if (nextPressureSensorAvailable != pressureSensorAvailable) {
        pressureSensorAvailable = nextPressureSensorAvailable;
        HandlePressureSensorAvailabilityUpdate(pressureSensorAvailable);
      }
      if (nextLcdAvailable != lcdAvailable) {
        lcdAvailable = nextLcdAvailable;
        HandleLcdAvailabilityUpdate(lcdAvailable);
      }
      if (nextActivePreset != currentActivePreset) {
        currentActivePreset = nextActivePreset;
        HandleCurrentActivePresetUpdate(currentActivePreset);
      }
      GotState(unlocked, imuReady, bluetoothReady);
      return;
    }
    if (opcode == OP_VALUE && payload.size() >= 1) {
      // An id outside the key table is cached as "key.<id>" rather than rejected, and Value()
      // returns it under that name.
      String key = keyName(payload.get(0) & 0xFF);
      String value = ascii(payload, 1);
      values.put(key, value);
      updateKnownValue(key, value);
      GotValue(key, value);
      return;
    }
    if (opcode == OP_SCHEMA_ROW && payload.size() >= 1) {
      // Byte 0 of the payload is not part of the row text. CR and LF characters are removed and a
      // leading "schema " is stripped before the row is split.
      String row = ascii(payload, 1).replace("\r", "").replace("\n", "").replaceFirst("^schema ", "");
      parseSchema(row);
      return;
    }
    if (opcode == OP_ERROR && payload.size() >= 1) {
      // Codes are kept as two-digit hex text, and the target is left empty when the payload has
      // only one byte.
      lastErrorCode = "0x" + hex(payload.get(0));
      lastErrorTarget = payload.size() > 1 ? "0x" + hex(payload.get(1)) : "";
      GotError(lastErrorCode, lastErrorTarget);
      return;
    }
    if (opcode == OP_DONE && payload.size() >= 1) {
      lastDoneCommand = "0x" + hex(payload.get(0));
      Done(lastDoneCommand);
      return;
    }
    if (opcode == OP_ACK && payload.size() >= 1) {
      // Ack passes the raw number of the acknowledged command, for example 3 for a set command,
      // whereas Done passes hex text such as "0x03".
      Ack(payload.get(0) & 0xFF);
      return;
    }
    if (opcode == OP_WARNING && payload.size() >= 1) {
      // Firmware warnings go through warn, so WarningEventsEnabled can suppress them like local
      // warnings.
      warn("0x" + hex(payload.get(0)), payload.size() > 1
          ? "0x" + hex(payload.get(1))
          : "");
      return;
    }
    if (opcode == OP_PRESET_NAME && payload.size() >= 1) {
      int index = payload.get(0) & 0xFF;
      String name = ascii(payload, 1);
      // The name is adopted only for the preset that is currently active and only when it differs,
      // which keeps the cache, the property and HandlePresetNameUpdate in step. GotPresetName
      // fires for every index.
      if (index == currentActivePreset && !name.equals(presetName)) {
        presetName = name;
        values.put(KeyPresetName(), presetName);
        HandlePresetNameUpdate(presetName);
      }
      GotPresetName(index, name);
      return;
    }
    // Reached for an unhandled opcode and also for a known opcode whose payload is too short, such
    // as telemetry that is not exactly 6 bytes or any other response with an empty payload.
    GotUnknownFrame("0x" + hex(opcode));
  }

  private int readU16(List<Integer> payload, int offset) {
    // The low byte comes first, so [0xE8, 0x03] reads as 0x03E8 = 1000. The result is always
    // between 0 and 65535.
    int value = payload.get(offset) & 0xFF;
    value |= (payload.get(offset + 1) & 0xFF) << 8;
    return value;
  }

  private int readS16(List<Integer> payload, int offset) {
    int value = readU16(payload, offset);
    // Applies two's complement to the 16-bit value: 0xFF9C = 65436 becomes 65436 - 65536 = -100.
    return value >= 0x8000 ? value - 0x10000 : value;
  }

  private String ascii(List<Integer> payload, int offset) {
    StringBuffer builder = new StringBuffer();
    for (int i = offset; i < payload.size(); i++) {
      // Each byte becomes the character with the same code, 0 to 255, so ASCII text round-trips
      // unchanged.
      builder.append((char) (payload.get(i) & 0xFF));
    }
    return builder.toString();
  }

  private String hex(int value) {
    // Always two uppercase digits for the low byte: 10 gives "0A" and 255 gives "FF".
    String text = Integer.toHexString(value & 0xFF).toUpperCase();
    return text.length() == 1 ? "0" + text : text;
  }

  private int keyId(String key) {
    validateKey(key);
    // Splits the registry string on every call and returns the first position that matches
    // exactly.
    String[] keys = ALL_KEYS_CSV.split(",");
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(key)) {
        return i;
      }
    }
    throw new YailRuntimeError("Unknown key: " + key, "GarbeViaProtocol");
  }

  private int validateKeyId(int id) {
    String[] keys = ALL_KEYS_CSV.split(",");
    if (id < 0 || id >= keys.length) {
      throw new YailRuntimeError("Unknown key id: " + id, "GarbeViaProtocol");
    }
    return id;
  }

  private String keyName(int id) {
    String[] keys = ALL_KEYS_CSV.split(",");
    if (id >= 0 && id < keys.length) {
      return keys[id];
    }
    return "key." + id;
  }

  private void warn(String warning, String data) {
    // When enabled, both events fire, the plain one first and then the one with the readable
    // message.
    if (warningEventsEnabled) {
      GotWarning(warning, data);
      GotWarningMessage(warning, data, warningMessage(warning, data));
    }
  }

  private String warningMessage(String warning, String data) {
    // Only this one code and target pair has a specific text; the local "checksum" and "timeout"
    // warnings have fixed texts, and everything else gets a generic message built from its hex
    // values.
    if ("0x20".equals(warning) && "0x02".equals(data)) {
      return WARNING_LAUNCH_GYRO_UNAVAILABLE;
    }
    if ("checksum".equals(warning)) {
      return "Received Bluetooth frame checksum is invalid.";
    }
    if ("timeout".equals(warning)) {
      return "Received Bluetooth frame timed out before it was complete.";
    }
    return "Firmware warning " + warning + " target " + data;
  }

  private void parseSchema(String row) {
    // The limit of 6 keeps any spaces after the fifth field in the unit, so "a b c d e f g" gives
    // the unit "f g". Rows with fewer than six fields raise a "schema" warning instead of
    // GotSchema.
    String[] parts = row.split(" ", 6);
    if (parts.length < 6) {
      warn("schema", "parse");
      return;
    }
    GotSchema(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]);
  }

  /**
   * Copies a value response into its typed field. Text that fails to parse keeps the previous
   * value. Availability and active-preset changes raise events only when the value actually
   * changes. Keys with no branch here, such as sys.version and every writable setting except
   * preset.name, exist only in the values cache.
   */
  private void updateKnownValue(String key, String value) {
    if (KeyCurrentRpm().equals(key)) {
      // RPM and the angle and environment readings update silently; events for them come only from
      // telemetry frames.
      currentRpm = parseInt(value, currentRpm);
      return;
    }
    if (KeyCurrentActivePreset().equals(key)) {
      int nextActivePreset = parseInt(value, currentActivePreset);
      if (nextActivePreset != currentActivePreset) {
        currentActivePreset = nextActivePreset;
        HandleCurrentActivePresetUpdate(currentActivePreset);
      }
      return;
    }
    if (KeyIgnitionAngleDeg().equals(key)) {
      ignitionAngleDeg = parseDouble(value, ignitionAngleDeg);
      return;
    }
    if (KeyLaunchControlAngleDeg().equals(key)) {
      launchControlAngleDeg = parseDouble(value, launchControlAngleDeg);
      return;
    }
    if (KeyGyroscopeAvailable().equals(key)) {
      // Follows the same change rule as bit 0x02 of a state frame, so either path raises both IMU
      // events once per change.
      boolean nextImuReady = parseBool(value, imuReady);
      if (nextImuReady != imuReady) {
        imuReady = nextImuReady;
        HandleImuReadyUpdate(imuReady);
        HandleGyroscopeAvailabilityUpdate(imuReady);
      }
      return;
    }
    if (KeyTemperatureSensorAvailable().equals(key)) {
      boolean nextTemperatureSensorAvailable = parseBool(value, temperatureSensorAvailable);
      if (nextTemperatureSensorAvailable != temperatureSensorAvailable) {
        temperatureSensorAvailable = nextTemperatureSensorAvailable;
        HandleTemperatureSensorAvailabilityUpdate(temperatureSensorAvailable);
      }
      return;
    }
    if (KeyAmbientSensorAvailable().equals(key)) {
      boolean nextAmbientSensorAvailable = parseBool(value, ambientSensorAvailable);
      if (nextAmbientSensorAvailable != ambientSensorAvailable) {
        ambientSensorAvailable = nextAmbientSensorAvailable;
        HandleAmbientSensorAvailabilityUpdate(ambientSensorAvailable);
      }
      return;
    }
    if (KeyPressureSensorAvailable().equals(key)) {
      boolean nextPressureSensorAvailable = parseBool(value, pressureSensorAvailable);
      if (nextPressureSensorAvailable != pressureSensorAvailable) {
        pressureSensorAvailable = nextPressureSensorAvailable;
        HandlePressureSensorAvailabilityUpdate(pressureSensorAvailable);
      }
      return;
    }
    if (KeyLcdAvailable().equals(key)) {
      boolean nextLcdAvailable = parseBool(value, lcdAvailable);
      if (nextLcdAvailable != lcdAvailable) {
        lcdAvailable = nextLcdAvailable;
        HandleLcdAvailabilityUpdate(lcdAvailable);
      }
      return;
    }
    if (KeyEngineTemperatureC().equals(key)) {
      engineTemperatureC = parseDouble(value, engineTemperatureC);
      return;
    }
    if (KeyTemperatureRetardDegRuntime().equals(key)) {
      temperatureRetardDeg = parseDouble(value, temperatureRetardDeg);
      return;
    }
    if (KeyAmbientTemperatureC().equals(key)) {
      ambientTemperatureC = parseDouble(value, ambientTemperatureC);
      return;
    }
    if (KeyAmbientHumidityRh().equals(key)) {
      ambientHumidityRh = parseDouble(value, ambientHumidityRh);
      return;
    }
    if (KeyAmbientPressurePa().equals(key)) {
      ambientPressurePa = parseDouble(value, ambientPressurePa);
      return;
    }
    // An unchanged name raises no event, which matches the OP_PRESET_NAME path.
    if (KeyPresetName().equals(key) && !value.equals(presetName)) {
      presetName = value;
      HandlePresetNameUpdate(presetName);
    }
  }

  /**
   * Returns the fallback for any text Integer.parseInt rejects, such as "12.5" or "".
   */
  private int parseInt(String value, int fallback) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Returns the fallback for text Double.parseDouble rejects, so a bad reading leaves the previous
   * one in place.
   */
  private double parseDouble(String value, double fallback) {
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private boolean parseBool(String value, boolean fallback) {
    // Accepts 1, true or on for true and 0, false or off for false, ignoring case, so "ON" is
    // true. Anything else, such as "yes", keeps the fallback.
    if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
      return true;
    }
    if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) {
      return false;
    }
    return fallback;
  }

  private String presetKeysCsv() {
    return PRESET_KEYS_CSV;
  }

  private Map<String, String> parsePresetText(String text, boolean verifyChecksum) {
    if (text == null || text.length() == 0) {
      throw new YailRuntimeError("Missing preset text.", "GarbeViaProtocol");
    }
    // CRLF and lone CR become LF and the whole text is trimmed, so Windows line endings, a
    // trailing newline or leading blank lines do not change the body that is checksummed.
    String normalized = text.replace("\r\n", "\n").replace('\r', '\n').trim();
    // The last occurrence is used, so the checksum line must be the final line, and at least one
    // line, the header, must come before it.
    int checksumAt = normalized.lastIndexOf("\nchecksum=");
    if (checksumAt < 0) {
      throw new YailRuntimeError("Preset checksum is missing.", "GarbeViaProtocol");
    }
    String body = normalized.substring(0, checksumAt);
    String checksum = normalized.substring(checksumAt + "\nchecksum=".length()).trim();
    // The hex comparison ignores case, so a lower-case checksum typed by hand still matches.
    if (verifyChecksum && !presetChecksum(body).equalsIgnoreCase(checksum)) {
      throw new YailRuntimeError("Preset checksum is invalid.", "GarbeViaProtocol");
    }

    String[] lines = body.split("\n");
    if (lines.length == 0 || !PRESET_HEADER.equals(lines[0].trim())) {
      throw new YailRuntimeError("Not a GarbeVia preset file.", "GarbeViaProtocol");
    }
    Map<String, String> parsed = new HashMap<>();
    for (int i = 1; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.length() == 0) {
        continue;
      }
      int equalAt = line.indexOf('=');
      // A line with no '=' or with an empty key is rejected. The first '=' splits the line, and
      // since keys may not contain '=', any later '=' belongs to the value.
      if (equalAt <= 0) {
        throw new YailRuntimeError("Invalid preset line.", "GarbeViaProtocol");
      }
      String key = line.substring(0, equalAt);
      String value = unescapePresetValue(line.substring(equalAt + 1));
      // The key must be a preset key and the decoded value must pass the same checks as a set
      // command. The key name is used as the argument name in error messages. A repeated key keeps
      // the value from its last line.
      validatePresetKey(key);
      validateArgument(key, value);
      validateValueForKey(key, value);
      parsed.put(key, value);
    }
    // A header-only file is rejected, but a file does not need to list every preset key.
    if (parsed.size() == 0) {
      throw new YailRuntimeError("Preset has no settings.", "GarbeViaProtocol");
    }
    return parsed;
  }

  private void validatePresetKey(String key) {
    validateKey(key);
    String[] keys = presetKeysCsv().split(",");
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(key)) {
        return;
      }
    }
    throw new YailRuntimeError("Key is not preset-writable: " + key, "GarbeViaProtocol");
  }

  private String joinLines(List<String> lines) {
    // Lines are joined with "\n" and no trailing newline, the exact form presetChecksum hashes on
    // export.
    StringBuffer builder = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      if (i > 0) {
        builder.append('\n');
      }
      builder.append(lines.get(i));
    }
    return builder.toString();
  }

  private String presetChecksum(String text) {
    CRC32 crc = new CRC32();
    for (int i = 0; i < text.length(); i++) {
      // Only the low byte of each character is fed to CRC32. The result is printed as eight
      // uppercase hex digits, zero-padded, so 0x1A2B appears as "00001A2B".
      crc.update(text.charAt(i) & 0xFF);
    }
    String hex = Long.toHexString(crc.getValue()).toUpperCase();
    while (hex.length() < 8) {
      hex = "0" + hex;
    }
    return hex;
  }

  private String escapePresetValue(String value) {
    StringBuffer builder = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      // Escapes '%', '=' and characters outside printable ASCII as %XX, so a value always stays on
      // its own line. For example, "a=b%" becomes "a%3Db%25" and a tab becomes "%09".
      if (ch == '%' || ch == '=' || ch < 0x20 || ch > 0x7E) {
        String hex = Integer.toHexString(ch).toUpperCase();
        if (hex.length() == 1) {
          hex = "0" + hex;
        }
        builder.append('%').append(hex);
      } else {
        builder.append(ch);
      }
    }
    return builder.toString();
  }

  private String unescapePresetValue(String value) {
    StringBuffer builder = new StringBuffer();
    for (int i = 0; i < value.length();) {
      char ch = value.charAt(i);
      // "i + 2 < length" leaves a '%' with fewer than two characters after it undecoded. For
      // example, "ab%3" stays as "ab%3".
      if (ch == '%' && i + 2 < value.length()) {
        try {
          // Reads exactly two hex digits, so "%3D" becomes '='. A non-hex pair such as "%G1"
          // throws.
          builder.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
          i += 3;
        } catch (NumberFormatException e) {
          throw new YailRuntimeError("Invalid preset escape.", "GarbeViaProtocol");
        }
      } else {
        builder.append(ch);
        i++;
      }
    }
    return builder.toString();
  }

  private void validatePresetIndex(int index) {
    // Range 0 to 7 inclusive, shared by the save, load and both preset-name builders.
    if (index < 0 || index > 7) {
      throw new YailRuntimeError("Preset index must be between 0 and 7.", "GarbeViaProtocol");
    }
  }

  private void validateValueForKey(String key, String value) {
    // Only preset.name adds a check, its length. For any other key, only the key's format is
    // checked here.
    validateKey(key);
    if (KeyPresetName().equals(key)) {
      validatePresetName(value);
    }
  }

  private void validatePresetName(String name) {
    validateArgument("presetName", name);
    if (name.length() > MAX_PRESET_NAME_LENGTH) {
      throw new YailRuntimeError("Preset name must be 64 characters or less.", "GarbeViaProtocol");
    }
  }

  private void validateKey(String key) {
    // Checks format only: letters, digits, '_' and '.'. Whether the key exists is decided later by
    // keyId or validatePresetKey.
    validateArgument("key", key);
    for (int i = 0; i < key.length(); i++) {
      char ch = key.charAt(i);
      boolean valid = (ch >= 'a' && ch <= 'z')
          || (ch >= 'A' && ch <= 'Z')
          || (ch >= '0' && ch <= '9')
          || ch == '_'
          || ch == '.';
      if (!valid) {
        throw new YailRuntimeError("Invalid key: " + key, "GarbeViaProtocol");
      }
    }
  }

  private void validateToken(String name, String value) {
    // Tokens allow '-' but not '.', unlike keys.
    validateArgument(name, value);
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      boolean valid = (ch >= 'a' && ch <= 'z')
          || (ch >= 'A' && ch <= 'Z')
          || (ch >= '0' && ch <= '9')
          || ch == '_'
          || ch == '-';
      if (!valid) {
        throw new YailRuntimeError("Invalid " + name + ".", "GarbeViaProtocol");
      }
    }
  }

  private void validateArgument(String name, String value) {
    // Applied to every text argument; the name parameter only changes the error message.
    if (value == null || value.length() == 0) {
      throw new YailRuntimeError("Missing " + name + ".", "GarbeViaProtocol");
    }
    if (value.length() > MAX_ARGUMENT_LENGTH) {
      throw new YailRuntimeError(name + " is too long.", "GarbeViaProtocol");
    }
    if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
      throw new YailRuntimeError(name + " cannot contain new lines.", "GarbeViaProtocol");
    }
  }

  /**
   * Holds the same key strings as the Key* methods as static constants. value returns its argument
   * unchanged, so each constant equals the literal passed to it, and the private constructor means
   * the class is never instantiated.
   */
  public static final class GarbeViaKey {
    public static final String SystemVersion = value("sys.version");
    public static final String RuntimeCurrentRpm = value("runtime.current_rpm");
    public static final String RuntimeIgnitionAngleDeg = value("runtime.ignition_angle_deg");
    public static final String RuntimeLaunchAngleDeg = value("runtime.launch_angle_deg");
    public static final String RuntimeCurrentActivePreset = value("runtime.current_active_preset");
    public static final String RuntimeGyroscopeAvailable = value("runtime.gyroscope_available");
    public static final String RuntimeTemperatureSensorAvailable = value("runtime.temperature_sensor_available");
    public static final String RuntimeAmbientSensorAvailable = value("runtime.ambient_sensor_available");
    public static final String RuntimePressureSensorAvailable = value("runtime.pressure_sensor_available");
    public static final String RuntimeLcdAvailable = value("runtime.lcd_available");
    public static final String RuntimeEngineTemperatureC = value("runtime.engine_temperature_c");
    public static final String RuntimeTemperatureRetardDeg = value("runtime.temperature_retard_deg");
    public static final String RuntimeAmbientTemperatureC = value("runtime.ambient_temperature_c");
    public static final String RuntimeAmbientHumidityRh = value("runtime.ambient_humidity_rh");
    public static final String RuntimeAmbientPressurePa = value("runtime.ambient_pressure_pa");
    public static final String PresetName = value("preset.name");
    public static final String RevEnabled = value("rev.enabled");
    public static final String RevLimitRpm = value("rev.limit_rpm");
    public static final String LaunchEnabled = value("launch.enabled");
    public static final String LaunchMaxAngleDeg = value("launch.max_angle_deg");
    public static final String LaunchAxis = value("launch.axis");
    public static final String LaunchInvertAxis = value("launch.invert_axis");
    public static final String LaunchMinRpm = value("launch.min_rpm");
    public static final String LaunchKp = value("launch.kp");
    public static final String LaunchKi = value("launch.ki");
    public static final String LaunchKd = value("launch.kd");
    public static final String IgnitionAngleOffsetDeg = value("ign.angle_offset_deg");
    public static final String IgnitionPulseWidthUs = value("ign.pulse_width_us");
    public static final String InputDenoiserEnabled = value("input.denoiser_enabled");
    public static final String TemperatureProtectionEnabled = value("temp.protection_enabled");
    public static final String TemperatureLimitC = value("temp.limit_c");
    public static final String TemperatureRetardDeg = value("temp.retard_deg");
    public static final String IgnitionMap = value("ign.map");

    private GarbeViaKey() {
    }

    private static String value(String value) {
      return value;
    }
  }
}
