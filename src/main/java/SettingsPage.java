import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** 设置页面：同屏人数与名字显示方式 */
public final class SettingsPage implements CommandListener {
	public Form form;

	public TextField capacityField;

	public ChoiceGroup modeGroup;

	public SettingsPage() {
		this.form = new Form("设置");
		String capacity = GameScreen.getSavedValue("capacity");
		this.capacityField = new TextField("同屏人数", capacity == null ? "" : capacity, 4, TextField.NUMERIC);
		this.modeGroup = new ChoiceGroup("名字显示", ChoiceGroup.EXCLUSIVE, new String[] { "不显示", "显示名字", "名字和称号", "全部显示" }, null);
		this.modeGroup.setSelectedIndex(GameScreen.mode, true);
		this.form.append(this.capacityField);
		this.form.append(this.modeGroup);
		this.form.addCommand(new Command("确定", Command.OK, 1));
		this.form.setCommandListener(this);
		GameScreen.setScreen(this.form);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// An empty capacity is not saved; GameScreen.run parses the saved value at start.
		if (this.capacityField.getString().length() > 0) {
			GameScreen.putSavedValue("capacity", this.capacityField.getString());
		}
		GameScreen.mode = (byte)this.modeGroup.getSelectedIndex();
		GameScreen.saveRecords();
		GameScreen.setScreen(GameScreen.instance);
	}
}
