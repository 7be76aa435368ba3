/*
 * Tests how 29-bit CAN ids are decoded in the FRC layout, and how each id's manufacturer and
 * device type pair maps to a recognized device or to null. The layout puts the device type in bits
 * 24-28, the manufacturer in bits 16-23 and the device number in bits 0-5. A separate lookup maps
 * a SPARK product id to its model.
 */
package com.revrobotics.device.detection.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.revrobotics.device.detection.device.DeviceType;
import com.revrobotics.device.detection.device.Manufacturer;
import com.revrobotics.device.detection.device.RecognizedDevice;

import org.junit.jupiter.api.Test;

class CanIdParsingTest {
  /**
   * Each case goes through both field decoding and fromCanInfo.
   */
  private static RecognizedDevice kind(int messageId) {
    return RecognizedDevice.fromCanInfo(CanIdParsing.manufacturer(messageId), CanIdParsing.parseDeviceType(messageId));
  }

  @Test
  void readsFieldsAndDeviceKindsFromCanIds() {
    // In 0x0205B83F, bits 24-28 hold 0x02 (MOTOR_CONTROLLER), bits 16-23 hold 0x05 (REV_ROBOTICS),
    // and the low six bits hold 0x3F, which is device 63.
    assertEquals(63, CanIdParsing.parseDeviceId(0x0205B83F));
    assertEquals(DeviceType.MOTOR_CONTROLLER, CanIdParsing.parseDeviceType(0x0205B83F));
    assertEquals(Manufacturer.REV_ROBOTICS, CanIdParsing.manufacturer(0x0205B83F));
    assertEquals(DeviceType.FIRMWARE_UPDATE, CanIdParsing.parseDeviceType(0x1F050000));

    // A REV type-2 id says only that the device is a SPARK. The model comes from the product id
    // lookup at the end.
    assertEquals(RecognizedDevice.UNKNOWN_SPARK, kind(0x0205B801));
    assertEquals(RecognizedDevice.SERVO_HUB, kind(0x0C05B801));
    assertEquals(RecognizedDevice.REV_FIRMWARE_INTERFACE, kind(0x1F050001));
    assertEquals(RecognizedDevice.ROBORIO, kind(0x01011840));
    assertEquals(RecognizedDevice.CTRE_DEVICE, kind(0x04040001));
    assertEquals(RecognizedDevice.THRIFTY_DEVICE, kind(0x020D0001));
    // Recognition needs both fields: type 2 with manufacturer 1, and type 4 with manufacturer 5,
    // each give null.
    assertNull(kind(0x02010001), "an NI motor controller");
    assertNull(kind(0x0405B801), "a REV gyro");

    // Device type 14 and manufacturer 99 are reserved.
    assertEquals(DeviceType.RESERVED, CanIdParsing.parseDeviceType(0x0E630000));
    assertEquals(Manufacturer.RESERVED, CanIdParsing.manufacturer(0x0E630000));
    assertNull(kind(0x0E630000));

    // 2158 and 2159 match the REV-11-2158 and REV-11-2159 product numbers, and 0 falls back to
    // UNKNOWN_SPARK.
    assertEquals(RecognizedDevice.SPARK_MAX, RecognizedDevice.getSparkTypeFromProductId(2158));
    assertEquals(RecognizedDevice.SPARK_FLEX, RecognizedDevice.getSparkTypeFromProductId(2159));
    assertEquals(RecognizedDevice.UNKNOWN_SPARK, RecognizedDevice.getSparkTypeFromProductId(0));
  }
}
