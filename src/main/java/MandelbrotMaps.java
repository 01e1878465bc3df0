import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.JApplet;
import javax.swing.SwingConstants;

/**************************************************************************************************************************************************************
 * Mandelbrot Maps is an applet that displays the mandelbrot zet and all its corresponding julia set. Users can pan, zoom and play with julia slider in order
 * to learn about mandelbrot sets.
 *
 */

public class MandelbrotMaps extends JApplet implements ComponentListener
{
	/** The main body of the applet is this panel, showing the Mandelbrot set */
	private MandelbrotPanel mandelbrotPanel = new MandelbrotPanel();

	/** The JuliaPanel instance to display the Julia set */
	private JuliaPanel juliaPanel = new JuliaPanel();

	/** Contains the zoom buttons pertaining to mandelbrotPanel */
	private ZoomPanel zoomPanelMandelbrot = new ZoomPanel();

	/** Contains the zoom buttons pertaining to juliaPanel */
	private ZoomPanel zoomPanelJulia = new ZoomPanel();

	/** Contains the image-file saving tools pertaining to mandelbrotPanel */
	private ToolsPanel toolsPanelMandelbrot = new ToolsPanel();

	/** Contains the image-file saving tools pertaining to juliaPanel */
	private ToolsPanel toolsPanelJulia = new ToolsPanel();

	private FooterPanel footerPanel = new FooterPanel();

	/**
	 * Keeps track of current location
	 */
	private MandelbrotJuliaLocation currentMJLocation;

	/** Keeps track of the last loaded location */
	private MandelbrotJuliaLocation mjLocation;

	/** The stem URL */
	private URL stemURL;

	/** Applets must have a no argument constructor. Does the real set up in init */
	public MandelbrotMaps()
	{
	}

	@Override
	public void init()
	{
		// Registering for resize events lets componentResized keep the Mandelbrot panel's
		// preferred size in step with the applet size.
		addComponentListener(this);

		// Load the current view
		String query = getDocumentBase().getQuery();
		// getQuery returns null when the page URL has no "?" part, so the location is then built
		// from the document base alone.
		if (query != null)
			mjLocation = new MandelbrotJuliaLocation(getDocumentBase(), query);
		else
			mjLocation = new MandelbrotJuliaLocation(getDocumentBase());
		// The stem is kept so refreshCurrentLocation can build a full URL for the current view
		// from it.
		stemURL = mjLocation.getStemURL();

		mandelbrotPanel.setParentHandle(MandelbrotMaps.this);
		mandelbrotPanel.setJuliaHandle(juliaPanel);
		mandelbrotPanel.setZoomPanelHandle(zoomPanelMandelbrot);
		mandelbrotPanel.setToolsPanelHandle(toolsPanelMandelbrot);
		mandelbrotPanel.setFooterPanelHandle(footerPanel);
		mandelbrotPanel.loadLocation(mjLocation);

		zoomPanelMandelbrot.setCanvas(mandelbrotPanel);
		zoomPanelMandelbrot.setFooterPanelHandle(footerPanel);

		toolsPanelMandelbrot.setCanvas(mandelbrotPanel);
		toolsPanelMandelbrot.setFooterPanelHandle(footerPanel);
		toolsPanelMandelbrot.setDefaultFileName("mandelbrot");

		juliaPanel.setParentHandle(MandelbrotMaps.this);
		juliaPanel.setZoomPanelHandle(zoomPanelJulia);
		juliaPanel.setToolsPanelHandle(toolsPanelJulia);
		juliaPanel.setFooterPanelHandle(footerPanel);
		juliaPanel.loadLocation(mjLocation);

		zoomPanelJulia.setCanvas(juliaPanel);
		zoomPanelJulia.setFooterPanelHandle(footerPanel);

		toolsPanelJulia.setCanvas(juliaPanel);
		toolsPanelJulia.setFooterPanelHandle(footerPanel);
		toolsPanelJulia.setDefaultFileName("julia");

		// Lays out the main panel consisting of the two large views
		Container contentPane = this.getContentPane();
		GroupLayout layout = new GroupLayout(contentPane);
		contentPane.setLayout(layout);

		layout.setHorizontalGroup(layout.createParallelGroup().addGroup(layout.createSequentialGroup() // Hori Groups
																											// arranged
																											// vertically
																											// under one
																											// group
				.addGroup(layout.createParallelGroup() // hori group (colunm) 1:
														// Contains mandelbrot
														// and stuff under it
						.addComponent(zoomPanelMandelbrot).addComponent(mandelbrotPanel)
						.addComponent(toolsPanelMandelbrot))
				.addGroup(layout.createParallelGroup() // Hori Group: Julia and
														// stuff under it
						.addComponent(zoomPanelJulia).addComponent(juliaPanel).addComponent(toolsPanelJulia)))
				.addComponent(footerPanel));

		// The key: line each tall element together against the bottom of each
		// zoom panel
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup().addComponent(zoomPanelMandelbrot, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(zoomPanelJulia,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup().addComponent(mandelbrotPanel).addComponent(juliaPanel))
				.addGroup(layout.createParallelGroup().addComponent(toolsPanelMandelbrot).addComponent(toolsPanelJulia))
				.addComponent(footerPanel));
		// Only the Mandelbrot panel gets a preferred size: half the applet width and 90% of its
		// height. For an 800 x 601 applet that is 400 x 540. The multiply comes before the integer
		// divide, so 9 * 601 / 10 gives 540.
		mandelbrotPanel.setPreferredSize(new Dimension(getSize().width / 2, 9 * getSize().height / 10));
		// Linking the widths makes the Julia panel always take the same width as the Mandelbrot
		// panel, so the two columns stay equal.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { mandelbrotPanel, juliaPanel });
	}

	/**
	 * Initialise the sliders
	 */
	@Override
	public void start()
	{
		// start runs after init, so the sliders are refreshed only after both panels have loaded
		// their location.
		mandelbrotPanel.refreshSliders();
		juliaPanel.refreshSliders();
	}

	/**
	 * Keeps track of the applet's current location
	 */
	public void refreshCurrentLocation()
	{
		// Build the current location object
		currentMJLocation = new MandelbrotJuliaLocation(stemURL, mandelbrotPanel.getGraphArea(),
				juliaPanel.getGraphArea(), juliaPanel.getJuliaParam(), mandelbrotPanel.getScaledIterationCount(),
				juliaPanel.getScaledIterationCount());
		// Store the URL of the current location in the footer panel
		footerPanel.setURL(String.format("%s", currentMJLocation.toURL()));
	}

	// METHODS FROM THE COMPONENTLISTENER INTERFACE

	public void componentHidden(ComponentEvent event)
	{
	}

	public void componentMoved(ComponentEvent event)
	{
	}

	public void componentResized(ComponentEvent event)
	{
		// This must stay the same formula as in init, or the layout would change after the first
		// resize.
		mandelbrotPanel.setPreferredSize(new Dimension(getSize().width / 2, 9 * getSize().height / 10));
		// The layout was already done for the old size; lay it out again for the new one.
		mandelbrotPanel.revalidate();
	}

	public void componentShown(ComponentEvent event)
	{
	}

}
