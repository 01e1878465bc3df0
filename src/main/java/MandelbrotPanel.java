import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.ProgressMonitor;

/**
 * Renders the Mandelbrot set; a click on it makes the point clicked the Julia constant.
 */
class MandelbrotPanel extends MandelbrotJuliaCanvas {

	private JuliaPanel juliaPanel;
	
	public MandelbrotPanel() {
		// MAXZOOM_LN_PIXEL -30 keeps the deepest pixel some hundred doubles wide.
		ITERATION_BASE = 1.3; //set max iterations base (multiplied by scaling factor)
		ITERATION_CONSTANT_FACTOR=14.0; //sets max iterations factor (multiplied by scaling factor)
		homeGraphArea = new MandelbrotJuliaLocation(null).getMandelGraphArea();
		MAXZOOM_LN_PIXEL = -30.0;
	}
	
	public void setJuliaHandle(JuliaPanel pane) {
		juliaPanel = pane;
	}

	void loadLocation(MandelbrotJuliaLocation loadData) {
		setScaledIterationCount(loadData.getMandelContrast());
		setGraphArea(loadData.getMandelGraphArea());
	}

	void computePixels(int[] pixelvalues, int pixelblock, ProgressMonitor progress, MemoryImageSource imgdata, boolean animated, int x1,
			int x2, int y1, int y2, double initialX, double initialY,
			double dPixelLen, boolean abortOnRequest, int milliTimeout) {
		//Renders the Mandelbrot graph given by function
		//  z(n+1) = (z(n) ^ 2) + c, with z(0) = 0 and c the pixel's point

		double cX; //pixel's x,y values
		double cY;
		double zX; //current x,y values
		double zY;

		int rgb; //rgb value (stored in an integer)
		double relIteration; //calculation iteration, relative to maximum
		int maxIterations = getMaxIterations();

		int pixelblockY;
		int pixelblockX;
		int indexY;

		if (pixelblock == 1
				|| maxIterations <= 800)
			; //nothing
		else if (maxIterations > 800)
			pixelblock = Math.max(1, Math.min(
					getSize().width / 17,
					pixelblock * (maxIterations / 800)));

		int finishX = x2 + 1 - pixelblock;
		int finishY = y2 + 1 - pixelblock;

		int y;
		long startTime = System.currentTimeMillis();

		for (y = y1; y < finishY; y = y + pixelblock) {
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
				cX = initialX + x * dPixelLen;
				cY = initialY - y * dPixelLen;
				zX = 0.0;
				zY = 0.0;

				int n = 0;
				double tmpX;
				while (n < maxIterations) {

					tmpX = (zX * zX) - (zY * zY) + cX;
					zY = (2.0 * zX * zY) + cY;
					zX = tmpX;

					if ((zX * zX + zY * zY) > 4)
						break;

					n = n + 1;
				}

				relIteration = n / (double) maxIterations;
				rgb = ((Math.min((int) (510.0 * relIteration), 255)) << 16); //red value
				rgb |= ((int) ((255.0) * relIteration)) << 8; //green value
				rgb |= (int) (127.5 - 127.5 * Math.cos(Math.PI * 3.0 * relIteration)); //blue value
				rgb |= -16777216; //opaque alpha

				for (pixelblockX = 0; pixelblockX < pixelblock; pixelblockX++)
					for (pixelblockY = 0; pixelblockY < pixelblock; pixelblockY++)
						pixelvalues[indexY * (y + pixelblockY)
								+ (x + pixelblockX)] = rgb;
			}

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
		// a press and release without a drag picks the Julia constant
		juliaPanel.setJuliaParameter(graphArea[0] + e.getX() * getPixelSize(),
				graphArea[1] - e.getY() * getPixelSize());
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

}
