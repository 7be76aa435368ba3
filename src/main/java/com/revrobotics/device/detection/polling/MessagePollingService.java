package com.revrobotics.device.detection.polling;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;
import com.revrobotics.device.detection.AllCanFrames;
import com.revrobotics.device.detection.CanBusData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the frames of every bus and keeps, per bus, the latest frame of each message id for as
 * long as a detection interval, so a scan sees every device that sent within it.
 */
public class MessagePollingService {
  /**
   * A frame heard at t=0 still counts in a scan at t=1000 and is dropped at t=1001.
   */
  private static final long KEEP_MS = 1000;

  private record ReceivedMessage(CanMessage message, long time) {}

  private final CanBridge bridge;
  // Insertion order keeps the devices in the order they were first heard.
  private final Map<String, Map<Integer, ReceivedMessage>> latestByBus = new HashMap<>();
  /**
   * Volatile so getCurrentDevices on another thread sees the buses of the latest iterate.
   */
  private volatile List<CanBus> currentDevices = List.of();

  public MessagePollingService(CanBridge bridge) {
    this.bridge = bridge;
  }

  public AllCanFrames iterate() {
    long now = System.currentTimeMillis();
    List<CanBus> buses = bridge.getBuses();
    // A bus that disappears loses its kept frames, so if it is added again it starts empty.
    latestByBus.keySet().removeIf(descriptor -> buses.stream().noneMatch(b -> b.descriptor().equals(descriptor)));
    Map<String, CanBusData> allMessages = new HashMap<>();
    for (CanBus bus : buses) {
      Map<Integer, ReceivedMessage> latest = latestByBus.computeIfAbsent(bus.descriptor(), d -> new LinkedHashMap<>());
      for (CanMessage message : bridge.readMessages(bus)) {
        // Every frame of one iteration gets the same time. Re-putting an id keeps its first-heard
        // place in the LinkedHashMap.
        latest.put(message.messageId(), new ReceivedMessage(message, now));
      }
      latest.values().removeIf(received -> now - received.time() > KEEP_MS);
      // A bus with no frames inside the keep time is left out of the result.
      if (!latest.isEmpty()) {
        allMessages.put(bus.descriptor(),
            new CanBusData(bus.descriptor(), latest.values().stream().map(ReceivedMessage::message).toList()));
      }
    }
    currentDevices = buses;
    return new AllCanFrames(allMessages);
  }

  public List<CanBus> getCurrentDevices() {
    return currentDevices;
  }
}
