// Stand-in for the device library's SPARK handle.
package com.revrobotics.spark;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class SparkBase extends SparkLowLevel {
  public SparkBase(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, deviceId);
  }
}
