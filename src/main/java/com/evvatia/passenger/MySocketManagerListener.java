/*
 * Callbacks MySocketManager calls from its reader thread, on connect and per packet.
 */
package com.evvatia.passenger;

public interface MySocketManagerListener
{
	void onConnect();
	void onReceivePacket(String packet);
}
