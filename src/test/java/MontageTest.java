/*
 * Builds a code base folder of solid-colour JPEGs, optional caption files and ImgNames.txt, then
 * runs a real Montage on it in an AppletViewer window. Each test waits until the montage's
 * received count reaches its image count, or fails after about ten seconds. It then paints on the
 * event thread into a 640x480 image and checks pixels against the montage's outline points.
 * Finally it stops the applet and disposes its window. Two tests check the DwellMs parameter's
 * limits and randomlyPermute without painting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Hosts a real Montage in the AppletViewer stand-in on a code base folder made here. */
public class MontageTest
{
    /**
     * Picture i is filled with COLOURS[i], so a code base holds at most three pictures, and the
     * digit in a file name (p2 gives 2) maps a shown picture back to its colour.
     */
    static final Color[] COLOURS = { Color.RED, Color.GREEN, Color.YELLOW };
    /**
     * Compared against pixels masked to their low 24 bits, since getRGB also returns the alpha
     * byte.
     */
    static final int BLUE = 0x0000FF;
    
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    
    /** Pictures p0, p1, ...: an 80x40 JPEG of COLOURS[i] each, and a caption file unless null. */
    File codeBase(String... captions) throws Exception
    {
        // A fresh folder for each call, so hosts in one test never read another's files.
        File dir = folder.newFolder();
        String names = "";
        new File(dir, "Images").mkdir();
        for (int i = 0; i < captions.length; i++) {
            BufferedImage photo = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
            Graphics g = photo.getGraphics();
            g.setColor(COLOURS[i]);
            g.fillRect(0, 0, 80, 40);
            ImageIO.write(photo, "jpg", new File(dir, "Images/p" + i + ".jpg"));
            if (captions[i] != null) {
                Files.writeString(new File(dir, "Images/p" + i + ".txt").toPath(), captions[i]);
            }
            // Names go in without an extension, one per line; two captions give "p0\np1\n".
            names += "p" + i + "\n";
        }
        Files.writeString(new File(dir, "ImgNames.txt").toPath(), names);
        return dir;
    }
    
    Montage host(File dir, Map<String, String> parameters) throws Exception
    {
        Montage montage = new Montage();
        // The constructor shows the window, then calls init and start, so the montage is already
        // loading when host returns.
        new AppletViewer(montage, dir.toURI().toURL(), parameters);
        return montage;
    }
    
    void close(Montage montage)
    {
        // Stopped before the window goes; the first test checks that the runner thread ends after
        // this.
        montage.stop();
        ((Frame) montage.getParent()).dispose();
    }
    
    void awaitAllReceived(Montage montage) throws InterruptedException
    {
        // Polls up to 100 times at 100 ms each; the assert below fails if pictures are still
        // missing after that.
        for (int t = 0; montage.imgsRead < montage.nbrImgs && t < 100; t++) {
            Thread.sleep(100);
        }
        assertEquals(montage.nbrImgs, montage.imgsRead);
    }
    
    /** Paints on the event thread, so no repaint of the applet's own comes in between. */
    BufferedImage paint(Montage montage, int times) throws Exception
    {
        BufferedImage screen = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < times; i++) {
                // All paints run inside one event, so each later paint draws over the earlier
                // one's screen.
                montage.paint(screen.getGraphics());
            }
        });
        return screen;
    }
    
    @Test
    public void montageReceivesEachPictureOnceAndShowsItOutlined() throws Exception
    {
        Montage montage = host(codeBase("p0\nfirst\n", null, "p2\nthird\n"), Map.of("DwellMs", "1"));
        awaitAllReceived(montage);
        // Cloned before sorting, so the montage's own order, read below through whichPic, stays as
        // it is.
        int[] received = montage.recvOrder.clone();
        Arrays.sort(received);
        assertArrayEquals(new int[] { 0, 1, 2 }, received);
        for (Picture picture : montage.picture) {
            // Only p1, which has no caption file, ends with a zero-width caption rectangle.
            assertEquals(picture.getFileName().equals("p1"), picture.getTextRect().width == 0);
        }
        
        BufferedImage screen = paint(montage, 1);
        int xLoc = montage.xPoints[3], yLoc = montage.yPoints[3];
        // The centre of an 80x40 photo, taking point 3 as its top-left corner.
        Color shown = new Color(screen.getRGB(xLoc + 40, yLoc + 20));
        Color photo = COLOURS[montage.picture[montage.recvOrder[montage.whichPic]].getFileName().charAt(1) - '0'];
        // JPEG compression shifts colours slightly, so the summed channel difference only has to
        // stay under 30.
        assertTrue(Math.abs(shown.getRed() - photo.getRed()) + Math.abs(shown.getGreen() - photo.getGreen())
                   + Math.abs(shown.getBlue() - photo.getBlue()) < 30);
        assertEquals(BLUE, screen.getRGB(xLoc, yLoc) & 0xFFFFFF);
        
        // Taken before close, so the join waits on the thread the montage was running.
        Thread runner = montage.runner;
        close(montage);
        runner.join(5000);
        assertFalse(runner.isAlive());
    }
    
    @Test
    public void oldOutlineIsWipedWhereThePhotoIsWiderThanItsCaption() throws Exception
    {
        Montage montage = host(codeBase("a\nb\n", "c\nd\n"), Map.of("DwellMs", "1"));
        awaitAllReceived(montage);
        // After two paints, any blue pixel must lie on the current outline: the 9-point polygon
        // plus the line from point 2 to point 5.
        BufferedImage screen = paint(montage, 2);
        BufferedImage outline = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = outline.getGraphics();
        g.setColor(new Color(BLUE));
        g.drawPolygon(montage.xPoints, montage.yPoints, 9);
        g.drawLine(montage.xPoints[2], montage.yPoints[2], montage.xPoints[5], montage.yPoints[5]);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 480; y++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == BLUE) {
                    assertEquals("blue left at " + x + "," + y, BLUE, outline.getRGB(x, y) & 0xFFFFFF);
                }
            }
        }
        close(montage);
    }
    
    @Test
    public void pictureAsWideAsTheAppletIsShownAtItsLeftEdge() throws Exception
    {
        // The 80-pixel photo exactly fills an applet 80 pixels wide.
        Montage montage = host(codeBase("a\nb\n"), Map.of("DwellMs", "1", "width", "80", "height", "200"));
        awaitAllReceived(montage);
        paint(montage, 1);
        assertEquals(0, montage.xPoints[3]);
        close(montage);
    }
    
    @Test
    public void dwellMsIsLimited() throws Exception
    {
        // A picture that never arrives keeps paint from dwelling while the test runs.
        File dir = folder.newFolder();
        // No file named "none" exists, so this picture never arrives.
        Files.writeString(new File(dir, "ImgNames.txt").toPath(), "none\n");
        // Each pair is a DwellMs value (null when absent) and the dwellMs expected: absent gives
        // 5000, 0 gives 2000, 70000 gives 60000.
        String[][] cases = { { null, "5000" }, { "0", "2000" }, { "70000", "60000" } };
        for (String[] c : cases) {
            Montage montage = host(dir, c[0] == null ? Map.of() : Map.of("DwellMs", c[0]));
            assertEquals(Integer.parseInt(c[1]), montage.dwellMs);
            close(montage);
        }
    }
    
    @Test
    public void randomlyPermuteGivesEachIndexOnce()
    {
        // Every entry starts at 0, so sorting to 0..6 shows that randomlyPermute writes each index
        // rather than only shuffling what was there.
        int[] v = new int[7];
        new Montage().randomlyPermute(v);
        Arrays.sort(v);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, v);
    }
}
