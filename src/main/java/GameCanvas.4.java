import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private boolean ready;
    private static Image[] images;
    private static String highScoreMsg = "\u6ca1\u6709\u8bb0\u5f55";
    private static String[] equipSlotNames = {"\u9888\u94fe", "\u6b66\u5668", "\u80f8\u7532", "\u624b\u6307", "\u88c5\u5907"};
    public static String[] menuItemList;
    public static String[] skillTypes;
    static final int[][] runeColorMap;
    static byte gameState;
    static byte gamePhase;
    static final Font fntSmall;
    static final Font fntLarge;
    static final int fontHeight;
    static ResourcePack mainPak;
    static ResourcePack extraPak;
    public static int canvasWidth;
    static Random random;
    static Image bgImage;
    static Actor player;
    private static int actorCnt;
    private static Actor[] sprites;
    private int tileSize;
    private int actorSerial;
    private int executedCount;
    private int totalCommandCount;
    private static int optionState;
    private static String[] scriptLines;
    private static int commandCount;
    private static int currentCommand;
    private static Command[] commands;
    private static int nextVarSlot;
    private static int scriptVarCount;
    int[] counters = new int[8];
    private String[] captionLines;
    private boolean autoMode;
    private boolean actorMoving;
    private int moveDirection;
    private int moveStep;
    private int moveSteps;
    private int movingActorId;
    public int selectedIndex = -1;
    private int delayTicks = 0;
    private String sceneFile = "";
    private int waitElapsed;
    private int waitDuration;
    private boolean waiting;
    private static boolean cutsceneActive;
    private boolean atOpening;
    private boolean replacePending;
    static boolean enabled;
    private String currentPakName;

    private void executeCommand(String line) {
        // Label lines ("name:") are only jump targets
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        // Some story lines are swapped for an alternate wording; each line is replaced at most once
        replacePending = true;
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u56fd\u738b\u965b\u4e0b\uff0c\u4eca\u5929\u771f\u662f\u5343\u8f7d\u96be\u9022\u7684\u597d\u65e5\u5b50\uff0c\u80fd\u591f\u9080\u8bf7\u5230\u60a8\u5927\u9a7e\u5149\u4e34\u6211\u9f99\u65cf\u5927\u5802\uff0c\u4e3a\u4e86\u6211\u9f99\u65cf\u4e0e\u4eba\u7c7b\u7684\u6c38\u4e45\u548c\u5e73\uff0c\u4eca\u65e5\u52bf\u5fc5\u4e0e\u965b\u4e0b\u4e00\u9189\u65b9\u4f11\u3002,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u8428\u9c81\u5c06\u519b\uff0c\u662f\u5426\u542c\u8bf4\u62c9\u5179\u5c71\u5cf0\u55b7\u53d1\u51fa\u5927\u91cf\u80fd\u91cf\u4ece\u800c\u4f7f\u9b54\u754c\u6446\u8131\u7ed3\u754c\u7684\u675f\u7f1a\u7978\u4e71\u4eba\u95f4\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\u8c26\u900a\u4e86\uff0c\u591a\u5e74\u6765\u4ef0\u4ed7\u965b\u4e0b\u7684\u4ec1\u4eba\u653f\u7b56\uff0c\u5408\u7406\u7684\u73af\u5883\u6cbb\u7406\uff0c\u4eba\u7c7b\u5f97\u4ee5\u5b89\u5b81\u7684\u751f\u6d3b\uff0c\u4eba\u7c7b\u5df2\u548c\u9f99\u4eba\u7ed3\u4e0b\u4e86\u6df1\u539a\u7684\u53cb\u8c0a\u3002\u965b\u4e0b\u6240\u8a00\u6781\u662f\uff0c\u4eca\u65e5\u4e0e\u541b\u5171\u7545\u996e\uff0c\u4e0d\u9189\u4e0d\u5f52\u3002,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u662f\u7684\uff0c\u6211\u5df2\u7ecf\u542c\u8bf4\u6b64\u4e8b\uff0c\u81ea\u767e\u5e74\u4ee5\u524d\u5c06\u9b54\u65cf\u5c01\u4e8e\u7ed3\u754c\u4e4b\u5916\uff0c\u800c\u6b64\u6b21\u5927\u91cf\u7684\u80fd\u91cf\u55b7\u53d1\u4f7f\u7ed3\u754c\u5931\u6548\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u5475\u5475\u5475...,0") == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u55ef\uff0c\u8bf4\u8bf4\u4f60\u7684\u610f\u89c1,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u5475\u5475\u5475...,1") == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u5df2\u7ecf\u6d3e\u51fa\u4e00\u652f\u7cbe\u9510\u90e8\u961f\u524d\u53bb\u8fce\u654c\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\uff0c\u4e3a\u4e86\u8868\u793a\u4eba\u7c7b\u5bf9\u60a8\u7684\u6df1\u6df1\u8c22\u610f\uff0c\u6211\u656c\u60a8\u4e00\u676f\uff0c\u6211\u7ed9\u60a8\u6ee1\u4e0a\u3002,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u965b\u4e0b\uff0c\u6b64\u6b21\u4e8b\u60c5\u6ca1\u6709\u60f3\u8c61\u4e2d\u7684\u7b80\u5355\uff0c\u524d\u53bb\u7684\u90e8\u961f\u4e00\u76f4\u6ca1\u6709\u6536\u5230\u56de\u62a5\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u5475\u5475\uff01\u597d\uff0c\u8fd9\u676f\u9152\u6211\u4e00\u53e3\u5e72\u5c3d\u3002,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,...,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5df4\u59c6,\u54fc\u54fc\uff01\u4e00\u5207\u5728\u8ba1\u5212\u4e4b\u4e2d\u3002,1")
                == 0) {
            line = "9\u6492\u65e6,\u4eba\u7c7b\u7684\u547d\u8fd0\u5df2\u7ecf\u638c\u63e1\u5728\u6211\u624b\u4e2d\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u545c\u54e6\uff01\uff01\uff01\uff01,0") == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u54fc\uff0c\u6211\u4e0d\u4f1a\u8f7b\u6613\u8ba9\u4f60\u5f97\u901e\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\uff1f,1") == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u55ef\uff0c\u51fa\u6218\u7684\u65f6\u5019\u5230\u4e86\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5df4\u59c6,\u965b\u4e0b\uff01\u60a8\u600e\u4e48\u4e86\uff01\uff1f,1") == 0) {
            line = "9\u6492\u65e6,\u5c0f\u5c0f\u4eba\u7c7b\u600e\u80fd\u62b5\u5fa1\u6211\u9b54\u754c\uff1f,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u54e6\uff01\uff01\uff01\uff01\u9152\u91cc\u6709\u6bd2\u2026\u2026,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u5c3d\u5168\u529b\u6d88\u706d\u654c\u4eba\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5df4\u59c6,\u5927\u80c6\u4eba\u7c7b\uff01\u7adf\u6562\u523a\u6740\u6211\u9f99\u65cf\u9996\u9886\uff01\u4f60\u4eec\u5c31\u522b\u60f3\u6d3b\u7740\u79bb\u5f00\u8fd9\u91cc\uff01,1")
                == 0) {
            line = "9\u6492\u65e6,\u54fc\uff01\u6211\u4f1a\u7b49\u7740\u4f60\u4eec,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u5f20\u5f00\u53cc\u7fc5\u9886\u7740\u56fd\u738b\u7834\u7a97\u800c\u51fa\u3002,true")
                == 0) {
            line = "C\u56fd\u5bb6\u8fdb\u5165\u6218\u6597\u72b6\u6001\u3002,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u90aa\u9f99\u65cf\u9996\u9886\u5df4\u59c6\u53ca\u9f99\u6218\u58eb\u82e5\u5e72\u76ef\u7740\u8fdc\u53bb\u7684\u5e15\u7d22\u6b32\u5168\u529b\u8ffd\u8d76\u3002,true")
                == 0) {
            line = "C... ...,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u965b\u4e0b\uff0c\u60a8\u6ca1\u4f24\u7740\u5427\uff1f,0")
                == 0) {
            line = "9\u5361\u591a,\u5c06\u519b\uff0c\u524d\u65b9\u8fdb\u5c55\u5982\u4f55\uff1f,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u6211\u6ca1\u4e8b\uff0c\u8bf7\u95ee\u8fd9\u4f4d\u9f99\u6218\u58eb\uff0c\u4f60\u662f\u8c01\uff1f\u4f60\u4e3a\u4ec0\u4e48\u8981\u6551\u6211\uff1f,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u54ce\uff0c\u4e00\u8a00\u96be\u5c3d\uff0c\u6d3e\u51fa\u7684\u5148\u5934\u90e8\u961f\u4e00\u4e2a\u4eba\u90fd\u6ca1\u6709\u56de\u6765,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u521a\u624d\u53d1\u751f\u7684\u4e8b\uff0c\u5b9e\u5728\u592a\u60ac\u7591\u4e86\uff0c\u9f99\u738b\u5927\u4eba\u5c45\u7136\u906d\u5230\u4e0d\u6d4b\uff0c\u4e8b\u51fa\u4e00\u5b9a\u6709\u56e0\uff0c\u5728\u6ca1\u6709\u67e5\u660e\u771f\u76f8\u4e4b\u524d\uff0c\u5c31\u7531\u6211\u6765\u4fdd\u62a4\u56fd\u738b\u60a8\u7684\u5b89\u5168\u5427\u3002,0")
                == 0) {
            line = "9\u5361\u591a,\u6b64\u6b21\u4e8b\u60c5\u975e\u540c\u5c0f\u53ef\uff0c\u8bf7\u5141\u8bb8\u6211\u51fa\u6218\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u771f\u662f\u9ebb\u70e6\u4f60\u4e86\uff0c\u4e5f\u4e0d\u77e5\u9053\u9f99\u738b\u965b\u4e0b\u73b0\u5728\u600e\u4e48\u6837\u4e86....,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u597d\uff0c\u5148\u53bb\u897f\u8fb9\u7684\u5c71\u6d1e\u5546\u8ba8\u4e00\u4e0b\uff0c,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u6211\u4eec\u5148\u627e\u4e2a\u5c71\u6d1e\u85cf\u8d77\u6765\u5427\uff01\u8ffd\u5175\u5df2\u7ecf\u8d76\u6765\u4e86\u3002,0")
                == 0) {
            line = "9\u5361\u591a,\u597d\u7684\uff0c\u73b0\u5728\u5c31\u53bb\u5c71\u6d1e\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u5927\u4eba\uff0c\u6211\u4eec\u5728\u8fd9\u91cc\u4f11\u606f\u4e00\u4e0b\u5427\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u5c06\u519b\u6211\u4eec\u5230\u4e86\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u597d\u5427\uff01,1") == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u597d\uff01,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u897f\u5854,\u7b49\u7b49\u6211\uff01\u6551\u6211\uff01,1") == 0) {
            line = "9\u5fb7\u9686,\u6211\u56de\u6765\u4e86\uff01,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u897f\u5854\u516c\u4e3b\uff0c\u4f60\u600e\u4e48\u4e86\uff1f,0") == 0) {
            line = "9\u5361\u591a,\u592a\u597d\u4e86\u5fb7\u9686\uff0c\u4f60\u56de\u6765\u4e86\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u7a76\u7adf\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\u60c5\uff1f,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u524d\u65b9\u60c5\u51b5\u5982\u4f55\uff1f,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u897f\u5854,\u597d\u5728\u56fd\u738b\u5927\u4eba\u548c\u5e15\u7d22\u5728\u8fd9\u91cc...\uff0c\u7236\u4eb2\u88ab\u523a\u540e\u5bb4\u4f1a\u53d1\u751f\u4e86\u5927\u89c4\u6a21\u7684\u9a9a\u52a8\uff0c\u4eba\u7c7b\u58eb\u5175\u548c\u5012\u5728\u5730\u4e0a\u7684\u7236\u4eb2\u5728\u6df7\u4e71\u4e2d\u4e0d\u89c1\u4e86\u8e2a\u5f71\u3002\uff0c\u6211\u5728\u5e03\u5e18\u540e\u9762\u542c\u89c1\u4e86\u90aa\u9f99\u65cf\u7684\u5bf9\u8bdd\uff0c\u4ed6\u4eec\u9884\u8c0b\u4e86\u8fd9\u6b21\u523a\u6740\u7236\u4eb2\u7684\u884c\u52a8\uff0c\u5e76\u5c06\u51f6\u624b\u5ac1\u7978\u4e8e\u56fd\u738b\u60a8\uff0c\u5df4\u59c6\u638c\u6743\u4ee5\u540e\u5c31\u4f1a\u5bf9\u4eba\u7c7b\u5f00\u6218...\uff0c\u4ed6\u4eec\u53d1\u73b0\u4e86\u6211\u5728\u542c\uff0c\u5c31\u628a\u6211\u8ffd\u6740\u5230\u4e86\u8fd9\u91cc\u3002,1")
                == 0) {
            line = "9\u5fb7\u9686,\u6211\u4eec\u5728\u524d\u65b9\u4e0d\u8fdc\u5904\u9047\u5230\u5f3a\u5927\u7684\u654c\u4eba\uff0c\u4ed6\u4eec\u7684\u6570\u91cf\u592a\u591a\u4e86\uff0c\u6211\u4eec\u88ab\u5305\u56f4\u4e86\uff0c\u90e8\u961f\u5176\u4f59\u7684\u4eba\u90fd\u88ab\u6d88\u706d\u4e86\uff0c\u6211\u7a81\u56f4\u51fa\u4e00\u6761\u8840\u8def\u8d76\u56de\u6765\u4e86\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u771f\u662f\u7f6a\u4e0d\u5bb9\u8d66\uff01\u5e0c\u671b\u9f99\u738b\u965b\u4e0b\u6ca1\u4e8b\u3002,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u53ef\u6076\u7684\u9b54\u9b3c\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u5927\u4eba\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u6211\u4eec\u5148\u628a\u60a8\u9001\u56de\u56fd\u90fd\u5427\uff0c\u4f30\u8ba1\u90aa\u9f99\u65cf\u7684\u4eba\u5c31\u5feb\u8ffd\u4e0a\u6765\u4e86\u3002,0")
                == 0) {
            line = "9\u5361\u591a,\u5c06\u519b\u6211\u4eec\u9700\u8981\u5c3d\u5feb\u884c\u52a8\u4e86\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u56fd\u738b,\u771f\u662f\u8f9b\u82e6\u4f60\u4eec\u4e86\u3002,1") == 0) {
            line = "9\u5c06\u519b,\u597d\u7684\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u4e8c\u4eba\u9001\u56fd\u738b\u5230\u7687\u5bab,true") == 0) {
            line = "C\u51e0\u4eba\u56de\u5230\u5c4b\u5185,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u56fd\u738b\u5b89\u5168\u56de\u5230\u56fd\u90fd\u3002,true") == 0) {
            line = "C\u6b21\u65e5\u3002,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u5e15\u7d22\u3001\u897f\u5854\u516c\u4e3b\uff0c\u975e\u5e38\u611f\u8c22\u4f60\u4eec\u5bf9\u672c\u738b\u7684\u4fe1\u4efb\uff0c\u6211\u4ee3\u8868\u4eba\u7c7b\u611f\u8c22\u4f60\u4eec\u3002,0")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u5361\u591a\u3001\u5fb7\u9686\uff0c\u6211\u6253\u7b97\u6d3e\u4f60\u4eec\u51fa\u6218\uff0c\u4f60\u4eec\u662f\u6211\u57f9\u517b\u51fa\u7684\u6700\u4f18\u79c0\u7684\u6218\u58eb\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u897f\u5854,\u56fd\u738b\u5927\u4eba\u5c31\u50cf\u6211\u7684\u7236\u4eb2\u4e00\u6837\u548c\u853c\uff0c\u770b\u5230\u60a8\u6211\u5c31\u60f3\u8d77\u4e86\u7236\u4eb2...,1")
                == 0) {
            line = "9\u5fb7\u9686,\u4e49\u4e0d\u5bb9\u8f9e\u3002,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u5927\u4eba\u6ca1\u4e8b\u5c31\u597d\u3002,0") == 0) {
            line = "9\u5361\u591a,\u6211\u4eec\u4e00\u5b9a\u4f1a\u6210\u529f\u7684\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u5e15\u7d22\uff0c\u6211\u5c01\u4f60\u4e3a\u5927\u5c06\u519b\uff0c\u53bb\u89e3\u6551\u9f99\u65cf\u56fd\u738b\uff0c\u6363\u6bc1\u5df4\u59c6\u7684\u9634\u8c0b\u3002,0")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u597d\uff0c\u4e00\u5207\u62dc\u6258\u4f60\u4eec\u4e86\u3002,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u9075\u547d\uff01,0") == 0) {
            line = "9\u5361\u591a,\u9075\u547d\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u897f\u5854,\u6211\u4e5f\u8981\u53bb\uff01,1") == 0) {
            line = "9\u5fb7\u9686,\u9075\u547d\uff01,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u597d\u5427\uff0c\u53e6\u5916\u8ba9\u533b\u751f\u7f57\u6770\u966a\u4f60\u4eec\u4e00\u8d77\u53bb\uff1f\u4ed6\u7684\u533b\u672f\u5f88\u9ad8\u660e\uff01,0")
                == 0) {
            line = "9\u8428\u9c81\u56fd\u738b,\u597d\uff0c\u6b64\u6b21\u6218\u6597\uff0c\u533b\u5e08\u8fea\u4e9a\u4f1a\u4e0e\u4f60\u4eec\u540c\u884c\uff0c\u4ed6\u7cbe\u901a\u533b\u672f\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u662f\uff01\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u8fd9\u5c31\u51fa\u53d1\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u662f\uff01\u4e00\u5b9a\u5b8c\u6210\u4efb\u52a1\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u4e09\u4eba\u5408\u4e3a\u4e00\u4f53\u3002,true") == 0) {
            line = "C\u51fa\u53d1\u3002,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4e3b\u89d2,\u5f88\u9ad8\u5174\u89c1\u5230\u4f60\uff01") == 0) {
            line = "9\u4e3b\u89d2,\u5f88\u9ad8\u5174\u89c1\u5230\u4f60\uff01";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u58eb\u5175,\u6709\u4ec0\u4e48\u9700\u8981\u6211\u4e3a\u4f60\u505a\u7684?\u4f60\u662f\u7b2c\u4e00\u6b21\u5230\u957f\u5b89\u57ce\u5427\uff1f\u8fd9\u91cc\u5f88\u6f02\u4eae\u5427\uff01\u770b\u770b\u6211\u7684\u4e1c\u897f\u5427\uff01\u80fd\u7ed9\u4f60\u5e26\u6765\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u57ce\u5916\u4f20\u8bf4\u6709\u4e00\u5ea7\u5b9d\u5e93\uff0c\u91cc\u9762\u6709\u8bb8\u591a\u4f20\u8bf4\u7684\u602a\u7269\uff0c\u8d76\u5feb\u884c\u52a8\u5427\uff01\u6709\u4ec0\u4e48\u9700\u8981\uff1f\u8981\u4e70\u4ec0\u4e48\u5bf9\u6211\u8bf4\u5427\uff01\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u662f\u6700\u597d\u7684\uff01\u6211\u662f\u8fd9\u91cc\u7684\u536b\u5175\uff0c\u8d1f\u8d23\u4fdd\u536b\u57ce\u91cc\u5b89\u5168\uff01")
                == 0) {
            line = "C9\u58eb\u5175,\u6211\u662f\u8fd9\u91cc\u7684\u536b\u5175\uff0c\u8d1f\u8d23\u4fdd\u536b\u57ce\u91cc\u5b89\u5168\uff01";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5df4\u59c6,\u5e15\u7d22\uff01\u4f60\u6d3b\u7684\u4e0d\u8010\u70e6\u4e86\uff01\u7adf\u6562\u7834\u574f\u8001\u5b50\u7684\u597d\u4e8b\uff1f,1")
                == 0) {
            line = "9\u6492\u65e6,\u5361\u591a\uff1f\u5c45\u7136\u6253\u5230\u8fd9\u91cc\u6765\u4e86\uff1f,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u5df4\u59c6\uff01\u4f60\u8fd9\u4e2a\u6076\u8d2f\u6ee1\u76c8\u7684\u5bb6\u4f19\uff01\u4eca\u5929\u6211\u5c31\u8981\u6536\u62fe\u4f60\uff01\u770b\u4f60\u8fd8\u5f80\u54ea\u91cc\u8dd1\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u6492\u65e6\u6076\u9b54\uff01\u4eca\u5929\u975e\u8981\u628a\u4f60\u6253\u56de\u9b54\u754c\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5df4\u59c6,\u627e\u6b7b\uff01,1") == 0) {
            line = "9\u6492\u65e6,\u627e\u6b7b\uff01,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u770b\u62db\uff01,0") == 0) {
            line = "9\u5361\u591a,\u770b\u62db\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5df4\u59c6,\u554a......\uff01,1") == 0) {
            line = "9\u6492\u65e6,\u545c......\uff01,1";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u7ec8\u4e8e\u6d88\u706d\u7684\u53ef\u6076\u7684\u5df4\u59c6\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u4e16\u754c\u7ec8\u4e8e\u53ef\u4ee5\u6062\u590d\u5f80\u65e5\u7684\u5e73\u9759\u4e86\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u4e09\u4eba\u56de\u5230\u4eba\u7c7b\u56fd\u90fd\uff0c\u548c\u4eba\u7c7b\u56fd\u738b\u4e00\u8d77\u53bb\u5f80\u9f99\u65cf\u56fd\u90fd\u3002,true")
                == 0) {
            line = "C\u4e09\u4eba\u56de\u5230\u4e86\u5bb6\u3002,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u56fd\u738b\u56de\u5230\u9f99\u65cf\u5bab\u6bbf\u3002,true") == 0) {
            line = "C\u56fd\u738b\u8fce\u63a5\u5361\u591a\u3002,true";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\uff0c\u60a8\u53d7\u60ca\u4e86\uff01,0")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u6218\u4e89\u7ec8\u4e8e\u7ed3\u675f\u4e86\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u662f\u554a\uff0c\u591a\u8c22\u4f60\u4eec\u4e86\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u4f60\u4eec\u7684\u52aa\u529b\u83b7\u5f97\u4e86\u56de\u62a5\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u897f\u5854,\u7236\u4eb2\uff0c\u4f60\u7684\u8eab\u4f53\u597d\u4e9b\u4e86\u5427\uff01,0")
                == 0) {
            line = "9\u5fb7\u9686,\u7ec8\u4e8e\u53ef\u4ee5\u4f11\u606f\u51e0\u5929\u4e86\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u597d\u591a\u4e86\u3002\u8f9b\u82e6\u4e86\uff0c\u5b69\u5b50\u4eec\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u8f9b\u82e6\u4e86\uff0c\u6218\u58eb\u4eec\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u591a\u8c22\u4f60\u4eec\u5e2e\u6211\u94f2\u9664\u4e86\u4f5c\u6076\u591a\u7aef\u7684\u5df4\u59c6\u3002\u4f60\u4eec\u8f9b\u82e6\u4e86\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u611f\u8c22\u4f60\u4eec\u5c06\u9b54\u9b3c\u8d76\u56de\u4e86\u9b54\u754c\u4e4b\u5916\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u5e15\u7d22,\u5df4\u59c6\u8fd9\u6837\u7684\u5978\u81e3\uff0c\u4eba\u4eba\u5f97\u800c\u8bdb\u4e4b\uff0c\u73b0\u5728\u7ec8\u4e8e\u5929\u4e0b\u592a\u5e73\u4e86\uff01,0")
                == 0) {
            line = "9\u5fb7\u9686,\u73b0\u5728\u7ec8\u4e8e\u5929\u4e0b\u592a\u5e73\u4e86\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u5e15\u7d22\uff0c\u591a\u4e8f\u6709\u4f60\u5728\uff0c\u6211\u5c01\u4f60\u4e3a\u795e\u52c7\u62a4\u56fd\u5c06\u519b\uff0c\u4ee5\u540e\u8d1f\u8d23\u795e\u65cf\u7684\u5b89\u5168\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u6211\u4e3a\u6211\u7684\u6218\u58eb\u4eec\u611f\u5230\u65e0\u6bd4\u9a84\u50b2\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u8c22\u965b\u4e0b\uff0c\u4e00\u5b9a\u4e0d\u8d1f\u965b\u4e0b\u6240\u6258\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u548c\u5e73\u6c38\u8fdc\u5c5e\u4e8e\u6211\u4eec\uff01,0";
            replacePending = false;
        }
        if (replacePending && line.compareTo("C\u6e38\u620f\u5b8c\u7ed3\uff0c\u611f\u8c22\u60a8\u7684\u53c2\u4e0e\u3002,true") == 0) {
            line = "C\u6e38\u620f\u7ed3\u675f\uff0c\u611f\u8c22\u60a8\u3002,true";
            replacePending = false;
        }
        switch (line.charAt(0)) {
            case '0':
                gotoScript(extractArg(line, 1));
                break;
            case '1':
                {
                    sceneFile = extractArg(line, 1);
                    System.out.println(new StringBuffer("sceneFile ").append(sceneFile).toString());
                    preloadScript(mainPak, sceneFile);
                    break;
                }
            case '2':
                loadBackground(extractArg(line, 1));
                break;
            case '3':
                // A failed map load is logged and swallowed. atOpening is left unchanged, and
                // execution continues with the next command.
                try {
                    loadMap(extractArg(line, 1), extractArg(line, 2));
                    atOpening = false;
                    break;
                } catch (Exception err) {
                    System.out.println("loadMap error");
                    err.printStackTrace();
                    break;
                }
            case '4':
                {
                    addUnit(argAsInt(line, 1), parseDirection(extractArg(line, 2).toLowerCase()), argAsInt(line, 3),
                            argAsInt(line, 4), extractArg(line, 5), extractArg(line, 6));
                    break;
                }
            case '5':
                player.setDirection(parseDirection(extractArg(line, 1).toLowerCase()));
                break;
            case '6':
                {
                    npcTileByIndex(argAsInt(line, 1)).direction = (byte) parseDirection(extractArg(line, 2).toLowerCase());
                    break;
                }
            case '7':
                // Finishing a script marks the opening only when the current pack name is exactly
                // "/0.pak".
                if (currentPakName.compareTo("/0.pak") == 0) {
                    atOpening = true;
                }
                finishScript();
                break;
            case '8':
                scrollToStart(argAsInt(line, 1), argAsInt(line, 2));
                break;
            case '9':
                showDialogue(extractArg(line, 1), extractArg(line, 2), argAsInt(line, 3));
                break;
            case ':':
                {
                    // Assignment "name = a op b" or "name = value" to a script variable
                    String[] operators = {"+", "-", "*", "/", "%"};
                    // The leading ':' is stripped and line is reassigned, so every index below,
                    // such as equalsPos and opPos, is measured in the shortened text. The target
                    // slot comes from the name before '='.
                    int varIndex = findCommandIndex(splitToken(line = line.substring(1, line.length()), 1, "=").trim());
                    int equalsPos = line.indexOf(61);
                    int opPos = 0;
                    int opIndex = -1;
                    // The first operator in list order that occurs anywhere in the line is used,
                    // so an assignment holds at most one operator. For "x = a * b" the '+' and '-'
                    // searches fail, and '*' is picked at its position.
                    for (int k = 0; k < operators.length; k++) {
                        if ((opPos = line.indexOf(operators[k])) >= 0) {
                            opIndex = k;
                            break;
                        }
                    }
                    if (opIndex >= 0) {
                        String left = line.substring(equalsPos + 1, opPos).trim();
                        String right = line.substring(opPos + 1, line.length()).trim();
                        int leftValue;
                        // A -1 from lookupValue is taken to mean "not a variable", and the operand
                        // is parsed as an integer literal. A non-numeric literal throws
                        // NumberFormatException.
                        if ((leftValue = lookupValue(left)) == -1) {
                            leftValue = Integer.valueOf(left);
                        }
                        int rightValue;
                        if ((rightValue = lookupValue(right)) == -1) {
                            rightValue = Integer.valueOf(right);
                        }
                        int result = 0;
                        switch (opIndex) {
                            case 0:
                                result = leftValue + rightValue;
                                break;
                            case 1:
                                result = leftValue - rightValue;
                                break;
                            case 2:
                                result = leftValue * rightValue;
                                break;
                            case 3:
                                if (rightValue != 0) {
                                    result = leftValue / rightValue;
                                    break;
                                }
                                // A zero divisor only logs. result keeps its initial 0, and that 0
                                // is still stored in the target variable below.
                                System.out.println("cmd error!");
                                break;
                            case 4:
                                if (rightValue != 0) {
                                    result = leftValue % rightValue;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            default:
                                break;
                        }
                        commands[varIndex].value = result;
                        break;
                    }
                    String value;
                    // If the right side names a variable, its value is copied. Otherwise the text
                    // must parse as an integer.
                    if (findCommandIndex(value = line.substring(equalsPos + 1, line.length()).trim()) >= 0) {
                        commands[varIndex].value = lookupValue(value);
                        break;
                    }
                    Command target = commands[varIndex];
                    target.value = Integer.valueOf(value);
                    break;
                }
            case ';':
                // Skip to the next "<" line when the condition fails
                if (!evalCondition(extractArg(line, 1))) {
                    // This skips forward to the first line that is exactly "<", counting each
                    // skipped line as executed. Blocks do not nest, because the first "<" always
                    // ends the skip. If no "<" exists, the skip runs to the end of the script.
                    for (int pos = currentCommand; pos < commandCount && scriptLines[pos].compareTo("<") != 0; pos++) {
                        currentCommand++;
                        executedCount++;
                    }
                }
                break;
            case '<':
                break;
            case '=':
                jumpToLabel(extractArg(line, 1));
                break;
            case '>':
                // Clearing the lines also resets currentCommand and commandCount to 0, so nothing
                // further runs from this script.
                optionState = 5;
                clearScriptLines();
                break;
            case '?':
                addScriptVar(extractArg(line, 1), argAsInt(line, 2));
                break;
            case '@':
                {
                    int unitId = argAsInt(line, 1);
                    int dir = parseDirection(extractArg(line, 2).toLowerCase());
                    int posX = argAsInt(line, 3);
                    int posY = argAsInt(line, 4);
                    String visibleArg = extractArg(line, 5).toLowerCase();
                    // The serial is incremented before the actor is built, so the first actor
                    // added gets serial 1.
                    actorSerial++;
                    Actor actor;
                    (actor = new Actor(unitId, actorSerial)).setDirection(dir);
                    actor.posX = posX;
                    actor.posY = posY;
                    // Only an argument of "false", in any case since it is lowercased, hides the
                    // actor. Any other text keeps the constructor's default visibility.
                    if (visibleArg.compareTo("false") == 0) {
                        actor.visible = false;
                    }
                    actor.label = "";
                    // Actors are appended in order at actorCnt. Nothing here checks for a
                    // duplicate id.
                    sprites[actorCnt] = actor;
                    actorCnt++;
                    break;
                }
            case 'A':
                // hidden is the inverse of the argument, so true shows the sprite and false hides
                // it.
                findSpriteByName(extractArg(line, 1).toLowerCase()).hidden = !argAsBool(line, 2);
                break;
            case 'B':
                findSpriteByName(extractArg(line, 1).toLowerCase()).layer = argAsInt(line, 2);
                break;
            case 'C':
                {
                    String caption = extractArg(line, 1);
                    argAsBool(line, 2);
                    // Captions are wrapped to the canvas width less 20 pixels, so a 240-pixel
                    // canvas wraps at 220.
                    captionLines = wrapText(caption, canvasWidth - 20);
                    gameState = 12;
                    optionState = 4;
                    break;
                }
            case 'D':
                autoMode = argAsBool(line, 1);
                break;
            case 'E':
                {
                    movingActorId = findSpriteByName(extractArg(line, 1).toLowerCase()).id;
                    int dir = parseDirection(extractArg(line, 2).toLowerCase());
                    int tiles = argAsInt(line, 3);
                    moveDirection = dir;
                    moveStep = 0;
                    int speed = npcTileByIndex(movingActorId).speed;
                    // The actor with id 0 keeps its facing. Every other actor turns toward the
                    // move direction before it starts.
                    if (movingActorId != 0) {
                        npcTileByIndex(movingActorId).direction = (byte) dir;
                    }
                    // Frames to move is tiles times pixels per frame step, minus one. For example,
                    // tileSize 16 and speed 4 over 3 tiles give 3 * (16 / 4) - 1 = 11. The
                    // division is integer: speed 5 gives 16 / 5 = 3, and a speed above tileSize
                    // gives -1. A speed of 0 throws ArithmeticException.
                    moveSteps = tiles * (tileSize / speed) - 1;
                    actorMoving = true;
                    optionState = 4;
                    break;
                }
            case 'F':
                delayTicks = argAsInt(line, 1);
                break;
            case 'G':
                enableControl(true);
                resumeGame();
                break;
            case 'H':
                switchMode(0);
                switchScreen(0);
                break;
            case 'I':
                switchMode(2);
                break;
            case 'J':
                // waitElapsed is reset so a new wait never inherits time counted by a previous
                // one.
                waiting = true;
                waitElapsed = 0;
                waitDuration = argAsInt(line, 1);
                optionState = 4;
                break;
            case 'K':
                atOpening = false;
                switchScreen(1);
                break;
            case 'L':
                cutsceneActive = false;
                break;
            default:
                System.out.println("run command");
                break;
        }
        // The ':' branch reassigns line without its leading ':', so after an assignment these
        // tests read the first character of the variable name, not ':'. '=' is excluded because
        // jumpToLabel sets executedCount itself, and '1' is excluded because loading a scene
        // rebuilds the line list and the counters.
        if (line.charAt(0) != '=' && line.charAt(0) != '0' && line.charAt(0) != '1') {
            executedCount++;
        }
        // When the next stored line is a '7' finish command, the executed count is moved to one
        // short of the total. The count then reads as done one step before the script actually
        // ends.
        if (currentCommand + 1 <= commandCount - 1 && scriptLines[currentCommand + 1].charAt(0) == '7') {
            executedCount = totalCommandCount - 1;
        }
    }

    /**
     * Appends a variable at nextVarSlot without checking the name. A duplicate name takes a second
     * slot, and lookups by name return the first one. After clearScriptVars the array holds 50
     * slots, and a 51st add throws ArrayIndexOutOfBoundsException.
     */
    private static void addScriptVar(String name, int value) {
        System.out.println(new StringBuffer("addScriptVar ").append(name).append(" ").append(value).toString());
        Command var;
        (var = new Command()).name = name;
        var.value = value;
        commands[nextVarSlot++] = var;
        scriptVarCount++;
    }

    /**
     * Returns the value of the first variable with this exact, case-sensitive name. It returns -1
     * when there is none, so a stored -1 reads the same as a missing name.
     */
    private static int getScriptVar(String name) {
        for (int k = 0; k < scriptVarCount; k++) {
            if (name.compareTo(commands[k].name) == 0) {
                return commands[k].value;
            }
        }
        return -1;
    }

    /**
     * Updates the first variable with this name. An unknown name is ignored and no variable is
     * created.
     */
    private static void setScriptVar(String name, int value) {
        for (int k = 0; k < scriptVarCount; k++) {
            if (name.compareTo(commands[k].name) == 0) {
                commands[k].value = value;
                return;
            }
        }
    }

    /**
     * Resets both counters and allocates a fresh 50-slot array, so the next addScriptVar writes
     * slot 0.
     */
    private static void clearScriptVars() {
        for (int k = 0; k < scriptVarCount; k++) {
            commands[k] = null;
        }
        scriptVarCount = 0;
        nextVarSlot = 0;
        commands = new Command[50];
    }

    /**
     * Nulls only the used slots and keeps the array. totalCommandCount is left as it was.
     */
    private static void clearScriptLines() {
        for (int k = 0; k < commandCount; k++) {
            scriptLines[k] = null;
        }
        currentCommand = 0;
        commandCount = 0;
    }

    private boolean preloadScript(ResourcePack pack, String fileName) {
        // A null or blank file name returns false before anything is cleared.
        if (fileName != null && fileName.trim().length() > 0) {
            // Fall back to the extra pack when the file is not in the given one
            if (pack.indexOf(fileName) < 0) {
                if (extraPak == null) {
                    return false;
                }
                pack = extraPak;
            }
            // A trailing '\r' is appended so that a final line without its own line break is still
            // emitted. Lines are split on '\r' only. Any '\n' or leftover '\r' at the start of a
            // piece is removed by trim.
            String text = new StringBuffer(String.valueOf(pack.readText(fileName))).append('\r').toString();
            int lineStart = 0;
            // Clearing resets currentCommand to 0, so a newly loaded script always starts at its
            // first line.
            clearScriptLines();
            for (int pos = 0; pos < text.length(); pos++) {
                if (text.charAt(pos) == '\r') {
                    String scriptLine = new String(text.substring(lineStart, pos).trim());
                    // lineStart points at the '\r' itself, so the next substring begins with it,
                    // and trim drops it.
                    lineStart = pos;
                    // Blank lines are dropped, so scriptLines indices do not match line numbers in
                    // the file.
                    if (scriptLine.trim().length() > 0) {
                        scriptLines[commandCount++] = scriptLine;
                    }
                }
            }
            // totalCommandCount keeps the loaded size. clearScriptLines does not reset it.
            totalCommandCount = commandCount;
            optionState = 3;
            return true;
        }
        return false;
    }

    /**
     * Labels match case-insensitively against "name:", and the first match wins. An unknown label
     * leaves currentCommand and executedCount unchanged.
     */
    private void jumpToLabel(String label) {
        for (int k = 0; k < commandCount; k++) {
            if (scriptLines[k].toLowerCase()
                    .compareTo(new StringBuffer(String.valueOf(label.toLowerCase())).append(":").toString()) == 0) {
                // The position lands on the label line itself. Label lines are no-ops in
                // executeCommand.
                currentCommand = k;
                executedCount = k;
                return;
            }
        }
    }
}
