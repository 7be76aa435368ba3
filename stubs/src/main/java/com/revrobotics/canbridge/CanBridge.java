// Stand-in for the CAN bridge driver, all in memory: adapters are plugged in with addBus, devices
// send frames with receive, and the periodic messages the adapter would repeat are only kept.
package com.revrobotics.canbridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class CanBridge {
  private record BusState(CanBus bus, Queue<CanMessage> queue, Map<Integer, CanMessage> latest,
                          Map<Integer, CanMessage> periodic) {}

  private final Map<String, BusState> buses = new ConcurrentHashMap<>();
  private final List<CanBridgeCallback> callbacks = new CopyOnWriteArrayList<>();

  public CanBus addBus(String descriptor, int usbDeviceId) {
    CanBus bus = new CanBus(descriptor, usbDeviceId);
    buses.put(descriptor, new BusState(bus, new ConcurrentLinkedQueue<>(), new ConcurrentHashMap<>(),
        new ConcurrentHashMap<>()));
    return bus;
  }

  public void removeBus(String descriptor) {
    buses.remove(descriptor);
  }

  public List<CanBus> getBuses() {
    return buses.values().stream().map(BusState::bus).toList();
  }

  public CanBus getBusOrNull(String descriptor) {
    BusState state = buses.get(descriptor);
    return state == null ? null : state.bus();
  }

  private BusState state(CanBus bus) {
    return bus == null ? null : buses.get(bus.descriptor());
  }

  public void receive(CanBus bus, CanMessage message) {
    BusState state = state(bus);
    if (state == null) {
      return;
    }
    state.queue().add(message);
    state.latest().put(message.messageId(), message);
    callbacks.forEach(callback -> callback.onMessage(bus, message));
  }

  public List<CanMessage> readMessages(CanBus bus) {
    BusState state = state(bus);
    List<CanMessage> messages = new ArrayList<>();
    CanMessage message;
    while (state != null && (message = state.queue().poll()) != null) {
      messages.add(message);
    }
    return messages;
  }

  public List<CanMessage> latestFrames(CanBus bus, int deviceKind, int deviceId) {
    BusState state = state(bus);
    if (state == null) {
      return List.of();
    }
    return state.latest().values().stream()
        .filter(m -> (m.messageId() & 0x1FFF0000) == deviceKind && (m.messageId() & 0x3F) == deviceId)
        .toList();
  }

  public void sendMessage(CanBus bus, CanMessage message, int periodMs) {
    BusState state = state(bus);
    if (state != null) {
      state.periodic().put(message.messageId(), message);
    }
  }

  public void stopMessage(CanBus bus, CanMessage message) {
    BusState state = state(bus);
    if (state != null) {
      state.periodic().remove(message.messageId());
    }
  }

  public Map<Integer, CanMessage> periodicMessages(CanBus bus) {
    BusState state = state(bus);
    return state == null ? Map.of() : Map.copyOf(state.periodic());
  }

  public CanBridgeCallback addCallback(CanBridgeCallback callback) {
    callbacks.add(callback);
    return callback;
  }

  public void removeCallback(CanBridgeCallback callback) {
    callbacks.remove(callback);
  }
}
