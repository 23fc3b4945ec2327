import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** This class holds the overall viewer panel, which can include a viewer,
 * controls, a progress bar, and a diagnostic popup
 *  
 */

public class ViewEngineFullGUI extends JPanel
{

	// Constants
	private final static int mProgressBarMinimumSize = 180;
	private final static float mZoomSpeed = 25.0f;
	private final static int mMinorSpacerWidth = 5;
	private final static int mMajorSpacerWidth = 20;
	private static int mButtonHeight = 0;

	// Member variables
	private ViewEngineCanvas mCanvas = null;
	private Panel mHostPanel = null;
	private JPanel mMainPanel = null;
	private DiagnosticResults mDiagnosticResults = null;
	private JPanel mSceneControls;
	private JPanel mAppletControls;
	private MouseListener mListener;
	private ImageButton mHomeButton;
	private ImageHoldButton mZoomInButton;
	private ImageHoldButton mZoomOutButton;
	private ImageButton mDiagnosisButton;
	private ImageToggleButton mFullScreenButton;
	private ImageLabel mFileLabel;
	private ImageCanvas mSpacer;
	private JProgressBar mProgressBar;
	private volatile boolean mLoading = false;

	// Popup panel
	Popup mPopup = null;
	boolean mPopupVisible = false;

	/**
	 * public constructor
	 * 
	 * @param canvas
	 *            viewer canvas
	 * @param hostPanel
	 *            panel hosting the viewer and the popup
	 */
	public ViewEngineFullGUI(ViewEngineCanvas canvas, Panel hostPanel)
	{
		super();
		// This runs before Layout, so mProgressBar is still null here and no bar is shown. The
		// queued loop then depends on mLoading already being set.
		SetCanvas(canvas);

		mHostPanel = hostPanel;

		// Listeners
		mListener = new GUIButtonHandler(this);

		// Create popup panel
		mPopup = new Popup(mHostPanel);

		// Check diagnostic messages
		mDiagnosticResults = new DiagnosticResults();

		// Print warnings
		Vector<DiagnosticResults.StatusLog> diagWarn = mDiagnosticResults.GetWarnings();
		for (int i = 0; i < diagWarn.size(); i++)
		{
			// The warnings are only printed to standard output.
			DiagnosticResults.StatusLog warn = diagWarn.get(i);
			System.out.println("Warning: " + warn.GetTitle() + ": "
					+ warn.GetMessage());
		}

		Layout();
	}

	/**
	 * Currently releases nothing
	 */
	public void Cleanup()
	{
	}

	public void Layout()
	{
		String imagePath = "/Resources/Java/";

		setLayout(new BorderLayout(0, 0));

		// Create major containers
		mMainPanel = new JPanel(new BorderLayout(0, 0));
		mSceneControls = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

		// add top and bottom spacer;
		ImageCanvas topSpacer = new ImageCanvas(imagePath + "spacer.png");
		// Top and bottom spacers are 2 pixels tall, framing the control row.
		topSpacer.setPreferredSize(topSpacer.getWidth(), 2);
		mMainPanel.add(topSpacer, BorderLayout.NORTH);
		ImageCanvas bottomSpacer = new ImageCanvas(imagePath + "spacer.png");
		bottomSpacer.setPreferredSize(bottomSpacer.getWidth(), 2);
		mMainPanel.add(bottomSpacer, BorderLayout.SOUTH);

		// Create buttons
		mHomeButton = new ImageButton(imagePath + "home.png");
		mZoomInButton = new ImageHoldButton(imagePath + "zoomIn.png");
		mZoomOutButton = new ImageHoldButton(imagePath + "zoomOut.png");
		mDiagnosisButton = new ImageToggleButton(imagePath + "diagnosis.png");
		mFullScreenButton = new ImageToggleButton(imagePath + "fullscreen.png");

		// Set button resources
		mHomeButton.SetSelectedImage(imagePath + "home_selected.png");
		mHomeButton.SetRolloverImage(imagePath + "home_rollover.png");
		mHomeButton.SetDisabledImage(imagePath + "home_disabled.png");
		mSceneControls.add(mHomeButton);

		// Hack: get height from home button so the spacers change with it
		mButtonHeight = new ImageCanvas(imagePath + "home.png").getPreferredSize().height;

		// spacer
		ImageCanvas firstSpacer = new ImageCanvas(imagePath + "spacer.png");
		firstSpacer.setPreferredSize(mMajorSpacerWidth, mButtonHeight);
		mSceneControls.add(firstSpacer);

		mZoomInButton.SetRolloverImage(imagePath + "zoomIn_rollover.png");
		mZoomInButton.SetSelectedImage(imagePath + "zoomIn_selected.png");
		mZoomInButton.SetDisabledImage(imagePath + "zoomIn_disabled.png");
		mSceneControls.add(mZoomInButton);

		// spacer
		ImageCanvas secondSpacer = new ImageCanvas(imagePath + "spacer.png");
		secondSpacer.setPreferredSize(mMinorSpacerWidth, mButtonHeight);
		mSceneControls.add(secondSpacer);

		mZoomOutButton.SetRolloverImage(imagePath + "zoomOut_rollover.png");
		mZoomOutButton.SetSelectedImage(imagePath + "zoomOut_selected.png");
		mZoomOutButton.SetDisabledImage(imagePath + "zoomOut_disabled.png");
		mSceneControls.add(mZoomOutButton);

		// spacer
		ImageCanvas thirdSpacer = new ImageCanvas(imagePath + "spacer.png");
		thirdSpacer.setPreferredSize(mMajorSpacerWidth, mButtonHeight);
		mSceneControls.add(thirdSpacer);

		mDiagnosisButton
				.SetRolloverImage(imagePath + "diagnosis_rollover.png");
		mDiagnosisButton.SetSelectedImage(imagePath + "diagnosis_selected.png");
		mDiagnosisButton.SetDisabledImage(imagePath + "diagnosis_disabled.png");
		mDiagnosisButton.SetAlertImage(imagePath + "diagnosis_alert.png");
		mSceneControls.add(mDiagnosisButton);
		// Set alert state if diagnosis results on
		if (mDiagnosticResults != null
				&& (mDiagnosticResults.GetSummary()).GetSeverity() != DiagnosticResults.Severity.ZERO)
		{
			mDiagnosisButton.SetAlert(true);
		}

		// Register mouse listeners
		mHomeButton.addMouseListener(mListener);
		mZoomInButton.addMouseListener(mListener);
		mZoomOutButton.addMouseListener(mListener);
		mDiagnosisButton.addMouseListener(mListener);
		mFullScreenButton.addMouseListener(mListener);

		// Create Progress Bar
		mProgressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		mSpacer = new ImageCanvas(imagePath + "spacer.png");

		// The centre spacer fills the space between the controls at WEST and, while loading, the
		// progress bar at EAST.
		mMainPanel.add(mSpacer, BorderLayout.CENTER);
		mMainPanel.add(mSceneControls, BorderLayout.WEST);
		add(mMainPanel, BorderLayout.SOUTH);
		validate();
		paintAll(getGraphics());
	}

	/**
	 * Refreshes the popup after a resize by toggling it off and on again
	 */
	public void resize()
	{
		if (mPopupVisible)
		{
			// Hiding and then reshowing re-adds the popup so it is laid out against the new size.
			TogglePopup();
			TogglePopup();
		}
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// SetEnabledComponents only touches direct children. The buttons sit inside
		// mSceneControls, two levels below this panel, so that panel is handled separately.
		SetEnabledComponents(enabled, this);
		SetEnabledComponents(enabled, mSceneControls);

		validate();
		paintAll(getGraphics());
	}

	/**
	 * Enables or disables the direct children of a container
	 */
	private void SetEnabledComponents(boolean enabled, Container set)
	{
		if (set != null)
		{
			Component[] list = set.getComponents();
			for (int i = 0; i < list.length; i++)
			{
				list[i].setEnabled(enabled);
			}
		}
	}

	/**
	 * Shows the progress bar
	 */
	private void ShowProgressBar(String text)
	{
		mProgressBar.setString(text);
		mProgressBar.setStringPainted(true);
		ShowProgressBar();
	}

	private void ShowProgressBar()
	{
		if (!IsLoading())
		{
			mLoading = true;

			// Change spacer size, add progressbar
			Dimension barSize = new Dimension(mMainPanel.getSize().width
					- mSceneControls.getSize().width - mMajorSpacerWidth,
					mButtonHeight);
			mProgressBar.setPreferredSize(barSize);
			// The centre spacer shrinks to the major spacer width so the bar can sit at EAST.
			mSpacer.setPreferredSize(new Dimension(mMajorSpacerWidth,
					mButtonHeight));
			mMainPanel.add(mProgressBar, BorderLayout.EAST);
			validate();
			mMainPanel.paintImmediately(mMainPanel.getBounds());
		}
	}

	/**
	 * hides the progress bar
	 */
	private void HideProgressBar()
	{
		mLoading = false;

		// Change spacer size, remove progressbar
		mProgressBar.setString("Loaded");
		mMainPanel.remove(mProgressBar);
		// The centre spacer gets back the full remaining width. For example, 800 - 300 = 500.
		mSpacer.setPreferredSize(new Dimension(mMainPanel.getSize().width
				- mSceneControls.getSize().width, mButtonHeight));
		validate();
		mMainPanel.paintImmediately(mMainPanel.getBounds());
	}

	/**
	 * Checks state of loading
	 * 
	 * @return true if currently loading
	 */
	public boolean IsLoading()
	{
		return mLoading;
	}

	/**
	 * Sets the viewer canvas and monitors its environment load progress
	 */
	public synchronized void SetCanvas(ViewEngineCanvas canvas)
	{
		mCanvas = canvas;

		// Only monitor if not null
		if (mCanvas != null)
		{
			if (mProgressBar != null)
			{
				ShowProgressBar("Loading File...");
			}

			final Runnable monitor = new Runnable()
			{
				public void run()
				{
					setEnabled(false);
					boolean done = false;
					double current = 0.0;
					double previous = 0.0;
					// This loop only runs while mLoading is set, which ShowProgressBar sets and
					// StopMonitoringLoading clears. It polls every 10 ms on its own thread, and
					// paintImmediately makes each update visible during the loop.
					while (!done && mLoading)
					{
						if (!done)
						{
							current = mCanvas.GetEnvironmentLoadProgress();
						}
						// A drop in reported progress is taken as the end of the load, and the bar
						// is forced to 100.
						if (mCanvas.EnvironmentLoadIsFinished()
								|| (previous > current))
						{
							done = true;
							current = 100;
						}
						else
						{
							previous = current;
						}
						// The bar only moves forward, so a smaller reading never pulls it back.
						if ((int) current > mProgressBar.getValue())
						{
							mProgressBar.setValue((int) current);
							mProgressBar.paintImmediately(mProgressBar
									.getBounds());
							mMainPanel.paintImmediately(mMainPanel.getBounds());
						}
						try
						{
							// An interruption is logged and polling continues. It does not end the
							// loop.
							Thread.sleep(10);
						}
						catch (InterruptedException e)
						{
							System.out.println("Interrupted Exception: " + e);
						}
					}
					if (mProgressBar != null)
					{
						HideProgressBar();
						// Reset to 0 so the next load can advance again, since the bar only
						// accepts higher values.
						mProgressBar.setValue(0);
					}
					mCanvas.ResetProgress();
					setEnabled(true);
				}
			};
			// Queued on the event thread, but the polling runs on a thread of its own so that
			// the event dispatch thread stays free during the load.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					new Thread(monitor).start();
				}
			});
		}
	}

	/**
	 * Stops monitoring the load progress
	 */
	public synchronized void StopMonitoringLoading()
	{
		mLoading = false;
	}

	/**
	 * Monitors progress bar for load time
	 */
	public synchronized void MonitorLoading()
	{
		// If not already loading and there is a canvas to ask, monitor progress
		if (!IsLoading() && mCanvas != null)
		{
			ShowProgressBar("Loading File...");

			// Monitor progress in a separate thread
			if (mCanvas != null)
			{
				// This runs on its own thread, like the polling in SetCanvas. The IsLoading
				// check above means a second call during a load starts nothing.
				Thread thread = new Thread()
				{
					public void run()
					{
						setEnabled(false);
						boolean envDone = false;
						boolean modDone = false;
						double envCurrent = 0.0;
						double modCurrent = 0.0;
						double envPrevious = 0.0;
						double modPrevious = 0.0;
						// Each source latches done once finished or once its progress drops. After
						// that its value stays at 100 until both are done.
						while ((!modDone || !envDone) && mLoading)
						{
							if (!modDone)
							{
								modCurrent = mCanvas.GetModelLoadProgress();
							}
							if (!envDone)
							{
								envCurrent = mCanvas
										.GetEnvironmentLoadProgress();
							}
							if ((mCanvas.ModelLoadIsFinished()
									|| (modPrevious > modCurrent)) && !modDone)
							{
								System.out.println("Model load finished");
								modDone = true;
								modCurrent = 100;
							}
							else
							{
								modPrevious = modCurrent;
							}
							if ((mCanvas.EnvironmentLoadIsFinished()
									|| (envPrevious > envCurrent)) && !envDone)
							{
								System.out.println("Environment load finished");
								envDone = true;
								envCurrent = 100;
							}
							else
							{
								envPrevious = envCurrent;
							}
							// This averages both loads. For example, a finished model (100) and an
							// environment at 40 show 70.
							double current = (modCurrent + envCurrent) / 2;
							if ((int) current > mProgressBar.getValue())
							{
								mProgressBar.setValue((int) current);
								mProgressBar.paintImmediately(mProgressBar
										.getBounds());
								mMainPanel.paintImmediately(mMainPanel
										.getBounds());
							}
							try
							{
								Thread.sleep(10);
							}
							catch (InterruptedException e)
							{
								System.out.println("Interrupted Exception: "
										+ e);
							}
						}
						HideProgressBar();
						mProgressBar.setValue(0);
						mCanvas.ResetProgress();
						setEnabled(true);
					}
				};
				thread.start();
			}
		}
	}

	/**
	 * Title text for file
	 */
	public void SetTitle(String title)
	{
		if (mFileLabel != null)
		{
			mFileLabel.SetText(title);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mFileLabel.paintImmediately(mProgressBar.getBounds());
				}
			});
		}
	}

	/**
	 * Title text alignment for file
	 */
	public void SetTitleAlignment(ImageLabel.Alignment alignment)
	{
		if (mFileLabel != null)
		{
			mFileLabel.SetAlignment(alignment);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mFileLabel.paintImmediately(mProgressBar.getBounds());
				}
			});
		}
	}

	/**
	 * Zooms in and out based on parameters
	 */
	private void Zoom(float zoomVelocity)
	{
		mCanvas.Zoom(zoomVelocity);
	}

	/**
	 * Resets view
	 */
	private void ResetView()
	{
		mCanvas.ResetView();
	}

	/**
	 * Toggle popup panel from diagnosis button press
	 */
	public void TogglePopup()
	{

		// Set popup
		DiagnosticResults.StatusLog logData = mDiagnosticResults.GetSummary();
		// A ZERO severity shows the version as the header. Any other severity shows its title, and
		// the version is appended to the body. With no canvas, the popup text is left as it was.
		if (logData.GetSeverity() == DiagnosticResults.Severity.ZERO && mCanvas != null)
		{
			mPopup.SetHeaderText("Studio Viewer Version "
					+ mCanvas.GetVersion());
			mPopup.SetBodyText(logData.GetMessage());
		}
		else if (mCanvas != null)
		{
			mPopup.SetHeaderText(logData.GetTitle());
			mPopup.SetBodyText(logData.GetMessage() + "\n"
					+ "Studio Viewer Version " + mCanvas.GetVersion());
		}

		// Toggle popup bar
		if (mHostPanel.getLayout() instanceof ComponentOverlayLayout)
		{
			if (!mPopupVisible)
			{
				mPopupVisible = true;
				mPopup.RespectImageWidths(false);
				mHostPanel.add(mPopup);
				mHostPanel.validate();
			}
			else
			{
				mPopupVisible = false;
				mHostPanel.remove(mPopup);
				mCanvas.repaint();
			}
		}
		else
		{
			if (!mPopupVisible)
			{
				mPopupVisible = true;
				mPopup.RespectImageWidths(false);
				add(mPopup, BorderLayout.NORTH);
				validate();
				mHostPanel.validate();
			}
			else
			{
				mPopupVisible = false;
				mPopup.RespectImageWidths(true);
				remove(mPopup);
				validate();
				mHostPanel.validate();
			}
			mCanvas.Resize(mCanvas.getWidth(), mCanvas.getHeight());
			mCanvas.Resize(mCanvas.getWidth(), mCanvas.getHeight());
			mHostPanel.validate();
			mHostPanel.paintAll(mHostPanel.getGraphics());
		}
	}

	/**
	 * Mouse listener for events coming from the gui buttons
	 */
	private class GUIButtonHandler extends MouseAdapter
	{
		private ViewEngineFullGUI mParent;
		private Timer mTimer;
		private float mZoomVelocity;
		private boolean mFullScreenOn = false;

		public GUIButtonHandler(ViewEngineFullGUI parent)
		{
			mParent = parent;
		}

		public void mousePressed(MouseEvent e)
		{
			if (mCanvas == null)
			{
				return;
			}
			DispatchEvent(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			if (mCanvas == null)
			{
				return;
			}
			DispatchEvent(e);
		}

		public void mouseClicked(MouseEvent e)
		{
			if (mCanvas == null)
			{
				return;
			}
			DispatchEvent(e);
		}

		private void DispatchEvent(MouseEvent e)
		{
			// This is an exact comparison, so only a plain left-button event is handled. A shift-
			// or ctrl-click has extra bits and is ignored.
			if (e.getModifiers() == InputEvent.BUTTON1_MASK)
			{
				Object source = e.getSource();
				if (source == mHomeButton)
				{
					HomeButtonHandler(e);
				}
				else if (source == mZoomInButton)
				{
					ZoomButtonHandler(e, mZoomSpeed);
				}
				else if (source == mZoomOutButton)
				{
					ZoomButtonHandler(e, -mZoomSpeed);
				}
				else if (source == mDiagnosisButton)
				{
					DiagnosisButtonHandler(e);
				}
				else if (source == mFullScreenButton)
				{
					FullScreenButtonHandler(e);
				}
			}
		}

		private void HomeButtonHandler(MouseEvent e)
		{
			// Pressed, released and clicked are all dispatched here, but the view resets only on
			// click.
			if (e.getID() == MouseEvent.MOUSE_CLICKED)
			{
				mParent.mCanvas.ResetView();
			}
		}

		private void FullScreenButtonHandler(MouseEvent e)
		{
		}

		private void DiagnosisButtonHandler(MouseEvent e)
		{
			// Acts only on click, so one press-and-release toggles the popup once.
			if (e.getID() == MouseEvent.MOUSE_CLICKED)
			{
				if (mDiagnosisButton.isEnabled())
				{
					TogglePopup();
				}
			}
		}

		private void ZoomButtonHandler(MouseEvent e, float zoomVelocity)
		{
			// This is stored on every event. The hold listener reads the field each time it fires,
			// so it uses the last value set: +25 for zoom in, -25 for zoom out.
			mZoomVelocity = zoomVelocity;
			// Press starts the button's repeating action and release stops it, so zoom continues
			// while the button is held.
			if (e.getID() == MouseEvent.MOUSE_PRESSED)
			{
				// Zoom button pressed
				if (e.getSource() instanceof ImageHoldButton)
				{
					ImageHoldButton button = (ImageHoldButton) e.getSource();
					button.Start(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							mParent.mCanvas.Zoom(mZoomVelocity);
						}
					});
				}
			}
			else if (e.getID() == MouseEvent.MOUSE_RELEASED)
			{
				// Zoom button released
				if (e.getSource() instanceof ImageHoldButton)
				{
					ImageHoldButton button = (ImageHoldButton) e.getSource();
					button.Stop();
				}
			}
		}
	}
}
