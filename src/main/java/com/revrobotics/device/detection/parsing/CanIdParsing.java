package com.revrobotics.device.detection.parsing;

import com.revrobotics.device.detection.device.DeviceType;
import com.revrobotics.device.detection.device.Manufacturer;

import java.util.Arrays;

/**
 * Reads the fields of an FRC CAN id: device type (bits 24-28), manufacturer (bits 16-23), API
 * (bits 6-15) and device number (bits 0-5).
 */
public final class CanIdParsing {
  private CanIdParsing() {}

  /**
   * Example: 0x0205B803 gives device number 3, type code 2 (MOTOR_CONTROLLER) and manufacturer
   * code 5 (REV_ROBOTICS).
   */
  public static int parseDeviceId(int messageId) {
    return messageId & 0x3F;
  }

  public static DeviceType parseDeviceType(int messageId) {
    // The unsigned shift and 0x1F mask ignore bits 29 to 31. Codes 14 to 30 have no constant and
    // fall to RESERVED.
    int code = (messageId >>> 24) & 0x1F;
    return Arrays.stream(DeviceType.values()).filter(t -> t.code == code).findFirst().orElse(DeviceType.RESERVED);
  }

  public static Manufacturer manufacturer(int messageId) {
    int code = (messageId >>> 16) & 0xFF;
    return Arrays.stream(Manufacturer.values()).filter(m -> m.code == code).findFirst().orElse(Manufacturer.RESERVED);
  }
}
