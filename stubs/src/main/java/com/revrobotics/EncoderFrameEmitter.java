// Stand-in for the device library's detached encoder status emitter.
package com.revrobotics;

import com.revrobotics.encoder.DetachedEncoder;

import java.util.UUID;

public class EncoderFrameEmitter extends StatusFrameEmitter {
  public EncoderFrameEmitter(String descriptor, UUID uuid, DetachedEncoder device, StatusDataCallback callback, OnStopCallback onStop) {
    super(descriptor, uuid, device::getStatusFrames, callback, onStop);
  }

  public interface StatusDataCallback extends StatusFrameEmitter.StatusDataCallback {}
}
