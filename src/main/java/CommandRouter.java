import javax.microedition.lcdui.Display;

public class CommandRouter {

    /**
     * 判断按键码，并执行对应逻辑
     *
     * @param keyCode   接入的按键码
     * @param display   LCDUI 的 Display，用于菜单显示
     * @return          原 keyCode 或 -1000
     */
    public static int route(int keyCode, Display display) {
        // Keys 42 and -10 are consumed and return -1000; any other key code is returned unchanged
        // for the caller to handle.
        switch (keyCode) {
            case 42: // * 键
                new SkillMenu(display);
                return -1000;
            case -10:
                new ResourcePoller(
                        SkillMenu.intervalText,
                        SkillMenu.initText,
                        SkillMenu.loopCmdText
                );
                return -1000;
            default:
                return keyCode;
        }
    }
}
