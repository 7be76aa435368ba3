package com.revrobotics.device.detection;

import com.revrobotics.canbridge.CanMessage;

import java.util.List;

/**
 * The frames seen on one bus.
 */
public record CanBusData(String descriptor, List<CanMessage> messages) {}
