import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;

/**
 * Base for both fractal canvases. graphArea holds xMin, yMax and width in graph units; sliders map
 * to pixel size and contrast on log scales.
 */
abstract class MandelbrotJuliaCanvas extends JPanel implements MouseListener,
		MouseMotionListener, MouseWheelListener {
	
	// Queue of renderings (by pixel block size) still to be done
	LinkedBlockingDeque<CanvasRendering> renderingQueue = new LinkedBlockingDeque<CanvasRendering>();

	// constants
	public static final int ZOOM_SLIDER_SCALING = 300;
	public static final int CONTRAST_SLIDER_SCALING = 200;

	// mouse cursors
	Cursor CURSOR_DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);
	Cursor CURSOR_CROSSHAIR = new Cursor(Cursor.CROSSHAIR_CURSOR);
	Cursor CURSOR_MOVE = new Cursor(Cursor.MOVE_CURSOR);
	Cursor CURSOR_WAIT = new Cursor(Cursor.WAIT_CURSOR);

	// parent pane handle
	MandelbrotMaps parentPanel;
	ZoomPanel zoomPanel;
	ToolsPanel toolsPanel;
	FooterPanel footerPanel;
	
	// rendering thread
	CanvasRenderThread renderThread = new CanvasRenderThread(this);
	
	int INITIAL_PIXEL_BLOCK = 2; //pixel block size for the crude first rendering
	public static final int zoomPercent = 20; //Zoom value
	double MINZOOM_LN_PIXEL = -3.0; //log of pixel size at minimum zoom
	double MAXZOOM_LN_PIXEL; //log of pixel size at maximum zoom //set in subclasses
	int MIN_ITERATIONS = 10; //Minimum iterations

	//Maximum iterations is given by
	// maxIter = iterationScaling * ITERATION_CONSTANT_FACTOR * (ITERATION_BASE ^ |ln(pixelSize)|)
	// iterationScaling = user contrast adjustment

	//set in subclasses
	double ITERATION_BASE; //sets max iterations base (multiplied by scaling factor)
	double ITERATION_CONSTANT_FACTOR; //sets max iterations factor (multiplied by scaling factor)

	double iterationScaling = 1.0; //scaling factor for max iterations
	double ITERATIONSCALING_MIN = 0.01; //set minimum scaling factor (dark image)
	double ITERATIONSCALING_MAX = 100.0; //maximum scaling factor (bright image)
	double ITERATIONSCALING_DEFAULT = 1.0; // default constrast

	int dragLastX = 0; //reference x position for mouse drag
	int dragLastY = 0; //reference y position for mouse drag

	// location variables
	double[] graphArea; //stores xMin, yMax and width of the graphed range
	double[] homeGraphArea; //stores the 'home' location

	// pixel buffer
	int[] pixelIterations; //stores the colour values for the pixels of the last generated graph

	// image handles and size variables
	MemoryImageSource misPixels; //generator for the image
	Image misImage; //current image

	// constructor
	public MandelbrotJuliaCanvas() {
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);

		setBorder(BorderFactory.createLineBorder(Color.gray));
		// Renders are only queued through updateDisplay, which needs the parent, zoom, tools and
		// footer handles set first.
		renderThread.start();
	}

	// display update helper functions
	public void setParentHandle(MandelbrotMaps pane) {
		parentPanel = pane;
	}

	public void setZoomPanelHandle(ZoomPanel pane) {
		zoomPanel = pane;
	}

	public void setToolsPanelHandle(ToolsPanel pane) {
		toolsPanel = pane;
	}

	public void setFooterPanelHandle(FooterPanel pane) {
		footerPanel = pane;
	}

	public void refreshSliders() {
		zoomPanel.setZoomSlider(getZoomLevel());
		toolsPanel.setContrastSlider(getScaledIterationCount());
	}

	public double[] getGraphArea() {
		return graphArea;
	}

	public Dimension getDimensions() {
		return getSize();
	}
	
	/**
	 * Called on the first paint and after every location or contrast change. The crude block-2
	 * pass is queued before the full pass, so a rough image shows first.
	 */
	void updateDisplay() {
		parentPanel.refreshCurrentLocation();
		refreshSliders();
		if (footerPanel.inRealTimeMode()) {
			// stop all planned rendering: it's looking obsolete
			stopAllRendering();
		} else {
			// stop just planned rendering, as the image is not entirely current
			stopPlannedRendering();
		}
	
		// if high iterations, we'll render a rough version first, as it takes a long time
		if (footerPanel.inRealTimeMode() && needCrudeRendering())
			scheduleRendering(INITIAL_PIXEL_BLOCK);
	
		// schedule full image render
		scheduleRendering(1);
	}
	
	/**
	 * Returns whether rendering should use a high pixel block for the first few
	 * renders in order to draw the screen quickly while moving.
	 * 
	 * @return true if the maximum iteration count exceeds 200
	 */
	boolean needCrudeRendering() {
		return getMaxIterations() > 200;
	}
	
	// rendering helper functions
	public void stopPlannedRendering() {
		renderingQueue.clear();
	}
	
	void stopAllRendering() {
		stopPlannedRendering();
		renderThread.abortRendering();
	}
	
	void scheduleRendering(int pixelBlockSize) {
		renderingQueue.add(new CanvasRendering(pixelBlockSize));
	}	
	
	/**
	 * Blocks while the queue is empty.
	 */
	public CanvasRendering getNextRendering() throws InterruptedException {
		return renderingQueue.take();
	}
	
	// Location functions
	void setGraphArea(double[] newGraphArea) {
		// A new area whose zoom level falls outside 1..ZOOM_SLIDER_SCALING is dropped with no
		// redraw. The first area is accepted unchecked.
		if (graphArea != null) {
			double[] oldGraphArea = graphArea;
			graphArea = newGraphArea;
			if (saneZoomLevel()) {
				updateDisplay();
			} else {
				graphArea = oldGraphArea;
			}
		} else {
			graphArea = newGraphArea;
			updateDisplay();
		}
	}

	/**
	 * Returns 0 before layout or before an area is set; Math.log(0) then gives -Infinity to the
	 * log-based callers.
	 */
	double getPixelSize() {
		// returns pixel size in graph coordinates
		if (getDimensions().width == 0)
			return 0.0;
		else if (graphArea == null)
			return 0.0;

		return (graphArea[2] / getDimensions().width);
	}

	public void canvasHome() {
		iterationScaling = ITERATIONSCALING_DEFAULT;
		double[] newLocation = new double[homeGraphArea.length];
		for (int i = 0; i < homeGraphArea.length; i++)
			newLocation[i] = homeGraphArea[i];
		setGraphArea(newLocation);
	}

	/**
	 * wheelChange 1 gives factor 1.2 (zoom out 20%), -1 gives 0.8. The graph point under the
	 * pointer keeps its screen position, and a width of 3 becomes 2.4 on -1.
	 */
	public void zoomChange(int refPointX, int refPointY, int wheelChange) {
		double dPixelSize = getPixelSize();
		double[] graphLocation = getGraphArea();
		double[] newLocation = new double[3];
		double dZoomFactor = (100 + (zoomPercent * wheelChange)) / 100.0; //percentage zoom level

		double dRefPointX = graphLocation[0] + (refPointX * dPixelSize); //mouse x loc
		double dRefPointY = graphLocation[1] - (refPointY * dPixelSize); //mouse y loc
		double dGraphXMin = dRefPointX - (dZoomFactor * (dRefPointX - graphLocation[0])); //xMin
		double dGraphYMax = dRefPointY - (dZoomFactor * (dRefPointY - graphLocation[1])); //yMax
		double dGraphXMax = dRefPointX
				- (dZoomFactor * (dRefPointX - (graphLocation[0] + graphLocation[2]))); //xMax
		double dGraphWidth1 = dGraphXMin - graphLocation[0]; //graph correction (loss from left)
		double dGraphWidth2 = graphLocation[0] + graphLocation[2] - dGraphXMax; //graph correction (loss from right)

		newLocation[0] = dGraphXMin; //xMin param
		newLocation[1] = dGraphYMax; //yMax param
		newLocation[2] = graphLocation[2] - dGraphWidth1 - dGraphWidth2; //width param

		setGraphArea(newLocation);
	}

	public void zoomChangeCentred(int zoomChange) {
		// zoom centering about middle of canvas
		zoomChange(getDimensions().width / 2, getDimensions().height / 2,
				zoomChange);
	}

	/**
	 * Slider 0 is pixel size e^MINZOOM_LN_PIXEL and ZOOM_SLIDER_SCALING is e^MAXZOOM_LN_PIXEL. For
	 * Julia, pixel size e^-11.5 gives 300*(-8.5)/(-17) = 150.
	 */
	public int getZoomLevel() {
		// returns zoom slider value for slider position
		return (int) Math.round(ZOOM_SLIDER_SCALING * (Math.log(getPixelSize()) - MINZOOM_LN_PIXEL) / (MAXZOOM_LN_PIXEL - MINZOOM_LN_PIXEL));
	}
	
	boolean saneZoomLevel() {
		int zoomLevel = getZoomLevel();
		// Level 0 is rejected as well, so the widest view kept lies just inside
		// e^MINZOOM_LN_PIXEL.
		if (zoomLevel < 1 || zoomLevel > ZOOM_SLIDER_SCALING)
			return false;
		else
			return true;
	}
	
	public void setZoomLevel(int newSliderLevel) {
		// redraws graph for zoom slider position
		// ajusts graphArea to fit the pixel size determined by the zoom slider position
		setPixelSize(Math.exp(MINZOOM_LN_PIXEL + newSliderLevel * (MAXZOOM_LN_PIXEL - MINZOOM_LN_PIXEL) / ZOOM_SLIDER_SCALING));
	}
	
	void setPixelSize(double newPixelSize) {
		// changes the pixel size to the given size
		// center is not moved
		double[] graphLocation = getGraphArea();
		double[] newLocation = new double[3];
		// The centre is taken from the current pixel size before the width is recomputed from the
		// new one.
		double graphCentredX = graphLocation[0] + getPixelSize()
				* getDimensions().width * 0.5;
		double graphCentredY = graphLocation[1] - getPixelSize()
				* getDimensions().height * 0.5;

		newLocation[0] = graphCentredX - getDimensions().width
				* newPixelSize * 0.5;
		newLocation[1] = graphCentredY + getDimensions().height
				* newPixelSize * 0.5;
		newLocation[2] = getDimensions().width * newPixelSize;

		setGraphArea(newLocation);
	}

	public void dragCanvas(int changeX, int changeY) {
		//changeX, changeY: the change in pixels and orientation of the drag
		double dPixelSize = getPixelSize();
		double[] graphLocation = getGraphArea();
		// Screen y grows downward, so mouseDragged negates it. Dragging right or down lowers xMin
		// or raises yMax, and the image follows the pointer.
		graphLocation[0] = graphLocation[0] - (changeX * dPixelSize);
		graphLocation[1] = graphLocation[1] - (changeY * dPixelSize);
		setGraphArea(graphLocation);
	}

	// Image contrast calculator functions
	public int getScaledIterationCount() {
		// get iteration slider scaling factor from value
		return (int) Math.round(CONTRAST_SLIDER_SCALING
				* (Math.log(iterationScaling) - Math.log(ITERATIONSCALING_MIN)) / (Math.log(ITERATIONSCALING_MAX) - Math.log(ITERATIONSCALING_MIN)));
	}

	public void setScaledIterationCount(int scaledCount) {
		// redraw graph for iteration slider position
		if (scaledCount < 0 || scaledCount > CONTRAST_SLIDER_SCALING)
			return;
		iterationScaling = Math.exp(Math.log(ITERATIONSCALING_MIN)
				+ scaledCount * (Math.log(ITERATIONSCALING_MAX) - Math.log(ITERATIONSCALING_MIN)) / CONTRAST_SLIDER_SCALING);
		updateDisplay();
	}

	int getMaxIterations() {
		// returns maximum iterations for graph
		// for zoomed-out picture lower iterations required, so iterations number is realistic
		// for graphing number of iterations is always quite high, so that color is smooth
		double zoomValue = Math.abs(Math.log(getPixelSize()));

		return Math.max((int) (iterationScaling * ITERATION_CONSTANT_FACTOR
				* Math.pow(ITERATION_BASE, zoomValue)), MIN_ITERATIONS);
	}
	
	// Displays the image on the screen
	public void computeAllPixels(int pixelBlockSize) {
		// Nothing to draw before layout or before an area exists.
		if (getSize().width <= 0)
			return;
		if (graphArea == null)
			return;
	
		// The on-screen pass animates into misPixels and may abort after 300 ms.
		computePixels(pixelIterations, pixelBlockSize, null, misPixels, true, 0, getSize().width,
				0, getSize().height, graphArea[0], graphArea[1],
				getPixelSize(), true, 300);
	}

	public void saveFile(File file, ProgressMonitor progress, int outputWidth,
			int outputHeight) {
		//file=output PNG file
		//Progress=progress reference for progress bar
		//outputWidth, outputHeight=dimensions of output file (pixels)

		try {
			//calculate graph area for the output size
			double actualPixelSize; //the pixel size for the image
			double startX;
			double startY;

			// Canvas 800x600 saved as 600x800 is narrower. The width is kept, the pixel size
			// becomes width/600, the view fills 450 of the 800 rows, and yMax rises by half the
			// other 350.
			if ((outputWidth * 1.0 / outputHeight) < (getSize().width * 1.0 / getSize().height)) {
				//for narrow formats we keep the original graph width
				// and move down and up
				actualPixelSize = graphArea[2] / outputWidth;
				startX = graphArea[0];
				startY = graphArea[1] + 0.5
						* (actualPixelSize * outputHeight - getPixelSize() * getSize().height);
			} else {
				//for wide formats we keep the original graph height
				// and move left and right
				actualPixelSize = getPixelSize() * (getSize().height * 1.0 / outputHeight);
				startX = graphArea[0] - 0.5
						* (actualPixelSize * outputWidth - graphArea[2]);
				startY = graphArea[1];
			}

			//create image in memory
			BufferedImage img = new BufferedImage(outputWidth, outputHeight,
					BufferedImage.TYPE_INT_ARGB);

			//create pixel array
			int[] pixels = new int[outputWidth * outputHeight];

			//compute the image
			computePixels(pixels, 1, progress, null, false, 0,
					outputWidth, 0, outputHeight, startX, startY,
					actualPixelSize, false, 0);

			//configure image source
			MemoryImageSource src = new MemoryImageSource(outputWidth,
					outputHeight, pixels, 0, outputWidth);
			img.createGraphics().drawImage(this.createImage(src), 0, 0, null);

			// References are dropped so the pixel array can be reclaimed before PNG encoding.
			// System.gc() is only a request.
			src = null;
			pixels = null;

			// Force Garbage Collection to clear the pixel data
			System.gc();

			//write image to disk
			ImageIO.write(img, "png", file);
		} catch (java.lang.OutOfMemoryError e) {
			//Message if we've exceeded the available memory
			Runtime runtime = Runtime.getRuntime();
			JOptionPane.showMessageDialog(this, String.format("Sorry, there is insufficient free memory available (%,dMB).%nYou may try saving the image at a smaller size, or saving only one image at a time.", (runtime.freeMemory() / (1024 * 1024))), "Out of memory", JOptionPane.ERROR_MESSAGE);
			// The output file is removed since it may be incomplete; if nothing was written yet
			// there may be no file.
			file.delete();
			return;
		} catch (java.io.IOException e) {
			JOptionPane.showMessageDialog(this, String.format("Could not write to file '%s' (%s).", file, e.getMessage()), "Unable to write file", JOptionPane.ERROR_MESSAGE);
			file.delete();
			return;
		}
	}

	// Iteration calculation rendering function

	abstract void loadLocation(MandelbrotJuliaLocation loadData);

	abstract void computePixels(int[] pixelvalues, int pixelblock,
			ProgressMonitor progress, MemoryImageSource imgdata,
			boolean animated, int x1, int x2, int y1, int y2,
			double initialX, double initialY, double dPixelLen,
			boolean abortOnRequest, int milliTimeout);


	// the rendering pane
	@Override
	public void paintComponent(Graphics ge) {
		// Buffers are rebuilt when the pixel count changes, then updateDisplay re-renders into the
		// new buffer.
		if (pixelIterations == null
				|| pixelIterations.length != (getDimensions().width * getDimensions().height)) {
			// assign resources to compute pixels
			pixelIterations = new int[getDimensions().width
					* getDimensions().height];
			// generator for the image
			misPixels = new MemoryImageSource(getDimensions().width,
					getDimensions().height, pixelIterations, 0,
					getDimensions().width);
			// Animated so newPixels() updates the existing image instead of needing a new one.
			misPixels.setAnimated(true);
			// image stores the image information
			misImage = createImage(misPixels);

			//set initial location if an update needed
			updateDisplay();
		}

		//render current image
		ge.drawImage(misImage, 0, 0, this);
	}

	// Mouse functions
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (footerPanel.inRealTimeMode())
			zoomChange(e.getX(), e.getY(), e.getWheelRotation());
	}

	public void mousePressed(MouseEvent e) {
		if (footerPanel.inRealTimeMode()) {
			//start mouse-based canvas drag
			setCursor(null);
			parentPanel.setCursor(CURSOR_MOVE);
			dragLastX = e.getX();
			dragLastY = e.getY();
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (footerPanel.inRealTimeMode()) {
			dragCanvas(e.getX() - dragLastX, -(e.getY() - dragLastY));
			dragLastX = e.getX();
			dragLastY = e.getY();
		}
	}
}
