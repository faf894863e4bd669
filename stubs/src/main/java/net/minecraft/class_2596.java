// Stand-in for Minecraft's Packet (intermediary class_2596): the marker type of every packet; T is
// the side that handles it. Each stand-in packet has a readable one-line toString.
package net.minecraft;

public interface class_2596<T> {
}
