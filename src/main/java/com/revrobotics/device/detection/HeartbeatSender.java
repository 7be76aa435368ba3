package com.revrobotics.device.detection;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;

import java.util.HashMap;
import java.util.Map;

public class HeartbeatSender {
  private static final int SECONDARY_HEARTBEAT_ID = 0x2052C80;
  private static final int REV_UNIVERSAL_SECONDARY_HEARTBEAT_ID = 0x502C0;
  private static final int SECONDARY_HEARTBEAT_INTERVAL = 25; // 40Hz

  private final CanBridge bridge;
  private final Map<CanBus, byte[]> heartbeatMap = new HashMap<>();

  public HeartbeatSender(CanBridge bridge) {
    this.bridge = bridge;
  }

  public void enableSpark(CanBus bus, int id) {
    byte[] heartbeatData = heartbeatMap.get(bus);
    if (heartbeatData == null) {
      // throw exception?
      return;
    }

    // assumes index check is done in REV library
    int index = id / 8;
    heartbeatData[index] |=  (byte) (1 << (id % 8));

    updateHeartbeat(bus);
  }

  public void disableSpark(CanBus bus, int id) {
    byte[] heartbeatData = heartbeatMap.get(bus);
    if (heartbeatData == null) {
      // throw exception?
      return;
    }

    int index = id / 8;
    // This clears only this device's bit and leaves the other devices' enable bits untouched.
    heartbeatData[index] &= (byte) ~(1 << (id % 8));

    updateHeartbeat(bus);
  }

  void addDevice(CanBus bus) {
    // This resets the bus to all devices disabled, and it also resets any bits already set for
    // that bus.
    heartbeatMap.put(bus, new byte[8]);

    updateHeartbeat(bus);
  }

  void updateHeartbeat(CanBus bus) {
    // Primary Heartbeat (Not currently implemented)

    // Secondary Heartbeat
    CanMessage heartbeatMessage = CanMessage
        .createClassic(SECONDARY_HEARTBEAT_ID, heartbeatMap.get(bus));
    // The heartbeat is resent periodically every 25 ms by the bridge. Each update replaces the
    // periodic payload with the current bitmask.
    bridge.sendMessage(bus, heartbeatMessage, SECONDARY_HEARTBEAT_INTERVAL);


    // Tell SPARK Max that a FRC connection has been established
    // Done with a single byte of 0b01
    CanMessage revUniversalSecondaryHeartbeatMessage = CanMessage
        .createClassic(REV_UNIVERSAL_SECONDARY_HEARTBEAT_ID, new byte[] {0b01});
    bridge.sendMessage(bus,
        revUniversalSecondaryHeartbeatMessage,
        SECONDARY_HEARTBEAT_INTERVAL);

    // IPM Heartbeat not implemented
  }

  void removeDevice(CanBus bus) {
    heartbeatMap.remove(bus);

    // Stopping is keyed on the message id, so the payload here is only a placeholder. The
    // universal heartbeat is not stopped here.
    bridge.stopMessage(bus,
        CanMessage.createClassic(SECONDARY_HEARTBEAT_ID, new byte[8]));
  }
}
