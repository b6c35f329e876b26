/*
 * Keeps a fixed stack of six screen slots and drives each frame's update and paint through them.
 * show() and hide() place or remove a screen in its own slot, clearFrom() empties a run of slots,
 * and these reset Menu.repaintState when a Menu leaves or slot 5 changes. A Menu with dataId 5680
 * cannot be replaced by show() and halts clearFrom(). While redraw is true, any show or hide
 * empties the shared key buffer, so keys queued for the old screen are dropped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Screen {
    /**
     * When false after this screen's update, the layers below it are not updated that frame.
     */
    public boolean active = true;

    /**
     * Index into layers, 0 to 5; higher slots are updated first and painted later, over lower
     * ones.
     */
    public byte slot;
    // 121 marks a Menu
    public byte kind;
    public static Screen[] layers = new Screen[6];
    public static boolean redraw = true;
    public static String[][] menuLabels = { { "包袱", "道具", "炼器", "勾兑", "消息", "人物", "辅助", "退出" },
            { "药品", "任务记录", "任务物品", "特殊物品", "战斗法宝" }, { "备用法宝:", "新得法宝:" },
            { "甲(男子专用)", "衣(女子专用)", "盔(男子专用)", "冠(女子专用)", "靴", "护腕", "项链", "戒指", "剑(苍人族男专用)",
                    "环(苍人族女专用)", "枪(龙神族男专用)", "戟(龙神族女专用)", "幡(妖灵族男专用)", "珠(妖灵族女专用)" },
            { "装备", "备用", "捐献" }, { "本地", "四方(50金铢)", "队伍", "帮派", "衙役" },
            { "我的好友", "我的队伍", "我的帮派", "查找玩家", "附近玩家", "师徒关系", "在线好友" },
            { "聊天", "资料", "比武", "偷袭", "交易", "交友", "勾兑", "组队" }, { "混沌茶楼", "留言板", "发送消息", "查看消息" },
            { "私聊", "优先", "普通", "附近", "好友", "设置", "离开" }, { "我方货单", "对方货单", "交易", "取消交易" },
            { "完成", "金铢", "物品", "法宝", "天元" },
            { "登录游戏", "注册账号", "游戏帮助", "游戏官网", "退出游戏" },
            { "缘分天空", "跳蚤市场", "拉帮结派", "经验交流" }, { "基本属性", "战斗属性", "已学技能", "特殊属性", "属性分配", "任务记录", "设置称号" },
            { "交友留言", "交易留言" }, { "查看留言", "我要留言" }, { "下一页", "上一页", "跳转到", "离开" }, { "优先", "普通", "屏蔽" },
            { "攻击", "防御", "物品", "逃跑" }, { "玩家头像", "附近玩家", "播放音乐", "标记箭头", "滚屏速度", "夜间模式", "返回" },
            { "快速发言", "设置表情", "设置动作" }, { "快速发言", "当前表情:无", "当前动作:无" }, { "帮派基地" }, new String[0],
            { "主菜单", "发送消息", "查看消息", "附近玩家", "查看地图", "游戏帮助" }, { "道具商店", "我的道具", "道具效果", "我的天元" },
            { "凝炼打造道具", "战斗奖励道具", "战斗辅助道具", "偷袭道具", "特殊道具", "礼品花卉" }, { "收徒", "拜师", "师徒关系", "背叛师门" },
            { "按键[在地图上,按方向键上下左右(或数字键8246)控制人物行走。按确认键(或数字键5)调出主菜单,或与NPC进行对话。\n在菜单中,按方向键移动选项,按确认键进入下一级菜单。按返回键(诺基亚和索爱手机为右软键,MOTO手机为左软键)返回上一级菜单。",
                    "快捷键[在地图上,按1键查看帮助,3键开启或关闭人物头顶的小箭头,7键显示或屏蔽附近玩家,9键查看当前位置和当前时间。按#键发送消息,*键查看消息。",
                    "寻路[在主菜单\"辅助\"项中,使用\"快速寻路\"功能,可以迅速找到本地的所有NPC和传送点。",
                    "学堂[新玩家可以到修元村的新手学堂里了解混沌六欲天的更多功能,并通过回答问题迅速升级。", "联系[游戏内发送衙役消息,可以与游戏管理员取得联系。\n客服电话:000-12345678(周一到周日9:00至24:00)\n开发商:示例游戏工作室",
                    "道具[在主菜单的道具菜单中,可以选择\"道具商店\"查看和购买游戏道具。\n游戏道具主要使用天元购买。在道具菜单中,选择\"Q币购买天元\"可以将QQ账号上的Q币兑换为游戏天元。\n如需要了解Q币的快速获取方式,可以到新手学堂出入口NPC处询问。" } };

    public Screen() {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void attach(Screen s, byte mode) {
    }

    public static void updateLayers() {
        // KeyRepeatBuffer.poll hands out queued keys only while active is above 0.
        GameController.keyBuffer.active = 1;
        if (MapScene.actionId != 0) {
            GameController.mapScene.endAction();
        }

        synchronized (GameController.gameInstance) {
            // topmost layer first; an inactive layer blocks the ones below it
            for (byte i = 5; i >= 0; --i) {
                if (layers[i] != null) {
                    layers[i].update();
                    // Checked again because update() may have hidden this screen and emptied its
                    // slot.
                    if (layers[i] != null) {
                        if (!layers[i].active) {
                            break;
                        }
                    }
                }
            }

        }
    }

    public static void paintLayers(Graphics g) {
        for (byte i = 0; i < layers.length; ++i) {
            if (layers[i] != null) {
                layers[i].paint(g);
            }
        }

        // The ticker is drawn after every layer, so it sits on top.
        GameController.drawTicker(g);
    }

    public final void show() {
        Menu s;
        Screen old;
        if (this.kind == 121) {
            // A Menu with a sibling shows the sibling instead and is not placed itself.
            if ((s = (Menu) this).sibling != null) {
                s.sibling.show();
                return;
            }
        }

        if ((old = layers[this.slot]) != null && old.kind == 121) {
            if (((Menu) old).dataId == 5680) {
                return;
            }

            Menu.repaintState = 0;
        }

        // Any other occupant is replaced without its hide() being called.
        layers[this.slot] = this;
        if (redraw) {
            GameController.keyBuffer.clear();
        }

        if (this.kind == 121) {
            ((Menu) this).relayout();
        }

    }

    public final void hide() {
        // Example: hiding a Menu in slot 1 sets repaintState to 0, then 9 if activeMenu is put
        // back below; hiding anything in slot 5 ends with 9.
        if (this.kind == 121 && this.slot < 5) {
            Menu.repaintState = 0;
        }

        if (this.slot == 5) {
            Menu.repaintState = 9;
        }

        layers[this.slot] = null;
        if (redraw) {
            GameController.keyBuffer.clear();
        }

        // Slot 1 falls back to GameController.activeMenu instead of staying empty; this skips
        // show(), so that menu gets no relayout.
        if (this.slot == 1 && GameController.activeMenu != null) {
            layers[this.slot] = GameController.activeMenu;
            Menu.repaintState = 9;
        }

    }

    public static void clearFrom(byte from) {
        for (byte i = from; i < layers.length; ++i) {
            Screen s;
            if ((s = layers[i]) != null) {
                if (s.kind == 121) {
                    // Example: clearFrom(2) with such a menu in slot 4 clears slots 2 and 3 and
                    // leaves 4 and 5 in place.
                    if (((Menu) s).dataId == 5680) {
                        break;
                    }

                    Menu.repaintState = 0;
                }

                // A Menu in slot 5 has already set repaintState to 0 above, so this cap only
                // affects other screens there.
                if (i == 5 && Menu.repaintState > 9) {
                    Menu.repaintState = 9;
                }
            }

            layers[i] = null;
        }

    }
}
