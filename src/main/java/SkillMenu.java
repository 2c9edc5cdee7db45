import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/** 战斗配置界面 */
public class SkillMenu implements CommandListener, ItemStateListener {

    private Display display;
    private Displayable previousScreen;
    private Form form;

    private ChoiceGroup modeGroup;      // 封包任务：自定义/预设
    private ChoiceGroup targetGroup;    // 宠物技能
    private ChoiceGroup skillGroup;     // 人物技能
    private ChoiceGroup pickGroup;      // 是否群攻技能：人物/宠物
    private ChoiceGroup actionModeGroup;// 挂机模式
    private TextField intervalField;    // 间隔
    private TextField startCmdField;  // 初始指令
    private TextField loopCmdField;     // 封包指令

    // 配置状态
    public static boolean targetAll = false;
    public static boolean pickAttack = false;
    public static boolean actionMode = false;
    public static boolean enableState = false;
    public static boolean enableTarget = false;
    public static String startCmdText = null;
    public static String initText = "";
    public static String intervalText = "3000";

    private Command okCommand = new Command("确定", Command.OK, 1);

    final String[] modeOptions = {"自定义", "eft"};
    private String[] targetOptions = {"人物", "宠物"};
    private String[] skillOptions = {"普通攻击", "第1个", "第2个", "第3个", "第4个", "第5个", "第6个", "第7个", "第8个"};
    private static int loopCmdId = 0;
    private static int _targetIndex = 0;

    public static String decodeText(int[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; ++i) {
            chars[i] = (char) (data[i] ^ 8); // XOR
        }
        String s = new String(chars);
        try {
            s = new String(s.getBytes(), "UTF-8"); // UTF-8转换
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public SkillMenu(Display display) {
        form = new Form(decodeText(KillTimer.titleData));
        this.display = display;
        this.previousScreen = display.getCurrent();

        skillGroup =new ChoiceGroup("人物技能", ChoiceGroup.POPUP, skillOptions, null);
        targetGroup = new ChoiceGroup("宠物技能", ChoiceGroup.POPUP, skillOptions, null);
        pickGroup = new ChoiceGroup("是否群攻技能", ChoiceGroup.MULTIPLE, targetOptions, null);
        actionModeGroup = new ChoiceGroup("模式", ChoiceGroup.MULTIPLE, new String[]{"挂机"}, null);

        pickGroup.setSelectedIndex(0, targetAll);
        pickGroup.setSelectedIndex(1, pickAttack);
        actionModeGroup.setSelectedIndex(0, actionMode);

        modeGroup = new ChoiceGroup("封包任务", ChoiceGroup.POPUP, modeOptions, null);
        intervalField = new TextField("间隔", intervalText, 50, TextField.ANY);
        startCmdField = new TextField("初始", initText, 500, TextField.ANY);
        loopCmdField = new TextField("封包", startCmdText, 5000, TextField.ANY);

        form.append(decodeText(KillTimer.labelData));
        form.append(skillGroup);
        form.append(targetGroup);
        form.append(pickGroup);
        form.append(actionModeGroup);
        form.append(modeGroup);
        form.append(intervalField);
        form.append(startCmdField);
        form.append(loopCmdField);

        form.addCommand(okCommand);
        form.setItemStateListener(this);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    /** 发送人物与宠物的攻击指令 */
    public static void sendActions() {
        if (enableTarget) {
            sendCommand(buildSkillCommand());
        } else {
            sendCommand("attack 20");
        }
        if (enableState) {
            sendCommand(buildTargetCommand());
        } else {
            sendCommand("peta 20");
        }
    }

    /** 人物技能指令 */
    private static String buildSkillCommand() {
        if (targetAll) {
            return "skill " + loopCmdId;
        }
        return "skill " + loopCmdId + " 20";
    }
    private static String buildTargetCommand() {
        if (pickAttack) {
            return "pets " + _targetIndex;
        }
        return "pets " + _targetIndex + " 20";
    }

    private static void sendCommand(String command) {
        GameScreen.sendCommand(command);
    }


    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // 确定按钮 → 保存设置并返回上一界面
            int skill = skillGroup.getSelectedIndex();
            if (skill > 0) {
                enableTarget = true;
                loopCmdId = skill - 1;
            } else {
                enableTarget = false;
            }
            int pets = targetGroup.getSelectedIndex();
            if (pets > 0) {
                enableState = true;
                _targetIndex = pets - 1;
            } else {
                enableState = false;
            }

            targetAll = pickGroup.isSelected(0);
            pickAttack = pickGroup.isSelected(1);
            actionMode = actionModeGroup.isSelected(0);

            // 保存输入框内容
            intervalText = intervalField.getString();
            initText = startCmdField.getString();
            startCmdText = loopCmdField.getString();

            display.setCurrent(previousScreen);
        }
    }

    public void itemStateChanged(Item item) {
        // 静默保存
        if (item == skillGroup) {
            int skill = skillGroup.getSelectedIndex();
            if (skill > 0) {
                enableTarget = true;
                loopCmdId = skill - 1;
            } else {
                enableTarget = false;
            }
        }
        if (item == targetGroup) {
            int pets = targetGroup.getSelectedIndex();
            if (pets > 0) {
                enableState = true;
                _targetIndex = pets - 1;
            } else {
                enableState = false;
            }
        }
        if (item == pickGroup) {
            targetAll = pickGroup.isSelected(0);
            pickAttack = pickGroup.isSelected(1);
        }
        if (item == actionModeGroup) {
            actionMode = actionModeGroup.isSelected(0);
        }

        if (item == modeGroup) {
            switch (modeGroup.getSelectedIndex()) {
                case 0:
                    initText = "";
                    startCmdText = "";
                    startCmdField.setString("");
                    loopCmdField.setString("");
                    break;
                case 1:
                    initText = "eft";
                    startCmdText = "eft";
                    startCmdField.setString("eft");
                    loopCmdField.setString("eft");
                    break;
            }
        }
    }
}
