/*
 * Runs an Applet inside a Swing window instead of a browser. Each constructor centres a frame of
 * the requested size on the screen and adds the applet to the content pane. It then registers the
 * frame as the applet's stub, calls init, shows the window and calls start, in that order. The
 * frame is also the applet's context. Most stub and context queries return null or an empty
 * string, or do nothing, and isActive always answers true. Two constructors end the JVM when the
 * window closes; the third leaves closing to the caller's listener.
 */
package com.dordarex.dicom.ui;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;

public class AppletFrame
    extends JFrame
    implements AppletStub, AppletContext
{

    public AppletFrame( String title, 
    		            Applet applet, 
    		            int width, 
		                int height )
	{
        setTitle(title);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window. For example, a 1920x1080 screen and an 800x600 frame give the
		// location (560, 240); a frame larger than the screen gets negative coordinates.
		setLocation((d.width - width) / 2, (d.height - height) / 2);
		setSize(width, height);
		addWindowListener(new WindowAdapter() {
			public void windowClosing( WindowEvent e ) { System.exit(0); }
		});
		getContentPane().add( applet );
		// The Applet's getParameter and getAppletContext delegate to its stub, so the stub must be
		// set before init runs, or those calls fail during init.
		applet.setStub(this);
		applet.init();
		show();
		applet.start();
    }
    
    public AppletFrame( Applet applet, 
	                    int width, 
	                    int height )
    {
		// Without an explicit title, the applet's fully qualified class name is used.
		setTitle(applet.getClass().getName());
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((d.width - width) / 2, (d.height - height) / 2);
		setSize(width, height);
		addWindowListener(new WindowAdapter() {
			public void windowClosing( WindowEvent e ) { System.exit(0); }
		});
		getContentPane().add( applet );
		applet.setStub(this);
		applet.init();
		show();
		applet.start();
	}
    
    public AppletFrame( String title, 
                        Applet applet, 
                        int width, 
                        int height,
                        WindowListener l  )
    {
		setTitle(title);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((d.width - width) / 2, (d.height - height) / 2);
        setSize(width, height);
        // Closing this frame ends the program only if the supplied listener does so.
        addWindowListener(l);
		getContentPane().add( applet );
		applet.setStub(this);
		applet.init();
		show();
		applet.start();
	}
    
	/**
	 * No stop or destroy is ever issued, so the applet is reported active for the whole life of
	 * the frame.
	 */
	public boolean isActive() { return true; }

	/**
	 * Gets the base URL.
	 */
	public URL getDocumentBase() {
		return null;
	}

	/**
	 * Gets the base URL.
	 */
	public URL getCodeBase() {
		return null;
           }

	/**
	 * Returns the value of the named parameter in the HTML tag.
	 */
	public String getParameter(String name) {
		// Every parameter lookup yields an empty string, never null, so an applet sees each
		// parameter as present but blank.
		return "";
          
           }

	/**
	 * Gets the applets context.
	 */
	public AppletContext getAppletContext() {
		// The frame doubles as the context, so context calls from the applet land on the methods
		// below.
		return this;
          
           }

	/**
	 * Stub for AppletStub method.
	 */
	public void appletResize(int width, int height) {
          
           }

	public AudioClip getAudioClip(URL url) {
		return null;
          
           }

	/**
	 * Stub for AppletContext method.
	 */
	public Image getImage(URL url) { return null;}

	/**
	 * Stub for AppletContext method.
	 */
	public Applet getApplet(String name) { return null;}

	/**
	 * Stub for AppletContext method.
	 */
	public Enumeration getApplets() { return null; }

	/**
	 * Stub for AppletContext method.
	 */
	 public void showDocument(URL url) { }

	 /**
	  * Stub for AppletContext method.
	  */
	 public void showDocument(URL url, String target) { }

	 /**
	  * Stub for AppletContext method.
	  */
	 public void showStatus(String status) { }

	 /**
	  * Stub for AppletContext method.
	  */
	 public void setStream(String key, InputStream stream) { }

	 /**
	  * Stub for AppletContext method.
	  */
	 public InputStream getStream(String key) { return null; }

	 /**
	  * Stub for AppletContext method.
	  */
	 public Iterator getStreamKeys() { return null; }
}
