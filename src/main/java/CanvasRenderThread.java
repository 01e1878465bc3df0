/**
 * The canvas's one rendering worker: it draws the queued passes in turn.
 */
class CanvasRenderThread extends Thread {

	private MandelbrotJuliaCanvas canvas;
	private volatile boolean abortSignal = false;

	public CanvasRenderThread(MandelbrotJuliaCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		try {
			while (true) {
				CanvasRendering rendering = canvas.getNextRendering();
				abortSignal = false;
				try {
					canvas.computeAllPixels(rendering.getPixelBlockSize());
				} catch (RuntimeException e) {
					// the canvas was resized during this pass; its repaint at the new size
					// queues the next one
				}
			}
		} catch (InterruptedException e) {
			// the thread ends
		}
	}

	// the pass in progress stops once its time has passed
	public void abortRendering() {
		abortSignal = true;
	}

	public boolean abortSignalled() {
		return abortSignal;
	}
}
