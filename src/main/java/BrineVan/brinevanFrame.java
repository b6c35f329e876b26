/*
 * Static entry points for the game MIDlet. On its first call, initData sets up AppContext and
 * resets the verify controller; on later calls it starts the game only when gameReady is set.
 * getQQId and getSID return null until AppContext has been initialized, buyQQGood forwards a
 * purchase to the verify controller, and startQQGame casts the stored MIDlet to GameMidlet to
 * start it.
 */
package BrineVan;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMidlet;

// 该类帮助GameMidlet完成游戏的调度
public class brinevanFrame {

    public static MIDlet midlet = null;
    public static AppContext brineVanLib = null;

    // 初始化qqverifylib
    public static void initData(MIDlet ms) {
        // suspended works as a first-run marker: false means initData has not run yet, and every
        // call sets it to true.
        System.out.println(new StringBuffer().append("bSuspend:").append(AppContext.suspended).toString());
        if (!AppContext.suspended) {
            midlet = ms;
            AppContext.initialize(midlet);
            AppContext.onDisplayChanged(null, null);
        } else {
            if (AppContext.gameReady) {
                startQQGame();
            }
        }
        AppContext.suspended = true;
    }

    public static void startBrineVanLogin() {
    }

    // VerifyController是用来获取qqid
    public static String getQQId() {
        // Checks the instance for null, then reads the id through a static method of
        // VerifyController.
        if (AppContext.verifyController == null) {
            return null;
        } else {
            return VerifyController.getQqUin();
        }
    }

    public static void startQQGame$0ld() {
    }

    /**
     * Throws NullPointerException if called before initData, because, unlike the getters, it does
     * not check for null.
     */
    public static void buyQQGood(Displayable d, String title, int num, int price) {
        AppContext.verifyController.startPurchase(d, title, num, price);
    }

    public static String getSID() {
        // Returns null before initData has created the session handler.
        if (AppContext.sessionHandler == null) {
            return null;
        } else {
            return AppContext.sessionHandler.getSessionId();
        }
    }

    //开始游戏
    public static void startQQGame() {
        ((GameMidlet) midlet).startGame();
    }
}
