// Stand-in for the device library's Power Distribution Hub status emitter.
package com.revrobotics;

import com.revrobotics.devices.PowerHub;

import java.util.UUID;

public class PowerHubStatusEmitter extends StatusFrameEmitter {
  public PowerHubStatusEmitter(String descriptor, UUID uuid, PowerHub device, StatusDataCallback callback, OnStopCallback onStop) {
    super(descriptor, uuid, device::getStatusFrames, callback, onStop);
  }

  public interface StatusDataCallback extends StatusFrameEmitter.StatusDataCallback {}
}
