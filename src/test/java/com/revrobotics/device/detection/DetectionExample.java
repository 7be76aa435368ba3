/*
 * Runs detection against a CanBridge fed by a scheduled task: every 20 ms a SPARK with id 1 and a
 * PDH with id 2 each send a frame on the bus "spark-usb". Once the tree shows the PDH as a child,
 * it enables the heartbeat for the root SPARK and prints the payload. It then attaches a status
 * emitter to the PDH until three callbacks have run, closes the emitters, stops the senders and
 * closes the manager.
 */
package com.revrobotics.device.detection;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;
import com.revrobotics.device.detection.device.DeviceTree;
import com.revrobotics.device.detection.device.FRCCanDevice;
import com.revrobotics.device.detection.dfu.DfuManager;
import com.revrobotics.device.detection.gsusb.GSUsbManager;
import com.revrobotics.devices.PowerHub;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Detection on the stand-in CAN bridge: a SPARK (whose USB port carries the bus) and a PDH send
 * their status frames; prints the detected tree, the heartbeat and a few PDH status callbacks.
 */
public class DetectionExample {
  public static void main(String[] args) throws InterruptedException {
    CanBridge bridge = new CanBridge();
    // 1 is the SPARK's device id, and the tree comes back with that SPARK as its root.
    CanBus bus = bridge.addBus("spark-usb", 1);
    AtomicInteger count = new AtomicInteger();
    ScheduledExecutorService devices = Executors.newSingleThreadScheduledExecutor();
    devices.scheduleAtFixedRate(() -> {
      // By the id fields, 0x0205B800 | 1 is REV motor controller 1 and 0x08051800 | 2 is REV power
      // distribution module 2. The first payload byte of the PDH frame counts up with each send.
      bridge.receive(bus, CanMessage.createClassic(0x0205B800 | 1, new byte[8]));
      bridge.receive(bus, CanMessage.createClassic(0x08051800 | 2, new byte[] {(byte) count.incrementAndGet()}));
    }, 0, 20, TimeUnit.MILLISECONDS);

    DeviceDaemon daemon = new DeviceDaemon(bridge, new DfuManager(), new GSUsbManager());
    DeviceManager manager = daemon.getDeviceManager();
    DeviceTree tree;
    // Waits until the tree exists and also holds the PDH as a child, not just the root.
    while ((tree = manager.getDeviceTree("spark-usb")) == null || tree.children().isEmpty()) {
      Thread.sleep(100);
    }
    System.out.println("Detected tree: " + tree);

    manager.getHeartbeatSender().enableSpark(bus, tree.root().id());
    System.out.println("Heartbeat payload: " + Arrays.toString(bridge.periodicMessages(bus).get(0x2052C80).data()));

    FRCCanDevice pdh = tree.children().getFirst();
    CountDownLatch callbacks = new CountDownLatch(3);
    manager.addSparkStatusEmitterMap("example");
    manager.getSparkStatusFrameEmitter("example").addPowerHubEmitterCallback(new PowerHub(bridge, bus, pdh.id()),
        new DeviceManager.FullDeviceIdentifier("spark-usb", pdh.uuid()),
        (descriptor, uuid, frames) -> {
          // The latch check stops printing after three deliveries, since frames keep arriving
          // until the emitters are closed.
          if (callbacks.getCount() > 0) {
            frames.forEach(frame -> System.out.printf("PDH status %s %s: id 0x%08X data %s%n", descriptor, uuid,
                frame.messageId(), Arrays.toString(frame.data())));
            callbacks.countDown();
          }
        },
        (descriptor, uuid) -> System.out.println("PDH status stopped"), bridge, bus);
    callbacks.await();
    manager.closeFrameEmitters("example");
    devices.shutdownNow();
    manager.close();
  }
}
