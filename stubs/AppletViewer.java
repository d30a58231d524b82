/*
 * A stand-in for the applet viewer (a browser's applet plug-in or the JDK's appletviewer) that
 * hosts Montage: no such host runs on Java 17. It shows the applet in a window, answers it as its
 * stub and context, and starts it as a page's applet tag would.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
    URL 			urlCodeBase;
    Map<String, String> 	parameters;
    
    /**
     * args[0] is the code base folder; each further argument is NAME=VALUE as an applet tag
     * gives it.
     */
    public static void main(String[] args) throws MalformedURLException
    {
        Map<String, String>	parameters = new HashMap<>();
        
        for (int i=1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        new AppletViewer(new Montage(), new File(args[0]).toURI().toURL(), parameters);
    }
    
    public AppletViewer(Applet applet, URL urlCodeBase, Map<String, String> parameters)
    {
        super(applet.getClass().getName());
        this.urlCodeBase = urlCodeBase;
        this.parameters = parameters;
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(Integer.parseInt(parameters.getOrDefault("width", "640")),
                                              Integer.parseInt(parameters.getOrDefault("height", "480"))));
        add(applet);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                dispose();
                System.exit(0);
            }
        });
        pack();
        // Shown before init, since createImage answers null until the applet is shown.
        setVisible(true);
        applet.init();
        applet.start();
    }
    
    public URL getCodeBase()
    {
        return urlCodeBase;
    }
    
    public URL getDocumentBase()
    {
        // Returns the code base, unlike a browser, which gives the URL of the page holding the
        // applet.
        return urlCodeBase;
    }
    
    public String getParameter(String name)
    {
        return parameters.get(name);
    }
    
    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }
    
    public AppletContext getAppletContext()
    {
        return this;
    }
    
    public boolean isActive()
    {
        // Always true here, unlike a real viewer, where it is true only between start and stop.
        return true;
    }
    
    // What Montage never calls
    
    public void appletResize(int width, int height) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void showDocument(URL url) {}
    public void showDocument(URL url, String target) {}
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
