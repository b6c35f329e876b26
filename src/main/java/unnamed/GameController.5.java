package unnamed;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Handles input screens, command actions, messages, and drawing logic.
 */
public final class GameController extends Screen implements CommandListener,ItemStateListener {
    public static boolean freeVersion = true;
    public static String[]serverNames={
		"东方之珠",
		"西域情缘",
	};
	public short clientVersion=21;
	public static int channelFlag = 0;
	public static boolean checked;
	public static Display display;
	public static FrameTicker player = new FrameTicker();
	public static GameController gameInstance=new GameController();
	public static short screenWidth;
	public static short screenHeight;
	public static short centerX;
	public static short originX;
	public static short originY;
	// scroll step of the message bar
	public static byte gridSize = 10;
	public static Font font=Font.getDefaultFont();
	public static byte barHeight;
	public static byte charWidth;
	public static MapScene imageLoader = new MapScene();
	// outgoing packet data
	public static DataOutputStream dataOut = new DataOutputStream(GameController.byteBuffer);
	public static NetSender menu;
	public static Menu activeMenu;
	public static Image[] icons = new Image[15];
	// maximum length of the chat input
	public byte cellSize = 40;
	public static Member character;
	public static int celestialEnergy;
	// id of the form currently shown
	public static byte direction;
	public static int coins;
	public static String inputText;
	public static Object lock;
	public static Form currentForm;
	public static boolean dirty;
	public static boolean finished;
	public static boolean allowNoItem;
	public static Image hintIcon=MapScene.loadImageById((short) 99);
	public static Vector chatMessages = new Vector();
	public static Vector chatHistory = new Vector();
	public static short lastX;
	public static String lastText;
	public static int tempValue;
	public static String inputText2;
	public static String hintText;
	public static short mapId;
	public static String[]bracketTags={"[本]","[四]","[队]","[帮]","[官]","[密]"};

	public static Form createForm(String in,byte b){
		Form form = new Form(in);
		// the choice screens 60-62 close on selection and get no commands
		if(b < 60 || b > 62){
			form.addCommand(new Command("确定",Command.OK,1));
			form.addCommand(new Command("取消",Command.CANCEL,2));
			form.setCommandListener(gameInstance);
		}
		form.setItemStateListener(gameInstance);
		// direction tells commandAction and itemStateChanged which form is answering.
		direction=b;
		return form;
	}

	public final synchronized void commandAction(Command c,Displayable d){
		String dis=null;
		boolean sel=true;
		Menu nxt=null;
		Form form = (Form) d;
		// Clearing currentForm marks that the form has been answered.
		if(form==currentForm)currentForm=null;
		try{
		if(c.getCommandType()==Command.OK){
		switch(direction){
			case 46:{
					int qq=Integer.parseInt(((TextField)form.get(0)).getString());
					if(qq>0)GameMidlet.buyQQGood(player,""+player.playerId,5,qq);
					else{
						dis="输入错误";
						sel=false;
					}
				}
				break;
			case 47:{
					int mib=0;
					try{
						mib=Integer.parseInt(((TextField)form.get(0)).getString());
					}catch(Exception e){}
					// A number that fails to parse is sent as 0.
					dataOut.writeByte(0x27);
					dataOut.writeInt(0x500);
					dataOut.writeInt(mib);
					sendPacket();
					dis="x";
					sel=true;
				}
				break;
			case 48:
	player.inputText2 = ((TextField) form.get(1)).getString();
	player.password = ((TextField) form.get(2)).getString();
	// Nothing is sent unless both password fields match.
	if(!player.password.equals(((TextField) form.get(3)).getString())){
		dis="密码不相符";
		sel=false;
		break;
	}
	dataOut.writeShort(clientVersion);
	dataOut.writeUTF(player.inputText2);
	dataOut.writeUTF(player.password);
	menu.send((byte)0x40);
	dis="x";
break;
			case 49:{
	int _tempServer=2;
	if(freeVersion)_tempServer=0;
	dataOut.writeShort((short)(System.currentTimeMillis() % Short.MAX_VALUE));
	dataOut.writeInt((clientVersion << 8) | 0x06);
	// In the free version the two account fields are absent, so the server choice is item 0
	// instead of item 2 and the channel choice follows it.
	byte serverId=(byte) ((ChoiceGroup) form.get(_tempServer)).getSelectedIndex();
	dataOut.writeByte(serverId);
	// coins holds the server id in bits 8 and up and the channel index in the low byte, e.g.
	// server 1, channel 2 gives 0x102.
	coins = serverId<<8;
	_tempServer++;
	byte index=(byte) ((ChoiceGroup) form.get(_tempServer)).getSelectedIndex();
	channelFlag = index==0?0:256;
	coins|=index;
	if(freeVersion){
		player.inputText2=GameMidlet.getQQId();
		player.password=GameMidlet.getSID();
	}else{
		player.inputText2 =  ((TextField)form.get(0)).getString();
		player.password =((TextField)form.get(1)).getString();
	}
	dataOut.writeUTF(player.inputText2);
	dataOut.writeUTF(player.password);
		menu.send((byte) 0x64);
	player.playerId=0;
	dis="x";
				}
break;
			case 50:{
					String text2 = ((TextField)form.get(0)).getString().trim();
					inputText = text2;
					nxt=createMenu((byte)18,(short)0x1201,(byte)5);
					if(lock!=null){
						Member member=(Member)lock;
						if(member.id<=100)nxt.selectItem((byte)4);
						else{
							nxt.addItem(member.name,null).id=member.id;
							nxt.selectItem((byte)5);
						}
						lock=null;
					}
				}
				break;
			case 51:{
					sel=false;
					int value=Integer.parseInt(((TextField)form.get(0)).getString());
					if(value<0)dis="输入错误";
				}
				break;
			case 52:
					dataOut.writeByte(0x13);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					sendPacket();
					dis="x";
					break;
			case 53:{
					// Starts at -1 so an unparsable count is rejected by the check below.
					int count=-1;
					try{
						count=Integer.parseInt(((TextField)form.get(0)).getString());
					}catch(Exception e){}
					if(count<=0){
						sel=false;
						dis="输入错误";
						break;
					}
					final Member member=(Member)lock;
					// With coins at 0 the price is checked against celestialEnergy before sending;
					// otherwise coins goes into the packet and no local check is made.
					if(coins==0){
						if(count*member.route>celestialEnergy){
							sel=false;
							if(freeVersion){
								nxt=new Menu((byte)0x20,(short)0x1628,"您的天元不足(剩余"+celestialEnergy+"),需要用Q币购买天元吗?");
								nxt.addItem("购买天元",null);
								nxt.addItem("取消",null);
								nxt.parent=((Menu)layers[1]).subMenu;
								nxt.show();
							}else dis="天元不足";
						}else{
							dataOut.writeByte(0x2a);
							dataOut.writeInt(member.id);
							dataOut.writeInt(count);
							sendPacket();
							dis="x";
						}
					}else{
						dataOut.writeByte(0x25);
						dataOut.writeInt(coins);
						dataOut.writeInt(member.id);
						dataOut.writeInt(count);
						sendPacket();
						dis="x";
					}
				}
				break;
			case 54:
					dataOut.writeByte(0x12);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					dataOut.writeUTF(((TextField)form.get(1)).getString());
					dataOut.writeUTF(((TextField)form.get(2)).getString());
					sendPacket();
					dis="x";
				break;
			case 55:{
					sel=false;
					int num=Integer.parseInt(((TextField)form.get(0)).getString());
					if(num<=0){
						dis="输入错误";
						break;
					}
					// Here coins holds the index of the selected item, and itemCounts is offset by
					// slotBase from it.
					Equipment item=(Equipment)player.items.elementAt(coins);
					if(item.count<num){
						dis="物品数量不足";
						break;
					}
					player.itemCounts[coins+FrameTicker.slotBase]=num;
					createForm(((Menu)layers[1]).parent,(byte)0);
				}
				break;
			case 56:{
					sel = false;
					int jb=Integer.parseInt(((TextField)form.get(0)).getString());
					if(jb<0){
						dis="输入错误";
						break;
					}
					if(player.totalCoins<jb){
						dis="金钱不足";
						break;
					}
					player.coins=jb;
				}
				break;
			case 57:{
					sel = false;
					int jf=Integer.parseInt(((TextField)form.get(0)).getString());
					if(jf<0){
						dis="输入错误";
						break;
					}
					player.quota=(jf);
				}
				break;
			case 58:
					dataOut.writeByte(26);
					dataOut.writeByte(coins);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					sendPacket();
					dis="x";
					break;
			case 59:{
					dataOut.writeByte(27);
					dataOut.writeByte(coins);
					String text=((TextField)form.get(0)).getString();
					// An empty text is replaced by the default label before it is both sent and
					// stored in quickTexts.
					if(text.length()<=0)text="设置快速发言";
					dataOut.writeUTF(text);
					player.quickTexts[coins]=text;
					sendPacket();
					dis="x";
				}
					break;
			case 63:
					dataOut.writeByte(46);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					dataOut.writeByte(coins);
					sendPacket();
					dis="x";
					break;
			case 64:
					dataOut.writeByte(66);
					dataOut.writeInt(coins);
					dataOut.writeUTF(((TextField)form.get(0)).getString());
					dataOut.writeLong(MapScene.pendingValue);
					sendPacket();
					dis="x";
					break;
			default:
				break;
		}
		}
		}catch(Exception e){e.printStackTrace();
		}
		if(Menu.repaintState > 9)Menu.repaintState = 9;
// After OK on form 46 the display is left alone.
if(direction!=46 || c.getCommandType()!=Command.OK)display.setCurrent(player);
if(nxt!=null){
	// The next menu opens only when no overlay is shown or the overlay is the active menu.
	if(layers[1]==null || layers[1]==activeMenu)nxt.show();
}
		if(dis!=null){
			 setPlayerName(dis,sel);
		}
	}

	public static synchronized void sendPacket(){
		// The player state is written first, so it is sent in the same packet as the command bytes
		// queued before this call.
		player.writeTo(dataOut);
		dirty = true;
		menu.send((byte)0x50);
		FrameTicker.tick=0;
		if(FrameTicker.repaintCount<10)FrameTicker.repaintCount++;
	}

	private static boolean isOutOfView(final int xy){
		final int sx=imageLoader.tileWidth;
		final int sy=imageLoader.tileHeight;
		// xy packs the tile column in bits 8-15 and the row in bits 0-7, e.g. 0x0A05 is column 10,
		// row 5; the screen offset is taken from the player's tile, and a one-tile margin counts
		// as still in view.
		final int tx=originX+(((xy >>>8 ) & 0x0ff)-player.tileX)*sx;
		final int ty=originY+((xy & 0x0ff)-player.tileY)*sy;
		return (tx < -sx || tx > screenWidth+sx)||(ty < -sy || ty > screenHeight+sy);
	}

	// draws the scrolling message bar at the top of the screen
	public static void drawTicker(Graphics g){
		String hint=null;
		boolean flag=false;
		if(inputText2!=null){
			// A new hint interrupts the running message; its text and position are saved in
			// hintText and mapId so it resumes afterwards, while "" marks that there was nothing
			// to resume.
			if(hintText==null && lastText!=null){
				hintText=lastText;
				mapId=lastX;
			}else hintText="";
			lastText=inputText2;
			// Longer hints are also queued as a message so they are not lost when cut off in the
			// bar.
			if(lastText.length()>7){
				Member member=new Member(null);
				member.route=4L;
				member.id=16;
				member.path="提示:"+lastText;
				FrameTicker.messages.enqueue(member,true);
			}
			inputText2=null;
			lastX=(short) (screenWidth-4);
		}
		// The current message is done once its right end has scrolled past the clip edge at x=9.
		if(lastText==null || lastX + font.stringWidth(lastText)<=9){
			if(lastText!=null)flag=true;
			lastText=null;
			if(hintText!=null){
				if(hintText.length()>0){
					lastText=hintText;
					lastX=mapId;
				}
				hintText=null;
			}
			if(lastText==null){
				// Entries in chatHistory are shown before chatMessages.
				Vector cache=chatHistory;
				if(cache.size()<=0)cache=chatMessages;
				if(cache.size()>0){
					Member member=(Member)cache.firstElement();
					// A route-2 message from someone else on a wide screen with no overlay goes to
					// character instead of the bar; while character is taken it stays at the head
					// of the queue.
					if(layers[1]==null && member.route==2L && screenWidth>170 && (player.flags&1)==0 && member.id!=player.playerId){
						if(character==null){
							character=member;
							cache.removeElementAt(0);
						}
					}else{
						// route indexes bracketTags directly, but itemColors is offset by one.
						lastText=bracketTags[(int)member.route]+(String)member.path;
						tempValue=Menu.itemColors[(int)member.route+1];
						lastX=(short) (screenWidth-9);
						cache.removeElementAt(0);
					}
				}
			}
			if(lastText==null && layers[1]!=null && layers[1].kind==0x79){
				hint=((Menu)layers[1]).hint;
			}
		}
		if(lastText==null && hint==null){
			if(flag && Menu.repaintState>9)Menu.repaintState=9;
		}else{
			Menu.drawPanel(g,(short)3,(short)3,(short)(screenWidth-6),(short)barHeight,-2);
			g.setClip(9,3,screenWidth-18,barHeight);
			Image img=null;
			if(hintText!=null){
				Menu.drawOutlinedText(g,lastText,lastX,3,0x2a2a2a,0xffaa55,(byte)0);
				// Hints move 3 pixels back each frame, so with gridSize 10 they scroll 7 pixels
				// per frame instead of 10.
				if(lastText.length()>4)lastX+=3;
			}else if(hint==null){
				String text=lastText;
				final short len=(short) text.length();
				byte i;
				// a trailing " n" selects icon n
				if(text.charAt(len-2)==' ' && (i=(byte)(text.charAt(len-1)-'0'))>=0 && i<=14){
					img=icons[i];
					text=text.substring(0,len-2);
				}
				Menu.drawOutlinedText(g,text,lastX,3,0x2a2a2a,tempValue,(byte)0);
				if(img!=null)g.drawImage(img,lastX+font.stringWidth(text) ,3+barHeight/2,Graphics.VCENTER | Graphics.LEFT);
			}else Menu.drawOutlinedText(g,hint,centerX,3,0x444444,0x77eeff,(byte)0x11);
			lastX-=gridSize;
		}
		if(allowNoItem){
			g.drawImage(hintIcon,9,barHeight/2+2,Graphics.VCENTER | Graphics.LEFT);
		}
	}

	private static short pathToTile(final int position){
		boolean ok=true;
		// position packs the screen x in bits 16-29 and y in the low 16 bits.
		final short mx=(short) ((position >>>16) & 0x3fff);
		final short my=(short) (position & 0xffff);
		// A tap in the 30-pixel bottom-left corner returns 1000 without pathing; every other
		// outcome returns -1, whether or not a path was set.
		if(mx<30 && my>=screenHeight-30)return 1000;
		int sx=(mx+imageLoader.tileWidth/2-originX)/imageLoader.tileWidth+player.tileX;
		int sy=(my-originY)/imageLoader.tileHeight+player.tileY;
		if(mx<originX)sx--;
		if(my>originY)sy++;
		// blocked tile: look for a free neighbour
		if((imageLoader.tiles[imageLoader.tileGrid[sx][sy]].flags&0x40)!=0){
			ok=false;
			final byte n=(byte) Math.max(0,sx-1);
			final byte m=(byte) Math.min(imageLoader.mapWidth,sx+1);
			byte j=(byte) Math.max(0,sy-1);
			final byte k=(byte) Math.min(imageLoader.mapHeight,sy+1);
			for(byte i=n;i<=m && !ok;i++){
				for(;j<k;j++){
					if(((imageLoader.tiles[imageLoader.tileGrid[i][j]].flags&0x40)==0)){
						sx=i;sy=j;
						ok=true;
						break;
					}
				}
			}
		}
		if(!ok)return -1;
		final Member member = new Member(null);
		// The route packs target column, target row, player column and player row, one byte each
		// from high to low.
		member.route=(sx << 24)+(sy << 16)+(player.tileX << 8)+player.tileY;
		member.search();
		player.moveStep=0;
		player.pathBytes=(byte[]) member.path;
		return -1;
	}

	public final void itemStateChanged(final Item paramItem){
		boolean[] flags=new boolean[15];
		String[]texts=null;
		Image image=null;
		switch(direction){
			case 50:
				if(paramItem==currentForm.get(1)){
					ChoiceGroup grp=(ChoiceGroup)paramItem;
					grp.getSelectedFlags(flags);
					// Clearing the selection right away makes the three choices act as buttons
					// that can be pressed again.
					grp.setSelectedFlags(new boolean[3]);
					for(byte i=0;i<3;i++){
						if(flags[i]){
							texts=player.quickTexts;
							switch(i){
							case 1:
								texts=this.expressionWords;
								break;
							case 2:texts=moodNames;
								break;
							default:
								break;
							}
							// Choice i opens form 60+i listing quick texts, expressions or moods;
							// currentForm keeps pointing at the chat form.
							Form f=createForm(Screen.menuLabels[21][i],(byte)(60+i));
							ChoiceGroup choices = new ChoiceGroup("",ChoiceGroup.MULTIPLE);
							choices.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
							for(byte j=0;j<texts.length;j++){
								if(i==1)image=icons[j];
								choices.append(texts[j],image);
							}
							f.append(choices);
							display.setCurrent(f);
							return;
						}
					}
				}
				break;
			case 60:{
				ChoiceGroup grp=(ChoiceGroup)paramItem;
				grp.getSelectedFlags(flags);
				for(byte i=0;i<8;i++){
					if(flags[i]){
						final TextField field=(TextField) currentForm.get(0);
						String text=field.getString()+grp.getString(i);
						// The combined text is cut to cellSize characters, the limit of the chat
						// input.
						if(text.length()>cellSize)text=text.substring(0,cellSize);
						field.setString(text);
						direction=(byte)50;
						display.setCurrent(currentForm);
						display.setCurrentItem(currentForm.get(0));
					}
				}
				break;
			}
			case 61:
				texts=this.expressionWords;
			// Form 61 falls through on purpose, with texts already set to the expressions.
			case 62:{
				if(texts==null)texts=moodNames;
				ChoiceGroup grp=(ChoiceGroup)paramItem;
				grp.getSelectedFlags(flags);
				for(byte i=0;i<texts.length;i++){
					if(flags[i]){
						final ChoiceGroup chslc=(ChoiceGroup)currentForm.get(1);
						if(direction==61){
							// coins keeps the chosen expression plus one in its low nibble and the
							// mood plus one in its high nibble, 0 meaning none; e.g. expression 2
							// with mood 0 gives 0x13.
							coins=(coins & 0xf0)+i+1;
							image=icons[i];
						}else {
							coins=(coins & 0x0f)+((i+1)<<4);
						}
						byte b=(byte)(direction-60);
						// Only the first five characters of the label are kept before the chosen
						// text.
						chslc.set(b,Screen.menuLabels[22][b].substring(0,5)+texts[i],image);
						direction=50;
						display.setCurrent(currentForm);
						display.setCurrentItem(currentForm.get(0));
						return;
					}
				}
				break;
			}
			default:
				break;
		}
	}

}
