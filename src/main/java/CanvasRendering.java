/**
 * Carries the pixel block size for one scheduled rendering pass.
 */
class CanvasRendering {

	private int pixelBlockSize;
		
	public CanvasRendering(int pixelBlockSize) {
		this.pixelBlockSize = pixelBlockSize;
	}
	
	public int getPixelBlockSize() {
		return this.pixelBlockSize;
	}
	
};
