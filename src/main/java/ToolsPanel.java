import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**************************************************************************************************************************************************************
 * This is the components beneath the panels
 *
 */

// Contains the contrast slider and the save icon; visible under the Mandelbrot
// and Julia maps

class ToolsPanel extends JPanel
{
	private MandelbrotJuliaCanvas mjCanvas;
	private FooterPanel footerPanel;
	private JLabel labelContrast = new JLabel("Contrast", JLabel.CENTER);
	/**
	 * The range is 0 to 200 and starts at 0. The raw slider value is passed unchanged to
	 * setScaledIterationCount.
	 */
	private JSlider sliderContrast = new JSlider(JSlider.HORIZONTAL, 0, MandelbrotJuliaCanvas.CONTRAST_SLIDER_SCALING, 0);
	private JButton buttonSave = new JButton(UIManager.getIcon("FileView.floppyDriveIcon"));
	private JFileChooser jFileChooser = new JFileChooser();

	public ToolsPanel()
	{
		setBorder(BorderFactory.createLineBorder(Color.black));
		sliderContrast.setToolTipText("Contrast");
		buttonSave.setPreferredSize(new Dimension(18, 18));
		buttonSave.setToolTipText("Save picture");
		buttonSave.setCursor(new Cursor(Cursor.HAND_CURSOR)); // Finger Cursor
																// for the
																// button

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(labelContrast, "North");
		panel.add(sliderContrast, "Center");
		add(panel);
		add(buttonSave);

		// The scroll wheel moves the slider in the opposite direction of the
		// wheel rotation
		sliderContrast.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				// Changes can fire before setFooterPanelHandle has been called, and those are
				// ignored here.
				if (footerPanel == null)
					return;
				// In real-time mode the count updates only while dragging, and the final release
				// event is skipped. Otherwise it updates only when a drag ends. Calls to setValue
				// report no adjusting, so they trigger an update only outside real-time mode.
				if (footerPanel.inRealTimeMode() && sliderContrast.getValueIsAdjusting() // Update
																							// while
																							// dragging...
						|| !footerPanel.inRealTimeMode() && !sliderContrast.getValueIsAdjusting()) // Or
																										// at
																										// the
																										// end
																										// of
																										// a
																										// drag
					updateIterationBase();
			}
		});
		sliderContrast.addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent mouseEvent)
			{
				// Subtracting the rotation makes rolling the wheel up raise the value. JSlider
				// clamps the result to 0 to 200.
				sliderContrast.setValue(sliderContrast.getValue() - mouseEvent.getWheelRotation());
				updateIterationBase();
			}
		});

		// This handles saving the image
		buttonSave.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveCanvas();
			}
		});
	}

	public void setCanvas(MandelbrotJuliaCanvas mjCanvas)
	{
		this.mjCanvas = mjCanvas;
	}

	public void setFooterPanelHandle(FooterPanel footerPanel)
	{
		this.footerPanel = footerPanel;
	}

	/**
	 * Sets default save file name
	 */
	public void setDefaultFileName(String fileName)
	{
		// The default name already carries .png, so a save that keeps it needs no extension added.
		jFileChooser.setSelectedFile(new File(fileName + ".png"));
	}

	/**
	 * Sets the value of the constrast slider
	 */
	public void setContrastSlider(int value)
	{
		if (sliderContrast.getValue() != value)
			sliderContrast.setValue(value);
	}

	/**
	 * This updates the Iteration base when the slider, or scroll wheel, is moved
	 */
	public void updateIterationBase()
	{
		// The canvas stays null until setCanvas is called.
		if (mjCanvas == null) // If the canvas has not yet been set up
			return;
		mjCanvas.setScaledIterationCount(sliderContrast.getValue());
	}

	/**
	 * This is called when the save button is pushed to save the image to a file
	 */
	private void saveCanvas()
	{
		// Get the file to use from the jFileChooser
		if (jFileChooser.showSaveDialog(ToolsPanel.this) != JFileChooser.APPROVE_OPTION)
			return;

		// Make sure the extension ends with png
		File file;
		// The check is case-sensitive. "a.png" (index 1 = 5 - 4) is kept as is, while "a.PNG" or
		// "a.png.bak" get ".png" appended.
		int index = jFileChooser.getSelectedFile().getName().lastIndexOf(".png");
		if (index != -1 && index == jFileChooser.getSelectedFile().getName().length() - 4)
			file = jFileChooser.getSelectedFile(); // If .png was at the end
		else
			// If .png was not at the end
			file = new File(jFileChooser.getSelectedFile().getPath() + ".png"); // Put
																				// .png
																				// on
																				// the
																				// end

		// If the file exists ask the user if they want to overwrite it
		boolean fileCreated;
		try
		{
			// createNewFile returns false when the file already exists and otherwise creates it
			// empty. fileCreated records which happened, so a cancel later deletes only a file
			// made here.
			fileCreated = file.createNewFile();
			if (!fileCreated) // If creating a new file fails, probably
								// because it already exists
			{
				// Cancelling here leaves the existing file untouched.
				if (JOptionPane.showConfirmDialog(ToolsPanel.this, // THIS
																	// CALL
																	// USES A
																	// 3RD
																	// PARAM
																	// NAMED
																	// "title":
																	String
							.format("Overwrite existing file '%s'?", file),
							"Confirm overwrite file", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
					return;
			}
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(ToolsPanel.this,
					String.format("Could not create file '%s' (%s).", file, e.getMessage()), "Unable to create file",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// If we didn't return, then the file can be written to, but we still
		// have to
		// get the resolution in a following panel in another thread

		// Get image size (which is the size of the canvas by default)
		String canvasSizeString = String.format("Small (%d x %d)", mjCanvas.getSize().width, mjCanvas.getSize().height);
		// The dialog returns null when it is cancelled or closed. The first choice is the canvas's
		// current size.
		String imageSizeString = (String) JOptionPane.showInputDialog(ToolsPanel.this,
				"Choose image size.\nNote that larger sizes take longer to generate.", "Image size",
				JOptionPane.PLAIN_MESSAGE, null, // No custom icon
				new String[] { canvasSizeString, "Medium (1024 x 768)", "Large (1600 x 1200)",
						"Large - Widescreen (1680 x 1050)", "Extra Large (1920 x 1200)",
						"Extra Large - Widescreen (2560 x 1600)" }, canvasSizeString);
		if (imageSizeString == null)
		{
			// Only remove the file if it was created here
			if (fileCreated)
				file.delete();
			return;
		}
		// An unparseable choice falls back to 1024 x 768.
		final int[] imageSizePixels = parseImageSize(imageSizeString);

		// Put up a progress monitor indicating we're generating the file
		final ProgressMonitor progressMonitor = new ProgressMonitor(null, "Generating saved image...",
				"You may continue to use Mandelbrot Maps while the image is being saved.", 0, imageSizePixels[1]);
		// The progress range runs from 0 to the image height. After 10 ms the monitor decides
		// whether to pop up.
		progressMonitor.setMillisToDecideToPopup(10);
		// Now start a thread to let the canvas save the image to our output
		// file
		new Thread()
		{
			@Override
			public void run()
			{
				// The image is generated off the event dispatch thread, so the user can keep using
				// the applet while it saves.
				setPriority(MIN_PRIORITY); // Make lowest priority so it doesn't
											// interfere with the event dispatch
											// thread
				// Run the garbage collector to make sure as much memory is
				// available
				System.gc();
				// The canvas receives the progress monitor and the target size, and is called from
				// this background thread.
				mjCanvas.saveFile(file, progressMonitor, imageSizePixels[0], imageSizePixels[1]);
				// Run the garbage collector to free up the memory we were using
				// to generate the image
				System.gc();
			}
		}.start();
	}

	/**
	 * This parses an image size string and returns the width and height
	 */
	private int[] parseImageSize(String imageSizeString)
	{
		// These values are returned whenever the string does not match "<label> (<width> x
		// <height>)".
		int[] imageSizePixels = { 1024, 768 };
		// Parse the string to see the image size
		// The was selected from the predefined List:
		// Small (<canvasWidth> x <canvasHeight>)
		// Medium (1024 x 768)
		// Large (1600 x 1200)
		// Large - Widescreen (1680 x 1050)
		// Extra Large (1920 x 1200)
		// Extra Large - Widescreen (2560 x 1600)

		// Split this to see if it has parentheses just before the resolution
		String[] sizeStringArray = imageSizeString.split("\\("); // Escaped so
																	// that RegEx
																	// doesn't
																	// treat it
																	// as a
																	// group
		if (sizeStringArray.length != 2) // If the extra parentheses were not
											// found as expected surrounding the
											// resolution
			return imageSizePixels; // Use default
		// For "Medium (1024 x 768)", splitting on "(" gives ["Medium ", "1024 x 768)"]. A label
		// that itself contains "(" fails the length check above.
		String pixelsOnlyString = sizeStringArray[1]; // Grab the resolution
														// only portion
														// following the
														// parentheses

		// Yank off the trailing parentheses
		sizeStringArray = pixelsOnlyString.split("\\)");
		// Splitting "1024 x 768)" on ")" gives ["1024 x 768"] because trailing empty strings are
		// dropped. Any text after the ")" makes the length 2.
		if (sizeStringArray.length != 1) // If there's more stuff after the
											// parentheses; or nothing at all
			return imageSizePixels; // Use default
		String pixelDimensionString = sizeStringArray[0];

		// Now the string should look like <width>" x "<height>
		sizeStringArray = pixelDimensionString.split(" x ");
		if (sizeStringArray.length != 2) // If there's more/less stuff in there
			return imageSizePixels; // Use default

		try
		{
			// If the width parses but the height does not, the parsed width is kept with the
			// default height. For example, "1024 x abc" gives 1024 x 768.
			imageSizePixels[0] = Integer.parseInt(sizeStringArray[0]);
			imageSizePixels[1] = Integer.parseInt(sizeStringArray[1]);
		}
		catch (NumberFormatException e)
		{
		}
		return imageSizePixels;
	}
}
