// Stand-in for the device library's Servo Hub status emitter.
package com.revrobotics;

import com.revrobotics.servohub.ServoHub;

import java.util.UUID;

public class ServoHubStatusFrameEmitter extends StatusFrameEmitter {
  public ServoHubStatusFrameEmitter(String descriptor, UUID uuid, ServoHub device, StatusDataCallback callback, OnStopCallback onStop) {
    super(descriptor, uuid, device::getStatusFrames, callback, onStop);
  }

  public interface StatusDataCallback extends StatusFrameEmitter.StatusDataCallback {}
}
