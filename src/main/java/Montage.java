import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class Montage extends Applet implements Runnable 
{
    Thread 		runner 	= null;
    static final int 	MAXIMGS 	= 200;
    static final int 	MAXCAPTION 	= 1024;
    
    Picture[] 	picture;
    int[]  	    readOrder;
    int[]  		recvOrder;
    int 		nbrImgs;
    int 		imgsRead;
    
    int 		nextRequest;
    Random		randomX	= new Random();
    Random		randomY	= new Random(randomX.nextLong() * randomX.nextLong());
    URL             	urlDataSource = null;
    static final String     	IMGDIR = "Images/";
    
    Rectangle		rectApplet;
    Image 		imgNoCaptions;
    Rectangle		rectLastText;
    
    int 	whichPic 	= -1;
    int[]	xPoints		= { -1, 0, 0, 0, 0, 0, 0, 0, 0 };
    int[]	yPoints		= { -1, 0, 0, 0, 0, 0, 0, 0, 0 };
    long	timePrev;
    // Time to display each picture before transitioning to next picture (ms)
    int dwellMs;
    
    /**
     * Synchronized because imageUpdate runs on the image loader thread while paint and run read
     * imgsRead and recvOrder.
     */
    public synchronized void serializeReceive(int index)
    {
        // Both loadImage and imageUpdate can report the same picture; this check keeps recvOrder
        // free of duplicates so imgsRead never exceeds nbrImgs.
        if (picture[index].isLoaded()) {
            return;
        }
        picture[index].loadComplete();
        recvOrder[imgsRead++] = index;
    }
    
    public void stop() 
    {
        if (runner != null)
        {
            runner.stop();
            runner = null;
        }
    }
    
    // Draws the next received picture with its caption at a random position,
    // then waits dwellMs before returning.
    
    public void paint(Graphics g)
    {
        int   	i;
        
        if (imgsRead <= 0) {
            return;
        }
        whichPic++;
        if (whichPic >= imgsRead) {
            whichPic = 0;
        }
        i = recvOrder[whichPic];
        Image photo = picture[i].getPhoto();
        Image text  = picture[i].getText();
        Rectangle	rectText = picture[i].getTextRect();
        int photoWidth  = photo.getWidth(this);
        int photoHeight = photo.getHeight(this);
        int textWidth   = rectText.width;
        int textHeight  = rectText.height;
        int totalWidth  = photoWidth;
        int totalHeight = photoHeight + textHeight;
        // The modulus is the free space left over; a picture plus caption as wide or tall as the
        // applet, or more, leaves none and is placed at the left or top edge.
        int xLoc = Math.abs(randomX.nextInt()) % Math.max(1, rectApplet.width - totalWidth);
        int yLoc = Math.abs(randomY.nextInt()) % Math.max(1, rectApplet.height - totalHeight);
        // The following coordinates point one past contiguous image pixels
        int right  = xLoc + totalWidth;
        int bottom = yLoc + photoHeight;
        // The following coordinates point one past text pixels
        int leftText  = (xLoc + right) / 2  - textWidth / 2;
        int rightText = leftText +  textWidth;
        int topText    = bottom;
        int bottomText = topText + textHeight;
        // A caption wider than the photo is shifted back inside the applet edge, keeping its
        // width.
        if (leftText < 0) {
            leftText  = 0;
            rightText = textWidth;
        }  else  if (rightText > rectApplet.width) {
            rightText  = rectApplet.width;
            leftText   = rightText - textWidth;
        }
        
        // Treat imgNoCaptions as off-screen canvas.  Use it to undo previous
        // presentations before drawing current presentation.
        
        Graphics gClip = imgNoCaptions.getGraphics();
        // The photo also goes onto the caption-free canvas, so copying that canvas back over an
        // old caption or outline shows photos without text.
        gClip.drawImage(photo, xLoc, yLoc, this);
        gClip.dispose();
        if (rectLastText == null) {
            rectLastText	= new Rectangle();
        } else {
            // xPoints[0] stays -1 until the first outline is drawn, so there is nothing to erase
            // before then.
            if (xPoints[0] != -1) {
                gClip	= g.create();
                // The left, top and right outline edges and the row between photo and caption
                // are restored here; the caption's rectangle, restored next, covers the rest.
                gClip.clipRect(xPoints[3], yPoints[3], 1, yPoints[2] - yPoints[3]);
                gClip.drawImage(imgNoCaptions, 0, 0, this);
                gClip.dispose();
                gClip	= g.create();
                gClip.clipRect(xPoints[3], yPoints[3], xPoints[4] - xPoints[3], 1);
                gClip.drawImage(imgNoCaptions, 0, 0, this);
                gClip.dispose();
                gClip	= g.create();
                gClip.clipRect(xPoints[4], yPoints[4], 1, yPoints[5] - yPoints[4]);
                gClip.drawImage(imgNoCaptions, 0, 0, this);
                gClip.dispose();
                gClip	= g.create();
                gClip.clipRect(xPoints[2], yPoints[2], xPoints[5] - xPoints[2] + 1, 1);
                gClip.drawImage(imgNoCaptions, 0, 0, this);
                gClip.dispose();
            }
            gClip	= g.create();
            gClip.clipRect(rectLastText.x, rectLastText.y, rectLastText.width, rectLastText.height);
            gClip.drawImage(imgNoCaptions, 0, 0, this);
            gClip.dispose();
        }
        g.drawImage(photo, xLoc, yLoc, this);
        gClip	= g.create();
        gClip.translate(leftText, topText);
        gClip.clipRect(0, 0, textWidth, textHeight);
        gClip.drawImage(text, 0, 0, this);
        gClip.dispose();
        
        // Draw outline around displayed image and caption
        
        g.setColor(Color.blue);
        xPoints[0] = leftText;
        yPoints[0] = bottomText-1;
        xPoints[1] = leftText;
        yPoints[1] = topText;
        
        xPoints[2] = xLoc;
        yPoints[2] = topText;
        xPoints[3] = xLoc;
        yPoints[3] = yLoc;
        // Outline coordinates are inclusive, hence the minus one from the one-past values.
        xPoints[4] = right-1;
        yPoints[4] = yLoc;
        xPoints[5] = right-1;
        yPoints[5] = topText;
        xPoints[6] = rightText-1;
        yPoints[6] = topText;
        xPoints[7] = rightText-1;
        yPoints[7] = bottomText-1;
        xPoints[8] = leftText;		// Same as xPoints[0]
        yPoints[8] = bottomText-1;	// Same as yPoints[0]
        // The nine points trace caption and photo as one closed shape; the line from point 2 to 5
        // separates photo from caption.
        g.drawPolygon(xPoints, yPoints, 9);
        g.drawLine(xPoints[2], yPoints[2], xPoints[5], yPoints[5]);
        
        rectLastText.reshape(leftText, topText, textWidth, textHeight);
        
        // Intentionally delay before the next picture is shown
        
        try
        {
            // The sleep runs on the painting thread, so paint blocks for the whole dwell time.
            Thread.sleep(dwellMs);
        }
        catch(InterruptedException e)
        {
        }//catch
    } // public void paint(g)
    
    /**
     * Request the next picture that has not been loaded yet
     */
    public void loadImage()
    {
        int i, j;
        
        if (imgsRead >= nbrImgs) {
            return;
        }
        // Starting at nextRequest, this stops at the first picture not yet loaded; once all are
        // loaded the loop runs out and nothing is requested.
        for (i=0; i < nbrImgs;  i++) {
            if (!picture[nextRequest].isLoaded()) {
                break;
            }
            nextRequest++;
            nextRequest %= nbrImgs;
        }
        if (i >= nbrImgs) {
            return;
        }
        Image imgPhoto = getImage(getCodeBase(), IMGDIR + picture[nextRequest].getFileName() + ".jpg");
        j = nextRequest;
        picture[j].setPhoto(imgPhoto);
        timePrev = System.currentTimeMillis();
        // If the image is already complete no imageUpdate callback arrives, so it is finished
        // here.
        if (prepareImage(imgPhoto, this)) {
            completeReceive(j);
        }
    }//loadImage
    
    public boolean imageUpdate(Image img, int infoFlags, int x, int y, int width, int height)
    {
        int  i, j;
        
        timePrev = System.currentTimeMillis();
        // Partial-progress callbacks still reset timePrev, so run() only re-requests after 5 s
        // with no progress at all.
        if ((infoFlags & ALLBITS) == 0) {
            return true;
        }
        // Walk every slot once, starting at nextRequest, to find which picture owns the finished
        // image; nulls are skipped since picture slots may not exist yet.
        for (i=0, j=nextRequest; i < nbrImgs; i++, j = ++j % nbrImgs)  {
            if (picture[j] != null  &&  picture[j].getPhoto() == img) {
                break;
            }
        }
        if (i >= nbrImgs) {
            return false;
        }
        completeReceive(j);
        
        // Returning false tells AWT no further updates are wanted for this image, both after
        // completion and for an image that matches no slot.
        return false;
    }
    
    /*
    ** Fill v with a random permutation of 0..v.length-1 by repeatedly
    ** picking and removing a random entry from the remaining values.
    */
    
    public void randomlyPermute(int v[])
    {
        int      i, pos, len = v.length;
        int      unusedNbr[] = new int[len];
        Random   randomNbr = new Random();
        
        for (i=0; i < len; i++) {
            unusedNbr[i] = i;
        }
        // Each round picks from the i values still unused and closes the gap, so after len-1 picks
        // exactly one value remains. With len 3, picking index 1 of {0,1,2} leaves {0,2}.
        for (i=len, pos=0; pos < len-1; i--, pos++) {
            int j = Math.abs(randomNbr.nextInt()) % i;
            v[pos] = unusedNbr[j];
            for (; j < i-1; j++) {
                unusedNbr[j] = unusedNbr[j+1];
            }
        }
        // The last position takes the single value left; an empty array would fail here on index
        // -1.
        v[len-1] = unusedNbr[0];
    }
    
    /**
     * Paint without clearing the background first
     */
    public void update(Graphics g)
    {
        // Skipping the background clear lets earlier photos stay visible as a montage.
        paint(g);
    }
    
    public void start()
    {
        if (runner == null)
        { // Set the applet to be a thread.
            runner = new Thread(this);
            runner.start();
        }
    } // public void start()
    
    /**
     * When thread is running, as defined by start(),
     * retry stalled image loads and repaint periodically.
     * <BR>When stop() is called, the thread stops.
     */
    public void run()
    {
        while (runner != null)
        {
            try
            {
                // A load with no progress for 5 s is treated as stalled. The next slot is
                // requested instead and the stalled one is retried later.
                if (	imgsRead < nbrImgs
                        &&  System.currentTimeMillis() - timePrev > 5000L
                   )
                {
                    nextRequest++;
                    nextRequest %= nbrImgs;
                    loadImage();
                }
                Thread.sleep(1000);
            }//try
            catch (InterruptedException e)
            {
            }//catch
            repaint();
        } // while (runner != null)
    } // public void run()
    
    /**
     * Read settings and image names, then start loading images
     */
    public void init()
    {
        String            strRateArg, strNameOfFile;
        int               i;
        Graphics          g;
        DataInputStream   din = null;
        String            strArrayImages[] = new String[MAXIMGS];
        
        strRateArg = getParameter("DwellMs");
	    // A value that isn't a number throws NumberFormatException; values out of range are
	    // limited to 2000 below and 60000 above.
	    dwellMs = (strRateArg != null) ? Integer.parseInt(strRateArg) : 5000; // number of ms to show pix
        if (dwellMs <= 0)
        {
	        dwellMs = 2000;
        }//if (dwellMs <= 0)
        else
            if (dwellMs > 60000)
            {
            	dwellMs = 60000;
            }//if (dwellMs > 60000)
		
        strNameOfFile = "ImgNames.txt";
        try
        {
            /* Specify URL of file with Image File Names */
            urlDataSource = new URL(getCodeBase(), strNameOfFile);
        }//try
        catch (MalformedURLException e)
        {
            System.out.println("Malformed URL: Check Applet Tag.");
            System.exit(-1);
        }//catch

        rectApplet = bounds();
        imgNoCaptions = createImage(rectApplet.width, rectApplet.height);
        g	= imgNoCaptions.getGraphics();
        g.setColor(getBackground());
        g.fillRect(0, 0, rectApplet.width, rectApplet.height);
        try
        {
            din = new DataInputStream(urlDataSource.openStream());
        }//try
        catch(IOException e)
        {
            System.out.println("File error: " + e);
            System.exit(-1);
        }//catch
        i = 0;
        try
        {
            // Only the first MAXIMGS lines are read; a null line marks the end of the file.
            while (i < MAXIMGS)
            { // Read names
                strArrayImages[i] = din.readLine();
                if (strArrayImages[i] == null)
                {
                    break;
                }//if (strArrayImages[i] == null)
                i++;
            }//while (i < MAXIMGS)
            din.close();
        }//try
        catch(IOException e)
        {
            System.out.println("File error: " + e);
            System.exit(-1);
        }//catch
        if ((nbrImgs = i) <= 0)
        {
            System.out.println("No images");
            System.exit(-1);
        }//if (nbrImgs = i) <= 0)
        picture = new Picture[nbrImgs];
        readOrder = new int[nbrImgs];
        // Pictures are stored in shuffled order, so they load and show in a random sequence.
        randomlyPermute(readOrder);
        for (i=0; i<nbrImgs; i++)
        {
            picture[i] = new Picture(createImage(rectApplet.width, rectApplet.height), rectApplet);
            picture[i].setFileName(strArrayImages[readOrder[i]]);
        }//for
        // recvOrder fills in arrival order; paint cycles through only the first imgsRead entries.
        recvOrder = new int[nbrImgs];
        loadImage();
    }//init
    
    
    public void completeReceive(int j)
    {
        DataInputStream din;
        URL             urlText = null;
        
        if (picture[j].isLoaded())
        {
            return;
        }//if (picture[j].isLoaded())
        try
        { /* Specify URL of file with text for Image */
            urlText = new URL(getCodeBase() + IMGDIR + picture[j].getFileName() + ".txt");
        }//try
        catch (MalformedURLException e)
        {
            System.out.println("Malformed URL: Check Applet Tag.");
            System.exit(-1);
        }//catch
        try
        {
            din = new DataInputStream(urlText.openStream());
            String strMsg0 = din.readLine();
            String strMsg1 = din.readLine();
            din.close();
            picture[j].setText(strMsg0, strMsg1);
        }//try
        catch (IOException e)
        {
            System.out.println("File error: " + e);
            // A missing caption file gives empty captions, so the picture is still shown.
            picture[j].setText("", "");
        } //catch
        // This is marked received before the next request; otherwise loadImage would pick the same
        // picture again.
        serializeReceive(j);
        loadImage();
    } // completeReceive()
}
