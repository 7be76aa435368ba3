// Stand-in for the device library's Servo Hub handle.
package com.revrobotics.servohub;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class ServoHub extends ServoHubLowLevel {
  public ServoHub(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, deviceId);
  }
}
