import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 首次启动时的网络测试：对 url 做一次 HTTP GET。类型仍为 CLIENTUA 时，应答（服务器看到的机型）
 * 写进版本号；无论应答、出错还是 TimeoutWatcher 超时（它会清掉类型），最后都记下 ua_finish
 * 并通知 "<r>finish_getua"。
 */
public final class Connection2 extends Thread
{
	public long timeoutMs;

	public volatile boolean running;

	private String clientType;

	private String url;

	/** GET 得到的应答 */
	private String body;

	/** GET 已结束（应答或出错） */
	private volatile boolean done;

	public Connection2(String url, String clientType, long timeoutMs)
	{
		this.url = url;
		this.clientType = clientType;
		this.timeoutMs = timeoutMs;
		this.running = true;
	}

	public static String getClientType(Connection2 c)
	{
		return c.clientType;
	}

	public static void setClientType(Connection2 c, String type)
	{
		c.clientType = type;
	}

	public final void run()
	{
		// GET 在另一个线程里做，这样超时后不必等它返回
		final Connection2 self = this;
		new Thread(new Runnable()
		{
			public void run()
			{
				self.fetch();
			}
		}).start();

		while (this.running && !this.done)
		{
			try
			{
				Thread.sleep(150L);
			}
			catch (Exception ignored)
			{
			}
		}
		this.running = false;

		if (this.body != null && "CLIENTUA".equals(this.clientType))
		{
			GameScreen.instance.getVersionString(this.body);
		}
		GameScreen.putSavedValue("ua_finish", "1");
		GameScreen.saveRecords();
		GameScreen.messages.addElement("<r>finish_getua");
	}

	private void fetch()
	{
		HttpConnection connection = null;
		InputStream stream = null;
		try
		{
			connection = (HttpConnection) Connector.open(this.url);
			connection.setRequestMethod(HttpConnection.GET);
			stream = connection.openInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[128];
			int length;
			while ((length = stream.read(buffer)) != -1)
			{
				data.write(buffer, 0, length);
			}
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				this.body = new String(data.toByteArray(), "UTF-8").trim();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (stream != null)
				{
					stream.close();
				}
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception ignored)
			{
			}
		}
		this.done = true;
	}
}
