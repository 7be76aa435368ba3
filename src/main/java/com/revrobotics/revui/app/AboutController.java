package com.revrobotics.revui.app;

import static com.revrobotics.revui.server.BuildConfig.APP_VERSION;
import static com.revrobotics.revui.server.BuildConfig.BUILD_TIME;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The REST endpoints for the About page of the REVUI application. This includes the version and build time of the
 * current app, as well as a list of known supported devices to give the user some context about expected hardware.
 */
@RestController
@RequestMapping("/v1/about")
public class AboutController {
    /**
     * List.of gives an immutable list, so this shared static instance can be handed out on every
     * request without copying. Its order is the order clients receive.
     */
    private static final List<SupportedDevice> supportedDevices = List.of(
            new SupportedDevice("REV Control Hub", "REV-31-1595", false),
            new SupportedDevice("REV Driver Hub", "REV-31-1596", false),
            new SupportedDevice("REV Expansion Hub", "REV-31-1153", false),
            new SupportedDevice("Android Phones", null, false),
            new SupportedDevice("REV SPARK MAX", "REV-11-2158", true),
            new SupportedDevice("REV SPARK Flex", "REV-11-2159", true),
            new SupportedDevice("REV Power Distribution Hub", "REV-11-1850", true),
            new SupportedDevice("REV Pneumatic Hub", "REV-11-1852", true),
            new SupportedDevice("REV Servo Hub", "REV-11-1855", true)
    );

    /**
     * Returns the version of the current REVUI application.
     */
    @GetMapping("/version")
    public String version() {
        // The constant already holds quote marks inside the string, so the response body is the
        // version wrapped in literal quotes.
        return APP_VERSION;
    }

    /**
     * Returns the time the application was built.
     *
     * @return the build time in milliseconds since the epoch
     */
    @GetMapping("/build-time")
    public long buildTime() {
        return BUILD_TIME;
    }

    /**
     * Reveals a list of supported devices.
     */
    @GetMapping("/supported-devices")
    public List<SupportedDevice> getSupportedDevices() {
        // Returns the shared immutable list itself; any attempt to modify it throws
        // UnsupportedOperationException.
        return supportedDevices;
    }

    /**
     * productNumber may be null, as in the Android Phones entry, so consumers must handle a
     * missing value.
     */
    public record SupportedDevice(String deviceName, String productNumber, boolean isSupported) {

    }
}
