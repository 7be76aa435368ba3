package com.revrobotics.device.detection.device;

/**
 * FRC CAN device types, bits 24-28 of a CAN id.
 */
public enum DeviceType {
  BROADCAST(0), ROBOT_CONTROLLER(1), MOTOR_CONTROLLER(2), RELAY_CONTROLLER(3), GYRO_SENSOR(4),
  ACCELEROMETER(5), DISTANCE_SENSOR(6), ENCODER(7), POWER_DISTRIBUTION_MODULE(8),
  PNEUMATICS_CONTROLLER(9), MISCELLANEOUS(10), IO_BREAKOUT(11), SERVO_CONTROLLER(12),
  COLOR_SENSOR(13), FIRMWARE_UPDATE(31),
  /** Types 14-30 */
  RESERVED(-1);

  /**
   * Parsed codes always lie in 0 to 31, so RESERVED's -1 never matches and is reached only as the
   * fallback.
   */
  public final int code;
  DeviceType(int code) {
    this.code = code;
  }
}
