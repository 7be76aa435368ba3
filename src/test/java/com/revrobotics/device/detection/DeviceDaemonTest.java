/*
 * Drives a DeviceDaemon on a CanBridge whose buses are fed by a scheduled task that sends each
 * bus's frame ids in sending every 20 ms. Each test then waits with Awaitility for trees, scan
 * callbacks, heartbeat frames, REVLib handles and status emitters to reflect those frames.
 * Removing an id from a list makes that device leave once its stored frame ages out. The REVLib
 * handle maps are static, so they outlive a single test.
 */
package com.revrobotics.device.detection;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBridgeCallback;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;
import com.revrobotics.device.detection.DeviceManager.FullDeviceIdentifier;
import com.revrobotics.device.detection.device.DeviceTree;
import com.revrobotics.device.detection.device.DeviceType;
import com.revrobotics.device.detection.device.FRCCanDevice;
import com.revrobotics.device.detection.device.Manufacturer;
import com.revrobotics.device.detection.device.RecognizedDevice;
import com.revrobotics.device.detection.dfu.DfuManager;
import com.revrobotics.device.detection.gsusb.GSUsbManager;
import com.revrobotics.device.detection.polling.MessagePollingService;
import com.revrobotics.devices.PowerHub;
import com.revrobotics.spark.SparkBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DeviceDaemonTest {
  private final CanBridge bridge = new CanBridge();
  // Frame ids each bus's devices send every 20 ms, in order.
  private final Map<CanBus, List<Integer>> sending = new ConcurrentHashMap<>();
  private final ScheduledExecutorService devices = Executors.newSingleThreadScheduledExecutor();
  private DeviceDaemon daemon;

  /**
   * Each call schedules another sender task that sends the ids of every bus. The daemon is created
   * only after sending has started.
   */
  private DeviceManager start(CanBus bus, Integer... frameIds) {
    sending.computeIfAbsent(bus, b -> new CopyOnWriteArrayList<>()).addAll(Arrays.asList(frameIds));
    devices.scheduleAtFixedRate(() -> sending.forEach((b, ids) -> ids.forEach(
        id -> bridge.receive(b, CanMessage.createClassic(id, new byte[8])))),
        0, 20, TimeUnit.MILLISECONDS);
    daemon = new DeviceDaemon(bridge, new DfuManager(), new GSUsbManager());
    return daemon.getDeviceManager();
  }

  private DeviceTree awaitTree(DeviceManager manager, String descriptor, int children) {
    // Polls for up to 5 s and returns the first tree whose child count matches exactly, so a tree
    // that has heard only some devices is not taken.
    return await().atMost(5, TimeUnit.SECONDS).until(() -> manager.getDeviceTree(descriptor),
        tree -> tree != null && tree.children().size() == children);
  }

  @AfterEach
  void close() {
    devices.shutdownNow();
    if (daemon != null) {
      daemon.getDeviceManager().close();
    }
  }

  @Test
  void detectsTreeWithBridgeRootAndChildrenInStageOrder() {
    List<String> stages = new CopyOnWriteArrayList<>();
    // The adapter is plugged in once the callbacks are there, so the first scan reaches them.
    CanBus bus = new CanBus("can0", 3);
    // By the id fields: 0x0205B800 | 3 is REV motor controller 3, the root because the bus is
    // added with 3; 0x0C05B000 | 4 is a REV servo controller seen in bootloader; 0x01011840 is NI
    // robot controller 0; 0x04040000 | 7 is a CTR gyro; and 0x0A630000 has manufacturer code 0x63,
    // which maps to RESERVED and so to no recognized type.
    DeviceManager manager = start(bus, 0x08051800 | 1, 0x0205B800 | 3, 0x0C05B000 | 4, 0x0705B800 | 8,
        0x01011840, 0x04040000 | 7, 0x0A630000);
    daemon.getDetector().addScanCallback(Detector.DetectorStage.FULLY_INITIALIZED,
        (d, added, r, c) -> stages.addAll(added.isEmpty() ? List.of() : List.of("fully initialized")));
    daemon.getDetector().addScanCallback(Detector.DetectorStage.DEVICES_DETECTED,
        (d, added, r, c) -> stages.addAll(added.isEmpty() ? List.of() : List.of("devices detected")));
    bridge.addBus("can0", 3);

    DeviceTree tree = awaitTree(manager, "can0", 6);
    assertEquals(new FRCCanDevice("can0", 3, false, RecognizedDevice.UNKNOWN_SPARK,
        Detector.deviceUUID(3, DeviceType.MOTOR_CONTROLLER, Manufacturer.REV_ROBOTICS)), tree.root());
    // Children follow the order in which their frames were first heard, minus the root. The last
    // child keeps a null type.
    assertEquals(Arrays.asList(RecognizedDevice.PDH, RecognizedDevice.SERVO_HUB, RecognizedDevice.UNKNOWN_ENCODER,
        RecognizedDevice.ROBORIO, RecognizedDevice.CTRE_DEVICE, null),
        tree.children().stream().map(FRCCanDevice::type).toList());
    assertTrue(tree.children().get(1).isBootloader());
    // Each stage callback records only scans that added trees, so two entries mean one adding scan
    // passed through both stages, DEVICES_DETECTED first.
    await().until(() -> stages.size() == 2);
    assertEquals(List.of("devices detected", "fully initialized"), stages);
  }

  @Test
  void reportsChangedAndRemovedTrees() {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // With -1 no device is tied to the bus, and the first device heard, the PDH, becomes the root.
    CanBus bus = bridge.addBus("can0", -1);
    DeviceManager manager = start(bus, 0x08051800 | 1);
    daemon.getDetector().addScanCallback(Detector.DetectorStage.DEVICES_DETECTED, (d, a, removed, changed) -> {
      changed.forEach(tree -> events.add("changed " + tree.root().type() + " " + tree.children().size()));
      removed.forEach(tree -> events.add("removed " + tree.descriptor()));
    });
    assertEquals(RecognizedDevice.PDH, awaitTree(manager, "can0", 0).root().type());

    // 0x09051800 | 2 is REV pneumatics controller 2, so the PDH tree gains a PH child.
    sending.get(bus).add(0x09051800 | 2);
    // Calling poll inside until discards events that don't match, such as repeats from later
    // scans, until the expected one arrives.
    await().atMost(5, TimeUnit.SECONDS).until(() -> "changed PDH 1".equals(events.poll()));
    // Removing index 0 stops the PDH frame. Once its stored copy ages out, the PH alone makes up
    // the tree, now rooted at PH.
    sending.get(bus).remove(0);
    await().atMost(5, TimeUnit.SECONDS).until(() -> "changed PH 0".equals(events.poll()));
    bridge.removeBus("can0");
    await().atMost(5, TimeUnit.SECONDS).until(() -> "removed can0".equals(events.poll()));
  }

  @Test
  void answersLookupsUntilTheTreeIsRemoved() {
    CanBus bus = bridge.addBus("can0", -1);
    DeviceManager manager = start(bus, 0x08051800 | 1, 0x0205B800 | 2);
    DeviceTree tree = awaitTree(manager, "can0", 1);
    FRCCanDevice spark = tree.children().getFirst();

    assertEquals(Map.of("can0", tree), manager.getDevices());
    assertEquals(tree.root(), manager.getDevice("can0", tree.root().uuid()));
    assertEquals(spark, manager.getDevice("can0", spark.uuid()));
    // A lookup needs both the descriptor and the uuid: an unknown uuid, or the right uuid on
    // another bus, gives null.
    assertNull(manager.getDevice("can0", UUID.randomUUID()));
    assertNull(manager.getDevice("can1", spark.uuid()));
    assertEquals(bus, manager.getCanBus("can0"));

    sending.get(bus).clear();
    // With no frames sent, the stored ones expire and the tree goes away, and its lookups with it.
    await().atMost(5, TimeUnit.SECONDS).until(() -> manager.getDevices().isEmpty());
    assertNull(manager.getDevice("can0", spark.uuid()));
  }

  @Test
  void heartbeatCarriesEnabledDevicesUntilTheTreeIsRemoved() {
    CanBus bus = bridge.addBus("can0", -1);
    DeviceManager manager = start(bus, 0x0205B800 | 2);
    // Detecting the SPARK alone sets up two periodic messages, the first one all zero before any
    // SPARK is enabled.
    await().atMost(5, TimeUnit.SECONDS).until(() -> bridge.periodicMessages(bus).size() == 2);
    assertArrayEquals(new byte[8], bridge.periodicMessages(bus).get(0x2052C80).data());
    assertArrayEquals(new byte[] {1}, bridge.periodicMessages(bus).get(0x502C0).data());

    HeartbeatSender heartbeat = manager.getHeartbeatSender();
    heartbeat.enableSpark(bus, 2);
    heartbeat.enableSpark(bus, 9);
    heartbeat.disableSpark(bus, 2);
    // The payload reflects the state after all three calls: 2 enabled, 9 enabled, then 2 disabled.
    assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 0, 0, 0}, bridge.periodicMessages(bus).get(0x2052C80).data());

    sending.get(bus).clear();
    await().atMost(5, TimeUnit.SECONDS).until(() -> !bridge.periodicMessages(bus).containsKey(0x2052C80));
  }

  @Test
  void startsTheDetectorOnce() throws InterruptedException {
    AtomicInteger callbacks = new AtomicInteger();
    // Counts addScanCallback calls to show how many times the detector was started. The third
    // argument is null in place of a GSUsbManager.
    Detector detector = new Detector(bridge, new DfuManager(), null) {
      @Override
      public ScanCallback addScanCallback(DetectorStage stage, ScanCallback scanCallback) {
        callbacks.incrementAndGet();
        return super.addScanCallback(stage, scanCallback);
      }
    };
    DeviceManager manager = new DeviceManager(detector, new MessagePollingService(bridge),
        new HeartbeatSender(bridge), new REVLibDeviceManager());
    CountDownLatch go = new CountDownLatch(1);
    // Eight threads wait on one latch and then call startIfNotRunning together. The callback count
    // afterwards shows the start ran only once.
    List<Thread> threads = IntStream.range(0, 8).mapToObj(i -> Thread.ofPlatform().start(() -> {
      try {
        go.await();
        manager.startIfNotRunning();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    })).toList();
    go.countDown();
    for (Thread thread : threads) {
      thread.join();
    }
    manager.close();
    // The detector's own logging callback, then the manager's and REVLib's.
    assertEquals(3, callbacks.get());
  }

  @Test
  void keepsHandlesForDetectedSparksAndServoHubs() {
    CanBus bus = bridge.addBus("can0", -1);
    // 0x0C05B800 | 5 and 0x0C05B000 | 6 are both REV servo controllers. The B000 form is the one
    // the first test sees as bootloader, so only number 5 gets a handle.
    DeviceManager manager = start(bus, 0x0205B800 | 2, 0x0C05B800 | 5, 0x0C05B000 | 6);
    awaitTree(manager, "can0", 2);
    var sparkId = new FullDeviceIdentifier("can0", Detector.deviceUUID(2, DeviceType.MOTOR_CONTROLLER, Manufacturer.REV_ROBOTICS));
    await().atMost(5, TimeUnit.SECONDS).until(() -> REVLibDeviceManager.sparks.containsKey(sparkId)
        && REVLibDeviceManager.servoHubs.size() == 1);
    // The SPARK handle's status frames hold only its own frame, 0x0205B800 with device number 2.
    assertEquals(List.of(0x0205B802), REVLibDeviceManager.sparks.get(sparkId).getStatusFrames().stream()
        .map(CanMessage::messageId).toList());

    // Integer.valueOf selects remove(Object); a plain int would remove by index.
    sending.get(bus).remove(Integer.valueOf(0x0C05B800 | 5));
    await().atMost(5, TimeUnit.SECONDS).until(REVLibDeviceManager.servoHubs::isEmpty);
    manager.close();
    assertTrue(REVLibDeviceManager.sparks.isEmpty());
  }

  @Test
  void streamsStatusFramesUntilStopped() throws InterruptedException {
    CanBus bus = bridge.addBus("can0", -1);
    DeviceManager manager = start(bus, 0x08051800 | 1, 0x0205B800 | 2);
    DeviceTree tree = awaitTree(manager, "can0", 1);
    manager.addSparkStatusEmitterMap("session");
    DeviceManager.StatusFrameEmitterHolder holder = manager.getSparkStatusFrameEmitter("session");
    BlockingQueue<String> data = new LinkedBlockingQueue<>();
    List<String> stopped = new CopyOnWriteArrayList<>();
    var pdhId = new FullDeviceIdentifier("can0", tree.root().uuid());

    // The PDH is the root, with id 1. Each delivery names the bus, the uuid and the first frame's
    // id.
    holder.addPowerHubEmitterCallback(new PowerHub(bridge, bus, 1), pdhId,
        (descriptor, uuid, frames) -> data.add(descriptor + " " + uuid + " " + frames.getFirst().messageId()),
        (descriptor, uuid) -> stopped.add(descriptor), bridge, bus);
    String expected = "Y2FuMA " + pdhId.uuid() + " " + (0x08051800 | 1);
    assertEquals(expected, data.poll(2, TimeUnit.SECONDS));
    assertEquals(expected, data.poll(2, TimeUnit.SECONDS));
    holder.stopEmitter(pdhId);
    // stopEmitter runs the stop callback right away, and only for this device.
    assertEquals(List.of("Y2FuMA"), stopped);

    holder.addSparkEmitterCallback(new SparkBase(bridge, bus, 2), new FullDeviceIdentifier("can0", tree.children().getFirst().uuid()),
        (descriptor, uuid, frames) -> {}, (descriptor, uuid) -> stopped.add(descriptor));
    // Closing the session's emitters stops the SPARK emitter that is still running, which adds the
    // second stop, and removes the session entry.
    manager.closeFrameEmitters("session");
    assertEquals(2, stopped.size());
    assertNull(manager.getSparkStatusFrameEmitter("session"));
  }

  @Test
  void givesRawAccessToTheBridge() {
    CanBus bus = bridge.addBus("can0", -1);
    start(bus);
    // The callback gets the daemon's own bridge and the named bus, and its return value is passed
    // back. An unknown descriptor yields null.
    assertSame(bus, daemon.doWithRawCanBridge("can0", (b, canBus) -> b == bridge ? canBus : null));
    assertNull(daemon.doWithRawCanBridge("can1", (b, canBus) -> canBus));

    List<CanMessage> received = new CopyOnWriteArrayList<>();
    CanBridgeCallback callback = daemon.getDetector().addCanBridgeCallback((b, message) -> received.add(message));
    CanMessage message = CanMessage.createClassic(0x0205B802, new byte[8]);
    bridge.receive(bus, message);
    // After removal the second identical frame isn't delivered, so the list holds a single
    // message.
    daemon.getDetector().removeCanBridgeCallback(callback);
    bridge.receive(bus, message);
    assertEquals(List.of(message), received);
  }
}
