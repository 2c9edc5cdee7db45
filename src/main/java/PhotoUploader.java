/*
 * Takes a photo with the device camera and posts it, together with stored account data, over HTTP.
 * startCamera shows a preview form; commandAction then walks three forms tracked by inputState
 * (viewfinder, a name field of 4 to 16 characters and a two-entry network list), branching on the
 * pressed command's label. On send, it closes the player, packs the user, password, name and PNG
 * into payload through buildPayload, and starts run on a new thread. run reports through
 * GameScreen.animPhase and messages, and after a failed send it reopens the network form with a
 * different back command so the user can retry or give up.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * 照片上传流程：拍照、命名、选择网络，然后在独立线程中发送照片数据。
 *
 * <p>发送状态通过 {@link GameScreen#animPhase} 反馈给主屏幕。
 */
public final class PhotoUploader
implements Runnable, CommandListener
{
	/**
	 * Replaced by each show method; commandAction ignores events from any other displayable, so
	 * commands on an earlier form do nothing.
	 */
	public Form form;

	/**
	 * Replaced with each naming form and read when that form is confirmed.
	 */
	public TextField nameField;

	/**
	 * Its selected index becomes networkIndex when the send command is pressed.
	 */
	public ChoiceGroup networkChoice;

	/** 摄像头播放器，关闭后不再复用 */
	public Player player;

	/** 拍照时画面预览 */
	public VideoControl videoControl = null;

	/** 上一次拍照得到的 PNG 字节数据 */
	public byte[] snapshot;

	/** 用户为照片输入的名称 */
	public String photoName;

	/** 用户选择的网络：0 经代理连接，1 直接连接 */
	public int networkIndex;

	/** 当前显示的表单：0 取景，1 命名，2 选择网络 */
	public byte inputState;

	/** 准备发送的数据 */
	public byte[] payload;

	/**
	* 启动摄像头预览：创建 capture 播放器、显示拍照表单并开始取景。
	*
	* 若调用失败则回到主屏幕并提示错误消息。
	*/
	public final void startCamera()
	{
		try
		{
			// realize must come before getControl; prefetch and start run only after the form
			// holds the video item.
			player = Manager.createPlayer("capture://video");
			player.realize();
			this.videoControl = ((VideoControl)this.player.getControl("VideoControl"));

			if (this.videoControl != null)
			{
				form = new Form("\u62cd\u7167");
				Item videoItem = (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				// 3 is the value of Item.LAYOUT_CENTER.
				videoItem.setLayout(3);
				form.append(videoItem);
				this.form.addCommand(new Command("\u62cd\u7167", Command.OK, 1));
				this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
				this.form.setCommandListener(this);
				GameScreen.setScreen(this.form);
				this.player.prefetch();
				this.player.start();
			}
			this.videoControl.setVisible(true);
		}
		catch (Exception e)
		{
			// On failure, the player is closed if it was created, the game screen is restored and
			// an error line is queued.
			if (this.player != null)
				this.player.close();
			GameScreen.setScreen(GameScreen.instance);
			GameScreen.messages.addElement("<pmg>\u8c03\u7528\u7167\u50cf\u529f\u80fd\u5931\u8d25");
		}
		// inputState returns to 0 on both success and failure.
		this.inputState = 0;
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable != this.form)
			return;
		if ("\u8fd4\u56de".equals(command.getLabel()))
		{
			// Back from the network form returns to the naming form and keeps the entered name;
			// back from any other form leaves the flow and releases the camera.
			if (inputState == 2)
			{
				showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)",this.photoName);
				return;
			}
			this.player.close();
			GameScreen.setScreen(GameScreen.instance);
			return;
		}
		// The shutter command grabs a 160 by 120 PNG and moves on to naming, prefilled with any
		// earlier name.
		if ("\u62cd\u7167".equals(command.getLabel()))
		{
			try
			{
				this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
				showNameForm("\u8bf7\u4e3a\u7167\u7247\u547d\u540d(4~16\u5b57)",this.photoName);
				return;
			}
			catch (MediaException e)
			{
				this.player.close();
				GameScreen.setScreen(GameScreen.instance);
				GameScreen.messages.addElement("<pmg>\u5bf9\u4e0d\u8d77\uff0c\u62cd\u7167\u5931\u8d25");
				return;
			}
		}
		if ("\u786e\u5b9a".equals(command.getLabel()))
		{
			// Names shorter than four characters reopen the form with a different title; the
			// TextField itself caps the length at 16.
			this.photoName = nameField.getString();
			if (this.photoName.length() < 4)
			{
				showNameForm("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed\u4e86(4~16\u5b57)\uff01\uff01\uff01",this.photoName);
				return;
			}
			// The first network form preselects choice 0 and offers the ordinary back command.
			showNetworkForm("\u8bf7\u9009\u62e9\u7f51\u7edc\u8fde\u63a5",0,false);
			return;
		}
		if ("\u53d1\u9001".equals(command.getLabel()))
		{
			// The camera is closed before the payload is built; the upload thread starts only when
			// buildPayload produced data.
			this.networkIndex = this.networkChoice.getSelectedIndex();
			this.player.close();
			buildPayload();
			GameScreen.setScreen(GameScreen.instance);
			if (this.payload != null)
			{
				GameScreen.animPhase = 1;
				new Thread(this).start();
			}
			else
			{
				GameScreen.animPhase = -1;
				GameScreen.messages.addElement("<pmg>\u51c6\u5907\u6570\u636e\u51fa\u73b0\u9519\u8bef");
			}

			return;
		}
		// This command exists only on the retry form that run builds with keepAlive true; it
		// restores the game screen instead of returning to naming.
		if ("\u653e\u5f03".equals(command.getLabel()))
		{
			GameScreen.animPhase = -1;
			GameScreen.setScreen(GameScreen.instance);
		}
	}

	private void showNameForm(String title, String defaultName)
	{
		this.form = new Form("");
		this.nameField = new TextField(title, "", 16, TextField.ANY);
		if (defaultName!=null)
			this.nameField.setString(defaultName);
		this.form.append(this.nameField);
		this.form.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
		this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
		this.form.setCommandListener(this);
		GameScreen.setScreen(this.form);
		this.inputState = 1;
	}

	private void showNetworkForm(String title, int defaultIndex, boolean keepAlive)
	{
		this.form = new Form("");
		String[] choices = { "\u7f51\u7edcA", "\u7f51\u7edcB" };
		this.networkChoice = new ChoiceGroup(title, ChoiceGroup.EXCLUSIVE, choices, null);
		// Selects the entry equal to defaultIndex, which is networkIndex when run reopens the
		// form.
		this.networkChoice.setSelectedIndex(0, (defaultIndex == 0));
		this.networkChoice.setSelectedIndex(1, (defaultIndex == 1));
		this.form.append(this.networkChoice);
		this.form.addCommand(new Command("\u53d1\u9001", Command.OK, 1));
		// keepAlive chooses which back command the form gets, and so whether back returns to
		// naming or abandons the send.
		if (!keepAlive)
			this.form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
		else
			this.form.addCommand(new Command("\u653e\u5f03", Command.BACK, 1));
		this.form.setCommandListener(this);
		GameScreen.setScreen(this.form);
		this.inputState = 2;
	}

	public final void run()
	{
		HttpConnection connection = null;
		OutputStream stream = null;
		try
		{
			// A missing address, or one without a path, reaches the catch block too.
			String url = GameScreen.getSavedValue("photo");

			String host = null;
			// The host is the text from index 7 up to the first slash at or after index 8; for
			// example, a slash at index 15 gives characters 7 to 14. Without a slash, the host
			// runs to the end of the URL.
			int i = url.indexOf("/", 8);
			if (i > 0)
				host = url.substring(7, i);
			else
				host = url.substring(7);
			int indexOf = url.indexOf("/", 8);
			// 经代理网关访问时的地址，原主机名放在 X-Online-Host 中
			String proxyUrl = "http://10.0.0.172:80" + url.substring(indexOf);
			GameScreen.animPhase = 1;
			// Choice 0 opens the gateway form of the URL and passes the original host in
			// X-Online-Host; choice 1 opens the saved URL directly.
			if (this.networkIndex == 0)
			{
				connection = (HttpConnection)Connector.open(proxyUrl, Connector.READ_WRITE, true);
				connection.setRequestProperty("X-Online-Host", host);
			}
			else
			{
				connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			}

			configureRequest(connection);
			// Content-Length is set from the payload length before the body is written.
			connection.setRequestProperty("Content-Length", 
					new StringBuffer().append("").append(this.payload.length).toString());
			stream = connection.openOutputStream();
			stream.write(this.payload);
			stream.close();
			int responseCode = connection.getResponseCode();
			// Any 2xx code counts as success. Other codes and exceptions reopen the network form
			// with the last choice preselected.
			if ((responseCode >= 200) && (responseCode < 300))
			{
				GameScreen.setScreen(GameScreen.instance);
				GameScreen.animPhase = -1;
				GameScreen.messages.addElement("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
			}
			else
			{
				showNetworkForm("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showNetworkForm("\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u7f51\u7edc", this.networkIndex, true);
		}
		finally
		{
			// The stream may already be closed above; errors from either close are ignored.
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private static void configureRequest(HttpConnection connection) throws java.io.IOException
	{
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("accept", "text/plain");
	}

	private void buildPayload()
	{
		String user = GameScreen.getSavedValue("usr");
		String password = GameScreen.getSavedValue("pwd");
		// Without both a saved usr and a saved pwd, payload stays null and commandAction reports
		// an error.
		if ((user != null) && (password != null))
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try
			{
				buffer.write(user.getBytes("UTF-8"));
				// Layout: user, byte 29, password, byte 26, name, byte 0, the snapshot length as
				// two bytes (low byte first), then the PNG; for example, a 1000-byte snapshot
				// writes 232 and then 3.
				buffer.write(29);
				buffer.write(password.getBytes("UTF-8"));
				buffer.write(26);
				buffer.write(this.photoName.getBytes("UTF-8"));
				buffer.write(0);
				buffer.write(this.snapshot.length & 0xFF);
				int i = this.snapshot.length >> 8 & 0xFF;
				buffer.write(i);
				buffer.write(this.snapshot);
				this.payload = buffer.toByteArray();
				// The whole buffer is transformed in place by GameScreen.xorDecode before sending;
				// any exception while building leaves payload null.
				GameScreen.xorDecode(this.payload);
			}
			catch (Exception e)
			{
				this.payload = null;
			}
		}
		else
		{
			this.payload = null;
		}
	}
}
