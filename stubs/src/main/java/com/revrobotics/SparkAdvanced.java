// Stand-in for the device library's SPARK queries. A frame alone does not tell the model, and no
// device answers a query on the stand-in bridge.
package com.revrobotics;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;
import com.revrobotics.devices.PowerHub;

public class SparkAdvanced {
  public enum SparkModel { SPARK_MAX, SPARK_FLEX, UNKNOWN }

  public record SparkFirmwareVersion(int major, int minor, int build) {}

  public static boolean checkIfUsbBridge(CanBridge bridge, CanBus bus, int id) {
    return PowerHub.checkIfUsbBridge(bridge, bus, id);
  }

  public static SparkModel getModel(CanMessage message) {
    return SparkModel.UNKNOWN;
  }

  public static SparkFirmwareVersion getFirmwareVersion(CanBridge bridge, CanBus bus, int canId) {
    return null;
  }

  public static int readParameterInt32(CanBridge bridge, CanBus bus, int canId, int parameter) {
    return 0;
  }
}
