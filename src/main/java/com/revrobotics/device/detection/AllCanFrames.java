package com.revrobotics.device.detection;

import java.util.Map;

/**
 * The frames of one polling pass, keyed by bus descriptor.
 */
public record AllCanFrames(Map<String, CanBusData> allMessages) {}
