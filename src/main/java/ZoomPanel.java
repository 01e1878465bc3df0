import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

class ZoomPanel extends JPanel {
    private final static int movePixels = 60;  // amount to drag image when move buttons clicked

    private MandelbrotJuliaCanvas mjCanvas;
    private FooterPanel footerPanel;

    private JButton buttonHome = new JButton(
        UIManager.getIcon("FileChooser.homeFolderIcon"));

    private BasicArrowButton buttonUp = new BasicArrowButton(BasicArrowButton.NORTH);
    private BasicArrowButton buttonDown = new BasicArrowButton(BasicArrowButton.SOUTH);
    private BasicArrowButton buttonLeft = new BasicArrowButton(BasicArrowButton.WEST);
    private BasicArrowButton buttonRight = new BasicArrowButton(BasicArrowButton.EAST);

    private JLabel labelZoom = new JLabel("Zoom", JLabel.CENTER);
    /**
     * The zoom range is 1 to 300, starting at 1.
     */
    private JSlider sliderZoom = new JSlider(JSlider.HORIZONTAL, 1, MandelbrotJuliaCanvas.ZOOM_SLIDER_SCALING, 1);

    public ZoomPanel() {

        // put a border around the panel:
        this.setBorder(BorderFactory.createLineBorder(Color.black));

        // set tooltips:
        buttonHome.setPreferredSize(new Dimension(18, 18));
        buttonHome.setToolTipText("Restore default view");
        buttonUp.setToolTipText("Move up");
        buttonDown.setToolTipText("Move down");
        buttonLeft.setToolTipText("Move left");
        buttonRight.setToolTipText("Move right");
        sliderZoom.setToolTipText("Zoom");

        // change all of the cursors to HAND_CURSOR:
        Cursor cursor = new Cursor(Cursor.HAND_CURSOR);
        buttonHome.setCursor(cursor);
        buttonUp.setCursor(cursor);
        buttonDown.setCursor(cursor);
        buttonLeft.setCursor(cursor);
        buttonRight.setCursor(cursor);

        // first panel will contain the four arrows (up, down, left, right), and
        // the 'home' button in a 3x3 grid.
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(3,3));
        panel.add(new JLabel("")); // blank labels to fill grid
        panel.add(buttonUp);
        panel.add(new JLabel(""));
        panel.add(buttonLeft);
        panel.add(buttonHome);
        panel.add(buttonRight);
        panel.add(new JLabel(""));
        panel.add(buttonDown);
        panel.add(new JLabel(""));
        this.add(panel);

        // second panel contains the zoom label and slider:
        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.add(labelZoom, BorderLayout.NORTH);
        panel2.add(sliderZoom, BorderLayout.CENTER);
        this.add(panel2);

        // add action listeners: all four arrows (up, down, left, right), and
        // home button, plus the zoom slider:
        buttonHome.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                canvasHome();
            }
        });
        buttonUp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                canvasMove(0, -1);
            }
        });
        buttonDown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                canvasMove(0, 1);
            }
        });
        buttonLeft.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Left passes +1 and Right passes -1, so these buttons drag the image against the
                // named direction. Up and Down pass the y sign unchanged.
                canvasMove(1, 0);
            }
        });
        buttonRight.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                canvasMove(-1, 0);
            }
        });
        // Zoom is applied only while dragging in real-time mode, or only once the drag ends
        // otherwise. In real-time mode a value set without dragging, such as by setZoomSlider, is
        // ignored here.
        sliderZoom.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // sliderZoom initialized before 'footerPanel':
                if (footerPanel == null) return;

                // if in real-time mode, allow the slider to move, which
                // will move the actual image, otherwise update image after
                // slider stops moving...
                if ((footerPanel.inRealTimeMode() &&
                    sliderZoom.getValueIsAdjusting()) ||
                    (!footerPanel.inRealTimeMode() &&
                    !sliderZoom.getValueIsAdjusting())) {
                    setZoomLevel(sliderZoom.getValue());
                }
            }
        });
        sliderZoom.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Rolling the wheel away gives a negative rotation and raises the zoom by 5 per
                // notch, e.g. 100 with rotation -1 becomes 105. JSlider keeps the value within
                // 1..300.
                sliderZoom.setValue(sliderZoom.getValue() -
                    (5 * e.getWheelRotation()));
                // Called directly because in real-time mode the change listener skips non-dragging
                // changes. Outside real-time mode setValue has already applied the zoom once.
                setZoomLevel(sliderZoom.getValue());
            }
        });
    }

    // handle to the drawing canvas (where the Mandelbrot set image is):
    public void setCanvas(MandelbrotJuliaCanvas p) {
        mjCanvas = p;
    }

    // reference to the footer panel (here so we can see if 'RealtimeRefresh'
    // option has been selected or not):
    public void setFooterPanelHandle(FooterPanel f) {
        footerPanel = f;
    }

    // for external calls to change the zoom slider:
    public void setZoomSlider(int n) {
        // prevent zooming by mouse wheel while dragging zoom slider button:
        if (!sliderZoom.getValueIsAdjusting()) {
            sliderZoom.setValue(n);
        }
    }

    private void canvasHome() {
        // setCanvas must be called before any button is used, or mjCanvas is null here.
        mjCanvas.canvasHome();
    }

    private int getZoomLevel() {
        // Returns -1 when no canvas has been set.
        if (mjCanvas == null) return -1;
            else return mjCanvas.getZoomLevel();
    }

    private void setZoomLevel(int n) {
        mjCanvas.setZoomLevel(n);
    }

    private void canvasMove(int dx, int dy) {
        // drag image by dx * movePixels pixels in x, and dy * movePixels pixels in y:
        mjCanvas.dragCanvas(dx * movePixels, dy * movePixels);
    }
}
