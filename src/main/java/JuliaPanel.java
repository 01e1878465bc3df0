import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.ProgressMonitor;

/**
 * Renders the Julia set for the constant a + b*i stored in juliaX, juliaY.
 */
class JuliaPanel extends MandelbrotJuliaCanvas {

	private double juliaX = 0.0;
	private double juliaY = 0.0;
	
	public JuliaPanel() {
		// MAXZOOM_LN_PIXEL -20 lets the pixel size shrink to e^-20, deeper than the base class's
		// e^-3 at minimum zoom.
		ITERATION_BASE = 1.58; //set max iterations base (multiplied by scaling factor)
		ITERATION_CONSTANT_FACTOR=6.46; //sets max iterations factor (multiplied by scaling factor)
		homeGraphArea = new MandelbrotJuliaLocation(null).getJuliaGraphArea();
		MAXZOOM_LN_PIXEL = -20.0;
	}
	
	public void setJuliaParameter(double newA, double newB) {
		juliaX = newA;
		juliaY = newB;

		parentPanel.refreshCurrentLocation();
		updateDisplay();
	}

	public double[] getJuliaParam() {
		double[] retVal = new double[2];
		retVal[0] = juliaX;
		retVal[1] = juliaY;
		return retVal;
	}

	void loadLocation(MandelbrotJuliaLocation loadData) {
		// Each setter below triggers updateDisplay, so the queued renders left at the end already
		// use the loaded contrast and area.
		setScaledIterationCount(loadData.getJuliaContrast());
		double[] newJuliaParam = loadData.getJuliaParam();
		setGraphArea(loadData.getJuliaGraphArea());
		setJuliaParameter(newJuliaParam[0], newJuliaParam[1]);
	}

	void computePixels(int[] pixelvalues, int pixelblock, ProgressMonitor progress, MemoryImageSource imgdata, boolean animated, int x1,
			int x2, int y1, int y2, double initialX, double initialY,
			double dPixelLen, boolean abortOnRequest, int milliTimeout) {
		//Renders the Julia graph given by function
		//  z(n+1) = (z(n) ^ 2) + a + b*i

		double zX; //current x,y values
		double zY;

		int rgb; //rgb value (stored in an integer)
		double relIteration; //calculation iteration, relative to maximum
		int maxIterations = getMaxIterations();

		int pixelblockY;
		int pixelblockX;
		int indexY;

		// Above 800 iterations the block grows with the iteration count; with integer division,
		// block 2 at 1700 iterations becomes 4, capped at a seventeenth of the canvas width but
		// never below 1. A block of 1 is never enlarged.
		if (pixelblock == 1
				|| maxIterations <= 800)
			; //nothing
		else if (maxIterations > 800)
			pixelblock = Math.max(1, Math.min(
					getSize().width / 17,
					pixelblock * (maxIterations / 800)));

		int finishX = x2 + 1 - pixelblock;
		int finishY = y2 + 1 - pixelblock;

		//set initial a,b parameters for the graph
		double finalA = juliaX;
		double finalB = juliaY;

		int y;
		long startTime = System.currentTimeMillis();

		for (y = y1; y < finishY; y = y + pixelblock) {
			// Aborts only after milliTimeout has passed, so each pass draws for at least that long
			// before yielding.
			if (abortOnRequest
					&& renderThread.abortSignalled()
					&& ((System.currentTimeMillis() - startTime) > milliTimeout))
				return;

			indexY = x2 - x1;

			if (progress != null) {
				if (progress.isCanceled())
					return;
				progress.setProgress(y);
			}

			for (int x = x1; x < finishX; x = x + pixelblock) {
				zX = initialX + x * dPixelLen;
				zY = initialY - y * dPixelLen;

				int n = 0;
				double tmpX;
				while (n < maxIterations) {

					tmpX = (zX * zX) - (zY * zY) + finalA;
					zY = (2.0 * zX * zY) + finalB;
					zX = tmpX;

					// Escape radius 2 is tested on the squared modulus; points that never escape
					// end with n equal to maxIterations.
					if ((zX * zX + zY * zY) > 4)
						break;

					n = n + 1;
				}

				relIteration = n / (double) maxIterations;
				// With relIteration 0.5 this gives red 255, green 127, blue 127; bounded points at
				// 1.0 come out white.
				rgb = ((Math.min((int) (510.0 * relIteration), 255)) << 16); //red value
				rgb |= ((int) ((255.0) * relIteration)) << 8; //green value
				rgb |= (int) (127.5 - 127.5 * Math.cos(Math.PI * 3.0 * relIteration)); //blue value
				rgb |= -16777216; //opaque alpha

				for (pixelblockX = 0; pixelblockX < pixelblock; pixelblockX++)
					for (pixelblockY = 0; pixelblockY < pixelblock; pixelblockY++)
						pixelvalues[indexY * (y + pixelblockY)
								+ (x + pixelblockX)] = rgb;
			}

			// Animated renders push partial frames every third row once the timeout has passed.
			if (animated
					&& imgdata != null
					&& (y % 3) == 0
					&& ((System.currentTimeMillis() - startTime) > milliTimeout))
				imgdata.newPixels();
		}

		if (imgdata != null)
			imgdata.newPixels();
		if (progress != null)
			progress.close();
	}

	public void mouseReleased(MouseEvent e) {
		parentPanel.setCursor(CURSOR_DEFAULT);
	}
	public void mouseMoved(MouseEvent e) {
	}
	public void mouseClicked(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

}
