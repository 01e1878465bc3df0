/*
 * Stand-in for the applet's host, a browser's applet viewer, which can't be had here. It does the
 * host's part only: gives MandelbrotMaps its page URL, sizes it as an applet tag would, calls
 * init() and start(), and shows it in a window that ends the program when closed.
 * Run against the built classes: java -cp target/classes stubs/AppletHost.java [page URL]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost {

	public static void main(String[] args) throws Exception {
		final URL page = new URL(args.length > 0 ? args[0] : "http://localhost/MandelbrotMaps.html");
		MandelbrotMaps applet = new MandelbrotMaps();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}
			public URL getDocumentBase() {
				return page;
			}
			public URL getCodeBase() {
				return page;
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
		applet.setSize(800, 600);
		applet.setPreferredSize(new Dimension(800, 600));
		applet.init();
		applet.start();

		JFrame frame = new JFrame("Mandelbrot Maps");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
	}
}
