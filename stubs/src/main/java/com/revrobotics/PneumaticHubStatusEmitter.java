// Stand-in for the device library's Pneumatic Hub status emitter.
package com.revrobotics;

import com.revrobotics.devices.PneumaticHub;

import java.util.UUID;

public class PneumaticHubStatusEmitter extends StatusFrameEmitter {
  public PneumaticHubStatusEmitter(String descriptor, UUID uuid, PneumaticHub device, StatusDataCallback callback, OnStopCallback onStop) {
    super(descriptor, uuid, device::getStatusFrames, callback, onStop);
  }

  public interface StatusDataCallback extends StatusFrameEmitter.StatusDataCallback {}
}
