/*
 * Runs the game on a single thread. The thread loops at a fixed frame rate: it draws, measures the
 * frame time, handles the pause and resume flags, reads input, updates, and then acts on the
 * current state number. State 92 loads resources one step per tick. State 0 is play, where each
 * finished slide transition runs the action stored in pendingMode. Other states wait for a script
 * or a timer. Room changes, pickups, score, awards and damage change a working roster. A second
 * roster copy holds the restore point and is stored with the sound, music and language settings in
 * record slot 0. Menu choices arrive through onItemActivated, keyed by menu index and item id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

/**
 * Implements Runnable so startLoop can hand this object to a new thread as the loop body.
 */
public final class DebugConfig extends GameScreen implements Runnable {

    private Thread loopThread;
    private volatile boolean running;
    /**
     * Set only in the constructor, when reading the stored record fails and a first write also
     * fails; after that saveState returns false without writing.
     */
    private boolean saveDisabled = false;

    /**
     * Entered after a morph is triggered from handleKey; the loop counts pauseTicks down in this
     * state, then returns to state 0.
     */
    private static final int STATE_WAITING = 1;

    /** Frames left in {@link #STATE_WAITING} before returning to state 0. */
    private int pauseTicks;

    /** Action to run once the current slide transition has finished. */
    private int pendingMode;

    /** Per room flag: how many actors of the room still hold it; the flag is set when its count runs out. */
    private int[] roomFlagCounts = new int[32];

    /** Levels of the Extras menu (menu 7). */
    private int[] extraLevels = new int[7];

    /** Value of the JAD property "UNITYGAMECATALOGURL". */
    @SuppressWarnings("unused")
    private String catalogUrl = null;

    /** Selected language index, persisted across sessions. */
    public static int currentLang = -1;

    /**
     * State and pageCount captured when a pause interrupts the game; the resume branch in run
     * restores them.
     */
    private int savedState;
    private int savedSubState;

    /**
     * Direction offset tables shared with Actor. When neighbour coordinates are computed, the x
     * offset is added and the y offset is subtracted.
     */
    private static final int[] DIR_DX = Actor.dirDx;
    private static final int[] DIR_DY = Actor.dirDy;

    // -----------------------------------------------------------------
    //  Construction & thread
    // -----------------------------------------------------------------

    public DebugConfig(Main midlet, Display display) {
        super(midlet, display);

        // savedRoster must exist before restoreState reads the stored roster into it.
        savedRoster = new MoveOrder();

        // If no stored record can be read, the defaults are written at once; if that write fails
        // too, saving is switched off for the session.
        if (!restoreState()) {
            if (!saveState()) {
                saveDisabled = true;
            }
        }

        // Starts in state 92, whose loadStep sequence run works through one step per tick.
        enterState(92);
    }

    /** Starts the main loop thread if it isn't running. */
    public final void startLoop() {
        // Repeated calls do nothing while a thread reference is held.
        if (loopThread == null) {
            loopThread = new Thread(this);
            // running is set before start, so the new thread's first while check sees true.
            running = true;
            loopThread.start();
        }
    }

    /** Stops the audio and asks the loop to terminate. */
    public final void stopLoop() {
        stopMusic();
        // The loop exits at its next while check; after the loop, run saves the state and ends the
        // midlet.
        running = false;
        // Clearing the reference lets a later startLoop create a new thread.
        loopThread = null;
    }

    /** Fixed goal duration per frame, in milliseconds (~14 Hz). */
    private static final int FRAME_TIME = 70;

    /**
     * Each pass is one tick. The order is draw, timing, pause/resume, delayTimer, input, update,
     * then per-state actions.
     */
    public final void run() {
        int sleep;

        while (running) {
            // The frame is drawn first, so the time measured below covers drawing plus the rest of
            // the previous pass.
            drawFrame();

            // estimate the time taken by the tick
            long millis = System.currentTimeMillis();
            // The first tick has no earlier stamp, so it is treated as taking the full frame
            // budget and does not sleep.
            if (lastFrameTime == 0) {
                frameTime = FRAME_TIME;
            } else {
                // Time since the stamp taken at the end of the last tick. Example: stamp 1000, now
                // 1030 gives frameTime 30, so the tick sleeps 40 ms.
                frameTime = (int) (millis - lastFrameTime);
            }

            // pause so that we have a constant frame rate
            if ((sleep = FRAME_TIME - frameTime) > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (Exception ex) {
                }

                // After sleeping, elapsedMillis is the real interval since the last stamp, so a
                // late wake-up shows up as a value above 70.
                millis = System.currentTimeMillis();
                if (lastFrameTime > 0) {
                    elapsedMillis = (int) (millis - lastFrameTime);
                }
            } else {
                elapsedMillis = frameTime;
            }
            // The stamp is taken after the sleep, so the next frameTime measures only the work
            // done from here on.
            lastFrameTime = millis;
            
            // pauseGame sets this flag. The game state is captured and state 93 entered only when
            // loading has finished and the current state is below 93. Otherwise the flag only
            // stops the music.
            if (BaseCanvas.pauseRequested) {
                System.out.println("AZA in pausa");
                BaseCanvas.pauseRequested = false;
                stopMusic();

                if (loaded && state < 93) {
                    System.out.println("AZA STATE_INTERRUPTED");
                    savedState = state;
                    savedSubState = pageCount;
                    releaseKeys();
                    
                    setState(93, false);
                    
                }
            }
          
            // check if we were signalled to resume
            if (BaseCanvas.resumeRequested) {
                // Restores whatever was last captured in savedState and savedSubState, pageCount
                // first, then the state.
                BaseCanvas.resumeRequested = false;

                pageCount = savedSubState;

                setState(savedState, true);
            }

            // Counts down by real elapsed milliseconds, so it can end below zero.
            if (delayTimer > 0) {
                delayTimer -= elapsedMillis;
            }

            // Must run before inputMask is read below.
            processInput();

            // In play, inputMask bits are turned into Actor inputs: slot 0 gets 3 or 2, slot 1
            // gets 0 or 1, and -1 means no input. The diagonal bits are checked last and override
            // both slots. Example: mask 0x1008 first sets facing 3 from 0x1000, then bit 8 changes
            // it to facing 2 with direction 0.
            if (state == 0) {

                int newFacing = -1;
                int newDirection = -1;

                if ((inputMask & 0x400) > 0) {
                    newDirection = 0;
                } else if ((inputMask & 0x800) > 0) {
                    newDirection = 1;
                }

                if ((inputMask & 0x1000) > 0) {
                    newFacing = 3;
                } else if ((inputMask & 0x2000) > 0) {
                    newFacing = 2;
                }

                if ((inputMask & 2) > 0) {
                    newFacing = 3;
                    newDirection = 0;
                }

                if ((inputMask & 8) > 0) {
                    newFacing = 2;
                    newDirection = 0;
                }

                if ((inputMask & 0x80) > 0) {
                    newFacing = 3;
                    newDirection = 1;
                }

                if ((inputMask & 0x200) > 0) {
                    newFacing = 2;
                    newDirection = 1;
                }

                Actor.setInput(0, newFacing);
                Actor.setInput(1, newDirection);

            } else if (state == 3) {

                // Camera state: each axis moves at most one step per tick, and both axes can move
                // in the same tick.
                if ((inputMask & 0x400) > 0) {
                    scrollCamera(0, -1);
                } else if ((inputMask & 0x800) > 0) {
                    scrollCamera(0, 1);
                }

                if ((inputMask & 0x1000) > 0) {
                    scrollCamera(-1, 0);
                } else if ((inputMask & 0x2000) > 0) {
                    scrollCamera(1, 0);
                }

            } else if (state == 93) {
                // Only sets the flag; the resume branch above handles it on the next tick.
                if ((inputMask & 1) > 0) {
                     BaseCanvas.resumeRequested = true;
                }
            }

            // Runs after input, so this tick's inputs are used by the update.
            update();

            switch (state) {

                case 0:
                    // Nothing happens until the slide has stopped. Then pendingMode picks the
                    // follow-up: 0 refreshes the soft keys, 1 loads the target room (set by
                    // enterNextRoom), 2 restores the saved roster and re-enters
                    // (returnToSavePoint), and 3 plays the outro (startOutro). Modes 1 and 2 go
                    // through loadRooms, which sets pendingMode back to 0.
                    if (!isSliding()) {
                        if (transitionDone) {
                            switch (pendingMode) {
                                
                                case 0:
                                    updateSoftKeys();
                                    break;

                                case 1:
                                    loadRooms();
                                    break;

                                case 2:
                                    roster.copyFrom(savedRoster);
                                    enterRoom();
                                    break;

                                case 3:
                                    loadOutro();
                                    break;
                               
                            }
                        } else {
                            scene.update();
                        }
                    }
                    break;

                case STATE_WAITING:
                    // pauseTicks starts at 20 in handleKey, so the wait lasts 20 ticks, about 1.4
                    // s at 70 ms per frame. After it, the morph runs and play always resumes.
                    if (--pauseTicks <= 0) {
                        boolean switched = Actor.startMorph(roster.getType());
                        
                        if (switched) {
                            endSwapAnimation();
                        }

                        enterState(0);
                    }
                    break;

                case 2:
                    // Ordinary text script: when it finishes, the text is cleared and play
                    // continues.
                    if (scriptDone) {
                        clearText();

                        enterState(0);
                    }
                    break;

                case 60:
                    // When this script ends, the image and text are cleared and the room at the
                    // roster's map position is entered.
                    if (scriptDone) {
                        clearFullscreenImage();

                        clearText();

                        enterRoom();
                    }
                    break;
                    
                case 61:
                    // When this script ends, the saved roster replaces the working one and play
                    // returns to the main menu with continuing disabled.
                    if (scriptDone) {
                        clearFullscreenImage();

                        roster.copyFrom(savedRoster);

                        canContinue = false;
                        inGame = false;

                        openMenu(0);
                    }
                    break;
                    
                case 92:
                    // One loading step runs per tick. loadStep++ sits inside the try, so a step
                    // that throws is not advanced past and runs again on the next tick.
                    try {
                        switch (loadStep) {

                            case 0:
                                String catUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
                                if (catUrl != null) {
                                    catalogUrl = catUrl.trim();
                                }

                                localeCodes = loadStrings("/locales.bin");
                                languageNames = loadStrings("/langs.bin");

                                initMusic();
                                initFonts();

                                // Language choice: a currentLang restored from the record wins.
                                // Otherwise the default-lang property is used. If neither is set
                                // and the language names loaded, locale 0 is used and its texts
                                // loaded now, and with more than one language the language menu 9
                                // opens.
                                if (localePrefix == null && currentLang == -1) {

                                    String defLang = midlet.getAppProperty("default-lang");

                                    if (defLang != null) {
                                        currentLang = Integer.parseInt(defLang);
                                        localePrefix = localeCodes[currentLang];
                                    }
                                }
                                
                                if (currentLang != -1 && languageNames != null) {
                                    localePrefix = localeCodes[currentLang];
                                }

                                if (localePrefix == null && languageNames != null) {
                                    localePrefix = localeCodes[0];

                                    loadTexts();

                                    if (languageNames.length > 1) {
                                        openMenu(9);
                                    }
                                }

                                break;

                            // Loads the texts for the chosen localePrefix; it runs even when step
                            // 0 already loaded them.
                            case 1:
                                loadTexts();
                                break;

                            case 2:
                                // continue skips both loadStep++ and the loaded check. Each tick
                                // shows the next logo, and the step advances itself once
                                // openNextLogo returns false.
                                if (!openNextLogo()) {
                                    loadStep++;
                                }
                                continue;

                            case 3:
                                // Menu 6 is answered in onItemActivated, which sets the sound
                                // setting and calls enterState(92).
                                openMenu(6);
                                showLoadingText = true;
                                break;

                            case 4:
                                // Images must be loaded before the scene is built; the scene's
                                // viewport uses the visible height.
                                initImages();
                                
                                Actor.bindGame(this);

                                scene = new TileMap(this);
                                scene.setViewport(screenWidth, visibleHeight);
                                break;

                            case 5:
                            case 6:
                            case 7:
                                // Steps 5 to 7 map to binPaths indices 0 to 2, while
                                // Actor.loadAssets gets the raw step number. Example: step 6 opens
                                // binPaths[1] and passes 6.
                                openResource(TileConstants.binPaths[loadStep - 5]);
                                Actor.loadAssets(loadStep);
                                closeResource();
                                break;

                            case 8:
                                // Last step: the working roster starts as a copy of the saved one,
                                // and loaded becomes true.
                                loadMapData();

                                roster = new MoveOrder();
                                roster.copyFrom(savedRoster);

                                loaded = true;
                                break;
                        }
                        loadStep++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Once loaded is true, the main menu opens on the same tick.
                    if (loaded) {
                        openMenu(0);
                    }
                    break;
            }
        }

        // Reached only after stopLoop clears running, so settings and the saved roster are written
        // before the midlet ends.
        saveState();
        midlet.notifyDestroyed();
    }

    /**
     * Finds the map card under the roster's position. Byte 0 of that card gives the zone. The room
     * is then loaded, the state reset to play, the game marked as continuable, and the status bar
     * redrawn.
     */
    private void enterRoom() {
        stopMusic();

        selectedCard = findCard(roster.mapX, roster.mapY);
        currentZone = cardData[selectedCard][0];

        loadRooms();

        resetState(0);

        canContinue = true;
        inGame = true;

        paintStatusBar();
    }

    /**
     * Returns to play from a menu. The slide is given pendingMode 0, so when it ends only the soft
     * keys are refreshed and no room is reloaded.
     */
    private void resumePlay() {
        resetState(0);
        pendingMode = 0;

        startSlide(-1, -1);

        inGame = true;

        scene.reset();
    }

    /**
     * map.bin is a list of records: a length byte, a card index byte, then that many data bytes. A
     * zero length ends the list. Example: header bytes 5, 3 put the next 5 bytes into cardData[3].
     */
    private void loadMapData() {
        try {
            openResource("/map.bin");
            int length;
            while ((length = readByte()) != 0) {
                int card = readByte();

                cardData[card] = new byte[length];
                readBytes(cardData[card]);
            }
            closeResource();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Scans card slots 0 to 25 and returns the first card whose bytes 2 and 3 match the map
     * coordinates, or -1. The card bytes are signed.
     */
    private int findCard(int mapX, int mapY) {

        int result = -1;

        for (int i = 0; i < 26; i++) {
            byte[] card = cardData[i];
            if (card == null) {
                continue;
            }

            byte cardMapX = card[2];
            byte cardMapY = card[3];
            if (mapX == cardMapX && mapY == cardMapY) {
                result = i;
                break;
            }
        }

        return result;
    }

    private void loadRooms() {

        // The stage is set up with the current award count before the room data is read.
        Actor.initStage(scene, countAwardsWon());

        try {

            // Each record header is card, width, height and length. A record for another card is
            // skipped: width*height bytes, then three blocks. The matching record is loaded into
            // the scene and the file closed.
            openResource("/rooms.bin");
            while (true) {

                beginRecord();

                int card = readByte();
                int width = readByte();
                int height = readByte();
                int length = readByte();

                if (card == selectedCard) {
                    scene.load(this, currentZone, width, height, length);
                    closeResource();
                    break;
                }

                skipBytes(width * height);
                skipBlocks(3);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The zone tile sheet is read only when the zone differs from the one already loaded.
        if (TileSheet.loadedZone != currentZone) {
            try {
                openResource("/zone" + currentZone + ".bin");
                TileSheet.load(this, currentZone);
                closeResource();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // The per-room flag counters start at zero for each room; actors then add to them through
        // addRoomFlagCount.
        int i = 32;
        while (--i >= 0) {
            roomFlagCounts[i] = 0;
        }

        scene.refresh();
        // For each of the four directions, the card adjacent on the map (or -1) is passed to the
        // scene as that neighbour.
        i = 4;
        while (--i >= 0) {

            int ox = roster.mapX + DIR_DX[i];
            int oy = roster.mapY - DIR_DY[i];
            int neighbour = findCard(ox, oy);

            scene.setNeighbour(i, neighbour);
        }

        scene.resetScroll();
        scene.spawnPlayer(roster);
        // The room is loaded, so the slide that follows only needs to refresh the soft keys when
        // it ends.
        pendingMode = 0;

        startSlide(-1, roster.entryDir);
    }

    public final void resetSoftKeys() {
        // reset the softkeys
        updateSoftKeys();
    }

    /**
     * Moves the roster to the adjacent map cell on the given side. When extras level 2 is on, it
     * also checkpoints there. The new room is loaded after the outgoing slide, through pendingMode
     * 1. The zone is looked up now, so the music stops early only when the zone changes.
     */
    public final void enterNextRoom(int side, int offset) {
        boolean roomSaves = extrasUnlocked && extraLevels[2] > 0;

        int destX = roster.mapX + DIR_DX[side];
        int destY = roster.mapY - DIR_DY[side];

        roster.setPlacement(destX, destY, side, offset);

        if (roomSaves) {
            savedRoster.copyFrom(roster);
            savedRoster.markStarted();
        }

        pendingMode = 1;
        startSlide(1, side);

        int oldZone = currentZone;
        selectedCard = findCard(roster.mapX, roster.mapY);
        currentZone = cardData[selectedCard][0];

        if (oldZone != currentZone) {
            stopMusic();
        }
    }

    /**
     * True when the score reaches the threshold for this award index, or always when extras level
     * 4 is on.
     */
    public final boolean isAwardWon(int index) {
        boolean allAwards = extrasUnlocked && extraLevels[4] > 0;

        if (!allAwards && roster.score < GameScreen.awardValues[index]) {
            return false;
        }

        return true;
    }

    /**
     * Counts the thresholds the score has reached; the extras override reports 4. Example: a score
     * that meets only the first two thresholds gives 2.
     */
    private int countAwardsWon() {
        int count = 0;
        boolean allAwards = extrasUnlocked && extraLevels[4] > 0;

        if (allAwards) {
            count = 4;
        } else {
            int i = GameScreen.awardValues.length;
            while (--i >= 0) {
                if (roster.score >= GameScreen.awardValues[i]) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * The count taken before adding points is the index of the next award. Only that one award is
     * checked, so a single large gain that crosses two thresholds announces only the first.
     * Example: awardsBefore 1 and a new score at or above awardValues[1] shows the banner for
     * award 1.
     */
    private void addScore(int points) {
        int awardsBefore = countAwardsWon();

        roster.addPoints(points);

        paintStatusBar();

        if (awardsBefore < 4 && isAwardWon(awardsBefore)) {
            showBanner(24, awardsBefore);
            Actor.winAward(awardsBefore);
        }
    }

    /**
     * Restores the roster at the save point and copies it into savedRoster, which saveState
     * persists.
     */
    public final void reachSavePoint() {
        roster.restAtSavePoint();

        savedRoster.copyFrom(roster);
        savedRoster.markStarted();

        showBanner(22, 0);
    }

    public final boolean isRoomFlagSet(int flag) {
        return roster.holds(flag, selectedCard);
    }

    /**
     * Once the count reaches zero or less, the flag is recorded in the roster for the current
     * card. Example: a count of 3 is set on the third call.
     */
    public final void countDownRoomFlag(int flag) {

        if (--roomFlagCounts[flag] <= 0) {
            roster.setRoomFlag(flag, selectedCard);
        }
    }

    public final void addRoomFlagCount(int flag, int count) {
        roomFlagCounts[flag] += count;
    }

    public final boolean isPieceCollected(int index) {
        return roster.hasPiece(index);
    }

    /**
     * Each piece is worth 1000 points and marks its room flag; a full roster starts script 14.
     */
    public final void takePiece(int piece, int flag) {
        
        addScore(1000);
        roster.collectPiece(piece);
        roster.setRoomFlag(flag, selectedCard);

        if (roster.isFull()) {
            startScript(14);
        }
    }

    /**
     * For type 17, value is the amount to raise; for the other types, a positive value is a script
     * id started after the effect. Type 19 heals 3, or 6 once award 3 is won.
     */
    public final void takePickup(int type, int value) {

        switch (type) {

            case 17:
                roster.raiseMaxHealth(value);
                showBanner(26, 0);
                break;

            case 18:
                roster.fillHealth();
                paintStatusBar();
                showBanner(25, 0);
                break;

            case 19:
                int amount = 3;
                if (isAwardWon(3)) {
                    amount = 6;
                }
                roster.heal(amount);
                paintStatusBar();
                break;
                
            case 20:
                addScore(100);
                break;
                
            case 21:
                roster.addAlien(1);
                break;

            case 22:
                roster.addAlien(2);
                break;

            case 23:
                roster.addAlien(3);
                break;

        }

        if (type != 17 && value > 0) {
            startScript(value);
        }

    }

    public final void startFallScript() {
        startScript(16);
    }

    public final void startOutro() {
        pendingMode = 3;
        startSlide(1, -1);
    }

    /**
     * Starts the script only if the roster reports it as seen for the first time; returns whether
     * it started.
     */
    public final boolean startScriptOnce(int script) {
        if (!roster.firstTime(script)) {
            return false;
        }

        startScript(script);
        return true;
    }

    /**
     * Returns false with no damage when damage is zero or extras level 1 is on; otherwise returns
     * what takeDamage returns.
     */
    public final boolean hurtPlayer(int damage) {
        if (damage == 0) {
            return false;
        }

        if (extrasUnlocked && extraLevels[1] > 0) {
            return false;
        }

        boolean dead = roster.takeDamage(damage);

        paintStatusBar();

        return dead;
    }

    public final void playBossMusic() {
        loopMusic(4);
    }

    public final void returnToSavePoint() {
        pendingMode = 2;
        startSlide(1, -1);
    }

    /**
     * Returns 0 while the extras are locked.
     */
    public final int getExtraLevel(int index) {
        if (extrasUnlocked) {
            return extraLevels[5];
        }
        return 0;
    }

    /**
     * In play, bit 16384 sets Actor input slot 2, then falls through, so bit 1 works in both play
     * and the waiting state. Bit 1 cycles to the next alien (any alien when extras level 3 is on)
     * if the player can act. It then starts the swap animation and waits 20 ticks. Pressing it
     * again while waiting restarts the count.
     */
    public final void handleKey(int bit) {

        switch (state) {

            case 0:
                if (bit == 16384) {
                    Actor.setInput(2, 1);
                }
                // fall through

            case STATE_WAITING:
                if (bit == 1) {

                    boolean allAliens = extrasUnlocked && extraLevels[3] > 0;

                    if (Actor.canPlayerAct() && roster.nextAlien(allAliens)) {
                        Actor.prepareMorph();

                        startSwapAnimation();

                        pauseTicks = 20;
                        setState(STATE_WAITING, false);
                    }
                }
                break;

            // In text states, bit 16384 jumps the text to its end.
            case 2:
            case 60:
            case 61:
                if (bit == 16384) {
                    skipTextToEnd();
                }
                break;

            // The award viewer steps backward on bit 4096 and forward on bit 8192.
            case 50:
                if (bit == 4096) {
                    showAward(-1);
                } else if (bit == 8192) {
                    showAward(1);
                }
                break;

            // On the logo screen, bit 16384 shortens the logo timer.
            case 91:
                if (bit == 16384) {
                    decrementLogoTimer();
                }
            break;
        }

    }

    /**
     * During play, opens pause menu 1. In every state it stops the music and flags the pause for
     * the loop. Returns true when the state, read after any menu has opened, is below 90.
     */
    public final boolean pauseGame() {
        
        System.out.println("hide aza ");
        
         if (state == 0) {
            openMenu(1);
         }
         stopMusic();
        
         BaseCanvas.pauseRequested = true;
         if (state < 90) {
             return true;
         }
         return false;
    }
    
    // -----------------------------------------------------------------
    //  Menu item actions
    // -----------------------------------------------------------------

    public final void onItemActivated(int event, int arg) {

        // Captured before any openMenu changes titleId, so the cursor can return to the item that
        // opened the menu now closing.
        int closingTitleId = titleId;

        switch (event) {

            // In the extras menu, these events stop any music being previewed.
            case 0:
            case 1:
                if (menuIndex == 7) {
                    stopMusic();
                    return;
                }
                break;

            case 2:
                // Extras levels are clamped to the range 0 to extraLevelCounts[arg]-1. Example:
                // with a count of 3, increasing from 2 gives 3, which is clamped back to 2.
                // Changing row 0 stops the preview music.
                if (arg >= 0 && menuIndex == 7) {
                    if (--extraLevels[arg] < 0) {
                        extraLevels[arg] = 0;
                    }

                    if (arg == 0) {
                        stopMusic();
                    }
                    return;
                }
                break;

            case 3:
                if (arg >= 0 && menuIndex == 7) {
                    int max = extraLevelCounts[arg] - 1;
                    if (++extraLevels[arg] > max) {
                        extraLevels[arg] = max;
                    }

                    if (arg == 0) {

                        stopMusic();
                    }
                    return;
                }
                break;

            case 4:
                return;

            case 5:

                releaseKeys();

                // Item ids, not positions, choose the action, so reordered menus keep their
                // meaning.
                int opt = itemIds[arg];

                switch (menuIndex) {
                    case 0:
                        switch (opt) {

                            // A roster that has never started plays the intro; otherwise play
                            // resumes at the roster's room.
                            case 2:
                                if (roster.notStarted) {
                                    loadIntro();
                                    return;
                                }
                                enterRoom();
                                return;

                            case 3:
                                resetState(50);
                                return;

                            case 4:
                                openHelp(2);
                                return;

                            case 5:
                                openMenu(2);
                                return;

                            case 6:
                                openHelp(0);
                                return;

                            case 7:
                                openMenu(7);
                                return;

                            case 8:
                                // Opens the quit menu; the break still ends at the return below.
                                openMenu(4);
                                break;

                            case 9:
                                resumePlay();
                                return;
                        }
                        return;

                    // The pause menu falls through to the shared option switch after its own
                    // cases.
                    case 1:
                        switch (opt) {

                            case 9:
                                resumePlay();
                                break;

                            case 10:
                                resetState(3);
                                break;

                            case 11:
                                inGame = false;
                                openMenu(0);
                                break;

                            case 12:
                                openMenu(3);
                                break;
                        }
                        break;

                    case 2:
                        break;

                    // Each toggle replaces its own item with the opposite label, so the next
                    // selection reverses it.
                    case 3:
                        switch (opt) {

                            case 16:
                                soundSetting = 0;

                                if (!inGame) {
                                    onSoundOn();
                                }

                                replaceItem(cursorIndex, 17);
                                return;

                            case 17:
                                soundSetting = 15;

                                if (!inGame) {
                                    onSoundOff();
                                }

                                replaceItem(cursorIndex, 16);
                                return;

                            case 18:
                                musicOn = false;
                                replaceItem(cursorIndex, 19);
                                return;

                            case 19:
                                musicOn = true;
                                replaceItem(cursorIndex, 18);
                                break;
                        }
                        return;

                    case 4:
                        switch (opt) {

                            // Ending the loop makes run save and then end the midlet.
                            case 0:
                                stopLoop();
                                return;

                            case 1:
                                openMenu(0);
                                break;
                        }
                        return;

                    case 5:
                        switch (opt) {

                            // Progress reset: a fresh roster becomes the saved one and is written
                            // to the record on the next saveState.
                            case 0:
                                roster.reset();

                                savedRoster.copyFrom(roster);
                                canContinue = false;
                                openMenu(0);
                                return;

                            case 1:
                                openMenu(2);
                                moveCursorTo(14);
                                break;
                        }
                        return;

                    // Sound choice made at loading step 3, after which loading goes on through
                    // state 92.
                    case 6:
                        switch (opt) {

                            case 16:
                                soundSetting = 15;
                                break;

                            case 17:
                                soundSetting = 0;
                                break;
                        }

                        enterState(92);
                        return;

                    case 7:

                        // The level chosen on this extras row is the music track for item 26 and
                        // the start-room table index for item 32.
                        int level = extraLevels[arg];
                        switch (opt) {

                            case 26:
                                playMusic(level, 1);
                                break;

                            case 32:
                                roster.setPlacement(startRoomX[level],
                                        startRoomY[level],
                                        startRoomSide[level],
                                        startRoomOffset[level]);

                                enterRoom();
                                return;
                        }
                        pageCount = 1;
                        return;

                    // Language menus: the choice is saved at once. If loading has finished, texts
                    // are reloaded (errors are ignored) and the options menu reopens; otherwise
                    // loading restarts in state 92.
                    case 8:
                    case 9:

                        localePrefix = localeCodes[arg];
                        currentLang = arg;

                        saveState();

                        if (loaded) {
                            try {
                                loadTexts();
                            } catch (Exception ex) {
                            }
                            openMenu(2);
                            return;
                        }
                        setState(92, false);
                        return;

                    default:
                        return;
                }

                // only menu types 1 and 2 get here
                switch (opt) {

                    // Reached for pause and options menu selections with these ids.
                    case 12:
                        openMenu(3);
                        break;

                    case 13:
                        openMenu(8);
                        break;

                    case 14:
                        openMenu(5);
                        break;

                    case 15:
                        openHelp(1);
                        break;
                }
                return;

            // Back action: from menu 3 it returns to the pause menu or the options menu, depending
            // on inGame; from other menus it returns to the main menu. The cursor then goes to the
            // item that had opened the closed menu.
            case 7:
                if (menuIndex == 3) {
                    if (inGame) {
                        openMenu(1);
                    } else {
                        openMenu(2);
                    }
                } else {
                    openMenu(0);
                }

                moveCursorTo(closingTitleId);

                return;

            // Closing help: page index 1 returns to the options menu, and other pages return to
            // the main menu.
            case 12:
                if (pageIndex == 1) {
                    openMenu(2);
                } else {
                    openMenu(0);
                }

                moveCursorTo(closingTitleId);

                break;

            case 20:
                // Unlocks the extras, whose levels are then read by the checks throughout this
                // class.
                extrasUnlocked = true;
                openMenu(0);
                return;

            case 30:
                switch (arg) {

                    // Leaving camera state 3 reopens the pause menu on item 10, the one that
                    // entered it. Leaving the award viewer (state 50) goes back to the main menu
                    // on item 3.
                    case 4:
                        if (state == 3) {
                            openMenu(1);
                            moveCursorTo(10);
                            return;
                        }
                        if (state == 50) {
                            clearAwardImage();
                            openMenu(0);
                            moveCursorTo(3);
                            return;
                        }
                        break;

                    case 5:
                        openMenu(1);
                        return;

                    case 6:
                        finishScriptBlock();
                        return;

                    case 7:
                        skipTextToEnd();
                        break;
                }
                return;

        }

    }

    /**
     * Uses explicit labels when present, otherwise looks up the item id. In the extras menu, %n%
     * becomes the row's level, and for levels 0 and 1 %b% becomes the no or yes string.
     */
    public final String getItemLabel(int index) {
        String label = null;

        if (itemLabels != null) {
            label = itemLabels[index];
        } else {
            label = menuStrings[itemIds[index]];
        }

        if (menuIndex == 7) {
            int level = extraLevels[index];
            label = replaceTag(label, "%n%", level);

            if (level < 2) {
                label = replaceTag(label, "%b%", menuStrings[noYesIds[level]]);
            }
        }

        return label;
    }

    // -----------------------------------------------------------------
    //  Settings (persisted in record slot 0)
    // -----------------------------------------------------------------

    private boolean restoreState() {
        // Reads in the same order saveState writes: roster, sound setting, music flag, language.
        // Any exception leaves ok false, although fields read before the failure keep their new
        // values.
        boolean ok = false;

        byte[] data = ByteReader.readRecord(0);
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                savedRoster.readFrom(dis);
                soundSetting = dis.readInt();
                musicOn = dis.readBoolean();
                currentLang = dis.readInt();
                ok = true;
            } catch (Exception ex) {
            }
        }

        return ok;
    }

    /**
     * Writes the saved roster, not the working one, so only checkpointed progress is persisted. If
     * an exception occurs, data stays null when it is handed to writeRecord.
     */
    private boolean saveState() {
        if (saveDisabled) {
            return false;
        }

        byte[] data = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            savedRoster.writeTo(dos);
            dos.writeInt(soundSetting);
            dos.writeBoolean(musicOn);
            dos.writeInt(currentLang);
            // DataOutputStream writes straight through to the byte stream, so taking the array
            // before close already holds every field.
            data = baos.toByteArray();
            dos.close();
        } catch (Exception ex) {
        }

        return ByteReader.writeRecord(0, data);
    }
}
