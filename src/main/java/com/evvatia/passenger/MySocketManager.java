/*
 * Keeps one TCP connection to a fixed host and port, reads it line by line on a background thread,
 * and passes each balanced brace-delimited block to the registered listener, which must be set
 * before connect(). Any read, write or setup failure clears connected and calls reconnect(), which
 * schedules connect() again. send() queues writes on a single-thread executor that uses the writer
 * opened by the reader thread. disconnect() sets finalize first, so the failures caused by closing
 * the socket do not schedule another attempt.
 */
package com.evvatia.passenger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MySocketManager
{
	/**
	 * Milliseconds before a retry, so 10 seconds.
	 */
	private static final int TIMER_RECONNECT = 10000;

	private static final int START_STATE = 0;
	private static final int IN_STATE = 1;

	private static final char BEGIN_TEXT = '{';
	private static final char END_TEXT = '}';

	private String serverIpAddress;
	private int serverPort;
	private Socket socket;
	private BufferedReader in;
	private BufferedWriter out;

	private boolean connected = false;
	/**
	 * While true, failures on the reader thread and a pending retry do not start a new connection.
	 */
	private boolean finalize = false;

	private MySocketManagerListener mySocketManagerListener;

	/**
	 * Brace nesting depth of the block being collected; the block is complete when it returns to
	 * 0.
	 */
	private int separatorCount = 0;
	private int state;
	private String packet;
	private Thread inThread;
	private Timer reconnectTimer;
	/** Writes the messages one at a time, in the order send() was called. */
	private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

	public MySocketManager(String serverIpAddress, int serverPort)
	{
		this.serverIpAddress = serverIpAddress;
		this.serverPort = serverPort;
	}

	public void registerPacketReceiver(MySocketManagerListener mySocketManagerListener)
	{
		this.mySocketManagerListener = mySocketManagerListener;
	}

	public boolean connect()
	{
		// Clearing the flag lets retries resume after an earlier disconnect().
		finalize = false;
		try
		{
			if (!connected)
			{
				inThread = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							InetAddress serverAddr = InetAddress.getByName(serverIpAddress);

							socket = new Socket(serverAddr, serverPort);

							in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

							connected = true;
							mySocketManagerListener.onConnect();

							while (connected)
							{
								try
								{
									String data = in.readLine();
									// Parser state is reset for each line, so a block still open
									// at a line's end is dropped. Example: 'x{a{b}c}y{d}' yields
									// '{a{b}c}' then '{d}'; 'x' and 'y' are skipped.
									state = START_STATE;
									packet = "";
									separatorCount = 0;
									
									if (data != null)
									{
										for (int i = 0; i < data.length(); i++)
										{
											char actualChar = data.charAt(i);

											switch (state)
											{
											case START_STATE:
												if (actualChar == BEGIN_TEXT)
												{
													// From now is IN_STATE
													packet = Character.toString(actualChar);
													separatorCount++;
													state = IN_STATE;
												}
												break;

											case IN_STATE:
												packet += Character.toString(actualChar);

												if (actualChar == BEGIN_TEXT)
												{
													separatorCount++;
												}
												else if (actualChar == END_TEXT)
												{
													separatorCount--;
												}

												if (separatorCount == 0)
												{
													mySocketManagerListener.onReceivePacket(packet);
													packet = "";
													state = START_STATE;
												}
												break;
											}
										}
									}
									else
									{
										// If data is null, then we are in a disconnect state
										if (!finalize)
										{
											connected = false;
											reconnect();
										}
									}
								}
								catch (IOException e)
								{
									if (!finalize)
									{
										connected = false;
										reconnect();
									}
								}
							}
						}
						catch (Exception e)
						{
							if (!finalize)
							{
								connected = false;
								reconnect();
							}
						}
					}
				});

				inThread.start();
			}
		}
		catch (Exception e)
		{
			connected = false;
			reconnect();
		}

		// Read just after the thread starts, so a new connection may still report false here.
		return connected;    
	}

	/**
	 * Returns the state at call time only. The write happens later on the send thread, so true does
	 * not mean the message was delivered.
	 */
	public boolean send(String message)
	{
		sendInAThread(message);
		return connected;
	}

	private void sendInAThread(final String message)
	{
		sendExecutor.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// A message is written only if the connection is up when its turn comes;
					// otherwise it is discarded.
					if (connected)
					{
						out.write(message + "\n");
						out.flush();
					}
				}
				catch (Exception e)
				{
					connected = false;
					reconnect();
				}
			}
		});
	}

	public synchronized void disconnect()
	{
		// Set before the socket closes so the reader thread's resulting failure ends its loop
		// without a retry.
		finalize = true;
		if (reconnectTimer != null)
			reconnectTimer.cancel();
		
		if (connected)
		{
			connected = false;
			try
			{
				if (socket != null)
				{
					socket.getOutputStream().close();
					socket.getInputStream().close();
					socket.close();
				}
			}
			catch (IOException io)
			{
				// Ignored.
			}
			
			inThread = null;
		}
	}

	/**
	 * Closes the failed socket and schedules one retry: a later failure replaces a pending retry.
	 * connect() does nothing if a connection is already up.
	 */
	private synchronized void reconnect()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException io)
		{
			// Ignored.
		}

		// Rechecks finalize when it fires, in case disconnect() ran in between.
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (!finalize)
					connect();
			}
		};

		if (reconnectTimer != null)
			reconnectTimer.cancel();
		// A cancelled Timer cannot be reused, so each retry gets a new one.
		reconnectTimer = new Timer();
		reconnectTimer.schedule(timerTask, TIMER_RECONNECT);
	}
}
