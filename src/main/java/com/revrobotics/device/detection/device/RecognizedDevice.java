package com.revrobotics.device.detection.device;

/**
 * The kinds of device the detector tells apart.
 */
public enum RecognizedDevice {
  DFU, GS_USB, SPARK_FLEX, SPARK_MAX, UNKNOWN_SPARK, SERVO_HUB, PDH, PH, UNKNOWN_ENCODER,
  MAXSPLINE_ENCODER, ROBORIO, CONTROL_HUB, EXPANSION_HUB, REV_FIRMWARE_INTERFACE, SWYFT_DEVICE,
  REDUX_DEVICE, STUDICA_DEVICE, FUSION_DEVICE, THRIFTY_DEVICE, CTRE_DEVICE;

  /**
   * Returns the kind of device a CAN id names, or null for an unrecognised device.
   */
  public static RecognizedDevice fromCanInfo(Manufacturer manufacturer, DeviceType type) {
    // Only REV and NI codes look at the device type. Each other listed manufacturer maps every
    // type to one kind.
    return switch (manufacturer) {
      case REV_ROBOTICS -> switch (type) {
        case MOTOR_CONTROLLER -> UNKNOWN_SPARK;
        case ENCODER -> UNKNOWN_ENCODER;
        case SERVO_CONTROLLER -> SERVO_HUB;
        case POWER_DISTRIBUTION_MODULE -> PDH;
        case PNEUMATICS_CONTROLLER -> PH;
        case FIRMWARE_UPDATE -> REV_FIRMWARE_INTERFACE;
        // Other REV types, e.g. GYRO_SENSOR, give null.
        default -> null;
      };
      case NI -> type == DeviceType.ROBOT_CONTROLLER ? ROBORIO : null;
      case CTR_ELECTRONICS -> CTRE_DEVICE;
      case REDUX_ROBOTICS -> REDUX_DEVICE;
      case STUDICA -> STUDICA_DEVICE;
      case PLAYING_WITH_FUSION -> FUSION_DEVICE;
      case THE_THRIFTY_BOT -> THRIFTY_DEVICE;
      case SWYFT_ROBOTICS -> SWYFT_DEVICE;
      default -> null;
    };
  }

  /**
   * Null, an unrecognised device, counts as CAN here.
   */
  public static boolean isCan(RecognizedDevice device) {
    return device != DFU && device != GS_USB;
  }

  public static boolean isGsUsb(RecognizedDevice device) {
    return device == GS_USB;
  }

  /**
   * Product ids are the part numbers REV-11-2158 (SPARK MAX) and REV-11-2159 (SPARK Flex).
   */
  public static RecognizedDevice getSparkTypeFromProductId(int productId) {
    return switch (productId) {
      case 2158 -> SPARK_MAX;
      case 2159 -> SPARK_FLEX;
      // Never null: any other id, including 0, gives a SPARK of unknown model.
      default -> UNKNOWN_SPARK;
    };
  }
}
