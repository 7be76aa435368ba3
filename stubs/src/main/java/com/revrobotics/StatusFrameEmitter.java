// Stand-in for the device library's status frame emitter: hands a device's latest status frames to
// a callback at a fixed period on a daemon thread until it is stopped.
package com.revrobotics;

import com.revrobotics.canbridge.CanMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class StatusFrameEmitter {
  private static final int PERIOD_MS = 100;

  private final String descriptor;
  private final UUID uuid;
  private final Supplier<List<CanMessage>> status;
  private final StatusDataCallback callback;
  private final OnStopCallback onStop;
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread t = new Thread(runnable, "Status frame emitter");
    t.setDaemon(true);
    return t;
  });

  public StatusFrameEmitter(String descriptor, UUID uuid, Supplier<List<CanMessage>> status,
                            StatusDataCallback callback, OnStopCallback onStop) {
    this.descriptor = descriptor;
    this.uuid = uuid;
    this.status = status;
    this.callback = callback;
    this.onStop = onStop;
  }

  public void start() {
    executor.scheduleAtFixedRate(() -> callback.onStatusData(descriptor, uuid, status.get()),
        0, PERIOD_MS, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    executor.shutdownNow();
    onStop.onStop(descriptor, uuid);
  }

  public interface StatusDataCallback {
    void onStatusData(String descriptor, UUID uuid, List<CanMessage> frames);
  }

  public interface OnStopCallback {
    void onStop(String descriptor, UUID uuid);
  }
}
