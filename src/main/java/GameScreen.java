/*
 * Tracks which keys are held, draws text and numbers from a bitmap font sheet laid out as 13
 * columns by 6 rows, and runs a looping MIDI player. onKeyPressed and onKeyReleased set and clear
 * the key flags, and resetKeys clears them all. The constructor loads the font image, but
 * loadGlyphMetrics must run before drawNumber; until then every metric is zero and each glyph clip
 * is empty. playMusic loads the player on demand through loadMusic and starts it; pauseMusic,
 * stopMusic and resumeMusic work from currentTrack, and releasePlayer closes the player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// ---- class declaration ----
public final class GameScreen {
    
   //booleans to store key states
    boolean upPressed;
    boolean downPressed;
    boolean leftPressed;
    boolean rightPressed;
    boolean softKey1Pressed;
    boolean softKey2Pressed;
    boolean firePressed;
    boolean starPressed;
    /**
     * One flag per digit key, indexed by keyCode minus '0'.
     */
    boolean[] digitPressed;
    
    public int counter;
    
    /**
     * Sized for three fonts, but only the first fontCount entries (index 0 here) are filled by
     * loadGlyphMetrics and read when drawing.
     */
    private int[] charWidths;
    public int[] charHeights;
    private int[] charSpacing;
    private int[] spaceAdvance;
    
    private int state;
    
    
    /**
     * Right and bottom bounds used both to clip glyphs and to align numbers in drawNumber.
     */
    private int screenWidth;
    private int clipHeight;
    
    private Image[] fontImages;
    
    private int fontCount;
    
    public boolean musicEnabled;
    
    private Player player;
    private InputStream musicStream;
    /**
     * Holds -1 until playMusic starts a track; resumeMusic and pauseMusic do nothing while it is
     * -1.
     */
    private int currentTrack;
    
    private String[] textLines;
    
    private int[][] lineBuffers;
    /**
     * Sets the length of textLines and the second dimension of lineBuffers.
     */
    private static int maxTextLength = 100;       //maximum number of on screen text lines
    
    private MainCanvas canvas;
    
    public GameScreen(int width,
                      MainCanvas canvasRef) {
        
        Font.getDefaultFont();
        
        digitPressed = new boolean[10];
        
        counter = 0;
                
        screenWidth = 240;
        clipHeight = MainCanvas.defaultHeight;
        
        canvas = canvasRef;
        
        fontCount = 1;
        
        charWidths = new int[3];
        
        charHeights = new int[3];

        charSpacing = new int[3];

        spaceAdvance = new int[3];

        state = 0;
        
        fontImages = null;
        
        musicEnabled = true;
        player = null;
        musicStream = null;
        
        currentTrack = -1;
        
        fontImages = new Image[fontCount];
        
        /** init text lines */
        textLines = new String[maxTextLength];
        
        // If the image is missing, only a message is printed and fontImages[0] stays null.
        try
        {
            //init font images
            fontImages[0] = Image.createImage("/pic/RegularFont0.png");
        }
        catch( IOException ex ) {System.out.println("Didnt find the font file (/pic/RegularFont0.png)");};
        
        /** init line buffers */
        lineBuffers = new int[3][maxTextLength];
        
        // Must come after digitPressed is allocated, because resetKeys writes into every slot.
        resetKeys();
        
        System.gc();
        
    }// constructor
    
    // ---- private methods ----
    
    /**
     *  Draws given text with the bitmap font, one clipped glyph at a time.
     */
    private void drawString(Graphics g, int x, int y, String text) {
        
        int i;
        int frame;
        int resultY, resultX;
        int skipXSymbol,
            skipYSymbol,
            skipX,
            skipY;
        boolean skipSymbol;
        
        final int length = text.length();

        for(i = 0; i < length; i++) {
            skipSymbol = false;
            //set the current symbol to be the current text letter
            frame = text.charAt(i);
            char fontIndexChar;

            // Always 0, so every glyph uses the first font's image and metrics.
            fontIndexChar = 0x00;
            // if the char is a lowercase letter
            if(frame >= 'a' && frame <= 'z') frame -= 'a';
            
            // if the char is an uppercase letter
            else if(frame >= 'A' && frame <= 'Z') frame -= 'A' - 26;
            
            // if the char is a digit
            else if(frame >= '0' && frame <= '9') frame += 52 - '0';
            
            else 
            {
                
                // Space and '*' draw nothing and only move x by spaceAdvance; any other unlisted
                // character keeps its raw code as the glyph index.
                if(frame == ' ') skipSymbol = true;
                
                if(frame == '*') skipSymbol = true;
                if(frame == '!') frame = 62;
                if(frame == '?') frame = 63;
                if(frame == ',') frame = 64;
            }//other
            // the font image is a grid of 13 glyphs per row
            skipXSymbol = (frame % 13) * charWidths[fontIndexChar];
            // Letters map to 0..51, digits to 52..61 and '!', '?', ',' to 62..64; for example, 'C'
            // (67) becomes 67 - 39 = 28, which is column 28 % 13 = 2 and row 28 / 13 = 2, giving
            // pixel offsets of two cell widths and two cell heights.
            skipYSymbol = (frame /  13) * charHeights[fontIndexChar];
            if(!skipSymbol) 
            {               
                resultY = y;
                resultX = x;
                skipX = charWidths[fontIndexChar];
                skipY = charHeights[fontIndexChar];
                // A glyph partly off the left or top edge keeps only its visible part: the clip
                // narrows by the overhang and starts at 0.
                if(resultX < 0) 
                {
                    skipX += resultX;
                    resultX = 0;
                }
                if(resultY < 0) 
                {
                    skipY += resultY;
                    resultY = 0;
                }
                
                // Near the right or bottom edge, the clip is cut to end one pixel inside
                // screenWidth or clipHeight.
                if((resultX + skipX) >= screenWidth) 
                {
                    skipX = screenWidth - resultX - 1;
                }
                if((resultY + skipY) >= clipHeight) 
                {
                    skipY = clipHeight - resultY - 1;
                }
                
                // The clip exposes one cell of the sheet; drawing the whole sheet shifted back by
                // the cell offset puts that cell at x, y. The clip is left set to the last glyph
                // afterwards.
                g.setClip(resultX,
                          resultY,
                          skipX,
                          skipY); 
            
                g.drawImage(fontImages[fontIndexChar], (x - skipXSymbol), (y - skipYSymbol), 0);
                
                // charSpacing is narrower than the cell width, so glyphs sit closer together than
                // their cells.
                x += charSpacing[fontIndexChar];
            }//if(!skipSymbol)
            else x += spaceAdvance[fontIndexChar];
        }// for(i=0;i<length;i++) 
    }// drawString
    
    public final void releasePlayer() {
        // With player null, the next playMusic loads the file again.
        if(player != null) player.close();
        player = null;
        System.gc();
    }
    
    // ---- public methods ----
    
    /**
     *  Handles a key press event
     */
    public final void onKeyPressed(int keyCode) {
        
        // Key codes 6 and 7, positive or negative, count as the two soft keys and return before
        // the game-action mapping.
        if(Math.abs(keyCode) == 6) {
            softKey1Pressed = true;
            return;
        } else if(Math.abs(keyCode) == 7) {
            softKey2Pressed = true;
            return;
        }
        
        // The switch compares the game action with the Canvas direction and fire constants, but
        // also with number-key constants and -1, -2 and -5, so any of those values set the same
        // flag.
        int gameAction = canvas.getGameAction(keyCode);
                
        switch(gameAction) {
            case Canvas.LEFT: 
            case Canvas.KEY_NUM4:
                leftPressed = true;
                break;
            case Canvas.RIGHT: 
            case Canvas.KEY_NUM6:
                rightPressed = true;
                break;
            case -1:
            case Canvas.UP: 
            case Canvas.KEY_NUM2:
                upPressed = true;
                break;
            case -2:
            case Canvas.DOWN: 
            case Canvas.KEY_NUM8:
                downPressed = true;
                break;
            case -5:
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                firePressed = true;
                break;
                
        }//switch(gameAction)

        // Digit and star keys are checked against the raw keyCode apart from the switch, so a
        // digit key can set both a direction flag and its digit flag.
        if(keyCode >= '0' && keyCode <= '9')
            digitPressed[keyCode - '0'] = true;

        if(keyCode == '*') starPressed = true;

    }// onKeyPressed
    
    /**
     *  Manages key release events
     */
    public final void onKeyReleased(int keyCode) {
        
        

        // Release mirrors onKeyPressed, clearing each flag that the press set.
        if(Math.abs(keyCode) == 6) {
            softKey1Pressed = false;
            return;
        } else if(Math.abs(keyCode) == 7) {
            softKey2Pressed = false;
            return;
        }

        int gameAction = canvas.getGameAction(keyCode);
                
        switch(gameAction) {
            case Canvas.LEFT: 
            case Canvas.KEY_NUM4:
                leftPressed = false;
                break;
            case Canvas.RIGHT: 
            case Canvas.KEY_NUM6:
                rightPressed = false;
                break;
            case -5:
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                firePressed = false;
                break;
            case -1:
            case Canvas.UP: 
            case Canvas.KEY_NUM2:
                upPressed = false;
                break;
            case -2:
            case Canvas.DOWN: 
            case Canvas.KEY_NUM8:
                downPressed = false;
                break;
                
        }//switch(gameAction)
        
        if(keyCode >= '0' && keyCode <= '9') digitPressed[keyCode - '0'] = false;
        if(keyCode == '*') starPressed = false;
        
    }// onKeyReleased
    
    final void loadMusic(String path ){
        
                        // A player loaded earlier is closed before it is replaced.
                        releasePlayer();
                        try {
                            // The player loops forever and is realized and prefetched up front so
                            // start has less to do later. On a media or IO failure the method
                            // returns without a message, and player can be left null, which
                            // playMusic and stopMusic check.
                            musicStream = (getClass().getResourceAsStream(path));
                            player = Manager.createPlayer(musicStream, "audio/midi");
                            player.realize();
                            player.setLoopCount(-1);
                            player.prefetch();
                        }// try
                        catch(MediaException me) {
                            return;
                        }// catch(MediaException me)
                        catch(IOException ioe) {
                            return;
                        }// catch(IOException ioe)
                        
    }//loadMusic(String path)
    
    final void loadGlyphMetrics() {

        for(int i = 0; i < fontCount; i++) {
            // The sheet is split into 13 columns and 6 rows; for example, a 208x96 image gives
            // cells of 16x16, spacing 16 - 1 - 4 = 11 and a space advance of 11 / 2 + 1 = 6.
            charWidths[i] = (fontImages[i].getWidth()) / 13;

            charHeights[i] = (fontImages[i].getHeight()) / 6;

            charSpacing[i] = charWidths[i] - 1;
            // font charmargins
            charSpacing[i] -= 4;

            spaceAdvance[i] = (charSpacing[i] / 2) + 1;
        }// for(i=0;i<fontCount;i++)
    }// loadGlyphMetrics
    
    /**
     *  Draws an integer value, offset by the given alignment flags
     *  (8 right, 0x20 bottom, 2 horizontal center, 1 vertical center).
     */
    public final void drawNumber(Graphics g, int x, int y, int value, int alignment) {
        
        int offsetY = 0,
            offsetX = 0,
            width = 0;
        // Width is one full cell plus one spacing step per extra digit; for example, 345 loops
        // twice (345 to 34 to 3), giving charWidths[0] + 2 * charSpacing[0]. The loop only runs
        // for values above 9.
        int iteration = value;
        
        // calculate the width of the number
        width += charWidths[0];
        while(iteration > 9) {
            iteration = iteration / 10;
            width += charSpacing[0];
        }//while(iteration>9)
    
        // Offsets are added to x and y. Later checks overwrite earlier ones, so centering wins
        // when both 8 and 2 are set. With a width of 38, the centered offset is (240 - 38) >> 1 =
        // 101.
        if((alignment & 8) != 0) offsetX = screenWidth - width;
        if((alignment & 0x20) != 0) offsetY = clipHeight - charHeights[0];
        if((alignment & 2) != 0) offsetX = (screenWidth - width) >> 1;
        if((alignment & 1) != 0) offsetY = (clipHeight - charHeights[0]) >> 1;
        
        drawString(g, offsetX + x, offsetY + y, "" + value);
    }// drawNumber(Graphics,x,y,value,alignment)
    
    public final void resetKeys() {
        
        for(int i = 0;i < 10;i++) {
         digitPressed[i] = false;   
        }
        
        upPressed = false;
        downPressed = false;
        
        leftPressed = false;
        rightPressed = false;
        
        softKey1Pressed = false;
        softKey2Pressed = false;
        
        firePressed = false;
        starPressed = false;
        
    }
    
    final void resumeMusic() {
        
        if(currentTrack != -1) playMusic(currentTrack);
        
    }//resumeMusic
    
    final void playMusic(int index) {
        // Any index above 0 is ignored, and the same single file is loaded whatever index is
        // given.
        if(index > 0) return;
        if(player == null)loadMusic("/music.mid");
        
        // With music off, the player may still be loaded, but it is not started and currentTrack
        // does not change.
        if(!musicEnabled)return;

        currentTrack = index;
        
        // Blocks the calling thread for 200 ms before starting playback.
        try{Thread.sleep(200);}
        catch(InterruptedException ie){}
        
        try{ if(player != null) player.start(); }
        catch(MediaException me){System.out.println("Start musix exc: " + me);}
        
    }//playMusic
    
    final void pauseMusic() {
        // currentTrack is kept, so resumeMusic can start the same track again later.
        if(currentTrack != -1) stopMusic();
    }//pauseMusic
    
    final void stopMusic() {
        // Only stops playback; the player stays loaded and currentTrack is not reset.
        try{ if(player != null) player.stop();}
        catch(MediaException me){System.out.println("Stop musix exc: " + me);}
    }//stopMusic
}// class GameScreen
