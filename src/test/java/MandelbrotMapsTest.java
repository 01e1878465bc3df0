/*
 * Runs the applet through each of its user-facing jobs from start to finish. Every test calls
 * show, which starts a fresh MandelbrotMaps through startApplet, places it in an 800 x 600 frame
 * and waits until both canvases count as drawn. The fields set by show are shared by that test's
 * steps. Swing state is touched only inside onEdt, and effects that arrive later from the render
 * threads or the file dialogs are polled with waitFor. After each test, closeWindows disposes
 * every window, so no frame or dialog carries over into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the applet, started as its host starts it, in an 800 x 600 window; then the rules
 * those jobs rest on. Needs a display (Xvfb will do).
 */
public class MandelbrotMapsTest {

	/**
	 * Serves as the document base given to the stub, and also as the stem that every link built
	 * from it must start with.
	 */
	private static final String PAGE = "http://localhost/MandelbrotMaps.html";

	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards, so saved pictures never
	 * collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Stays null until show runs; beside reads applet to search the content pane.
	 */
	private JFrame frame;
	private MandelbrotMaps applet;
	private MandelbrotPanel mandelbrot;
	private JuliaPanel julia;
	private FooterPanel footer;

	/**
	 * Disposal runs on the event thread because these windows belong to Swing.
	 */
	@After
	public void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	/**
	 * The tests rely on this layout: Mandelbrot on the left, with a ZoomPanel above and a
	 * ToolsPanel below each canvas in that canvas's column.
	 */
	@Test
	public void startDrawsBothSetsBetweenTheirPanels() throws Exception {
		show(PAGE);
		assertTrue(mandelbrot.getX() < julia.getX());
		for (MandelbrotJuliaCanvas canvas : new MandelbrotJuliaCanvas[] { mandelbrot, julia }) {
			assertTrue(beside(canvas, ZoomPanel.class).getY() < canvas.getY());
			assertTrue(beside(canvas, ToolsPanel.class).getY() > canvas.getY());
			// the default view holds points inside the set (white) and, in its corner, outside it
			assertTrue(contains(canvas.pixelIterations, 0xFFFFFFFF));
			assertTrue(canvas.pixelIterations[0] != 0xFFFFFFFF);
		}
		// With a null tooltip, find returns the first JButton found in the footer.
		assertEquals("Show link", find(footer, JButton.class, null).getText());
	}

	@Test
	public void linkOpensTheSameViewAndAnUnreadableQueryTheDefault() throws Exception {
		show(PAGE);
		onEdt(() -> {
			mandelbrot.dragCanvas(37, -11);
			mandelbrot.zoomChange(50, 70, -1);
			mandelbrot.setScaledIterationCount(80);
			julia.zoomChange(10, 20, 1);
			julia.setScaledIterationCount(130);
			// 0.1 + 0.2 is 0.30000000000000004 as a double, so the round trip below holds only if
			// the link writes doubles in full.
			julia.setJuliaParameter(0.1 + 0.2, -0.7);
		});
		String link = footer.getURL();
		MandelbrotMaps opened = startApplet(link);
		assertEquals(link, find(opened, FooterPanel.class, null).getURL());
		// The delta of 0 demands bit-exact areas after the link is reopened in a second applet.
		assertArrayEquals(mandelbrot.getGraphArea(), find(opened, MandelbrotPanel.class, null).getGraphArea(), 0);
		assertArrayEquals(julia.getGraphArea(), find(opened, JuliaPanel.class, null).getGraphArea(), 0);

		String defaultLink = find(startApplet(PAGE), FooterPanel.class, null).getURL();
		// This query has none of mx, my and so on, so fields.get gives null and parsing fails; the
		// default link is expected.
		assertEquals(defaultLink, find(startApplet(PAGE + "?x=abc"), FooterPanel.class, null).getURL());
		// jb=x followed by the old value is not a number, so the whole view falls back to the
		// default, not just jb.
		assertEquals(defaultLink, find(startApplet(link.replace("jb=", "jb=x")), FooterPanel.class, null).getURL());
	}

	@Test
	public void showLinkOpensTheLinkWindowAndCopiesIt() throws Exception {
		show(PAGE);
		onEdt(() -> find(footer, JButton.class, null).doClick());
		Frame linkWindow = null;
		// Only the last showing frame titled Link is kept; text is read from that frame.
		for (Frame window : Frame.getFrames())
			if (window.getTitle().equals("Link") && window.isShowing())
				linkWindow = window;
		JTextArea text = find(linkWindow, JTextArea.class, null);
		assertTrue(text.getText().startsWith(PAGE + "?mx="));
		assertEquals(footer.getURL(), text.getText());
		footer.copyURLtoClipboard(text.getText());
		// This reads the system clipboard, so the display must provide one.
		assertEquals(text.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	public void dragAndArrowButtonsMoveTheView() throws Exception {
		show(PAGE);
		double[] before = julia.getGraphArea().clone();
		double pixel = julia.getPixelSize();
		onEdt(() -> {
			// Dragging from (100,100) to (130,80) moves 30 px right and 20 px up; with pixel size
			// p, the expected area is {x - 30p, y - 20p, w}.
			julia.dispatchEvent(mouse(julia, MouseEvent.MOUSE_PRESSED, 100, 100));
			julia.dispatchEvent(mouse(julia, MouseEvent.MOUSE_DRAGGED, 130, 80));
			julia.dispatchEvent(mouse(julia, MouseEvent.MOUSE_RELEASED, 130, 80));
		});
		assertArrayEquals(new double[] { before[0] - 30 * pixel, before[1] - 20 * pixel, before[2] },
				julia.getGraphArea(), 1e-12);

		before = mandelbrot.getGraphArea().clone();
		pixel = mandelbrot.getPixelSize();
		ZoomPanel zoomPanel = beside(mandelbrot, ZoomPanel.class);
		// One click on each arrow is expected to shift the view by 60 pixels: left lowers xMin and
		// up raises yMax.
		onEdt(() -> find(zoomPanel, AbstractButton.class, "Move left").doClick());
		onEdt(() -> find(zoomPanel, AbstractButton.class, "Move up").doClick());
		assertArrayEquals(new double[] { before[0] - 60 * pixel, before[1] + 60 * pixel, before[2] },
				mandelbrot.getGraphArea(), 1e-12);
	}

	@Test
	public void wheelAndSliderZoomWithinTheZoomRange() throws Exception {
		show(PAGE);
		double[] before = mandelbrot.getGraphArea().clone();
		double pixel = mandelbrot.getPixelSize();
		// One notch up at (50,70) is expected to shrink the width to 0.8 of its old value while
		// the graph point under the cursor stays where it was, as the next two asserts check using
		// the old and new pixel sizes.
		onEdt(() -> mandelbrot.dispatchEvent(wheel(mandelbrot, 50, 70, -1)));
		double[] after = mandelbrot.getGraphArea();
		assertEquals(before[2] * 0.8, after[2], 1e-12);
		assertEquals(before[0] + 50 * pixel, after[0] + 50 * mandelbrot.getPixelSize(), 1e-12);
		assertEquals(before[1] - 70 * pixel, after[1] - 70 * mandelbrot.getPixelSize(), 1e-12);

		JSlider slider = find(beside(julia, ZoomPanel.class), JSlider.class, "Zoom");
		int level = slider.getValue();
		// Two notches up are expected to raise the slider by 10, that is 5 per notch, and the
		// canvas zoom level must follow.
		onEdt(() -> slider.dispatchEvent(wheel(slider, 5, 5, -2)));
		assertEquals(level + 10, slider.getValue());
		assertEquals(level + 10, julia.getZoomLevel());
		onEdt(() -> julia.setZoomLevel(1));
		assertEquals(1, julia.getZoomLevel());

		// areas beyond either end of the zoom range are refused
		before = julia.getGraphArea();
		// A width of 1e-7 is far narrower, and 80 far wider, than the default width of 4.
		onEdt(() -> julia.setGraphArea(new double[] { 0, 0, 1e-7 }));
		onEdt(() -> julia.setGraphArea(new double[] { -40, 40, 80 }));
		assertArrayEquals(before, julia.getGraphArea(), 0);
	}

	@Test
	public void homeRestoresTheDefaultViewAndContrast() throws Exception {
		show(PAGE);
		double[] home = julia.getGraphArea().clone();
		onEdt(() -> {
			julia.dragCanvas(40, 40);
			julia.zoomChangeCentred(-1);
			julia.setScaledIterationCount(150);
		});
		// The default contrast is 100, the value MandelbrotJuliaLocation starts with.
		onEdt(() -> find(beside(julia, ZoomPanel.class), JButton.class, "Restore default view").doClick());
		assertArrayEquals(home, julia.getGraphArea(), 0);
		assertEquals(100, julia.getScaledIterationCount());
	}

	@Test
	public void contrastWheelChangesTheIterationsAndThePicture() throws Exception {
		show(PAGE);
		int[] picture = julia.pixelIterations.clone();
		int iterations = julia.getMaxIterations();
		JSlider slider = find(beside(julia, ToolsPanel.class), JSlider.class, "Contrast");
		// Each notch goes through its own onEdt call, so the three wheel events are handled one by
		// one: 100 becomes 103.
		for (int notch = 0; notch < 3; notch++)
			onEdt(() -> slider.dispatchEvent(wheel(slider, 5, 5, -1)));
		assertEquals(103, slider.getValue());
		assertEquals(103, julia.getScaledIterationCount());
		assertTrue(julia.getMaxIterations() > iterations);
		waitFor(() -> drawn(julia));
		assertFalse(Arrays.equals(picture, julia.pixelIterations));
	}

	@Test
	public void clickOnTheMandelbrotSetPicksTheJuliaConstant() throws Exception {
		show(PAGE);
		int[] picture = julia.pixelIterations.clone();
		double[] area = mandelbrot.getGraphArea().clone();
		double pixel = mandelbrot.getPixelSize();
		Point at = mandelbrot.getLocationOnScreen();
		// Robot sends real input events, so AWT itself produces the click, which dispatchEvent
		// would not.
		Robot robot = new Robot();
		robot.mouseMove(at.x + 150, at.y + 200);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		// The event arrives asynchronously; the test computes the same expression as
		// MandelbrotPanel.mouseClicked, which is why exact equality can be awaited.
		waitFor(() -> julia.getJuliaParam()[0] == area[0] + 150 * pixel);
		assertArrayEquals(new double[] { area[0] + 150 * pixel, area[1] - 200 * pixel }, julia.getJuliaParam(), 0);
		assertTrue(footer.getURL().contains("&ja=" + julia.getJuliaParam()[0] + "&jb=" + julia.getJuliaParam()[1]));
		waitFor(() -> drawn(julia));
		assertFalse(Arrays.equals(picture, julia.pixelIterations));

		// a drag is no click
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseMove(at.x + 190, at.y + 230);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		assertEquals(area[0] + 150 * pixel, julia.getJuliaParam()[0], 0);
	}

	@Test
	public void saveWritesAPictureOfTheChosenSize() throws Exception {
		show(PAGE);
		File dir = folder.getRoot();
		JButton save = find(beside(julia, ToolsPanel.class), JButton.class, "Save picture");

		// cancelling the size choice removes the file made for it
		SwingUtilities.invokeLater(save::doClick);
		JFileChooser chooser = inDialog(JFileChooser.class);
		assertEquals("julia.png", chooser.getSelectedFile().getName());
		onEdt(() -> {
			chooser.setSelectedFile(new File(dir, "cancelled"));
			chooser.approveSelection();
		});
		JOptionPane sizes = inDialog(JOptionPane.class);
		// The file exists while the size dialog is still open, so a cancel must delete it.
		assertTrue(new File(dir, "cancelled.png").exists());
		onEdt(() -> sizes.setValue(JOptionPane.CANCEL_OPTION));
		waitFor(() -> !new File(dir, "cancelled.png").exists());

		SwingUtilities.invokeLater(save::doClick);
		JFileChooser again = inDialog(JFileChooser.class);
		onEdt(() -> {
			again.setSelectedFile(new File(dir, "picture"));
			again.approveSelection();
		});
		JOptionPane sizesAgain = inDialog(JOptionPane.class);
		onEdt(() -> {
			sizesAgain.setInputValue("Medium (1024 x 768)");
			sizesAgain.setValue(JOptionPane.OK_OPTION);
		});
		File picture = new File(dir, "picture.png");
		// ImageIO.read gives null while the file is not yet a readable image, so this waits for
		// the write to finish.
		waitFor(() -> read(picture) != null);
		assertEquals(1024, read(picture).getWidth());
		assertEquals(768, read(picture).getHeight());
	}

	@Test
	public void resizeKeepsEqualColumnsAndRedrawsBothCanvases() throws Exception {
		show(PAGE);
		// a pass started before the repaint at a new size writes past its buffer; the canvas
		// must still draw after it
		onEdt(() -> {
			// A one-element buffer makes the next pass throw; CanvasRenderThread.run catches
			// RuntimeException and keeps looping, so the worker survives.
			julia.pixelIterations = new int[1];
			julia.scheduleRendering(1);
		});
		onEdt(() -> frame.setSize(1000, 450));
		// This waits until the layout has widened the canvas and both canvases have redrawn at
		// their new size.
		waitFor(() -> mandelbrot.getWidth() > 450 && drawn(mandelbrot) && drawn(julia));
		assertEquals(mandelbrot.getWidth(), julia.getWidth());
		assertEquals(mandelbrot.getHeight(), julia.getHeight());
	}

	@Test
	public void savedPictureIsCentredOnTheView() throws Exception {
		show(PAGE);
		// the Julia set of 0 is the unit disk, here in the middle of the view
		onEdt(() -> {
			julia.setJuliaParameter(0, 0);
			// The width is 4 from -2 to 2, and yMax = 2h/w centres the vertical span on 0; a 400 x
			// 300 canvas, for example, spans 1.5 down to -1.5.
			julia.setGraphArea(new double[] { -2, 2.0 * julia.getHeight() / julia.getWidth(), 4 });
		});
		// One tall and one wide size: the bounding box of white pixels must be centred within 1.5
		// px in both cases.
		for (int[] size : new int[][] { { 100, 400 }, { 400, 100 } }) {
			File file = folder.newFile();
			julia.saveFile(file, null, size[0], size[1]);
			BufferedImage image = read(file);
			int top = image.getHeight(), bottom = 0, left = image.getWidth(), right = 0;
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					if (image.getRGB(x, y) == 0xFFFFFFFF) {
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
			assertEquals(size[0] / 2.0, (left + right) / 2.0, 1.5);
			assertEquals(size[1] / 2.0, (top + bottom) / 2.0, 1.5);
		}
	}

	@Test
	public void computePixelsColoursPointsInsideEachSetWhite() throws Exception {
		show(PAGE);
		onEdt(() -> julia.setJuliaParameter(0, 0));
		int[] pixels = new int[2];
		// c = 0 is inside the Mandelbrot set, c = 1 escapes
		mandelbrot.computePixels(pixels, 1, null, null, false, 0, 2, 0, 1, 0, 0, 1, false, 0);
		assertEquals(0xFFFFFFFF, pixels[0]);
		assertTrue(pixels[1] != 0xFFFFFFFF && pixels[1] != 0);
		// z = 0 stays in the unit disk, z = 1.5 escapes
		julia.computePixels(pixels, 1, null, null, false, 0, 2, 0, 1, 0, 0, 1.5, false, 0);
		assertEquals(0xFFFFFFFF, pixels[0]);
		assertTrue(pixels[1] != 0xFFFFFFFF && pixels[1] != 0);
	}

	@Test
	public void obsoletePassIsAbandonedForANewOne() throws Exception {
		show(PAGE);
		// deep inside the unit disk at full contrast, a full pass takes many minutes
		onEdt(() -> {
			julia.setJuliaParameter(0, 0);
			julia.setScaledIterationCount(200);
			julia.setGraphArea(new double[] { -1e-6, 1e-6, julia.getWidth() * 5e-9 });
		});
		// An empty queue means the worker has taken the deep pass and is busy on it.
		waitFor(() -> julia.renderingQueue.isEmpty());
		onEdt(() -> julia.updateDisplay());
		// updateDisplay is expected to queue two passes.
		assertEquals(2, julia.renderingQueue.size());
		try {
			// CanvasRenderThread takes another rendering only after computeAllPixels returns, so
			// the queue shrinking proves the slow pass was abandoned.
			waitFor(() -> julia.renderingQueue.size() < 2);
		} finally {
			// This stops the deep pass even when the wait fails, so it cannot outlive the test.
			julia.stopAllRendering();
		}
	}

	// starts the applet as its host does: a stub giving the page URL, the size, init and start
	private static MandelbrotMaps startApplet(String page) throws Exception {
		URL url = new URL(page);
		MandelbrotMaps started = new MandelbrotMaps();
		started.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return url;
			}
			public URL getCodeBase() {
				return url;
			}
			public String getParameter(String name) {
				return null;
			}
			public AppletContext getAppletContext() {
				return null;
			}
			public void appletResize(int width, int height) {
			}
		});
		// The stub returns null for every parameter and for the applet context.
		started.setSize(800, 600);
		started.init();
		started.start();
		return started;
	}

	private void show(String page) throws Exception {
		applet = startApplet(page);
		// Components are looked up before the frame exists; the frame is built and shown on the
		// event thread.
		mandelbrot = find(applet, MandelbrotPanel.class, null);
		julia = find(applet, JuliaPanel.class, null);
		footer = find(applet, FooterPanel.class, null);
		onEdt(() -> {
			frame = new JFrame();
			frame.add(applet);
			frame.setSize(800, 600);
			frame.setVisible(true);
		});
		waitFor(() -> drawn(mandelbrot) && drawn(julia));
	}

	// a canvas is drawn when its buffer fits its size, every pixel is set and no pass is left
	private static boolean drawn(MandelbrotJuliaCanvas canvas) {
		int[] pixels = canvas.pixelIterations;
		if (pixels == null || pixels.length != canvas.getWidth() * canvas.getHeight() || !canvas.renderingQueue.isEmpty()
				|| canvas.renderThread.getState() != Thread.State.WAITING)
			return false;
		// The Mandelbrot colouring sets opaque alpha on every pixel, so 0 marks a pixel not yet
		// written.
		return !contains(pixels, 0);
	}

	private static boolean contains(int[] pixels, int value) {
		for (int pixel : pixels)
			if (pixel == value)
				return true;
		return false;
	}

	// the component of that type in the canvas's column
	private <T extends Component> T beside(MandelbrotJuliaCanvas canvas, Class<T> type) {
		// This searches only direct children of the content pane and matches on an equal x, so the
		// component must share the canvas's column edge.
		for (Component component : applet.getContentPane().getComponents())
			if (type.isInstance(component) && component.getX() == canvas.getX())
				return type.cast(component);
		return null;
	}

	private static <T extends Component> T find(Container container, Class<T> type, String toolTip) {
		// The search is depth-first, and the first match wins; a non-null tooltip must equal the
		// component's tooltip text.
		for (Component child : container.getComponents()) {
			if (type.isInstance(child) && (toolTip == null || toolTip.equals(((JComponent) child).getToolTipText())))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, toolTip);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// the component of that type in a showing dialog, once one shows
	private static <T extends Component> T inDialog(Class<T> type) throws Exception {
		// An AtomicReference lets the polling lambda hand back the component it finds.
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing() && find(window, type, null) != null)
					found.set(find(window, type, null));
			return found.get() != null;
		});
		return found.get();
	}

	private static BufferedImage read(File file) {
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			return null;
		}
	}

	private static MouseEvent mouse(Component source, int id, int x, int y) {
		// This is a single click with button 1 held, as both press and drag handlers expect.
		return new MouseEvent(source, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
				MouseEvent.BUTTON1);
	}

	private static MouseWheelEvent wheel(Component source, int x, int y, int rotation) {
		// These are unit scrolls of 3 units per notch; a negative rotation means the wheel turns
		// up.
		return new MouseWheelEvent(source, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation);
	}

	private static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}
}
