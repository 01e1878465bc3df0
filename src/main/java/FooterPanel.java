/*
 * Shows the current link, a string held by setURL and getURL, in a new window opened by the Show
 * link button. The window has a read-only, wrapped text area with a right-click Copy menu that
 * puts the text on the system clipboard. inRealTimeMode always returns true, so canvas code that
 * checks it always takes its real-time branch.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class FooterPanel extends JPanel implements ClipboardOwner {
	
	/**
	 * Starts empty, so the window shows nothing until setURL is called.
	 */
	private String currentURL = "";
	private JButton generateURL = new JButton("Show link");
	
	public FooterPanel() {
		add(generateURL);
		
		generateURL.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayNewURL();
			}
		});
	}
	
	/**
	 * The canvas uses this to choose between aborting or only dequeuing renders, to queue a crude
	 * pass, and to accept wheel and drag input.
	 */
	public boolean inRealTimeMode() {
		return true;
	}
	
	public String getURL() {
		return currentURL;
	}
	
	public void setURL(String newURL) {
		currentURL = newURL;
	}
	

    public void copyURLtoClipboard(String data) {
        StringSelection stringSelection = new StringSelection(data);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Passing this as owner means lostOwnership runs when other content replaces the
        // clipboard.
        clipboard.setContents( stringSelection, this );
    }
	public void lostOwnership( Clipboard aClipboard, Transferable aContents) {
		// do nothing
	}

	/**
	 * Each click builds a separate window, and closing one disposes only that window.
	 */
	public void displayNewURL() {
		
		JFrame urlDisplayFrame = new JFrame("Link");
        urlDisplayFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JLabel labelHelp = new JLabel("Link to current image. (Copy and paste into an email or instant message.)");

        final JTextArea urlTextArea = new JTextArea(5,50);
        final PopupMenu popupMenu = new PopupMenu();
        urlTextArea.setText(getURL());
        urlTextArea.setLineWrap(true);
        urlTextArea.setEditable(false);
        urlTextArea.setBorder(BorderFactory.createLineBorder(Color.black));
        urlTextArea.selectAll();
        urlTextArea.addMouseListener(new MouseAdapter() {
            @Override
			public void mousePressed(MouseEvent e) {
              // The popup trigger is checked on both press and release because platforms differ in
              // which event carries it.
              if (e.isPopupTrigger())
                  popupMenu.show(urlTextArea, e.getX(), e.getY());
            }
            @Override
			public void mouseReleased(MouseEvent e) {
                 if (e.isPopupTrigger())
                     popupMenu.show(urlTextArea, e.getX(), e.getY());
            }
         });

        MenuItem menuItemCopy = new MenuItem("Copy");
        popupMenu.add(menuItemCopy);
        menuItemCopy.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) { 
                // Copies the text captured when the window opened, so later setURL calls do not
                // change it.
                copyURLtoClipboard(urlTextArea.getText());
            }
        });
        
        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(labelHelp, BorderLayout.NORTH);
        contentPane.add(urlTextArea, BorderLayout.CENTER);
        // The AWT popup needs a parent component before show can be called on it.
        contentPane.add(popupMenu);
        urlDisplayFrame.getContentPane().add(contentPane);
        urlDisplayFrame.pack();
        urlDisplayFrame.setLocationRelativeTo(null); // screen centre
        urlDisplayFrame.setVisible(true);
	}
}
