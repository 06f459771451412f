/*
 * Draws an image treated as a sprite sheet of equal frames, given by a column and row count,
 * either whole or one frame at a time. Each draw first retries loading if the image is not yet
 * available. It then culls and clips to the visible area, so only the chosen rectangle of the
 * sheet reaches the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage {
    
     private int offsetX = 0;
     private int offsetY = 0;
     public int frameWidth = 0;
     public int frameHeight = 0;
     public int imageWidth = 0;
     public int imageHeight = 0;
     
    private int columns = 1;
    private int rows = 1;
    private Image image;
    private boolean loaded;
    private String path;
    
    /**
     * Visible area for culling: width fixed at 240, and height copied from
     * MainCanvas.defaultHeight when the object is created, so later changes to it are not seen.
     */
    private int screenWidth = 240;
    private int screenHeight = MainCanvas.defaultHeight;
    
    /**
     * prerender is not used.
     */
    public TiledImage(String path, int columns, int rows, boolean prerender) {    
        
        this.path = path;
        this.columns = columns;
        this.rows = rows;
        this.image = null;        
        this.loaded = false;

        loadImage();
    }
    
    /**
     * Draws nothing when the image lies fully outside the visible area. The clip set here stays on
     * g after the call.
     */
    public final void drawAt(Graphics g, int x, int y) {
        
        if (!this.loaded) {
            this.loadImage();
        }
                
        if (this.loaded) {
            
            int newWidth = this.imageWidth;
            int newHeight = this.imageHeight;
            int sectionX = x;
            int sectionY = y;
            
            if (x + this.imageWidth <= 0 || y + this.imageHeight <= 0) {
                return;
            }
            if (x >= this.screenWidth || y >= this.screenHeight) {
                return;
            }
            
            // Example: x = -10 with a 50 px wide image gives a 40 px clip starting at 0.
            if (x < 0) {
                newWidth += x;
                sectionX = 0;
            }
            if (y < 0) {
                newHeight += y;
                sectionY = 0;
            }            
            if (sectionX + newWidth > this.screenWidth) {
                newWidth = this.screenWidth - sectionX;
            }
            if (sectionY + newHeight > this.screenHeight) {
                newHeight = this.screenHeight - sectionY;
            }     
            
            g.setClip(sectionX, sectionY, newWidth, newHeight);
            g.drawImage(this.image, x, y, 0);
        }
    }
    
    /**
     * Example: a 16 px frame centred at 50 starts at x = 42.
     */
    final void drawFrameCentered(Graphics g, int centerX, int centerY, int index) {
        
        if (!this.loaded) {
            this.loadImage();
        }
                
        if (this.loaded) {
            this.drawFrame(g, centerX - (this.frameWidth >> 1), centerY - (this.frameHeight >> 1), index);
        }
    }

    /**
     * Frames are counted left to right, then top to bottom; the whole sheet is shifted so the
     * chosen frame lands at x, y, and the clip hides its neighbours.
     */
    public final void drawFrame(Graphics g, int x, int y, int frameIndex){
        
        if (!this.loaded) {
            this.loadImage();
        }
                
        if (this.loaded) {            
            
            int column = frameIndex % this.columns;
            
            if (column < 0) {
                column = -column;
            }
            
            // Example: 4 columns of 16 px, frame 5, x=100 gives a sheet x of 100-16=84.
            int sheetX = x - column * this.frameWidth;
            // Example: frame 5 of 4 columns sits in row 1, so the sheet moves up one frame height.
            int sheetY = y - frameIndex / this.columns * this.frameHeight;
            
            int newWidth = this.frameWidth;
            int newHeight = this.frameHeight;
            int sectionX = x;
            int sectionY = y;
            
            if (x + newWidth <= 0 || y + newHeight <= 0) {
                return;
            }
            if (x >= this.screenWidth || y >= this.screenHeight) {
                return;
            }
            
            if (x < 0) {
                newWidth += x;
                sectionX = 0;
            }
            if (y < 0) {
                newHeight += y;
                sectionY = 0;
            }            
            if (sectionX + newWidth > this.screenWidth) {
                newWidth = this.screenWidth - sectionX;
            }
            if (sectionY + newHeight > this.screenHeight) {
                newHeight = this.screenHeight - sectionY;
            }            
                                
            g.setClip(sectionX, sectionY, newWidth, newHeight);
            g.drawImage(this.image, sheetX, sheetY, 0);
        }
    }
    
    
    /**
     * Frame size uses integer division; for example, 100 px over 3 columns gives 33. A zero count
     * throws, which the catch treats like a missing image, leaving loaded false so the next draw
     * retries.
     */
    private boolean loadImage() {
        try{
            this.image = Image.createImage(this.path);        
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();

            this.frameWidth = this.imageWidth / this.columns;
            this.frameHeight = this.imageHeight / this.rows;

            this.loaded = true;
          
        } catch (Exception err) {
            this.loaded = false;
        }
  
        return this.loaded;
    }
}
