/*
 * Builds an LCDUI form for choosing character and pet skills, group-attack targets, idle mode, and
 * the interval, start and loop command texts. The choices are kept in static fields so they
 * outlive the form and are shown again when the menu reopens. Most choices are saved as soon as
 * they change through itemStateChanged. The OK command saves everything again, including the text
 * fields, then restores the screen that was current when the menu opened. sendActions later reads
 * these static fields to build the attack commands sent through GameScreen.
 */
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
    private ChoiceGroup petSkillGroup;  // 宠物技能
    private ChoiceGroup skillGroup;     // 人物技能
    private ChoiceGroup groupAttackGroup; // 是否群攻技能：人物/宠物
    private ChoiceGroup actionModeGroup;// 挂机模式
    private TextField intervalField;    // 间隔
    private TextField startCmdField;  // 初始指令
    private TextField loopCmdField;     // 封包指令

    // 配置状态
    public static boolean targetAll = false;
    public static boolean petTargetAll = false;
    public static boolean actionMode = false;
    public static boolean usePetSkill = false;
    public static boolean useSkill = false;
    public static String loopCmdText = null;
    public static String initText = "";
    public static String intervalText = "3000";

    private Command okCommand = new Command("确定", Command.OK, 1);

    final String[] modeOptions = {"自定义", "eft"};
    private String[] targetOptions = {"人物", "宠物"};
    /**
     * Entry 0 means a plain attack; entries 1 to 8 become skill slots 0 to 7 when saved.
     */
    private String[] skillOptions = {"普通攻击", "第1个", "第2个", "第3个", "第4个", "第5个", "第6个", "第7个", "第8个"};
    /**
     * Zero-based slot used in the "skill" command; it changes only when an entry other than the
     * first is picked, so it keeps its last value while useSkill is false.
     */
    private static int skillIndex = 0;
    private static int petSkillIndex = 0;

    /**
     * Turns each value into a char after XOR with 8, then converts the string to bytes with the
     * platform default charset and decodes those bytes as UTF-8. If UTF-8 is unsupported, it
     * prints the stack trace and returns the XORed string as it is.
     */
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
        // The current screen is saved before the form is shown, so OK can return to it.
        this.previousScreen = display.getCurrent();

        skillGroup =new ChoiceGroup("人物技能", ChoiceGroup.POPUP, skillOptions, null);
        petSkillGroup = new ChoiceGroup("宠物技能", ChoiceGroup.POPUP, skillOptions, null);
        groupAttackGroup = new ChoiceGroup("是否群攻技能", ChoiceGroup.MULTIPLE, targetOptions, null);
        actionModeGroup = new ChoiceGroup("模式", ChoiceGroup.MULTIPLE, new String[]{"挂机"}, null);

        // The checkboxes are preset from the static flags so reopening shows the last choices; the
        // skill and mode popups are not preset and start at their first entry.
        groupAttackGroup.setSelectedIndex(0, targetAll);
        groupAttackGroup.setSelectedIndex(1, petTargetAll);
        actionModeGroup.setSelectedIndex(0, actionMode);

        modeGroup = new ChoiceGroup("封包任务", ChoiceGroup.POPUP, modeOptions, null);
        // The text fields allow at most 50, 500 and 5000 characters.
        intervalField = new TextField("间隔", intervalText, 50, TextField.ANY);
        startCmdField = new TextField("初始", initText, 500, TextField.ANY);
        loopCmdField = new TextField("封包", loopCmdText, 5000, TextField.ANY);

        form.append(decodeText(KillTimer.labelData));
        form.append(skillGroup);
        form.append(petSkillGroup);
        form.append(groupAttackGroup);
        form.append(actionModeGroup);
        form.append(modeGroup);
        form.append(intervalField);
        form.append(startCmdField);
        form.append(loopCmdField);

        form.addCommand(okCommand);
        // The item listener saves each change at once; the command listener handles OK.
        form.setItemStateListener(this);
        form.setCommandListener(this);

        display.setCurrent(form);
    }

    /** 发送人物与宠物的攻击指令 */
    public static void sendActions() {
        // useSkill chooses between a skill command and the plain "attack 20". The pet side follows
        // the same rule, using "pets" or "peta 20".
        if (useSkill) {
            sendCommand(buildSkillCommand());
        } else {
            sendCommand("attack 20");
        }
        if (usePetSkill) {
            sendCommand(buildPetSkillCommand());
        } else {
            sendCommand("peta 20");
        }
    }

    /** 人物技能指令 */
    private static String buildSkillCommand() {
        // With group attack the trailing 20 is left off; for example, slot 2 gives "skill 2" when
        // targetAll is set and "skill 2 20" otherwise.
        if (targetAll) {
            return "skill " + skillIndex;
        }
        return "skill " + skillIndex + " 20";
    }
    private static String buildPetSkillCommand() {
        if (petTargetAll) {
            return "pets " + petSkillIndex;
        }
        return "pets " + petSkillIndex + " 20";
    }

    private static void sendCommand(String command) {
        GameScreen.sendCommand(command);
    }


    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // 确定按钮 → 保存设置并返回上一界面
            int skill = skillGroup.getSelectedIndex();
            // Popup index 0 clears useSkill; index 3, for example, sets useSkill and stores
            // skillIndex 2.
            if (skill > 0) {
                useSkill = true;
                skillIndex = skill - 1;
            } else {
                useSkill = false;
            }
            int pets = petSkillGroup.getSelectedIndex();
            if (pets > 0) {
                usePetSkill = true;
                petSkillIndex = pets - 1;
            } else {
                usePetSkill = false;
            }

            targetAll = groupAttackGroup.isSelected(0);
            petTargetAll = groupAttackGroup.isSelected(1);
            actionMode = actionModeGroup.isSelected(0);

            // 保存输入框内容
            intervalText = intervalField.getString();
            initText = startCmdField.getString();
            loopCmdText = loopCmdField.getString();

            display.setCurrent(previousScreen);
        }
    }

    /**
     * Repeats the OK logic for whichever item changed, so choices take effect even if the form is
     * left some other way. Edits to the text fields themselves are not saved here.
     */
    public void itemStateChanged(Item item) {
        // 静默保存
        if (item == skillGroup) {
            int skill = skillGroup.getSelectedIndex();
            if (skill > 0) {
                useSkill = true;
                skillIndex = skill - 1;
            } else {
                useSkill = false;
            }
        }
        if (item == petSkillGroup) {
            int pets = petSkillGroup.getSelectedIndex();
            if (pets > 0) {
                usePetSkill = true;
                petSkillIndex = pets - 1;
            } else {
                usePetSkill = false;
            }
        }
        if (item == groupAttackGroup) {
            targetAll = groupAttackGroup.isSelected(0);
            petTargetAll = groupAttackGroup.isSelected(1);
        }
        if (item == actionModeGroup) {
            actionMode = actionModeGroup.isSelected(0);
        }

        if (item == modeGroup) {
            // Entry 0 clears both command texts and entry 1 fills both with "eft". The static
            // fields and the visible fields are updated together so the form and the stored values
            // agree.
            switch (modeGroup.getSelectedIndex()) {
                case 0:
                    initText = "";
                    loopCmdText = "";
                    startCmdField.setString("");
                    loopCmdField.setString("");
                    break;
                case 1:
                    initText = "eft";
                    loopCmdText = "eft";
                    startCmdField.setString("eft");
                    loopCmdField.setString("eft");
                    break;
            }
        }
    }
}
