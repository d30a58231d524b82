/*
 * Checks the width of the caption rectangle that Picture.setText computes on a 100x60 image. It
 * must match the longer line, or the only non-null line. A line wider than the 100-pixel applet is
 * cut to 100.
 */
import static org.junit.Assert.assertEquals;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class PictureTest
{
    @Test
    public void captionIsAsWideAsItsLongerLineButNoWiderThanTheApplet()
    {
        BufferedImage text = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = text.getGraphics().getFontMetrics();
        Picture picture = new Picture(text, new Rectangle(0, 0, 100, 60));
        
        picture.setText("Harbour", "at low tide");
        assertEquals(new Rectangle(0, 0, fm.stringWidth("at low tide"), 2 * fm.getHeight()), picture.getTextRect());
        picture.setText(null, "tide");
        assertEquals(fm.stringWidth("tide"), picture.getTextRect().width);
        picture.setText("a caption line far longer than the applet is wide", null);
        assertEquals(100, picture.getTextRect().width);
    }
}
