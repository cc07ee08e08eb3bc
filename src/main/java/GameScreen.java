/*
 * Runs the whole game on one background thread: run() ticks about ten times a second, dispatches
 * on mode to the splash, logo, menu, full-screen text, level loading, play and wipe logic, then
 * repaints, and paint() draws by the same mode. During play (mode 3), subMode picks active play,
 * the pause and confirm overlays, an end screen or a scrolling dialogue box whose text comes from
 * storyTexts at stageIndex. Key handlers only set and clear bits in keyState; the tick methods
 * test those bits and clear the ones they act on. Progress (level and twenty flags) lives in one
 * record-store record, and level data flows from tileMap.loadMap into enterLevel, which places the
 * camera and builds the monster and sprite lists. Animation tables are read once per name into
 * resourceCache and handed out through shared fields.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Everything is sized for a fixed 240 by 320 screen: clips, centring and wrap widths use those
 * literals rather than getWidth or getHeight. The game thread started in the constructor runs the
 * loop, while the platform calls paint and the key handlers on its own thread, so fields such as
 * keyState, mode and subMode are shared by both.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Side of one map tile in pixels; loadLevel converts spawn rows and columns with it (col * 16
     * + 8 is a tile's centre) and the ScrollMap is built with it.
     */
    public static final int TILE_SIZE = 16;
    /**
     * Bit set of held keys. keyPressed sets a bit and keyReleased clears it; the tick methods also
     * clear a bit once they act on it, so a held key fires a menu or dialogue action once. Bits: 1
     * up, 2 down, 4 left, 8 right, 16 to 8192 the digits 0 to 9 (each doubling), 16384 star, 32768
     * pound, 65536 key -6, 131072 key -7, 262144 key -5. Masks used below: 5 is up or left, 10 is
     * down or right, 262656 is key -5 or digit 5.
     */
    public int keyState;
    /**
     * Copied from player.counters[1] in releaseResources just before the player is released, and
     * zeroed by startNewGame, so the count outlives each Player object between levels.
     */
    public int talismanCount;
    /**
     * Set when loadRecord finds a record and after every successful save; the main menu only
     * visits entry 1 while it is true.
     */
    public boolean hasSave;
    public boolean running = true;
    /**
     * Menu screen: 0 to 5 are the main menu entries and also the row of the label strip
     * paintOptions shows; 10 is help, 11 credits, 12 the sound prompt.
     */
    public int menuState = 0;
    /**
     * First help or credits line on the current page; updateMenu adds 8 per page and leaves the
     * page once it reaches the array length.
     */
    public int scrollPos;
    /**
     * 0 to 2 pick the splash image runSplash shows; 3 ends the splash loop and makes paintSplash
     * draw nothing.
     */
    public int splashPhase;
    /**
     * Screen centre; selectorPoints is built from these values at construction, so changing them
     * later does not move the spinner.
     */
    public int centerX = 120;
    public int centerY = 160;
    /**
     * Camera limits in world pixels, set by loadLevel from the map size; the scroll and pan
     * methods keep cameraX and cameraY inside them.
     */
    public int maxCameraX;
    public int maxCameraY;
    public int minCameraX;
    public int minCameraY;
    /**
     * World pixel position of the screen's top-left corner; sprites and monsters are drawn with it
     * as the offset.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Frames left for the current splash image; runSplash sets it to 16 and counts down once per
     * 62 ms sleep.
     */
    public int frameCountdown;
    /**
     * Starts six character widths from the left and grows by 3 per menu tick in state 12 until it
     * reaches 240; paintSoundPrompt fills black from this x. font is static, so it is already set
     * when this instance field is initialised.
     */
    public int sliderX = font.charWidth('是') * 6;
    public Random random = new Random();
    /**
     * Help text, shown eight entries per page by paintHelpPage; the empty entry gives a blank row.
     * With 20 entries the pages start at 0, 8 and 16.
     */
    public String[] helpLines = {"本游戏是一款轻松", "的冒险游戏！玩家", "操作狐仙翩翩进行",
        "冒险。游戏中要和", "不同角色对话来了", "解故事情节，捡到",
        "武器和道具提升技", "能，可以使用雷符", "来攻击敌人，吃一", "个水果可以增加一",
        "个生命。", "", "操作说明", "4/6键：行走/跑动",
        "2键：向上跳", "1/3键：斜上方跳", "8键：趴下",
        "5键：攻击", "长按住左右键：加速", "*键：切换武器"};
    /**
     * Credits text; its 8 entries fit on one page, so the first page already carries the return
     * footer.
     */
    public String[] creditLines = {"游戏版本  V1.0.0", "服务提供商", "示例科技公司",
        "客服电话", "000-00000000", "E-MAIL",
        "support@", "studio.example"};
    /**
     * Top-level state read by both run and paint: -21 and -20 wipes, -2 logo, -1 opening text, 0
     * splash, 1 menu, 2 and 4 load the current level, 3 play, 5 save then load, 6 closing text.
     */
    public int mode;
    /**
     * State inside mode 3: 0 active play, 1 pause overlay, 2 overlay where key -6 reloads the
     * level and key -7 returns to the menu, 3 end screen, 4 dialogue box, 5 waits for the pound
     * key and draws nothing.
     */
    public int subMode;
    /**
     * Current level, 1 to 11, stored as byte 0 of the record and handed to tileMap.loadMap. run
     * raises it after each closing wipe; going past 11 starts the closing text instead of loading
     * a level.
     */
    public int saveLevel = 1;
    public Player player;
    public ScrollMap tileMap;
    public GameMidlet midlet;
    /**
     * Monsters of the current map, filled by enterLevel; update, draw and release all walk it in
     * list order.
     */
    public Vector enemies;
    /**
     * Other objects of the current map, filled by enterLevel; they are drawn before the monsters,
     * so monsters appear on top of them.
     */
    public Vector sprites;
    /**
     * Image slots by index. Most are loaded lazily by the paint methods the first time they are
     * null; releaseResources clears every slot, so the menu images must be reloaded with
     * loadCommonImages after leaving play.
     */
    public Image[] images = new Image[80];
    /**
     * Cycling grey for the sound prompt lines: updateColors adds 0x101010 per tick from 0x707070
     * and wraps back once the value passes 0xE0E0E0, a cycle of nine values.
     */
    public int lineColor = 7368816;
    /**
     * Grey that brightens by 0x202020 per tick from 0xA0A0A0 and stops at 0xF0F0F0; setMenuState
     * starts it again from 0xA0A0A0.
     */
    public int shadeColor = 10526880;
    /**
     * Menu transition counter. updateMenu ignores keys while it is positive and lowers it by
     * transitionStep, which grows by 3 each tick; from 23 it goes 20, 14, 5 and 0, so a transition
     * lasts four ticks. paintOptions uses it to open the centre panel and slide the side pieces.
     */
    public int transitionTimer = 23;
    public int transitionStep = 3;
    /**
     * Six hexagon corners around the screen centre, clockwise from the upper left on screen;
     * paintLoading lights them in turn as a spinner.
     */
    public int[][] selectorPoints = {
        new int[]{centerX - 6, centerY - 11},
        new int[]{centerX + 6, centerY - 11},
        new int[]{centerX + 13, centerY},
        new int[]{centerX + 6, centerY + 11},
        new int[]{centerX - 6, centerY + 11},
        new int[]{centerX - 13, centerY}
    };
    /**
     * Corner that gets the brightest spinner frame; paintLoading advances it after each frame and
     * wraps from 5 to 0.
     */
    int selectorIndex;
    /**
     * Twenty progress flags, saved as bytes 1 to 20 of the record. updateStage sets flags 0 to 4
     * at the end of particular conversations and restoreAchievements clears 1 to 4 at level 6.
     */
    public boolean[] achievements = new boolean[20];
    /**
     * Image slot of the portrait at the left of the dialogue box, 54 to 60, chosen from stageIndex
     * by updateStageIcon.
     */
    int portraitIndex = 54;
    /**
     * True while the dialogue box is moving up by one line after a key press; keys are not read
     * until the move finishes.
     */
    boolean scrolling;
    /**
     * Pixels per tick of the dialogue move; it grows by one each tick up to 10 and keeps its value
     * between presses until loadStageText or resetStage sets it back to 1.
     */
    int scrollSpeed;
    /**
     * Dialogue texts indexed by stageIndex; loadStageText wraps one entry to the 188-pixel text
     * column of the box.
     */
    String[] storyTexts = {"\u7fe9\u7fe9\u7ed9\u80e1\u53d4\u53d4\u795d\u5bff\uff01\u795d\u53d4\u7236\u798f\u5bff\u5b89\u5eb7\uff0c\u65e9\u6210\u91d1\u4ed9\uff01",
        "\u7fe9\u7fe9\uff01\u54c8\u54c8\uff0c\u4f60\u80fd\u6765\u53d4\u53d4\u771f\u662f\u592a\u9ad8\u5174\u4e86\uff0c\u8fd9\u4e9b\u5e74\u6765\u4f60\u5728\u5929\u754c\u8fc7\u7684\u8fd8\u597d\u4e48\uff1f",
        "\u6211\u5728\u5929\u754c\u4e00\u5207\u90fd\u597d\uff0c\u52b3\u53d4\u7236\u62c5\u5fc3\u4e86\u3002",
        "\u597d\uff01\u597d\uff01\u7fe9\u7fe9\u4f60\u5982\u6b64\u5e74\u7eaa\u5c31\u80fd\u767b\u4e34\u4ed9\u754c\u662f\u4e3a\u6211\u72d0\u65cf\u5927\u5927\u7684\u4e89\u5149\u4e86\u554a\uff01",
        "\u53d4\u7236\uff0c\u6211\u6765\u7684\u65f6\u5019\u770b\u5e84\u4e2d\u4eba\u5fc3\u60f6\u60f6\uff0c\u4e0d\u77e5\u662f\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\uff1f\u53ef\u6709\u6211\u80fd\u5e2e\u5fd9\u7684\u5730\u65b9\uff1f",
        "\u54ce\uff0c\u5b9e\u4e0d\u76f8\u7792\uff0c\u6211\u4eec\u80e1\u5bb6\u5e84\u8fd9\u51e0\u5929\u4e0d\u592a\u5b89\u7a33\uff0c\u5404\u5bb6\u90fd\u6709\u72d0\u65cf\u5e7c\u5b50\u5931\u8e2a\uff0c\u6211\u5df2\u7ecf\u7981\u6b62\u4e86\u5e84\u91cc\u4eba\u7684\u5916\u51fa\u6d3b\u52a8\uff0c\u4f46\u662f\u5931\u8e2a\u7684\u5e7c\u5b50\u8fd8\u6ca1\u6709\u627e\u5230\u3002\u7fe9\u7fe9\u4f60\u7684\u5b9e\u529b\u4e0e\u6211\u4e0d\u76f8\u4e0a\u4e0b\uff0c\u6211\u5e0c\u671b\u4f60\u80fd\u53ef\u4ee5\u548c\u6211\u4e00\u8d77\u53bb\u5bfb\u627e\u5931\u8e2a\u7684\u72d0\u65cf\u5e7c\u5b50\u3002",
        "\u597d\u7684\uff0c\u6211\u4eec\u8fd9\u5c31\u5206\u5934\u51fa\u53d1\uff0c\u53bb\u641c\u5bfb\u7ebf\u7d22\u5427\u3002",
        "\u7fe9\u7fe9\uff0c\u6211\u627e\u5230\u4e86\u4e00\u4e9b\u7ebf\u7d22\uff01\u5728\u6211\u65cf\u5e7c\u5b50\u5931\u8e2a\u7684\u5730\u65b9\uff0c\u660e\u663e\u6709\u5357\u5c71\u864e\u7cbe\u9057\u7559\u7684\u75d5\u8ff9\uff0c\u8fd9\u4e24\u5929\u5357\u5c71\u7684\u864e\u7cbe\u7ecf\u5e38\u5728\u8fd9\u4e00\u5e26\u6d3b\u52a8\uff0c\u4ed6\u4eec\u7684\u5acc\u7591\u5f88\u5927\uff01",
        "\u662f\u4e48\uff1f\u592a\u597d\u4e86\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u6211\u4eec\u9a6c\u4e0a\u53bb\u5357\u5c71\u3002",
        "\u597d\u7684\uff0c\u4e0d\u5982\u6211\u6765\u5f15\u8d77\u864e\u7cbe\u4eec\u7684\u6ce8\u610f\uff0c\u4f60\u6f5c\u5165\u8fdb\u53bb\u67e5\u627e\u6211\u65cf\u5e7c\u5b50\u7684\u4e0b\u843d\uff0c\u4f3a\u673a\u6551\u4eba\u5982\u4f55\uff1f",
        "\u4e5f\u597d\uff0c\u4e0d\u8fc7\u864e\u7cbe\u90fd\u51f6\u72e0\u7684\u7d27\uff0c\u8fd8\u662f\u6211\u6765\u5438\u5f15\u864e\u7cbe\uff0c\u60a8\u53bb\u6551\u4eba\u5427\uff01",
        "\u65e2\u7136\u662f\u5438\u5f15\u6ce8\u610f\u529b\uff0c\u5c31\u76f4\u63a5\u95ef\u5165\u5427\uff0c\u5982\u679c\u80fd\u6551\u51fa\u6211\u65cf\u5e7c\u5b50\u5c31\u66f4\u597d\u4e86\u3002",
        "\u6ca1\u60f3\u5230\u6574\u4e2a\u5357\u5c71\u7684\u77ff\u6d1e\u90fd\u662f\u864e\u7cbe\u7684\u5de2\u7a74\uff0c\u5b9e\u5728\u662f\u592a\u56a3\u5f20\u4e86\uff01",
        "\u55ef\uff1f\u6709\u72d0\u65cf\u7684\u6c14\u606f\uff01\u770b\u6765\u5931\u8e2a\u7684\u6211\u65cf\u5e7c\u5b50\u786e\u5b9e\u662f\u88ab\u864e\u7cbe\u6293\u53bb\u4e86\uff01\u5148\u89e3\u51b3\u6389\u5b88\u536b\u628a\u4ed6\u4eec\u6551\u51fa\u6765\u5427\uff01",
        "\u5514\u5514\uff0c\u771f\u662f\u592a\u53ef\u6015\u4e86\uff0c\u864e\u7cbe\u4eec\u90fd\u597d\u51f6\u554a\uff01\u903c\u7740\u6211\u4eec\u4e0d\u505c\u7684\u5e72\u6d3b\uff01",
        "\u6211\u60f3\u5988\u5988\uff0c\u5feb\u70b9\u5e26\u6211\u56de\u5bb6\u5427\uff01",
        "\u7ec8\u4e8e\u5f97\u6551\u4e86\uff0c\u6211\u8fd8\u4ee5\u4e3a\u5f88\u5feb\u5c31\u4f1a\u88ab\u864e\u7cbe\u5403\u6389\u5462\uff01",
        "\u662f\u864e\u7cbe\u7684\u9996\u9886\u6d1b\u53ef\u5427\u6211\u4eec\u6293\u6765\u7684\uff0c\u6211\u90fd\u77e5\u9053\u3002\u4ed6\u8fd8\u60f3\u6293\u66f4\u591a\u7684\u65cf\u4eba\u7ed9\u4ed6\u505a\u77ff\u5de5\u3002",
        "\u54fc\uff01\u539f\u6765\u662f\u864e\u65cf\u7684\u6d1b\u53ef\uff01\u5b9e\u5728\u53ef\u6076\uff01\u540c\u4e3a\u5996\u65cf\uff0c\u600e\u4e48\u80fd\u505a\u8fd9\u4e48\u8fc7\u4efd\u7684\u4e8b\u3002",
        "\u7fe9\u7fe9\uff01\u4f60\u5df2\u7ecf\u6551\u51fa\u88ab\u56f0\u7684\u5e7c\u5b50\u4e86\uff1f\u592a\u597d\u4e86\uff0c\u4f59\u4e0b\u7684\u5b69\u5b50\u6211\u90fd\u6551\u51fa\u6765\u4e86\uff0c\u6211\u4eec\u8fd9\u5c31\u62a4\u9001\u4ed6\u4eec\u56de\u5e84\u4e0a\u5427\u3002",
        "\u53d4\u7236\uff0c\u60a8\u62a4\u9001\u5b69\u5b50\u4eec\u5148\u884c\u4e00\u6b65\uff0c\u6211\u8981\u53bb\u6d1e\u5e95\u627e\u864e\u7cbe\u9996\u9886\u6d1b\u53ef\u7b97\u5e10\uff01\u4e0d\u80fd\u8ba9\u4ed6\u5728\u8fd9\u6837\u6b3a\u8d1f\u6211\u4eec\u7684\u65cf\u4eba\uff01",
        "\u8fd9\u592a\u5192\u9669\u4e86\uff0c\u864e\u65cf\u7684\u6d1b\u53ef\u529f\u529b\u6df1\u539a\uff0c\u4e3a\u53d4\u6211\u4e5f\u4e0d\u662f\u4ed6\u7684\u5bf9\u624b\uff0c\u4f60\u8fd9\u6837\u5192\u7136\u524d\u5f80\u2026\u2026",
        "\u53d4\u7236\u4e0d\u8981\u5fd8\u4e86\uff0c\u6211\u73b0\u5728\u662f\u5929\u754c\u7684\u72d0\u4ed9\uff0c\u533a\u533a\u864e\u7cbe\uff0c\u6211\u8fd8\u4e0d\u653e\u5728\u773c\u91cc\uff01",
        "\u90a3\u597d\u5427\uff0c\u6211\u5148\u9001\u5b69\u5b50\u4eec\u56de\u5e84\u4e0a\uff0c\u4f60\u81ea\u5df1\u5c0f\u5fc3\u3002\u8bb0\u4f4f\u4e0d\u8981\u52c9\u5f3a\uff01",
        "\u55f7\uff01\u662f\u8c01\u6d3b\u7684\u4e0d\u8010\u70e6\u4e86\uff1f\u5c45\u7136\u6562\u95ef\u8fdb\u6211\u6d1b\u53ef\u5927\u4eba\u7684\u5e95\u76d8\uff01\u6211\u8981\u5403\u4e86\u4f60\uff01\u4e0d\uff0c\u6211\u8981\u8ba9\u4f60\u53bb\u505a\u82e6\u5de5\uff01\u7ed9\u6d1b\u53ef\u5927\u4eba\u6316\u77ff\u6316\u5230\u6b7b\uff01\u55f7\uff5e\uff01",
        "\u6d1b\u53ef\uff0c\u6211\u627e\u7684\u5c31\u662f\u4f60\uff01\u4f60\u5c45\u7136\u63b3\u63a0\u6211\u65cf\u7684\u5b69\u5b50\u5145\u5f53\u82e6\u5de5\uff01\u4f60\u4ee5\u4e3a\u6211\u4eec\u72d0\u65cf\u662f\u597d\u6b3a\u8d1f\u7684\u4e48\uff1f\u6211\u73b0\u5728\u5c31\u8981\u4e3a\u88ab\u864f\u7684\u5b69\u5b50\u4eec\u6559\u8bad\u6559\u8bad\u4f60\uff01",
        "\u4e4b\u524d\u77ff\u5c71\u91cc\u7684\u4eba\u7c7b\u9996\u9886\u90fd\u662f\u8fd9\u4e48\u505a\u7684\uff01\u77ff\u5c71\u73b0\u5728\u662f\u864e\u65cf\u7684\uff0c\u6d1b\u53ef\u662f\u864e\u65cf\u7684\u9996\u9886\uff0c\u81ea\u7136\u4e5f\u8981\u6293\u6765\u65cf\u4e2d\u7684\u5f31\u8005\u505a\u82e6\u5de5\u55bd\uff01\u800c\u4e14\u53cd\u5bf9\u7684\u4eba\u90fd\u6253\u8d25\u4e86\uff0c\u8fd9\u5c31\u8bc1\u660e\u6d1b\u53ef\u7684\u884c\u4e3a\u662f\u5bf9\u7684\uff01",
        "\u5b8c\u5168\u662f\u6a21\u4eff\u2026\u2026\u8ddf\u4ed6\u5b8c\u5168\u8bf4\u4e0d\u660e\u767d\u561b,\u7b97\u4e86\uff0c\u5148\u6253\u8d62\u518d\u8bf4\uff01\u6839\u636e\u4ed6\u7684\u7406\u8bba\u8c01\u8d62\u4e86\u8c01\u5c31\u662f\u5bf9\u7684\u3002",
        "\u6211\u5c45\u7136\u8d25\u4e86\uff1f",
        "\u90a3\u5f53\u7136\uff0c\u540c\u4e3a\u5996\u65cf\u5e94\u8be5\u4e92\u656c\u53cb\u7231\u624d\u662f\uff0c\u600e\u4e48\u80fd\u52a8\u8f84\u63b3\u63a0\u5974\u5f79\u5462\uff01",
        "\u6211\u4e5f\u89c9\u5f97\u4f60\u8bf4\u7684\u6709\u9053\u7406\uff0c\u53ef\u662f\u7ed9\u6211\u77ff\u5c71\u7684\u4eba\u7c7b\u4e0d\u662f\u8fd9\u4e48\u8bf4\u7684\uff0c\u4e5f\u6709\u86c7\u65cf\u7684\u4eba\u8d5e\u540c\u4ed6\u3002",
        "\u9001\u7ed9\u4f60\u77ff\u5c71\uff1f\u4e3a\u4ec0\u4e48\u5462\uff1f",
        "\u5f53\u7136\u662f\u56e0\u4e3a\u6d1b\u53ef\u5927\u4eba\u5f3a\u5927\u4e86\uff01\u4ed6\u4eec\u4f1a\u7528\u5927\u91cf\u7684\u8089\u6765\u5151\u6362\u77ff\u5c71\u7684\u77ff\u77f3\uff0c\u7528\u4e0d\u80fd\u5403\u7684\u77f3\u5934\u80fd\u6362\u6765\u8089\uff0c\u591a\u5212\u7b97\u7684\u4e70\u5356\u554a\uff0c\u4eba\u7c7b\u5b9e\u5728\u662f\u592a\u8822\u4e86\uff01",
        "\u8fd9\u4eba\u8fd8\u771f\u662f\u65e0\u826f\u7684\u5978\u5546\u554a\uff0c\u53ef\u662f\u6709\u5996\u65cf\u53c2\u4e0e\uff1f\u4e8b\u60c5\u4f3c\u4e4e\u6709\u4e9b\u4e0d\u5bfb\u5e38\u3002\u4e0d\u8fc7\uff0c\u6d1b\u53ef\uff0c\u4f60\u4e0d\u80fd\u518d\u6b3a\u538b\u5176\u4ed6\u5996\u65cf\u4e86\uff01",
        "\u597d\u5427\uff0c\u6211\u77e5\u9053\u4e86\u3002",
        "\u53d4\u7236\uff01\u6211\u56de\u6765\u4e86\uff01\u662f\u4ec0\u4e48\u4e8b\u8ba9\u60a8\u5982\u6b64\u614c\u4e71\uff01",
        "\u662f\u7fe9\u7fe9\u554a\uff01\u8fd8\u6ca1\u6765\u5f97\u53ca\u544a\u8bc9\u4f60\uff0c\u4f60\u5a76\u5a76\u65e9\u6000\u4e86\u8eab\u5b55\uff0c\u4eca\u65e5\u5373\u5c06\u751f\u4ea7\uff01",
        "\u90a3\u5148\u8981\u606d\u559c\u53d4\u7236\u4e86\uff01",
        "\u53ef\u60dc\u73b0\u5728\u5e76\u4e0d\u987a\u5229\uff0c\u6025\u9700\u51e0\u5473\u8349\u836f\u5b89\u80ce\u52a9\u4ea7\uff0c\u53d4\u7236\u6211\u53c8\u8981\u5b88\u7740\u4f60\u5a76\u5b50\uff0c\u5206\u8eab\u4e4f\u672f\uff0c\u8fd8\u5f97\u8981\u52b3\u70e6\u4f60\u4e00\u8d9f\u3002",
        "\u53d4\u7236\u4e0d\u8981\u5ba2\u6c14\uff0c\u4e8b\u5173\u53d4\u7236\u59bb\u513f\u751f\u6b7b\u7684\u5927\u4e8b\uff0c\u6211\u4e00\u5b9a\u7aed\u5c3d\u5168\u529b\uff01",
        "\u5c31\u662f\u8fd9\u51e0\u5473\u836f\u6750\uff0c\u4ea7\u5728\u540e\u5c71\u798f\u5730\u4e4b\u4e2d\uff0c\u5927\u6982\u89815\u682a\u5c31\u591f\u4e86\uff0c\u4f60\u8981\u591a\u52a0\u5c0f\u5fc3\uff0c\u5feb\u53bb\u5feb\u56de\u3002",
        "\u597d\u4e86\uff0c\u8fd9\u4e9b\u8349\u836f\u5e94\u8be5\u591f\u7528\u4e86\uff0c\u8d76\u5feb\u56de\u53bb\u5427\u3002",
        "\u7fe9\u7fe9\u554a\uff0c\u8fd9\u6b21\u591a\u4e8f\u4f60\u80fd\u53ca\u65f6\u627e\u5230\u836f\u6750\uff01\u4e0d\u7136\u4f60\u5a76\u5b50\u548c\u5b69\u5b50\u5c31\u90fd\u4fdd\u4e0d\u4f4f\u4e86\uff01",
        "\u5a76\u5a76\u4ed6\u4eec\u6bcd\u5b50\u90fd\u5e73\u5b89\uff0c\u771f\u662f\u592a\u597d\u4e86\u3002\u606d\u559c\u53d4\u7236\u559c\u5f97\u8d35\u5b50\uff01",
        "\u8fd9\u5c0f\u5b50\u964d\u751f\u7684\u65f6\u5019\u5c31\u591a\u707e\u591a\u96be\u2026\u2026\u53ea\u6015\u2026\u2026",
        "\u53d4\u7236\u522b\u62c5\u5fc3\uff0c\u51e1\u5929\u964d\u5927\u4efb\u8005\u5fc5\u7ecf\u78e8\u783a\uff0c\u8fd9\u5b69\u5b50\u5c06\u6765\u5b9a\u6709\u4e00\u756a\u5927\u4f5c\u4e3a\u3002\u82e5\u662f\u53d4\u7236\u4e0d\u5acc\u5f03\uff0c\u5c06\u6765\u6211\u613f\u6536\u4ed6\u4e3a\u5f92\uff0c\u4f20\u4ed6\u9053\u6cd5\u4ed9\u51b3\u3002",
        "\u8fd9\u662f\u597d\u4e8b\uff0c\u4f60\u5982\u4eca\u9053\u6cd5\u4fee\u4e3a\u8fdc\u80dc\u4e8e\u6211\uff0c\u8fd9\u5b69\u5b50\u80fd\u8ddf\u968f\u4f60\u4fee\u884c\u662f\u4ed6\u7684\u9020\u5316\u3002\u55ef\uff1f\u662f\u4f60\u4e8c\u53d4\u7684\u98de\u7b26\u4f20\u8baf\u3002",
        "\u4e0d\u597d\uff01\u4f60\u4e8c\u53d4\u5728\u4e1c\u660c\u5e9c\u9047\u96be\uff0c\u6211\u5f97\u901f\u53bb\u8425\u6551\uff01",
        "\u53d4\u7236\u522b\u614c\uff0c\u8fd8\u662f\u6211\u524d\u5f80\u4e1c\u660c\u5427\u3002\u4e00\u6765\u5a76\u5a76\u521a\u521a\u4ea7\u5b50\u9700\u8981\u60a8\u966a\u4f34\u7167\u987e\uff0c\u4e8c\u6765\u60a8\u53ef\u4ee5\u5750\u9547\u5e84\u4e2d\u7b56\u5e94\u3002",
        "\u53ea\u662f\u53c8\u52b3\u70e6\u4f60\u4e86\u2026\u2026",
        "\u6211\u5728\u4ed9\u754c\u65e5\u4e45\uff0c\u6ca1\u673a\u4f1a\u4e3a\u6211\u72d0\u65cf\u51fa\u8fc7\u529b\uff0c\u5fc3\u4e2d\u65f6\u5e38\u60e6\u5ff5\uff0c\u6b64\u6b21\u4e0b\u754c\uff0c\u80fd\u4e3a\u72d0\u65cf\u5c3d\u529b\u4e8e\u6211\u4e5f\u662f\u4e00\u756a\u529f\u5fb7\u3002\u6211\u8fd9\u5c31\u53bb\u4e86\uff0c\u53d4\u7236\u5b89\u5fc3\u7b49\u6211\u7684\u597d\u6d88\u606f\u5427\uff01",
        "\u55ef\uff1f\u53ef\u662f\u6709\u72d0\u65cf\u4e0a\u4ed9\u5927\u9a7e\u7ecf\u8fc7\uff1f\u5820\u580c\u585a\u80e1\u5bb6\u5e84\u540e\u8f88\u80e1\u4e8c\u843d\u96be\uff0c\u8fd8\u8bf7\u524d\u8f88\u65bd\u4ee5\u63f4\u624b\uff01",
        "\u4e8c\u53d4\uff0c\u6211\u662f\u7fe9\u7fe9\u554a\uff01\u60a8\u770b\u4e0d\u5230\u4e86\u4e48\uff1f",
        "\u7fe9\u7fe9\uff1f\uff01\u4f60\u662f\u4e09\u5f1f\u7684\u5b69\u5b50\u7fe9\u7fe9\uff1f\uff01\u65e9\u5c31\u542c\u5170\u82e5\u5bfa\u7684\u5973\u9b3c\u8bf4\u4f60\u529f\u5fb7\u5df2\u6ee1\u98de\u5347\u4ed9\u754c\uff0c\u6211\u4eec\u4e00\u76f4\u90fd\u4ee5\u4e3a\u662f\u8c23\u4f20\uff0c\u6ca1\u60f3\u5230\u662f\u771f\u7684\u3002\u60f3\u4e0d\u5230\u554a\u60f3\u4e0d\u5230\uff0c\u6211\u5144\u5f1f\u4e09\u4eba\u4fee\u884c\u4e86\u4e00\u8f88\u5b50\uff0c\u53cd\u800c\u662f\u4f60\u8fd9\u5a03\u5a03\u5148\u6b63\u4e86\u5927\u9053\uff01\u597d\uff01\u597d\uff01\u7ed9\u6211\u72d0\u65cf\u589e\u5149\u554a\uff01",
        "\u5148\u522b\u8bf4\u6211\u4e86\uff01\u4e8c\u53d4\uff0c\u60a8\u4e0d\u662f\u4e00\u76f4\u5728\u798f\u5730\u6d1e\u5e9c\u4fee\u70bc\u4e48\uff1f\u7a76\u7adf\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\uff1f",
        "\u54ce\uff01\u57283\u5e74\u524d\uff0c\u4e1c\u660c\u9547\u4e0a\u7684\u5927\u6237\u5434\u5bb6\u4e0d\u77e5\u9053\u4ece\u54ea\u91cc\u5f97\u77e5\u6211\u6d1e\u5e9c\u7684\u4f4d\u7f6e\u662f\u6781\u4f73\u7684\u98ce\u6c34\u5b9d\u5730\uff0c\u5c31\u5728\u6211\u7684\u6d1e\u5e9c\u4e0a\u65b9\u5efa\u8d77\u4e86\u5e84\u9662\u3002\u539f\u672c\u6211\u4eec\u76f8\u5b89\u65e0\u4e8b\uff0c\u5c31\u5728\u6700\u8fd1\uff0c\u6211\u53d1\u73b0\u9547\u5b50\u9644\u8fd1\u7ecf\u5e38\u6709\u4eba\u548c\u7272\u755c\u5931\u8e2a\uff0c\u800c\u5434\u5bb6\u7684\u5b85\u9662\u91cc\u5996\u6c14\u8d8a\u6765\u8d8a\u91cd\uff0c\u6211\u597d\u5fc3\u524d\u53bb\u63d0\u9192\u5434\u5bb6\uff0c\u6ca1\u60f3\u5230\uff0c\u5434\u5bb6\u7684\u8001\u7237\u5434\u6dfb\u6881\u65e9\u5c31\u548c\u5996\u602a\u52fe\u7ed3\uff0c\u4ed6\u4eec\u4e0b\u6bd2\u5bb3\u6211\uff0c\u5f04\u778e\u4e86\u6211\u7684\u773c\u775b\uff0c\u5c06\u6211\u8d76\u51fa\u4e86\u6d1e\u5e9c\uff01\uff01",
        "\u5b9e\u5728\u53ef\u6076\uff0c\u5996\u65cf\u7684\u8d25\u7c7b\uff01\u5c45\u7136\u548c\u4eba\u7c7b\u52fe\u7ed3\u4f5c\u6076\uff01\u4e00\u5b9a\u8981\u597d\u597d\u7684\u60e9\u6cbb\u4ed6\u4eec\uff01",
        "\u6211\u5982\u4eca\u8eab\u53d7\u6bd2\u4f24\uff0c\u51c6\u5907\u56de\u80e1\u5bb6\u5e84\u8c03\u7406\u4f24\u52bf\u3002\u62a5\u4ec7\u7684\u4e8b\u60c5\u5c31\u6307\u671b\u4f60\u4e86\u3002",
        "\u4e8c\u53d4\u653e\u5fc3\uff0c\u4ea4\u7ed9\u6211\u5427\uff01\u6211\u4e00\u5b9a\u597d\u597d\u6559\u8bad\u4ed6\u4eec\u3002",
        "\u90a3\u5996\u602a\u4e3a\u6076\u4e61\u91cc\uff0c\u9664\u4e4b\u4e5f\u7b97\u66ff\u5929\u884c\u9053\u3002\u4f46\u4eba\u95f4\u7684\u60c5\u52bf\u590d\u6742\uff0c\u4f60\u8fd8\u662f\u5c11\u9020\u6740\u5b7d\u4e3a\u597d\uff0c\u6211\u6d1e\u5e9c\u4e2d\u6709\u4e00\u9635\u6cd5\uff0c\u4f60\u53ea\u8981\u5982\u6b64\u8fd9\u822c\u5e03\u7f6e\uff0c\u4fbf\u53ef\u4ee5\u5316\u798f\u5730\u4e3a\u51f6\u5730\uff0c\u4e0d\u51fa\u534a\u5e74\uff0c\u5434\u5bb6\u5fc5\u6709\u5929\u7406\u60e9\u7f5a\uff01",
        "\u597d\u7684\uff0c\u6211\u8fd9\u5c31\u53bb\u6539\u52a8\u9635\u6cd5\u3002\u8fd9\u91cc\u6709\u571f\u5730\u795e\u7b26\uff0c\u4e8c\u53d4\u7528\u5b83\u5c31\u53ef\u8fd4\u56de\u80e1\u5bb6\u5e84\u3002",
        "\u8fd9\u91cc\u5c31\u662f\u5434\u5bb6\u7684\u5ead\u9662\u4e86\uff0c\u5148\u627e\u5230\u4e8c\u53d4\u798f\u5730\u6d1e\u5e9c\u7684\u5165\u53e3\u5427",
        "\u4ec0\u4e48\u4eba\u53c8\u6765\u6211\u5e84\u4e0a\u6363\u4e71\uff1f\u662f\u90a3\u4e2a\u7b28\u864e\u7cbe\u6765\u6362\u8089\u4e86\uff0c\u8fd8\u662f\u77ff\u4e0a\u7684\u82e6\u5de5\u53c8\u95f9\u4e8b\u4e86\uff1f",
        "\u6076\u5fb7\u65e0\u826f\u7684\u5978\u5546\uff01\u539f\u6765\u8499\u9a97\u864e\u7cbe\u5f00\u77ff\u7684\u4e8b\u4e5f\u662f\u4f60\u505a\u7684\uff01\u90a3\u4e48\u8bf4\u6765\uff0c\u90a3\u4e2a\u6bd2\u5bb3\u4e8c\u53d4\u7684\u5996\u602a\u5c31\u662f\u548c\u4f60\u4e00\u8d77\u7684\u86c7\u7cbe\u4e86\uff01\u4eca\u5929\u5c31\u5148\u7ed9\u4f60\u70b9\u6559\u8bad\uff01",
        "\u5c11\u9020\u6740\u5b7d\u3002\u5c11\u9020\u6740\u5b7d\u3002\u4eca\u5929\u5c31\u9976\u4f60\u4e00\u6b21\uff0c\u54fc\uff01\u6211\u8fd8\u662f\u5148\u53bb\u4e8c\u53d4\u7684\u6d1e\u5e9c\u5427\uff01",
        "\u5c45\u7136\u521a\u95ef\u8fdb\u6211\u7684\u6d1e\u5e9c\u6363\u4e71\uff01\u4f60\u80c6\u5b50\u4e0d\u5c0f\u554a\uff01",
        "\u4f60\u7684\u6d1e\u5e9c\uff1f\uff01\u8fd9\u5206\u660e\u662f\u4f60\u9738\u5360\u6765\u7684\uff01",
        "\u539f\u6765\u662f\u6765\u5e2e\u8001\u72d0\u72f8\u62a5\u4ec7\u7684\uff01\u90a3\u8fd8\u8bf4\u4ec0\u4e48\uff01\u52a8\u624b\u5427\uff01",
        "\u4f60\u6076\u5ff5\u592a\u91cd\uff0c\u5982\u4eca\u4e0b\u573a\u4e5f\u662f\u548e\u7531\u81ea\u53d6\u3002\u6211\u8fd8\u662f\u6539\u52a8\u9635\u6cd5\u5427\u3002",
        "\u73b0\u5728\uff0c\u6211\u4eec\u6765\u5b66\u4e60\u5b9d\u5251\u7684\u7528\u6cd5\u3002\u5b83\u662f\u5c0f\u72d0\u4ed9\u7fe9\u7fe9\u7684\u8d34\u8eab\u6b66\u5668\uff0c\u6309OK\uff08\u6216\u8005\u6570\u5b575\uff09\u952e\u653b\u51fb\u654c\u4eba\u3002",
        "\u5f97\u5230\u4e86\u4e00\u4e2a\u5143\u7075\u5f39\uff0c\u5c5e\u6d88\u8017\u54c1\uff0c\u6309*\u952e\u53ef\u4ee5\u5728\u5de6\u4e0a\u89d2\u7684\u6b66\u5668\u680f\u91cc\u770b\u5230\u5b83\uff0c\u7136\u540e\u518d\u6309OK\uff08\u6216\u8005\u6570\u5b575\uff09\u952e\u5c06\u5b83\u629b\u51fa\u6740\u654c\u3002"};
    /**
     * Image above the full-screen text, loaded by loadTextScreen and dropped when that text ends
     * or resources are released.
     */
    private static Image background;
    /**
     * Top edge of the text area; lines near it are drawn darker.
     */
    private static int scrollTop;
    /**
     * Index of the first wrapped line drawn; it increases as the text moves up.
     */
    private static int textLineIndex;
    /**
     * How many wrapped lines to draw starting from textLineIndex.
     */
    private static int visibleLines;
    /**
     * Wrapped lines of the text being shown, shared by the dialogue box and the full-screen text.
     */
    private static String[] textLines;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Line pitch: the font's baseline offset plus 8 pixels of gap. The dialogue box is three
     * pitches tall.
     */
    private static final int lineHeight = font.getBaselinePosition() + 8;
    /**
     * Set when the current text has ended or been skipped; updateStage and updateStoryText act on
     * it and the setup methods clear it.
     */
    private static boolean textDone;
    /**
     * y of the first drawn line; lowering it moves the text up the screen.
     */
    private static int textY;
    /**
     * Logo animation driven by updateLogo: logoState runs 0 to 2, logoY falls from -60 to 0,
     * logoSlide runs from 240 to 0, then logoOffset swings back and forth with shrinking size.
     */
    int logoState;
    int logoOffset;
    int logoY = -60;
    int logoSlide;
    /**
     * Current entry of storyTexts; resetStage sets it to -1 when a conversation ends, which
     * matches no case in updateStage.
     */
    int stageIndex;
    /**
     * Animation data by name. The entry under the bare name holds the image and also marks that
     * name as loaded; the tables sit under the name plus "frame", "action", "module", "collide" or
     * "attack". loadLevel makes a new one for each level and releaseResources drops it.
     */
    Hashtable resourceCache;
    /**
     * Tables of the last resource loaded or fetched. The getters return these shared fields, so a
     * caller that needs a table after fetching another name must keep the returned reference.
     */
    int[][] actions;
    int[][][] frames;
    int[][] modules;
    int[][] collides;
    int[][] attacks;
    /**
     * Image of the last resource loaded or fetched, returned by getImage.
     */
    Image currentImage;
    /**
     * Left column of the 8-column wipe, counted in 16-pixel columns. Starting at -7 puts the whole
     * gradient off-screen on the left; run adds one per tick and the wipe ends once fadeColumn *
     * 16 reaches 240, at 15 after 22 ticks.
     */
    int fadeColumn = -7;

    /**
     * Loads the first splash image and starts the game thread; mode starts at 0, so the thread's
     * first tick runs runSplash.
     */
    public GameScreen(GameMidlet midlet) {
        this.midlet = midlet;
        images[0] = loadImage("/mw.png");
        new Thread(this).start();
    }

    /**
     * Dispatches on mode; the loading modes 2, 4 and 5, and any value not listed, draw the
     * spinner, and a collection is requested after every frame.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (mode) {
            case -21:
            case -20:
                paintFade(g, mode);
                break;
            case -2:
                paintLogo(g);
                break;
            case -1:
            case 6:
                paintStoryText(g);
                break;
            case 0:
                paintSplash(g);
                break;
            case 1:
                paintOptions(g);
                break;
            case 2:
                paintLoading(g);
                break;
            case 3:
                paintSubMode(g);
                break;
            case 4:
                paintLoading(g);
                break;
            case 5:
                paintLoading(g);
                break;
            default:
                paintLoading(g);
                break;
        }

        System.gc();
    }

    /**
     * Draws play: the world and status bar under one overlay chosen by subMode. subMode 5 and
     * unknown values draw nothing at all.
     */
    public final void paintSubMode(Graphics g) {
        switch (subMode) {
            case 0:
                paintWorldLayer(g);
                paintStatusBar(g);
                return;
            case 1:
                paintWorldLayer(g);
                paintStatusBar(g);
                paintCutscene(g);
                return;
            case 2:
                paintWorldLayer(g);
                paintStatusBar(g);
                paintDialogue(g);
                return;
            case 3:
                paintWorldLayer(g);
                paintStatusBar(g);
                paintTitle(g);
                return;
            case 5:
            default:
                return;
            case 4:
                break;
        }
        paintWorldLayer(g);
        paintStatusBar(g);
        paintTextBox(g);
    }

    /**
     * Draws the dialogue box over the bottom three line pitches: a filled background, the portrait
     * at the left, up to visibleLines wrapped lines at x 52, then border tiles on top of the text.
     * The four frame images and the portrait are loaded on first use.
     */
    public final void paintTextBox(Graphics g) {
        if (images[50] == null) {
            images[50] = loadImage("/v50.png");
        }
        if (images[51] == null) {
            images[51] = loadImage("/v51.png");
        }
        if (images[52] == null) {
            images[52] = loadImage("/v52.png");
        }
        if (images[53] == null) {
            images[53] = loadImage("/v53.png");
        }
        if (images[portraitIndex] == null) {
            // The slot number is also the file name, so portrait 55 is read from "/v55.png".
            images[portraitIndex] = loadImage(new StringBuffer().append("/v").append(portraitIndex).append(".png").toString());
        }
        int width = images[51].getWidth();
        int height = images[51].getHeight();
        // One more tile than fits is drawn (col runs up to count inclusive), so a width that does
        // not divide 240 still reaches the right edge; width 50 gives count 4 and tiles at 0, 50,
        // 100, 150 and 200.
        int count = 240 / width;
        g.setClip(0, 0, 240, 320);
        g.setColor(2370117);
        // Clipping to the box keeps text that has moved above scrollTop from being drawn over the
        // world.
        g.setClip(0, 320 - 3 * lineHeight, 240, 3 * lineHeight);
        g.fillRect(0, 320 - 3 * lineHeight, 240, 3 * lineHeight);
        g.drawImage(images[portraitIndex], 2, 320 - images[portraitIndex].getHeight(), 0);
        int y = textY;
        int lineIdx = textLineIndex;
        // Stops at the last wrapped line, after visibleLines lines, or when a line would start
        // within half a pitch of the bottom. At rest, loadStageText places lines at 320 - 2.5
        // pitches and 320 - 1.5 pitches; a third would start at 320 - 0.5 pitch, fails the test
        // and is not drawn, so two lines show.
        while (lineIdx < textLineIndex + visibleLines && lineIdx < textLines.length && y < 320 - lineHeight / 2) {
            // lines near the top or bottom edge of the box are faded out
            int fade = lineHeight;
            // fade grows from 0 at half a pitch above scrollTop to a full pitch at half a pitch
            // below it, and shrinks the same way over the last half pitch above the bottom limit.
            if (y < scrollTop + lineHeight / 2) {
                fade = y - (scrollTop - lineHeight / 2);
            } else if (y + lineHeight > 320 - lineHeight / 2) {
                fade = 320 - lineHeight / 2 - y;
            }
            int color;
            if (fade < lineHeight) {
                // Scales the text colour 0xDFE0CA channel by channel by fade / lineHeight; the
                // masks drop what a division carries into the next channel. With lineHeight 20 and
                // fade 10, red is 0xDF0000 * 10 / 20 = 0x6F8000, masked to 0x6F0000, green 0xE000
                // gives 0x7000 and blue 202 gives 101, about half brightness.
                color = 14614528 * fade / lineHeight & 0xff0000 | 57344 * fade / lineHeight & 0xff00 | 202 * fade / lineHeight;
            } else {
                color = 14672074;
            }
            g.setColor(color);
            g.drawString(textLines[lineIdx], 52, y, 20);
            y += lineHeight;
            lineIdx++;
        }
        // Border tiles go on after the text so they cover lines passing under the top and bottom
        // edges of the box.
        for (int col = 0; col <= count; col++) {
            g.drawImage(images[51], col * width, 320 - 3 * lineHeight, 0);
            g.drawImage(images[50], col * width, 320 - height, 0);
        }
        g.drawImage(images[53], 224, 312, 0);
    }

    /**
     * Picks the portrait slot for the current stageIndex and then loads that entry's text;
     * startStage and nextStage set stageIndex just before calling it, so portrait and text come
     * from the same entry. Indices not listed keep the previous portrait.
     */
    public final void updateStageIcon() {
        switch (stageIndex) {
            default:
                break;
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 18:
            case 20:
            case 22:
            case 25:
            case 27:
            case 29:
            case 31:
            case 33:
            case 35:
            case 37:
            case 39:
            case 41:
            case 43:
            case 45:
            case 48:
            case 50:
            case 52:
            case 54:
            case 56:
            case 58:
            case 60:
            case 61:
            case 63:
            case 64:
            case 66:
            case 68:
            case 69:
            case 70:
                portraitIndex = 54;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 19:
            case 21:
            case 23:
            case 36:
            case 38:
            case 40:
            case 42:
            case 44:
            case 46:
            case 47:
            case 49:
                portraitIndex = 55;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                portraitIndex = 56;
                break;
            case 24:
            case 26:
            case 28:
            case 30:
            case 32:
            case 34:
                portraitIndex = 57;
                break;
            case 51:
            case 53:
            case 55:
            case 57:
            case 59:
                portraitIndex = 58;
                break;
            case 62:
                portraitIndex = 59;
                break;
            case 65:
            case 67:
                portraitIndex = 60;
                break;
        }
        loadStageText(stageIndex);
    }

    /**
     * Opens the dialogue box (subMode 4) for entry stage: resets the scroll state, puts the first
     * line half a pitch below the box top and wraps the text to 188 pixels, the 240-pixel width
     * less the 52-pixel text x. stage must be a valid index into storyTexts; a value such as the
     * -1 left by resetStage throws ArrayIndexOutOfBoundsException.
     */
    public final void loadStageText(int stage) {
        subMode = 4;
        textDone = false;
        scrolling = false;
        scrollSpeed = 1;
        textLineIndex = 0;
        // These are screen pixels: with pitch 20 the box spans y 260 to 320 and the first line
        // sits at 270.
        scrollTop = 320 - 3 * lineHeight;
        visibleLines = 4;
        textY = 320 - 2 * lineHeight - lineHeight / 2;
        textLines = wrapText(storyTexts[stage], 188, font);
    }

    /**
     * Overlay for subMode 3: one image centred and one at the bottom-right corner (anchor 40 is
     * RIGHT | BOTTOM, 3 is HCENTER | VCENTER).
     */
    public final void paintTitle(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (images[38] == null) {
            images[38] = loadImage("/v38.png");
        }
        g.drawImage(images[38], centerX, centerY, 3);
        if (images[33] == null) {
            images[33] = loadImage("/v33.png");
        }
        g.drawImage(images[33], 240, 320, 40);
    }

    /**
     * Map first, then sprites, monsters and the player, later ones on top. During the -20 wipe
     * only the map is drawn.
     */
    private void paintWorld(Graphics g) {
        tileMap.paint(g, 0, 0);
        if (mode == -20) {
            return;
        }
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).draw(g, cameraX, cameraY);
        }
        for (int j = 0; j < enemies.size(); j++) {
            ((Monster) enemies.elementAt(j)).draw(g, cameraX, cameraY);
        }
        player.draw(g);
    }

    public final void paintWorldLayer(Graphics g) {
        paintWorld(g);
    }

    // CJK and full-width characters may be broken after any character
    private static boolean isWideChar(int c) {
        // In hex the ranges are 0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to 0xFFDF.
        if (c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504) {
            return true;
        }
        return false;
    }

    /**
     * Returns the end index (exclusive) of the smallest piece that may be added to a line starting
     * at i: one character if it is wide, otherwise the text up to and including the next space,
     * cut short before any wide character. For "ab cd" at 0 the piece ends at 3 ("ab "); for "ab"
     * followed by a CJK character it ends at 2, because the wide character forms a piece of its
     * own.
     */
    private static int nextBreak(String s, int i) {
        if (isWideChar(s.charAt(i))) {
            return i + 1;
        }
        int k = 0;
        while ((k = s.indexOf(' ', i)) == 0) {
            i++;
        }
        int end = k;
        // With no further space the piece runs to the end of the string; otherwise end++ keeps the
        // space inside the piece.
        if (k == -1) {
            end = s.length();
        } else {
            end++;
        }
        int l = i + 1;
        while (l < end) {
            if (isWideChar(s.charAt(l))) {
                return l;
            }
            l++;
        }
        return end;
    }

    /**
     * Greedy line breaking: each line takes pieces from nextBreak until the next piece would make
     * it wider than width pixels, and a newline always ends a line. Lines are trimmed, so the
     * space kept at a piece's end does not count at a line's end. With room for ten wide
     * characters, 25 of them wrap into lines of 10, 10 and 5.
     */
    public static final String[] wrapText(String s, int width, Font f) {
        Vector<String> v = new Vector<>();
        int k = 0;
        int len = s.length();

        String line = null;
        while (true) {
            int i = k;
            // j is the next newline after the line start; a piece that would cross it is cut at
            // it, and the inner loop stops there.
            int j = s.indexOf('\n', i);
            do {
                int n = i;
                String prev = line;
                i = nextBreak(s, i);
                if (j > -1 && j < i) {
                    i = j;
                }
                line = s.substring(k, i).trim();
                // Too wide: if this was the line's first piece (n == k), that piece alone
                // overflows, so characters are dropped from its end until the rest is narrower
                // than width and the line ends there; otherwise the line falls back to what it
                // held before this piece and the piece starts the next line.
                if (f.stringWidth(line) > width) {
                    if (n == k) {
                        int l = line.length() - 1;
                        while (true) {
                            if (l <= 0) {
                                break;
                            }
                            String shorter = line.substring(0, l);
                            if (f.stringWidth(shorter) < width) {
                                i = n + l;
                                line = shorter;
                                break;
                            }
                            l--;
                        }
                        break;
                    }
                    i = n;
                    line = prev;
                    break;
                }
            } while (i != j && i < len);
            // Steps over the newline itself so the next line does not begin with it.
            if (i == j) {
                i++;
            }
            v.addElement(line);
            k = i;
            if (i < len) {
                continue;
            }
            break;
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * Full-screen text for modes -1 and 6: background image at the top, centred lines below it
     * (anchor 17 is HCENTER | TOP), and whatever images[0] holds in a 16 by 12 box at the bottom
     * left; startNewGame puts the skip image there.
     */
    private void paintStoryText(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        fillBackground(g, 0);
        g.drawImage(background, 0, 0, 0);
        int k = textY;
        for (int i = textLineIndex; i < textLineIndex + visibleLines && i < textLines.length && k < 320 - lineHeight; i++) {
            int remain = lineHeight;
            // Unlike the dialogue box, the fade zone here is a full pitch: a line at scrollTop is
            // black and one a pitch lower is at full colour, and the same holds toward the bottom
            // slot.
            if (k < scrollTop + lineHeight) {
                remain = k - scrollTop;
            } else if (k + lineHeight > 320 - lineHeight) {
                remain = 320 - lineHeight - k;
            }
            int color;
            if (remain < lineHeight) {
                // Same channel-wise scaling of 0xDFE0CA as in paintTextBox.
                color = 14614528 * remain / lineHeight & 0xff0000 | 57344 * remain / lineHeight & 0xff00 | 202 * remain / lineHeight;
            } else {
                color = 14672074;
            }
            g.setColor(color);
            g.drawString(textLines[i], 120, k, 17);
            k += lineHeight;
        }
        if (null != images[0]) {
            g.setClip(0, 308, 16, 12);
            g.drawImage(images[0], 0, 308, 0);
        }
    }

    /**
     * Status bar: weapon icon, health bar and, during active play only, the return icon. Each part
     * is clipped to its own rectangle so one strip image serves several cells.
     */
    public final void paintStatusBar(Graphics g) {
        g.setClip(5, 5, 30, 30);
        if (images[11] == null) {
            images[11] = loadImage("/v11.png");
        }
        // images[11] is a horizontal strip of 30-pixel icons; shifting it left by attackIndex * 30
        // inside the 30 by 30 clip shows icon attackIndex.
        g.drawImage(images[11], 5 - player.attackIndex * 30, 5, 0);
        if (images[12] == null) {
            images[12] = loadImage("/v12.png");
        }
        int i;
        // The bar is cut from images[12]: the 19-pixel left cap, nine empty 6-pixel cells at x 59
        // to 112 (strip offset 13) and the right cap at x 113 (strip offset 25).
        g.setClip(40, 5, 19, 15);
        g.drawImage(images[12], 40, 5, 0);
        for (i = 1; i < 10; i++) {
            g.setClip(53 + 6 * i, 5, 6, 15);
            g.drawImage(images[12], 40 + 6 * i, 5, 0);
        }
        g.setClip(113, 5, 13, 15);
        g.drawImage(images[12], 88, 5, 0);
        // Each health point draws a filled cell, strip offset 19, at x 53 + 6 * i; the first one
        // covers the last 6 pixels of the left cap, and a health of 10 fills up to x 112, where
        // the right cap starts.
        for (i = 0; i < player.health; i++) {
            g.setClip(53 + 6 * i, 5, 6, 15);
            g.drawImage(images[12], 40 + 6 * i - 6, 5, 0);
        }
        if (images[40] == null) {
            images[40] = loadImage("/return.png");
        }
        // The return icon only shows in active play, not under the overlays.
        if (subMode == 0) {
            g.setClip(224, 306, 15, 14);
            g.drawImage(images[40], 224, 306, 0);
        }
    }

    /**
     * Also resets the clip to the full screen, which the draws that follow rely on.
     */
    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Loading screen: black, the hexagon spinner and images[35] below the centre. Each call
     * advances the spinner, so it turns once every six frames.
     */
    public final void paintLoading(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        if (images[13] == null) {
            images[13] = loadImage("/v13.png");
        }
        int sel = selectorIndex;
        // Walks backwards from the head: the head uses frame row 0, the next two rows 1 and 2 and
        // the last three row 3, giving a fading tail. images[13] is a column of 10 by 10 frames,
        // selected by shifting it up 10 pixels per row.
        for (int i = 0; i < 6; i++) {
            int yOff;
            if (i > 2) {
                yOff = 3;
            } else {
                yOff = i;
            }
            g.setClip(selectorPoints[sel][0], selectorPoints[sel][1], 10, 10);
            g.drawImage(images[13], selectorPoints[sel][0], selectorPoints[sel][1] - yOff * 10, 0);
            sel--;
            if (sel < 0) {
                sel = 5;
            }
        }
        selectorIndex++;
        if (selectorIndex > 5) {
            selectorIndex = 0;
        }
        g.setClip(0, 0, 240, 320);
        if (images[35] == null) {
            images[35] = loadImage("/v35.png");
        }
        g.drawImage(images[35], centerX, centerY + 30, 3);
    }

    /**
     * Phases 0 and 1 centre images[0] on white; phase 2 puts it bottom-centred on black (anchor 33
     * is HCENTER | BOTTOM); phase 3 draws nothing.
     */
    public final void paintSplash(Graphics g) {
        switch (splashPhase) {
            case 0:
                fillBackground(g, 16777215);
                g.drawImage(images[0], centerX, centerY, 3);
                return;
            case 1:
                fillBackground(g, 16777215);
                g.drawImage(images[0], centerX, centerY, 3);
                return;
            default:
                return;
            case 2:
                break;
        }
        fillBackground(g, 0);
        g.drawImage(images[0], 120, 320, 33);
    }

    /**
     * States 0 to 5 draw the main menu, 10 to 12 the sub-pages, and other values draw nothing.
     */
    private void paintOptions(Graphics g) {
        switch (menuState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                fillBackground(g, 0);
                g.drawImage(images[0], 0, 320, 36);
                int h = 38;
                // The centre panel opens as transitionTimer falls: at 23 the clip is 14 pixels
                // wide at x 118, at 0 it is 60 wide at x 95.
                g.setClip(95 + transitionTimer, 276, 60 - 2 * transitionTimer, h);
                g.drawImage(images[3], 120, 295, 3);
                g.setClip(98, 290, 44, 14);
                // images[4] holds one 14-pixel row per main menu entry; shifting it up by
                // menuState * 14 shows the current label in the 44 by 14 clip.
                g.drawImage(images[4], 98, 290 - menuState * 14, 20);
                // The side pieces start near the centre and move outward as the timer falls: the
                // left from x 97 to 74, the right from 122 to 145. The right one shows images[5]
                // from offset 21 (clip at 145 - t, image at 124 - t), so the strip's left half is
                // the left piece and its right half the right piece.
                g.setClip(74 + transitionTimer, 277, 21, 37);
                g.drawImage(images[5], 74 + transitionTimer, 277, 20);
                g.setClip(145 - transitionTimer, 277, 21, 37);
                g.drawImage(images[5], 124 - transitionTimer, 277, 20);
                return;
            case 10:
                paintHelpPage(g);
                return;
            case 11:
                paintCreditsPage(g);
                return;
            case 12:
                paintSoundPrompt(g);
                return;
            default:
                break;
        }
    }

    /**
     * Draws images[0] bottom-centred; state 0 draws over whatever is already there, states 1 and 2
     * clear to black first.
     */
    private void paintLogo(Graphics g) {
        switch (logoState) {
            case 0:
                g.drawImage(images[0], 120, 320, 33);
                return;
            case 1:
                fillBackground(g, 0);
                g.drawImage(images[0], 120, 320, 33);
                return;
            case 2:
                fillBackground(g, 0);
                g.drawImage(images[0], 120, 320, 33);
                return;
            default:
                return;
        }
    }

    /**
     * Overlay for subMode 1: one image centred and one at each bottom corner (anchor 36 is LEFT |
     * BOTTOM). In update, key -7 resumes and key -6 quits to the menu.
     */
    public final void paintCutscene(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (images[32] == null) {
            images[32] = loadImage("/v32.png");
        }
        g.drawImage(images[32], centerX, centerY, 3);
        if (images[39] == null) {
            images[39] = loadImage("/v39.png");
        }
        g.drawImage(images[39], 0, 320, 36);
        if (images[37] == null) {
            images[37] = loadImage("/v37.png");
        }
        g.drawImage(images[37], 240, 320, 40);
    }

    /**
     * Overlay for subMode 2, where key -6 reloads the level and key -7 returns to the menu.
     */
    public final void paintDialogue(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (images[36] == null) {
            images[36] = loadImage("/v36.png");
        }
        g.drawImage(images[36], centerX, centerY, 3);
        if (images[34] == null) {
            images[34] = loadImage("/v34.png");
        }
        g.drawImage(images[34], 0, 320, 36);
        if (images[33] == null) {
            images[33] = loadImage("/v33.png");
        }
        g.drawImage(images[33], 240, 320, 40);
    }

    /**
     * Sound prompt for menuState 12: a coloured band holding the question and two one-character
     * soft key labels at the bottom corners. The question is drawn twice, the second time clipped
     * to the top half of the font height in a brighter green, for a two-tone look.
     */
    public final void paintSoundPrompt(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15636520);
        g.fillRect(0, centerY - 40, 240, 20);
        g.setColor(lineColor);
        g.drawLine(0, centerY - 40, 240, centerY - 40);
        g.drawLine(0, centerY - 20, 240, centerY - 20);
        g.setColor(17408);
        g.drawString("是否开启声音", centerX, centerY - 38, 17);
        g.setClip(0, centerY - 38, 240, font.getHeight() / 2);
        g.setColor(43520);
        g.drawString("是否开启声音", centerX, centerY - 38, 17);
        g.setClip(0, 300, 240, 20);
        g.setColor(0);
        g.fillRect(sliderX, centerY - 38, 240, font.getHeight() + 1);
        g.setColor(16777215);
        g.drawString("是", 0, 320 - font.getHeight(), 0);
        // The right label starts one character width from the right edge, so a single character
        // ends flush with it.
        g.drawString("否", 240 - font.charWidth('关'), 320 - font.getHeight(), 0);
    }

    /**
     * Up to eight lines from scrollPos, starting 80 pixels down, with a footer offering the next
     * page while scrollPos + 8 < length and a return otherwise. Draws nothing once scrollPos
     * passes the end; updateMenu leaves the page on its next tick.
     */
    public final void paintCreditsPage(Graphics g) {
        int row;
        if (scrollPos >= creditLines.length) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (null == images[55]) {
            images[55] = loadImage("/border.png");
        }
        g.drawImage(images[55], 0, 0, 0);
        g.setClip(0, 0, 240, 320);
        g.setColor(7221507);
        row = 0;
        int lineH = font.getHeight() + 1;
        int startY = 80;
        for (int i = scrollPos; i < creditLines.length; i++) {
            g.drawString(creditLines[i], centerX, startY + row * lineH, 17);
            row += 1;
            if (row == 8 || i == creditLines.length - 1) {
                break;
            }
        }
        g.setColor(4473924);
        if (scrollPos + 8 < creditLines.length) {
            g.drawString("按5键或ok键翻页", centerX, 320 - lineH, 17);
        } else {
            g.drawString("按5键或ok键返回", centerX, 320 - lineH, 17);
        }
    }

    /**
     * Same layout for helpLines: with 20 lines the pages at 0 and 8 show the next-page footer and
     * the page at 16 the return footer.
     */
    public final void paintHelpPage(Graphics g) {
        int row;
        if (scrollPos >= helpLines.length) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (null == images[55]) {
            images[55] = loadImage("/border.png");
        }
        g.drawImage(images[55], 0, 0, 0);
        g.setColor(7221507);
        row = 0;
        int lineH = font.getHeight() + 1;
        int startY = 80;
        for (int i = scrollPos; i < helpLines.length; i++) {
            g.drawString(helpLines[i], centerX, startY + row * lineH, 17);
            row++;
            if (row == 8 || i == helpLines.length - 1) {
                break;
            }
        }
        g.setColor(4473924);
        if (scrollPos + 8 < helpLines.length) {
            g.drawString("按5键或ok键翻页", centerX, 320 - lineH, 17);
        } else {
            g.drawString("按5键或ok键返回", centerX, 320 - lineH, 17);
        }
    }

    /**
     * Returns null after logging when the resource cannot be read. The lazy loaders test their
     * slot for null, so a failed image is tried again on every paint.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            logError(new StringBuffer().append("load ").append(path).append(" error!").toString());
        }
        return image;
    }

    /**
     * Only active play (mode 3, subMode 0) switches to the pause overlay, and keyState is cleared
     * there so keys held at that moment are not acted on. Music stops in every case.
     */
    public final void pauseGame() {
        if (mode == 3 && subMode == 0) {
            keyState = 0;
            subMode = 1;
        }
        GameMidlet.stopMusic();
    }

    public final void showNotify() {
    }

    /**
     * Called by the platform when the canvas leaves the screen, so losing the display pauses
     * active play.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Sets one keyState bit per key. The negative codes are the full-screen canvas's keys: -1 up,
     * -2 down, -3 left, -4 right, -5 the centre key, -6 and -7 the soft keys.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -7:
                keyState |= 131072;
                return;
            case -6:
                keyState |= 65536;
                return;
            case -5:
                keyState |= 262144;
                return;
            case -4:
                keyState |= 8;
                return;
            case -3:
                keyState |= 4;
                return;
            case -2:
                keyState |= 2;
                return;
            case -1:
                keyState |= 1;
                return;
            case KEY_POUND:
                keyState |= 32768;
                return;
            case KEY_STAR:
                keyState |= 16384;
                return;
            case KEY_NUM0:
                keyState |= 16;
                return;
            case KEY_NUM1:
                keyState |= 32;
                return;
            case KEY_NUM2:
                keyState |= 64;
                return;
            case KEY_NUM3:
                keyState |= 128;
                return;
            case KEY_NUM4:
                keyState |= 256;
                return;
            case KEY_NUM5:
                keyState |= 512;
                return;
            case KEY_NUM6:
                keyState |= 1024;
                return;
            case KEY_NUM7:
                keyState |= 2048;
                return;
            case KEY_NUM8:
                keyState |= 4096;
                return;
            case KEY_NUM9:
                keyState |= 8192;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the bit keyPressed set; each constant is the complement of the bit, for example
     * -32769 is ~32768. Keys without a bit are ignored.
     */
    public final void keyReleased(int key) {

        switch (key) {
            case KEY_POUND:
                keyState &= -32769;
                return;
            case KEY_STAR:
                keyState &= -16385;
                return;
            case KEY_NUM0:
                keyState &= -17;
                return;
            case KEY_NUM1:
                keyState &= -33;
                return;
            case KEY_NUM2:
                keyState &= -65;
                return;
            case KEY_NUM3:
                keyState &= -129;
                return;
            case KEY_NUM4:
                keyState &= -257;
                return;
            case KEY_NUM5:
                keyState &= -513;
                return;
            case KEY_NUM6:
                keyState &= -1025;
                return;
            case KEY_NUM7:
                keyState &= -2049;
                return;
            case KEY_NUM8:
                keyState &= -4097;
                return;
            case KEY_NUM9:
                keyState &= -8193;
                return;
            case -7:
                keyState &= -131073;
                return;
            case -6:
                keyState &= -65537;
                return;
            case -5:
                keyState &= -262145;
                return;
            case -4:
                keyState &= -9;
                return;
            case -3:
                keyState &= -5;
                return;
            case -2:
                keyState &= -3;
                return;
            case -1:
                keyState &= -2;
                return;
        }
    }

    /**
     * The loop ends after the current tick; run then saves and destroys the MIDlet.
     */
    private void stopLoop() {
        running = false;
    }

    /**
     * The unsigned shift by one makes the random int non-negative, so the result lies in 0 to
     * bound - 1; bound must be positive, and 0 throws ArithmeticException.
     */
    public final int randomInt(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * Advances both cycling greys once per tick; update and updateMenu call it.
     */
    public final void updateColors() {
        if (lineColor > 14737632) {
            lineColor = 7368816;
        } else {
            lineColor += 1052688;
        }
        shadeColor += 2105376;
        if (shadeColor >= 15790320) {
            shadeColor = 15790320;
        }
    }

    /**
     * Sets up the full-screen text: scrollTop 8 pixels below the background image, as many lines
     * as fit below that, the first line in the bottom slot. true wraps the passage for a new game,
     * false the one shown after the last level, both at the full 240-pixel width. With a 100-pixel
     * image and pitch 20, scrollTop is 108 and 10 lines fit.
     */
    private static void loadTextScreen(boolean flag) {
        textDone = false;
        background = loadImage("/v1.png");
        textLineIndex = 0;
        scrollTop = background.getHeight() + 8;
        visibleLines = (320 - scrollTop) / lineHeight;
        textY = 320 - lineHeight;
        if (flag) {
            textLines = wrapText("\u5c0f\u72d0\u4ed9\u7fe9\u7fe9\u4fee\u70bc\u51fa\u5173\uff0c\u6b63\u9022\u51e1\u95f4\u754c\u7684\u7684\u65cf\u53d4\u5820\u580c\u585a\u80e1\u5bb6\u5e84\u7684\u80e1\u8001\u5e84\u4e3b\u5927\u5bff\uff0c\u72d0\u4ed9\u7fe9\u7fe9\u4fbf\u8bf7\u4e86\u7a7a\u95f2\u4e0b\u5c4a\u524d\u5f80\u795d\u5bff\uff0c\u4e0d\u60f3\u6070\u9022\u5e84\u4e2d\u7684\u5e7c\u5e74\u72d0\u4ed9\u9891\u7e41\u5931\u8e2a\u4f17\u4eba\u6b63\u5728\u7126\u5934\u70c2\u989d\u4e4b\u9645\u2026\u2026", 240, font);
        } else {
            textLines = wrapText("\u540e\u8bb0--\u72d0\u4ed9\u7fe9\u7fe9\u5728\u544a\u522b\u4e86\u80e1\u8001\u5e84\u4e3b\u548c\u80e1\u4e8c\u5e84\u4e3b\u540e\u8fd4\u56de\u4e86\u4ed9\u754c\u3002\u534a\u5e74\u4e4b\u540e\uff0c\u5434\u5bb6\u679c\u7136\u56e0\u4e3a\u79c1\u5f00\u76d0\u94c1\u7b49\u91cd\u7f6a\u88ab\u5b98\u5e9c\u67e5\u6284\u83b7\u7f6a\uff0c\u4e5f\u7b97\u662f\u4e3a\u80e1\u4e8c\u5e84\u4e3b\u548c\u88ab\u4ed6\u8feb\u5bb3\u7684\u77ff\u5de5\u4eec\u8fd8\u4e86\u4e00\u4e2a\u516c\u9053\u3002\u80e1\u4e8c\u5e84\u4e3b\u5c31\u5b9a\u5c45\u5728\u80e1\u5bb6\u5e84\u8c03\u517b\u4f24\u52bf\uff0c\u518d\u4e5f\u6ca1\u6709\u8fd4\u56de\u4ed6\u7684\u6d1e\u5e9c\uff0c\u5e73\u65f6\u5c31\u5728\u5e84\u4e0a\u6559\u5bfc\u5c0f\u72d0\u4ed9\u4eec\u8bfb\u4e66\u8bc6\u5b57\u3002\u76f4\u5230\u82e5\u5e72\u5e74\u540e\uff0c\u80e1\u8001\u5e84\u4e3b\u7684\u5e7c\u5b50\u5df2\u7ecf\u5230\u4e86\u8bfb\u4e66\u7684\u5e74\u7eaa\u2026\u2026", 240, font);
        }
    }

    /**
     * One play tick. In active play the player, then the monsters, then the sprites update; the
     * other subModes only read keys, except 4, which runs the dialogue, and 5.
     */
    public final void update() {
        updateColors();
        switch (subMode) {
            case 0:
                player.update();
                for (int i = 0; i < enemies.size(); i++) {
                    ((Monster) enemies.elementAt(i)).update();
                }
                for (int j = 0; j < sprites.size(); j++) {
                    ((Sprite) sprites.elementAt(j)).update();
                }
                // Checked after the entity updates, so the pause starts from the next tick.
                if ((keyState & 131072) != 0) {
                    keyState &= -131073;
                    subMode = 1;
                    return;
                }
                return;
            case 1:
                if ((keyState & 131072) != 0) {
                    keyState &= -131073;
                    subMode = 0;
                    return;
                } else if ((keyState & 65536) != 0) {
                    keyState &= -65537;
                    subMode = 0;
                    mode = -1;
                    // Returning to the menu releases the level and reloads the four menu images
                    // that releaseResources cleared; mode passes through -1 during that work and
                    // ends at 1.
                    releaseResources();
                    loadCommonImages();
                    mode = 1;
                    return;
                } else {
                    return;
                }
            case 2:
                if ((keyState & 131072) != 0) {
                    keyState &= -131073;
                    subMode = 0;
                    mode = -1;
                    releaseResources();
                    loadCommonImages();
                    mode = 1;
                    return;
                } else if ((keyState & 65536) != 0) {
                    keyState &= -65537;
                    subMode = 0;
                    // Mode 4 makes run call enterWorld, reloading the current level.
                    mode = 4;
                    return;
                } else {
                    return;
                }
            case 3:
                if ((keyState & 131072) != 0) {
                    keyState &= -131073;
                    subMode = 0;
                    mode = -1;
                    releaseResources();
                    loadCommonImages();
                    mode = 1;
                    // Leaving the end screen resets the level to 1; the record holds it only after
                    // the next save.
                    saveLevel = 1;
                    return;
                }
                return;
            case 4:
                updateStage();
                return;
            case 5:
                updateExitKey();
                return;
            default:
                return;
        }
    }

    /**
     * Changes menu screen and starts shadeColor again from 0xA0A0A0.
     */
    public final void setMenuState(int state) {
        menuState = state;
        shadeColor = 10526880;
    }

    /**
     * Menu images: background, centre panel, label strip and side pieces; needed after every
     * releaseResources before the menu shows.
     */
    public final void loadCommonImages() {
        images[0] = loadImage("/v0.png");
        images[3] = loadImage("/v3.png");
        images[4] = loadImage("/v4.png");
        images[5] = loadImage("/v5.png");
    }

    /**
     * subMode 5 returns to active play only on the pound key.
     */
    public final void updateExitKey() {
        if ((keyState & 32768) != 0) {
            keyState &= -32769;
            subMode = 0;
        }
    }

    /**
     * Blocking splash sequence on the game thread: three images in turn, each repainted for 16
     * frames 62 ms apart (about one second), with an extra second of hold after the first two.
     * Then the menu images and the record are loaded and the menu starts; run's own loop does not
     * tick meanwhile.
     */
    public final void runSplash() {
        while (splashPhase <= 2) {
            frameCountdown = 16;
            switch (splashPhase) {
                case 0:
                    images[0] = loadImage("/mw.png");
                    break;
                case 1:
                    images[0] = loadImage("/company.png");
                    break;
                case 2:
                    images[0] = loadImage("/v0.png");
                    break;
            }
            while (frameCountdown > 0) {
                frameCountdown--;
                repaint();
                serviceRepaints();
                sleepMs(62L);
            }
            if (splashPhase < 2) {
                sleepMs(1000L);
            }
            splashPhase++;
            // Frees the splash image; the phase 2 image is loaded again by loadCommonImages right
            // after the loop.
            images[0] = null;
        }
        loadCommonImages();
        loadRecord();
        mode = 1;
        System.gc();
    }

    /**
     * Menu tick. While transitionTimer is positive only the transition advances; keys are read
     * once it reaches 0. Up or left goes to the previous entry and down or right to the next, with
     * 5 and 0 wrapping to each other; the centre key or digit 5 activates, and key -6 too in every
     * state but 4. Entry 1 is skipped when there is no save.
     */
    public final void updateMenu() {
        updateColors();
        if (transitionTimer <= 0) {
            transitionTimer = 0;
            transitionStep = 3;
            switch (menuState) {
                case 0:
                    if ((keyState & 5) != 0) {
                        keyState &= -6;
                        setMenuState(5);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 10) != 0) {
                        keyState &= -11;
                        if (hasSave) {
                            setMenuState(1);
                        } else {
                            setMenuState(2);
                        }
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        // Entry 0 starts a new game with the opening text.
                        startNewGame();
                        return;
                    } else if ((keyState & 65536) != 0) {
                        keyState &= -65537;
                        startNewGame();
                        return;
                    } else {
                        return;
                    }
                case 1:
                    if ((keyState & 5) != 0) {
                        keyState &= -6;
                        setMenuState(0);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 10) != 0) {
                        keyState &= -11;
                        setMenuState(2);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        // Entry 1 continues: mode 2 makes run call enterWorld for the saved level.
                        mode = 2;
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 65536) != 0) {
                        keyState &= -65537;
                        mode = 2;
                        transitionTimer = 23;
                        return;
                    } else {
                        return;
                    }
                case 2:
                    if ((keyState & 5) != 0) {
                        keyState &= -6;
                        if (hasSave) {
                            setMenuState(1);
                        } else {
                            setMenuState(0);
                        }
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 10) != 0) {
                        keyState &= -11;
                        setMenuState(3);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        // Entry 2 opens the help pages; scrollPos is 0 here because leaving them
                        // resets it.
                        setMenuState(10);
                        return;
                    } else if ((keyState & 65536) != 0) {
                        keyState &= -65537;
                        setMenuState(10);
                        return;
                    } else {
                        return;
                    }
                case 3:
                    if ((keyState & 5) != 0) {
                        keyState &= -6;
                        setMenuState(2);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 10) != 0) {
                        keyState &= -11;
                        setMenuState(5);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        // Entry 3 opens the credits page.
                        setMenuState(11);
                        return;
                    } else if ((keyState & 65536) != 0) {
                        keyState &= -65537;
                        setMenuState(11);
                        return;
                    } else {
                        return;
                    }
                case 4:
                    if ((keyState & 5) != 0) {
                        keyState &= -6;
                        setMenuState(3);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 10) != 0) {
                        keyState &= -11;
                        setMenuState(5);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        setMenuState(12);
                        return;
                    } else {
                        return;
                    }
                case 5:
                    if ((keyState & 5) != 0) {
                        keyState &= -6;
                        setMenuState(3);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 10) != 0) {
                        keyState &= -11;
                        setMenuState(0);
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        // Entry 5 ends the game loop; run saves before the MIDlet is destroyed.
                        stopLoop();
                        return;
                    } else if ((keyState & 65536) != 0) {
                        keyState &= -65537;
                        stopLoop();
                        return;
                    } else {
                        return;
                    }
                case 6:
                case 7:
                case 8:
                case 9:
                default:
                    return;
                case 10:
                    // Each select press shows the next 8 lines; once scrollPos passes the end, or
                    // on key -7, the menu returns to entry 2 with scrollPos reset for the next
                    // visit.
                    if (scrollPos >= helpLines.length) {
                        setMenuState(2);
                        scrollPos = 0;
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        scrollPos += 8;
                        return;
                    } else if ((keyState & 131072) != 0) {
                        keyState &= -131073;
                        setMenuState(2);
                        scrollPos = 0;
                        transitionTimer = 23;
                        return;
                    } else {
                        return;
                    }
                case 11:
                    if (scrollPos >= creditLines.length) {
                        // Same page logic for the credits, returning to entry 3.
                        setMenuState(3);
                        scrollPos = 0;
                        transitionTimer = 23;
                        return;
                    } else if ((keyState & 262656) != 0) {
                        keyState &= -262657;
                        scrollPos += 8;
                        return;
                    } else if ((keyState & 131072) != 0) {
                        keyState &= -131073;
                        setMenuState(3);
                        scrollPos = 0;
                        transitionTimer = 23;
                        return;
                    } else {
                        return;
                    }
                case 12:
                    // The slider moves on every tick of this state, whether or not a key is
                    // pressed.
                    if (sliderX < 240) {
                        sliderX += 3;
                    }
                    // Key -7 turns music off and stops it, key -6 turns it on; both go back to
                    // entry 0 of the menu.
                    if ((keyState & 131072) != 0) {
                        keyState &= -131073;
                        GameMidlet.musicOn = false;
                        GameMidlet.stopMusic();
                        setMenuState(0);
                        transitionTimer = 23;
                    }
                    if ((keyState & 65536) != 0) {
                        keyState &= -65537;
                        GameMidlet.musicOn = true;
                        setMenuState(0);
                        transitionTimer = 23;
                        return;
                    }
                    return;
            }
        } else {
            // Accelerating countdown: 23, 20, 14, 5 and then 0 after clamping.
            transitionTimer -= transitionStep;
            transitionStep += 3;
            if (transitionTimer < 0) {
                transitionTimer = 0;
            }
        }
    }

    /**
     * Dialogue box tick. When idle, the centre key, digit 5, down, right or key -7 either ends the
     * text, if its last two lines are already showing, or starts moving it up one line. While
     * moving, textY drops by scrollSpeed until the first line passes half a pitch above scrollTop;
     * then textY jumps back to its rest position with the next line first.
     */
    public final void updateScroll() {

        if (!scrolling) {
            if ((keyState & 262656) != 0) {
                keyState &= -262657;
                // With five wrapped lines the text ends on a press made while index 3 is first,
                // since indices 3 and 4 are the last two shown; a one- or two-line text ends on
                // the first press.
                if (textLineIndex + 1 >= textLines.length - 1) {
                    textDone = true;
                    return;
                }
                scrolling = true;
                return;
            } else if ((keyState & 10) != 0) {
                keyState &= -11;
                if (textLineIndex + 1 >= textLines.length - 1) {
                    textDone = true;
                    return;
                }
                scrolling = true;
                return;
            } else if ((keyState & 131072) != 0) {
                keyState &= -131073;
                if (textLineIndex + 1 >= textLines.length - 1) {
                    textDone = true;
                    return;
                }
                scrolling = true;
                return;
            } else {
                return;
            }
        }
        textY -= scrollSpeed;
        // With pitch 20 and speed starting at 1, textY goes 270, 269, 267, 264, 260, 255 and 249,
        // and at 249 (below 250) the line change happens after six ticks.
        if (textY < scrollTop - lineHeight / 2) {
            textY = scrollTop + lineHeight / 2;
            textLineIndex++;
            scrolling = false;
        }
        // Speed is capped at 10 by undoing the increment.
        scrollSpeed++;
        if (scrollSpeed > 10) {
            scrollSpeed--;
        }
    }

    /**
     * Runs the dialogue for stageIndex: while textDone is false the box scrolls; once set, the
     * entry either chains to the next one (nextStage) or ends the conversation (resetStage), some
     * endings also marking player.levelDone or one of flags 0 to 4. startStage(0), for example,
     * shows entries 0 to 6 and ends with levelDone set.
     */
    public final void updateStage() {
        switch (stageIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 6:
                if (textDone) {
                    // Endings that set player.levelDone: 6, 10, 23, 34, 40, 41, 50, 60, 64 and 68;
                    // 11 and 61 only return to play; 27, 63, 67, 69 and 70 set flags 1, 2, 3, 4
                    // and 0.
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 7:
            case 8:
            case 9:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 10:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 11:
                if (textDone) {
                    resetStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 23:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 24:
            case 25:
            case 26:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 27:
                if (textDone) {
                    resetStage();
                    achievements[1] = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 34:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 40:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 41:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 50:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 60:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 61:
                if (textDone) {
                    resetStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 62:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 63:
                if (textDone) {
                    resetStage();
                    achievements[2] = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 64:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 65:
            case 66:
                if (textDone) {
                    nextStage();
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 67:
                if (textDone) {
                    resetStage();
                    achievements[3] = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 68:
                if (textDone) {
                    resetStage();
                    player.levelDone = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 69:
                if (textDone) {
                    resetStage();
                    achievements[4] = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            case 70:
                if (textDone) {
                    resetStage();
                    achievements[0] = true;
                    return;
                } else {
                    updateScroll();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Full-screen text tick for modes -1 and 6. The text rises one pixel per tick, and each time
     * the first line reaches scrollTop textY moves a pitch down and the next line becomes first,
     * so one line passes every lineHeight ticks. It ends after the last line or when the centre
     * key, digit 5 or key -6 is pressed.
     */
    private void updateStoryText() {
        if (textDone) {
            // Frees the text; the closing text (mode 6) leads to the end screen of play (subMode
            // 3), the opening text to loading level saveLevel (mode 2).
            background = null;
            textLines = null;
            textLineIndex = 0;
            System.gc();
            if (mode == 6) {
                mode = 3;
                subMode = 3;
            } else {
                mode = 2;
            }
            return;
        }
        textY--;
        if (textY < scrollTop) {
            textY = scrollTop + lineHeight;
            textLineIndex++;
        }
        // Tested after the advance, so the text ends on the tick its last line leaves.
        if (textLineIndex >= textLines.length) {
            textDone = true;
        }
        // Both skip keys are cleared so the press does not carry into the next screen.
        if ((keyState & 262656) != 0 || (keyState & 65536) != 0) {
            keyState &= -262657;
            keyState &= -65537;
            textDone = true;
        }
    }

    /**
     * Logo tick: state 0 passes after one tick; state 1 lowers logoY by 13 per tick from -60 (-47,
     * -34, -21, -8, then 0 after clamping), five ticks; state 2 runs logoSlide from 240 down in
     * steps of 15, 16 ticks, then sets logoOffset to 6 and shakes it.
     */
    private void updateLogo() {
        switch (logoState) {
            case 0:
                logoState = 1;
                return;
            case 1:
                logoY += 13;
                if (logoY >= 0) {
                    logoY = 0;
                }
                if (logoY == 0) {
                    logoState = 2;
                    logoSlide = 240;
                    logoOffset = 0;
                    return;
                }
                return;
            case 2:
                if (logoSlide != 0) {
                    logoSlide -= 15;
                    if (logoSlide <= 0) {
                        logoOffset = 6;
                        logoSlide = 0;
                        return;
                    }
                    return;
                }
                // Each tick flips the sign and moves one step toward zero, so 6 becomes -5, 4, -3,
                // 2, -1 and 0 on successive ticks, and the tick after it reaches 0 starts the
                // menu.
                logoOffset = -logoOffset;
                if (logoOffset > 0) {
                    logoOffset--;
                    return;
                } else if (logoOffset < 0) {
                    logoOffset++;
                    return;
                } else {
                    mode = 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Game loop: one tick per pass, dispatching on mode, then a synchronous repaint. Blocking
     * ticks such as runSplash or enterWorld just make their pass longer.
     */
    public final void run() {
        long startTime = 0;
        while (running) {
            startTime = System.currentTimeMillis();
            switch (mode) {
                case 0:
                    runSplash();
                    break;
                case 1:
                    updateMenu();
                    break;
                case 2:
                    enterWorld();
                    break;
                case 3:
                    update();
                    break;
                case 4:
                    enterWorld();
                    break;
                case 5:
                    // saveRecord runs before enterWorld, so the level just raised by the closing
                    // wipe is stored before it is loaded.
                    saveRecord();
                    enterWorld();
                    break;
                case 6:
                    updateStoryText();
                    break;
                case -1:
                    updateStoryText();
                    break;
                case -2:
                    updateLogo();
                    break;
                case -21:
                case -20:
                    // The wipe is complete at fadeColumn 15. A closing wipe (-20) moves to the
                    // next level, saving and loading it (mode 5) or, past level 11, starting the
                    // closing text; an opening wipe (-21) returns to play.
                    if (fadeColumn * 16 >= 240) {
                        if (mode == -20) {
                            saveLevel++;
                            if (saveLevel > 11) {
                                startEpilogue();
                                break;
                            } else {
                                mode = 5;
                                break;
                            }
                        } else {
                            mode = 3;
                            break;
                        }
                    } else {
                        fadeColumn++;
                        break;
                    }
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            // Pads the pass to 100 ms from its start, about ten ticks a second; a longer pass is
            // followed at once by the next one.
            while (System.currentTimeMillis() - startTime < 100L) {
                Thread.yield();
            }
        }
        // Reached only after stopLoop; progress is saved before the MIDlet is destroyed.
        saveRecord();
        midlet.notifyDestroyed();
    }

    public final void clearAchievements() {
        for (int i = 0; i < achievements.length; i++) {
            achievements[i] = false;
        }
    }

    /**
     * At level 6 flags 1 to 4 are cleared; other levels keep all flags. saveRecord calls it first,
     * and enterWorld calls it except in mode 5, where saveRecord has just done so.
     */
    public final void restoreAchievements() {

        switch (saveLevel) {
            case 6:
                achievements[1] = false;
                achievements[2] = false;
                achievements[3] = false;
                achievements[4] = false;
                return;
            default:
                return;
        }
    }

    /**
     * Opens or creates store "lz5". An empty store gets a default record (level 1, all flags
     * clear) and hasSave becomes false; otherwise record 1 gives the level from byte 0 and the
     * flags from bytes 1 to 20. Record IDs in a record store start at 1, so the first record added
     * is the one read here.
     */
    public final void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("lz5", true);
            int num = rs.getNumRecords();
            if (num <= 0) {
                byte[] empty = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                rs.addRecord(empty, 0, empty.length);
                hasSave = false;
            } else {
                byte[] saveData = rs.getRecord(1);
                saveLevel = saveData[0];
                for (int i = 0; i < achievements.length; i++) {
                    // Flags are only set here, never cleared, so flags already true in memory stay
                    // true.
                    if (saveData[i + 1] > 0) {
                        achievements[i] = true;
                    }
                }
                // A stored level of 0 or below is read as level 1.
                if (saveLevel <= 0) {
                    saveLevel = 1;
                }
                hasSave = true;
            }
            rs.closeRecordStore();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the 21-byte record: the level, then one byte per flag, 1 or 0. Record 1 must already
     * exist, as loadRecord creates it; setRecord on a missing record throws a
     * RecordStoreException, which is printed, and hasSave is left unchanged.
     */
    public final void saveRecord() {
        restoreAchievements();
        try {
            RecordStore rs = RecordStore.openRecordStore("lz5", true);
            // The level fits in a byte; run raises it to 12 at most before the closing text
            // starts.
            byte level = (byte) saveLevel;
            byte[] achieveBytes = new byte[achievements.length];
            for (int i = 0; i < achievements.length; i++) {
                if (achievements[i]) {
                    achieveBytes[i] = 1;
                } else {
                    achieveBytes[i] = 0;
                }
            }
            byte[] data = {level,
                achieveBytes[0], achieveBytes[1], achieveBytes[2],
                achieveBytes[3], achieveBytes[4], achieveBytes[5],
                achieveBytes[6], achieveBytes[7], achieveBytes[8],
                achieveBytes[9], achieveBytes[10], achieveBytes[11],
                achieveBytes[12], achieveBytes[13], achieveBytes[14],
                achieveBytes[15], achieveBytes[16], achieveBytes[17],
                achieveBytes[18], achieveBytes[19]
            };
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            hasSave = true;
            System.gc();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees everything a level or the menu holds: entity lists, the resource cache and its tables,
     * the player, the map, every image slot and the text background. The talisman count is copied
     * out before the player is released. Anything painted afterwards must load its images again.
     */
    public final void releaseResources() {
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                Sprite s = (Sprite) sprites.elementAt(i);
                if (s != null) {
                    s.release();
                }
            }
            sprites.removeAllElements();
            sprites = null;
        }
        if (enemies != null) {
            for (int j = 0; j < enemies.size(); j++) {
                Monster m = (Monster) enemies.elementAt(j);
                if (m != null) {
                    m.release();
                }
            }
            enemies.removeAllElements();
            enemies = null;
        }
        if (resourceCache != null) {
            resourceCache.clear();
            resourceCache = null;
            actions = null;
            frames = null;
            modules = null;
            attacks = null;
            collides = null;
        }
        System.gc();
        if (null != player) {
            talismanCount = player.counters[1];
            player.release();
        }
        player = null;
        if (null != tileMap) {
            tileMap.release();
        }
        tileMap = null;
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        if (background != null) {
            background = null;
        }
        System.gc();
    }

    /**
     * Sleeps the calling thread; an interrupt only cuts the sleep short and is printed.
     */
    public final void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the view right by offset while the camera can follow and moves the player on screen by
     * what is left. With cameraX 100, maxCameraX 110 and offset 16 the camera moves 10 and the
     * player 6; at the limit the player takes the whole offset.
     */
    public final void scrollRight(int offset) {

        if (cameraX < maxCameraX) {
            int target = cameraX + offset;
            if (target >= maxCameraX) {
                offset = maxCameraX - cameraX;
                player.shiftRight(target - maxCameraX);
            }
            cameraX += offset;
            tileMap.scrollRight(offset);
            return;
        }
        player.shiftRight(offset);
    }

    /**
     * Mirror of scrollRight toward minCameraX: the camera takes what it can and the player moves
     * left by the rest.
     */
    public final void scrollLeft(int offset) {

        if (cameraX > minCameraX) {
            int target = cameraX - offset;
            if (target <= minCameraX) {
                offset = cameraX - minCameraX;
                player.shiftLeft(minCameraX - target);
            }
            cameraX -= offset;
            tileMap.scrollLeft(offset);
            return;
        }
        player.shiftLeft(offset);
    }

    /**
     * Same split vertically: the camera moves up toward minCameraY, then the player moves up by
     * the rest.
     */
    public final void scrollUp(int offset) {
        if (cameraY > minCameraY) {
            int target = cameraY - offset;
            if (target <= minCameraY) {
                offset = cameraY - minCameraY;
                player.shiftUp(minCameraY - target);
            }
            cameraY -= offset;
            tileMap.scrollUp(offset);
            return;
        }
        player.shiftUp(offset);
    }

    /**
     * Same split downward toward maxCameraY.
     */
    public final void scrollDown(int offset) {
        if (cameraY < maxCameraY) {
            int target = cameraY + offset;
            if (target >= maxCameraY) {
                offset = maxCameraY - cameraY;
                player.shiftDown(target - maxCameraY);
            }
            cameraY += offset;
            tileMap.scrollDown(offset);
            return;
        }
        player.shiftDown(offset);
    }

    /**
     * Moves only the view: cameraX rises by up to offset, clamped at maxCameraX, the map scrolls
     * by the same amount and the player shifts left on screen by it, so it keeps its world
     * position. Nothing happens at the limit.
     */
    public final void panRight(int offset) {
        if (cameraX < maxCameraX) {
            int target = cameraX + offset;
            if (target > maxCameraX) {
                offset = maxCameraX - cameraX;
            }
            cameraX += offset;
            tileMap.scrollRight(offset);
            player.shiftLeft(offset);
        }
    }

    /**
     * Mirror of panRight: cameraX falls toward minCameraX and the player shifts right on screen.
     */
    public final void panLeft(int offset) {
        if (cameraX > minCameraX) {
            int target = cameraX - offset;
            if (target < minCameraX) {
                offset = cameraX - minCameraX;
            }
            cameraX -= offset;
            tileMap.scrollLeft(offset);
            player.shiftRight(offset);
        }
    }

    /**
     * cameraY rises toward maxCameraY, the map scrolls down and the player shifts up on screen by
     * the same amount.
     */
    public final void panUp(int offset) {
        if (cameraY < maxCameraY) {
            int target = cameraY + offset;
            if (target > maxCameraY) {
                offset = maxCameraY - cameraY;
            }
            cameraY += offset;
            tileMap.scrollDown(offset);
            player.shiftUp(offset);
        }
    }

    /**
     * cameraY falls toward minCameraY, the map scrolls up and the player shifts down on screen by
     * the same amount.
     */
    public final void panDown(int offset) {
        if (cameraY > minCameraY) {
            int target = cameraY - offset;
            if (target < minCameraY) {
                offset = cameraY - minCameraY;
            }
            cameraY -= offset;
            tileMap.scrollUp(offset);
            player.shiftDown(offset);
        }
    }

    /**
     * Places the camera so the centre of the spawn tile (col * 16 + 8) lands at the player's
     * screen position, then clamps it to the map. tileMap must already hold the map, since mapCols
     * and mapRows set the limits: 16 at the start and (cols - 1) * 16 - 240 at the end, so the
     * view's right edge never passes the start of the last column.
     */
    private void loadLevel(int mapId, int spawnRow, int spawnCol) {
        // A new cache per level; the previous one, if any, is replaced.
        resourceCache = new Hashtable<>(30);
        if (player == null) {
            // The first level creates the player; later levels keep it and switch it to the new
            // map id.
            player = new Player(this, mapId);
        } else {
            player.setKind(mapId);
        }
        cameraX = spawnCol * TILE_SIZE + 8 - player.posX;
        cameraY = spawnRow * TILE_SIZE + 8 - player.posY;
        maxCameraX = (tileMap.mapCols - 1) * TILE_SIZE - 240;
        minCameraX = 16;
        maxCameraY = (tileMap.mapRows - 1) * TILE_SIZE - 320;
        minCameraY = 16;
        // After clamping, the player's screen position is recomputed so it still stands on the
        // spawn tile. With spawnCol 2 and posX 120, cameraX would be 32 + 8 - 120 = -80; it
        // becomes 16 and posX becomes 40 - 16 = 24.
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
            player.posX = spawnCol * TILE_SIZE + 8 - cameraX;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
            player.posX = spawnCol * TILE_SIZE + 8 - cameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
            player.posY = spawnRow * TILE_SIZE + 8 - cameraY;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
            player.posY = spawnRow * TILE_SIZE + 8 - cameraY;
        }
        tileMap.redrawAround(cameraX, cameraY);
    }

    /**
     * Loads a map's camera and player, then builds its monster and sprite lists from the fixed
     * tables below; map ids without a case get empty lists. A repaint is requested and the thread
     * sleeps 50 ms before and after, giving the painting thread a chance to draw.
     */
    public final void enterLevel(int mapId, int spawnRow, int spawnCol) {
        loadLevel(mapId, spawnRow, spawnCol);
        repaint();
        sleepMs(50L);
        // New lists replace any previous ones; list order is the order of update and drawing.
        enemies = new Vector<>();
        sprites = new Vector<>();
        switch (mapId) {
            case 1:
                // Map 1 has a single sprite and no monsters.
                sprites.addElement(new Sprite(this, player, 17, 21, 10, 0, 0));
                break;
            case 2:
                // Map 2: ten monsters and ten sprites.
                enemies.addElement(new Monster(this, player, 14, 48, 1, -11));
                enemies.addElement(new Monster(this, player, 14, 4, 1, 1));
                enemies.addElement(new Monster(this, player, 6, 66, 1, 1));
                enemies.addElement(new Monster(this, player, 26, 77, 1, 1));
                enemies.addElement(new Monster(this, player, 24, 19, 4, 0));
                enemies.addElement(new Monster(this, player, 14, 9, 3, 0));
                enemies.addElement(new Monster(this, player, 8, 31, 3, 0));
                enemies.addElement(new Monster(this, player, 24, 42, 4, 0));
                enemies.addElement(new Monster(this, player, 19, 68, 4, 0));
                enemies.addElement(new Monster(this, player, 19, 73, 3, 0));
                sprites.addElement(new Sprite(this, player, 19, 77, 10, 0, 0));
                sprites.addElement(new Sprite(this, player, 16, 16, 9, 0, 1));
                sprites.addElement(new Sprite(this, player, 15, 22, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 21, 36, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 24, 62, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 23, 75, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 23, 78, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 23, 49, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 19, 35, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 10, 6, 6, 0, 0));
                break;
            case 3:
                // Map 3: ten monsters and six sprites.
                enemies.addElement(new Monster(this, player, 16, 11, 1, -11));
                enemies.addElement(new Monster(this, player, 12, 48, 1, 1));
                enemies.addElement(new Monster(this, player, 6, 66, 1, 1));
                enemies.addElement(new Monster(this, player, 22, 14, 4, 0));
                enemies.addElement(new Monster(this, player, 6, 14, 8, 0));
                enemies.addElement(new Monster(this, player, 6, 19, 3, 0));
                enemies.addElement(new Monster(this, player, 6, 40, 8, 0));
                enemies.addElement(new Monster(this, player, 22, 47, 4, 0));
                enemies.addElement(new Monster(this, player, 22, 57, 3, 0));
                enemies.addElement(new Monster(this, player, 6, 61, 8, 0));
                sprites.addElement(new Sprite(this, player, 6, 26, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 6, 52, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 12, 53, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 14, 35, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 10, 46, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 10, 49, 6, 0, 0));
                break;
            case 4:
                // Map 4: eleven monsters and five sprites.
                enemies.addElement(new Monster(this, player, 17, 8, 1, -11));
                enemies.addElement(new Monster(this, player, 8, 38, 1, -11));
                enemies.addElement(new Monster(this, player, 5, 50, 1, -11));
                enemies.addElement(new Monster(this, player, 8, 2, 1, 1));
                enemies.addElement(new Monster(this, player, 5, 70, 1, 1));
                enemies.addElement(new Monster(this, player, 27, 13, 9, 0));
                enemies.addElement(new Monster(this, player, 5, 19, 2, 0));
                enemies.addElement(new Monster(this, player, 8, 31, 9, 0));
                enemies.addElement(new Monster(this, player, 23, 38, 2, 0));
                enemies.addElement(new Monster(this, player, 17, 48, 9, 0));
                enemies.addElement(new Monster(this, player, 16, 69, 2, 0));
                sprites.addElement(new Sprite(this, player, 15, 24, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 26, 36, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 25, 48, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 25, 66, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 28, 75, 11, 0, 0));
                break;
            case 5:
                // Map 5: twelve monsters and three sprites.
                enemies.addElement(new Monster(this, player, 20, 54, 12, 0));
                enemies.addElement(new Monster(this, player, 28, 18, 1, -11));
                enemies.addElement(new Monster(this, player, 17, 70, 1, -11));
                enemies.addElement(new Monster(this, player, 14, 19, 1, 1));
                enemies.addElement(new Monster(this, player, 5, 2, 1, 1));
                enemies.addElement(new Monster(this, player, 5, 75, 1, 1));
                enemies.addElement(new Monster(this, player, 27, 39, 1, 1));
                enemies.addElement(new Monster(this, player, 17, 4, 9, 0));
                enemies.addElement(new Monster(this, player, 4, 33, 2, 0));
                enemies.addElement(new Monster(this, player, 11, 53, 2, 0));
                enemies.addElement(new Monster(this, player, 27, 62, 2, 0));
                enemies.addElement(new Monster(this, player, 27, 70, 9, 0));
                sprites.addElement(new Sprite(this, player, 9, 1, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 18, 19, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 3, 26, 6, 0, 0));
                break;
            case 7:
                // Map 7: seven monsters and fourteen sprites.
                enemies.addElement(new Monster(this, player, 15, 64, 1, 1));
                enemies.addElement(new Monster(this, player, 21, 39, 1, 1));
                enemies.addElement(new Monster(this, player, 4, 2, 1, 1));
                enemies.addElement(new Monster(this, player, 1, 13, 4, 0));
                enemies.addElement(new Monster(this, player, 14, 19, 8, 0));
                enemies.addElement(new Monster(this, player, 21, 35, 8, 0));
                enemies.addElement(new Monster(this, player, 14, 57, 4, 0));
                sprites.addElement(new Sprite(this, player, 13, 1, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 11, 24, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 24, 33, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 12, 39, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 4, 41, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 22, 63, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 4, 61, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 4, 28, 14, 0, 0));
                sprites.addElement(new Sprite(this, player, 12, 30, 14, 0, 0));
                sprites.addElement(new Sprite(this, player, 25, 43, 14, 0, 0));
                sprites.addElement(new Sprite(this, player, 3, 51, 14, 0, 0));
                sprites.addElement(new Sprite(this, player, 1, 67, 14, 0, 0));
                sprites.addElement(new Sprite(this, player, 26, 33, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 24, 51, 9, 0, 0));
                break;
            case 9:
                // Map 9: ten monsters and fourteen sprites.
                enemies.addElement(new Monster(this, player, 75, 5, 1, 1));
                enemies.addElement(new Monster(this, player, 53, 21, 1, 1));
                enemies.addElement(new Monster(this, player, 21, 22, 1, 1));
                enemies.addElement(new Monster(this, player, 14, 1, 1, 1));
                enemies.addElement(new Monster(this, player, 88, 18, 10, 0));
                enemies.addElement(new Monster(this, player, 88, 5, 10, 0));
                enemies.addElement(new Monster(this, player, 76, 19, 10, 0));
                enemies.addElement(new Monster(this, player, 59, 5, 10, 0));
                enemies.addElement(new Monster(this, player, 40, 12, 10, 0));
                enemies.addElement(new Monster(this, player, 30, 15, 10, 0));
                sprites.addElement(new Sprite(this, player, 10, 4, 13, 0, 0));
                sprites.addElement(new Sprite(this, player, 84, 5, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 74, 11, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 60, 11, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 66, 11, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 53, 10, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 44, 2, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 25, 8, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 16, 9, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 15, 18, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 34, 4, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 19, 3, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 65, 2, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 72, 21, 6, 0, 0));
                break;
            case 10:
                // Map 10: ten monsters and seven sprites.
                enemies.addElement(new Monster(this, player, 10, 6, 13, 0));
                enemies.addElement(new Monster(this, player, 20, 25, 10, 0));
                enemies.addElement(new Monster(this, player, 20, 32, 10, 0));
                enemies.addElement(new Monster(this, player, 20, 38, 10, 0));
                enemies.addElement(new Monster(this, player, 24, 66, 10, 0));
                enemies.addElement(new Monster(this, player, 24, 71, 10, 0));
                enemies.addElement(new Monster(this, player, 9, 64, 10, 0));
                enemies.addElement(new Monster(this, player, 9, 52, 10, 0));
                enemies.addElement(new Monster(this, player, 5, 33, 10, 0));
                enemies.addElement(new Monster(this, player, 5, 27, 10, 0));
                sprites.addElement(new Sprite(this, player, 18, 78, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 22, 4, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 5, 15, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 1, 20, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 4, 40, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 21, 74, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 17, 47, 6, 0, 0));
                break;
            case 11:
                // Map 11: ten monsters and nine sprites.
                enemies.addElement(new Monster(this, player, 4, 2, 0, 0));
                enemies.addElement(new Monster(this, player, 6, 66, 0, 0));
                enemies.addElement(new Monster(this, player, 23, 62, 0, 0));
                enemies.addElement(new Monster(this, player, 16, 10, 1, 1));
                enemies.addElement(new Monster(this, player, 26, 22, 1, 1));
                enemies.addElement(new Monster(this, player, 26, 40, 1, 1));
                enemies.addElement(new Monster(this, player, 21, 19, 5, 0));
                enemies.addElement(new Monster(this, player, 21, 35, 5, 0));
                enemies.addElement(new Monster(this, player, 11, 21, 5, 0));
                enemies.addElement(new Monster(this, player, 15, 60, 5, 0));
                sprites.addElement(new Sprite(this, player, 26, 35, 9, 0, 1));
                sprites.addElement(new Sprite(this, player, 26, 46, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 15, 52, 9, 0, 0));
                sprites.addElement(new Sprite(this, player, 9, 58, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 20, 53, 9, 1, 0));
                sprites.addElement(new Sprite(this, player, 9, 57, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 15, 46, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 3, 47, 6, 0, 0));
                sprites.addElement(new Sprite(this, player, 24, 35, 6, 0, 0));
                break;
        }
        System.gc();
        repaint();
        sleepMs(50L);
    }

    /**
     * Prints to standard output only.
     */
    public static final void logError(String msg) {
        System.out.println(msg);
    }

    /**
     * Returns the frame table for key, reading the whole resource on first use. The bare key entry
     * is the loaded marker, and the value comes back through the shared frames field.
     */
    public final int[][][] getFrames(String key) {
        if (resourceCache.get(key) != null) {
            frames = (int[][][]) resourceCache.get(new StringBuffer().append(key).append("frame").toString());
        } else {
            loadResource(key);
        }
        return frames;
    }

    /**
     * Same lookup as getFrames, for the action table.
     */
    public final int[][] getActions(String key) {
        if (resourceCache.get(key) != null) {
            actions = (int[][]) resourceCache.get(new StringBuffer().append(key).append("action").toString());
        } else {
            loadResource(key);
        }
        return actions;
    }

    /**
     * Same lookup as getFrames, for the module table.
     */
    public final int[][] getModules(String key) {
        if (resourceCache.get(key) != null) {
            modules = (int[][]) resourceCache.get(new StringBuffer().append(key).append("module").toString());
        } else {
            loadResource(key);
        }
        return modules;
    }

    /**
     * Same lookup as getFrames, for the collision table.
     */
    public final int[][] getCollides(String key) {
        if (resourceCache.get(key) != null) {
            collides = (int[][]) resourceCache.get(new StringBuffer().append(key).append("collide").toString());
        } else {
            loadResource(key);
        }
        return collides;
    }

    /**
     * Same lookup as getFrames, for the attack table.
     */
    public final int[][] getAttacks(String key) {
        if (resourceCache.get(key) != null) {
            attacks = (int[][]) resourceCache.get(new StringBuffer().append(key).append("attack").toString());
        } else {
            loadResource(key);
        }
        return attacks;
    }

    /**
     * Returns the image cached under key, loading the whole resource on first use.
     */
    public final Image getImage(String key) {
        if (resourceCache.get(key) != null) {
            currentImage = (Image) resourceCache.get(key);
        } else {
            loadResource(key);
        }
        return currentImage;
    }

    // Animation data: frames, actions, modules, collision boxes and attack boxes, each as short-prefixed tables
    public final void loadResource(String key) {
        // A cache hit refreshes all six shared fields at once.
        if (resourceCache.get(key) != null) {
            actions = (int[][]) resourceCache.get(new StringBuffer().append(key).append("action").toString());
            frames = (int[][][]) resourceCache.get(new StringBuffer().append(key).append("frame").toString());
            modules = (int[][]) resourceCache.get(new StringBuffer().append(key).append("module").toString());
            collides = (int[][]) resourceCache.get(new StringBuffer().append(key).append("collide").toString());
            attacks = (int[][]) resourceCache.get(new StringBuffer().append(key).append("attack").toString());
            currentImage = (Image) resourceCache.get(key);
            return;
        }
        // The image is cached before the tables, so the name counts as loaded from here on; if
        // reading the tables fails, later lookups get the tables already stored and null for the
        // others.
        currentImage = loadImage(new StringBuffer().append("/").append(key).append(".png").toString());
        resourceCache.put(key, currentImage);
        InputStream is = getClass().getResourceAsStream(key);
        DataInputStream dis = new DataInputStream(is);
        try {
            // Frame section: a count, then for each frame a part count followed by three shorts
            // per part. DataInputStream reads shorts big-endian, so bytes 00 01 00 02 start one
            // frame of two parts, and six shorts follow.
            short frameCount = dis.readShort();
            frames = new int[frameCount][][];
            for (int i = 0; i < frameCount; i++) {
                short partCount = dis.readShort();
                frames[i] = new int[partCount][];
                for (int j = 0; j < partCount; j++) {
                    frames[i][j] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        frames[i][j][k] = dis.readShort();
                    }
                }
            }
            resourceCache.put(new StringBuffer().append(key).append("frame").toString(), frames);
            // The action, module, collide and attack sections share one layout: a count, then for
            // each entry its length and that many shorts.
            short actionCount = dis.readShort();

            actions = new int[actionCount][];
            for (int i = 0; i < actionCount; i++) {
                short len = dis.readShort();

                actions[i] = new int[len];
                for (int j = 0; j < len; j++) {
                    actions[i][j] = dis.readShort();
                }
            }
            resourceCache.put(new StringBuffer().append(key).append("action").toString(), actions);
            short moduleCount = dis.readShort();

            modules = new int[moduleCount][];
            for (int i = 0; i < moduleCount; i++) {
                short len = dis.readShort();

                modules[i] = new int[len];
                for (int j = 0; j < len; j++) {
                    modules[i][j] = dis.readShort();
                }
            }
            resourceCache.put(new StringBuffer().append(key).append("module").toString(), modules);
            short collideCount = dis.readShort();

            collides = new int[collideCount][];
            for (int i = 0; i < collideCount; i++) {
                short len = dis.readShort();

                collides[i] = new int[len];
                for (int j = 0; j < len; j++) {
                    collides[i][j] = dis.readShort();
                }
            }
            resourceCache.put(new StringBuffer().append(key).append("collide").toString(), collides);
            short attackCount = dis.readShort();

            attacks = new int[attackCount][];
            for (int i = 0; i < attackCount; i++) {
                short len = dis.readShort();

                attacks[i] = new int[len];
                for (int j = 0; j < len; j++) {
                    attacks[i][j] = dis.readShort();
                }
            }
            resourceCache.put(new StringBuffer().append(key).append("attack").toString(), attacks);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Starts the closing wipe from column -7; run finishes the level when the wipe is complete.
     */
    public final void startLevelEnd() {
        fadeColumn = -7;
        mode = -20;
    }

    /**
     * Paints the play screen, then the wipe on top. Mode -20 covers the screen from the left: in
     * each 16-pixel row, eight cells from fadeColumn get black squares shrinking from 16 to 2
     * pixels, and everything left of fadeColumn is solid. Mode -21 does the reverse: black grows
     * toward the right, with solid black from column fadeColumn + 7 onward.
     */
    public final void paintFade(Graphics g, int mode) {
        paintSubMode(g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);

        switch (mode) {
            case -20: {
                // 21 rows of 16 pixels cover 336, enough for the 320-pixel height.
                for (int row = 0; row < 21; row++) {
                    int inset = 16;
                    for (int col = 0; col < 8; col++) {
                        g.setColor(0);
                        g.fillRect((col + fadeColumn) * 16, row * 16, inset, inset);
                        inset -= 2;
                        if (inset <= 0) {
                            inset = 0;
                        }
                    }
                    g.setColor(0);
                    g.fillRect(0, row * 16, fadeColumn * 16, 16);
                }
                break;
            }
            case -21: {
                for (int row = 0; row < 21; row++) {
                    int w = 16;
                    for (int col = 0; col < 8; col++) {
                        g.setColor(0);
                        // Within a cell the strips beyond w to the right and below are filled, so
                        // the cell is clear at w 16 and nearly black at w 2.
                        g.fillRect((col + fadeColumn) * 16 + w, row * 16, 16 - w, 16);
                        g.fillRect((col + fadeColumn) * 16, (row * 16) + w, 16, 16 - w);
                        g.fillRect((7 + fadeColumn) * 16, row * 16, 240 - (7 + fadeColumn) * 16, 16);
                        w -= 2;
                        if (w <= 0) {
                            w = 0;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends a conversation and returns to active play; stageIndex -1 matches no case in
     * updateStage.
     */
    public final void resetStage() {
        stageIndex = -1;
        subMode = 0;
        textDone = false;
        scrolling = false;
        scrollSpeed = 1;
    }

    /**
     * Starts a conversation at entry index, loading its portrait and text.
     */
    public final void startStage(int index) {
        stageIndex = index;
        updateStageIcon();
    }

    /**
     * Moves to the following entry of the same conversation.
     */
    public final void nextStage() {
        stageIndex++;
        updateStageIcon();
    }

    /**
     * Starts the opening text and resets level, talismans and flags in memory; nothing is written
     * until the next save. The skip image goes into images[0], where paintStoryText draws it.
     */
    public final void startNewGame() {
        loadTextScreen(true);
        mode = -1;
        saveLevel = 1;
        talismanCount = 0;
        transitionTimer = 23;
        images[0] = null;
        images[0] = loadImage("/skip.png");
        clearAchievements();
    }

    /**
     * Starts the closing text, which leads to the end screen.
     */
    public final void startEpilogue() {
        loadTextScreen(false);
        mode = 6;
        transitionTimer = 23;
    }

    /**
     * Loads level saveLevel: frees the previous level, builds a map and loads it, then enters
     * active play. The mode stays 2, 4 or 5 until loadMap returns, so paint shows the spinner
     * meanwhile. Level 3 opens with dialogue entry 11, and level 11 resets player.altarsWoken
     * after loading.
     */
    public final void enterWorld() {
        releaseResources();
        if (mode != 5) {
            restoreAchievements();
        }
        if (tileMap == null) {
            tileMap = new ScrollMap(this, 240, 320, TILE_SIZE);
        }
        tileMap.loadMap(saveLevel);
        mode = 3;
        GameMidlet.stopMusic();
        switch (saveLevel) {
            case 3:
                startStage(11);
                return;
            case 11:
                player.altarsWoken = 0;
                return;
            default:
                return;
        }
    }
}
