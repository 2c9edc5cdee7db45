import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * 到游戏服务器的 socket 连接。start() 在自己的线程里打开连接并启动 ReceiveThread；
 * 收到的包体按顺序存放，由 NetworkClient.runClient 取走。
 */
public final class Connection extends Thread
{
	/** ReceiveThread 收到的包体，顺序与 GameScreen.eventQueue 中的包头一致 */
	private static Vector packets = new Vector();

	/** 最后一次收到包时的帧号 */
	public static int lastFrame;

	/** 最后一次收到包以来 runClient 数过的空闲次数 */
	public static int idleCount;

	private StreamConnection connection;

	private InputStream input;

	private OutputStream output;

	private byte[] buffer;

	private int offset;

	private volatile boolean open;

	private Exception error;

	public final void run()
	{
		try
		{
			// 主机按重试次数轮换
			String host = GameScreen.hostList[GameScreen.retries % GameScreen.hostList.length];
			this.connection = (StreamConnection) Connector.open("socket://" + host);
			this.output = this.connection.openOutputStream();
			this.input = this.connection.openInputStream();
			this.open = true;
			new ReceiveThread(this, null).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			close();
			if (GameScreen.connection == this)
			{
				GameScreen.connection = null;
			}
			GameScreen.retries++;
			GameScreen.pendingMessages.removeAllElements();
			GameScreen.messages.addElement("<pmg> 无法建立网络连接");
		}
	}

	/** 连接已打开且接收未中断 */
	public final boolean isOpen()
	{
		return this.open && this.input != null && this.error == null;
	}

	/** 打开后接收线程已结束（出错或对方关闭） */
	public final boolean isLost()
	{
		return this.open && (this.input == null || this.error != null);
	}

	/**
	 * 发一帧：6 字节包头（类型、会话校验和、0、长度 ^ 42405），包体按包头第 4 字节做链式异或。
	 */
	public final void send(byte type, byte[] body) throws Exception
	{
		int length = body.length ^ 42405;
		byte[] frame = new byte[6 + body.length];
		frame[0] = type;
		frame[1] = (byte) (GameScreen.counter & 0xff);
		frame[2] = (byte) ((GameScreen.counter >> 8) & 0xff);
		frame[3] = 0;
		frame[4] = (byte) (length & 0xff);
		frame[5] = (byte) ((length >> 8) & 0xff);
		byte key = frame[4];
		for (int i = 0; i < body.length; i++)
		{
			key = (byte) (body[i] ^ key);
			frame[6 + i] = key;
		}
		this.output.write(frame);
		this.output.flush();
	}

	/** 保活帧：全 0 的包头，没有包体 */
	public final void sendKeepAlive() throws Exception
	{
		this.output.write(new byte[6]);
		this.output.flush();
	}

	public final void close()
	{
		this.open = false;
		try
		{
			if (this.output != null)
			{
				this.output.close();
			}
		}
		catch (Exception ignored)
		{
		}
		try
		{
			if (this.input != null)
			{
				this.input.close();
			}
		}
		catch (Exception ignored)
		{
		}
		try
		{
			if (this.connection != null)
			{
				this.connection.close();
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/** 取出最早存放的包体，没有时为 null */
	public static byte[] takePacket()
	{
		synchronized (packets)
		{
			if (packets.size() == 0)
			{
				return null;
			}
			byte[] body = (byte[]) packets.elementAt(0);
			packets.removeElementAt(0);
			return body;
		}
	}

	public static void storePacket(Connection c, byte[] body)
	{
		synchronized (packets)
		{
			packets.addElement(body);
		}
	}

	public static void setOffset(Connection c, int offset)
	{
		c.offset = offset;
	}

	public static int getOffset(Connection c)
	{
		return c.offset;
	}

	public static void advance(Connection c, int count)
	{
		c.offset += count;
	}

	public static InputStream getInput(Connection c)
	{
		return c.input;
	}

	public static void setInput(Connection c, InputStream input)
	{
		c.input = input;
	}

	public static byte[] getBuffer(Connection c)
	{
		return c.buffer;
	}

	public static void setBuffer(Connection c, byte[] buffer)
	{
		c.buffer = buffer;
	}

	public static StreamConnection getConnection(Connection c)
	{
		return c.connection;
	}

	public static void setConnection(Connection c, StreamConnection connection)
	{
		c.connection = connection;
	}

	public static void setError(Connection c, Exception e)
	{
		c.error = e;
	}

	public static void setCounter(int count)
	{
		idleCount = count;
	}

	public static void notifyFrame(int frame)
	{
		lastFrame = frame;
	}
}
