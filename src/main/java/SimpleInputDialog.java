/*
 * Modal prompt that asks for one line of text. getInput clears the shared result, and the
 * constructor shows the dialog, which blocks until OK, Cancel or the window close button hides it.
 * OK stores the field's text; Cancel and closing leave null, which getInput returns after
 * disposing the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class SimpleInputDialog extends Dialog implements ActionListener {
	private Button mOk;
	private Button mCancel;
	private TextField mTextInput;
	/**
	 * Static, so it is shared by every dialog and holds the result of the most recent one.
	 */
	private static String mText;
	
	public SimpleInputDialog(Frame parent, String title, String message, String initialText) {
		super(parent, title, true);
		setLayout(new BorderLayout());
		
		mOk = new Button("Ok");
		mCancel = new Button("Cancel");
		
		Panel buttons = new Panel();
		buttons.add(mOk);
		buttons.add(mCancel);
		
		mTextInput = new TextField(initialText, 55);
		
		Panel texts = new Panel();
		
		texts.add(new Label(message));
		texts.add(mTextInput);
		
		add(texts, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		
		mOk.addActionListener(this);
		mCancel.addActionListener(this);
		// Allow closing
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
		setLocationRelativeTo(null);
		// pack below resizes to the preferred size, and the fixed location replaces the centring
		// above.
		setSize(300,70);
		setLocation(100, 200);
		pack();
		// Because the dialog is modal, this call blocks until the dialog is hidden, so the
		// constructor returns only after input ends.
		setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == mOk) {
			mText = mTextInput.getText();
		} else {
			// Cancel gives the same null result as closing the window.
			mText = null;
		}
		setVisible(false);
	}
	
	public static String getInput (Frame frame, String title, String message, String initialText) {
		mText = null;
		SimpleInputDialog d = new SimpleInputDialog(frame, title, message, initialText);
		/* The modal dialog blocks in its constructor until it is hidden */
		d.dispose();
		return mText;
	}
}
