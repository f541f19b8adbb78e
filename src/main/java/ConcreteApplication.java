import com.movaya.M123456;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Application class: owns the one Display, the shared canvas, the byte-id screen state machine and
 * every command handler. Only one previous screen is remembered, so Back goes at most one step
 * before falling back to the main menu.
 */
public class ConcreteApplication extends M123456 implements Runnable, CommandListener {
    public Display display;
    /**
     * Shared canvas that every Screen2 is painted on; setScreen swaps screens on it instead of
     * changing the Display.
     */
    public static BowlingCanvas gameView;
    
    // Help system
    public static int helpTopic;
    
    // Application state
    public static ConcreteApplication instance;
    /**
     * Holds either a Screen2 drawn on gameView or an LCDUI Displayable; setScreen accepts both.
     */
    private Object currentScreen;
    /**
     * -1 until the first screen is set.
     */
    public byte currentScreenId;   
    /**
     * One-level history. A forward move with writeScreen true overwrites it, and goBack clears it
     * after use.
     */
    private Object previousScreen;
    public byte previousScreenId;
    
    // Screen to return to after an alert
    private Object errorReturnScreen;
    /**
     * -1 when no alert return is pending.
     */
    private byte errorReturnScreenId;
    
    // Cached main menu
    private Object mainMenuScreen;
    
    // game objects
    public BowlingScreen gameState;
    /**
     * Null when the device reports no camera support. Every camera feature in the menus, settings
     * and help text is gated on this being non-null.
     */
    public Session camera;
    /**
     * Set only while a loading state is showing; updateScreen does nothing once it is null.
     */
    private Screen2 loadingScreen;
    private boolean exitRequested;
    /**
     * Limits the sound prompt to at most one showing per run.
     */
    private boolean soundPromptShown;
    private static boolean splashShown;
    // GameData.unlocks bits unlocked and not yet told
    static int newUnlocks;
    
    // Commands
    public Command exitCommand;
    public Command okCommand;
    public Command resumeCommand;
    public Command continueCommand;
    public Command selectCommand;
    public Command cancelCommand;
    public Command backCommand;
    public Command resetCommand;
    public Command menuCommand;
    public Command playAgainCommand;
    public Command restartCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command bowlCommand;
    public Command editCommand;
    public Command deleteCommand;
    public Command saveCommand;
    public Command doneCommand;
    public Command menuBallCommand;
    
    /**
     * When true, the settings screen builds no difficulty, tutorial, sound prompt, vibration or
     * camera prompt widgets. The back handler then must not read those fields, because they still
     * hold widgets from an earlier visit or null.
     */
    private boolean simpleSettings;
    
    // Settings
    public SpriteState difficultyChoice;
    public SpriteState tutorialChoice;
    public SpriteState soundChoice;
    public SpriteState musicChoice;
    public SpriteState soundPromptChoice;
    public Slider soundVolumeGauge;
    public Slider musicVolumeGauge;
    public SpriteState vibrationChoice;
    public SpriteState cameraMotionChoice;
    public SpriteState cameraMotionPromptChoice;
    
    // Random
    public static Random random = new Random();
    
    // Game state
    public int gameMode;

    // Ball management
    public byte ballSelectionFrom;  // screen shown after the camera is prepared
    /**
     * Null until startApp_123456 builds it. If construction fails, start-up stops with an error
     * alert.
     */
    public World world;
    public String ballName;       
    /**
     * Clamped to 1..16 by the weight form.
     */
    public int ballWeight;        
    public byte ballImage;        
    /**
     * Written into GameData.ballSpecials; a non-zero value bars the ball from tournament play.
     */
    public byte ballSpecial;      
    public GameScreen bowlingScreen;
    
    // Ball list
    public BallPanel ballList;
    /**
     * While non-null, its itemIndex is the ball the ball list reselects when it is rebuilt.
     */
    public OptionMenu ballEditForm;
    
    // Edit ball selections
    public ButtonSprite ballNameField;
    public ButtonSprite ballWeightField;
    
    // High scores
    public int pendingGameType;
    /**
     * Scores waiting for initials, one per player: a single entry for solo and tournament results,
     * two for multiplayer.
     */
    public int[] pendingScores;
    public int[] pendingCodes; // Codes to enter with highscores
    /**
     * Index into pendingScores of the player being checked. It starts at -1 so the first increment
     * in nextPendingScore lands on 0.
     */
    public int pendingIndex;
    /**
     * Set when any player qualifies; decides whether the score table or the main menu follows the
     * last player.
     */
    public boolean highScoreEntered;
    public ButtonSprite initialsField;
    
    // Strings, images, etc
    public static final String[] playerNames = new String[] {
        "Pete Weber",
        "Norm Duke",
        "Walt R Williams Jr",
        "Robert Smith",
        "Chris Barnes",
        "Sean Rash",
        "Tommy Jones",
        "Jason Couch",
        "Wes Malott",
        "Tony Reyes",
        "Parker Bohn III",
    };
    
    /**
     * Parallel to laneTypeDetails. Its length sizes the tournament lane type pool in setupLevel, so
     * rounds 0-4 use up all five.
     */
    public static final String[] laneTypeNames = new String[] {
        "Shark", "Cheetah", "Chameleon", "Scorpion", "Viper",
    };
    public static final String[] laneTypeDetails = new String[] {
        "(deep)", "(fast)", "(changes)", "(dangerous)", "(vicious)",
    };
    public static final String[] ballModelPaths = new String[] {
        "/chameleon",
        "/cheeta",
        "/scorpion",
        "/shark",
        "/viper",
    };
    /**
     * Parallel to laneBackgroundPaths. Its length sizes the tournament location pool in setupLevel.
     */
    public static final String[] locationNames = new String[] {
            "Nevada",
            "Japan",
            "Texas",
            "Indiana",
            "Nevada",
    };
    public static final String[] laneBackgroundPaths = new String[] {
            "/bg_vegas.png",
            "/bg_japan.png",
            "/bg_elpaso.png",
            "/bg_indianapolis.png",
            "/bg_reno.png",
    };
    /**
     * Indexed by GameData.level for the bowl menu title. The six entries match the six rounds
     * allowed by the scorecard check level + 1 < 6.
     */
    public static final String[] roundNames = new String[] {
            "Round 1",
            "Round 2",
            "Round 3",
            "Round 4",
            "Round 5",
            "Championship!",
    };
    
    /**
     * One opponent pool per tournament round, indexed by level. Values 0..10 cover the eleven
     * playerNames entries. Round 0 offers all eleven; rounds 1-5 each offer a seven-entry window.
     */
    public static final byte[][] opponentPools = new byte[][] {
        new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, },
        new byte[] { 5, 3, 7, 8, 0, 9, 6, },
        new byte[] { 3, 7, 8, 0, 9, 6, 4, },
        new byte[] { 7, 8, 0, 9, 6, 4, 10, },
        new byte[] { 8, 0, 9, 6, 4, 10, 1, },
        new byte[] { 0, 9, 6, 4, 10, 1, 2, },
    };
    
    /**
     * One name per spareSetups row, in the same order; both have fifteen entries.
     */
    public static final String[] pinPatternNames = new String[] {
        "\"Single Pin\"",
        "\"Sleeper\"",
        "\"Easy\"",
        "\"Baby Split\"",
        "\"Wide Split\"",
        "\"Mess\"",
        "\"Bucket\"",
        "\"Rail\"",
        "\"Wider Split\"",
        "\"Washout\"",
        "\"Big One\"",
        "\"Really Wide\"",
        "\"Greek Church\"",
        "\"Good Luck\"",
        "\"Random\"",
    };
    
    /**
     * Row k holds the pin layouts for pinPatternNames[k]. Each inner array lists pin numbers, and
     * the plain layouts use 1..10.
     */
    public static final byte[][][] spareSetups = new byte[][][] {
        new byte[][] { { 101, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, }, // Single Pin 
        new byte[][] { { 2, 8 }, { 3, 9 }, { 1, 5 }, }, // Sleeper
        new byte[][] { { 1, 2 }, { 2, 4 }, { 4, 7 }, { 5, 8 }, { 1, 3 }, { 3, 6 }, { 6, 10 }, { 5, 9 }, }, // Easy
        new byte[][] { { 2, 7 }, { 3, 8 }, { 2, 9 }, { 3, 10 }, }, // Baby Split
        new byte[][] { { 4, 5 }, { 5, 6 }, { 7, 8 }, { 8, 9 }, { 9, 10 }, }, // Wide Split
        new byte[][] { { 1, 2, 3, 4, 5, 7, 8 }, { 1, 2, 3, 5, 6, 9, 10 }, }, // Mess
        new byte[][] { { 2, 4, 5, 8 }, { 3, 5, 6, 9 } }, // Bucket
        new byte[][] { { 1, 2, 4, 7 }, { 1, 3, 6, 10 } }, // Rail
        new byte[][] { { 5, 7 }, { 5, 10 } }, // Wider Split
        new byte[][] { { 1, 2, 4, 10 }, { 1, 4, 7, 10 }, { 1, 3, 6, 7 }, { 1, 6, 7, 10 } }, // Washout
        new byte[][] { { 2, 10 }, { 4, 10 }, { 4, 7, 10 }, { 3, 7 }, { 6, 7 }, { 6, 7, 10 } }, // Big One
        new byte[][] { { 4, 6, 10 }, { 4, 6, 7 }, { 4, 6 }, { 4, 6, 7, 10 } }, // Really Wide
        new byte[][] { { 4, 6, 7, 8, 10 }, { 4, 6, 7, 9, 10 } }, // Greek Church
        new byte[][] { { 7, 10 }, { 5, 7, 10 }, { 1, 7, 10 }, { 7, 8, 9, 10 } }, // Good Luck
        new byte[][] { { 103, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 104, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 105, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 106, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 107, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 } }, // Random
    };
    
    public static final byte[][] pinGroups = new byte[][] {
        new byte[] { 0, 1, 2 },
        new byte[] { 1, 2, 3 },
        new byte[] { 2, 3, 4 },
        new byte[] { 3, 4, 5 },
        new byte[] { 5, 6, 14 },
        new byte[] { 6, 7, 8 },
        new byte[] { 7, 8, 9 },
        new byte[] { 8, 9, 10 },
        new byte[] { 10, 11, 14 },
        new byte[] { 11, 12, 13, 14 },
    };
    
    /**
     * Parallel to textureDisplayNames; both have eleven entries.
     */
    public static final String[] texturePaths = new String[] {
        "/scroll",
        "/blue_flame",
        "/blue_grass",
        "/capt_america",
        "/flames",
        "/grass",
        "/green_target",
        "/optical",
        "/spade",
        "/turkey",
        "/ham_bone",
    };
    
    public static final String[] textureDisplayNames = new String[] {
            "Scroll",
            "Blue Flame",
            "Blue Grass",
            "America",
            "Flames",
            "Grass",
            "Green Target",
            "Optical",
            "Spade",
            "Turkey",
            "Hambone",
    };
    
    /**
     * Index 0, "None", matches GameData.ballSpecials value 0, the only value the ball selector accepts
     * for tournament play.
     */
    public static final String[] ballAbilityNames = new String[] {
            "None",
            "Massive",
            "Elastic",
            "Hyper",
            "Bumper",
            "Bomb",
            "Spinner",
            "Catapult",
            "Turkey",
            "Hambone",
    };

    // Access to the current active form
    public Object getCurrentScreen() {
        return currentScreen;
    }
    
    // Sets the active form
    public void setScreen(Object screen, byte screenId, boolean writeScreen) {
        // Notify screens
        if (currentScreen != null) {
            if (currentScreen instanceof Screen2) {
                ((Screen2)currentScreen).onExit();
            }
        }
        if (screen != null) {
            if (screen instanceof Screen2) {
                ((Screen2)screen).onEnter();
            }
        }

        // Save previous form
        if (writeScreen) {
            previousScreen = currentScreen;
            previousScreenId = currentScreenId;
        } else if (screenId == previousScreenId) {
            previousScreenId = -1;
            previousScreen = null;
        }
        // Set form
        if (screen instanceof Screen2 && gameView != null) {
            // The screen, its id and the repaint request change together while holding
            // gameView.lock.
            synchronized (gameView.lock) {
                gameView.painted = false;
                currentScreen = screen;
                currentScreenId = screenId;
                gameView.requestRepaint(currentScreen);
                gameView.releaseKey(true, 0);
            }
            // The Display is switched only when the canvas is not already showing; moves between
            // canvas screens need no setCurrent.
            if (gameView != null && !gameView.isShown()) {
                display.setCurrent(gameView);
            }
        } else if (screen instanceof Displayable) {
            // An object that is neither a Screen2 nor a Displayable, null included, leaves
            // currentScreen unchanged.
            currentScreen = screen;
            currentScreenId = screenId;
            display.setCurrent((Displayable)screen);
        }
    }

    ////////////////////////////////////////
    // Application lifecycle management
    
    // Application startup
    public void startApp_123456() {
        // Check for first run
        if (display == null) {
            // Store application reference
            display = Display.getDisplay(this);
            
            // Create canvas
            gameView = new BowlingCanvas(this);
            
            // Initialize the 3D renderer
            try {
                // A null display marks the first start. A later start after pauseApp skips to
                // restarting the sound thread. Any exception while building the renderer means the
                // 3D API is unavailable; an alert is shown and start-up stops before the camera,
                // the ball defaults and the loading screen.
                world = new World(BowlingCanvas.screenWidth, BowlingCanvas.screenHeight, true);
            } 
            catch (Exception nsme) {
                // The alert returns to currentScreen, which is still unset (-1) at this point.
                showAlert(
                        "Error",
                        "Mascot Capsule V3 3D API" + " is not found."
                                + "  This device is not supported.",
                        AlertType.ERROR);
                return;
            }   
            
            // Initialize camera
            camera = new Session();           
            // A camera session is kept only when supported. Otherwise camera is nulled, which
            // hides camera motion everywhere.
            if(camera.isSupported())
            {
                System.out.println("Setting keep camera for se jp3");  
                camera.setKeepCamera(false);
                // One device model, matched through the microedition.platform property, gets sleep
                // times (100, 0) instead of the generic (200, 325).
                if ("SonyEricssonW850i".equals(System.getProperty("microedition.platform")))
                {
                    System.out.println("Setting sleep times for SonyEricssonW850i");
                    camera.setSleepTimes(100, 0);
                }
                else
                {
                    System.out.println("Setting generic sleep times");
                    camera.setSleepTimes(200, 325);
                }
                // Started only after the keep-camera flag and the sleep times are set.
                camera.start();
            }
            else{
                camera = null;
            }
            
            // Add our balls
            GameData.setBallCount(3);
            // Three starter balls fill entries 0-2. ballWeights holds the weight (10, 13 and 16 on the
            // 1..16 scale), and ballImages holds the image index.
            GameData.ballNames[0] = "Light";
            GameData.ballNames[1] = "Medium";
            GameData.ballNames[2] = "Heavy";
            GameData.ballWeights[0] = 10;
            GameData.ballWeights[1] = 13;
            GameData.ballWeights[2] = 16;
            GameData.ballImages[0] = 0;
            GameData.ballImages[1] = 1;
            GameData.ballImages[2] = 0;
                       
            // Show loading screen
            gotoScreen((byte) 1, true);
            new Thread(this).start();
        }

        // Resume sound
        gameView.startSoundThread();
    }
    
    // Application pause
    public void pauseApp() {
        // Music and the canvas thread stop here. startApp_123456 restarts only the sound thread.
        gameView.stopMusic();
        gameView.stopThread();
    }
    
    // Application destruction
    public void destroyApp(boolean unconditional) {
        // Stop the music
        gameView.stopMusic();
        
        // Stash the thread
        gameView.stopThread();

        // Signal exit
        notifyDestroyed();

        // Release the camera we have
        if (camera != null) {
            camera.release();
            camera = null;
        }

        // Unload failures are only printed, so world.release below still runs.
        try
        {
            world.unloadTexture( "/textures1" );
            world.unloadAnimation( "/bomb" );
            world.unloadModel( "/ball-mascot" );
            world.unloadModel( "/lane-mascot" );
            world.unloadModel( "/pin_38" );
            world.unloadModel( "/rake-setter" );
            world.unloadModel( "/spare-whole" );
            world.unloadModel( "/spare-explode" );
            world.unloadModel( "/strike-whole" );
            world.unloadModel( "/strike-explode" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        if (world != null) world.release();
    }
    
    ////////////////////////////////////////
    // Loading management
    
    public void run() {
        // Each thread runs one loading step. States 1 and 2 only wait; state 3 loads data and 3D
        // assets. Each state stays on screen for at least Screen2.stateTimeout ms, counted from
        // the start of the step. The next state then runs on a new thread, and after state 3 the
        // start screen follows. Any exception skips straight to the start screen.
        try{
            // Initialize resources
            long start = System.currentTimeMillis();
            
            // Load stuff
            if (currentScreenId == 3) {
                // Show splash once
                if (!splashShown && shouldShowSplash()) {
                    // Returning here ends the chain with state 3 showing and nothing loaded.
                    // shouldShowSplash currently always returns false.
                    splashShown = true;
                    return;
                }
                
                // Ticking between steps keeps the loading screen moving during long loads.
                updateScreen();
                GameData.load();
                updateScreen();
                
                // Character models
                try {
                    // A failed model, texture or animation load is only printed. Loading continues
                    // and the game state is still created.
                    world.loadModel("/ball-mascot", true);
                    world.loadModel("/pin_38", false);
                    world.loadModel("/lane-mascot", false);
                    world.loadModel("/rake-setter", true);
                    world.loadModel("/spare-whole", true);
                    world.loadModel("/spare-explode", true);
                    world.loadModel("/strike-whole", true);
                    world.loadModel("/strike-explode", true);
                    world.loadModel("/sign", true);
                    
                    world.loadTexture( "/textures1" );
                    world.loadAnimation( "/bomb", 64, 64, 256, 256, 0, 4, true, "/textures1" );
                }
                catch (Exception me) {
                    me.printStackTrace();
                }
                
                // Create screen
                gameState = new BowlingScreen();
                updateScreen();
                
                // Restore state
                if (!GameData.loadFrom(gameState)) {
                    // false means there is no saved game to resume. gameState stays null, so the
                    // main menu goes to mode selection instead of the Resume/New menu.
                    if (gameState != null) {
                        gameState.release();
                    }
                    gameState = null;
                }
                updateScreen();
            }
            
            // Wait
            long elapsedTime = System.currentTimeMillis() - start;
            // Example: with a 2000 ms timeout, a step that took 1500 ms waits about 500 ms more in
            // 100 ms sleeps. A step longer than the timeout does not wait at all.
            long waitTime = Screen2.stateTimeout - elapsedTime;
            while (waitTime > 0) {
                try {
                    Thread.sleep(100);
                } catch (Exception ignore) {
                }
                
                // Only the final loading state animates during the wait.
                if (currentScreenId == 3) {
                    updateScreen();
                }
                
                elapsedTime = System.currentTimeMillis() - start;
                waitTime = Screen2.stateTimeout - elapsedTime;
            }

            if (currentScreenId >= 3) {
                // Show first screen
                loadingScreen = null;
                gameView.clearCache((byte) 0, (byte) 2);
                gameView.clearCache((byte) 0, (byte) 1);
                goToStartScreen();
            } else {
                // Advance to the next loading state and run this method again on a new thread;
                // this thread then ends.
                gotoScreen((byte)(currentScreenId + 1), true);
                new Thread(this).start();
            }
        }
        catch (Exception e) {
		  goToStartScreen();
        }
    }
    
    public boolean shouldShowSplash(){
    	return false;
    }
    
    /**
     * Entry to the main menu after loading. When the sound prompt setting (GameData.soundPromptOn) is
     * on, screen 23 is shown first, once per run. Its handler calls back here, and with
     * soundPromptShown set, this continues to the menu.
     */
    public void goToStartScreen() {
        // Show sound prompt
        if (GameData.soundPromptOn && !soundPromptShown) {
	       soundPromptShown = true;
            gotoScreen((byte) 23, true);
            return;
        }
        
        exitRequested = false;
        gameView.playSound((byte) -2, 1);
        gameView.playSound((byte) 0, -2);
        
        // Show screen
        showMainMenu();
    }
    
    // Shows the main menu
    public void showMainMenu() {
        // Built once and kept. initScreen rebuilds its items on every visit and keeps the
        // selection.
        if (mainMenuScreen == null) {
            mainMenuScreen = createScreen((byte) 5);
        }
        // The main menu is the root and keeps no previous screen. A Back from a screen with no
        // history lands here.
        previousScreen = null;
        previousScreenId = -1;
        showScreen(mainMenuScreen, (byte) 5, true, false);
    }
    
    // Start game
    public void startGame(boolean resume) {
        gameView.playSound((byte) -2, 1);
        
        // Clear lingering caches
        gameView.clearCache((byte) 0, (byte) 5);
        gameView.clearCache((byte) 0, (byte) 3);
        gameView.clearCache((byte) 0, (byte) 16);
        gameView.clearCache((byte) 0, (byte) 17);
        gameView.clearCache((byte) 0, (byte) 30);
        gameView.clearCache((byte) 0, (byte) 31);
        gameView.clearCache((byte) 0, (byte) 32);
        gameView.clearCache((byte) 0, (byte) 33);
        gameView.clearCache((byte) 0, (byte) 34);
        gameView.clearCache((byte) 0, (byte) 35);
        gameView.clearCache((byte) 0, (byte) 36);
        gameView.clearCache((byte) 0, (byte) 37);
        gameView.clearCache((byte) 0, (byte) 4);
        gameView.clearCache((byte) 2, (byte) 0);
        System.gc();
        
        // Create game screen
        if (resume && gameState == null) {
            gameState = new BowlingScreen();
            GameData.loadFrom(gameState); // Load state, since we loaded game data
        } else if (!resume) {
            if (gameState != null) {
                gameState.release();
            }
            gameState = new BowlingScreen();
        }
        bowlingScreen = new GameScreen(gameState);
        
        // Initialize screen
        bowlingScreen.setCommandListener(this);
        showScreen(bowlingScreen, (byte) 40, true, false);
        // The opening sound plays only for a fresh game.
        if (!resume) {
            gameView.playSound((byte) 1, 1);
        }
    }
    
    // Set the simple settings
    public void setSimpleSettings(boolean simple) {
        // The flag must be set before gotoScreen, because initScreen builds the settings widgets
        // from it.
        simpleSettings = simple;
        gotoScreen((byte) 21, true, true);
    }
    
    // Set the help file's topic
    public void setHelpTopic(int topic) {
        // initScreen reads helpTopic while building the page, so it is set first. Topics are the
        // instruction list indexes 0..7; any other value leaves the title and text null.
        helpTopic = topic;
        gotoScreen((byte) 22, true, true);
    }

    
    ////////////////////////////////////////
    // Form management
    
    // Navigates forward
    public void gotoScreen(byte screenId, boolean createLayout) {
        gotoScreen(screenId, createLayout, false);
    }
    
    // Navigates forward
    public void gotoScreen(byte screenId, boolean createLayout, boolean writeCurrent) {
        System.out.println("gotoScreen: " + screenId);
        
        // Make sure we need the form
        Object screen = getCachedScreen(screenId);
        // getCachedScreen always returns null, so every call builds a new screen and forces
        // createLayout true. The caller's flag only matters for showScreen and goBack.
        if (screen == null) {
            // Must create screen
            screen = createScreen(screenId);
            createLayout = true;
        }
        
        // Show screen
        showScreen(screen, screenId, createLayout, writeCurrent);
    }
    
    // Shows a screen
    public void showScreen(Object screen, byte screenId, boolean createLayout, boolean writeCurrent) {
        if (createLayout) {
            initScreen(screen, screenId);
        }
        setScreen(screen, screenId, writeCurrent);
    }
    
    // Navigates backward
    public void goBack(boolean createLayout) {
        // Go to previous screen
        if (createLayout) {
            // With createLayout false, the remembered screen object is shown as it was, keeping
            // its widgets and selection.
            initScreen(previousScreen, previousScreenId);
        }
        setScreen(previousScreen, previousScreenId, false);

        // Clear previous screen
        previousScreen = null;
        previousScreenId = -1;
    }
    
    // Gets a cached screen
    private Object getCachedScreen(byte screenId) {
        // Check
        switch (screenId) {
        // Every id falls through to null; no screen is cached.
        default:
            // Can't cache these screens
            return null;
        }
    }
    
    // Creates the specified form
    private Object createScreen(byte screenId) {
        // Check
        Screen2 screen = null;
        // Builds the screen object and its fixed commands only; per-visit contents come from
        // initScreen. Unknown ids return null, which setScreen ignores.
        switch (screenId) {
        // Loading
        case 1:
        case 2:
        case 3: {
            // Loading states 1-3 share one Screen2. setState starts it in the requested state, and
            // the field lets updateScreen tick it.
            screen = loadingScreen = new Screen2((byte) 1);
            loadingScreen.setState(screenId); // Jump right to the right state
            break;
        }
        
        // Main menu
        case 5: {
            ListScreen list = new ListScreen("Main Menu", ListScreen.visibleRows);
            screen = list;
            list.state = 10;
            list.setCommand(exitCommand);
            break;
        }
        
        // Instructions topics
        case 6: {
            ListScreen list = new ListScreen("Instructions", ListScreen.visibleRows);
            screen = list;
            list.setCommand(backCommand);
            break;
        }
        
        // Singleplayer or multiplayer menu
        case 7: {
            // Bit 2 of gameMode marks multiplayer. The main menu sets gameMode to 1 or 2 just
            // before opening this screen.
            ListScreen list = new ListScreen((gameMode & 2) > 0 ? "Multiplayer" : "Singleplayer", ListScreen.visibleRows);
            screen = list;
            // Add items
            list.addItem("Resume Game", null);
            list.addItem("New Game", null);
            list.setCommand(backCommand);
            break;
        }

        // About
        case 20: {
            ScrollList scroll = new ScrollList("About");
            screen = scroll;
            scroll.setCommand(backCommand);
            break;
        }
        
        // Settings
        case 21: {
            ScrollList scroll = new ScrollList("Settings");
            screen = scroll;
            scroll.state = 4;
            scroll.setCommand(backCommand);
            break;
        }
        
        // Help
        case 22: {
            ScrollList scroll = new ScrollList("Instructions");
            screen = scroll;
            scroll.state = 18;
            scroll.setCommand(backCommand);
            scroll.backCommand = backCommand;
            break;
        }

        // Sound dialog
        case 23: {
            ScrollList scroll = new ScrollList("Sounds");
            screen = scroll;
            scroll.state = 19;
            scroll.addLabel("Enable Sounds?");
            scroll.setCommand(noCommand);
            scroll.setCommand(yesCommand);        	
            break;
        }
        
       // Confirm exit dialog
        case 24: {
            ScrollList scroll = new ScrollList("Exit Game");
            screen = scroll;
            scroll.addLabel("Are you sure you want to exit the game?");
            scroll.setCommand(noCommand);
            scroll.setCommand(yesCommand);
            break;
        }
        
        
        // Confirm overwrite saved game 
        case 25: {
            ScrollList scroll = new ScrollList("Overwrite Game");
            screen = scroll;
            scroll.addLabel("Starting a new game will overwrite your saved game. Continue?");
            scroll.setCommand(yesCommand);
            scroll.setCommand(noCommand);
            break;
        }

        // Gameplay pause menu
        case 44: {
            ListScreen list = new ListScreen("Game Paused", ListScreen.visibleRows);
            screen = list;
            list.setCommand(menuCommand);
            break;
        }
        
        // Singleplayer menu
        case 51: {
            ListScreen list = new ListScreen("Singleplayer Game", ListScreen.visibleRows);
            screen = list;
            list.setCommand(backCommand);
            break;
        }
        
        // Multiplayer menu
        case 52: {
            ListScreen list = new ListScreen("Multiplayer Method", ListScreen.visibleRows);
            screen = list;
            list.setCommand(backCommand);
            break;
        }
        
        // Multiplayer game type menu
        case 53: {
            ListScreen list = new ListScreen("Multiplayer Game", ListScreen.visibleRows);
            screen = list;
            list.setCommand(backCommand);
            break;
        }
        
        // Highscores menu
        case 56: {
            ListScreen list = new ListScreen("High Scores", ListScreen.visibleRows);
            screen = list;
            list.addItem("Single Game", null);
            list.addItem("Tournament", null);
            list.addItem("Spare Challenge", null);
            list.setCommand(backCommand);
            break;
        }
        
        // Single game highscores
        case 57: {
            ScrollList scroll = new ScrollList("Single Game", (byte) 7);
            screen = scroll;
            scroll.setCommand(doneCommand);
            break;
        }
        
        // Tournament highscores
        case 58: {
            ScrollList scroll = new ScrollList("Tournament", (byte) 7);
            screen = scroll;
            scroll.setCommand(doneCommand);
            break;
        }
        
        // Spare highscores
        case 59: {
            ScrollList scroll = new ScrollList("Spare Challenge", (byte) 7);
            screen = scroll;
            scroll.setCommand(doneCommand);
            break;
        }
        
        // Scorecard
        case 60: {
            ScrollList scroll = new ScrollList("Scorecard", (byte) 6);
            screen = scroll;
            scroll.setCommand(resumeCommand);
            break;
        }
        
        // Tournament win summary
        case 61: {
            ScrollList scroll = new ScrollList("", (byte) 8);
            screen = scroll;
            scroll.setCommand(resumeCommand);
            break;
        }
        // Tournament loss summary
        case 62: {
            ScrollList scroll = new ScrollList("", (byte) 9);
            screen = scroll;
            scroll.setCommand(resumeCommand);
            break;
        }
        
        // Enter your high score
        case 63: {
            ScrollList scroll = new ScrollList("New Highscore");
            screen = scroll;
            // Reads pendingScores[pendingIndex], so beginHighScores and nextPendingScore must have
            // set both before this screen is created.
            scroll.addLabel("Highscore of " + pendingScores[pendingIndex]);
            scroll.addLabel("");
            
            initialsField = new ButtonSprite("Enter Initials", "", 3, TextField.ANY);
            scroll.addWidget(initialsField);
            scroll.setCommand(doneCommand);
            break;
        }
        
        // Bowl menu
        case 64: {
            // Get title
            String title;
            // Bit 8 of GameData.gameType marks a tournament. The title is then the round name at
            // GameData.level (0..5).
            if ((GameData.gameType & 8) > 0) {
                title = roundNames[GameData.level];
            } else {
                title = "Setup Game";
            }
            OptionMenu form = new OptionMenu(title, (byte) 20, 0);
            screen = form;

            // No way back after the first tournament round
            form.setCommand(bowlCommand);
            if ((GameData.gameType & 8) != 0 && GameData.level != 0) {
                break;
            }
            
            // Setup menu
            form.setCommand(backCommand);
            break;
        }
        
        // Ball list menu
        case 65: {
            // Release old list
            if (ballList != null) {
                ballList.dispose();
            }
            
            // Create list
            int defaultSelection = GameData.ballListSelection;
            if (ballEditForm != null) {
                defaultSelection = ballEditForm.itemIndex;
            }
            screen = ballList = new BallPanel("Your Bowling Balls", (byte) 15, defaultSelection);
            ballList.setCommand(backCommand);
            ballList.setCommand(editCommand);
            ballList.setCommandListener(this);
            break;
        }

        // In-game ball edit confirm dialog
        case 66: {
            ScrollList scroll = new ScrollList("Quit current game?");
            screen = scroll;
            scroll.addLabel("Cannot edit a bowling ball with a game in progress.  Quit your current game?");
            scroll.setCommand(yesCommand);
            scroll.setCommand(noCommand);
            break;
        }
        
        case 67: {
            // Create options
            ballEditForm = new OptionMenu("Edit Ball", (byte) 11, ballList.getSelection());
            screen = ballEditForm;
            
            // Store commands
            ballEditForm.setCommand(saveCommand);
            ballEditForm.setCommand(cancelCommand);
            break;
        }
        
        // Name edit form
        case 68: {
            OptionMenu form = new OptionMenu("Set Ball Name", (byte) 12, 0);
            screen = form;
            form.setCommand(doneCommand);
            break;
        }
        
        // Weight edit form
        case 69: {
            OptionMenu form = new OptionMenu("Set Ball Weight", (byte) 12, 0);
            screen = form;
            form.setCommand(doneCommand);
            break;
        }
        
        // Image edit form
        case 70: {
            OptionMenu form = new OptionMenu("Set Ball Image", (byte) 13, 0);
            screen = form;
            form.setCommand(doneCommand);
            break;
        }
        
        // Special edit form
        case 71: {
            OptionMenu form = new OptionMenu("Set Ball Special", (byte) 14, 0);
            screen = form;
            form.setCommand(doneCommand);
            break;
        }
        
        // Bowl with ball selection menu
        case 72: {
            // Release old list
            if (ballList != null) {
                ballList.dispose();
            }
            
            // Create list
            screen = ballList = new BallPanel("Choose Bowling Ball", (byte) 16, GameData.chosenBall);
            ballList.setCommand(selectCommand);
            ballList.setCommandListener(this);
            break;
        }

        // Invalid ball notice
        case 73: {
            ScrollList scroll = new ScrollList("Invalid Ball");
            screen = scroll;
            scroll.addLabel("This ball has a special ability, and is invalid for tournament play.");
            scroll.setCommand(menuBallCommand);
            scroll.setCommand(backCommand);
            break;
        }

        // Controls menu
        case 74: {
            ScrollList scroll = new ScrollList("How to play");
            screen = scroll;
            scroll.state = 11;
            scroll.setCommand(doneCommand);
            break;
        }
        
        // yes/no camera question
        case 75: {
            ScrollList scroll = new ScrollList("Camera Motion");
            screen = scroll;
            scroll.addLabel("Use camera to detect motion?");
            scroll.setCommand(noCommand);
            scroll.setCommand(yesCommand);
        	break;
        }
        
        // Camera instructions
        case 76: {
            ScrollList scroll = new ScrollList("Using the camera");
            screen = scroll;
            scroll.state = 11;
            scroll.setCommand(doneCommand);
            break;
        }
        
        // Camera preparation notice
        case 77: {
            ScrollList scroll = new ScrollList("Please wait...", (byte) 17);
            screen = scroll;
            scroll.addLabel("Preparing camera...");
            scroll.setCommand(backCommand);
            break;
        }
        
        default:
            break;
        }
        
        // Store command
        if (screen instanceof Screen2) {
            screen.setCommandListener(this);
        } else if ((Object) screen instanceof Displayable) {
            ((Displayable) (Object) screen).setCommandListener(this);
        }
        
        // Return screen
        return screen;
    }
    
    // Initializes values and layout for the specified form
    private void initScreen(Object screen, byte screenId) {
        ListScreen list;
        ScrollList scroll;
        OptionMenu form;
        int index;
        StringBuffer sb;
        
        // Check
        switch (screenId) {
        // Main menu
        case 5: {
            // The selection is read before the items are cleared, so it survives the rebuild. On
            // the first build it is -1, and Math.max turns that into 0.
            list = (ListScreen)screen;
            
            // Store selection
            index = list.getSelectedIndex();
            
            // Clear items
            clearMenu(list);
            
            // Add items
            list.addItem("Singleplayer", null);
            list.addItem("Multiplayer", null);
            list.addItem("Your Bowling Balls", null);
            list.addItem("Settings", null);
            list.addItem("High Scores", null);
            list.addItem("Instructions", null);
            list.addItem("About", null);
            
            // Replace selection
            list.setSelected(Math.max(index, 0), true);
            break;
        }
        
        // Instructions topics
        case 6: {
            list = (ListScreen)screen;
            list.addItem("Overview", null);
            list.addItem("Rules", null);
            list.addItem("Game Types", null);
            list.addItem("Bowling Balls", null);
            list.addItem("Controls", null);
            list.addItem("Main Menu Options", null);
            list.addItem("Game Settings", null);
            list.addItem("Contact", null);
            
            break;
        }
        
        // About
        case 20: {
            scroll = (ScrollList)screen;
            
            scroll.addWidget(new TextItem(null, "PBA Bowling" + '\n'));
            
            sb = new StringBuffer();
            sb.append("Version");
            sb.append(' ');
            sb.append("1.0");
            sb.append("\n\n");
            sb.append("created by");
            sb.append('\n');
            scroll.addWidget(new TextItem(null, sb.toString()));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(4), Item.LAYOUT_CENTER, null));
            
            // Create partnership text
            sb = new StringBuffer();
            sb.append("in partnership with");
            sb.append('\n');
            scroll.addWidget(new TextItem(null, sb.toString()));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(14), Item.LAYOUT_CENTER, null));
            
            // Create contact info
            sb = new StringBuffer();
            sb.append("\n\n");
            sb.append("www.bowlinggames.example");
            sb.append("\n ");
            sb.append('\n');
            scroll.addWidget(new TextItem(null, sb.toString()));
            
            break;
        }
        
        // Settings
        case 21: {
            scroll = (ScrollList)screen;
            
            // Add widgets
            if (!simpleSettings) {
                difficultyChoice = new SpriteState("Difficulty", Choice.EXCLUSIVE);
                difficultyChoice.addItem("Easy", null);
                difficultyChoice.addItem("Medium", null);
                difficultyChoice.addItem("Hard", null);
                
                // Difficulty is stored as 350, 150 or 75. Any other stored value leaves no item
                // selected.
                switch (GameData.proAimError) {
                case 350:
                    difficultyChoice.setSelected(0, true);
                    break;
                case 150:
                    difficultyChoice.setSelected(1, true);
                    break;
                case 75:
                    difficultyChoice.setSelected(2, true);
                    break;
                }
                scroll.addWidget(difficultyChoice);
                
                tutorialChoice = new SpriteState("Tutorials", Choice.EXCLUSIVE);
                tutorialChoice.addItem("On", null);
                tutorialChoice.addItem("Off", null);
                // Choice index 0 is On, so a false flag selects index 1 (Off). Every On/Off widget
                // below uses the same mapping.
                tutorialChoice.setSelected(!GameData.tutorialsOn ? 1 : 0, true);
                scroll.addWidget(tutorialChoice);
            }
            
            soundChoice = new SpriteState("Sound", Choice.EXCLUSIVE);
            soundChoice.addItem("On", null);
            soundChoice.addItem("Off", null);
            soundChoice.setSelected(!GameData.soundOn ? 1 : 0, true);
            scroll.addWidget(soundChoice);
            musicChoice = new SpriteState("Music", Choice.EXCLUSIVE);
            musicChoice.addItem("On", null);
            musicChoice.addItem("Off", null);
            // Music shows Off whenever sound is off, matching the help text saying sound must be
            // on for music to play.
            musicChoice.setSelected(!GameData.musicOn || !GameData.soundOn ? 1 : 0, true);
            scroll.addWidget(musicChoice);
            
            // Show sound prompt option
            if (!simpleSettings) {
                soundPromptChoice = new SpriteState("Sound Prompt", Choice.EXCLUSIVE);
                soundPromptChoice.addItem("On", null);
                soundPromptChoice.addItem("Off", null);
                soundPromptChoice.setSelected(!GameData.soundPromptOn ? 1 : 0, true);
                scroll.addWidget(soundPromptChoice);
            }
            
            soundVolumeGauge = new Slider("Sound Volume ", true, 100, GameData.soundVolume);
            soundVolumeGauge.step = 10;
            scroll.addWidget(soundVolumeGauge);
            musicVolumeGauge = new Slider("Music Volume ", true, 100, GameData.musicVolume);
            musicVolumeGauge.step = 10;
            scroll.addWidget(musicVolumeGauge);

            if (!simpleSettings) {
                vibrationChoice = new SpriteState("Vibration", Choice.EXCLUSIVE);
                vibrationChoice.addItem("On", null);
                vibrationChoice.addItem("Off", null);
                vibrationChoice.setSelected(!GameData.vibrationOn ? 1 : 0, true);
                scroll.addWidget(vibrationChoice);
            }
            
            // Add camera motion option
            if (camera != null) {
                // Camera widgets exist only when a camera session was kept. The back handler
                // checks camera the same way before reading them.
                cameraMotionChoice = new SpriteState("Camera Motion", Choice.EXCLUSIVE);
                cameraMotionChoice.addItem("On", null);
                cameraMotionChoice.addItem("Off", null);
                cameraMotionChoice.setSelected(!GameData.cameraMotionOn ? 1 : 0, true);
                scroll.addWidget(cameraMotionChoice);
                
                // Add camera motion prompt
                if (!simpleSettings) {
                    cameraMotionPromptChoice = new SpriteState("Camera Motion Prompt", Choice.EXCLUSIVE);
                    cameraMotionPromptChoice.addItem("On", null);
                    cameraMotionPromptChoice.addItem("Off", null);
                    cameraMotionPromptChoice.setSelected(!GameData.cameraPromptOn ? 1 : 0, true);
                    scroll.addWidget(cameraMotionPromptChoice);
                }
            }
            
            break;
        }
        
        // Help
        case 22: {
            scroll = (ScrollList)screen;
            
            String title = null;
            String description = null;
            
            // helpTopic is the index in the instructions list, 0..7, in the order case 6 adds the
            // items.
            switch (helpTopic) {
            case 0:
                title = "Overview";
                description = " Play the official PBA sponsored mobile bowling game! \n Go up against top PBA bowlers, practice your spare shots or challenge a friend on one of several different lane conditions. \n Remember to setup your bowling balls before you play; a good bowler always brings the right tools for the job.";
                break;
            case 1:
                title = "Rules";
                description = " Knock down all 10 pins with one or two throws to score big. \n Spares add one additional throw worth of points, while strikes add two. \n Play well enough and you might find yourself bowling the coveted 300! \n Just try and remember to stay out of the gutter.";
                break;
            case 2:
                title = "Game Types";
                description = "- Single Game - \n You choose the location and the lane oil pattern. \n Play against a friend in multiplayer, or choose from one of 11 PBA bowling champions to test your skills. \n Then do your best to win! \n\n- Tournament - \n Are you ready to battle for top billing in the PBA? \n In the tournament you move from place to place, battling the toughest pros on the circuit. \n Stick it out and you just might find yourself at the top of the boards. \n\n- Spare Challenge - \n If you find yourself constantly dropping the ball when it comes to wrapping up your spares, hone your skills here by yourself or against a friend. \n You can progress through some of the most difficult spares seen in bowling, and build up a spare challenge score to boast about.";
                break;
            case 3:
                title = "Bowling Balls";
                description = " You start with 3 basic balls, but PBA Bowling lets you bring a total of 8 to any game. Customize your own with weights, colors, and graphics. \n\n Now, you want to really take bowling to a whole new level? Unlock and use these ball special abilities to really crush your opponents! Just remember, they are not legal for tournament play. \n\n Massive ball - really heavy \n Elastic ball - just like rubber \n Hyper ball - throws super fast  \n Bumper ball - stays out of the gutters \n Bomb ball - explodes upon contact \n Spinner ball - spins way up \n Catapult ball - throws way down the lane";
                break;
            case 4:
                title = "Controls";
                description = " Throwing your bowling ball is a matter of position, angle, power, and spin. \n Setup your position left to right and press fire. Then adjust your angle to line up the shot. When you press fire, you set your power. Hit fire again on the power arc to throw the ball. Now, add your spin with the left-right keys while the ball hurtles toward your pins. \n If your phone has a supported camera, you can even swing the phone to throw the ball! Simply set your position, and sweep your phone forward after the vibrate/screen-flash. Then add spin as the ball travels. \n Get the ball in the pocket and land a strike!";
                break;
            case 5:
                title = "Main Menu Options";
                description = "- Continue - \n Continues your previous game from where you left off.\n\n- SinglePlayer - \n Starts a new single-player game.\n\n- Multiplayer - \n Starts a 2-player game. Each player takes turns and hands the phone to the other player.\n\n- Bowling Ball - \n Customize your bowling balls.\n\n- Game Settings - \n Edit the game's sound, tutorial and difficulty settings.\n\n- High Scores - \n Display the highest scores achieved for each single player game.";
                break;
            case 6:
                title = "Game Settings";
                description = "Difficulty - \n The difficulty of the single-player game.  The harder difficulties have smarter opponents and tougher to hit pins.\n\nTutorials - \n Turn the display of bowling tutorials on or off.\n\nSound - whether sound and music is played.\n\nMusic - whether the theme music plays.  Sound must be on for the music to play.\n\nSound Prompt - whether you are prompted on application launch to enable sound.\n\nSound Volume - how loud the sound effects are.\n\nMusic Volume - how loud the music is.\n\n- Music - \n Turn the in game music on or off.\n\n" +
                    (camera != null ?
                            "Camera Motion - if turned on, you will use the camera to throw the ball.  This takes affect right away.\n\n"
                            + "Camera Motion Prompt - if enabled, on your next new game you will be prompted about turning on camera motion." :
                                "Your device does not have the features needed for camera motion, so no camera motion settings are available.");
                break;
            case 7:
                title = "Contact";
                description = " For any issues with this game, please contact support@bowlinggames.example or on the web at www.bowlinggames.example.";
                break;
            }
            
            scroll.setTitle(title);
            scroll.addWidget(new TextItem(null, description));
            break;
        }

        // Gameplay
        case 40: {
            gameView.playSound((byte) -2, 1);
            break;
        }

        // Gameplay pause menu
        case 44: {
            list = (ListScreen)screen;
            
            // Add menu items
            list.addItem("Resume Game", null);
            list.addItem("Toggle Oil Pattern", null);
            break;
        }

        // Singleplayer menu
        case 51: {
            list = (ListScreen)screen;
            
            // Add menu items
            list.addItem("Single Game", null);
            list.addItem("PBA Tournament", null);
            list.addItem("Spare Challenge", null);
            break;
        }
        
        // Multiplayer menu
        case 52: {
            list = (ListScreen)screen;
            
            // Add menu items
            list.addItem("Shared Device", null);
            break;
        }
        
        // Multiplayer game type menu
        case 53: {
            list = (ListScreen)screen;
            
            // Add menu items
            list.addItem("Single Game", null);
            list.addItem("Spare Challenge", null);
            break;
        }
        
        // Enter ball name
        case 68: {
            form = (OptionMenu)screen;
            
            // Clear menu
            clearForm(form);
            
            // Add widgets
            ballNameField = new ButtonSprite("Name", ballName, 15, TextField.ANY);
            ballNameField.constraints = 1;
            form.addWidget(ballNameField);
            break;
        }
        
        // Enter ball weight
        case 69: {
            form = (OptionMenu)screen;
            
            // Clear menu
            clearForm(form);
            
            // Add widgets
            ballWeightField = new ButtonSprite("Weight", "" + ballWeight, 2, TextField.NUMERIC);
            ballWeightField.constraints = 1;
            form.addWidget(ballWeightField);
            break;
        }
        
        // Setup controls info
        case 74: {
            scroll = (ScrollList)screen;
            scroll.addWidget(new TextItem(null, 
                    "Use the direction pad to position your ball, then press OK. The angle sweeps back and forth, so when you're ready, press OK again. \n \n"));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(33), Item.LAYOUT_CENTER, null));
            scroll.addWidget(new TextItem(null, "Your throw power adjusts automatically, press OK to throw. \n\nAfter you throw, use the direction pad to spin the ball left or right. The more you press the more spin you add."));
            break;
        }


        // Camera controls info
        case 76: {
            scroll = (ScrollList)screen;
            scroll.addWidget(new TextItem(null,
                    "Use the direction pad to position your ball. When you're ready press OK. \n\nPrepare to throw using the camera, then press OK.\n\n"));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(34), Item.LAYOUT_CENTER, null));
            scroll.addWidget(new TextItem(null, "Wait for the vibration and/or screenflash.\n\n"));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(35), Item.LAYOUT_CENTER, null));
            scroll.addWidget(new TextItem(null, "Then throw!\n\n"));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(36), Item.LAYOUT_CENTER, null));
            scroll.addWidget(new TextItem(null, "Remember to keep the phone straight while throwing!\n\n"));
            scroll.addWidget(new ImageItem(null, gameView.loadImage(37), Item.LAYOUT_CENTER, null));
            scroll.addWidget(new TextItem(null, "After you throw, use the direction pad to spin the ball left or right. The more you press the more spin you add."));
            break;
        }
        
        default:
            break;
        }
    }
    
    ////////////////////////////////////////
    // Command management
    
    // Handles commands
    public void commandAction(Command command, Displayable source) {
        handleCommand(command, source);
    }
    
    /**
     * Central dispatcher for LCDUI and Screen2 commands. Per-screen cases may set navigateBack or
     * rewrite command to exitCommand; the shared exit and back handling at the end acts on the
     * result.
     */
    public void handleCommand(Command command, Object source) {
        // Check for back or cancel
        boolean navigateBack = false;
        // Back and Cancel navigate back by default. The edit-form case turns this off and goes to
        // the list instead.
        if (command == backCommand || command == cancelCommand) {
            navigateBack = true;
        }
        
        // Get selection, if applicable
        int selection = -1;
        // Stays -1 for sources that are not lists.
        if (source instanceof ListScreen) {
            selection = ((ListScreen)source).getSelectedIndex();
        }
        
        // Handle commands on specific forms
        switch (currentScreenId) {
        // Main menu
        case 5: {
            // Items 0..6 follow the order initScreen adds them to the main menu.
            if (command == ListScreen.selectCommand) {
                // Select menu item
                if (selection == 0) {
                    // Singleplayer
                    if (gameState != null) { // Resume prev game
                        gameMode = 1;
                        gotoScreen((byte) 7, true, true);
                    } else { // Select mode
                        gotoScreen((byte) 51, false, true);
                    }
                } else if (selection == 1) {
                    // Multiplayer
                    if (gameState != null) { // Resume prev game
                        gameMode = 2;
                        gotoScreen((byte) 7, true, true);
                    } else { // Select mode
                        gotoScreen((byte) 52, false, true);
                    }
                } else if (selection == 2) {
                    // Show ball list
                    gotoScreen((byte) 65, true, true);
                } else if (selection == 3) {
                    // Settings
                    setSimpleSettings(false);
                } else if (selection == 4) {
                    // High scores
                    gotoScreen((byte) 56, true, true);
                }
                
                if (selection == 5) {
                    // How to play
                    gotoScreen((byte) 6, false, true);
                } else if (selection == 6) {
                    // About
                    gotoScreen((byte) 20, false, true);
                }
            }
            break;
        }
        
        // Help
        case 6: {
            if (command == ListScreen.selectCommand) {
                setHelpTopic(((ListScreen)getCurrentScreen()).getSelectedIndex());
            }
            break;
        }

        // Singleplayer or multiplayer menu
        case 7: {
            if (command == ListScreen.selectCommand) {
                if (selection == 0) {
                    startGame(true);
                } else if (selection == 1) {
                    gotoScreen((byte) 25, true, true);
                }
            }
            break;
        }

        // Settings
        case 21: {
            // Only Back commits the settings; there is no cancel path.
            if (command == backCommand) {
                // Check music and volume settings
                boolean musicChanged = GameData.musicOn != (musicChoice.getSelectedIndex() == 0) || 
                GameData.soundOn != (soundChoice.getSelectedIndex() == 0) ||
                GameData.musicVolume != musicVolumeGauge.getValue();
                
                if (musicChanged && !simpleSettings) {
                    gameView.playSound((byte) -2, 1);
                }
                
                // Check diff
                if (!simpleSettings) {
	                // proAimError and sweepPeriod pairs: Easy 350/1800, Medium 150/1500, Hard 75/1200.
	                // initScreen maps the three difficulty values back to the choice.
	                if (difficultyChoice.getSelectedIndex() == 0) {
	                    GameData.proAimError = 350;
	                    GameData.sweepPeriod = 1800;
	                } else if (difficultyChoice.getSelectedIndex() == 1) {
	                    GameData.proAimError = 150;
	                    GameData.sweepPeriod = 1500;
	                } else if (difficultyChoice.getSelectedIndex() == 2) {
	                    GameData.proAimError = 75;
	                    GameData.sweepPeriod = 1200;
	                }
	                
	                // Check tutorial setting
	                GameData.tutorialsOn = tutorialChoice.getSelectedIndex() == 0;
                }
                
                GameData.soundOn = soundChoice.getSelectedIndex() == 0;
                
                // Check music
                GameData.musicOn = musicChoice.getSelectedIndex() == 0;
                
                // Copy over volume settings
                GameData.soundVolume = (byte)soundVolumeGauge.getValue();
                GameData.musicVolume = (byte)musicVolumeGauge.getValue();
                
                // Copy over sound prompt setting
                if (!simpleSettings) {
                    GameData.soundPromptOn = soundPromptChoice.getSelectedIndex() == 0;
                }
                
                // Copy over vibration setting
                if (!simpleSettings) {
                    GameData.vibrationOn = vibrationChoice.getSelectedIndex() == 0;
                }
                
                // Copy over camera motion settings
                if (camera != null) {
                    GameData.cameraMotionOn = cameraMotionChoice.getSelectedIndex() == 0;
                    if (!simpleSettings) {
                        GameData.cameraPromptOn = cameraMotionPromptChoice.getSelectedIndex() == 0;
                    } 
                }
                
                // Save
                GameData.save();
                
                // Music restarts only if both sound and music end up on.
                if (musicChanged && !simpleSettings && GameData.soundOn && GameData.musicOn) {
                    gameView.playSound((byte) 0, -2);                    
                } 
            }
        	
            break;
        }
        case 23: {
        	// Any other command still saves and continues to the start screen.
        	if (command == yesCommand) {
        		GameData.soundOn = true;
        	}
        	else if (command == noCommand) {
        		GameData.soundOn = false;
        	}
        	GameData.save();
        	goToStartScreen();
            break;
        }
        // Confirm exit
        case 24: {
         
            // Check answer
            if (command == yesCommand) {
                // Yes rewrites the command to exitCommand. Because the current screen is 24, the
                // exit check below then calls destroyApp instead of showing the prompt again.
                command = exitCommand;
            } else if (command == noCommand) {
                navigateBack = true;
            }
            break;
        }
        // Confirm overwrite of the saved game
        case 25: {
            // Check answer
            if (command == yesCommand) {
                // Jump to mode select
                if ((gameMode & 2) > 0) {
                    // Bit 2 of gameMode picks the multiplayer menu.
                    gotoScreen((byte) 52, true);
                } else {
                    gotoScreen((byte) 51, true);
                }
            } else if (command == noCommand) {
                navigateBack = true;
            }
            break;
        }

        // Gameplay
        case 40: {
            if (command.getCommandType() == Command.EXIT) {
                // Show pause menu
                gotoScreen((byte) 44, false, true);
            }
            break;
        }

        // Gameplay pause menu
        case 44: {
            // Select menu item
            if (command == menuCommand) {
                // Leave the game
                GameData.saveTo(gameState);
                
                gameView.playSound((byte) 0, -2);
                
                // Show menu
                showMainMenu();
            } else if (command == ListScreen.selectCommand) {
                if (selection == 0) {
                    // Resume the game
                    startGame(true);
                } else if (selection == 1) {
                    // Toggle oil pattern
                    if (gameState != null) {
                        gameState.toggleOilPattern();
                        startGame(true);
                    }
                }
            }
            break;
        }

        // Singleplayer menu
        case 51: {
            // Select menu item
            if (command == ListScreen.selectCommand) {
                // GameData.gameType is a bit set: 1 solo, 2 multiplayer, 4 single game, 8 tournament,
                // 16 spare challenge, 32 shared device. Single game is 5 (1|4), tournament 9
                // (1|8), and spare challenge 17 (1|16). specialBallsAllowed is false only for the
                // tournament, and that is what bars special balls.
                if (selection == 0) {
                    // Single game
                    GameData.gameType = 5;
                    GameData.specialBallsAllowed = true;
                    showBallSetup();
                } else if (selection == 1) {
                    // Tournament
                    GameData.gameType = 9;
                    GameData.specialBallsAllowed = false;
                    // The tournament total starts at 0, and the scorecard adds each round's score
                    // to it.
                    GameData.tournamentScore = 0;
                    
                    // Setup the first round
                    setupLevel(0);
                    
                    showBallSetup();
                } else if (selection == 2) {
                    // Spare challenge
                    GameData.gameType = 17;
                    GameData.specialBallsAllowed = true;
                    showBallSetup();
                }
            }
            break;
        }
        
        // Multiplayer menu
        case 52: {
            // Select menu item
            if (command == ListScreen.selectCommand) {
                // 34 is 32|2. The game-type menu then ORs in 4 or 16, giving 38 or 50.
                if (selection == 0) {
                    // Shared device
                    GameData.gameType = 34;
                }
                
                gotoScreen((byte) 53, false);
            }
            break;
        }
        
        // Multiplayer game type
        case 53: {
            // Select menu item
            if (command == ListScreen.selectCommand) {
                if (selection == 0) {
                    // Single game
                    GameData.gameType |= 4;
                } else if (selection == 1) {
                    // Spare challenge
                    GameData.gameType |= 0x10;
                }
                GameData.specialBallsAllowed = true;
                showBallSetup();
            }
            break;
        }
        
        // Main high scores menu
        case 56: {
            // Select menu item
            if (command == ListScreen.selectCommand) {
                // Sort out games
                if (selection == 0) {
                    // Single game scores
                    gotoScreen((byte) 57, false);
                } else if (selection == 1) {
                    // Tournament scores
                    gotoScreen((byte) 58, false);
                } else if (selection == 2) {
                    // Spare scores
                    gotoScreen((byte) 59, false);
                }
            }
            break;
        }
        
        // High scores (single/tournament/spare)
        case 57:
        case 58:
        case 59: {
            if (command == doneCommand) {
                // Go back to menu
                showMainMenu();
                break;
            }
            break;
        }
        
        // Scorecard
        case 60: {
            // Select option
            if (command == resumeCommand) {
                // Tournament round: player 0's tenth-frame total is added to
                // GameData.tournamentScore. A win moves on to the next level, up to six rounds
                // (levels 0-5). A tie replays the round with the same picks, because setupLevel is
                // not called. A loss shows summary 62.
                if ((GameData.gameType & 8) > 0) {
                    // Add last round's score
                    GameData.tournamentScore += gameState.frameScores[0][10 - 1];
                    
                    // Continue to next round or display summary
                    if (gameState.frameScores[0][10 - 1] > gameState.frameScores[1][10 - 1]) {
                        // A round won unlocks the first ball ability still locked
                        for (int k = 0; k < 7; k++) {
                            if ((GameData.unlocks & 1 << k) == 0) {
                                unlock(1 << k);
                                break;
                            }
                        }
                        if (GameData.level + 1 < 6) {
                            // Setup next round
                            setupLevel(GameData.level + 1);
                            gotoScreen((byte) 64, true);
                        } else {
                            // Show final summary
                            gotoScreen((byte) 61, true);
                        }
                    } else if (gameState.frameScores[0][10 - 1] == gameState.frameScores[1][10 - 1]) {
                        // Tie: replay the round
                        gotoScreen((byte) 64, true);
                    } else {
                        // Tournament lost
                        gotoScreen((byte) 62, true);
                    }
                } else if ((GameData.gameType & 2) > 0) {
                    // Build highscore memory
                    // Multiplayer: both players' tenth-frame totals go through initials entry in
                    // turn, each with code 0.
                    int[] scores = new int[2];
                    scores[0] = gameState.frameScores[0][10 - 1];
                    scores[1] = gameState.frameScores[1][10 - 1];
                    
                    // Go to scores menu
                    beginHighScores(GameData.gameType, scores, new int[]{0, 0});
                } else {
                    // Build highscore memory
                    int[] scores = new int[1];
                    scores[0] = gameState.frameScores[0][10 - 1];
                    
                    // Go to scores menu
                    beginHighScores(GameData.gameType, scores, new int[]{0});
                }
                
                // Clean state
                if (gameState != null) {
                    // The state is released only after beginHighScores has copied the scores out.
                    gameState.release();
                    gameState = null;
                }
                
                // Tell what was unlocked; Ok goes on to the screen shown above
                if (newUnlocks != 0) {
                    StringBuffer sb = new StringBuffer();
                    for (int k = 0; k < 9; k++) {
                        if ((newUnlocks & 1 << k) != 0) {
                            sb.append(sb.length() == 0 ? "" : ", ").append(ballAbilityNames[k + 1]);
                        }
                    }
                    newUnlocks = 0;
                    showAlert("Unlocked", sb.toString(), AlertType.INFO);
                }
            }
            break;
        }
        
        // Tournament summaries
        case 61:
        case 62: {
            // Select option
            if (command == resumeCommand) {
                // The summaries offer the accumulated tournament total as a single score.
                beginHighScores(GameData.gameType, new int[]{GameData.tournamentScore}, new int[]{0});
            }
            break;
        }
        
        // Enter highscore initials
        case 63: {
            // Select option
            if (command == doneCommand) {
                // Get current high score
                int newScore = pendingScores[pendingIndex];
                // Same scan as nextPendingScore. Entries scoring at least newScore stay ahead, so a
                // tie ranks below the existing score.
                int newScoreCode = pendingCodes[pendingIndex];
                
                // Build group index
                int i, group = 0;
                // group picks the five-slot block in GameData.highScores: 0-4 single game
                // (multiplayer single games included), 5-9 tournament, 10-14 spare challenge.
                if ((pendingGameType & 8) > 0) {
                    // Tournament score
                    group = 5;
                } else if ((pendingGameType & 0x10) > 0) {
                    // Spare score
                    group = 10;
                }
                
                // Enter high score
                for (i = group; i < group + 5 && GameData.highScores[i] >= newScore; i++) {
                    // Scan for insert point
                }
                
                // Check for result
                if (i < group + 5) {
                    // Enter score
                    System.arraycopy(GameData.highScores, i, GameData.highScores, i + 1, group + 5 - i - 1);
                    // All three parallel arrays shift the same way. Example: group 5 and i = 7
                    // copy 5+5-7-1 = 2 entries, slots 7..8 to 8..9, and the old slot 9 falls off.
                    System.arraycopy(GameData.highScoreInitials, i, GameData.highScoreInitials, i + 1, group + 5 - i - 1);
                    System.arraycopy(GameData.highScoreCodes, i, GameData.highScoreCodes, i + 1, group + 5 - i - 1);
                    
                    // Store score
                    GameData.highScores[i] = newScore;
                    GameData.highScoreCodes[i] = newScoreCode;
                    GameData.highScoreInitials[i] = initialsField.getText();
                }
                
                // Save scores
                GameData.save();
                
                // Go to next screen
                nextPendingScore();
            }
            break;
        }
        
        // Pick bowl options
        case 64: {
            // Select option
            if (command == bowlCommand) {
                // Store menu values
                OptionMenu form = (OptionMenu)source;
                // The bowl form's values overwrite opponent, laneType and location, including those
                // setupLevel chose for a tournament round.
                GameData.opponent = form.values[0];
                GameData.laneType = form.values[1];
                GameData.location = form.values[2];
                
                // Go to instructions
                if (GameData.tutorialsOn) {
                    // The Tutorials and Camera Motion settings together pick which instructions page
                    // comes before the game.
                    if (GameData.cameraMotionOn) {
                        gotoScreen((byte) 76, false);
                    } else {
                        gotoScreen((byte) 74, false);
                    }
                } else {
                    // Go to game
                    startGame(false);
                }
            }
            break;
        }
        
        // Bowling ball menu
        case 65: {
            // Select option
            if (command == editCommand) {
                // Editing is blocked while a game is held in memory; screen 66 asks to discard it
                // first.
                if (gameState != null) {
                    gotoScreen((byte) 66, true);
                } else {
                    // Show edit form
                    editBall();
                }
            } else if (command == backCommand) {
                // Remember the selected ball
                int ballIndex = ballList.getSelection();
                // An unselected list (-1) is remembered as ball 0.
                if (ballIndex >= 0) {
                    GameData.ballListSelection = ballIndex;
                } else {
                    GameData.ballListSelection = 0;
                }
            }
            break;
        }

        // Quit game to edit ball
        case 66: {
            // Select option
            if (command == yesCommand) {
                if (gameState != null) {
                    gameState.release();
                    gameState = null;
                }
                
                // Go to edit
                editBall();
            } else if (command == noCommand) {
                // Go back to menu
                navigateBack = true;
            }
            break;
        }
        
        // Main ball options edit form
        case 67: {
            // Select option
            if (command == saveCommand) {
                // Save new ball
                int targetIndex = ballEditForm.itemIndex;
                GameData.ballNames[targetIndex] = "" + ballName;
                GameData.ballWeights[targetIndex] = ballWeight;
                GameData.ballImages[targetIndex] = ballImage;
                GameData.ballSpecials[targetIndex] = ballSpecial;
                
                // Save game
                GameData.save();
                
                // Go back to menu
                navigateBack = false;
                // navigateBack stays false so the shared back handling does not also run. The
                // rebuilt list reselects ballEditForm.itemIndex.
                gotoScreen((byte) 65, true);
            } else if (command == cancelCommand) {
                // Go back to menu
                navigateBack = false;
                gotoScreen((byte) 65, true);
            }
            break;
        }
        
        // Name edit form
        case 68: {
            // Select option
            if (command == doneCommand) {
                // Save name
                ballName = ballNameField.getText();
                navigateBack = true;
            }
            break;
        }
        
        // Weight edit form
        case 69: {
            // Select option
            if (command == doneCommand) {
                // Save weight
                try {
                    // Non-numeric text keeps the previous weight. The result is then clamped to
                    // 1..16, so "20" gives 16 and "0" gives 1.
                    ballWeight = Integer.parseInt(ballWeightField.getText());
                } catch (Exception e) {
                }
                
                if (ballWeight > 16) {
                    ballWeight = 16;
                } else if (ballWeight < 1) {
                    ballWeight = 1;
                } 
                navigateBack = true;
            }
            break;
        }
        
        // Image edit form
        case 70: {
            // Select option
            if (command == doneCommand) {
                // Go back after selection
                navigateBack = true;
            }
            break;
        }
        
        // Special edit form
        case 71: {
            // Select option
            if (command == doneCommand) {
                // Navigate back
                navigateBack = true;
            }
            break;
        }
        
        // Ball selector
        case 72: {
            if (command == selectCommand) {
                // Get selected ball
                int index = ballList.getSelection();
                // An unselected list (-1) counts as ball 0.
                if (index < 0) {
                    index = 0;
                }
                
                // Balls with special abilities are not allowed in tournaments
                if (!GameData.specialBallsAllowed && GameData.ballSpecials[index] != 0) {
                    // writeCurrent true, so Back on the notice returns to this selector.
                    gotoScreen((byte) 73, false, true);
                } else {
                    // Ball is valid -- start game
                    GameData.chosenBall = index;
                    
                    gameState.waitingOnScreen = false;
                    
                    // Start it up!
                    startGame(true);
                }
            }
            break;
        }
        
        // Invalid ball notice
        case 73: {
            if (command == menuBallCommand) {
                // Leave the game
                GameData.saveTo(gameState);
                
                // Go back to main menu
                showMainMenu();
            } else if (command == backCommand) {
                // Go to ball select
                navigateBack = true;
            }            
            break;
        }
        
        // Controls
        case 74: {
            if (command == doneCommand || command == ListScreen.selectCommand) {
                // Go to real game
                startGame(false);
            }
            break;
        }
        

        // Camera motion question
        case 75: {
            if (command == yesCommand ) {
            	applyCameraMotion(true, (byte) 64);	
            }            
            else if (command == noCommand) {
            	applyCameraMotion(false, (byte) 64);
            }
                break;
        }
        
        // Camera controls
        case 76: {
            if (command == doneCommand || command == ListScreen.selectCommand) {
                // Go to real game
                startGame(false);
            }
            break;
        }
        
        // Camera preparation
        case 77: {
            if (navigateBack == true) {
                navigateBack = false;
                
                camera.reset();
                
                if (ballSelectionFrom == 5) {
                    goToStartScreen(); // Show main menu
                } else {
                    gotoScreen(ballSelectionFrom, false);
                }
                
                camera.reset();
                GameData.cameraMotionOn = true;
                
                // Go back to bowl menu
                gotoScreen((byte) 64, false);
                
            }
            break;
        }
        
        default:
            break;
    }
        
        // Handle default actions
        if (command == exitCommand) {
            // Show exit prompt
            if (currentScreenId != 24 && currentScreenId != 26) {
                // Exit first shows the prompt (24). Exit from the prompt itself (24, or 26)
                // destroys the app.
                gotoScreen((byte) 24, true, true);
            } else {
                destroyApp(true);
            }
        } else if (navigateBack) {
            // Clean up list, if applicable
            if (source == ballList) {
                // The ball list is disposed when it is left by Back.
                ballList.dispose();
                ballList = null;
            }
            
            // Go back
            if (previousScreenId != -1) {
                // goBack(false) reuses the previous screen as it was.
                goBack(false);
            } else {
                showMainMenu();
            }
        }
    }
    
    
    /**
     * Path from mode selection to the bowl menu (64). With a camera, the camera prompt setting
     * (GameData.cameraPromptOn) decides between asking on screen 75 and reusing the stored choice.
     */
    public void showBallSetup() {
    	// Ask about camera motion if supported
    	if (camera != null) {
    		if (GameData.cameraPromptOn) {
            	gotoScreen((byte) 75, false);
            }
            else {
            	applyCameraMotion(GameData.cameraMotionOn, (byte) 64);
            }
        }
        else              
        {
            gotoScreen((byte) 64, false);
        }	
    }
    
    public void applyCameraMotion(boolean setting, byte nextForm) {
    	// Store camera motion setting
        GameData.cameraMotionOn = setting;
        
        if (camera != null && setting) {
		}
    	    	
    	// A nextForm of 5 goes through goToStartScreen, so the sound prompt check still applies.
    	if (nextForm == 5) {
            goToStartScreen();
        } else {
            gotoScreen(nextForm, false);
        }
    }
    
    // Displays and initializes the ball edit option menu
    private void editBall() {
        // A selection of -1 means adding a new entry with defaults "New Ball", weight 10 and image
        // 0. The list then selects it, so the edit form (67) opens on it.
        if (ballList.getSelection() == -1) {
            // Add new entry
            GameData.addBall();
            int selection = GameData.ballCount - 1;
            
            // Set defaults
            GameData.ballNames[selection] = "New Ball";
            GameData.ballWeights[selection] = 10;
            GameData.ballImages[selection] = 0;
            
            // Make selection
            ballList.setSelection(selection);
        }
        
        // Show option menu
        gotoScreen((byte) 67, true);
    }
    
    
    // Starts the high score entry sequence
    private void beginHighScores(int gameType, int[] scores, int[] codes) {
        // Build highscore memory
        pendingGameType = gameType;
        // pendingGameType keeps the GameData.gameType bits, so nextPendingScore and the initials
        // handler choose the same score group.
        pendingScores = scores;
        pendingCodes = codes;
        // Set to -1 so the first nextPendingScore lands on 0.
        pendingIndex = -1;
        highScoreEntered = false;
        
        // Proceed
        nextPendingScore();
    }
    
    // Used to step to the next player's high score
    private void nextPendingScore() {
        // Next player's score
        pendingIndex++;
        
        // Check if we've finished
        if (pendingIndex >= pendingScores.length) {
            // Go to high score menu if we entered a high score at some point
            if (highScoreEntered) {
                // Same bit tests as the group choice: bit 8 shows the tournament table, bit 16 the
                // spare table, otherwise the single game table.
                if ((pendingGameType & 8) > 0) {
                    gotoScreen((byte) 58, true, true);
                } else if ((pendingGameType & 0x10) > 0) {
                    gotoScreen((byte) 59, true, true);
                } else {
                    gotoScreen((byte) 57, true, true);
                }
            } else {
                showMainMenu();
            }
            return;
        }
        
        // Get current high score
        int newScore = pendingScores[pendingIndex];
        
        // Build group index
        int i, group = 0;
        if ((pendingGameType & 8) > 0) {
            // Tournament score
            group = 5;
        } else if ((pendingGameType & 0x10) > 0) {
            // Spare score
            group = 10;
        }
        
        // Check high score
        for (i = group; i < group + 5 && GameData.highScores[i] >= newScore; i++) {
            // Scan for insert point
        }
        
        // Check for high score
        if (i < group + 5) {
            // Enter high score
            highScoreEntered = true;
            // Qualifies when the scan stops inside the group. Example: group 0 holding {300, 250,
            // 200, 150, 100} and newScore 180 stops at i = 3. The initials handler then calls
            // nextPendingScore for the next player. Players who miss are skipped by recursion, at
            // most one level per player.
            gotoScreen((byte) 63, true, true);
        } else {
            // Check the next player's score
            nextPendingScore(); 
        }
    }
    
    // Used to setup the game for a level in this tournament
    private void setupLevel(int level) {
        // Select round
        GameData.level = (byte)level;
        
        // Clear history
        if (GameData.level == 0) {
            // Round 0 starts a new tournament and clears the five recorded picks.
            for (byte i = 0; i < 5; i++) {
                GameData.roundOpponents[i] = 0;
                GameData.roundLaneTypes[i] = 0;
                GameData.roundLocations[i] = 0;
            }
        }
        
        // Build the candidate lists for this round
        byte[] opponents = new byte[opponentPools[level].length];
        // opponentCount, laneTypeCount and locationCount track the live lengths. Removals shift
        // entries left without shrinking the arrays, so the picks must be bounded by these counts,
        // not by .length.
        int opponentCount = opponents.length;
        System.arraycopy(opponentPools[level], 0, opponents, 0, opponentCount);
        byte[] laneTypes = new byte[laneTypeNames.length];
        int laneTypeCount = laneTypes.length;
        for (byte i = 0; i < laneTypeCount; i++) {
            laneTypes[i] = i;
        }
        byte[] locations = new byte[locationNames.length];
        int locationCount = locations.length;
        for (byte i = 0; i < locationCount; i++) {
            locations[i] = i;
        }
        
        // Remove entries used in earlier rounds
        for (byte i = 0; i < level; i++) {
            for (byte j = 0; j < opponents.length; j++) {
                // Only the first match is removed. An earlier opponent missing from this round's
                // window removes nothing.
                if (opponents[j] == GameData.roundOpponents[i]) {
                    // Found the entry -- remove it
                    System.arraycopy(opponents, j + 1, opponents, j, opponents.length - j - 1);
                    opponentCount--;
                    break;
                }
            }
            
            // The lane type and location pools have five entries, and rounds 0-4 each use one. The
            // final round (level 5) skips these removals; removing all five would leave
            // laneTypeCount and locationCount at 0, and the modulo below would throw
            // ArithmeticException.
            if (level < 5) {
                for (byte j = 0; j < laneTypes.length; j++) {
                    if (laneTypes[j] == GameData.roundLaneTypes[i]) {
                        // Found the entry -- remove it
                        System.arraycopy(laneTypes, j + 1, laneTypes, j, laneTypes.length - j - 1);
                        laneTypeCount--;
                        break;
                    }
                }
                
                for (byte j = 0; j < locations.length; j++) {
                    if (locations[j] == GameData.roundLocations[i]) {
                        // Found the entry -- remove it
                        System.arraycopy(locations, j + 1, locations, j, locations.length - j - 1);
                        locationCount--;
                        break;
                    }
                }
            }
        }
        
        // Pick randomly from the remaining entries
        GameData.opponent = opponents[Math.abs(random.nextInt() % opponentCount)];
        // Each pick: nextInt() % n lies in -(n-1)..n-1, and Math.abs maps it into 0..n-1. For
        // example, -13 % 7 = -6 becomes 6.
        GameData.laneType = laneTypes[Math.abs(random.nextInt() % laneTypeCount)];
        GameData.location = locations[Math.abs(random.nextInt() % locationCount)];
        
        // Record our picks
        if (GameData.level < 5) {
            // Only rounds 0-4 are recorded, matching the five slots cleared above; level 5 reads
            // all five of them.
            GameData.roundOpponents[GameData.level] = GameData.opponent;
            GameData.roundLaneTypes[GameData.level] = GameData.laneType;
            GameData.roundLocations[GameData.level] = GameData.location;
        }
    }
    
    
    ////////////////////////////////////////
    // Utilities
    
    private static void clearMenu(ListScreen screen) {
        // Removes from the end so the remaining indexes do not shift during the loop.
        for (int i = screen.getWidgetCount() - 1; i >= 0; i--) {
            screen.removeWidget(i);
        }
    }
    
    private static void clearForm(OptionMenu form) {
        // Removes from the end so the remaining indexes do not shift during the loop.
        for (int i = form.getWidgetCount() - 1; i >= 0; i--) {
            form.removeWidget(i);
        }
    }
    
    // Sets and saves a bit of GameData.unlocks (bits 0-6 the ball abilities, 0x80 Turkey, 0x100
    // Hambone); a new one is kept in newUnlocks until the scorecard tells it
    static void unlock(int bit) {
        if ((GameData.unlocks & bit) == 0) {
            GameData.unlocks |= bit;
            newUnlocks |= bit;
            GameData.save();
        }
    }
    
    // Displays an alert, returning to the current screen
    public final void showAlert(String title, String message, AlertType type) {
        showAlertThen(title, message, type, currentScreen, currentScreenId);
    }
    
    // Displays an alert
    public final void showAlertThen(String title, String message, AlertType type, Object screen, byte screenId) {
        AlertScreen alert = new AlertScreen(title, message, null, type);
        // -2 is the value MIDP uses for Alert.FOREVER.
        alert.setTimeout(Alert.FOREVER);
        errorReturnScreen = screen;
        errorReturnScreenId = screenId;
        // Id 42 with writeScreen false leaves the one-level history intact; the return target is
        // kept in errorReturnScreen instead.
        setScreen(alert, (byte) 42, false);
    }
    
    // Return from the alert
    public final void restoreAfterAlert() {
        // Restore layout
        initScreen(errorReturnScreen, errorReturnScreenId);
        // The layout is rebuilt before the screen returns.
        setScreen(errorReturnScreen, errorReturnScreenId, false);
        errorReturnScreen = null;
        errorReturnScreenId = -1;
    }
    
    
    // Updates the loading screen
    public void updateScreen() {
        if (loadingScreen != null) {
            loadingScreen.tick();
        }
    }

    
    
    /**
     * -1 marks "no screen" for the current, previous and alert-return ids. The commands must exist
     * before any screen is created, because createScreen attaches them.
     */
    public void constructor_123456() {

        // Initialize state
        currentScreenId = -1;
        previousScreenId = -1;
        errorReturnScreenId = -1;
        gameState = null;
        
        // Settings
        exitRequested = true;

        // Initialize commands
        exitCommand = new Command("Exit", Command.BACK, 1);
        okCommand = new Command("Ok", Command.OK, 1);
        resumeCommand = new Command("Continue", Command.BACK, 1);
        continueCommand = new Command("Continue", Command.OK, 1);
        selectCommand = new Command("Ok", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        resetCommand = new Command("Reset", Command.ITEM, 1);
        menuCommand = new Command("Menu", Command.BACK, 1);
        playAgainCommand = new Command("Play Again", Command.ITEM, 1);
        restartCommand = new Command("Restart", Command.ITEM, 1);
        yesCommand = new Command("Yes", Command.OK, 2);
        noCommand = new Command("No", Command.BACK, 1);
        bowlCommand = new Command("Bowl", Command.OK, 2);
        editCommand = new Command("Edit", Command.OK, 2);
        deleteCommand = new Command("Delete", Command.OK, 2);
        saveCommand = new Command("Save", Command.OK, 2);
        doneCommand = new Command("Done", Command.BACK, 1);
        menuBallCommand = new Command("Menu", Command.OK, 1);

        // Initialize defaults
        gameMode = 0;
        world = null;

        // Store instance
        instance = this;
    }

    protected final void startApp() {
        super.tryNBuy_123456();
    }
}
