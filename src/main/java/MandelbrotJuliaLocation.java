import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * One view of both canvases: the Mandelbrot and Julia graph areas (xMin, yMax, width), the Julia
 * constant a + b*i, both contrast slider values, and the page URL without its query. A link is
 * that stem URL with the view in its query.
 */
class MandelbrotJuliaLocation {

	// the default view; each instance holds its own arrays, as canvases change them in place
	private URL stemURL;
	private double[] mandelGraphArea = { -2.25, 1.5, 3.0 };
	private double[] juliaGraphArea = { -2.0, 2.0, 4.0 };
	private double[] juliaParam = { -0.4, 0.6 };
	private int mandelContrast = 100;
	private int juliaContrast = 100;

	public MandelbrotJuliaLocation(URL documentBase) {
		if (documentBase == null)
			return;
		try {
			stemURL = new URL(documentBase.getProtocol(), documentBase.getHost(),
					documentBase.getPort(), documentBase.getPath());
		} catch (MalformedURLException e) {
			stemURL = documentBase;
		}
	}

	/**
	 * Reads the view from a link's query. A field missing or not a number leaves the default view.
	 */
	public MandelbrotJuliaLocation(URL documentBase, String query) {
		this(documentBase);
		HashMap<String, String> fields = new HashMap<String, String>();
		for (String field : query.split("&")) {
			String[] keyValue = field.split("=", 2);
			if (keyValue.length == 2)
				fields.put(keyValue[0], keyValue[1]);
		}
		try {
			double[] newMandelGraphArea = { Double.parseDouble(fields.get("mx")),
					Double.parseDouble(fields.get("my")), Double.parseDouble(fields.get("mw")) };
			double[] newJuliaGraphArea = { Double.parseDouble(fields.get("jx")),
					Double.parseDouble(fields.get("jy")), Double.parseDouble(fields.get("jw")) };
			double[] newJuliaParam = { Double.parseDouble(fields.get("ja")),
					Double.parseDouble(fields.get("jb")) };
			int newMandelContrast = Integer.parseInt(fields.get("mc"));
			int newJuliaContrast = Integer.parseInt(fields.get("jc"));
			mandelContrast = newMandelContrast;
			juliaContrast = newJuliaContrast;
			mandelGraphArea = newMandelGraphArea;
			juliaGraphArea = newJuliaGraphArea;
			juliaParam = newJuliaParam;
		} catch (NumberFormatException | NullPointerException e) {
			// keep the default view
		}
	}

	public MandelbrotJuliaLocation(URL stemURL, double[] mandelGraphArea, double[] juliaGraphArea,
			double[] juliaParam, int mandelContrast, int juliaContrast) {
		this.stemURL = stemURL;
		this.mandelGraphArea = mandelGraphArea;
		this.juliaGraphArea = juliaGraphArea;
		this.juliaParam = juliaParam;
		this.mandelContrast = mandelContrast;
		this.juliaContrast = juliaContrast;
	}

	public URL getStemURL() {
		return stemURL;
	}

	public double[] getMandelGraphArea() {
		return mandelGraphArea;
	}

	public double[] getJuliaGraphArea() {
		return juliaGraphArea;
	}

	public double[] getJuliaParam() {
		return juliaParam;
	}

	public int getMandelContrast() {
		return mandelContrast;
	}

	public int getJuliaContrast() {
		return juliaContrast;
	}

	/**
	 * Doubles are written in full, so the link reopens exactly this view. An area not set yet
	 * (while loading) is left out.
	 */
	public String toURL() {
		return String.format("%s?%s&%s&ja=%s&jb=%s&mc=%d&jc=%d", stemURL,
				graphAreaQuery("m", mandelGraphArea), graphAreaQuery("j", juliaGraphArea),
				juliaParam[0], juliaParam[1], mandelContrast, juliaContrast);
	}

	private static String graphAreaQuery(String prefix, double[] graphArea) {
		if (graphArea == null)
			return "";
		return String.format("%sx=%s&%sy=%s&%sw=%s", prefix, graphArea[0], prefix, graphArea[1],
				prefix, graphArea[2]);
	}
}
