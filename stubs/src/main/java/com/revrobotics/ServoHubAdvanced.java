// Stand-in for the device library's Servo Hub queries.
package com.revrobotics;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.devices.PowerHub;

public class ServoHubAdvanced {
  public static boolean checkIfUsbBridge(CanBridge bridge, CanBus bus, int id) {
    return PowerHub.checkIfUsbBridge(bridge, bus, id);
  }
}
