/*
 * Runs the display and input side of a 128 by 128 pixel game on a full-screen canvas. run requests
 * a repaint about every 40 ms. paint clears the screen, lets renderScene pick a draw or update
 * routine from GameLogic.gameState, and then draws any text those routines queued through
 * initTextBuffers and addText into parallel arrays. keyPressed and keyReleased dispatch on the
 * same state to handle methods, which move the menu indices and scroll offsets held here and call
 * the GameLogic controller to act or to switch state. Images are loaded and released by small type
 * codes through loadImage and releaseImage, and many fields are public static.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As a Runnable, the frame loop is run, which keeps going only while the static running flag is
 * set. The canvas reads shared statics of GameLogic such as gameState, moveDir, hudLife and
 * tintColor on every frame.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Of these statics, only offsetX and offsetY are changed here, by updateMoveScreen, which
     * bounds the sums baseX + offsetX and baseY + offsetY while panning in 24-pixel steps.
     */
    public static int baseX;
    public static int baseY;
    public static int heroX;
    public static int heroY;
    public static int offsetX;
    public static int offsetY;
    /**
     * Despite its name, scrollY is added to x coordinates: drawEnemyList shifts every enemy column
     * right by it, and handleEnemyListKey moves it in steps of 40 while menuIndex counts the
     * columns scrolled past.
     */
    public static int scrollY;
    /**
     * Fixed to 128 by the constructor; every clip reset, full-screen fill and centred position
     * uses these two fields rather than the canvas size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Added to the x and y of every queued text line in paint; both are set to 0 in the
     * constructor and not changed elsewhere here.
     */
    private int drawOffsetX;
    private int drawOffsetY;
    /**
     * Reused by several screens: the cursor x on the title, the vertical text offset on help pages
     * (0 down to a negative limit in steps of 15), and the rising frame counter of the intro and
     * closing text scrolls.
     */
    public int menuScroll;
    /**
     * Shop list state: skillScroll and bagScroll are the page offsets (0, -90 or -180) of the left
     * and right lists, and skillCursorY and itemScroll are the cursor y offsets within them, each
     * derived from menuIndex * 18 plus the page offset.
     */
    private int bagScroll;
    private int skillScroll;
    private int itemScroll;
    private int skillCursorY;
    /**
     * Direction code of the arrow key held on the map: 1 up, 2 right, 3 down, 4 left, 0 none. Set
     * by handleMapKey, cleared on key release and by the trade menu and message box updates.
     */
    public static byte heldKey;
    /**
     * Same 1 to 4 direction coding as heldKey, but for the state 3 panning view; keyReleased sets
     * it back to 0.
     */
    private byte moveDirection;
    /**
     * Tile offsets accumulated while panning in state 3; drawCornerMarks adds them to the player
     * tile when drawing the map, and handleMoveKey zeroes them on exit.
     */
    private int stepX;
    private int stepY;
    /**
     * Shared cursor index for whichever menu is showing; most exits reset it to 0 so the next
     * screen starts on its first entry.
     */
    public byte menuIndex;
    /**
     * Cycles through controller.availSpells while no skill has fired, one entry per battle frame.
     */
    private byte frameIndex;
    /**
     * Skill shown on the skill page; kept between 2 and unlocked.length - 2 by
     * handleSkillLearnKey, and reset to 2 by prepareGame and on leaving the page.
     */
    public byte skillIndex;
    /**
     * True while the shop cursor is on the left (for sale) list, false on the right (owned) list.
     */
    private boolean listMode;
    /**
     * Last digit 1 to 9 pressed during magic charging. It is kept between presses, so a non-digit
     * key passes the previous digit to checkSequenceKey again.
     */
    private int selectedDigit;
    /**
     * Set by drawSkillPage from skillIndex and drawn as the two cost figures of the learn-skill
     * row; an index outside 2 to 6 leaves both at their previous values.
     */
    public static int skillExpCost;
    public static int skillGoldCost;
    /**
     * Number of enemy columns for the enemy list: it sizes that screen's text buffer (seven slots
     * each), chooses the empty message when 0, and bounds scrolling in handleEnemyListKey.
     */
    public static byte enemyCount;
    /**
     * Ids of the usable items in the player's bag, or null when there are none; menuIndex indexes
     * it on the item and shop screens, and buildUsableItems is called after counts change.
     */
    public static byte[] itemIds;
    private static Display display;
    private Font font;
    private GameLogic controller;
    /**
     * Two parts of a one-line tip: the battle screen and the item screen set both before the text
     * is queued, and the battle screen joins them into one string.
     */
    public static String tipTitle;
    public static String tipValue;
    /**
     * Message type that drawMessageBox and handleDialogKey switch on while gameState is 10.
     */
    public static byte screenId;
    /**
     * Allocated with 16 slots once by prepareGame; entries are nulled when returning to the title.
     */
    public Image[] imageCache;
    public Image skillIconA;
    public Image skillIconB;
    private Image logoImage1;
    private Image logoImage2;
    private Image startImage;
    private Image iconImage;
    private Image skillImage;
    /**
     * While true, paint draws the queued text arrays on top of the frame. Screens that queue no
     * text clear it themselves, or the previous screen's text would keep being drawn.
     */
    private boolean textPending;
    /**
     * Parallel arrays indexed by text slot; all five are replaced together by initTextBuffers and
     * dropped by clearTextBuffers.
     */
    private String[] textLines;
    private int[] textX;
    private int[] textY;
    private int[] textColor;
    private int[] textAlign;
    /**
     * Number of lines produced by the last successful wrapText call; the scroll screens derive
     * their end point from it.
     */
    private byte textEnd;
    /**
     * Current wrapped text lines, used by the story, credits and second help page.
     */
    private Vector lines;
    private long frameStart;
    private long frameElapsed;
    /**
     * Counts painted frames; the map, move and enemy list screens toggle enemy frames every 8
     * ticks, the battle advances every 5.
     */
    public byte frameTick;
    /**
     * In battle mode 2, counts sprite frame steps; the fourth step runs a turn instead.
     */
    public byte turnCounter;
    /**
     * Frame counter for the logo timings and the blink of the map cursor; the title menu also
     * increments it.
     */
    public byte animTick;
    /**
     * Frame counter of the message box; at 20 the box closes on its own.
     */
    public byte loadTick;
    public static boolean running;
    /**
     * Logo phases: the first logo shows while showingLogo1 is set, then updateLogoScreen switches
     * to the second.
     */
    public static boolean showingLogo1;
    public static boolean showingLogo2;
    /**
     * Set by hideNotify. While set, paint shows only the pause line and every key goes to
     * handlePausedKey.
     */
    public static boolean paused;
    /**
     * 1 once play has started from the title or the intro, 2 after going back to the title;
     * handleHelpKey uses it to decide where leaving help goes.
     */
    public static byte gameStage;

    public GameScreen(Display display) {
        GameScreen.display = display;
        // The controller is given this canvas, so it exists before any screen is drawn; the first
        // logo image is then loaded for the opening logo screen.
        this.controller = new GameLogic(this);
        this.loadImage((byte) 1);
        this.screenWidth = 128;
        this.screenHeight = 128;
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        showingLogo1 = true;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Wrapping an empty string returns an empty vector and sets textEnd to 0, so lines is
        // never null when a scroll screen reads its size.
        this.lines = this.wrapText("", this.font, this.screenWidth, "++++");
    }

    public final void showScreen() {
        display.setCurrent(this);
    }

    /**
     * Called before the controller starts or loads a game. It frees the start image, creates the
     * image cache only on the first call, puts the shop cursor on the left list and the skill page
     * on skill 2, then hands over to initGame.
     */
    private void prepareGame() {
        this.releaseImage((byte) 4);
        if (this.imageCache == null) {
            this.imageCache = new Image[16];
        }
        this.listMode = true;
        this.skillIndex = 2;
        this.controller.initGame();
    }

    /**
     * Frame order: reset the clip, clear to black, make sure the small font is set, let
     * renderScene draw and queue text, then draw the queued text last so it lies over the images.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (graphics.getFont() != this.font) {
            graphics.setFont(this.font);
        }
        this.renderScene(graphics);
        if (this.textPending) {
            // State 7 (shop) clips text to the band y 22 to 110, so rows scrolled out of a list
            // vanish instead of covering the headings; state 14 (help) keeps the bottom 10 rows,
            // where the arrows are, free of text.
            if (GameLogic.gameState == 7) {
                graphics.setClip(0, 22, this.screenWidth, 89);
            }
            if (GameLogic.gameState == 14) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 10);
            }
            // Slots may stay empty because buffers are often sized larger than what is queued; a
            // null line, or an align value other than 1, 2 or 3 (an unfilled slot has 0), is
            // skipped.
            for (int index = 0; index < this.textLines.length; index++) {
                if (this.textLines[index] != null && this.textColor != null && this.textX != null && this.textY != null) {
                    graphics.setColor(this.textColor[index]);
                    String text;
                    int x;
                    int y;
                    int anchor;
                    // Align codes map to MIDP anchors: 1 gives 20 (TOP|LEFT), 2 gives 17
                    // (TOP|HCENTER), 3 gives 24 (TOP|RIGHT). Example: align 2 at x 64 centres the
                    // string on the screen.
                    switch (this.textAlign[index]) {
                        case 1:
                            text = this.textLines[index];
                            x = this.drawOffsetX + this.textX[index];
                            y = this.drawOffsetY + this.textY[index];
                            anchor = 20;
                            break;
                        case 2:
                            text = this.textLines[index];
                            x = this.drawOffsetX + this.textX[index];
                            y = this.drawOffsetY + this.textY[index];
                            anchor = 17;
                            break;
                        case 3:
                            text = this.textLines[index];
                            x = this.drawOffsetX + this.textX[index];
                            y = this.drawOffsetY + this.textY[index];
                            anchor = 24;
                            break;
                        default:
                            continue;
                    }
                    graphics.drawString(text, x, y, anchor);
                }
            }
            // These extras are drawn after the clip is reset and only on frames that have queued
            // text. State 4 refills the leftmost 6 columns with the background so scrolled enemy
            // columns cannot show there; state 7 adds two fixed headings centred over the two shop
            // lists at x 32 and x 96.
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (GameLogic.gameState == 4) {
                graphics.setColor(5716251);
                graphics.fillRect(0, 0, 6, this.screenHeight);
            }
            if (GameLogic.gameState == 7) {
                graphics.drawString("\u4e70\u5165", 32, 2, 17);
                graphics.drawString("\u5356\u51fa", 96, 2, 17);
            }
        }
    }

    /**
     * Two-pixel raised border: the top and left edges take topColor, the bottom and right take
     * bottomColor, and the inside is filled. Example: left 63, right 123 fills x 65 to 121,
     * leaving the two border columns on each side.
     */
    private static void drawBevelBox(Graphics graphics, int left, int top, int right, int bottom, int topColor, int bottomColor, int fillColor) {
        graphics.setColor(topColor);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, top, left, bottom - 1);
        graphics.drawLine(left + 1, top + 1, right - 1, top + 1);
        graphics.drawLine(left + 1, top + 1, left + 1, bottom - 2);
        graphics.setColor(bottomColor);
        graphics.drawLine(left, bottom, right, bottom);
        graphics.drawLine(right, bottom, right, top + 1);
        graphics.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
        graphics.drawLine(right - 1, bottom - 1, right - 1, top + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(left + 2, top + 2, right - left - 3, bottom - top - 3);
    }

    /**
     * One-pixel frame with a fixed outline, lighter and black accent pixels near the corners, and
     * a fixed fill covering everything inside the outline, so the accents on the outline survive.
     */
    private static void drawFrame(Graphics graphics, int left, int top, int right, int bottom) {
        graphics.setColor(5254172);
        graphics.drawRect(left, top, right - left, bottom - top);
        graphics.setColor(13418940);
        graphics.drawLine(left, top, left, top);
        graphics.drawLine(left, bottom - 1, left, bottom - 1);
        graphics.drawLine(right - 1, top, right - 1, top);
        graphics.drawLine(right - 1, bottom, right - 1, bottom);
        graphics.setColor(0);
        graphics.drawLine(left, top + 1, left, top + 1);
        graphics.drawLine(left + 1, bottom, left + 1, bottom);
        graphics.drawLine(right, top + 1, right, top + 1);
        graphics.drawLine(right, bottom, right, bottom);
        graphics.setColor(11894784);
        graphics.fillRect(left + 1, top + 1, right - left - 1, bottom - top - 1);
    }

    /**
     * Sunken box: the outer edges use topColor and bottomColor, an inner line pair is drawn in the
     * opposite colours, outlineColor traces one pixel inside, and the fill starts three pixels in.
     * Swapping the two edge colours makes a box look pressed.
     */
    private static void drawInsetBox(Graphics graphics, int left, int top, int right, int bottom, int topColor, int bottomColor, int outlineColor, int fillColor) {
        graphics.setColor(topColor);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, top, left, bottom - 1);
        graphics.drawLine(left + 2, bottom - 2, right - 2, bottom - 2);
        graphics.drawLine(right - 2, bottom - 2, right - 2, top + 2);
        graphics.setColor(bottomColor);
        graphics.drawLine(left, bottom, right, bottom);
        graphics.drawLine(right, bottom, right, top + 1);
        graphics.drawLine(left + 2, top + 2, right - 3, top + 2);
        graphics.drawLine(left + 2, top + 2, left + 2, bottom - 3);
        graphics.setColor(outlineColor);
        graphics.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        graphics.setColor(fillColor);
        graphics.fillRect(left + 3, top + 3, right - left - 5, bottom - top - 5);
    }

    /**
     * Draws a small filled arrowhead five pixels across whose tip is at (x, y): direction 1 points
     * up, 2 right, 3 down, 4 left. Each case fills its rows or columns, then sets the endpoints of
     * the last one for the single drawLine after the switch; any other direction draws nothing.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int direction) {
        graphics.setColor(16773526);
        int x1;
        int y1;
        int x2;
        int y2;
        int base;
        int offset;
        switch (direction) {
            case 1:
                graphics.drawLine(x, y, x, y);
                graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
                graphics.drawLine(x - 2, y + 2, x + 2, y + 2);
                graphics.drawLine(x - 1, y + 3, x + 1, y + 3);
                x1 = x - 1;
                y1 = y + 4;
                x2 = x + 1;
                base = y;
                offset = 4;
                y2 = base + offset;
                break;
            case 2:
                graphics.drawLine(x, y, x, y);
                graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
                graphics.drawLine(x - 2, y - 2, x - 2, y + 2);
                graphics.drawLine(x - 3, y - 1, x - 3, y + 1);
                x1 = x - 4;
                y1 = y - 1;
                x2 = x - 4;
                base = y;
                offset = 1;
                y2 = base + offset;
                break;
            case 3:
                graphics.drawLine(x, y, x, y);
                graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
                graphics.drawLine(x - 2, y - 2, x + 2, y - 2);
                graphics.drawLine(x - 1, y - 3, x + 1, y - 3);
                x1 = x - 1;
                y1 = y - 4;
                x2 = x + 1;
                y2 = y - 4;
                break;
            case 4:
                graphics.drawLine(x, y, x, y);
                graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
                graphics.drawLine(x + 2, y - 2, x + 2, y + 2);
                graphics.drawLine(x + 3, y - 1, x + 3, y + 1);
                x1 = x + 4;
                y1 = y - 1;
                x2 = x + 4;
                base = y;
                offset = 1;
                y2 = base + offset;
                break;
            default:
                return;
        }
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Right-pointing cursor three columns deep with its tip at (x, y), used as the menu pointer.
     */
    private static void drawCursor(Graphics graphics, int x, int y) {
        graphics.setColor(16159260);
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
        graphics.drawLine(x - 2, y - 2, x - 2, y + 2);
    }

    /**
     * Repaints a white background each frame and queues the logo line again every time, since the
     * text buffer is rebuilt per frame.
     */
    private void drawLogoScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (showingLogo1) {
            graphics.drawImage(this.logoImage1, 64, 10, 17);
            this.initTextBuffers(1);
            this.addText("\u79fb\u52a8\u4e92\u8054  \u65e0\u9650\u53ef\u80fd", 64, 80, 16721448, 2, 0);
        }
        if (showingLogo2) {
            this.initTextBuffers(1);
            graphics.drawImage(this.logoImage2, 70, 10, 17);
            this.addText("\u865a\u6784\u5a31\u4e50", 64, 105, 2066008, 2, 0);
        }
    }

    private void drawTitleMenu(Graphics graphics) {
        // The title menu is all image, so any queued text is dropped first.
        this.clearTextBuffers();
        // menuScroll serves here as the cursor x for each entry, so the pointer sits just left of
        // entries of different width; rows are 14 px apart from y 50. Example: entry 3 puts the
        // cursor at (47, 92).
        switch (this.menuIndex) {
            case 0:
                this.menuScroll = 41;
                break;
            case 1:
                this.menuScroll = 35;
                break;
            case 2:
                this.menuScroll = 35;
                break;
            case 3:
                this.menuScroll = 47;
                break;
            default:
                break;
        }
        graphics.drawImage(this.startImage, 0, 0, 20);
        drawCursor(graphics, this.menuScroll, 50 + this.menuIndex * 14);
        this.animTick++;
    }

    /**
     * Five help pages chosen by menuIndex 0 to 4. Right and left arrows at the bottom show when
     * another page exists that way, and a down arrow shows while the page can still scroll; these
     * limits match those in handleHelpKey.
     */
    private void drawHelpPage(Graphics graphics) {
        graphics.setColor(533821);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int scrollPad = 0;
        if (this.menuIndex < 4) {
            drawArrow(graphics, 126, 120, 2);
        }
        if (this.menuIndex > 0) {
            drawArrow(graphics, 2, 120, 4);
        }
        String text;
        int x;
        int y;
        int color;
        int align;
        int index;
        switch (this.menuIndex) {
            case 0:
                {
                    // Lines are 15 px apart, shifted by menuScroll. Example: with 11 lines the
                    // last sits at menuScroll + 150, which is 105 at the scroll limit of -45,
                    // inside the text clip that ends at y 118.
                    if (this.menuScroll > -45) {
                        drawArrow(graphics, 64, 125, 3);
                    }
                    int lineY = scrollPad + this.menuScroll;
                    this.initTextBuffers(11);
                    this.addText("\u64cd\u4f5c\u8bf4\u660e", 64, lineY, 16776960, 2, 0);
                    lineY += 15;
                    this.addText("\u65b9\u5411\u952e\uff1a\u89d2\u8272\u884c\u8d70", 3, lineY, 16777215, 1, 1);
                    lineY += 15;
                    this.addText("0\u952e\uff1a\u67e5\u770b\u5c5e\u6027", 3, lineY, 16777215, 1, 2);
                    lineY += 15;
                    this.addText("1\u952e\uff1a\u4f7f\u7528\u9053\u5177", 3, lineY, 16777215, 1, 3);
                    lineY += 15;
                    this.addText("3\u952e\uff1a\u602a\u7269\u56fe\u9274", 3, lineY, 16777215, 1, 4);
                    lineY += 15;
                    this.addText("7\u952e\uff1a\u5929\u4f7f\u4e4b\u7ffc", 3, lineY, 16777215, 1, 5);
                    lineY += 15;
                    this.addText("9\u952e\uff1a\u9b54\u6cd5\u5730\u56fe", 3, lineY, 16777215, 1, 6);
                    lineY += 15;
                    this.addText("5\u952e\uff1a\u8df3\u8fc7\u4fe1\u606f\u3001\u5feb", 3, lineY, 16777215, 1, 7);
                    lineY += 15;
                    this.addText("\u901f\u6218\u6597", 3, lineY, 16777215, 1, 8);
                    lineY += 15;
                    this.addText("\u5de6\u952e\uff1a\u5f00\u542f\u83dc\u5355", 3, lineY, 16777215, 1, 9);
                    text = "\u53f3\u952e\uff1a\u53d6\u6d88";
                    x = 3;
                    lineY += 15;
                    y = lineY;
                    color = 16777215;
                    align = 1;
                    index = 10;
                    break;
                }
            case 1:
                {
                    if (this.menuScroll > -75) {
                        drawArrow(graphics, 64, 125, 3);
                    }
                    // Shows the wrapped text in lines; the heading takes the last slot (size) so
                    // the wrapped lines can use slots 0 to size - 1 directly.
                    int size = this.lines.size();
                    this.initTextBuffers(size + 1);
                    this.addText("\u6e38\u620f\u8bf4\u660e", 64, this.menuScroll, 16776960, 2, size + 0);
                    for (int line = 0; line < size; line++) {
                        this.addText((String) this.lines.elementAt(line), 3, 15 + 15 * line + this.menuScroll, 16777215, 1, line);
                    }
                    return;
                }
            case 2:
                {
                    if (this.menuScroll > -105) {
                        drawArrow(graphics, 64, 125, 3);
                    }
                    int lineY = scrollPad + this.menuScroll;
                    this.initTextBuffers(14);
                    this.addText("\u6280\u80fd\u8bf4\u660e", 64, lineY, 16776960, 2, 0);
                    lineY += 15;
                    this.addText("\u706b\u7130\u51b2\u51fb\uff1a\u589e\u52a0\u653b\u51fb\u3001", 3, lineY, 16777215, 1, 1);
                    lineY += 15;
                    this.addText("\u51cf\u5c11\u654c\u4eba\u653b\u51fb", 3, lineY, 16777215, 1, 2);
                    lineY += 15;
                    this.addText("\u81f4\u547d\u4e00\u51fb\uff1a\u5927\u5e45\u52a0\u653b\u51fb", 3, lineY, 16777215, 1, 3);
                    lineY += 15;
                    this.addText("\u8150\u8680\u672f\uff1a\u51cf\u5c11\u654c\u4eba\u9632\u5fa1", 3, lineY, 16777215, 1, 4);
                    lineY += 15;
                    this.addText("\u56de\u751f\u672f\uff1a\u6062\u590d\u751f\u547d", 3, lineY, 16777215, 1, 5);
                    lineY += 15;
                    this.addText("\u6076\u9b54\u8bc5\u5492\uff1a\u51cf\u5c11\u654c\u4eba\u751f", 3, lineY, 16777215, 1, 6);
                    lineY += 15;
                    this.addText("\u547d\u3001\u81ea\u8eab\u4e2d\u6bd2\u53d7\u4f24", 3, lineY, 16777215, 1, 7);
                    lineY += 15;
                    this.addText("\u51e4\u821e\u4e5d\u5929\uff1a\u5a01\u529b\u975e\u51e1", 3, lineY, 16777215, 1, 8);
                    lineY += 15;
                    this.addText("\u9b54\u6cd5\u53cd\u566c\uff1a\u81ea\u8eab\u53d7\u4f24", 3, lineY, 16777215, 1, 9);
                    // A 30 px step leaves one blank row between the two groups of lines.
                    lineY += 30;
                    this.addText("\u63d0\u9ad8\u5723\u529b\u53ef\u589e\u52a0\u6280\u80fd", 3, lineY, 16777215, 1, 10);
                    lineY += 15;
                    this.addText("\u5a01\u529b\u548c\u6301\u7eed\u65f6\u95f4\u3001\u5e76", 3, lineY, 16777215, 1, 11);
                    lineY += 15;
                    this.addText("\u964d\u4f4e\u4e0d\u5229\u5f71\u54cd\u3001\u540c\u65f6", 3, lineY, 16777215, 1, 12);
                    text = "\u589e\u52a0\u751f\u547d\u548c\u653b\u9632";
                    x = 3;
                    lineY += 15;
                    y = lineY;
                    color = 16777215;
                    align = 1;
                    index = 13;
                    break;
                }
            case 3:
                {
                    if (this.menuScroll > -45) {
                        drawArrow(graphics, 64, 125, 3);
                    }
                    int lineY = scrollPad + this.menuScroll;
                    this.initTextBuffers(9);
                    this.addText("\u65b0\u624b\u529f\u7565", 64, lineY, 16776960, 2, 0);
                    lineY += 15;
                    this.addText("\u5c3d\u5feb\u53d6\u5f97\u4e8c\u5c42\u5b9d\u5251\uff0c\u4ee5", 3, lineY, 16777215, 1, 1);
                    lineY += 15;
                    this.addText("\u53ca\u9b54\u6cd5\u5730\u56fe\u548c\u602a\u7269\u56fe\u9274", 3, lineY, 16777215, 1, 2);
                    lineY += 15;
                    this.addText("\uff0c\u5b83\u4eec\u4f1a\u4e3a\u4f60\u7684\u65c5\u9014\u5e26", 3, lineY, 16777215, 1, 3);
                    lineY += 15;
                    this.addText("\u6765\u6781\u5927\u7684\u65b9\u4fbf", 3, lineY, 16777215, 1, 4);
                    lineY += 30;
                    this.addText("\u602a\u7269\u7279\u6280", 64, lineY, 16776960, 2, 5);
                    lineY += 15;
                    this.addText("\u65bd\u6bd2\uff1a\u6218\u6597\u540e\u4e2d\u6bd2", 3, lineY, 16777215, 1, 6);
                    lineY += 15;
                    this.addText("\u5148\u653b\uff1a\u654c\u4eba\u5148\u8fdb\u884c\u653b\u51fb", 3, lineY, 16777215, 1, 7);
                    text = "\u7981\u9b54\uff1a\u65e0\u6cd5\u4f7f\u7528\u6280\u80fd";
                    x = 3;
                    lineY += 15;
                    y = lineY;
                    color = 16777215;
                    align = 1;
                    index = 8;
                    break;
                }
            // The last page does not scroll, so its lines use fixed y values from 0 to 105.
            case 4:
                this.initTextBuffers(8);
                this.addText("\u5f00\u53d1\uff1a\u793a\u4f8b\u5c0f\u7ec4", 3, 0, 16777215, 1, 0);
                this.addText("\u53d1\u884c\uff1a\u865a\u6784\u5a31", 3, 15, 16777215, 1, 1);
                this.addText("\u4e50\u96c6\u56e2", 3, 30, 16777215, 1, 2);
                this.addText("\u5ba2\u670d\u70ed\u7ebf:000-00000000", 3, 45, 16777215, 1, 3);
                this.addText("\u516c\u53f8\u7f51\u7ad9:www.publisher.example", 3, 60, 16777215, 1, 4);
                this.addText("\u5ba2\u670d\u70ed\u7ebf:000-00000000", 3, 75, 16777215, 1, 5);
                this.addText("\u5ba2\u670d\u4f20\u771f:000-00000001", 3, 90, 16777215, 1, 6);
                text = "\u90ae\u7bb1:service@publisher.example";
                x = 3;
                y = 105;
                color = 16777215;
                align = 1;
                index = 7;
                break;
            default:
                return;
        }
        // Each case ending in break leaves its last line in these variables to be queued here;
        // cases 1 and default return before reaching it.
        this.addText(text, x, y, color, align, index);
    }

    private void drawScrollingLines() {
        int size = this.lines.size();
        this.initTextBuffers(size);
        for (int line = 0; line < size; line++) {
            this.addText((String) this.lines.elementAt(line), 5, 110 + 20 * line - this.menuScroll, 16768179, 1, line);
        }
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(533821);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Three boxes 25 px apart from y 30. The selected one swaps its edge colours and uses the
        // darker fill, so it looks pressed in.
        for (int index = 0; index < 3; index++) {
            int topColor;
            int bottomColor;
            int fillColor;
            if (this.menuIndex == index) {
                topColor = 3817284;
                bottomColor = 8098489;
                fillColor = 533821;
            } else {
                topColor = 8098489;
                bottomColor = 3817284;
                fillColor = 4148840;
            }
            int fill = fillColor;
            drawInsetBox(graphics, 30, 30 + index * 25, 95, 50 + index * 25, topColor, bottomColor, 4412270, fill);
        }
        this.initTextBuffers(4);
        this.addText("\u83dc   \u5355", 64, 5, 16768645, 2, 0);
        this.addText("\u4fdd\u5b58\u6e38\u620f", 64, 35, 16702720, 2, 1);
        this.addText("\u6e38\u620f\u5e2e\u52a9", 64, 60, 16702720, 2, 2);
        this.addText("\u56de\u4e3b\u754c\u9762", 64, 85, 16702720, 2, 3);
    }

    private void drawGameMap(Graphics graphics) {
        // The map is drawn around the player tile, then a pending map change switches once to the
        // floor message (type 4) in state 10 with its timer reset; clearing mapChanged keeps it
        // from firing again.
        this.controller.mapView.drawMap(graphics, this.controller.player.tileX, this.controller.player.tileY);
        if (this.controller.mapChanged) {
            screenId = 4;
            this.loadTick = 0;
            this.controller.setState((byte) 10);
            this.controller.mapChanged = false;
        }
        // The clip is reset before the sprite is drawn because drawMap can leave a narrower clip
        // set.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.controller.player.sprite.draw(graphics, this.screenWidth, this.screenHeight);
    }

    /**
     * The battle layout: enemy picture and stats at the top right, player sprite at (9, 91), skill
     * frames at x 42 to 59, and the key sequence and skill name panel at the bottom right.
     */
    private void drawBattleScreen(Graphics graphics) {
        int textIndex = 0;
        String skillName = "";
        graphics.setColor(9789952);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBevelBox(graphics, 63, 107, 123, 123, 6961413, 11700304, 9860145);
        drawFrame(graphics, 42, 89, 59, 106);
        // The second skill frame is only drawn when at least five skills are available.
        if (this.controller.skillCount >= 5) {
            drawFrame(graphics, 42, 109, 59, 126);
        }
        // The icon strip holds 9-pixel icons side by side; clipping to one 9 by 9 cell and
        // shifting the strip left by index * 9 shows icon index. Example: index 2 draws the strip
        // at x 27 so only its third icon falls in the clip.
        for (int iconIndex = 0; iconIndex < 3; iconIndex++) {
            graphics.setClip(45, iconIndex * 13 + 10, 9, 9);
            graphics.drawImage(this.iconImage, 45 - iconIndex * 9, iconIndex * 13 + 10, 20);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.controller.mapView.drawFrames(graphics, this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].typeId, 95, 9);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.controller.player.sprite.setPosition(9, 91);
        this.controller.player.sprite.draw(graphics, this.screenWidth, this.screenHeight);
        // A non-zero first digit means a key sequence is active; it needs 17 text slots for
        // digits, skill texts and stats, while the else branch needs only the six stat lines.
        if (this.controller.keySequence[0] != 0) {
            this.initTextBuffers(17);
            for (int seqIndex = 0; seqIndex < this.controller.keySequence.length; seqIndex++) {
                // Digits already typed (index below keySeqPos) turn black (0); the rest stay white
                // (0xFFFFFF).
                int color = this.controller.keySeqPos - 1 >= seqIndex ? 0 : 16777215;
                this.addText(Integer.toString(this.controller.keySequence[seqIndex]), 63 + seqIndex * 11, 93, color, 1, textIndex++);
            }
            if (this.controller.skillUsed) {
                drawBevelBox(graphics, 41, 88, 60, 107, 13739381, 6961413, 16761856);
                if (this.controller.critical) {
                    drawBevelBox(graphics, 41, 108, 60, 127, 13739381, 6961413, 16761856);
                }
                graphics.setClip(43, 90, 16, 16);
                // Skill icons are 16 px wide in one strip, chosen the same way as the 9-pixel
                // icons. Example: chosenSkill 3 draws the strip at x -5, so strip columns 48 to 63
                // show in the clip.
                graphics.drawImage(this.skillImage, 43 - this.controller.chosenSkill * 16, 90, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                String multiplierText;
                int multiplier;
                // critical doubles the shown values and lights a second frame. Example: skill 0
                // at level 3 shows 3 * 15 * 2 = 90.
                if (this.controller.critical) {
                    multiplierText = "X2";
                    multiplier = 2;
                } else {
                    multiplierText = "";
                    multiplier = 1;
                }
                int scale = multiplier;
                switch (this.controller.chosenSkill) {
                    case 0:
                        skillName = "\u706b\u7130\u51b2\u51fb";
                        tipTitle = "\u653b\u51fb\u529b\u589e\u52a0";
                        tipValue = Integer.toString(this.controller.player.level * 15 * scale);
                        // Effect frames in skillIconA are 23 px wide: drawing the image at 10, -13
                        // or -36 inside the same clip shows its first, second or third frame. The
                        // overlay appears only on the matching sprite mode and frame.
                        if (this.controller.player.mode == 1 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(10, 92, 23, 19);
                            graphics.drawImage(this.skillIconA, 10, 92, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    case 1:
                        skillName = "\u81f4\u547d\u653b\u51fb";
                        tipTitle = "\u653b\u51fb\u529b\u589e\u52a0";
                        tipValue = Integer.toString(this.controller.player.level * 20 * scale);
                        if (this.controller.player.mode == 1 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(10, 92, 23, 19);
                            graphics.drawImage(this.skillIconA, -13, 92, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    case 2:
                        skillName = "\u98ce\u821e\u4e5d\u5929";
                        tipTitle = "\u5fc5\u6740\uff0c\u9020\u6210";
                        // The damage shown is player.attack minus the enemy's defense, the same
                        // per-hit value used by the turn estimates.
                        tipValue = new StringBuffer(String.valueOf(Integer.toString(this.controller.player.attack - this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].defense))).append("\u4f24\u5bb3").toString();
                        if (this.controller.player.mode == 1 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(10, 92, 23, 19);
                            graphics.drawImage(this.skillIconA, -36, 92, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    case 3:
                        skillName = "\u8150\u8680\u672f";
                        tipTitle = "\u654c\u4eba\u9632\u5fa1\u51cf\u5c11";
                        // Shown as a percentage: 15 * scale + level * 5. Example: level 2 without
                        // a critical gives 25%, with one gives 40%.
                        tipValue = new StringBuffer(String.valueOf(Integer.toString(15 * scale + this.controller.player.level * 5))).append("%").toString();
                        if (this.controller.player.mode == 2 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(8, 85, 32, 33);
                            graphics.drawImage(this.skillIconA, 8, 85, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setClip(98, 10, 20, 19);
                            graphics.drawImage(this.skillIconB, 98, 10, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        // Marks the enemy's defense line red; the stat lines below draw it with
                        // GameLogic.enemyDefenseColor.
                        GameLogic.enemyDefenseColor = 16711680;
                        break;
                    case 4:
                        skillName = "\u56de\u751f\u672f";
                        tipTitle = "\u751f\u547d\u6062\u590d";
                        // Example: level 4 restores 400, or 800 on a critical.
                        tipValue = Integer.toString(this.controller.player.level * 100 * scale);
                        if (this.controller.player.mode == 2) {
                            if (this.controller.player.sprite.frameIndex == 0) {
                                graphics.setClip(10, 91, 23, 27);
                                graphics.drawImage(this.skillIconA, 10, 91, 20);
                                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                                break;
                            }
                            graphics.setClip(10, 91, 23, 27);
                            graphics.drawImage(this.skillIconA, -13, 91, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    case 5:
                        skillName = "\u6076\u9b54\u8bc5\u5492";
                        tipTitle = "\u654c\u4eba\u751f\u547d\u51cf\u5c11";
                        // Example: level 3 gives 17 + 9 = 26% without a critical and 43% with one.
                        tipValue = new StringBuffer(String.valueOf(Integer.toString(17 * scale + this.controller.player.level * 3))).append("%").toString();
                        if (this.controller.player.mode == 2 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(8, 85, 32, 33);
                            graphics.drawImage(this.skillIconA, 8, 85, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setClip(99, 11, 21, 21);
                            graphics.drawImage(this.skillIconB, 99, 11, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    case 6:
                        skillName = "\u9ebb\u75f9\u672f";
                        tipTitle = "\u654c\u4eba\u65e0\u6cd5\u884c\u52a8";
                        tipValue = "";
                        if (this.controller.player.mode == 2 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(8, 85, 32, 33);
                            graphics.drawImage(this.skillIconA, 8, 85, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                            graphics.setClip(88, 4, 36, 33);
                            graphics.drawImage(this.skillIconB, 88, 4, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    case 7:
                        skillName = "\u9b54\u6cd5\u5931\u8d25";
                        tipTitle = "\u53d7\u5230\u53cd\u566c\u4f24\u5bb3";
                        tipValue = "";
                        if (this.controller.player.mode == 2 && this.controller.player.sprite.frameIndex == 1) {
                            graphics.setClip(8, 85, 32, 33);
                            graphics.drawImage(this.skillIconA, 8, 85, 20);
                            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        }
                        break;
                    default:
                        break;
                }
                // The skill name and any multiplier go in the lower right panel, and the tip box
                // at y 60 to 76 joins tipTitle and tipValue into one centred line.
                this.addText(skillName, 88, 110, 6558226, 2, textIndex++);
                this.addText(multiplierText, 117, 111, 6558226, 2, textIndex++);
                drawFrame(graphics, 17, 60, 110, 76);
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(tipTitle);
                buffer.append(tipValue);
                this.addText(buffer.toString(), 64, 62, 16776960, 2, textIndex++);
            } else {
                // With no skill chosen, the frame cycles through availSpells one entry per painted
                // frame and wraps at skillCount or past it.
                if (this.frameIndex >= this.controller.skillCount) {
                    this.frameIndex = 0;
                }
                graphics.setClip(43, 90, 16, 16);
                graphics.drawImage(this.skillImage, 43 - this.controller.availSpells[this.frameIndex] * 16, 90, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.frameIndex++;
            }
            // More than four skills add the second frame below, which shows bonusSkill.
            if (this.controller.skillCount > 4) {
                graphics.setClip(43, 110, 16, 16);
                graphics.drawImage(this.skillImage, 43 - this.controller.bonusSkill * 16, 110, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        } else {
            this.initTextBuffers(8);
        }
        // Enemy values are left-aligned from x 57 and player values right-aligned to x 41, so the
        // two columns sit on either side of the icons at x 45.
        this.addText(this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].name, 107, 38, 15647104, 2, textIndex++);
        // The enemy's attack value is drawn red (0xFF0000) while enemyParalysed is set, and black
        // otherwise.
        int hpColor = this.controller.enemyParalysed ? 16711680 : 0;
        String text;
        // A dead enemy, or a dead player below, shows a fixed label instead of the number.
        if (this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].hp > 0) {
            text = String.valueOf(this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].hp);
        } else {
            text = "\u6b7b\u4ea1";
        }
        this.addText(text, 57, 10, 0, 1, textIndex++);
        this.addText(Integer.toString(this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].attack), 57, 23, hpColor, 1, textIndex++);
        this.addText(Integer.toString(this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].defense), 57, 36, GameLogic.enemyDefenseColor, 1, textIndex++);
        String text1;
        if (this.controller.player.hp > 0) {
            text1 = GameLogic.hudLife;
        } else {
            text1 = "\u6b7b\u4ea1";
        }
        this.addText(text1, 41, 10, 0, 3, textIndex++);
        this.addText(GameLogic.hudAttack, 41, 23, GameLogic.tintColor, 3, textIndex++);
        this.addText(GameLogic.hudDefense, 41, 36, 0, 3, textIndex);
    }

    /**
     * Status screen of state 18. It draws all strip icons but the last down the left at 15 px
     * steps, and lists the HUD strings beside them.
     */
    private void drawItemEffects(Graphics graphics) {
        int row = 0;
        graphics.setColor(7949062);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.controller.player.sprite.drawFrame(graphics, 14, 14, this.screenWidth, this.screenHeight, 0, 0);
        drawFrame(graphics, 60, 25, 112, 40);
        for (int slot = 0; slot < this.iconImage.getWidth() / 9 - 1; slot++) {
            graphics.setClip(10, 50 + slot * 15, 9, 9);
            graphics.drawImage(this.iconImage, 10 - slot * 9, 50 + slot * 15, 20);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.initTextBuffers(17);
        // row already points past the heading; when no item state is set, slot 1 is not used for
        // an item name and the HUD lines start there, so at most 15 of the 17 slots are filled.
        row++;
        this.addText("\u9053\u5177\u6548\u679c", 87, 8, 16688896, 2, 0);
        if (this.controller.player.state != 0) {
            String itemName = this.controller.player.items[this.controller.player.state].name;
            row++;
            this.addText(itemName, 87, 27, 16776960, 2, 1);
        }
        this.addText(GameLogic.hudLife, 25, 50, 16777215, 1, row++);
        this.addText(GameLogic.hudAttack, 25, 65, 16777215, 1, row++);
        this.addText(GameLogic.hudDefense, 25, 80, 16777215, 1, row++);
        this.addText(GameLogic.hudExp, 25, 95, 16777215, 1, row++);
        this.addText(GameLogic.hudGold, 25, 110, 16777215, 1, row++);
        this.addText("\u5723\u529b\uff1a", 65, 48, 16777215, 1, row++);
        this.addText(GameLogic.hudLevel, 105, 50, 16777215, 1, row++);
        this.addText("\u94c1\u94a5\u5319", 65, 63, 16777215, 1, row++);
        this.addText(GameLogic.hudItem1, 105, 65, 16777215, 1, row++);
        this.addText("\u94f6\u94a5\u5319", 65, 78, 16777215, 1, row++);
        this.addText(GameLogic.hudItem2, 105, 80, 16777215, 1, row++);
        this.addText("\u91d1\u94a5\u5319", 65, 93, 16777215, 1, row++);
        this.addText(GameLogic.hudItem3, 105, 95, 16777215, 1, row);
    }

    /**
     * Free-look view of state 3: the map is drawn at the player tile shifted by the pan offsets,
     * with green corner brackets and a centre cross drawn over it.
     */
    private void drawCornerMarks(Graphics graphics) {
        this.controller.mapView.drawMap(graphics, this.controller.player.tileX + this.stepX, this.controller.player.tileY + this.stepY);
        this.controller.player.sprite.draw(graphics, this.screenWidth, this.screenHeight);
        graphics.setColor(65280);
        graphics.drawLine(2, 2, 12, 2);
        graphics.drawLine(2, 2, 2, 12);
        graphics.drawLine(this.screenWidth - 2, 2, this.screenWidth - 12, 2);
        graphics.drawLine(this.screenWidth - 2, 2, this.screenWidth - 2, 12);
        graphics.drawLine(2, this.screenHeight - 2, 2, this.screenHeight - 12);
        graphics.drawLine(2, this.screenHeight - 2, 12, this.screenHeight - 2);
        graphics.drawLine(this.screenWidth - 2, this.screenHeight - 2, this.screenWidth - 12, this.screenHeight - 2);
        graphics.drawLine(this.screenWidth - 2, this.screenHeight - 2, this.screenWidth - 2, this.screenHeight - 12);
        graphics.drawLine((this.screenWidth >> 1) - 5, this.screenHeight >> 1, (this.screenWidth >> 1) + 5, this.screenHeight >> 1);
        graphics.drawLine(this.screenWidth >> 1, (this.screenHeight >> 1) - 5, this.screenWidth >> 1, (this.screenHeight >> 1) + 5);
    }

    /**
     * Shows the equipped weapon (player.weaponId) and armor (player.armorId) by id, plus the usable
     * item under menuIndex with two lines of effect text.
     */
    private void drawEquipment(Graphics graphics) {
        String text;
        graphics.setColor(7949062);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.controller.player.sprite.drawFrame(graphics, 52, 5, this.screenWidth, this.screenHeight, 0, 0);
        graphics.setColor(11700304);
        graphics.drawLine(0, 52, this.screenWidth, 52);
        graphics.setColor(5254172);
        graphics.drawLine(0, 51, this.screenWidth, 51);
        graphics.drawLine(0, 53, this.screenWidth, 53);
        drawFrame(graphics, 48, 67, 125, 103);
        // Slots: 0 weapon, 1 armor, then either 2 to 5 for the selected item's name, count and two
        // tip lines, or slot 2 for the no-item line.
        this.initTextBuffers(7);
        String armorText;
        // An id of 0 means nothing equipped; an id outside 71 to 75 (or 76 to 80 for armor) still
        // draws its frame but shows an empty name.
        if (this.controller.player.weaponId != 0) {
            this.controller.mapView.drawFrames(graphics, this.controller.player.weaponId, 16, 9);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            String weapon = "";
            String weaponText;
            switch (this.controller.player.weaponId) {
                case 71:
                    weaponText = "\u7cbe\u94a2\u5251";
                    weapon = weaponText;
                    break;
                case 72:
                    weaponText = "\u9752\u950b\u5251";
                    weapon = weaponText;
                    break;
                case 73:
                    weaponText = "\u65a9\u9b54\u5251";
                    weapon = weaponText;
                    break;
                case 74:
                    weaponText = "\u96f7\u7535\u5251";
                    weapon = weaponText;
                    break;
                case 75:
                    weaponText = "\u5929\u4f7f\u5723\u5251";
                    weapon = weaponText;
                    break;
                default:
                    break;
            }
            text = weapon;
        } else {
            text = "\u6ca1\u6709\u6b66\u5668";
        }
        this.addText(text, 28, 37, 14448943, 2, 0);
        if (this.controller.player.armorId != 0) {
            this.controller.mapView.drawFrames(graphics, this.controller.player.armorId, 88, 9);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            String armor = "";
            String armorName;
            switch (this.controller.player.armorId) {
                case 76:
                    armorName = "\u6728\u76fe";
                    armor = armorName;
                    break;
                case 77:
                    armorName = "\u5854\u76fe";
                    armor = armorName;
                    break;
                case 78:
                    armorName = "\u9f99\u7eb9\u76fe";
                    armor = armorName;
                    break;
                case 79:
                    armorName = "\u9b54\u76ae\u76fe";
                    armor = armorName;
                    break;
                case 80:
                    armorName = "\u5730\u72f1\u9b54\u76fe";
                    armor = armorName;
                    break;
                default:
                    break;
            }
            armorText = armor;
        } else {
            armorText = "\u6ca1\u6709\u9632\u5177";
        }
        this.addText(armorText, 100, 37, 14448943, 2, 1);
        String tipText;
        int x;
        int y;
        int color;
        int align;
        int index;
        if (itemIds != null) {
            // The frame id is the item id offset by 58. Arrows show only when another item exists
            // left or right of menuIndex.
            this.controller.mapView.drawFrames(graphics, itemIds[this.menuIndex] + 58, 16, 59);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.menuIndex > 0) {
                drawArrow(graphics, 12, 110, 4);
            }
            if (this.menuIndex < itemIds.length - 1) {
                drawArrow(graphics, 43, 110, 2);
            }
            String description;
            switch (itemIds[this.menuIndex]) {
                case 3:
                    tipTitle = "\u751f\u547d\u52a0300";
                    description = "";
                    tipValue = description;
                    break;
                case 4:
                    tipTitle = "\u653b\u51fb\u529b\u52a030%";
                    description = "";
                    tipValue = description;
                    break;
                case 5:
                    tipTitle = "\u9632\u5fa1\u529b\u52a030%";
                    description = "";
                    tipValue = description;
                    break;
                case 6:
                    tipTitle = "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001";
                    description = "";
                    tipValue = description;
                    break;
                case 7:
                    tipTitle = "\u751f\u547d\u503c\u52a0\u4e00\u500d";
                    description = "";
                    tipValue = description;
                    break;
                case 8:
                    tipTitle = "\u968f\u65f6\u4f7f\u7528\u6280\u80fd";
                    description = "";
                    tipValue = description;
                    break;
                case 9:
                    tipTitle = "\u6d88\u9664\u6280\u80fd\u4e0e\u654c";
                    description = "\u4eba\u7684\u8d1f\u9762\u6548\u679c";
                    tipValue = description;
                    break;
                case 10:
                    tipTitle = "\u653b\u51fb\u4e3a500%";
                    description = "\u9632\u5fa1\u4e3a0";
                    tipValue = description;
                    break;
                case 11:
                    tipTitle = "\u5730\u56fe\u5185\u4efb\u610f\u4f4d";
                    description = "\u7f6e\u4f20\u9001";
                    tipValue = description;
                    break;
                default:
                    break;
            }
            // Name and count are read from player.items at the selected id, so itemIds must hold
            // valid indices into that array.
            this.addText(this.controller.player.items[itemIds[this.menuIndex]].name, 28, 87, 16571793, 2, 2);
            this.addText(Integer.toString(this.controller.player.items[itemIds[this.menuIndex]].count), 28, 105, 12698049, 2, 3);
            this.addText(tipTitle, 52, 71, 16777215, 1, 4);
            tipText = tipValue;
            x = 52;
            y = 86;
            color = 16777215;
            align = 1;
            index = 5;
        } else {
            tipText = "\u65e0\u9053\u5177";
            x = 28;
            y = 87;
            color = 15446088;
            align = 2;
            index = 2;
        }
        this.addText(tipText, x, y, color, align, index);
    }

    /**
     * One column per distinct enemy type on the current map, 40 px apart and shifted by scrollY,
     * showing hp, attack, defense, exp, gold and an estimated hp cost, with a trait label for some
     * types.
     */
    private void drawEnemyList(Graphics graphics) {
        graphics.setColor(5716251);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Enemy type ids are negative from -1, so -typeId - 1 maps them to 0, 1, 2 and so on; the
        // flag keeps one column per type however many entities share it.
        boolean[] drawn = new boolean[this.controller.mapView.imageCount];
        int shift = 0;
        int textIndex = 0;
        if (enemyCount != 0) {
            this.initTextBuffers(enemyCount * 7);
            for (int entity = 0; entity < this.controller.maps[this.controller.mapIndex].entities.length; entity++) {
                if (this.controller.maps[this.controller.mapIndex].entities[entity] != null && this.controller.maps[this.controller.mapIndex].entities[entity].slot == 0) {
                    byte typeId = this.controller.maps[this.controller.mapIndex].entities[entity].typeId;
                    if (!drawn[-typeId - 1]) {
                        int hp = this.controller.maps[this.controller.mapIndex].entities[entity].hp;
                        int attack = this.controller.maps[this.controller.mapIndex].entities[entity].attack;
                        int defense = this.controller.maps[this.controller.mapIndex].entities[entity].defense;
                        int exp = this.controller.maps[this.controller.mapIndex].entities[entity].exp;
                        int gold = this.controller.maps[this.controller.mapIndex].entities[entity].gold;
                        // Estimated hp lost fighting this enemy. When it cannot hurt the player
                        // (excess <= 0) the count of player hits ceil(hp / netAttack) is kept
                        // instead. Otherwise the enemy hits between the player's blows, one fewer
                        // than the player's hit count. Example: hp 100, netAttack 30, excess 10
                        // takes 4 player hits, so 3 enemy hits cost 30.
                        int turns = 1;
                        int netAttack = this.controller.player.attack - defense;
                        int excess = attack - this.controller.player.defense;
                        int excessDamage;
                        int hits;
                        if (netAttack > 0) {
                            if (excess <= 0) {
                                turns = hp / netAttack;
                                if (hp % netAttack != 0) {
                                    turns++;
                                }
                            } else {
                                if (hp % netAttack != 0) {
                                    excessDamage = excess;
                                    hits = hp / netAttack;
                                } else {
                                    excessDamage = excess;
                                    hits = hp / netAttack - 1;
                                }
                                turns = excessDamage * hits;
                            }
                        }
                        if (turns <= 0) {
                            turns = 0;
                        }
                        this.controller.mapView.drawFrames(graphics, typeId, scrollY + shift + 19, 9);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        String text;
                        switch (typeId) {
                            case -23:
                            case -17:
                            case -14:
                            case -10:
                                text = "\u7981\u9b54";
                                this.addText(text, scrollY + shift + 50, 60, 16776960, 2, textIndex++);
                                break;
                            case -21:
                            case -16:
                            case -8:
                            case -5:
                                text = "\u65bd\u6bd2";
                                this.addText(text, scrollY + shift + 50, 60, 16776960, 2, textIndex++);
                                break;
                            // Types that strike first get one more enemy hit: excess more, or 1
                            // when the enemy does no damage.
                            case -18:
                            case -13:
                            case -11:
                            case -4:
                                this.addText("\u5148\u653b", scrollY + shift + 50, 60, 16776960, 2, textIndex++);
                                if (excess <= 0) {
                                    turns++;
                                    break;
                                }
                                turns += excess;
                                break;
                            default:
                                break;
                        }
                        this.addText(Integer.toString(hp), scrollY + shift + 31, 40, 16777215, 2, textIndex++);
                        this.addText(Integer.toString(attack), scrollY + shift + 31, 55, 16777215, 2, textIndex++);
                        this.addText(Integer.toString(defense), scrollY + shift + 31, 70, 16777215, 2, textIndex++);
                        this.addText(Integer.toString(exp), scrollY + shift + 31, 85, 16777215, 2, textIndex++);
                        this.addText(Integer.toString(gold), scrollY + shift + 31, 100, 16777215, 2, textIndex++);
                        String turnText;
                        // The estimate is shown only if the player can damage the enemy and would
                        // survive it; otherwise a fixed warning label is shown.
                        if (netAttack > 0 && turns < this.controller.player.hp) {
                            turnText = Integer.toString(turns);
                        } else {
                            turnText = "\u5371\u9669";
                        }
                        this.addText(turnText, scrollY + shift + 31, 115, 16777215, 2, textIndex++);
                        // Columns are 40 px apart, the same step handleEnemyListKey scrolls by.
                        shift += 40;
                        drawn[-typeId - 1] = true;
                    }
                }
            }
            // The stat icons fill a column at x 5, one every 15 px from y 40, matching the rows of
            // the stat lines.
            for (int icon = 0; icon < this.iconImage.getWidth() / 9; icon++) {
                graphics.setClip(5, 40 + icon * 15, 9, 9);
                graphics.drawImage(this.iconImage, 5 - icon * 9, 40 + icon * 15, 20);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        } else {
            this.initTextBuffers(1);
            this.addText("\u654c\u4eba\u5df2\u88ab\u5168\u90e8\u6d88\u706d", 88, 40, 16777215, 2, 0);
        }
        // Painted last to cover the top-left corner area, so columns scrolled left cannot show
        // through above the icon column.
        graphics.setColor(5716251);
        graphics.fillRect(0, 0, 14, 38);
    }

    /**
     * Floor picker with three columns of six: entries 0 to 5, 6 to 11 and 12 to 17 use column x 0,
     * 42 and 85, and the row is the index minus its column start. Example: menuIndex 8 gives
     * column x 42, row 2, cursor at (46, 57).
     */
    private void drawTeleportMenu(Graphics graphics) {
        int columnX = 0;
        int level = 1;
        int textIndex = 0;
        int row;
        if (this.menuIndex < 6) {
            row = this.menuIndex;
        } else {
            byte base;
            int baseOffset;
            if (this.menuIndex > 5 && this.menuIndex < 12) {
                columnX = 42;
                base = this.menuIndex;
                baseOffset = 6;
            } else {
                columnX = 85;
                base = this.menuIndex;
                baseOffset = 12;
            }
            row = base - baseOffset;
        }
        int rowY = row * 16;
        graphics.setColor(7949062);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawCursor(graphics, 4 + columnX, 25 + rowY);
        // One heading plus six rows of three numbers and three suffixes fills exactly 37 slots.
        this.initTextBuffers(37);
        textIndex++;
        this.addText("\u4f20  \u9001", 64, 3, 16777215, 2, 0);
        for (int col = 0; col < 6; col++) {
            this.addText(Integer.toString(level), 14, 22 + col * 16, 16248454, 2, textIndex++);
            this.addText("\u5c42", 29, 20 + col * 16, 16248454, 2, textIndex++);
            this.addText(Integer.toString(level + 6), 57, 22 + col * 16, 16248454, 2, textIndex++);
            this.addText("\u5c42", 72, 20 + col * 16, 16248454, 2, textIndex++);
            this.addText(Integer.toString(level + 12), 100, 22 + col * 16, 16248454, 2, textIndex++);
            this.addText("\u5c42", 115, 20 + col * 16, 16248454, 2, textIndex++);
            level++;
        }
    }

    private void drawTradeMenu(Graphics graphics) {
        graphics.setColor(7949062);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Same three-box layout as the in-game menu, with warmer colours; the selected box looks
        // pressed in.
        for (int index = 0; index < 3; index++) {
            int topColor;
            int bottomColor;
            int fillColor;
            if (this.menuIndex == index) {
                topColor = 4136984;
                bottomColor = 14256446;
                fillColor = 7949062;
            } else {
                topColor = 14256446;
                bottomColor = 4136984;
                fillColor = 10248457;
            }
            int fill = fillColor;
            drawInsetBox(graphics, 30, 30 + index * 25, 95, 50 + index * 25, topColor, bottomColor, 9392682, fill);
        }
        this.initTextBuffers(4);
        this.addText("\u4ea4  \u6613", 64, 5, 16777215, 2, 0);
        this.addText("\u5bfc    \u5e08", 64, 35, 16702720, 2, 1);
        this.addText("\u5546    \u5e97", 64, 60, 16702720, 2, 2);
        this.addText("\u79bb    \u5f00", 64, 85, 16702720, 2, 3);
    }

    /**
     * Two-list shop: shop items with their names on the left, owned items with name and count on
     * the right, and the prices of whichever list is active in the middle column at x 64. Rows are
     * 18 px apart and shifted by their page offset.
     */
    private void drawInventory(Graphics graphics) {
        int leftY = 0;
        int rightY = 0;
        int textIndex = 0;
        graphics.setColor(7949062);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawFrame(graphics, 4, 17, 51, 116);
        drawFrame(graphics, 75, 17, 124, 116);
        // Past the first five rows, an up arrow shows over the active list.
        if (this.menuIndex > 4) {
            int arrowX;
            if (this.listMode) {
                arrowX = 28;
            } else {
                arrowX = 100;
            }
            drawArrow(graphics, arrowX, 18, 1);
        }
        if (this.controller.shopItems != null && (this.controller.shopItems.length > 10 ? this.skillScroll > -180 : this.skillScroll > -90)) {
            drawArrow(graphics, 28, 114, 3);
        }
        if (itemIds != null && itemIds.length > 5 && (itemIds.length > 10 ? this.bagScroll > -180 : this.bagScroll > -90)) {
            drawArrow(graphics, 100, 114, 3);
        }
        // Clipping to x 59 while the strip starts at x 23 shows strip column 36, the fifth 9-pixel
        // icon, above the price column.
        graphics.setClip(59, 2, 9, 9);
        graphics.drawImage(this.iconImage, 23, 2, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.listMode) {
            int count;
            if (itemIds != null) {
                // Buffer sized generously for the active list's prices plus all names, counts and
                // the title slot.
                count = this.controller.shopItems.length * 2 + itemIds.length * 2;
            } else {
                count = this.controller.shopItems.length * 2;
            }
            this.initTextBuffers(count + 1);
            int offsetY = 0;
            drawCursor(graphics, 8, 30 + this.skillCursorY);
            if (this.controller.shopItems != null) {
                for (int listIndex = 0; listIndex < this.controller.shopItems.length; listIndex++) {
                    this.addText(Integer.toString(this.controller.player.items[this.controller.shopItems[listIndex]].price), 64, 26 + offsetY + this.skillScroll, 16773526, 2, textIndex++);
                    offsetY += 18;
                }
            }
        } else {
            int count;
            if (itemIds != null) {
                count = itemIds.length * 3 + this.controller.shopItems.length;
            } else {
                count = this.controller.shopItems.length;
            }
            this.initTextBuffers(count + 1);
            int offsetY = 0;
            drawCursor(graphics, 78, 30 + this.itemScroll);
            if (itemIds != null) {
                // The right list walks player.items and takes each entry with a positive count, in
                // array order, rather than walking itemIds.
                for (int listIndex = 0; listIndex < this.controller.player.items.length; listIndex++) {
                    if (this.controller.player.items[listIndex].count > 0) {
                        this.addText(Integer.toString(this.controller.player.items[listIndex].price), 64, 26 + offsetY + this.bagScroll, 16773526, 2, textIndex++);
                        offsetY += 18;
                    }
                }
            }
        }
        if (this.controller.shopItems != null) {
            for (int index = 0; index < this.controller.shopItems.length; index++) {
                this.addText(this.controller.player.items[this.controller.shopItems[index]].name, 29, 25 + leftY + this.skillScroll, 16777215, 2, textIndex++);
                leftY += 18;
            }
        }
        if (itemIds != null) {
            for (int index = 0; index < this.controller.player.items.length; index++) {
                if (this.controller.player.items[index].count > 0) {
                    this.addText(this.controller.player.items[index].name, 98, 25 + rightY + this.bagScroll, 16777215, 2, textIndex++);
                    this.addText(Integer.toString(this.controller.player.items[index].count), 120, 26 + rightY + this.bagScroll, 16777215, 2, textIndex++);
                    rightY += 18;
                }
            }
            // The no-item line is queued only when itemIds is null.
            return;
        }
        this.addText("\u65e0\u9053\u5177", 98, 25 + this.bagScroll, 16777215, 2, textIndex);
    }

    private void drawSkillPage(Graphics graphics) {
        // Cursor rows 0 to 3 are 15 px apart from y 20; row 4 (learn skill) sits lower at y 106.
        int cursorOffset = this.menuIndex < 4 ? this.menuIndex * 15 : 86;
        String skillName = "";
        // The level-up price grows with level: 40 + level * 40. Example: level 3 costs 160.
        String levelCost = Integer.toString(40 + this.controller.player.level * 40);
        graphics.setColor(7949062);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int limit;
        int cost;
        switch (this.skillIndex) {
            case 2:
                skillName = "\u5fc5\u6740\u6280";
                skillExpCost = 250;
                limit = 400;
                skillGoldCost = limit;
                break;
            case 3:
                skillName = "\u8150\u8680\u672f";
                skillExpCost = 50;
                limit = 100;
                skillGoldCost = limit;
                break;
            case 4:
                skillName = "\u56de\u751f\u672f";
                cost = 150;
                skillExpCost = cost;
                limit = 200;
                skillGoldCost = limit;
                break;
            case 5:
                skillName = "\u6076\u9b54\u5492";
                skillExpCost = 50;
                limit = 600;
                skillGoldCost = limit;
                break;
            case 6:
                skillName = "\u9ebb\u75f9\u672f";
                cost = 100;
                skillExpCost = cost;
                limit = 200;
                skillGoldCost = limit;
                break;
            default:
                break;
        }
        // A learned skill replaces its name with a fixed label while the costs stay shown.
        if (this.controller.player.unlocked[this.skillIndex]) {
            skillName = "\u5df2\u5b66\u4e60";
        }
        graphics.setClip(5, 98, 16, 16);
        graphics.drawImage(this.skillImage, 5 - this.skillIndex * 16, 98, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.skillIndex > 2) {
            drawArrow(graphics, 10, 117, 4);
        }
        if (this.skillIndex < this.controller.player.unlocked.length - 2) {
            drawArrow(graphics, 60, 117, 2);
        }
        // Three clipped views of the icon strip: strip offsets of 27, 36 and 27 px show its
        // fourth, fifth and fourth icons beside the price columns.
        graphics.setClip(105, 3, 9, 9);
        graphics.drawImage(this.iconImage, 78, 3, 20);
        graphics.setClip(80, 85, 9, 9);
        graphics.drawImage(this.iconImage, 44, 85, 20);
        graphics.setClip(105, 85, 9, 9);
        graphics.drawImage(this.iconImage, 78, 85, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        drawCursor(graphics, 2, 20 + cursorOffset);
        this.initTextBuffers(13);
        this.addText("\u80fd\u529b\u63d0\u5347", 5, 0, 16777215, 1, 0);
        this.addText("\u63d0\u9ad85\u70b9\u653b\u51fb", 5, 15, 16777215, 1, 1);
        this.addText("\u63d0\u9ad85\u70b9\u9632\u5fa1", 5, 30, 16777215, 1, 2);
        this.addText("\u589e\u52a0500\u70b9\u751f\u547d", 5, 45, 16777215, 1, 3);
        this.addText("\u63d0\u9ad81\u9636\u5723\u529b", 5, 60, 16777215, 1, 4);
        this.addText("\u5b66\u4e60\u6280\u80fd", 5, 85, 16777215, 1, 5);
        this.addText("20", 110, 15, 16777215, 2, 6);
        this.addText("20", 110, 30, 16777215, 2, 7);
        this.addText("20", 110, 45, 16777215, 2, 8);
        this.addText(levelCost, 110, 60, 16777215, 2, 9);
        this.addText(skillName, 25, 100, 16777215, 1, 10);
        this.addText(Integer.toString(skillGoldCost), 85, 100, 16777215, 2, 11);
        this.addText(Integer.toString(skillExpCost), 110, 100, 16777215, 2, 12);
    }

    /**
     * Map cursor of state 13: yellow corner marks frame a 24 by 24 square at the sprite. They are
     * drawn when animTick reaches 3, then it restarts, so the marks show on one frame in three.
     */
    private void drawSelectionBlink(Graphics graphics) {
        this.controller.mapView.drawMap(graphics, this.controller.player.tileX, this.controller.player.tileY);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int x = this.controller.player.sprite.x;
        int y = this.controller.player.sprite.y + 4;
        if (this.animTick >= 3) {
            this.animTick = 0;
            graphics.setColor(16776960);
            graphics.drawLine(x, y, x + 4, y);
            graphics.drawLine(x + 20, y, x + 24, y);
            graphics.drawLine(x, y + 24, x + 4, y + 24);
            graphics.drawLine(x + 20, y + 24, x + 24, y + 24);
            graphics.drawLine(x, y, x, y + 4);
            graphics.drawLine(x, y + 20, x, y + 24);
            graphics.drawLine(x + 24, y, x + 24, y + 4);
            graphics.drawLine(x + 24, y + 20, x + 24, y + 24);
        }
        this.animTick++;
    }

    /**
     * Only text; paint has already cleared the screen to black.
     */
    private void drawGameLost() {
        this.initTextBuffers(2);
        this.addText("\u6e38\u620f\u5931\u8d25", 64, 55, 16777215, 2, 0);
        this.addText("\u6309\u5de6\u952e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", 64, 70, 16777215, 2, 1);
    }

    private void drawScrollingText() {
        int size = this.lines.size();
        this.initTextBuffers(size);
        for (int line = 0; line < size; line++) {
            this.addText((String) this.lines.elementAt(line), 5, 110 + 20 * line - this.menuScroll, 16768179, 1, line);
        }
    }

    /**
     * The message box draws over the current map. Type 2 shows the current enemy's gold and exp
     * (only if that entity is not null), 3 shows tipText, 4 the floor number mapIndex + 1, and 5
     * to 7 fixed lines; any other type leaves the box empty.
     */
    private void drawMessageBox(Graphics graphics, int type) {
        this.controller.mapView.drawMap(graphics, this.controller.player.tileX, this.controller.player.tileY);
        this.controller.player.sprite.draw(graphics, this.screenWidth, this.screenHeight);
        drawFrame(graphics, 17, 60, 110, 76);
        StringBuffer buffer = new StringBuffer();
        int color = 16777215;
        switch (type) {
            case 2:
                if (this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount] != null) {
                    buffer.append(Integer.toString(this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].gold));
                    buffer.append("\u91d1\u5e01\u3001");
                    buffer.append(Integer.toString(this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].exp));
                    buffer.append("\u7cbe\u9b44");
                }
                break;
            case 3:
                {
                    buffer.append(this.controller.tipText);
                    break;
                }
            case 4:
                {
                    buffer.append("\u7b2c ");
                    buffer.append(Integer.toString(this.controller.mapIndex + 1));
                    buffer.append(" \u5c42");
                    break;
                }
            case 5:
                {
                    buffer.append("\u78b0\u89e6\u9677\u9631");
                    break;
                }
            case 6:
                {
                    buffer.append("\u83b7\u5f97100\u91d1\u5e01\u548c");
                    buffer.append(this.controller.tipText);
                    break;
                }
            case 7:
                {
                    buffer.append("\u5341\u5206\u5371\u9669");
                    break;
                }
            default:
                break;
        }
        this.initTextBuffers(1);
        this.addText(buffer.toString(), 64, 62, color, 2, 0);
    }

    private void drawPausedScreen() {
        this.initTextBuffers(1);
        this.addText("\u6682\u505c\u4e2d\uff0c\u5de6\u952e\u7ee7\u7eed", 64, 60, 16777215, 2, 0);
    }

    /**
     * Loads one image per type code only when its field is null: types 4 and 13 come from .dat
     * resources through loadImageResource, the others from PNG files. Every call then runs the
     * collector and sleeps 10 ms, even when nothing was loaded, and any exception leaves the field
     * as it was.
     */
    public final void loadImage(byte type) {
        try {
            switch (type) {
                case 1:
                    if (this.logoImage1 == null) {
                        this.logoImage1 = Image.createImage("/logo1.png");
                    }
                    break;
                case 2:
                    if (this.logoImage2 == null) {
                        this.logoImage2 = Image.createImage("/logo2.png");
                    }
                    break;
                case 4:
                    if (this.startImage == null) {
                        this.startImage = this.loadImageResource("/start");
                    }
                    break;
                case 7:
                    if (this.iconImage == null) {
                        this.iconImage = Image.createImage("/ico.png");
                    }
                    break;
                case 13:
                    if (this.skillImage == null) {
                        this.skillImage = this.loadImageResource("/skill");
                    }
                    break;
                default:
                    break;
            }
            System.gc();
            Thread.sleep(10L);
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the reference for the type code so the collector can reclaim the image; later draws of
     * that image need a fresh loadImage first.
     */
    public final void releaseImage(byte type) {
        switch (type) {
            case 1:
                this.logoImage1 = null;
                break;
            case 2:
                this.logoImage2 = null;
                break;
            case 4:
                this.startImage = null;
                break;
            case 7:
                this.iconImage = null;
                break;
            case 13:
                this.skillImage = null;
                break;
            default:
                break;
        }
        System.gc();
    }

    /**
     * Reads the resource name plus .dat fully in 5689-byte chunks, changes the five bytes at
     * offsets 26 to 30, and decodes the result. A missing resource, data shorter than 31 bytes, or
     * any decoding error returns null.
     */
    public final Image loadImageResource(String name) {
        Image image = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] bytes = new byte[5689];
        InputStream resourceAsStream = this.getClass()
                .getResourceAsStream(new StringBuffer(String.valueOf(name)).append(".dat").toString());
        try {
            if (resourceAsStream != null) {
                int read;
                while ((read = resourceAsStream.read(bytes, 0, bytes.length)) > 0) {
                    stream.write(bytes, 0, read);
                }
                byte[] data = stream.toByteArray();
                resourceAsStream.close();
                // undo the shift applied to these stored image bytes
                for (int index = 26; index < 31; index++) {
                    data[index]--;
                }
                return Image.createImage(data, 0, data.length);
            }
        } catch (Exception ex) {
        }
        return image;
    }

    /**
     * Must run before addText in the same frame: it replaces all five arrays with new ones of
     * count slots and turns drawing on. addText with an index of count or more throws.
     */
    private void initTextBuffers(int count) {
        this.clearTextBuffers();
        this.textLines = new String[count];
        this.textColor = new int[count];
        this.textX = new int[count];
        this.textY = new int[count];
        this.textAlign = new int[count];
        this.textPending = true;
    }

    /**
     * Turns drawing off and drops the arrays; calling addText after this and before
     * initTextBuffers fails on the null arrays.
     */
    private void clearTextBuffers() {
        this.textPending = false;
        if (this.textLines != null) {
            this.textLines = null;
        }
        if (this.textColor != null) {
            this.textColor = null;
        }
        if (this.textX != null) {
            this.textX = null;
        }
        if (this.textY != null) {
            this.textY = null;
        }
        if (this.textAlign != null) {
            this.textAlign = null;
        }
    }

    /**
     * Fills slot index of every parallel array; a later call with the same index overwrites the
     * earlier line.
     */
    private void addText(String text, int x, int y, int color, int align, int index) {
        this.textLines[index] = text;
        this.textColor[index] = color;
        this.textX[index] = x;
        this.textY[index] = y;
        this.textAlign[index] = align;
    }

    /**
     * Picks the text for gameState 8, 14 or 17 and wraps it to 123 px (screen width minus 5); any
     * other state wraps an empty string, which leaves lines empty and textEnd 0.
     */
    public final void loadStoryText() {
        String text = "";
        String story;
        switch (GameLogic.gameState) {
            case 8:
                story = "        \u5815\u5929\u4f7f\u5012\u5728\u4e86\u5357\u8363\u591c\u96e8\u7684\u811a\u4e0b\uff0c\u9762\u524d\u90a3\u9690\u9690\u7684\u7ea2\u5149\uff0c\u5c31\u662f\u4f20\u8bf4\u4e2d\u7684\u529b\u91cf\uff0c\u5357\u8363\u591c\u96e8\u5fae\u5fae\u505c\u987f\uff0c\u611f\u53d7\u4e0b\u4ed6\u6700\u540e\u7684\u5e73\u51e1\uff0c\u7247\u523b\u4e4b\u540e\uff0c\u4ed6\u7684\u8eab\u5f71\u878d\u5165\u7ea2\u5149\u3002\u6b64\u540e\uff0c\u529b\u53ef\u654c\u56fd\u7684\u5357\u8363\u591c\u96e8\u518d\u4e5f\u65e0\u6cd5\u8e0f\u51fa\u9547\u5996\u6bbf\u4e00\u6b65\uff0c\u6210\u4e3a\u4e86\u65b0\u4e00\u4ee3\u7684\u9547\u5996\u6bbf\u5b88\u62a4\u8005\u3002\u65e0\u6570\u7684\u82f1\u96c4\uff0c\u65e0\u6cd5\u62b5\u5fa1\u7684\u8bf1\u60d1\uff0c\u6709\u591a\u5c11\uff0c\u53c8\u5c06\u8e0f\u4e0a\u5f81\u7a0b\uff1f";
                text = story;
                break;
            case 14:
                story = "\u6e38\u620f\u901a\u8fc7\u6218\u6597\u79ef\u7d2f\u8d44\u6e90\uff0c\u901a\u8fc7\u8d44\u6e90\u63d0\u5347\u5c5e\u6027\u6216\u8d2d\u4e70\u9053\u5177\u6280\u80fd\uff0c\u5e76\u6700\u7ec8\u6218\u80dc\u654c\u4eba\u3002\u5728\u5145\u6ee1\u5371\u9669\u63a2\u7d22\u4e2d\uff0c\u9677\u9631\u53ef\u7528\u77f3\u5934\u586b\u8865\uff0c\u5371\u5899\u53ef\u76f4\u63a5\u7834\u574f\u3002\u6218\u6597\u4e3a\u534a\u81ea\u52a8\u65b9\u5f0f\u8fdb\u884c\uff0c\u4f1a\u968f\u673a\u51fa\u73b0\u516d\u4f4d\u6570\u5b57\uff0c\u82e5\u5728\u4e09\u56de\u5408\u5185\u8f93\u5165\u5b8c\u6bd5\uff0c\u5219\u6280\u80fd\u5f00\u542f\u3002\u5f53\u62e5\u6709\u56db\u4e2a\u4ee5\u4e0a\u6280\u80fd\u65f6\u53ef\u5f00\u542f\u53cc\u500d\u5a01\u529b\u3002";
                text = story;
                break;
            case 17:
                story = "      \u654c\u56fd\u7684\u519b\u961f\uff0c\u5982\u5669\u68a6\u822c\u7a81\u88ad\u4e86\u4e07\u661f\u6751\uff0c\u6700\u7ec8\u6751\u5e84\u88ab\u5168\u90e8\u6467\u6bc1\uff0c\u9192\u6765\u7684\u5357\u8363\u591c\u96e8\u9762\u5bf9\u7740\u6ee1\u76ee\u75ae\u75cd\u7684\u5bb6\u56ed\uff0c\u51b3\u5fc3\u590d\u4ec7\u3002\u51e0\u756a\u5468\u6298\uff0c\u7ec8\u4e8e\uff0c\u4f20\u8bf4\u4e2d\u7684\u9547\u5996\u6bbf\u5c31\u5728\u773c\u524d\uff0c\u90a3\u4f3c\u66fe\u8840\u67d3\u7684\u5927\u95e8\u6210\u4e3a\u4e86\u65e0\u6570\u82f1\u96c4\u7684\u7ec8\u7ae0\uff0c\u800c\u8fd9\u91cc\u6240\u80fd\u53d6\u5230\u7684\u53ef\u4ee5\u5ffd\u89c6\u4e00\u5207\u7684\u529b\u91cf\uff0c\u662f\u590d\u4ec7\u7684\u552f\u4e00\u5e0c\u671b\uff0c\u5357\u8363\u591c\u96e8\u522b\u65e0\u9009\u62e9\uff0c\u5c31\u6b64\u8e0f\u4e0a\u5f81\u7a0b\u2026\u2026";
                text = story;
                break;
            default:
                break;
        }
        this.lines = this.wrapText(text, this.font, this.screenWidth - 5, "++++");
    }

    /**
     * Greedy line breaker. Each pass cuts the rest of the text at a newline if the text before it
     * fits, otherwise at the longest prefix that fits maxWidth, optionally moved back to just
     * after a break character. On any exception it returns the lines found so far and leaves
     * textEnd unchanged.
     */
    private Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector vector = new Vector<>();
        String rest = text;
        // The first line's search starts at a width guess of one character.
        int previousEnd = 1;
        int count = 0;
        try {
            while (!rest.equals("")) {
                int indexOf;
                // A newline is only used as the break when the text before it (measured up to one
                // character short) is narrower than maxWidth; a newline at index 0 yields an empty
                // line.
                if ((indexOf = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, indexOf - 1)) >= maxWidth) {
                    indexOf = -1;
                }
                search: {
                    if (indexOf == -1) {
                        if (previousEnd > rest.length()) {
                            indexOf = rest.length();
                        } else {
                            indexOf = previousEnd;
                            // The search walks from the previous line's length, downward if that
                            // prefix is already too wide and upward otherwise. Example: with 12 px
                            // characters and a 123 px limit, the first line grows from 1 to 10
                            // characters, since 10 fit in 120 px and 11 need 132.
                            int step = font.stringWidth(rest.substring(0, indexOf)) > maxWidth ? -1 : 1;
                            if (indexOf < rest.length()) {
                                // Stops once the prefix fits and one more character would not, or
                                // when the index reaches the end of the text.
                                while ((font.stringWidth(rest.substring(0, indexOf)) > maxWidth
                                        || font.stringWidth(rest.substring(0, indexOf + 1)) <= maxWidth)
                                        && (indexOf += step) != rest.length()) {}
                            }
                        }
                        // Moves the cut back to just after the last character found in breakChars;
                        // if none occurs in the line, the width-based cut is restored.
                        if (!breakChars.equals("")) {
                            int start = indexOf;
                            if (indexOf < rest.length()) {
                                do {
                                    if (breakChars.indexOf(rest.substring(indexOf - 1, indexOf)) != -1) {
                                        break search;
                                    }
                                } while (--indexOf != 0);
                                indexOf = start;
                            }
                        }
                    }
                }
                // This value seeds the next line's search.
                previousEnd = indexOf;
                vector.addElement(rest.substring(0, indexOf));
                String next;
                // After a newline break, the newline itself is dropped from the rest; after a
                // width break, the rest starts at the cut and the loop continues.
                if (indexOf == rest.length()) {
                    next = "";
                } else {
                    if (!(rest = rest.substring(indexOf)).substring(0, 1).equals("\n")) {
                        continue;
                    }
                    next = rest.substring(1);
                }
                rest = next;
            }
            // textEnd is the number of lines. It is cast to byte, so counts above 127 wrap to
            // negative. The scroll screens stop at textEnd * 20 plus a margin.
            this.textEnd = (byte) vector.size();
            return vector;
        } catch (Exception ex) {
        }
        return vector;
    }

    /**
     * Select (left soft key or '5') acts on the entry; down (-2 or '8') and up (-1 or '2') move
     * between entries 0 and 3, and other keys do nothing.
     */
    private void handleTitleKey(int key) {
        switch (key) {
            case -6:
            case 53:
                switch (this.menuIndex) {
                    case 0:
                        this.animTick = 0;
                        // New game: prepare, restart, then the intro state with its scroll at 0.
                        // loadStoryText picks its text from GameLogic.gameState, so it runs after
                        // the state is set.
                        this.prepareGame();
                        this.controller.restartGame();
                        this.menuScroll = 0;
                        this.controller.setState((byte) 17);
                        this.loadStoryText();
                        break;
                    case 1:
                        // Continue: gameStage 1 makes a later visit to help return to the in-game
                        // menu.
                        this.prepareGame();
                        gameStage = 1;
                        this.controller.loadGame();
                        this.controller.setState((byte) 0);
                        break;
                    case 2:
                        this.menuScroll = 0;
                        this.controller.setState((byte) 14);
                        break;
                    case 3:
                        // Ends the MIDlet through ZhengCheng.instance.quit().
                        ZhengCheng.instance.quit();
                        break;
                    default:
                        break;
                }
                this.menuIndex = 0;
                break;
            case -2:
            case 56:
                if (this.menuIndex < 3) {
                    this.menuIndex++;
                    break;
                }
                return;
            case -1:
            case 50:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Right soft key leaves help, right and left arrows (or '6' and '4') change page and reset the
     * scroll, and down and up scroll the page by 15 px within its limit.
     */
    private void handleHelpKey(int key) {
        scrollLimit:
        switch (key) {
            case -7:
                {
                    this.menuScroll = 0;
                    this.menuIndex = 0;
                    // From a running game help returns to the in-game menu (state 2), otherwise to
                    // the title (state 15).
                    if (gameStage == 1) {
                        this.controller.setState((byte) 2);
                    } else {
                        this.controller.setState((byte) 15);
                    }
                    break;
                }
            case -4:
            case 54:
                if (this.menuIndex < 4) {
                    this.menuScroll = 0;
                    this.menuIndex++;
                }
                break;
            case -3:
            case 52:
                if (this.menuIndex > 0) {
                    this.menuScroll = 0;
                    this.menuIndex--;
                }
                break;
            case -2:
            case 56:
                // Pages 0 and 3 may scroll to -45, page 1 to -75 and page 2 to -105; at the limit,
                // or on page 4, break scrollLimit skips the step. Example: page 0 scrolls 0, -15,
                // -30, -45 and then stops.
                switch (this.menuIndex) {
                    case 0:
                    case 3:
                        if (this.menuScroll > -45) {
                            break;
                        }
                        break scrollLimit;
                    case 1:
                        if (this.menuScroll > -75) {
                            break;
                        }
                        break scrollLimit;
                    case 2:
                        if (this.menuScroll > -105) {
                            break;
                        }
                        break scrollLimit;
                    default:
                        break scrollLimit;
                }
                this.menuScroll -= 15;
                break;
            case -1:
            case 50:
                if (this.menuScroll < 0) {
                    this.menuScroll += 15;
                }
                break;
            default:
                break;
        }
        // While on the second page, every key reloads the wrapped text; loadStoryText picks the
        // help text because the state here is 14.
        if (this.menuIndex == 1) {
            this.loadStoryText();
        }
    }

    /**
     * Select skips the intro and starts play on the map, the same end updateStoryScroll reaches by
     * itself.
     */
    private void handleStoryKey(int key) {
        switch (key) {
            case -6:
            case 53:
                gameStage = 1;
                this.controller.setState((byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Right soft key returns to the map; select acts on entries 0 to 2, and up and down move
     * between them.
     */
    private void handleGameMenuKey(int key) {
        switch (key) {
            case -7:
                this.menuIndex = 0;
                this.controller.setState((byte) 0);
                break;
            case -6:
            case 53:
                {
                    switch (this.menuIndex) {
                        case 0:
                            this.menuIndex = 0;
                            // Saving goes straight back to the map.
                            this.controller.saveGame();
                            this.controller.setState((byte) 0);
                            return;
                        case 1:
                            this.menuScroll = 0;
                            this.menuIndex = 0;
                            this.controller.setState((byte) 14);
                            return;
                        case 2:
                            // Going back to the title drops every cached image and the player
                            // sprite image, then reloads the start image that prepareGame freed.
                            // gameStage 2 makes help return to the title.
                            for (int index = 0; index < this.imageCache.length; index++) {
                                this.imageCache[index] = null;
                            }
                            this.controller.player.sprite.image = null;
                            this.loadImage((byte) 4);
                            this.menuIndex = 0;
                            this.menuScroll = 0;
                            gameStage = 2;
                            this.controller.setState((byte) 15);
                            return;
                        default:
                            return;
                    }
                }
            case -2:
            case 56:
                if (this.menuIndex < 2) {
                    this.menuIndex++;
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleMapKey(int key) {
        // Keys are ignored while a step is running or an arrow is held, so only one move starts at
        // a time. Arrows only set heldKey; updateGameMap turns it into movement on the next
        // frames.
        if (GameLogic.moveDir == 0 && heldKey == 0) {
            switch (key) {
                case -6:
                    this.controller.setState((byte) 2);
                    break;
                case -4:
                case 54:
                    heldKey = 2;
                    return;
                case -3:
                case 52:
                    heldKey = 4;
                    return;
                case -2:
                case 56:
                    heldKey = 3;
                    return;
                case -1:
                case 50:
                    heldKey = 1;
                    return;
                // Digit keys '0', '1', '3', '7' and '9' open controller functions directly, and
                // the left soft key opens the in-game menu.
                case 48:
                    this.controller.onStatusKey();
                    return;
                case 49:
                    this.controller.confirmAction();
                    return;
                case 51:
                    this.controller.onGuideKey();
                    return;
                case 55:
                    this.controller.onWingsKey();
                    return;
                case 57:
                    this.controller.onMagicKey();
                    return;
                default:
                    break;
            }
        }
    }

    private void handleBattleKey(int key) {
        // The left soft key settles the rest of the fight at once when not in mode 2 and no skill
        // turns remain: the estimated hp cost is subtracted and the battle finishes.
        if (key == -6 && this.controller.player.mode != 2 && this.controller.skillTurns == 0) {
            int hp = this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].hp;
            int attack = this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].attack;
            int defense = this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].defense;
            // netAttack is what each player hit removes from the enemy's hp: player.attack minus
            // enemy defense. excess is what each enemy hit removes from player.hp: enemy attack
            // minus player.defense.
            int netAttack = this.controller.player.attack - defense;
            int excess = attack - this.controller.player.defense;
            int turns;
            int damage;
            int base;
            int multiplier;
            if (netAttack > 0) {
                if (excess <= 0) {
                    turns = hp / netAttack;
                    if (hp % netAttack != 0) {
                        turns++;
                    }
                } else {
                    // When the enemy can hurt the player, attackRound decides whether the enemy
                    // gets one extra hit. Example: hp 100, netAttack 30, excess 10 gives 3 enemy
                    // hits (30) with attackRound set, and 40 without it.
                    if (this.controller.attackRound) {
                        damage = hp % netAttack != 0 ? excess * (hp / netAttack) : excess * (hp / netAttack - 1);
                    } else {
                        if (hp % netAttack != 0) {
                            base = excess;
                            multiplier = hp / netAttack;
                        } else {
                            base = excess;
                            multiplier = hp / netAttack - 1;
                        }
                        damage = base * multiplier + excess;
                    }
                    turns = damage;
                }
            } else {
                // If the player cannot damage the enemy, every point of enemy hp counts as one
                // enemy hit of at least 1. Example: hp 50, excess 5, attackRound set costs 250.
                if (excess <= 0) {
                    excess = 1;
                }
                if (this.controller.attackRound) {
                    damage = excess * hp;
                } else {
                    base = excess;
                    multiplier = hp;
                    damage = base * multiplier + excess;
                }
                turns = damage;
            }
            if (turns <= 0) {
                turns = 0;
            }
            // A cost equal to or above the remaining player.hp ends the game instead of finishing
            // the battle.
            if (turns >= this.controller.player.hp) {
                this.controller.gameOver();
            } else {
                this.controller.player.hp -= turns;
                this.controller.finishBattle();
            }
        }
        // While charging, digit keys '1' to '9' become 1 to 9; the last digit is passed on for
        // every key pressed, digits or not.
        if (this.controller.magicCharging) {
            switch (key) {
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    this.selectedDigit = key - 48;
                    break;
                default:
                    break;
            }
            this.controller.checkSequenceKey(this.selectedDigit);
        }
    }

    /**
     * Both keys call onStatusKey, the same call as '0' on the map.
     */
    private void handleInfoKey(int key) {
        switch (key) {
            case -7:
            case 48:
                this.controller.onStatusKey();
                break;
            default:
                break;
        }
    }

    /**
     * Right soft key or '9' leaves the panning view, zeroing the pan tiles first; arrows set the
     * pan direction until released.
     */
    private void handleMoveKey(int key) {
        switch (key) {
            case -7:
            case 57:
                this.stepX = 0;
                this.stepY = 0;
                this.controller.onMagicKey();
                break;
            case -4:
            case 54:
                this.moveDirection = 2;
                return;
            case -3:
            case 52:
                this.moveDirection = 4;
                return;
            case -2:
            case 56:
                this.moveDirection = 3;
                return;
            case -1:
            case 50:
                this.moveDirection = 1;
                return;
            default:
                break;
        }
    }

    /**
     * Right soft key or '1' closes the item screen through confirmAction; select uses the item
     * under the cursor, and left and right move through itemIds.
     */
    private void handleItemKey(int key) {
        switch (key) {
            case -7:
            case 49:
                this.controller.confirmAction();
                this.menuIndex = 0;
                break;
            case -6:
            case 53:
                if (itemIds != null) {
                    if (this.controller.player.items[itemIds[this.menuIndex]].count > 0) {
                        this.controller.useItem(itemIds[this.menuIndex]);
                    }
                    // Once an item's count reaches zero, buildUsableItems rebuilds the usable
                    // list, and the cursor restarts at the first item.
                    if (this.controller.player.items[itemIds[this.menuIndex]].count == 0) {
                        if (this.menuIndex == itemIds.length - 1) {
                            this.menuIndex--;
                        }
                        this.controller.buildUsableItems();
                    }
                    this.menuIndex = 0;
                    break;
                }
                return;
            case -4:
            case 54:
                if (itemIds != null && this.menuIndex < itemIds.length - 1) {
                    this.menuIndex++;
                    break;
                }
                return;
            case -3:
            case 52:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Closing keys reset the columns and call onGuideKey. Right and left scroll the enemy columns
     * by 40 px each; right stops once only three columns remain ahead. Example: enemyCount 5
     * allows two steps, down to scrollY -80.
     */
    private void handleEnemyListKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case 51:
            case 53:
                this.menuIndex = 0;
                scrollY = 0;
                this.controller.onGuideKey();
                break;
            case -4:
            case 54:
                if (this.menuIndex < enemyCount - 3) {
                    scrollY -= 40;
                    this.menuIndex++;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.menuIndex > 0) {
                    scrollY += 40;
                    this.menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Right soft key or '7' closes through onWingsKey; select enters floor menuIndex only while
     * that map's ready flag is false.
     */
    private void handleTeleportKey(int key) {
        switch (key) {
            case -7:
            case 55:
                this.menuIndex = 0;
                this.controller.onWingsKey();
                break;
            case -6:
            case 53:
                if (!this.controller.maps[this.menuIndex].ready) {
                    this.controller.enterMap(this.menuIndex);
                    this.menuIndex = 0;
                    return;
                }
                break;
            case -4:
            case 54:
                // Right jumps a column (+6) and left jumps back (-6), down and up move by one.
                // Example: with 20 maps, down stops at 17 and right from 12 is refused because 17
                // is not below 17.
                if (this.menuIndex + 5 < this.controller.maps.length - 3) {
                    this.menuIndex += 6;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.menuIndex - 5 > 0) {
                    this.menuIndex -= 6;
                    return;
                }
                break;
            case -2:
            case 56:
                if (this.menuIndex < this.controller.maps.length - 3) {
                    this.menuIndex++;
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Right soft key returns to the map; select opens the skill page (state 11), the shop (state
     * 7) or returns to the map, then resets the cursor.
     */
    private void handleTradeKey(int key) {
        switch (key) {
            case -7:
                this.menuIndex = 0;
                this.controller.setState((byte) 0);
                break;
            case -6:
            case 53:
                {
                    switch (this.menuIndex) {
                        case 0:
                            this.controller.setState((byte) 11);
                            break;
                        case 1:
                            this.controller.setState((byte) 7);
                            break;
                        case 2:
                            this.controller.setState((byte) 0);
                            break;
                        default:
                            break;
                    }
                    this.menuIndex = 0;
                    return;
                }
            case -2:
            case 56:
                if (this.menuIndex < 2) {
                    this.menuIndex++;
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shop screen. listMode true works the left list (shopItems, items for sale); false works the
     * right list (the owned items in itemIds). Rows are 18 px apart and five fit, so each list
     * scrolls by whole pages of 90 px.
     */
    private void handleInventoryKey(int key) {
        switch (key) {
            // Leaving the shop resets every cursor and scroll offset and returns to the trade
            // menu.
            case -7:
                this.listMode = true;
                this.skillCursorY = 0;
                this.menuIndex = 0;
                this.skillScroll = 0;
                this.itemScroll = 0;
                this.bagScroll = 0;
                this.controller.setState((byte) 12);
                break;
            case -6:
            case 53:
                // On the left list select buys the item under the cursor and rebuilds itemIds; on
                // the right list it sells one, and selling the last one rebuilds itemIds and
                // resets the cursor.
                if (this.listMode) {
                    this.controller.buyItem(this.controller.shopItems[this.menuIndex]);
                    this.controller.buildUsableItems();
                    return;
                }
                if (itemIds != null) {
                    if (this.controller.player.items[itemIds[this.menuIndex]].count > 0) {
                        this.controller.sellItem(itemIds[this.menuIndex]);
                    }
                    if (this.controller.player.items[itemIds[this.menuIndex]].count == 0) {
                        this.controller.buildUsableItems();
                        this.skillCursorY = 0;
                        this.menuIndex = 0;
                        this.skillScroll = 0;
                        this.itemScroll = 0;
                        this.bagScroll = 0;
                        return;
                    }
                }
                break;
            // Left and right both swap lists and put the cursor back at the top of the new list.
            case -4:
            case -3:
            case 52:
            case 54:
                this.listMode = !this.listMode;
                this.skillCursorY = 0;
                this.menuIndex = 0;
                this.skillScroll = 0;
                this.itemScroll = 0;
                this.bagScroll = 0;
                return;
            case -2:
            case 56:
                if (this.listMode) {
                    if (this.controller.shopItems != null && this.menuIndex < this.controller.shopItems.length - 1) {
                        this.menuIndex++;
                        // Reaching row 5 or 10 turns to the next page; the cursor y is the row
                        // offset plus the page offset. Example: row 6 gives 108 - 90 = 18.
                        switch (this.menuIndex) {
                            case 5:
                                this.skillScroll = -90;
                                break;
                            case 10:
                                this.skillScroll = -180;
                                break;
                            default:
                                break;
                        }
                        this.skillCursorY = this.menuIndex * 18 + this.skillScroll;
                        return;
                    }
                    break;
                }
                if (itemIds != null && this.menuIndex < itemIds.length - 1) {
                    this.menuIndex++;
                    switch (this.menuIndex) {
                        case 5:
                            this.bagScroll = -90;
                            break;
                        case 10:
                            this.bagScroll = -180;
                            break;
                        default:
                            break;
                    }
                    this.itemScroll = this.menuIndex * 18 + this.bagScroll;
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.listMode) {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                        // Moving up to row 4 or 9 turns back to the previous page.
                        switch (this.menuIndex) {
                            case 4:
                                this.skillScroll = 0;
                                break;
                            case 9:
                                this.skillScroll = -90;
                                break;
                            case 10:
                                this.skillScroll = -180;
                                break;
                            default:
                                break;
                        }
                        this.skillCursorY = this.menuIndex * 18 + this.skillScroll;
                        return;
                    }
                    break;
                }
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    switch (this.menuIndex) {
                        case 4:
                            this.bagScroll = 0;
                            break;
                        case 9:
                            this.bagScroll = -90;
                            break;
                        case 10:
                            this.bagScroll = -180;
                            break;
                        default:
                            break;
                    }
                    this.itemScroll = this.menuIndex * 18 + this.bagScroll;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Right soft key goes back to the trade menu; select applies the upgrade of row menuIndex 0 to
     * 4. Left and right change the skill only on row 4, within 2 to unlocked.length - 2.
     */
    private void handleSkillLearnKey(int key) {
        switch (key) {
            case -7:
                this.menuIndex = 0;
                this.skillIndex = 2;
                this.controller.setState((byte) 12);
                break;
            case -6:
            case 53:
                this.controller.useUpgrade(this.menuIndex);
                return;
            case -4:
            case 54:
                if (this.skillIndex < this.controller.player.unlocked.length - 2 && this.menuIndex == 4) {
                    this.skillIndex++;
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.skillIndex > 2 && this.menuIndex == 4) {
                    this.skillIndex--;
                    return;
                }
                break;
            case -2:
            case 56:
                if (this.menuIndex < 4) {
                    this.menuIndex++;
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Map cursor. tileX is the column and tileY the row, each limited to 0 to 10, and they index
     * grid[tileY][tileX]. Every move calls updateHeroMovement.
     */
    private void handleMapMove(int key) {
        switch (key) {
            case -6:
            case 53:
                // Select on a grid value of 1 closes the cursor and returns to the map; a value of
                // 83 calls payForMagicGate.
                if (this.controller.maps[this.controller.mapIndex].grid[this.controller.player.tileY][this.controller.player.tileX] == 1) {
                    this.controller.setState((byte) 0);
                    return;
                }
                if (this.controller.maps[this.controller.mapIndex].grid[this.controller.player.tileY][this.controller.player.tileX] == 83) {
                    this.controller.payForMagicGate();
                }
                break;
            case -4:
            case 54:
                if (this.controller.player.tileX < 10) {
                    this.controller.player.tileX++;
                    this.controller.updateHeroMovement();
                    return;
                }
                break;
            case -3:
            case 52:
                if (this.controller.player.tileX > 0) {
                    this.controller.player.tileX--;
                    this.controller.updateHeroMovement();
                    return;
                }
                break;
            case -2:
            case 56:
                if (this.controller.player.tileY < 10) {
                    this.controller.player.tileY++;
                    this.controller.updateHeroMovement();
                    return;
                }
                break;
            case -1:
            case 50:
                if (this.controller.player.tileY > 0) {
                    this.controller.player.tileY--;
                    this.controller.updateHeroMovement();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Select returns to the map state and restarts the game.
     */
    private void handleGameLostKey(int key) {
        if (key == 53 || key == -6) {
            this.controller.setState((byte) 0);
            this.controller.restartGame();
        }
    }

    /**
     * Select returns to the title: cached images, the sprite image and the icon strip are dropped
     * and the start image is reloaded, and gameStage 2 makes help return to the title.
     */
    private void handleEndingKey(int key) {
        switch (key) {
            case -6:
            case 53:
                for (int index = 0; index < this.imageCache.length; index++) {
                    this.imageCache[index] = null;
                }
                this.controller.player.sprite.image = null;
                this.releaseImage((byte) 7);
                this.loadImage((byte) 4);
                this.menuIndex = 0;
                this.menuScroll = 0;
                gameStage = 2;
                this.controller.setState((byte) 15);
                break;
            default:
                break;
        }
    }

    /**
     * Only message types 2, 3 and 4 can be closed by key. The rest wait for the timer in
     * updateMessageBox.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case -6:
            case 53:
                if (screenId == 2) {
                    this.controller.afterBattle();
                    return;
                }
                // Type 2 continues through afterBattle, and types 3 and 4 return to the map.
                if (screenId != 3 && screenId != 4) {
                    break;
                }
                this.controller.setState((byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Only select (left soft key or '5') ends the pause.
     */
    private static void handlePausedKey(int key) {
        switch (key) {
            case -6:
            case 53:
                paused = false;
                break;
            default:
                break;
        }
    }

    /**
     * A pause takes every key first; otherwise the key goes to the handler for the current state.
     * States 16 (logos) and any unknown state ignore keys.
     */
    public final void keyPressed(int key) {
        System.gc();
        if (paused) {
            handlePausedKey(key);
        } else {
            switch (GameLogic.gameState) {
                case 0:
                    this.handleMapKey(key);
                    break;
                case 1:
                    this.handleBattleKey(key);
                    break;
                case 2:
                    this.handleGameMenuKey(key);
                    break;
                case 3:
                    this.handleMoveKey(key);
                    break;
                case 4:
                    this.handleEnemyListKey(key);
                    break;
                case 5:
                    this.handleTeleportKey(key);
                    break;
                case 6:
                    this.handleItemKey(key);
                    break;
                case 7:
                    this.handleInventoryKey(key);
                    break;
                case 8:
                    this.handleEndingKey(key);
                    break;
                case 9:
                    this.handleGameLostKey(key);
                    break;
                case 10:
                    this.handleDialogKey(key);
                    break;
                case 11:
                    this.handleSkillLearnKey(key);
                    break;
                case 12:
                    this.handleTradeKey(key);
                    break;
                case 13:
                    this.handleMapMove(key);
                    break;
                case 14:
                    this.handleHelpKey(key);
                    break;
                case 15:
                    this.handleTitleKey(key);
                    break;
                case 17:
                    this.handleStoryKey(key);
                    break;
                case 18:
                    this.handleInfoKey(key);
                    break;
                default:
                    break;
            }
        }
        System.gc();
    }

    /**
     * Only the map (state 0) and the panning view (state 3) react to releases: releasing any arrow
     * key stops the held movement.
     */
    public final void keyReleased(int key) {
        switch (GameLogic.gameState) {
            case 0:
                switch (key) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        heldKey = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (key) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        this.moveDirection = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * The first logo lasts 28 frames (about 1.1 s at 40 ms per frame), then the second logo is
     * loaded and the first released. The second starts loading the title image from its first
     * frame and after 30 frames opens the title with the cursor x at 60.
     */
    private void updateLogoScreen(Graphics graphics) {
        if (showingLogo1) {
            this.animTick++;
            if (this.animTick >= 28) {
                this.animTick = 0;
                showingLogo1 = false;
                this.loadImage((byte) 2);
                this.releaseImage((byte) 1);
                showingLogo2 = true;
            }
        }
        if (showingLogo2) {
            this.animTick++;
            if (this.animTick >= 1) {
                this.loadImage((byte) 4);
                if (this.animTick >= 30) {
                    this.animTick = 0;
                    showingLogo2 = false;
                    this.releaseImage((byte) 2);
                    this.menuScroll = 60;
                    this.controller.setState((byte) 15);
                }
            }
        }
        this.drawLogoScreen(graphics);
    }

    /**
     * Drops the previous screen's text, since the title draws only images.
     */
    private void updateTitleScreen(Graphics graphics) {
        if (this.textPending) {
            this.textPending = false;
        }
        this.drawTitleMenu(graphics);
    }

    /**
     * Intro text (state 17) rises 1 px per frame, and the game starts on the map once menuScroll
     * reaches textEnd * 20 + 180. Example: textEnd 12 takes 420 frames, about 17 s. handleStoryKey
     * lets select skip it.
     */
    private void updateStoryScroll(Graphics graphics) {
        if (this.menuScroll < this.textEnd * 20 + 180) {
            this.menuScroll++;
        } else {
            gameStage = 1;
            this.controller.setState((byte) 0);
        }
        this.drawScrollingLines();
    }

    private void updateMainMenu(Graphics graphics) {
        this.drawMainMenu(graphics);
    }

    /**
     * Drops the previous frame's text so none is drawn over the map. The HUD refreshes every frame
     * while the player is poisoned.
     */
    private void updateGameMap(Graphics graphics) {
        if (this.textPending) {
            this.textPending = false;
        }
        this.drawGameMap(graphics);
        if (this.controller.player.poisoned) {
            this.controller.updateHud();
        }
        // A step in progress continues every frame. A new direction is taken only while a key is
        // held and the previous step has ended (animStep 0).
        if (GameLogic.moveDir != 0) {
            this.controller.updateHeroMovement();
        } else if (heldKey != 0 && this.controller.animStep == 0) {
            this.controller.updateHeroDirection();
        }
        // Enemy frames toggle every 8 frames, about 320 ms at 40 ms per frame.
        if (this.frameTick >= 8) {
            this.updateEnemies();
            this.frameTick = 0;
        }
        this.frameTick++;
    }

    /**
     * Every 5 frames the battle advances a step. In mode 2, three sprite frame steps are followed
     * by a battle turn on the fourth; otherwise a turn runs when the sprite is on frame 1 and the
     * frame advances when not. A dead enemy finishes the battle.
     */
    private void updateBattle(Graphics graphics) {
        this.drawBattleScreen(graphics);
        if (this.frameTick >= 5) {
            if (this.controller.player.mode == 2) {
                if (this.turnCounter == 3) {
                    this.controller.updateBattleTurn();
                    this.turnCounter = 0;
                } else {
                    this.turnCounter++;
                    this.controller.player.sprite.nextFrame();
                }
            } else if (this.controller.maps[this.controller.mapIndex].entities[this.controller.handCount].hp > 0) {
                if (this.controller.player.sprite.frameIndex == 1) {
                    this.controller.updateBattleTurn();
                } else {
                    this.controller.player.sprite.nextFrame();
                }
            } else {
                this.controller.finishBattle();
            }
            this.frameTick = 0;
            this.updateEnemies();
        }
        this.frameTick++;
    }

    private void updateMoveScreen(Graphics graphics) {
        if (this.textPending) {
            this.textPending = false;
        }
        this.drawCornerMarks(graphics);
        // While a direction is held, each frame pans 24 px and one tile, within bounds. Example:
        // from baseX + offsetX = 0, right steps through -24 to -120 and once more to -144, since
        // -120 is still above -128, giving stepX 6.
        if (this.moveDirection != 0) {
            switch (this.moveDirection) {
                case 1:
                    if (baseY + offsetY < 0) {
                        offsetY += 24;
                        this.stepY--;
                    }
                    break;
                case 2:
                    if (baseX + offsetX > -128) {
                        offsetX -= 24;
                        this.stepX++;
                    }
                    break;
                case 3:
                    if (baseY + offsetY > -128) {
                        offsetY -= 24;
                        this.stepY++;
                    }
                    break;
                case 4:
                    if (baseX + offsetX < 0) {
                        offsetX += 24;
                        this.stepX--;
                    }
                    break;
                default:
                    break;
            }
            this.controller.updateHeroMovement();
        }
        if (this.frameTick >= 8) {
            this.updateEnemies();
            this.frameTick = 0;
        }
        this.frameTick++;
    }

    private void updateEnemyList(Graphics graphics) {
        if (this.frameTick >= 8) {
            this.updateEnemies();
            this.frameTick = 0;
        }
        this.frameTick++;
        this.drawEnemyList(graphics);
    }

    /**
     * Clearing heldKey here keeps a key held before the menu opened from moving the player on
     * return to the map.
     */
    private void updateTradeMenu(Graphics graphics) {
        heldKey = 0;
        this.drawTradeMenu(graphics);
    }

    private void updateSelectionBlink(Graphics graphics) {
        if (this.textPending) {
            this.textPending = false;
        }
        this.drawSelectionBlink(graphics);
    }

    /**
     * The closing text stops at textEnd * 20 + 120 and stays there; only the key handler leaves
     * this screen.
     */
    private void updateCreditsScroll(Graphics graphics) {
        if (this.menuScroll < this.textEnd * 20 + 120) {
            this.menuScroll++;
        }
        this.drawScrollingText();
    }

    /**
     * The box closes itself after 20 frames (about 0.8 s): type 2 goes on through afterBattle,
     * every other type returns to the map.
     */
    private void updateMessageBox(Graphics graphics) {
        heldKey = 0;
        this.drawMessageBox(graphics, screenId);
        if (this.loadTick >= 20) {
            this.loadTick = 0;
            if (screenId == 2) {
                this.controller.afterBattle();
            } else {
                this.controller.setState((byte) 0);
            }
        }
        this.loadTick++;
    }

    /**
     * A paused game shows only the pause line; otherwise the state picks one screen routine.
     */
    private void renderScene(Graphics graphics) {
        if (paused) {
            this.drawPausedScreen();
            return;
        }
        switch (GameLogic.gameState) {
            case 0:
                this.updateGameMap(graphics);
                return;
            case 1:
                this.updateBattle(graphics);
                return;
            case 2:
                this.updateMainMenu(graphics);
                return;
            case 3:
                this.updateMoveScreen(graphics);
                return;
            case 4:
                this.updateEnemyList(graphics);
                return;
            case 5:
                this.drawTeleportMenu(graphics);
                return;
            case 6:
                this.drawEquipment(graphics);
                return;
            case 7:
                this.drawInventory(graphics);
                return;
            case 8:
                this.updateCreditsScroll(graphics);
                return;
            case 9:
                this.drawGameLost();
                return;
            case 10:
                this.updateMessageBox(graphics);
                break;
            case 11:
                this.drawSkillPage(graphics);
                return;
            case 12:
                this.updateTradeMenu(graphics);
                return;
            case 13:
                this.updateSelectionBlink(graphics);
                return;
            case 14:
                this.drawHelpPage(graphics);
                return;
            case 15:
                this.updateTitleScreen(graphics);
                return;
            case 16:
                this.updateLogoScreen(graphics);
                return;
            case 17:
                this.updateStoryScroll(graphics);
                return;
            case 18:
                this.drawItemEffects(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * For each enemy n from 1 to allocCount, flips the value at lookup(-n) between 2n + 9 and 2n +
     * 10. Any other value is left alone. Example: for n = 3, 15 becomes 16 and 16 becomes 15.
     */
    private void updateEnemies() {
        for (int enemy = 1; enemy <= this.controller.allocCount; enemy++) {
            if (this.controller.mapView.lookup(-enemy) == (enemy << 1) + 9) {
                this.controller.mapView.setIndex(-enemy, (enemy << 1) + 10);
            } else if (this.controller.mapView.lookup(-enemy) == (enemy << 1) + 10) {
                this.controller.mapView.setIndex(-enemy, (enemy << 1) + 9);
            }
        }
    }

    /**
     * The platform calls hideNotify when the canvas leaves the screen; the game then stays paused
     * until select is pressed.
     */
    public final void hideNotify() {
        System.gc();
        paused = true;
    }

    /**
     * Frame loop: each pass requests a repaint and sleeps the rest of a 40 ms budget. repaint only
     * queues the paint, so the measured time covers the collector call and the request rather than
     * the drawing itself.
     */
    public final void run() {
        while (running) {
            System.gc();
            this.frameStart = System.currentTimeMillis();
            this.repaint();
            this.frameElapsed = System.currentTimeMillis() - this.frameStart;
            if (this.frameElapsed < 40L) {
                try {
                    Thread.sleep(40L - this.frameElapsed);
                } catch (Exception ex) {
                }
            }
        }
    }
}
