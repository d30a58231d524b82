import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * One picture of the montage: its file name, its photo, and its two-line caption drawn into an
 * off-screen image the applet's size.
 */
public class Picture
{
    String 		strFileName;
    Image 		photo;
    Image 		text;
    Rectangle		rectApplet;
    /**
     * Stays empty, width 0, until setText runs, so a picture whose caption is never set has a
     * zero-width caption.
     */
    Rectangle		rectText	= new Rectangle();
    boolean 		loaded		= false;
    
    public Picture(Image text, Rectangle rectApplet)
    {
        this.text = text;
        this.rectApplet = rectApplet;
    }
    
    public void setFileName(String strFileName)
    {
        this.strFileName = strFileName;
    }
    
    public String getFileName()
    {
        return strFileName;
    }
    
    public void setPhoto(Image photo)
    {
        this.photo = photo;
    }
    
    public Image getPhoto()
    {
        return photo;
    }
    
    public boolean isLoaded()
    {
        return loaded;
    }
    
    public void loadComplete()
    {
        loaded = true;
    }
    
    /**
     * Draw the caption lines one under the other from the top-left corner of the text image;
     * a null line (missing from the caption file) draws nothing.
     */
    public void setText(String strLine1, String strLine2)
    {
        String		strLines[] = { strLine1, strLine2 };
        Graphics	g = text.getGraphics();
        FontMetrics	fm = g.getFontMetrics();
        int 		i, width = 0;
        
        for (i=0; i < 2; i++) {
            if (strLines[i] != null) {
                // drawString places the baseline, so adding the ascent puts the top of line i at
                // row i times the line height; with height 15 and ascent 12, line two's baseline
                // is at 27.
                g.drawString(strLines[i], 0, i * fm.getHeight() + fm.getAscent());
                width = Math.max(width, fm.stringWidth(strLines[i]));
            }
        }
        // Frees the context that getGraphics made.
        g.dispose();
        // A caption wider than the applet is cut to the applet's width.
        rectText.setBounds(0, 0, Math.min(width, rectApplet.width), 2 * fm.getHeight());
    }
    
    public Image getText()
    {
        return text;
    }
    
    public Rectangle getTextRect()
    {
        return rectText;
    }
}
