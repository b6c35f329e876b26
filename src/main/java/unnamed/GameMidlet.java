package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import BrineVan.brinevanFrame;

public class GameMidlet extends MIDlet {

    // Every start and resume goes through the QQ library. It calls startGame() only after
    // the QQ sign-in has succeeded.
    protected void startApp() {
        brinevanFrame.initData(this);
    }

    // The game's own start, called by brinevanFrame.startQQGame(). init() runs once; a resume
    // only shows the game canvas again.
    public void startGame() {
        if (GameController.display == null) {
            GameController.midlet = this;
            GameController.init();
        } else {
            GameController.display.setCurrent(GameController.player);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // QQ number of the signed-in user (the account in the free version).
    public static String getQQId() {
        return brinevanFrame.getQQId();
    }

    // QQ session id (the password in the free version).
    public static String getSID() {
        return brinevanFrame.getSID();
    }

    // Q-coin purchase; the library shows the answer and returns to d.
    public static void buyQQGood(Displayable d, String title, int num, int price) {
        brinevanFrame.buyQQGood(d, title, num, price);
    }
}
