/*
 * Start-up sequence shown while MainCanvas is in state 4: a logo held for two seconds, then a
 * sound question answered by a key, then a frame-by-frame logo animation driven by the table in
 * logoSequence. runAnimation runs on the canvas loop thread and paces the phases with sleeps and
 * repaints, while draw and handleKey run on the UI thread and read or change the same static
 * flags. When the animation ends or fails, images and the audio player are released and the canvas
 * is switched to its menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SplashScreen {
    
    private MainCanvas canvas;
    /**
     * Set by the sound question; handleMusic starts the player when it is true and closes it when
     * it is false.
     */
    private static boolean isMusicAllowed = false; 
    private static boolean isRunning = true; 
    /**
     * Phases run in a fixed order (first logo, sound question, animation), and these flags are
     * cleared as each phase ends.
     */
    private static boolean isFirstLogoShowing = true;    
    private static boolean isQuerySoundShowing = true;   
    private Image logo;
    private Image soundAskImage;
    private Image logo51 = null; 
    private Image logo52 = null; 
    private Image background= null; 
    private Image[] logos; 
    /**
     * Time at the end of the previous animation step; 0 until the first step ends.
     */
    private long lastPaintTime = 0;
    private Player player;
    /**
     * Minimum gap in ms between animation steps, and the hold time of most sequence rows.
     */
    private static int frameDelay = 40;
    /**
     * Current row of logoSequence; runAnimation advances it and draw reads it.
     */
    private static int logoEffectIndex = 0;
    /**
     * Left edges of the three logo slots, before draw adds 2 and screenWidth/8.
     */
    private int[] positionsX = {35, 88, 140};
    private int[] offsetsY = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Values in the offset columns of kind-5 entries; draw compares against them to pick a frame
     * rather than to move the image.
     */
    private int[] specialEffects  = {18, 15, -2, 0};
    /**
     * One row per animation step. Columns 0, 2 and 4 hold the image kind for slots 0–2, with -1
     * leaving the slot empty. Columns 1, 3 and 5 hold the matching vertical offset or, for kind 5,
     * the frame selector, and column 6 holds the hold time in ms.
     */
    private int[][] logoSequence = {        
        {2, offsetsY[6], 0, offsetsY[6], 1, offsetsY[6], 500},
        {2, offsetsY[2], 0, offsetsY[2], 1, offsetsY[2], frameDelay},
        {2, offsetsY[1], 0, offsetsY[1], 1, offsetsY[1], frameDelay},
        {2, offsetsY[0], 0, offsetsY[0], 1, offsetsY[0], frameDelay, 2},
        {-1, specialEffects[0], -1, specialEffects[0], -1, specialEffects[0], frameDelay},
        {-1, specialEffects[0], 5, specialEffects[0], -1, specialEffects[0], frameDelay},
        {-1, specialEffects[0], 5, specialEffects[1], -1, specialEffects[0], frameDelay},
        {-1, specialEffects[0], 5, specialEffects[2], -1, specialEffects[0], frameDelay},
        {-1, specialEffects[0], 5, specialEffects[3], -1, specialEffects[0], frameDelay},
        {-1, specialEffects[0], 5, specialEffects[0], -1, specialEffects[0], frameDelay},
        {-1, specialEffects[0], 5, specialEffects[1], 5, specialEffects[0], frameDelay, 1},
        {-1, specialEffects[0], 5, specialEffects[2], 5, specialEffects[1], frameDelay},

        {5, specialEffects[0], 5, specialEffects[3], 5, specialEffects[2], frameDelay},
        {5, specialEffects[1], 5, specialEffects[0], 5, specialEffects[3], frameDelay},
        {5, specialEffects[2], 5, specialEffects[1], 5, specialEffects[0], frameDelay},
        {5, specialEffects[3], 5, specialEffects[2], 5, specialEffects[1], frameDelay},
        {5, specialEffects[0], 5, specialEffects[3], 5, specialEffects[2], frameDelay},
        {5, specialEffects[1], 5, specialEffects[0], 5, specialEffects[3], frameDelay},
        {5, specialEffects[2], 2, offsetsY[0], 5, specialEffects[0], frameDelay},
        {5, specialEffects[3], 2, offsetsY[1], 5, specialEffects[1], frameDelay},
        {5, specialEffects[0], 2, offsetsY[2], 5, specialEffects[2], frameDelay},
        {5, specialEffects[1], 2, offsetsY[3], 5, specialEffects[3], frameDelay},
        {5, specialEffects[2], 2, offsetsY[4], 5, specialEffects[0], frameDelay},
        {5, specialEffects[3], 2, offsetsY[5], 5, specialEffects[1], frameDelay},
        {3, offsetsY[0], 2, offsetsY[6], 5, specialEffects[2], frameDelay},
        {3, offsetsY[1], 2, offsetsY[6], 5, specialEffects[3], frameDelay},
        {3, offsetsY[2], 2, offsetsY[6], 5, specialEffects[0], frameDelay},
        {3, offsetsY[3], 2, offsetsY[6], 5, specialEffects[1], frameDelay},
        {3, offsetsY[4], 2, offsetsY[6], 5, specialEffects[2], frameDelay},
        {3, offsetsY[5], 2, offsetsY[6], 5, specialEffects[3], frameDelay},
        {4, offsetsY[0], 2, offsetsY[6], 3, offsetsY[6], frameDelay},
        {4, offsetsY[1], 2, offsetsY[6], 3, offsetsY[6], frameDelay},
        {4, offsetsY[2], 2, offsetsY[6], 3, offsetsY[6], frameDelay},
        {4, offsetsY[6], 2, offsetsY[6], 3, offsetsY[6], 1000} 
    };    
    private int screenWidth;
    private int screenHeight;

    public SplashScreen(MainCanvas canvas) {        
        this.canvas = canvas;
        this.screenWidth = this.canvas.screenWidth;
        // Width is fixed here; draw re-reads the height on every frame because the canvas may
        // change it.
        this.screenHeight = this.canvas.screenHeight;
        
        this.loadImages();        
        try {
            // Prepares the music at level 60 on VolumeControl's 0–100 scale. A failure only leaves
            // the splash silent, and handleMusic checks for a missing player.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
            this.player.realize();
            
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null){
                control.setLevel(60);
            }
                      
        } catch (Exception err) {
        }
    }
    
    /**
     * On an error the message is printed and any images loaded before it stay set.
     */
    private final void loadImages() {
        try{
            this.logo = Image.createImage("/pic/gamelogo.png"); 
            Image.createImage("/pic/last.png"); 
            this.soundAskImage = Image.createImage("/pic/soundAsk.png"); 
            this.background = Image.createImage("/pic/bg.png"); 
            this.logos = new Image[6];
            
                for(int i = 0; i < 6; i++) {
                    this.logos[i] = Image.createImage("/pic/logo" + i + ".png"); 
                }            
                this.logo51 = Image.createImage("/pic/logo51.png"); 
                this.logo52 = Image.createImage("/pic/logo52.png"); 
            
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }
    
    public final void runAnimation() {
        try {
            if(SplashScreen.isFirstLogoShowing) {
                this.canvas.repaint();
                Thread.sleep(2000);
                SplashScreen.isFirstLogoShowing = false;
            }
            
            // Polls until handleKey, on the UI thread, answers the question, repainting so the
            // question stays visible.
            while(SplashScreen.isQuerySoundShowing) {
                this.canvas.repaint();
                Thread.sleep(200);
            }
            
            while(SplashScreen.isRunning) {
                if (logoEffectIndex == 0) {
                    // The sound choice is applied once, at the first animation step.
                    this.handleMusic();
                }
                
                this.canvas.repaint();
                // column 6 of a sequence row holds how long the frame stays on screen
                Thread.sleep(logoSequence[logoEffectIndex][6]);                
                logoEffectIndex++;
                
                // Keeps at least frameDelay ms between the ends of successive steps, measured from
                // the previous step's time stamp.
                if(lastPaintTime != 0) {
                    long paintDelay = System.currentTimeMillis() - lastPaintTime;
                    if(paintDelay < SplashScreen.frameDelay) {
                        Thread.sleep(SplashScreen.frameDelay - paintDelay);
                    }
                }

                lastPaintTime = System.currentTimeMillis();
                

                // After the last row the loop ends, and the finally block moves the canvas to its
                // menu.
                if(logoEffectIndex >= logoSequence.length) {
                    SplashScreen.isRunning = false;
                }
            }
            
        } catch (Exception e) {
        } finally {
            // Runs after a normal end and after any exception, so the canvas reaches its menu
            // either way.
            this.releaseResources();
            this.canvas.showMenu();
        }
    }
    
    /**
     * Draws the current phase: the logo, the logo with the question image at the bottom left, the
     * current animation row, or black once the animation is over.
     */
    public final void draw(Graphics g) {
        this.screenHeight = this.canvas.screenHeight;
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        if(isFirstLogoShowing) {
            g.setColor(0);
            g.setFont(this.canvas.font);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(logo, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER);
            
        }
        else if(isQuerySoundShowing) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(logo, this.screenWidth / 2, this.screenHeight / 2, Graphics.VCENTER|Graphics.HCENTER);
            g.drawImage(soundAskImage, 0, this.screenHeight, Graphics.BOTTOM|Graphics.LEFT);
            
        } else if(isRunning && logoEffectIndex < logoSequence.length) {
            
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            
            g.drawImage(background, this.screenWidth / 2, this.screenHeight / 2,
                    Graphics.VCENTER|Graphics.HCENTER);
            
            // Slot i reads columns 2i and 2i+1 of the row. With screenWidth 240, slot 1 lands at x
            // = 2 + 88 + 30 = 120, the screen centre.
            for (int i = 0; i < 3; i++) {
                if(logoSequence[logoEffectIndex][i << 1] != -1) {  
                    
                    
                    int tmpPosX = 2 + positionsX[i];
                    // Kinds 3 and 4 are drawn at the x of slot 0 and slot 2, whichever slot holds
                    // them.
                    if(logoSequence[logoEffectIndex][i << 1] == 3) {
                        tmpPosX = 2 + positionsX[0];
                    } else if(logoSequence[logoEffectIndex][i << 1] == 4) {
                        tmpPosX = 2 + positionsX[2];
                    }
                    
                    // Kind 5 chooses by its offset value: 18 draws logo51, 15 draws logos[5], -2
                    // draws logo52 and 0 draws nothing. fix moves slots 1 and 2 one pixel left for
                    // the two extra frames.
                    if (logoSequence[logoEffectIndex][i << 1] == 5) {
                        
                        int[] fix = {0, -1, -1};
                        if (logoSequence[logoEffectIndex][1 + (i << 1)] == specialEffects[0]) {
                            g.drawImage(logo51, ((tmpPosX + fix[i] + (this.screenWidth / 8))), (73 * MainCanvas.defaultHeight / 320) +(this.screenHeight / 6), Graphics.HCENTER | Graphics.TOP);

                        } else if (logoSequence[logoEffectIndex][1 + (i << 1)] == specialEffects[1]) {
                            g.drawImage(logos[logoSequence[logoEffectIndex][i << 1]], ((tmpPosX + (this.screenWidth / 8))), (100 * MainCanvas.defaultHeight / 320) + (this.screenHeight / 6), Graphics.VCENTER | Graphics.HCENTER);

                        } else if (logoSequence[logoEffectIndex][1 + (i << 1)] == specialEffects[2]) {
                            g.drawImage(logo52, ((tmpPosX + fix[i] + (this.screenWidth / 8))), (72 * MainCanvas.defaultHeight / 320) + (this.screenHeight / 6), Graphics.HCENTER | Graphics.TOP);
                        }

                    } else {                        
                        
                        // Other kinds are centred at the slot x and at offset +
                        // 100*defaultHeight/320 + screenHeight/6. At height 320 with offset 16,
                        // that is 16 + 100 + 53 = 169.
                        g.drawImage(logos[logoSequence[logoEffectIndex][i << 1]],
                                (tmpPosX + (this.screenWidth / 8)),
                                (logoSequence[logoEffectIndex][1+(i << 1)] + (100 * MainCanvas.defaultHeight / 320) + (this.screenHeight / 6)),
                                Graphics.VCENTER|Graphics.HCENTER);                    
                    }
                }
            }
        } else {            
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }      
    }
    
    /**
     * Drops every image reference and closes the player so the memory is free before the menu
     * loads.
     */
    private final void releaseResources() {
        this.logo = null; 
        this.soundAskImage = null; 
        this.background = null; 
        
        for(int i = 0; i < this.logos.length; i++) {
            this.logos[i] = null;
        }  
        this.logo51 = null; 
        this.logo52 = null; 
        
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        
        System.gc();
    }
    
    /**
     * Answers the sound question only once the first logo has gone; other keys and other phases
     * are ignored.
     */
    public final void handleKey(int keyCode) {        
        if(isQuerySoundShowing && !isFirstLogoShowing) {
            // soft keys; handsets report their codes with either sign
            if(Math.abs(keyCode) == 6) {
                MainCanvas.soundEnabled = true;
                SplashScreen.isMusicAllowed = true;
                isRunning = true;      
                isQuerySoundShowing = false;
            } else if(Math.abs(keyCode) == 7) {
                MainCanvas.soundEnabled = false;
                SplashScreen.isMusicAllowed = false;
                isRunning = true;
                isQuerySoundShowing = false;
            }
        }
    }
    
    /**
     * Errors are ignored so the animation goes on with or without music.
     */
    private final void handleMusic() {
        try {
            if (!SplashScreen.isMusicAllowed) {
                if (player != null) {
                    this.player.close();
                    this.player = null;
                }
            } else if (player != null) {
                this.player.start();                
            }
        } catch (Exception e) {
        }        
    }
}
