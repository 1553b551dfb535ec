/*
 * Defines dotted string keys, grouped by prefix (sys, runtime, preset, rev, launch, ign, input,
 * temp), as static constants of a class that cannot be instantiated. Each constant gets its text
 * through the private value helper, which hands its argument back unchanged, so every field equals
 * the literal written beside it.
 */
package com.garbevia.sparkshiftprotocol;

final class GarbeViaKey {
    /**
     * The lone key under the "sys." prefix.
     */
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

    /**
     * A private constructor leaves the static constants as the class's only use.
     */
    private GarbeViaKey() {
    }

    /**
     * A method call is not a compile-time constant expression, so these fields are not inlined
     * into other classes and cannot serve as switch case labels.
     */
    private static String value(final String value) {
        return value;
    }
}
