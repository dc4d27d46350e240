/*
 * Runs a set of game screens as one state machine keyed by the `state` number. setState and
 * resetState pick a state, reset its titles and cache its layout and soft-key icon. Each tick,
 * update() advances that state's animation: the slide wipe, the banner, typewritten script text,
 * the menu cursor and the logo timers. render() paints the same state. applyState clears the soft
 * keys and marks the screen unsettled, and the next update in a settling state calls
 * finishTransition to install the soft-key actions. Fonts, images and texts come from initFonts,
 * initImages and loadTexts, and the screens that draw them depend on those loads.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply menu labels, extra-level values, award and piece status, and the action taken
 * when a menu item fires.
 */
public abstract class GameScreen extends BaseCanvas {
    private static String lastLocale = null;

    /**
     * When set, loadStrings puts this prefix in front of most resource names, so "/menu.bin"
     * becomes "/xx_menu.bin" for prefix "xx".
     */
    public String localePrefix;

    public static final int[] noYesIds = { 1, 0 };

    // Text ids substituted for the %alien% tag
    private static int[] alienIndices = new int[] { 6, 7, 8, 9 };
    // Awards
    private static int[] awardIndices = new int[] { 14, 15, 16, 17 };
    /**
     * Text ids of each award's unlocked description, indexed the same way as awardIndices and
     * chosen by showAward.
     */
    private static int[] awardTextIndices = new int[] { 18, 19, 20, 21 };

    /**
     * Item codes for each menu id before openMenu filters them; codes 2, 7, 13, 17 and 19 are
     * rewritten or dropped there, and menus 8 and 9 use languageNames instead.
     */
    private static int[][] menuItemCodes = { { 2, 3, 4, 5, 6, 7, 8 }, { 9, 10, 12, 11 }, { 12, 13, 14, 15 }, { 17, 19 },
            { 0, 1 }, { 0, 1 }, { 16, 17 }, { 26, 27, 28, 29, 30, 31, 32 }, { 0, 1 }, { 0, 1 } };
    /**
     * Title string ids for the menu screen (state 81), indexed by menuIndex.
     */
    private static final int[] menuTitleIds = { 11, 21, 5, 12, 22, 23, 20, 7, 13, 13 };
    /**
     * A value of -1 means no prompt; menus 4 and 5 show strings 24 and 25 wrapped under the list.
     */
    private static int[] menuPromptIds = { -1, -1, -1, -1, 24, 25, -1, -1, -1, -1 };
    /**
     * When true, setSoftKeys also installs action 4 for that menu.
     */
    private static boolean[] menuHasBack = { false, false, true, true, false, false, false, true, false, false };
    /**
     * When true and not inGame, openMenu keeps the cursor position and updateSoftKeys shows icon
     * 0.
     */
    private static boolean[] menuFlagB = { true, false, true, true, false, false, false, false, false, false };
    /**
     * Title ids for help pages (state 82), indexed by pageIndex.
     */
    private static final int[] pageMenuCodes = { 6, 15, 4 };
    /**
     * Card fill colours as ARGB ints, indexed by byte 0 of a card's data; zonePatternColors holds
     * the matching colour for the pattern cells.
     */
    private static final int[] zoneColors = { -13219261, -10409432, -13356718 };
    private static final int[] zonePatternColors = { -12231082, -7718088, -12304277 };

    // The score that wins each award
    public static final int[] awardValues = { 12500, 37500, 50000, 70000 };

    /**
     * Unit steps for direction indices 0 to 3: up, down, right, left in screen coordinates.
     * startSlide and the wipe in render both use them.
     */
    private static int[] dirDx = { 0, 0, 1, -1 };
    private static int[] dirDy = { -1, 1, 0, 0 };

    public static final int[] startRoomX = { 1, 3, 1, 2, 1, 3 };
    public static final int[] startRoomY = { 1, 2, 3, 5, 5, 7 };
    public static final int[] startRoomSide = { 0, 1, 3, 0, 3, 2 };
    public static final int[] startRoomOffset = { 288, 144, 192, 192, 384, 720 };
    public static final int[] extraLevelCounts = { 5, 2, 2, 2, 2, 2, 6 };

    /**
     * Maps soft-key icon ids 0 to 7 to cornerSprite frames; ids 0, 1 and 2 share frame 0.
     */
    private static final int[] iconFrames = { 0, 0, 0, 2, 1, 3, 4, 5 };

    /**
     * The largest threshold not above scoreLag picks the step taken off it each tick. For example
     * 260 falls by 100 to 160, then by 50 to 110 and to 60, then by 10 per tick, then by 5. A lag
     * below 5 stays as it is.
     */
    private static final int[] scoreLagThresholds = { 5, 50, 100, 200, 1000 };
    private static final int[] scoreLagSteps = { 5, 10, 50, 100, 500 };

    /**
     * Used to read the MIDlet-Version property for the help text.
     */
    public Main midlet;
    /**
     * The state number that update, render, setSoftKeys and updateSoftKeys all switch on.
     */
    public int state;

    public boolean extrasUnlocked = false;

    // Menu state
    public int menuCursor, elapsedMillis;
    /**
     * showLoadingText enables the loading text in state 92. loaded gates the cursor animation in
     * state 81.
     */
    public boolean showLoadingText, loaded;
    /**
     * Starts at -1 so the first openNextLogo opens logo 0.
     */
    private int logoIndex = -1;
    /**
     * Milliseconds left on the current logo; state 90 subtracts elapsedMillis from it and both
     * logo states leave once it goes negative.
     */
    private int logoTimer;
    /**
     * loadStep drives the dot count of the loading text. titleId is a menuStrings index, or -1 for
     * none.
     */
    public int loadStep, titleId;
    private int promptId;

    // Visual layout
    private int topMargin;
    public int visibleHeight;
    /**
     * topMargin and bottomY bound the band where the scene is drawn. menuBottom is the top of the
     * soft-key row.
     */
    private int bottomY, footerHeight, menuBottom, menuBottomInner, menuMidY;
    private int rightX, rightXOffset, maxHelpScroll, textWrapWidth, minTextHeight;
    /**
     * Scrollbar geometry for help pages; barRange is how far the thumb can travel.
     */
    private int logoY, barX, barY, barHeight, barRange, barFillX, barFillY;
    private int panelX, panelY, panelWidth, panelHeight;
    private boolean hasBackKey;
    private int listX, listY, listMaxWidth, listTotalHeight;
    /**
     * The menu cursor steps through its sprite frames, then blinkTimer holds it for 40 ticks.
     */
    private int cursorFrame, blinkTimer;
    private BitmapFont fontSmall, fontBold;
    public String[] menuStrings;
    private String[] texts, helpTexts, dialogueTexts;
    public String[] localeCodes, languageNames;
    /**
     * Shared wrap buffer filled by ByteReader.layoutText; element 1 is read as the wrapped text
     * height. Script text, award text, menu prompts and help all write into it, so the latest
     * layout wins.
     */
    private int[] textLayout = new int[256];
    /**
     * Shared by the banner, script lines, award text, the logo prompt and the loading text. In the
     * script states, null means the next entry must be fetched.
     */
    private String currentText;
    /**
     * How many characters of currentText the typewriter has revealed.
     */
    private int textCharIndex;
    public boolean scriptDone;
    /**
     * bannerOffset is the height of the black strip, from 0 to 11. bannerX is the right edge of
     * the scrolling text, and it moves left 7 px per tick.
     */
    private int bannerOffset, bannerX, bannerY, bannerWidth;
    private byte[] scriptData;
    /**
     * Script entries whose tag byte equals targetTag are played. scriptOffset points at the next
     * entry. portraitSlot counts down through portraitSlideX to slide the portrait in.
     */
    private int targetTag, scriptOffset, portraitIndex, portraitSlot;
    private int awardIndex;
    private boolean awardLocked;
    /**
     * Pixel offset of the menu highlight bar; handleMenuEvent sets it and update eases it back to
     * 0.
     */
    private int slideOffset;
    private Animator swapAnimator = new Animator();
    /**
     * animFrame cycles 11 down to 0 and drives blinking. gridCols and gridRows count the 18 px
     * cells of the wipe.
     */
    private int animFrame, gridOffsetX, gridOffsetY, gridCols, gridRows;
    /**
     * slideCurrent moves 2 per tick toward slideMax when slideDirection is positive, or toward
     * slideMin when it is negative.
     */
    private int slideCurrent, slideMin, slideMax, slideDirection, slideDirIndex;
    /**
     * transitionDone is true only on the tick a slide finishes.
     */
    public boolean transitionDone, canContinue, inGame;
    public TileMap scene;
    public MoveOrder roster;
    public MoveOrder savedRoster;
    /**
     * How far the shown score trails roster.hudScore; paintStatusBar draws the difference.
     */
    private int scoreLag;
    /**
     * One entry per card. Byte 0 is the colour index and byte 1 the id tested by roster.isSeen.
     * Byte 2 is the column and byte 3 the row counted from the bottom. Bytes 4 to 30 hold the
     * 12x18 pattern bits. From byte 31 come a piece count with (item, x, y) triples, then a mark
     * count with (x, y) pairs.
     */
    public byte[][] cardData = new byte[26][];
    /**
     * Map camera in pixels, moved 4 px per scroll unit and clamped by scrollCamera.
     */
    private int cameraX, cameraY, minCameraX, maxCameraX, maxCameraY;
    /**
     * currentZone indexes TileConstants.softKeyIcons. selectedCard is the card whose player
     * position gets the map cursor.
     */
    public int currentZone, selectedCard, pageCount;

    private Image logoImage;
    private Image backgroundImage, awardImage, noteImage, barIcon;
    private Frame cursorSprite, arrowSprite;
    private Image portraitImage;
    private Frame gridSprite;
    private Image panelBackground;
    private Frame scrollSprite, cornerSprite;

    /**
     * hudBuffer is an offscreen 79x18 image that paintStatusBar redraws and render copies to (24,
     * 10).
     */
    private Image hudBackground, bossHudImage, hudBuffer;
    private Graphics hudGraphics;

    private Frame hudIcon1, hudIcon2, starSprite, digitSprite, pieceSprite;

    private Image awardPicture;
    private Image fullscreenImage;
    /**
     * Ids 8 and 9 are language menus, labelled from languageNames.
     */
    private int menuId = 0;

    public GameScreen(Main game, Display display) {
        super(display);
        this.midlet = game;
    }

    /**
     * While a slide is running it has priority: the tick only moves slideCurrent and skips every
     * other animation and the soft-key setup.
     */
    public final void update() {
        transitionDone = false;

        if (slideDirection > 0) {
            if (slideCurrent >= slideMax) {
                slideDirection = 0;
                transitionDone = true;
            }
            slideCurrent += 2;

            return;
        }
        if (slideDirection < 0) {
            slideCurrent -= 2;

            if (slideCurrent <= slideMin) {
                slideDirection = 0;
                transitionDone = true;
            }

            return;
        }

        // Wraps 0 back to 11. render tests bit mask 0xff0, so frames 4 to 11 show blinking text
        // and frames 0 to 3 hide it.
        if (--animFrame < 0)
            animFrame = 11;

        switch (state) {
          case 0:
          case 1:
            // The banner has three phases. The strip grows by 2 up to 11, then the text scrolls
            // left until bannerX drops below 0 and the text is cleared, then the strip shrinks.
            if (currentText != null) {
                if (bannerOffset < 11) {
                    bannerOffset += 2;
                    if (bannerOffset > 11)
                        bannerOffset = 11;
                } else if (bannerX < 0) {
                    currentText = null;
                } else {
                    bannerX -= 7;
                }
            } else if (bannerOffset > 0) {
                    bannerOffset -= 2;
            }

            // Let the displayed score catch up in steps.
            {
                int step = scoreLagThresholds.length;
                while (--step >= 0) {
                    if (scoreLag >= scoreLagThresholds[step]) {
                        scoreLag -= scoreLagSteps[step];
                        break;
                    }
                }
            }

            // Advances the HUD alien-swap animation once per tick in the game states.
            swapAnimator.advance();

            // settled is cleared by applyState, so the first tick after a state change installs
            // the soft-key actions.
            if (!settled) {
                finishTransition();
                return;
            }
            break;
          case 2:
          case 60:
          case 61:
            // Script states: fetch a line when none is shown, otherwise type it out one character
            // per tick.
            if (!scriptDone) {
                // Counts down to 0, moving the portrait through each TileConstants.portraitSlideX
                // position.
                if (portraitSlot > 0)
                    portraitSlot--;

                if (currentText == null) {
                    advanceScript();
                    return;
                }

                int textEnd = currentText.length();

                // A run of spaces is jumped in a single tick. In "Hi  there", index 2 goes
                // straight to 4.
                if (textCharIndex < textEnd) {
                    // Reveal the next character, skipping over spaces.
                    int index = textCharIndex;
                    do {
                        index++;
                    } while (index < textEnd && currentText.charAt(index) == ' ');
                    textCharIndex = index;
                }
                if (!settled) {
                    finishTransition();
                    return;
                }
            }
            break;
          case 3:
          case 50:
          case 82:
            if (!settled) {
                finishTransition();
                return;
            }
            break;
          case 81:
            // Once loaded, the cursor steps one frame per tick. After the last frame it goes back
            // to frame 0 and waits 40 ticks.
            if (blinkTimer > 0) {
                --blinkTimer;
            } else if (loaded) {
                cursorFrame++;
                if (cursorFrame >= cursorSprite.frameCount()) {
                    cursorFrame = 0;
                    blinkTimer = 40;
                }
            }

            // Eases the bar back 5 px per tick without overshooting, so 12 goes to 7, then 2, then
            // 0.
            if (slideOffset > 0) {
                slideOffset -= 5;
                if (slideOffset < 0)
                    slideOffset = 0;
            } else if (slideOffset < 0) {
                slideOffset += 5;
                if (slideOffset > 0)
                    slideOffset = 0;
            }

            if (!settled) {
                finishTransition();
                return;
            }

            break;
          case 90:
            // Only state 90 counts down here; state 91 relies on decrementLogoTimer. In both
            // states a negative timer moves on to state 92.
            if (logoTimer >= 0) {
                logoTimer -= elapsedMillis;
            }
            // fall through
          case 91:
            if (logoTimer < 0) {
                setState(92, true);
            }
            break;
          default:
            break;
        }
    }

    /**
     * Plays the swap-start frames on the HUD animator; render draws hudIcon1 while it has a frame.
     */
    public final void startSwapAnimation() {
        swapAnimator.setSequence(TileConstants.swapStartSequence, 2, 1);
    }

    public final void endSwapAnimation() {
        swapAnimator.setSequence(TileConstants.swapEndSequence, 2, 1);
    }

    /**
     * Sets up the black-square wipe. The sign of direction chooses covering or uncovering, and
     * dirIndex staggers it along dirDx and dirDy; -1 means no stagger. With 10 columns and
     * dirIndex 2, covering runs slideCurrent from 0 to 28, so column 9 fills once the value
     * reaches 27. Uncovering runs from 18 down to -9.
     */
    public final void startSlide(int direction, int dirIndex) {
        slideDirection = direction;
        slideDirIndex = dirIndex;

        slideMin = 0;
        slideMax = 18;

        int dx = dirIndex < 0 ? 0 : dirDx[dirIndex];
        int dy = dirIndex < 0 ? 0 : dirDy[dirIndex];
        int initial = 0;
        int extent = (dx != 0 ? gridCols : gridRows);

        if (dx > 0 || dy > 0) {
            slideMin = 1 - extent;
            slideMax = extent + 18;
        } else if (dx < 0 || dy < 0) {
            initial = 3 - extent;
        }

        if (slideDirection > 0) {
            slideCurrent = initial;
        } else {
            slideCurrent = 18 - initial;
        }

        // Re-applying the current state clears the soft keys and marks it unsettled. update
        // returns early while sliding, so the keys come back on the first normal tick after the
        // wipe.
        applyState(state);
    }

    public final boolean isSliding() {
        return slideDirection != 0;
    }

    /**
     * Enters a state at once, then resets that state's own data.
     */
    public final void resetState(int newState) {
        setState(newState, true);

        switch (newState) {
        case 0:
            currentText = null;

            bannerOffset = 0;
            scoreLag = 0;
            return;

        case 3:
            // getCursorX and getCursorY subtract the camera, so zeroing it first gives absolute
            // positions; the camera then centres on the cursor and scrollCamera(0, 0) clamps it.
            cameraX = 0;
            cameraY = 0;

            cameraX = getCursorX() - (screenWidth >> 1);
            cameraY = getCursorY() - (screenHeight >> 1);

            scrollCamera(0, 0);
            return;

        case 50:
            // The award viewer always opens on the first award.
            awardIndex = 0;
            showAward(0);
            return;

        case 81:
            blinkTimer = 0;
            cursorFrame = 0;
            break;

        default:
            break;
        }
    }

    /**
     * Installs soft-key actions for the state and marks it settled.
     */
    private void finishTransition() {
        setSoftKeys();
        settled = true;
    }

    /**
     * Clears the soft keys and marks the state unsettled, so the next update in a settling state
     * calls finishTransition.
     */
    private void applyState(int newState) {
        state = newState;
        clearSoftKeys();
        settled = false;
    }

    public final void enterState(int newState) {
        setState(newState, true);
    }

    /**
     * When immediate is false, only the field changes: soft keys are not cleared, settled is left
     * as it is and onEnter is not called. titleId and promptId must be set before
     * layoutCurrentState, because the menu layout reads promptId.
     */
    public final void setState(int state, boolean immediate) {
        if (immediate) {
            applyState(state);
            onEnter();
        } else {
            this.state = state;
        }

        titleId = -1;
        promptId = -1;

        switch (state) {
        case 50:
            titleId = 3;
            break;
        case 81:
            titleId = menuTitleIds[menuIndex];
            promptId = menuPromptIds[menuIndex];
            break;
        case 82:
            titleId = pageMenuCodes[pageIndex];
            break;
        case 91:
            currentText = texts[1];
            // Frame 11 falls inside the blink mask, so the prompt shows on the first frame.
            animFrame = 11;
            break;
        case 92:
            if (showLoadingText) {
                currentText = texts[5];
            }
            break;
        default:
            break;
        }

        layoutCurrentState();
        updateSoftKeys();
    }

    /**
     * Only the left key icon (slot 0) is set. When no case applies, iconIndex stays -1 and the
     * previous icon is left in place.
     */
    public final void updateSoftKeys() {
        int iconIndex = -1;
        switch (state) {
          case 0:
          case 1:
          case 2:
          case 3:
            if (!isSliding()) {
                iconIndex = TileConstants.softKeyIcons[currentZone];
            }
            break;
          case 50:
          case 82:
            iconIndex = 0;
            break;
          case 81:
            if (menuFlagB[menuIndex] && !inGame)
                iconIndex = 0;
            break;
          default:
            break;
        }
        if (iconIndex >= 0)
            setKeyIcon(iconIndex, 0);
    }

    /**
     * Actions are installed only after settling. Menus with hasBackKey get action 4 as well as
     * action 0.
     */
    private void setSoftKeys() {
        switch (state) {
          case 0:
            setKeyAction(5);
            return;
          case 2:
          case 60:
          case 61:
            // Once scriptDone is set, the script states install no action.
            if (!scriptDone) {
                setKeyAction(6);
                return;
            }
            break;
          case 3:
          case 50:
            setKeyAction(4);
            return;
          case 81:
            if (hasBackKey)
                setKeyAction(4);
            setKeyAction(0);
            return;
          case 82:
            setKeyAction(4);
            break;
          default:
            break;
        }
    }

    /**
     * Caches screen-dependent layout values for the current state.
     */
    private void layoutCurrentState() {
        switch (state) {
          case 2: {
            // The dialogue panel is at least minTextHeight (five lines) tall, plus 4 px padding.
            int textHeight = currentText == null ? 0 : textLayout[1];
            if (textHeight < minTextHeight)
                textHeight = minTextHeight;

            panelWidth = screenWidth - 6;
            panelHeight = textHeight + 4;
            panelX = 3;
            panelY = topMargin + 3;
            return;
          }

          case 50:
            panelWidth = rightX;
            // Room for a title line, two body lines and the gaps between them.
            panelHeight = this.fontSmall.height + this.fontSmall.lineSpan(2) + 4 + 6;
            panelX = centerX - (panelWidth >> 1);
            panelY = menuBottomInner - (panelHeight + 3);
            return;

          case 60:
          case 61: {
            // Centres the image in the area above the soft keys, then pushes it down so it starts
            // below the top text strip. If menuMidY is 100 and the image is 180 px tall, logoY is
            // 10; with minTextHeight 40 it moves down by 34 to 44.
            int height = fullscreenImage.getHeight();
            logoY = menuMidY - (height >> 1);

            int overlap = 4 + minTextHeight - logoY;
            if (overlap > 0)
                logoY += overlap;
            return;
          }

          case 81: {
            listMaxWidth = 0;
            // Finds the widest label. Language menus measure itemLabels; other menus look up
            // menuStrings through itemIds.
            int index = itemCount;
            while (--index >= 0) {
                int width;
                if (menuId != 8 && menuId != 9) {
                    width = fontSmall.stringWidth(menuStrings[itemIds[index]]);
                } else {
                    width = fontSmall.stringWidth(itemLabels[index]);
                }
                if (width > listMaxWidth) {
                    listMaxWidth = width;
                }
            }

            // Rows plus 3 px gaps: four items of height 7 give 28 + 9 = 37. The list is centred in
            // an 89 px column starting at centerX and vertically on y = 83.
            listTotalHeight = itemCount * fontSmall.height + (itemCount - 1) * 3;
            listX = centerX + (89 - listMaxWidth >> 1);
            listY = 83 - (listTotalHeight >> 1);

            if (promptId >= 0) {
                int wrapWidth = screenWidth - 36;
                ByteReader.layoutText(fontSmall, menuStrings[promptId], wrapWidth, textLayout);
                return;
            }
            break;
          }

          case 82:
            // The help panel fills most of the width. maxHelpScroll is zero or below when the text
            // fits, and render then draws no scrollbar.
            panelWidth = rightX;
            panelHeight = helpVisibleHeight + 6;
            panelX = centerX - (panelWidth >> 1);
            panelY = centerY + 18 - (awardImage.getHeight() + panelHeight >> 1);
            maxHelpScroll = helpContentHeight - helpVisibleHeight;
            barX = this.panelX + this.panelWidth - 14;
            barY = this.panelY + 2;
            barFillX = barX + 2;
            barFillY = barY + 8 + 1;
            barHeight = this.panelHeight - 4;
            barRange = barHeight - 27;
            break;

          default:
            break;
        }
    }

    /**
     * Each call opens the next of three logos and returns true. The fourth call loads nothing and
     * returns false. Logo 2 uses state 91 and settles at once; the others use state 90. A failed
     * image load is thrown to the caller.
     */
    public final boolean openNextLogo() throws IOException {
        System.out.println("openLogo() logo = " + logoIndex + " " + DebugConfig.currentLang);
        logoImage = null;

        boolean finished = ++logoIndex >= 3;
        if (!finished) {
            logoImage = Image.createImage(TileConstants.logoPaths[logoIndex]);

            logoTimer = TileConstants.logoMillis[logoIndex];
            if (logoIndex == 2) {
                setState(91, true);
                finishTransition();
            } else {
                setState(90, true);
            }
        }

        return !finished;
    }

    /**
     * The per-call countdown for state 91, whose update case does not decrement the timer.
     */
    public final void decrementLogoTimer() {
        --logoTimer;
    }

    /**
     * Builds the visible item list and enters the menu state. Language menus start with all item
     * codes zero and copy languageNames into itemLabels.
     */
    public final void openMenu(int id) {
        menuId = id;
        System.out.println("openMenu(" + id + ")");
        hasBackKey = menuHasBack[id];

        int[] items = null;
        if (menuId != 8 && menuId != 9) {
            items = menuItemCodes[id];
            itemLabels = null;
        } else if (languageNames != null && languageNames.length > 1) {
            items = new int[languageNames.length];
            itemLabels = new String[languageNames.length];
        }

        // Filtering only removes items, so an array of the original length always holds the
        // result.
        int count = items.length;
        int[] visibleItems = new int[count];
        int visibleCount = 0;

        for (int index = 0; index < count; ++index) {
            int item = items[index];

            if (menuId == 8 || menuId == 9) {
                itemLabels[index] = languageNames[index];
            }

            switch (item) {
              // Code 2 becomes 9 when canContinue. Code 7 needs extrasUnlocked, and code 13 needs
              // more than one language. Code 17 becomes 16 when sound is on, except in menu 6.
              // Code 19 is always dropped.
              case 2:
                if (canContinue)
                    item = 9;
                break;
              case 7:
                if (!extrasUnlocked)
                    continue;
                break;
              case 13:
                if (languageNames == null || languageNames.length <= 1)
                    continue;
                break;
              case 17:
                if (menuId != 6 && soundSetting > 0)
                    item = 16;
                break;
              case 19:
                continue;
              default:
                break;
            }

            visibleItems[visibleCount++] = item;
        }

        setMenu(id, visibleItems, visibleCount);

        // Menus flagged in menuFlagB keep their cursor outside a game; every other menu starts
        // from the reset cursor.
        boolean keepList = menuFlagB[menuIndex] && !inGame;
        if (!keepList) {
            resetCursor();
        }

        resetState(81);
    }

    /**
     * Wraps the chosen help text to rightXOffset into textLayout; state 82 then sizes the panel
     * and scrollbar from the help heights.
     */
    public final void openHelp(int index) {
        layoutHelp(index, fontSmall, helpTexts[index],
                            textLayout, rightXOffset, 9);
        resetState(82);
    }

    /**
     * Moves the viewed award by delta. Moving past either end (below 0 or above 3) is ignored, so
     * pressing +1 on award 3 keeps award 3.
     */
    public final void showAward(int delta) {
        int index = awardIndex + delta;
        if (index < 0 || index >= 4) {
            return;
        }

        awardIndex = index;
        awardLocked = !isAwardWon(awardIndex);

        try {
            byte[] imageData = readBytes("/award" + awardIndex + ".png");
            // Zeroes every byte of the PNG palette chunk and writes it back, so a locked award
            // decodes with all colours black. Any load or decode failure is swallowed and leaves
            // the previous awardPicture.
            if (awardLocked) {
                // Blank the palette chunk to show the award as locked.
                byte[] chunk = Main.patchChunk("PLTE", imageData, null);
                int pos = 0;

                while (pos < chunk.length) {
                    chunk[pos++] = 0;
                }

                Main.patchChunk("PLTE", imageData, chunk);
            }

            awardPicture = Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
        }

        if (awardLocked) {
            // A locked award shows the score that wins it; award 1 reads 37500.
            currentText = ByteReader.replaceTag(texts[12], "%n%", awardValues[awardIndex]);
        } else {
            currentText = texts[awardTextIndices[awardIndex]];
        }

        ByteReader.layoutText(fontSmall, currentText, rightX - 6, textLayout);
    }

    public final void clearAwardImage() {
        awardPicture = null;
    }

    /**
     * One unit is 4 px. x is clamped to [minCameraX, maxCameraX] and y to [0, maxCameraY].
     */
    public final void scrollCamera(int dx, int dy) {
        cameraX += dx << 2;
        cameraY += dy << 2;

        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    public final void clearText() {
        currentText = null;
    }

    /**
     * Text 23 takes an alien name and text 24 an award name, both chosen by argument 0 to 3. The
     * text starts with its left edge at the right screen edge, sitting just above the soft-key
     * row.
     */
    public final void showBanner(int textId, int argument) {
        currentText = texts[textId];

        if (textId == 23) {
            currentText = ByteReader.replaceTag(currentText, "%alien%", texts[alienIndices[argument]]);
        } else if (textId == 24) {
            currentText = ByteReader.replaceTag(currentText, "%award%", texts[awardIndices[argument]]);
        }

        bannerWidth = fontSmall.stringWidth(currentText);
        bannerX = screenWidth + bannerWidth;
        bannerY = menuBottomInner - 15;

        bannerOffset = 11;
        while (bannerOffset > 0) {
            bannerOffset -= 2;
        }
    }

    /**
     * Resets the script for a new tag. portraitSlot starts past the end of portraitSlideX, so
     * nothing is drawn until it counts down. The portrait image is cleared so the first entry
     * loads its own.
     */
    private void enterScriptTag(int tag, int newState) {
        targetTag = tag;

        scriptOffset = 0;
        portraitIndex = -1;
        portraitSlot = TileConstants.portraitSlideX.length;

        scriptDone = false;
        currentText = null;
        portraitImage = null;

        resetState(newState);
    }

    public final void startScript(int tag) {
        enterScriptTag(tag, 2);
    }

    public final void loadIntro() {
        try {
            fullscreenImage = Image.createImage("/intro.png");
        } catch (Exception e) {
        }

        // Intro plays script tag 0 in state 60; a missing image is ignored.
        enterScriptTag(0, 60);
    }

    public final void loadOutro() {
        try {
            fullscreenImage = Image.createImage("/outro.png");
        } catch (Exception e) {
        }

        // Outro plays script tag 17 in state 61.
        enterScriptTag(17, 61);
    }

    public final void clearFullscreenImage() {
        fullscreenImage = null;
    }

    /**
     * The first call of a script scans from offset 0 for the first entry with targetTag. Later
     * calls stop at the first entry that does not match, so a tag's entries must be contiguous.
     * When no match is found, the script ends.
     */
    private void advanceScript() {
        scriptDone = true;
        int startOffset = scriptOffset;

        // Script entries are 4 bytes: tag, portrait, unused, text id.
        while (scriptOffset < scriptData.length) {
            int tag = scriptData[scriptOffset] & 0xff;

            if (tag == targetTag) {
                scriptDone = false;
                break;
            } else if (startOffset > 0) {
                break;
            }

            scriptOffset += 4;
        }

        if (scriptDone) {
            finishScriptBlock();
            return;
        }

        textCharIndex = 0;
        // The portrait byte is read signed, and an image is loaded only while none is held, so one
        // portrait serves the whole script.
        portraitIndex = scriptData[scriptOffset + 1];
        if (portraitImage == null) {
            try {
                portraitImage = Image.createImage("/portrait" + portraitIndex + ".png");
            } catch (Exception e) {
            }
        }

        // Text ids are read unsigned, so ids 128 to 255 are valid. Relaying out resizes the
        // dialogue panel in state 2.
        int textId = scriptData[scriptOffset + 3] & 0xff;
        currentText = dialogueTexts[textId];
        ByteReader.layoutText(fontSmall, currentText, textWrapWidth, textLayout);

        layoutCurrentState();
        scriptOffset += 4;
    }

    /**
     * The first press completes the line being typed; a press on a complete line moves to the next
     * entry.
     */
    public final void skipTextToEnd() {
        if (currentText == null) {
            return;
        }

        boolean wasTyping = textCharIndex < currentText.length();
        textCharIndex = currentText.length();

        if (!wasTyping) {
            advanceScript();
        }
    }

    /**
     * With scriptDone set, setSoftKeys installs nothing for states 2, 60 and 61, so this leaves
     * them with cleared keys.
     */
    public final void finishScriptBlock() {
        scriptDone = true;
        clearSoftKeys();
        setSoftKeys();
    }

    public final void render(Graphics g) {
        // True on frames 4 to 11 of animFrame's 12-frame cycle.
        boolean blinkOn = (1 << animFrame & 0xff0) != 0;
        switch (state) {
          case 0:
          case 1: {
            paintScene(g);
            if (bannerOffset > 0) {
                // The strip grows from its centre: offset 5 puts its top 3 px below bannerY.
                int bannerTop = bannerY + (11 - bannerOffset >> 1);
                g.setColor(-16777216);
                g.fillRect(0, bannerTop, screenWidth, bannerOffset);
            }

            if (currentText != null) {
                fontSmall.drawString(g, currentText, bannerX - bannerWidth, bannerY + 2, Graphics.LEFT | Graphics.TOP);
            }

            g.drawImage(hudBackground, 2, 1, Graphics.LEFT | Graphics.TOP);

            int swapFrame;
            // hudIcon1 plays while the swap animation has a frame. The current alien icon shows
            // when the animation is idle or on frame 2.
            if ((swapFrame = swapAnimator.currentFrame) >= 0) {
                hudIcon1.draw(g, 0, -4, swapFrame);
            }

            if (swapFrame < 0 || swapFrame == 2) {
                hudIcon2.draw(g, 4, -4, roster.currentAlien);
            }

            g.drawImage(hudBuffer, 24, 10, Graphics.LEFT | Graphics.TOP);

            if (Actor.bossFight) {
                int hudY = bottomY - 29;
                g.drawImage(bossHudImage, 2, hudY, Graphics.LEFT | Graphics.TOP);

                int starX = 22;
                int starY = hudY + 16;

                // One star per boss health point, 6 px apart from x = 22.
                for (int star = 0; star < Actor.boss.health; ++star) {
                    starSprite.draw(g, starX, starY, 4);
                    starX += 6;
                }
            }

            if (slideDirection != 0) {
                g.setColor(-16777216);

                int dx = slideDirIndex < 0 ? 0 : dirDx[slideDirIndex];
                int dy = slideDirIndex < 0 ? 0 : dirDy[slideDirIndex];
                int stepX = dx * slideDirection;
                int stepY = dy * slideDirection;
                int size = slideCurrent;

                // Grow or shrink a grid of black squares, staggered along the slide direction.
                for (int rowY = gridOffsetY; rowY < bottomY; rowY += 18) {
                    int rowCenter = rowY + 9;
                    // Horizontal slides restart each row at slideCurrent, so columns stagger.
                    // Vertical slides carry size from row to row and lower it by stepY, so rows
                    // stagger instead.
                    if (stepX != 0)
                        size = slideCurrent;

                    for (int cellX = gridOffsetX; cellX < screenWidth; cellX += 18) {
                        int cellSize = size;

                        if (size > 18)
                            cellSize = 18;

                        if (cellSize > 0) {
                            g.fillRect(cellX + 9 - (cellSize >> 1),
                                       rowCenter - (cellSize >> 1),
                                       cellSize, cellSize);
                        }

                        size -= stepX;
                    }

                    size -= stepY;
                }
            }

            break;
          }
          case 2:
            paintScene(g);
            paintPanel(g);

            if (currentText != null) {
                ByteReader.drawWrapped(g, fontSmall, currentText,
                              textLayout, textCharIndex, panelX + 2, panelY + 2, Graphics.LEFT,
                              false);
            }

            if (portraitSlot < TileConstants.portraitSlideX.length) {
                g.drawImage(portraitImage, TileConstants.portraitSlideX[portraitSlot], screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }
            break;
          case 3: {
            boolean showAll = getExtraLevel(5) > 0;
            g.setColor(-16777216);
            g.fillRect(0, 0, screenWidth, screenHeight);

            for (int card = 0; card < 26; ++card) {
                byte[] data;
                if ((data = cardData[card]) != null) {
                    byte column = data[2];
                    int row = 9 - (data[3] + 1);

                    // Cards sit on a 37 px by 55 px pitch (card plus a 1 px gap), with rows
                    // flipped so byte 3 counts from the bottom. Column 2 with byte 3 = 0 lands at
                    // x = 86 and row 8.
                    int cardX = column * 36 + column + 12 - cameraX;
                    int cardY = row * 54 + row + 12 + footerHeight - cameraY;

                    boolean visible = showAll || selectedCard == card || roster.isSeen(data[1]);
                    if (!visible) {
                        // Unseen cards are a plain grey block with no pattern.
                        g.setColor(-14540254);
                        g.fillRect(cardX, cardY, 36, 54);
                    } else {
                        byte colorIndex = data[0];
                        g.setColor(zoneColors[colorIndex]);
                        g.fillRect(cardX, cardY, 36, 54);

                        g.setColor(zonePatternColors[colorIndex]);

                        // The card pattern is a 12x18 bitmap of 3px cells, packed from byte 4.
                        int byteIndex = 4;
                        int line = 0;
                        int cellsInLine = 0;
                        int cellX = cardX;
                        int cellY = cardY;
                        int bit = 0;

                        while (line < 18) {
                            if ((data[byteIndex] >> bit & 1) > 0) {
                                g.fillRect(cellX, cellY, 3, 3);
                            }

                            if (++cellsInLine >= 12) {
                                cellX = cardX;
                                cellY += 3;

                                cellsInLine = 0;
                                ++line;
                            } else {
                                cellX += 3;
                            }

                            if (++bit >= 8) {
                                bit = 0;
                                ++byteIndex;
                            }
                        }
                    }
                }
            }

            // The second pass draws pieces and marks after every card has been filled, so a later
            // card cannot cover them.
            for (int card = 0; card < 26; ++card) {
                byte[] data;
                if ((data = cardData[card]) != null && (showAll || selectedCard == card || roster.isSeen(data[1]))) {
                    byte column = data[2];
                    int row = 9 - (data[3] + 1);

                    int cardX = column * 36 + column + 12 - cameraX;
                    int cardY = row * 54 + row + 12 + footerHeight - cameraY;

                    int offset = 31;
                    int pieceCount = data[offset++];

                    // Pieces and marks use 3 px cell coordinates inside the card. Uncollected
                    // pieces use frame 2, marks use frame 1 and the cursor uses frame 0.
                    while (--pieceCount >= 0) {
                        byte item = data[offset++];
                        byte pieceX = data[offset++];
                        byte pieceY = data[offset++];
                        int drawX = cardX + pieceX * 3 + 1;
                        int drawY = cardY + pieceY * 3 + 1;

                        if (!isPieceCollected(item)) {
                            pieceSprite.draw(g, drawX, drawY, 2);
                        }
                    }

                    int markCount = data[offset++];

                    while (--markCount >= 0) {
                        byte markX = data[offset++];
                        byte markY = data[offset++];
                        pieceSprite.draw(g, cardX + markX * 3 + 1, cardY + markY * 3 + 1, 1);
                    }
                }
            }

            int cursorX = getCursorX();
            int cursorY = getCursorY();
            pieceSprite.draw(g, cursorX, cursorY, 0);


            // Black 1 px rules separate the map from the top title bar and the bottom hint bar.
            g.setColor(-16777216);
            g.fillRect(0, footerHeight, screenWidth, 1);
            g.fillRect(0, screenHeight - (footerHeight + 1), screenWidth, 1);

            g.setColor(-16769008);
            g.fillRect(0, 0, screenWidth, footerHeight);
            g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);

            // Shows the collected piece count out of 25.
            String title = ByteReader.replaceTags(texts[28], new String[] { "%n%", "%total%" }, new int[] { roster.getPieceCount(), 25 });
            String hint = texts[27];

            fontSmall.drawString(g, title, centerX, 2, Graphics.HCENTER | Graphics.TOP);
            fontSmall.drawString(g, hint, centerX, screenHeight + 2 - footerHeight, Graphics.HCENTER | Graphics.TOP);
            break;
          }
          case 50: {
            // Titles the viewer with the award number out of 4.
            paintBackdrop(g, ByteReader.replaceTags(texts[10], new String[] { "%n%", "%max%" }, new int[] { awardIndex + 1, 4 }), false);
            paintPanel(g);

            // Halfway between y = 36 and the top of the panel.
            int imageY = panelY + 36 >> 1;
            g.drawImage(awardPicture, centerX, imageY, Graphics.HCENTER | Graphics.VCENTER);

            String title = texts[awardLocked ? 13 : awardIndices[awardIndex]];

            int textY = panelY + 3;
            fontSmall.drawString(g, title, centerX, textY, Graphics.HCENTER | Graphics.TOP);

            int bodyY = textY + (fontSmall.height + 4);
            // Centres the wrapped body inside a two-line space.
            int gap = fontSmall.lineSpan(2) - textLayout[1] >> 1;

            ByteReader.drawWrapped(g, fontSmall, currentText, textLayout, -1,
                          centerX, bodyY + gap, Graphics.HCENTER, false);
            break;
          }
          case 60:
          case 61:
            g.setColor(-16777216);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(fullscreenImage, centerX, logoY, Graphics.HCENTER | Graphics.TOP);

            if (currentText != null) {
                g.fillRect(0, 0, screenWidth, textLayout[1] + 4);
                ByteReader.drawWrapped(g, fontSmall, currentText, textLayout,
                              textCharIndex, 5, 2, Graphics.LEFT, false);
            }

            if (portraitSlot < TileConstants.portraitSlideX.length) {
                g.drawImage(portraitImage, TileConstants.portraitSlideX[portraitSlot], screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            }

            break;
          case 81: {
            if (menuStrings == null) {
                paintBackdrop(g, null, true);
            } else {
                paintBackdrop(g, menuStrings[titleId], true);
            }
            cursorSprite.draw(g, 7, 44, cursorFrame);

            int barLeft = listX + 5 - 19;
            // slideOffset shifts the bar away from the cursor row; update eases it back, so the
            // bar glides between rows.
            int barTop = listY + slideOffset + cursorIndex * (fontSmall.height + 3) - 2;
            int barWidth = listMaxWidth + 19;

            if (cursorIndex >= 0) {
                g.setColor(-13750224);
                g.fillRect(barLeft, barTop, barWidth, 11);
                g.drawImage(barIcon, barLeft + 2, barTop + 1, Graphics.LEFT | Graphics.TOP);
                arrowSprite.drawAligned(g, barLeft, barTop, 0, Graphics.RIGHT | Graphics.TOP);
                arrowSprite.drawAligned(g, barLeft + barWidth, barTop, 1, Graphics.LEFT | Graphics.TOP);
            }

            int itemY = listY;

            for (int item = 0; item < itemCount; ++item) {
                String label = getItemLabel(item);

                // Draw the item in the bold font, then again in the normal font clipped to the highlight bar.
                fontBold.drawString(g, label, listX, itemY, Graphics.LEFT | Graphics.TOP);
                g.setClip(barLeft, barTop, barWidth, 11);
                fontSmall.drawString(g, label, listX, itemY, Graphics.LEFT | Graphics.TOP);
                clearClip(g);

                itemY += fontSmall.height + 3;
            }

            // Without a prompt, the note image fills the corner instead.
            if (promptId < 0) {
                g.drawImage(noteImage, 103, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                break;
            }

            int textY = centerY + (115 - awardImage.getHeight() >> 1);
            ByteReader.drawWrapped(g, fontBold, menuStrings[promptId], textLayout, -1, centerX, textY, Graphics.HCENTER, false);
            break;
          }
          case 82: {
            paintBackdrop(g, menuStrings[titleId], true);
            paintPanel(g);
            if (maxHelpScroll > 0) {
                int scrollOffset = getHelpScroll();

                g.setColor(-16739254);
                g.fillRect(barX, barY, 12, barHeight);
                g.setColor(-13750224);
                g.fillRect(barX + 1, barY + 1, 10, barHeight - 2);
                scrollSprite.draw(g, barX, barY, 0);
                scrollSprite.drawAligned(g, barX, barY + barHeight, 1, Graphics.LEFT | Graphics.BOTTOM);

                // The thumb moves in proportion to scroll: half of maxHelpScroll puts it halfway
                // along barRange.
                int thumbY = barFillY + scrollOffset * barRange / maxHelpScroll;
                g.drawImage(barIcon, barFillX, thumbY, Graphics.LEFT | Graphics.TOP);
            }

            int indent = 0;

            // When no scrollbar is drawn, the help text starts 7 px further in.
            if (maxHelpScroll <= 0) {
                indent += 7;
            }

            paintHelp(g, indent + 9, panelY + 3, Graphics.HCENTER);
            clearClip(g);
            break;
          }
          case 90:
          case 91:
            // Logo 2 gets a coloured backdrop and a blinking prompt; the other logos sit on white.
            g.setColor((state == 91) ? -12995254 : -1);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            if (state == 91 && blinkOn) {
                int textY = screenHeight - (8 + fontSmall.height);
                g.setColor(-16447736);
                g.fillRect(0, textY - 1, screenWidth, fontSmall.height);
                fontSmall.drawString(g, currentText, centerX, textY, Graphics.HCENTER | Graphics.TOP);
            }
            break;

          case 92:
            if (showLoadingText) {
                paintBackdrop(g, null, true);

                // The x position comes from the full string width, so the text stays put as dots
                // are added. loadStep 4, 5 and 6 give 1, 2 and 3 dots, then the cycle repeats.
                int textY = menuBottomInner - fontSmall.ascent >> 1;
                int textWidth = fontSmall.stringWidth(currentText);
                // Animate the trailing dots.
                int dots = 1 + (loadStep - 4) % 3;
                String shown = currentText.substring(0, currentText.length() + dots - 3);
                g.setColor(-16447736);
                g.fillRect(0, textY - 2, screenWidth, 11);

                fontSmall.drawString(g, shown, centerX - (textWidth >> 1), textY, Graphics.LEFT | Graphics.TOP);
            }
            break;
          case 93:
            System.out.println("AZA sto paintando");
            // Paints the pause screen from texts 0 and 2 and sets pauseRequested.
            pauseRequested = true;
            clearClip(g);
            g.setColor(-16777216);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (texts != null) {
                fontSmall.drawString(g, texts[0], centerX, centerY - fontSmall.height, Graphics.HCENTER | Graphics.TOP);
                fontSmall.drawString(g, texts[2], centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            }
            break;
          default:
            break;
        }

        int keyIcon1 = getKeyIcon(0);
        int keyIcon2 = getKeyIcon(1);

        // Soft-key icons sit in the bottom corners, mapped through iconFrames.
        if (keyIcon1 >= 0) {
            cornerSprite.drawAligned(g, 2, menuBottom, iconFrames[keyIcon1], Graphics.LEFT | Graphics.TOP);
        }

        if (keyIcon2 >= 0) {
            cornerSprite.drawAligned(g, screenWidth - 2, menuBottom, iconFrames[keyIcon2], Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Fills the screen and draws the background. Optionally it adds the corner image, and it
     * centres the title at x = 110.
     */
    private void paintBackdrop(Graphics g, String title, boolean withCorner) {
        g.setColor(-12995254);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        if (withCorner) {
            g.drawImage(awardImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }

        if (title != null) {
            fontSmall.drawString(g, title, 110, 24, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public abstract String getItemLabel(int index);

    /**
     * Draws the scene shifted down by topMargin, then blacks out the bands above and below it. A
     * positive shakeY widens the top band and a negative one widens the bottom band, hiding the
     * shaken edge.
     */
    private void paintScene(Graphics g) {
        g.translate(0, topMargin);
        scene.paint(g);
        g.translate(0, -topMargin);

        g.setColor(-16777216);

        int topHeight = topMargin;
        int bottomHeight = screenHeight - bottomY;
        int scroll;

        if ((scroll = scene.shakeY) > 0) {
            topHeight += scroll;
        } else if (scroll < 0) {
            bottomHeight -= scroll;
        }

        if (topHeight > 0)
            g.fillRect(0, 0, screenWidth, topHeight);

        if (bottomHeight > 0)
            g.fillRect(0, bottomY, screenWidth, bottomHeight);
    }

    /**
     * Frame 1 maps to sprite frame 0. initImages sets the anchor at (8, 16), so x and y mark the
     * bottom centre.
     */
    public final void paintCursor(Graphics g, int frame, int x, int y) {
        gridSprite.drawAligned(g, x, y, frame - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void paintStatusBar() {
        // Draw the HUD background.
        hudGraphics.drawImage(hudBackground, -22, -9, Graphics.LEFT | Graphics.TOP);

        int x = 24;
        for (int i = 0; i < roster.maxHealth; ++i) {
            int type;
            // The first slot uses frames 0 and 1 and the others use 2 and 3, with the first of
            // each pair for health left.
            if (i < roster.healthLeft) {
                type = i == 0 ? 0 : 2;
            } else {
                type = i == 0 ? 1 : 3;
            }

            starSprite.draw(hudGraphics, x - 24, 0, type);
            x += 6;
        }

        // Draw the displayed score as 8 digits, most significant first.
        int value = roster.hudScore - scoreLag;
        int digitX = 38;

        // divisor starts at 10^7, so all 8 digits are drawn with leading zeros: 1234 shows as
        // 00001234. Each digit is counted by repeated subtraction, and a negative value shows all
        // zeros.
        int divisor = 1;
        int digits = 8;
        while (--digits > 0)
            divisor *= 10;

        int digit = 0;
        while (divisor > 0) {
            if (value >= divisor) {
                digit++;
                value -= divisor;
                continue;
            }

            digitSprite.draw(hudGraphics, digitX, 11, digit);

            digitX += 4;
            divisor /= 10;
            digit = 0;
        }
    }

    /**
     * Fills the panel and draws panelBackground clipped to the panel's bounds.
     */
    private void paintPanel(Graphics g) {
        g.setColor(-16447736);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);

        g.setClip(panelX, panelY, panelWidth, panelHeight);
        g.drawImage(panelBackground, panelX, panelY, Graphics.LEFT | Graphics.TOP);
        clearClip(g);
    }

    public abstract int getExtraLevel(int index);

    /**
     * Uses the same card origin as render. The player's cell adds 3 px per column and 1 px to
     * centre the piece sprite.
     */
    private int getCursorX() {
        int column = scene.getPlayerColumn();
        byte cardColumn = cardData[selectedCard][2];

        return cardColumn * 36 + cardColumn + 12 - cameraX + column * 3 + 1;
    }

    private int getCursorY() {
        int row = scene.getPlayerRow();
        int cardRow = 9 - (cardData[selectedCard][3] + 1);

        return cardRow * 54 + cardRow + 12 + footerHeight - cameraY + row * 3 + 1;
    }

    public abstract boolean isAwardWon(int index);

    public abstract boolean isPieceCollected(int index);

    /**
     * Events 0 and 1 move the bar one row's height away so it glides to the new cursor row. Event
     * 5 is ignored until that glide has finished. Every other event goes straight to
     * onItemActivated.
     */
    public final void handleMenuEvent(int event, int arg) {
        switch (event) {
        case 0:
            slideOffset += fontSmall.height + 3;
            break;

        case 1:
            slideOffset -= fontSmall.height + 3;
            break;

        case 5:
            if (slideOffset != 0) {
                return;
            }

            break;

        default:
            break;
        }

        onItemActivated(event, arg);
    }

    public abstract void onItemActivated(int event, int arg);

    /**
     * Images and sprites are read in sequence from preload.bin, so the call order must match the
     * file. gridCols and gridRows add onto their current values, so this expects to run once with
     * them at zero.
     */
    public final void initFonts() {
        fontSmall = new BitmapFont("/font-omni-w_7x7.cf");
        fontBold = new BitmapFont("/font-omni-b_7x7.cf");

        openResource("/preload.bin");
        backgroundImage = loadImage();
        awardImage = loadImage();
        noteImage = loadImage();

        cursorSprite = createSprite(70, 71);
        barIcon = loadImage();
        arrowSprite = createSprite(4, 11);
        cornerSprite = createSprite(16, 16);
        closeResource();

        initLayout();


        menuBottom = screenHeight - 18;
        menuBottomInner = menuBottom - 1;

        menuMidY = menuBottomInner >> 1;

        topMargin = 14;
        bottomY = screenHeight - 14;
        visibleHeight = bottomY - topMargin;
        footerHeight = fontSmall.ascent + 4;

        rightX = screenWidth - 12;
        rightXOffset = rightX - 20;
        textWrapWidth = screenWidth - 10;
        minTextHeight = fontSmall.lineSpan(5);

        minCameraX = 0;
        maxCameraX = 171 - screenWidth;
        // The map is 171 px wide. On a wider screen maxCameraX is negative, so it is halved and
        // minCameraX matches it, fixing the camera. A 176 px screen gives -3 and centres the map.
        maxCameraY = 518 + footerHeight - menuBottomInner;

        if (maxCameraX < 0) {
            minCameraX = maxCameraX >>= 1;
        }

        // Counts 18 px cells, rounding up: 176 px gives 10 columns, and the grid is offset by (176
        // - 180) >> 1 = -2 to centre it.
        for (int pos = 0; pos < screenWidth; pos += 18) {
            ++gridCols;
        }

        for (int pos = 0; pos < bottomY; pos += 18) {
            ++gridRows;
        }

        gridOffsetX = screenWidth - gridCols * 18 >> 1;
        gridOffsetY = bottomY - gridRows * 18 >> 1;
    }

    /**
     * Reads ui.bin in sequence, with the script table as its last item. Also creates the HUD
     * buffer and sets the sprite anchors.
     */
    public final void initImages() {
        openResource("/ui.bin");
        panelBackground = loadImage();
        scrollSprite = createSprite(12, 8);

        hudBackground = loadImage();

        bossHudImage = loadImage();
        hudBuffer = Image.createImage(79, 18);
        hudGraphics = this.hudBuffer.getGraphics();
        hudIcon1 = createSprite(29, 33);
        hudIcon2 = createSprite(20, 27);

        starSprite = createSprite(13, 16);
        digitSprite = createSprite(3, 5);
        pieceSprite = createSprite(11, 11);

        pieceSprite.setAnchor(5, 5);
        gridSprite = createSprite(16, 17);
        gridSprite.setAnchor(8, 16);

        scriptData = loadBinary();
        closeResource();

        swapAnimator.setSequence(TileConstants.swapIdleSequence, 1, 1);
    }

    /**
     * The two locale list files are compared by reference, so only these literal names skip the
     * locale prefix.
     */
    public final String[] loadStrings(String path) {
        if (path != "/locales.bin" && path != "/langs.bin" && localePrefix != null) {
            path = "/" + localePrefix + "_" + path.substring(1);
        }
        
        return super.loadStrings(path);
    }

    /**
     * Drops the old string tables before loading the new ones, then puts the MIDlet-Version
     * property into the first help text.
     */
    public final void loadTexts() {
        menuStrings = null;
        texts = null;
        helpTexts = null;
        dialogueTexts = null;

        menuStrings = loadStrings("/menu.bin");
        texts = loadStrings("/misc.bin");
        helpTexts = loadStrings("/help.bin");
        dialogueTexts = loadStrings("/dialogue.bin");

        String version = midlet.getAppProperty("MIDlet-Version");

        if (helpTexts != null) {
            helpTexts[0] = ByteReader.replaceTag(helpTexts[0], "%version%", version);
        }
    }
}
