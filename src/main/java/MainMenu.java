/*
 * Draws and drives the game's menu screens: a main menu whose rows depend on canvas.state, a sound
 * toggle, a scrolling help list, an about page and several yes/back dialogs. paint and handleKey
 * both switch on screenState, so a key press changes that field (or menuIndex, listOffset and the
 * shared MainCanvas flags) and the next paint draws the matching screen. Dialogs keep the screen
 * they were opened from in returnScreen so that back can restore it. Starting or resetting a game
 * sets canvas.state to 2 and drops the menu images, so this object must not paint the main-menu
 * rows afterwards.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenu {
    private game midlet = null;
    private MainCanvas canvas = null;
    private GameScreen player = null;
    /**
     * Selected row. With canvas.state 1 it runs 0..6, starting at 1 when no record is saved. With
     * state 0 it runs 0..4. Screen 7 also reads it to choose its dialog text.
     */
    public byte menuIndex = 0;
    private Image menuBackground = null;
    private Image titleImage = null;
    private Image menuItemBg = null;
    private int screenWidth;
    public int screenHeight;
    private int menuItemWidth;
    private int menuItemHeight; 
    private Image menuImage = null;
    private Image lastImage = null;
    private Image arrowImage = null;
    private Image menu1Image = null;
    /**
     * Shown in screen 7 when it was opened from row 5 of the state-1 menu.
     */
    private String[] downloadPrompt = new String[] {
        "Хотите скачать бесплатно",
        "другие игры переводчика?"
    };
    private String[] exitPrompt = new String[] {
        "Выйти из игры?",
        "Выйти в меню?"
    };
    private String[] translatorPrompt = new String[] {
        "Хотите скачать другие",
        "игры на русском языке",
        "на форуме переводчика?"
    };
    private String[] newGamePrompt = new String[] {
        "Хотите начать",
        "новую игру?"
    };
    /**
     * Vertical band in which help lines are drawn and scrolled. About lines also start at listTop.
     */
    private int listTop = 30;
    private int listBottom = 250;
    
    /**
     * Values used by paint and handleKey: 0 main menu, 2 sound toggle, 3 help list, 4 about, 6
     * exit dialog, 7 download dialogs, 8 back-to-menu dialog, 9 new-game dialog.
     */
    private int screenState;
    /**
     * Only ever set to 10 in this class. The back key in screens 2 and 3 leaves the screen only
     * when it equals 10.
     */
    private int focusIndex;
    /**
     * Set to screenState, which is 0 at those points, just before screens 6, 7 and 8 open. Screen
     * 7 also compares it with 5 when choosing its dialog.
     */
    private int returnScreen;             // Screen to return to
    private Font font = null;
    private int itemHeight = 30;
    /**
     * Y of the first help line. It drops below listTop in steps of itemHeight as the list scrolls
     * down, and returns to listTop when the help screen is left.
     */
    private int listOffset = listTop;
    private int fontHeight;               // Font height with padding
    private int spare = 0;
    public static int textColor = 3932023;
    private int menuImageWidth;
    /**
     * menu.png holds seven row labels stacked vertically. For example, a 140 px tall image gives
     * 20 px slices, and row i is copied from source y 20*i.
     */
    private int menuSliceHeight;
   

    /**
     * Reads the screen size from the canvas and loads every menu image up front, so paint never
     * loads images itself.
     */
    public MainMenu(game midlet, MainCanvas canvas, GameScreen player) {
        this.screenWidth = canvas.screenWidth;
        this.screenHeight = canvas.screenHeight;
        this.midlet = midlet;
        this.canvas = canvas;
        this.player = player;
        this.menuBackground = ImageUtil.loadImage("/pic/menuscreen.png");
        this.titleImage = ImageUtil.loadImage("/pic/title.png");         
        this.lastImage = ImageUtil.loadImage("/pic/last.png");
        this.menuImage = ImageUtil.loadImage("/pic/menu.png"); 
        this.menuImageWidth = this.menuImage.getWidth();
        this.menuSliceHeight = this.menuImage.getHeight() / 7;
        this.menuItemBg = ImageUtil.loadImage("/pic/menu_item_bg1.png");
        this.menuItemWidth = this.menuItemBg.getWidth();
        this.menuItemHeight = this.menuItemBg.getHeight();
        this.arrowImage = ImageUtil.loadImage("/pic/prenext.png");
        this.menu1Image = ImageUtil.loadImage( "/pic/menu1.png");
        this.menu1Image.getWidth();
        this.menu1Image.getHeight();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // One and a half font heights; for example, a 12 px font gives 18. Soft-key labels are
        // drawn this far above the bottom edge.
        this.fontHeight = this.font.getHeight() + this.font.getHeight() / 2;
        this.focusIndex = 10;

        this.screenState = 0;
        // Row 0 is hidden in the state-1 list when no record is saved, so the first selection
        // starts on row 1 there.
        if (!MainCanvas.recordSaved && canvas.state != 0) {
            this.menuIndex = 1;
        } else {
            this.menuIndex = 0;
        }
        
    }

    /**
     * Routes a key by screenState. Codes 8, 1 and 6 equal the MIDP game actions FIRE, UP and DOWN,
     * and 53, 50 and 56 are the key codes for 5, 2 and 8. The negative codes are handled alongside
     * them. Each branch returns after at most one transition.
     */
    protected final void handleKey(int key) {
        switch (this.screenState) {
            // Main menu
            case 0: {
                if (this.canvas.state == 1) {
                    switch (key) {
                        case -5:
                        case 8:
                        case 53:
                            // Every inner case returns, so a confirm key never falls through into
                            // the down-key case below.
                            switch (this.menuIndex) {
                                case 0:
                                    // Resumes from the saved record by switching the canvas to
                                    // state 2. The menu images are then dropped and a collection
                                    // is requested so their memory can be reclaimed.
                                    this.canvas.loadRecord();
                                    this.player.loadMusic("/music.mid");
                                    this.canvas.state = 2;
                                    this.releaseImages();
                                    System.gc();
                                    return;
                                case 1:
                                    // Without a saved record the game resets at once. With one,
                                    // screen 9 asks for confirmation first.
                                    if (!MainCanvas.recordSaved) {
                                        this.resetProgress();
                                    } else {
                                        this.screenState = 9;
                                    }
                                    return;
                                case 2:
                                    this.screenState = 2;
                                    return;
                                case 3:
                                    this.screenState = 3;
                                    return;
                                case 4:
                                    this.screenState = 4;
                                    return;
                                case 5:
                                    this.returnScreen = this.screenState;
                                    this.screenState = 7;
                                    return;
                                case 6:
                                    this.returnScreen = this.screenState;
                                    this.screenState = 6;
                                    return;
                                default:
                                    return;
                                
                            }
                        case -2:
                        case 6:
                        case 56:
                            this.menuIndex++;
                            if (this.menuIndex > 6) {
                                // Wraps past the last row. For example, moving down from 6 goes to
                                // 0 with a saved record and to 1 without one, so the hidden row 0
                                // is never selected.
                                this.menuIndex = (byte) (MainCanvas.recordSaved ? 0 : 1);
                            }
                            return;
                        case -1:
                        case 1:
                        case 50:
                            this.menuIndex--;
                            
                            // For example, with no record and row 1 selected, moving up gives 0,
                            // which is below the minimum of 1, so the selection wraps to 6.
                            if (this.menuIndex < (MainCanvas.recordSaved ? 0 : 1)) {
                                this.menuIndex = 6;
                            }
                            return;
                            
                        default:
                            
                            return;
                        
                    }
                } else if (this.canvas.state == 0) {
                    switch (key) {
                        case -5:
                        case 8:
                        case 53:
                            
                            switch (this.menuIndex) {
                                case 0:
                                    // Row 0 of the five-row menu switches the canvas to state 3
                                    // and restarts music when sound is on. Unlike the state-1
                                    // start, it keeps the menu images.
                                    this.canvas.state = 3;
                                    if (MainCanvas.soundEnabled) {
                                        this.player.playMusic(0);
                                    }
                                    return;
                                case 1:
                                    this.screenState = 2;
                                    return;
                                case 2:
                                    this.screenState = 3;
                                    return;
                                case 3:
                                    this.returnScreen = this.screenState;
                                    this.screenState = 8;
                                    return;
                                case 4:
                                    this.returnScreen = this.screenState;
                                    this.screenState = 6;
                                    return;
                                default:
                                    
                                    return;
                                
                            }
                            
                        case -2:
                        case 6:
                        case 56:
                            this.menuIndex++;
                            if (this.menuIndex > 4) {
                                this.menuIndex = 0;
                            }
                            return;
                        case -1:
                        case 1:
                        case 50:
                            this.menuIndex--;
                            if (this.menuIndex < 0) {
                                this.menuIndex = 4;
                            }
                            return;
                            
                        default:
                            return;
                            
                    }
                }
                return;
            }
            // Music setting
            case 2: {
                // Comparing Math.abs treats 7 and -7 alike. Any other key, confirm included,
                // toggles sound.
                if (Math.abs(key) == 7) {
                    if (this.focusIndex == 10) {
                        this.screenState = 0;
                    } else {
                        this.focusIndex = 10;
                    }
                    return;
                }
                MainCanvas.soundEnabled = !MainCanvas.soundEnabled;
                return;
            }
            // Scrolling help text
            case 3: {
                if (Math.abs(key) == 7) {
                    if (this.focusIndex == 10) {
                        // Resetting the offset makes the list reopen at its top next time.
                        this.listOffset = this.listTop;
                        this.screenState = 0;
                    } else {
                        this.focusIndex = 10;
                    }
                }

                // This screen maps the key through getGameAction, while the other screens compare
                // raw key codes.
                switch (this.canvas.getGameAction(key)) {
                    case -2:
                    case 6:
                    case 56:
                        // Scrolls down only while lines remain below listBottom. For example, with
                        // 10 lines the offset goes 30, 0, -30, -60 and stops there, because -60 +
                        // 300 = 240 is no longer above 250.
                        if (this.listOffset + this.itemHeight * TextResources.helpLines.size() > this.listBottom) {
                            this.listOffset -= this.itemHeight;
                        }
                        return;
                    case -1:
                    case 1:
                    case 50:
                        // Moves back up one row, then clamps so the offset never goes past
                        // listTop.
                        if (this.listOffset < this.listTop) {
                                    this.listOffset += this.itemHeight;
                                }
                        if (this.listOffset > this.listTop) {
                                    this.listOffset = this.listTop;
                                }
                        return;
                        
                    default:
                        return;
                    
                }
            }
            case 4:
                // About screen
                if (Math.abs(key) == 7) {
                    this.screenState = 0;
                }
                return;
            case 6:
                // Exit confirmation dialog
                if (Math.abs(key) == 7) {
                    this.screenState = this.returnScreen;
                    return;
                }
                if (Math.abs(key) == 6) {
                    // Confirming exit does not quit here. It opens screen 7 with returnScreen
                    // unchanged, so the download offer appears first.
                    this.screenState = 7;
                    return;
                }
                return;
            case 7:
                // Download offer dialogs
                if (Math.abs(key) == 6) {
                    // Reached from row 5 of the state-1 menu. Confirm opens the web page, and back
                    // returns to the menu.
                    if (this.menuIndex == 5 && this.returnScreen != 5) {
                        this.openWebsite();
                        return;
                    }
                    // Otherwise only the translator dialog reacts. It is reached through the exit
                    // dialog with row 6 (state 1) or row 4 (state 0) selected. Any other
                    // combination ignores the key.
                    if (this.returnScreen != 5 && this.menuIndex != 6 && (this.canvas.state != 0 || this.menuIndex != 4)) {
                        return;
                    }
                    this.openWebsite();
                    return;
                }
                if (Math.abs(key) == 7) {
                    if (this.menuIndex == 5 && this.returnScreen != 5) {
                        this.screenState = this.returnScreen;
                        return;
                    }
                    if (this.returnScreen != 5 && this.menuIndex != 6 && (this.canvas.state != 0 || this.menuIndex != 4)) {
                        return;
                    }
                    // Back on the translator dialog quits the game, while back on the download
                    // dialog only returns.
                    this.midlet.exitGame();
                    return;
                }
                return;
            case 8:
                // Back to menu confirmation
                if (Math.abs(key) == 7) {
                    this.screenState = this.returnScreen;
                    return;
                }
                if (Math.abs(key) == 6) {
                    // The selection is reset so the hidden row 0 is not selected when no record is
                    // saved. The player is released and levelScreen cleared before the canvas
                    // shows the seven-row menu (state 1).
                    if (MainCanvas.recordSaved) {
                        this.menuIndex = 0;
                    } else {
                        this.menuIndex = 1;
                    }

                    this.player.releasePlayer();
                    this.canvas.levelScreen = null;
                    this.screenState = 0;
                    this.canvas.state = 1;
                }
                return;
            case 9:
                // New game confirmation
                if (Math.abs(key) == 7) {
                    this.screenState = 0;
                    return;
                }
                if (Math.abs(key) == 6) {
                    // Confirming wipes the saved progress and starts a new game.
                    this.resetProgress();
                }
                return;
        }

    }

    private final void drawDialog(String[] prompt, Graphics g, int yOffset) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawBackground(g);
        g.setColor(textColor);
        if (yOffset != 2 && yOffset != 3) {
            for (int i = 0; i < prompt.length; i++) {
                g.drawString(prompt[i], this.screenWidth / 2, this.screenHeight / 2 + i * 30 - 50, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            if (yOffset == 2) {
                g.drawString(prompt[0], this.screenWidth / 2, this.screenHeight / 2 + 30 - 50, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(prompt[1], this.screenWidth / 2, this.screenHeight / 2 + 30 - 50, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (yOffset == 0) {
            g.drawString("Да", 15, this.screenHeight - this.fontHeight, 0);
            g.drawString("Выход", this.screenWidth - 50, this.screenHeight - this.fontHeight, 0);
        } else {
            g.drawString("Да", 15, this.screenHeight - this.fontHeight, 0);
            g.drawString("Назад", this.screenWidth - 50, this.screenHeight - this.fontHeight, 0);
        }
    }


    /**
     * Also restores a full-screen clip. paint narrows the clip with clipRect, and without this
     * reset later drawing would be cut off.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.drawImage(this.lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the screen selected by screenState, using the same conditions as handleKey so the
     * picture matches what the keys will do.
     */
    public final void paint(Graphics g) {
        switch (this.screenState) {
            // Main menu
            case 0:
                if (this.canvas.state == 1) {
                    g.setColor(16777198);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(this.titleImage, 18, 25, Graphics.TOP | Graphics.LEFT);
                
                    // Seven fixed rows. When no record is saved, the ++i skips row 0 and leaves
                    // its slot empty, so the other rows keep their positions.
                    for (int i = 0; i < 7; i++) {
                        if (!MainCanvas.recordSaved && i == 0) {
                            ++i;
                        }
                
                        // The selected row draws its background unclipped. For example, with a 24
                        // px background and i = 2, it goes at y 125 - 3 + 48 = 170, and the label
                        // goes at 125 + 48 = 173.
                        if (this.menuIndex == i) {
                            g.drawImage(this.menuItemBg, 147 - this.menuItemWidth / 4, 
                                         125 - this.menuItemHeight / 8 + i * this.menuItemHeight, Graphics.TOP | Graphics.LEFT);

                        } else {
                            // Unselected rows clip the background 22 pixels to the right, showing
                            // only part of it, so the selected row stands out. clipRect only
                            // narrows the clip; drawClipped below resets it for the next row.
                            g.clipRect(147 - this.menuItemWidth / 4 + 22, 
                                            125 - this.menuItemHeight / 8 + i * this.menuItemHeight, 
                                            this.menuItemWidth, this.menuItemHeight);
                            g.drawImage(this.menuItemBg, 147 - this.menuItemWidth / 4, 125 - this.menuItemHeight / 8 + i * this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        
                        // Copies label slice i of menu.png to the row, so row order must match
                        // slice order in the image.
                        ImageUtil.drawClipped(g, this.menuImage, 0, i * this.menuSliceHeight, this.menuImageWidth, this.menuSliceHeight, 147, 125 + i * this.menuItemHeight);

                    }

                } else {
                
                
                g.setColor(16777198);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.titleImage, 18, 25, Graphics.TOP | Graphics.LEFT);

                // Five rows at x 150 and y 135, labelled from menu1.png split into fifths. The
                // slice width is still taken from menu.png.
                for (int i = 0; i < 5; ++i) {

                    if (this.menuIndex == i) {
                        g.drawImage(this.menuItemBg, 150 - this.menuItemWidth / 4, 135 - this.menuItemHeight / 8 + i * this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.clipRect(150 - this.menuItemWidth / 4 + 22, 135 - this.menuItemHeight / 8 + i * this.menuItemHeight, this.menuItemWidth, this.menuItemHeight);
                        g.drawImage(this.menuItemBg, 150 - this.menuItemWidth / 4, 135 - this.menuItemHeight / 8 + i * this.menuItemHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    ImageUtil.drawClipped(g, this.menu1Image, 0, i * (this.menu1Image.getHeight() / 5), this.menuImageWidth, this.menu1Image.getHeight() / 5, 150, 135 + i * this.menuItemHeight);

                }
                                 
                    
                    
                // The unselected rows left the clip narrowed, so it is widened again before the
                // next frame.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                
                

                    
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawBackground(g);
                g.setColor(textColor);
                String[] musicLabels = new String[] {
                        "Музыка: нет", "Музыка: да"
                };
                // The label is indexed by soundEnabled. Any key except ±7 toggles it, whichever
                // soft key is pressed.
                g.drawString(musicLabels[MainCanvas.soundEnabled ? 1 : 0], this.screenWidth / 2 - 30, this.screenHeight / 2, 0);
                g.drawString("Выбор", 15, this.screenHeight - this.fontHeight, 0);
                g.drawString("Да", this.screenWidth - 50, this.screenHeight - this.fontHeight, 0);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawBackground(g);
                // The up arrow appears once the list has scrolled. The 11×6 clip shows only the
                // top six pixel rows of arrowImage.
                if (this.listOffset < this.listTop) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.clipRect(this.screenWidth / 2 - 5, 4, 11, 6);
                    g.drawImage(this.arrowImage, this.screenWidth / 2 - 5, 4, Graphics.TOP | Graphics.LEFT);
                }

                // The clip starts at itemHeight, so lines scrolled above it are cut off even if
                // partly drawn.
                g.setClip(0, this.itemHeight, this.screenWidth, this.screenHeight);
                g.setColor(textColor);

                for (int i = 0; i < TextResources.helpLines.size(); i++) {
                    int lineY;
                    if ((lineY = this.listOffset + i * this.itemHeight) + this.font.getHeight() >= this.listTop - 5) {
                        if (lineY > this.listBottom) {
                            break;
                        }

                        g.drawString((String) TextResources.helpLines.elementAt(i), 30, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Uses the same test as the down key. The image is drawn 6 px above the clip, so
                // the lower six pixel rows of arrowImage show.
                if (this.listOffset + TextResources.helpLines.size() * this.itemHeight > this.listBottom) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.clipRect(this.screenWidth / 2 - 5, this.screenHeight - 8, 11, 6);
                    g.drawImage(this.arrowImage, this.screenWidth / 2 - 5, this.screenHeight - 8 - 6, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(textColor);
                g.drawString("Назад", this.screenWidth - 50, this.screenHeight - this.fontHeight, 0);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawBackground(g);
                g.setColor(textColor);

                for (int i = 0; i < TextResources.aboutLines.size(); i++) {
                    // About lines are 20 px apart from listTop and do not scroll.
                    g.drawString((String) TextResources.aboutLines.elementAt(i), 30, this.listTop + i * 20, Graphics.TOP | Graphics.LEFT);
                }

                g.drawString("Назад", this.screenWidth - 50, this.screenHeight - this.fontHeight, 0);
                break;
            case 6:
                this.drawDialog(this.exitPrompt, g, 2);
                break;
            case 7:
                if (this.menuIndex == 5 && this.returnScreen != 5) {
                    this.drawDialog(this.downloadPrompt, g, 1);
                    break;
                }
                // Mirrors the key handler's test. When no dialog matches, nothing is drawn for
                // this frame.
                if (this.returnScreen != 5 && this.menuIndex != 6 && (this.canvas.state != 0 || this.menuIndex != 4)) {
                    break;
                }

                this.drawDialog(this.translatorPrompt, g, 0);
                break;
            case 8:
                this.drawDialog(this.exitPrompt, g, 3);
                break;
            case 9:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.drawBackground(g);
                g.setColor(textColor);

                for (int i = 0; i < this.newGamePrompt.length; i++) {
                    // This dialog draws itself rather than using drawDialog, so its lines are 20
                    // px apart instead of 30.
                    g.drawString(this.newGamePrompt[i], this.screenWidth / 2, this.screenHeight / 2 - 50 + i * 20, Graphics.HCENTER | Graphics.TOP);
                }

                g.drawString("Да", 15, this.screenHeight - this.fontHeight, 0);
                g.drawString("Назад", this.screenWidth - 50, this.screenHeight - this.fontHeight, 0);
        }

    }
    
    /**
     * Asks the platform to open the web page. The finally block quits the game whether the request
     * succeeded or threw ConnectionNotFoundException.
     */
    private final void openWebsite() {
        try {
            this.midlet.platformRequest("http://games.example/dn.php?");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } finally {
            this.midlet.exitGame();
        }

    }
    
    /**
     * Starts a new game from stage 0 with score 0 in canvas state 2 and drops the menu images. It
     * then deletes the record store, ignoring any failure such as the store not existing, and
     * clears recordSaved so the menu hides row 0 again.
     */
    private void resetProgress() {
        canvas.savedStage = 0;
        canvas.savedScore = 0;
        canvas.state = 2;
        
        releaseImages();
        player.loadMusic("/music.mid");
        
        try {
            RecordStore.deleteRecordStore(canvas.recordStoreName);
        } catch (Exception e) {
        }
        
        MainCanvas.recordSaved = false;
        System.gc();
    }
    
    /**
     * Drops the five menu images. lastImage and arrowImage are kept, so drawBackground still works
     * afterwards.
     */
    private final void releaseImages() {
        menuBackground = null;
        titleImage = null;
        menuImage = null;
        menuItemBg = null;
        menu1Image = null;
    }

}
