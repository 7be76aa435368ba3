/*
 * Tracks the devices found on the CAN bridge and keeps per-session status-frame emitters for them.
 * startIfNotRunning registers a scan callback (setup) and then starts a daemon thread that calls
 * iterate every 5 ms. Each tick polls CAN traffic through the polling service, and at most once
 * per second hands that data to the detector. When a scan finishes, the callback starts or stops
 * bus heartbeats and refreshes the descriptor-to-tree map that getDevice, getDeviceTree and
 * getDevices read. Each session owns a StatusFrameEmitterHolder, which keeps one emitter per
 * descriptor/UUID pair and replaces any earlier one.
 */
package com.revrobotics.device.detection;

import com.revrobotics.EncoderFrameEmitter;
import com.revrobotics.PneumaticHubStatusEmitter;
import com.revrobotics.PowerHubStatusEmitter;
import com.revrobotics.ServoHubStatusFrameEmitter;
import com.revrobotics.SparkStatusFrameEmitter;
import com.revrobotics.StatusFrameEmitter;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.device.detection.device.DeviceTree;
import com.revrobotics.device.detection.device.FRCCanDevice;
import com.revrobotics.device.detection.device.RecognizedDevice;
import com.revrobotics.device.detection.polling.MessagePollingService;
import com.revrobotics.devices.PneumaticHub;
import com.revrobotics.devices.PowerHub;
import com.revrobotics.encoder.DetachedEncoder;
import com.revrobotics.servohub.ServoHub;
import com.revrobotics.servohub.ServoHubLowLevel;
import com.revrobotics.spark.SparkBase;
import com.revrobotics.spark.SparkLowLevel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class DeviceManager {
  private final Logger logger = Logger.getLogger(DeviceManager.class.getName());

  /**
   * Minimum gap between detector scans. Polling still runs on every 5 ms tick, so a scan happens
   * on roughly every 200th tick.
   */
  private static final int DETECTION_INTERVAL_MS = 1000;

  private final Detector detector;
  private final MessagePollingService messagePollingService;
  private final REVLibDeviceManager revLibDeviceManager;
  private final HeartbeatSender heartbeatSender;

  /**
   * Assigned only in runDetector, which startIfNotRunning reaches through startDetector. close
   * shuts it down.
   */
  private ScheduledExecutorService detectorExecutor;

  // Map of SessionId to FrameEmitters. Devtools will want to poll data from a device at a time.
  // So we create a an emitter for each device from each session.
  private final Map<String, StatusFrameEmitterHolder> sparkStatusFrameEmitterHolders =
      new HashMap<>();

  /**
   * Lets startIfNotRunning start the detector only once, even when calls repeat or race. close
   * resets it, so a later call registers the scan callback again and starts a fresh thread.
   */
  private final AtomicBoolean isStarted = new AtomicBoolean(false);

  // Map of descriptor to device trees. Used for getting devices by UUID/descriptor
  private final Map<String, DeviceTree> deviceTreeByDescriptor = new ConcurrentHashMap<>();

  /**
   * Wall-clock millis of the last scan. The initial 0 makes the first iterate scan at once, and
   * close resets it so the next start also scans immediately.
   */
  private long lastDetectionTime = 0;

  public DeviceManager(Detector detector,
                       MessagePollingService messagePollingService,
                       HeartbeatSender heartbeatSender,
                       REVLibDeviceManager revLibDeviceManager) {
    this.detector = detector;
    this.messagePollingService = messagePollingService;
    this.heartbeatSender = heartbeatSender;
    this.revLibDeviceManager = revLibDeviceManager;
  }

  public void startIfNotRunning() {
    if (isStarted.compareAndSet(false, true)) {
      startDetector();
    }
  }

  public void setup() {
    // The lambda receives the full current tree list followed by the added, removed and changed
    // trees, and works through them in that order.
    detector.addScanCallback(Detector.DetectorStage.FULLY_INITIALIZED,
        (devices, added, removed, changed) -> {
          for (DeviceTree tree : added) {
            // Only CAN-rooted trees get a heartbeat; other trees are only kept in the descriptor
            // map below.
            if (RecognizedDevice.isCan(tree.root().type())) {
              // Get the CAN bus for the device.
              CanBus canBus = getDeviceForTree(tree);
              // HeartbeatSender.addDevice gives the bus a fresh 8-byte enable mask and begins
              // sending both periodic heartbeat frames on it.
              heartbeatSender.addDevice(canBus);
            }
          }
          for (DeviceTree tree : changed) {
            ejectMissingDevices(tree);
            handleNewDevices(tree);
          }
          for (DeviceTree tree : removed) {
            // Removal runs before the repopulation loop, so a descriptor that appears both in
            // removed and in devices ends up present.
            deviceTreeByDescriptor.remove(tree.descriptor());
            if (RecognizedDevice.isCan(tree.root().type())) {
              heartbeatSender.removeDevice(getDeviceForTree(tree));
            }
          }
          // Pull new device trees
          for (DeviceTree tree : devices) {
            // put overwrites the tree for an existing descriptor. Entries leave the map only
            // through the removed loop above.
            deviceTreeByDescriptor.put(tree.descriptor(), tree);
          }
        });
    revLibDeviceManager.registerToDetector(detector);
  }

  /**
   * Callbacks are registered before the executor starts, so the first scan's results already reach
   * them.
   */
  void startDetector() {
    // Register callbacks
    setup();

    runDetector();
  }

  // TODO(devtools) handle devices being added
  private void handleNewDevices(DeviceTree tree) {

  }

  // TODO(devtools) handle devices being ejected
  private void ejectMissingDevices(DeviceTree tree) {

  }

  void runDetector() {
    // A single daemon thread runs every tick one after another, so iterate never overlaps with
    // itself on this executor, and the thread does not keep the JVM alive.
    detectorExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread t = new Thread(runnable);
      t.setName("Detector Thread");
      t.setDaemon(true);
      return t;
    });
    // No initial delay and a 5 ms period. If a tick overruns, the next one starts late rather than
    // running concurrently.
    detectorExecutor.scheduleAtFixedRate(this::iterate, 0, 5, TimeUnit.MILLISECONDS);
  }

  /**
   * Polling happens on every call, but detection is gated by elapsed time. Example: last scan at
   * 10000 and now 10999 gives a gap of 999, so no scan; at 11000 the gap is 1000, so it scans. The
   * timestamp is taken after the scan, so scan time adds to the interval.
   */
  public void iterate() {
    try {
      var allCanData = messagePollingService.iterate();

      if (System.currentTimeMillis() - lastDetectionTime >= DETECTION_INTERVAL_MS) {
        detector.iterate(allCanData);
        lastDetectionTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
      logger.severe("Detector thread caught an exception");
      e.printStackTrace();
    }
  }

  /**
   * Linear search of the currently polled buses by descriptor; returns null when none matches. It
   * gives the same result as getCanBus(deviceTree.descriptor()).
   */
  private CanBus getDeviceForTree(DeviceTree deviceTree) {
    return
            messagePollingService.getCurrentDevices().stream()
                    .filter(canDevice -> canDevice.descriptor().equals(deviceTree.descriptor()))
                    .findFirst()
                    .orElse(null);
  }

  /**
   * Looks up the tree by descriptor, then tests the root and then each child by UUID. It returns
   * null if the descriptor is unknown or no UUID matches.
   */
  public FRCCanDevice getDevice(String descriptor, UUID uuid) {
    DeviceTree tree = deviceTreeByDescriptor.get(descriptor);
    if (tree == null) {
      return null;
    }

    if (tree.root().uuid().equals(uuid)) {
      return tree.root();
    }

    for (FRCCanDevice device : tree.children()) {
      if (device.uuid().equals(uuid)) {
        return device;
      }
    }

    return null;
  }

  // TODO should wrap in an unmodifiable view or better still, return facades we control
  public Map<String, DeviceTree> getDevices() {
    // Returns the live concurrent map itself, so callers see later scans and can change its
    // contents.
    return deviceTreeByDescriptor;
  }

  public DeviceTree getDeviceTree(String descriptor) {
    return deviceTreeByDescriptor.get(descriptor);
  }

  public REVLibDeviceManager getRevLibDeviceManager() {
    return revLibDeviceManager;
  }

  public CanBus getCanBus(String descriptor) {
    return messagePollingService.getCurrentDevices().stream()
        .filter(canDevice -> canDevice.descriptor().equals(descriptor))
        .findFirst()
        .orElse(null);
  }

  // Spark Status Frame Emitter
  public void addSparkStatusEmitterMap(String sessionId, StatusFrameEmitterHolder emitter) {
    // Replaces any holder already stored for this session without closing it, so the old holder's
    // emitters keep running.
    sparkStatusFrameEmitterHolders.put(sessionId, emitter);
  }

  public void addSparkStatusEmitterMap(String sessionId) {
    addSparkStatusEmitterMap(sessionId, new StatusFrameEmitterHolder(sessionId));
  }

  public StatusFrameEmitterHolder getSparkStatusFrameEmitter(String sessionId) {
    return sparkStatusFrameEmitterHolders.get(sessionId);
  }

  /**
   * The holder is removed before it is closed, so getSparkStatusFrameEmitter stops returning it
   * while its emitters are being stopped.
   */
  public void closeFrameEmitters(String sessionId) {
    var emitterHolder = sparkStatusFrameEmitterHolders.remove(sessionId);
    if (emitterHolder != null) {
      emitterHolder.close();
    }
  }

  /**
   * Unlike closeFrameEmitters, this drops the holder without stopping its emitters.
   */
  public void removeSparkStatusFrameEmitter(String sessionId) {
    sparkStatusFrameEmitterHolders.remove(sessionId);
  }

  public HeartbeatSender getHeartbeatSender() {
    return heartbeatSender;
  }

  /**
   * Per-session map from device identifier to the emitter currently streaming that device's
   * status. Because the record key has value equality, the same descriptor and UUID always address
   * the same slot.
   */
  public static class StatusFrameEmitterHolder {
    private final String sessionId;
    private final Map<FullDeviceIdentifier,
                      StatusFrameEmitter> emitters = new ConcurrentHashMap<>();

    public StatusFrameEmitterHolder(String sessionId) {
      this.sessionId = sessionId;
    }

    public String sessionId() {
      return sessionId;
    }

    public StatusFrameEmitter getEmitter(FullDeviceIdentifier identifier) {
      return emitters.get(identifier);
    }

    /**
     * The descriptor is encoded as UTF-8 bytes in URL-safe Base64 without padding. For example,
     * "ab" becomes bytes 0x61 0x62, which encode to "YWI". The same encoding is used for every
     * device kind below.
     */
    public void addSparkEmitterCallback(
        SparkBase sparkBase,
        FullDeviceIdentifier identifier,
        SparkStatusFrameEmitter.StatusDataCallback statusCallback,
        StatusFrameEmitter.OnStopCallback onStopCallback
    ) {
      // There could be more explicit guarding ensuring we only have 1 emitter per device
      String encodedDescriptor = Base64.getUrlEncoder()
          .withoutPadding()
          .encodeToString(identifier.descriptor.getBytes(StandardCharsets.UTF_8));

      SparkStatusFrameEmitter emitter = new SparkStatusFrameEmitter(encodedDescriptor,
          identifier.uuid,
          sparkBase,
          statusCallback,
          onStopCallback);
      // The new emitter is built first, then any previous emitter for this identifier is stopped
      // and removed before the new one takes its slot.
      stopEmitter(identifier);
      emitters.put(identifier, emitter);

      // Started only after it is in the map, so getEmitter and stopEmitter can reach it as soon as
      // it runs.
      emitter.start();
    }

    public void addServoHubEmitterCallback(
            ServoHub servoHub,
            FullDeviceIdentifier identifier,
            ServoHubStatusFrameEmitter.StatusDataCallback statusCallback,
            StatusFrameEmitter.OnStopCallback onStopCallback
    ) {
      // There could be more explicit guarding ensuring we only have 1 emitter per device
      String encodedDescriptor = Base64.getUrlEncoder()
              .withoutPadding()
              .encodeToString(identifier.descriptor.getBytes(StandardCharsets.UTF_8));

      StatusFrameEmitter emitter = new ServoHubStatusFrameEmitter(encodedDescriptor,
              identifier.uuid,
              servoHub,
              statusCallback,
              onStopCallback);
      stopEmitter(identifier);
      emitters.put(identifier, emitter);

      emitter.start();
    }

    /**
     * Same replace-then-start sequence as the Spark variant, using a power hub emitter.
     */
    public void addPowerHubEmitterCallback(
            PowerHub powerHub,
            FullDeviceIdentifier identifier,
            PowerHubStatusEmitter.StatusDataCallback callback,
            StatusFrameEmitter.OnStopCallback onStopCallback,
            CanBridge bridge,
            CanBus bus
    ) {
      String encodedDescriptor = Base64.getUrlEncoder()
              .withoutPadding()
              .encodeToString(identifier.descriptor.getBytes(StandardCharsets.UTF_8));

      var emitter = new PowerHubStatusEmitter(encodedDescriptor,
              identifier.uuid,
              powerHub,
              callback,
              onStopCallback);

      stopEmitter(identifier);
      emitters.put(identifier, emitter);
      emitter.start();
    }

    public void addPneumaticHubEmitterCallback(
            PneumaticHub pneumaticHub,
            FullDeviceIdentifier identifier,
            PneumaticHubStatusEmitter.StatusDataCallback callback,
            StatusFrameEmitter.OnStopCallback onStopCallback
    ) {
      String encodedDescriptor = Base64.getUrlEncoder()
              .withoutPadding()
              .encodeToString(identifier.descriptor.getBytes(StandardCharsets.UTF_8));

      var emitter = new PneumaticHubStatusEmitter(encodedDescriptor, identifier.uuid, pneumaticHub,
              callback, onStopCallback
      );

      stopEmitter(identifier);
      emitters.put(identifier, emitter);
      emitter.start();
    }

    /**
     * Uses the record accessors rather than the fields, which give the same values.
     */
    public void addEncoderEmitterCallback(
            DetachedEncoder encoder,
            FullDeviceIdentifier identifier,
            EncoderFrameEmitter.StatusDataCallback callback,
            StatusFrameEmitter.OnStopCallback onStopCallback
    ) {
      String encodedDescriptor = Base64.getUrlEncoder()
              .withoutPadding()
              .encodeToString(identifier.descriptor().getBytes(StandardCharsets.UTF_8));

      var emitter = new EncoderFrameEmitter(
              encodedDescriptor,
              identifier.uuid(),
              encoder,
              callback,
              onStopCallback
      );

      stopEmitter(identifier);
      emitters.put(identifier, emitter);
      emitter.start();
    }

    /**
     * Does nothing when no emitter is registered for the identifier. Removing before stopping
     * means the map no longer holds an emitter being stopped.
     */
    public void stopEmitter(FullDeviceIdentifier identifier) {
      StatusFrameEmitter emitter = emitters.remove(identifier);
      if (emitter != null) {
        emitter.stop();
      }
    }

    public void close() {
      // Stops every emitter and then empties the map, leaving the holder reusable.
      emitters.forEach((identifier, emitter) -> emitter.stop());
      emitters.clear();
    }
  }

  /**
   * Value-based key used by the emitter map; two identifiers are equal when both descriptor and
   * UUID match.
   */
  public record FullDeviceIdentifier(String descriptor, UUID uuid){}

  /**
   * Stops the polling thread, closes and clears the statically held servo hubs and Sparks, and
   * closes the detector last. Per-session emitter holders are left alone; closeFrameEmitters
   * handles those.
   */
  public void close() {
    lastDetectionTime = 0;
    isStarted.set(false);
    detectorExecutor.shutdownNow();

    REVLibDeviceManager.servoHubs.values().forEach(ServoHubLowLevel::close);
    REVLibDeviceManager.servoHubs.clear();

    REVLibDeviceManager.sparks.values().forEach(SparkLowLevel::close);
    REVLibDeviceManager.sparks.clear();
    detector.close();
  }
}
