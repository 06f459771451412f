/*
 * Full-screen game canvas that runs its own loop thread and switches between a splash screen, a
 * main menu, level play and a pause notice by the integer in state. On its first pass the loop
 * does one-time setup: it builds the engine, loads texts and reads saved progress. After that it
 * drives whichever screen state selects, while keyPressed and paint on the UI thread dispatch to
 * the same screen objects by the same state. Progress is written as one 9-byte record after each
 * finished level, and loadRecord reads it back into savedStage and savedScore, which seed the next
 * PuzzleGame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own loop thread; key events and paint
 * arrive on the platform's UI thread, so fields such as state are touched from both threads.
 */
final class MainCanvas extends Canvas implements Runnable {
    public int screenWidth;
    public int screenHeight;
    
    /**
     * Screen selector shared by run, keyPressed and paint: 4 splash, 0 and 1 menu, 2 start a
     * level, 3 level running, 10 pause notice. It starts at 4 so the splash gets the first frames,
     * and it is volatile because hideNotify and the star key change it while run reads it.
     */
    public volatile int state = 4;
    /**
     * State restored when the pause notice (10) is dismissed with the star key.
     */
    private int savedState;
    
    
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static boolean recordSaved = false;
    
    
    public String recordStoreName = "GameRecord";
    
    
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    
    /**
     * Logical screen height, static so SplashScreen and TiledImage can read it; paint pins it to
     * 320 in level states and otherwise follows the canvas height.
     */
    public static int defaultHeight = 320;       
    
    private SplashScreen splash;
    
    
    
    private game game;    
    private GameScreen engine;
    
    PuzzleGame levelScreen;
        
    /**
     * Start-up flag and input gate: 0 means run has not done its one-time setup, which then leaves
     * it at -1 so setup never repeats. Keys are dropped only while it is positive, and each paint
     * counts a positive value down by one.
     */
    private int inputLock;
    
    
    /**
     * Stage and score restored by loadRecord and passed to the PuzzleGame built when a level
     * starts.
     */
    int savedStage;
    int savedScore;
    
    private boolean started = false;
    private Thread thread = null;
    private int score = 0;
    private MainMenu menu;

    
    public MainCanvas(game game) {
        new Command("Назад", Command.BACK, 0);
        new Command("Ок", Command.OK, 0);
         
        this.setFullScreenMode(true);
        this.screenWidth = 240;
        this.screenHeight = defaultHeight;
        

        this.inputLock = 0;
        
        this.menu = null;
        this.levelScreen = null;      
       

        this.game = game;          
        this.splash = new SplashScreen(this);
        // engine is assigned only inside run, so this first menu is built before any engine
        // exists; showMenu builds a fresh one when the splash ends.
        this.menu = new MainMenu(this.game, this, this.engine);       
        
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }
    
     /**
      * Called by the splash in its finally block, after a normal end or an error: moves to menu
      * state 1, builds a menu that receives the engine, and drops the splash so its images can be
      * collected.
      */
     public final void showMenu() {
        this.state = 1;
        this.menu = new MainMenu(this.game, this, this.engine);
        this.splash = null;  
    } 
    
    public final void keyPressed(int keyCode) {        
        if (this.inputLock > 0) {
            return;            
        }
        switch(this.state) {
            
            
            case 4: {
                this.splash.handleKey(keyCode);
                break;
            }
            
            case 0:
            case 1:
            {
                this.menu.handleKey(keyCode);
                break;
            }

            case 2:
            case 3:
            {
                 this.engine.onKeyPressed(keyCode);
                break;
            }
            case 10: {
                if (keyCode == Canvas.KEY_STAR) {
                    this.state = this.savedState;
                    
                    // On return, music restarts only when sound is on and the restored state is
                    // not a menu state (0 or 1).
                    if (!soundEnabled || this.state == 1 || this.state == 0) {
                        return;
                    }
                    this.engine.playMusic(0);
                }
                break;
            }
        }
    }
    
    public final void keyReleased(int keyCode) {
        if (this.inputLock > 0) {
            return;
        }
        this.engine.onKeyReleased(keyCode);
   
    }
    
    public final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(this.font);
        g.setClip(0, 0, 240, this.defaultHeight);
        g.fillRect(0, 0, 240, this.defaultHeight);
        
        // Level states always draw at a fixed 320-pixel height, which is also pushed to the level
        // screen, whatever the real canvas height.
        if (this.state == 2 || this.state == 3) {
            this.defaultHeight = 320;
            this.screenHeight = this.defaultHeight;

            if (this.levelScreen != null) {
                this.levelScreen.screenHeight = 320;
            }
        }
        else if (this.getHeight() != this.screenHeight) {
            // Outside levels the logical height tracks getHeight() whenever it changes; for
            // example, a display reporting 300 makes defaultHeight 300.
            this.screenHeight = this.getHeight();
            this.defaultHeight = this.screenHeight;
            // No menu exists while a level is paused.
            if (this.menu != null) {
                this.menu.screenHeight = this.screenHeight;
            }
        }
        
        switch(this.state) {
             
                      
            case 4: {
                this.splash.draw(g);
                break;
            }
            
            case 0: 
            case 1: 
            {
                this.menu.paint(g);
                break;
            }

            case 2:
            {
                g.drawString(score + "", -10, -30, Graphics.TOP|Graphics.LEFT);
                break;
            }
            
            // levelScreen is briefly null while run sleeps after dropping a finished level but
            // before state leaves 3.
            case 3: {  
                if (this.levelScreen != null) {
                    this.levelScreen.render(g);
                }
                break;
            }
            
            // Pause notice set up by hideNotify: a black screen with two centred lines in the menu
            // text colour, the first 20 px above the middle.
            case 10: {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(MainMenu.textColor);
                g.drawString("Перевёл GreyHarbor", this.screenWidth / 2, this.screenHeight / 2 - 20, Graphics.HCENTER|Graphics.TOP);
                g.drawString("Нажмите * - выход", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER|Graphics.TOP);
                break;
            }
        }
        if (this.inputLock > 0) {
            this.inputLock--;
        }
    }
   
    /**
     * Never returns. Each pass acts on the current state, and most branches sleep 10–50 ms so the
     * loop does not spin.
     */
    public final void run() {
        
        while(true) {
            
            // First pass only: inputLock starts at 0, and the decrement below leaves it at -1.
            if (this.inputLock == 0) {
                this.engine = new GameScreen(1, this);
                
                if (!TextResources.loaded) {
                    TextResources.load();
                    TextResources.prepareTexts();                    
                }
                // Saved progress is read before any level can start, so the first PuzzleGame
                // resumes from it.
                this.loadRecord();
                this.engine.loadGlyphMetrics();
                this.inputLock--;
                this.state = 4;
            }

            if (this.inputLock > 0) {
                this.repaint();
                pause(30);
            }            
            
            switch (this.state) {
                
                case 4: {
                    // Blocks this thread for the whole splash, including the sound question and
                    // the animation, and returns only after the splash has called showMenu.
                    splash.runAnimation();
                    break;
                }
                   
                case 0:
                case 1:
                {
                    if (this.menu != null) {
                        this.repaint();
                        // state is read again because the UI thread can change it after the switch
                        // chose this case; if it now reads 2, the level is built here and the menu
                        // dropped.
                        if (this.state == 2) {
                            this.defaultHeight = 320;
                            this.screenHeight = this.defaultHeight;

                            if (this.levelScreen == null) {
                                this.levelScreen = new PuzzleGame(this.savedStage, this.engine, 132, 12, 120, 17, 210, 20, this.savedScore);                 
                            }           
                            this.menu = null;
                        }
                        pause(30);
                    }
                    break;
                }
                
                // One pass that builds the PuzzleGame if none exists, seeded from the saved stage
                // and score, starts music when enabled and moves straight on to state 3.
                case 2:
                {
                    this.score++;
                    this.defaultHeight = 320;
                    this.screenHeight = this.defaultHeight;

                    if (this.levelScreen == null) {
                        this.levelScreen = new PuzzleGame(this.savedStage, this.engine, 132, 12, 120, 17, 210, 20, this.savedScore);                 
                    }

                    this.menu = null;
                    if (soundEnabled) {
                        this.engine.playMusic(0);
                    }            
                    this.state = 3;
                    break;
                }

                
                case 3:
                {
                    if (this.levelScreen != null) {
                                              
                                                
                        // Outcomes handled below: 0 changes nothing, -1 and -5 return to menu
                        // state 1, and any value above 99 advances to the next level or, after
                        // level 9, returns to the menu.
                        int result = this.levelScreen.update();
                                                
                        // The level requests the in-game menu through inMenu: state moves to 0
                        // with music paused and the cursor on the first item. Clearing the flag
                        // makes each request act once.
                        if(levelScreen.inMenu) {
                            if (this.menu == null) {
                                this.menu = new MainMenu(this.game, this, this.engine);
                            }

                            this.state = 0;
                            this.engine.pauseMusic();
                            this.menu.menuIndex = 0;
                            this.levelScreen.inMenu = false;
                        }                        
                        
                        this.repaint();
                        if (result != 0) {
                            if(result == -1) {
                                // The score is kept before the level is dropped; result then
                                // becomes -5 so the menu return below also runs.
                                this.savedScore = this.levelScreen.score;
                                this.levelScreen = null;
                                pause(10);
                                this.engine.pauseMusic();
                                
                                result = -5;
                            }
                            
                            if(result == -5) {
                                this.levelScreen = null;
                                pause(10);

                                this.state = 1;
                                this.menu = new MainMenu(this.game, this, this.engine);
                            }
                            if (result > 99) {
                                if(levelScreen.level == 9) {
                                    if(this.menu == null) {
                                        this.menu = new MainMenu(this.game, this, this.engine);
                                    }
                                    this.levelScreen = null;
                                    this.state = 1;
                                } else {
                                    // level is incremented before startLevel, so the record below
                                    // stores the new stage; for example, finishing level 3 saves
                                    // 4.
                                    this.levelScreen.startLevel(++this.levelScreen.level);
                                    
                                    RecordStore store = null;
                                    
                                    try {
                                        store = RecordStore.openRecordStore(this.recordStoreName, true);
                                        
                                        ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
                                        DataOutputStream  dos = new DataOutputStream(outputBytes);
                                        dos.writeInt(this.levelScreen.level);
                                        
                                        dos.flush();
                                        dos.close();
                                        
                                        // Record layout: byte 0 stage, byte 1 zero, byte 2 whole
                                        // millions of the score, and bytes 3–8 its remaining six
                                        // decimal digits, most significant first. Stage 4 with
                                        // score 1234567 gives 4,0,1,2,3,4,5,6,7.
                                        byte[] record = new byte[9];
                                        record[0] = (byte) this.levelScreen.level;
                                        record[1] = 0;
                                        
                                        record[2] = (byte) (this.levelScreen.score / 1000000);
                                        record[3] = (byte) (this.levelScreen.score / 100000 % 10);
                                        record[4] = (byte) (this.levelScreen.score / 10000 % 10);
                                        record[5] = (byte) (this.levelScreen.score / 1000 % 10);
                                        record[6] = (byte) (this.levelScreen.score / 100 % 10);
                                        record[7] = (byte) (this.levelScreen.score / 10 % 10);
                                        record[8] = (byte) (this.levelScreen.score % 10);
                                        
                                        // Once a record exists, record id 1 is overwritten, so
                                        // each finished level replaces the saved progress rather
                                        // than adding to it.
                                        if (store.getNumRecords() > 0) {
                                            store.setRecord(1, record, 0, record.length);
                                        } else {
                                            store.addRecord(record, 0, record.length);
                                        }
                                        
                                    } catch (Exception e) {
                                    } finally {
                                        if (store != null) {
                                            try {
                                                store.closeRecordStore();
                                            }
                                            catch (Exception e) {
                                            }
                                        }
                                        // This is in finally, so the flag becomes true after the
                                        // attempt whether or not the write succeeded.
                                        recordSaved = true;
                                    } 
                                }
                                pause(50);
                            }
                        }
                        pause(25);
                    }
                    break;
                }
            }
        }
    }
    
    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch(InterruptedException ex) {
        }
    }
    
    /**
     * Resumes music only when no level is loaded, setup has run (inputLock negative) and the
     * engine has music enabled.
     */
    public final void checkResume() {
        if (this.levelScreen == null && this.inputLock < 0) {
            if (this.engine.musicEnabled) {
                this.engine.resumeMusic();
            }
        }
    }
    
    /**
     * Platform callback when the canvas leaves the screen: remembers the state to return to, stops
     * music and shows the pause notice until the star key is pressed.
     */
    protected final void hideNotify() {  
        // A second call while already paused must not overwrite savedState with 10, or the star
        // key would lead back to the pause notice.
        if (this.state != 10) {
            this.savedState = this.state;       
        }
        this.engine.pauseMusic();
        this.state = 10;
        System.gc();
    }
    
    /**
     * Opens or creates the store and reads its records into savedStage and savedScore, or zeroes
     * both when it is empty. An exception ends the read and keeps whatever values were set before
     * it.
     */
    public final void loadRecord() {

    	RecordStore store = null;

    	try {
    		store = RecordStore.openRecordStore(recordStoreName, true);
    		if (store.getNumRecords() > 0) {
    			recordSaved = true;
    			byte record[] = null;
    			// Each record overwrites the last, so the highest id wins.
    			for (int i = 1; i < store.getNextRecordID(); i++) {
    				store.getRecordSize(i);
    				record = store.getRecord(i);
    				
    				savedStage = record[0];
    				
    				// Inverse of the layout written in run; byte 1 is skipped. Digits
    				// 1,2,3,4,5,6,7 in bytes 2–8 give 1234567.
    				savedScore = (record[2] * 1000000) + (record[3] * 100000) + (record[4] * 10000) + (record[5] * 1000) + (record[6] * 100) + (record[7] * 10) + record[8];
    			}
    		} else {
                savedStage = 0;
                savedScore = 0;
    		}
    	} catch (Exception e) {
    	} finally {
    		if (store != null) {
    			try {
    			store.closeRecordStore();
    			} catch (Exception e) {
    				}
    			}
    	}
    }
}
