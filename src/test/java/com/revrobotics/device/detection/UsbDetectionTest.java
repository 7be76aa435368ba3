/*
 * Exercises the Detector's USB side with DfuManager and GSUsbManager overrides that return lists
 * the test fills, calling iterate directly with no CAN frames. A scan callback turns each scan
 * into sorted "descriptor kind" strings on a queue. scan() runs one iteration and waits up to 2 s
 * for its report.
 */
package com.revrobotics.device.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.device.detection.device.DeviceTree;
import com.revrobotics.device.detection.device.RecognizedDevice;
import com.revrobotics.device.detection.dfu.DfuDevice;
import com.revrobotics.device.detection.dfu.DfuManager;
import com.revrobotics.device.detection.gsusb.GSUsbManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UsbDetectionTest {
  private final List<DfuDevice> dfuDevices = new CopyOnWriteArrayList<>();
  private final List<GSUsbManager.GsUsbDevice> gsUsbDevices = new CopyOnWriteArrayList<>();
  // Each scan's devices and removed devices, as "descriptor kind" lists.
  private final BlockingQueue<List<List<String>>> scans = new LinkedBlockingQueue<>();
  /**
   * The overrides return the live lists, so changing a list changes what the next scan sees.
   */
  private final Detector detector = new Detector(new CanBridge(), new DfuManager() {
    @Override
    public List<DfuDevice> listDevices() {
      return dfuDevices;
    }
  }, new GSUsbManager() {
    @Override
    public List<GsUsbDevice> listGsUsbDevices() {
      return gsUsbDevices;
    }
  });

  private static List<String> names(List<DeviceTree> trees) {
    return trees.stream().map(tree -> tree.descriptor() + " " + tree.root().type()).sorted().toList();
  }

  private List<List<String>> scan() throws InterruptedException {
    detector.iterate(new AllCanFrames(Map.of()));
    return scans.poll(2, TimeUnit.SECONDS);
  }

  @Test
  void listsDfuAndGsUsbDevicesUntilTheyLeave() throws InterruptedException {
    detector.addScanCallback(Detector.DetectorStage.DEVICES_DETECTED,
        (devices, added, removed, changed) -> scans.add(List.of(names(devices), names(removed))));
    // Drops any report queued before the test's first scan.
    scans.clear();
    DfuDevice updating = new DfuDevice(0x0483, 0xDF11, 0, "A");
    // Serial A shows up as a single DFU tree even though it has two alternate settings. The
    // entries with product 0xDF12 and vendor 0x1209 are not reported.
    dfuDevices.addAll(List.of(updating, new DfuDevice(0x0483, 0xDF11, 1, "A"), new DfuDevice(0x0483, 0xDF12, 0, "B"),
        new DfuDevice(0x1209, 0xDF11, 0, "C")));
    gsUsbDevices.add(new GSUsbManager.GsUsbDevice("gs0"));
    assertEquals(List.of(List.of("A " + RecognizedDevice.DFU, "gs0 " + RecognizedDevice.GS_USB), List.of()), scan());

    // Marked as updating, A stays in the tree after it leaves the DFU list, while gs0 is reported
    // removed.
    detector.addDfuUpdatingDevice(updating);
    dfuDevices.clear();
    gsUsbDevices.clear();
    assertEquals(List.of(List.of("A DFU"), List.of("gs0 GS_USB")), scan());

    detector.removeDfuUpdatingDevice(updating);
    // Once A is neither marked nor listed, it is removed.
    assertEquals(List.of(List.of(), List.of("A DFU")), scan());
  }

  @Test
  void reportsEachScanWithTheDevicesOfThatScan() throws InterruptedException {
    CountDownLatch release = new CountDownLatch(1);
    // Holds each scan's callback thread until both scans have run.
    detector.addScanCallback(Detector.DetectorStage.DEVICES_DETECTED, (devices, added, removed, changed) -> {
      try {
        // Scans that add devices hold their callback for up to 2 s, so both iterate calls return
        // before either scan is released. The second scan still reports only its own devices and
        // additions.
        release.await(added.isEmpty() ? 0 : 2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    detector.addScanCallback(Detector.DetectorStage.FULLY_INITIALIZED,
        (devices, added, removed, changed) -> scans.add(List.of(names(devices), names(added))));
    scans.clear();
    dfuDevices.add(new DfuDevice(0x0483, 0xDF11, 0, "A"));
    detector.iterate(new AllCanFrames(Map.of()));
    gsUsbDevices.add(new GSUsbManager.GsUsbDevice("gs0"));
    detector.iterate(new AllCanFrames(Map.of()));
    release.countDown();

    // Compared as a set because the two held scans may report in either order.
    assertEquals(Set.of(List.of(List.of("A DFU"), List.of("A DFU")),
        List.of(List.of("A DFU", "gs0 GS_USB"), List.of("gs0 GS_USB"))),
        Set.of(scans.poll(2, TimeUnit.SECONDS), scans.poll(2, TimeUnit.SECONDS)));
  }
}
