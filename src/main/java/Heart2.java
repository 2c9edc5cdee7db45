/*
 * Alternate MIDlet that loads saved records and, when both "usr" and "pwd" exist and the user
 * value does not begin with character code 31, adds them as query parameters. It then passes the
 * link to the platform and exits.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Heart2 extends MIDlet {
    public Heart2() {
    }

    public void startApp() {
        String url = "http://dl.portal.example/ad/fwd98.jsp";
        GameScreen.loadRecords();
        String usr = GameScreen.getSavedValue("usr");
        String pwd = GameScreen.getSavedValue("pwd");
        if (usr != null && pwd != null && usr.charAt(0) != 31) {
            url = url + "?u=" + usr + "&p=" + pwd;
        }

        try {
            // notifyDestroyed runs only if platformRequest returns normally. If the connection
            // cannot be found, a three-second failure alert is shown instead and the MIDlet stays
            // open.
            this.platformRequest(url);
            this.notifyDestroyed();
        } catch (ConnectionNotFoundException e) {
            Alert alert;
            (alert = new Alert("")).setTimeout(3000);
            alert.setString("访问失败");
            Display.getDisplay(this).setCurrent(alert);
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
