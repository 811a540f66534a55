/*
 * Shows a running external process's standard output in blue and its error stream in red in a
 * read-only text pane, with Stop and Save Log buttons. Two TextMonitor threads read the streams
 * and append lines under a shared lock. A waiter thread disables Stop, clears the running flag and
 * removes the shutdown hook once the process exits. The shutdown hook, the Stop button and close
 * all call stopSimulation, which halts the monitors and destroys the process; close asks for
 * confirmation first while the process runs.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javafx.stage.FileChooser;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import merlin.Intl;
import merlin.MerlinPrefs;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.FileFilters;

/**
 * Frame for monitoring the progress of an inferno simulation.
 */
public class InfernoProgressFrm extends guiFrame {
	private static final long serialVersionUID = 4289922581861435291L;

	private final JTextPane d_textPane = new JTextPane();
	private final JScrollPane d_textScrollPane = new JScrollPane(d_textPane);
	private final Rectangle d_viewport;
	private final JButton d_stopBtn;
	private final JButton d_saveLogBtn;
	private final Process d_infernoProcess;
	private final TextMonitor d_outMonitor;
	private final TextMonitor d_errMonitor;
	/**
	 * Set true in the constructor and false by the waiter thread after the process exits; close
	 * uses it to decide whether to confirm.
	 */
	private boolean d_isRunning;

	public InfernoProgressFrm(Process infernoProcess) {
		super(Intl.intl("Inferno Simulation"));
		d_textPane.setEditable(false);
		d_textScrollPane.setAutoscrolls(true);
		d_viewport = new Rectangle();
		d_stopBtn = new JButton(Intl.intl("Stop"));
		d_saveLogBtn = new JButton(Intl.intl("Save Log"));

		d_stopBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				stopSimulation();
			}
		});
		d_saveLogBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				saveLog();
			}
		});

		final Container mainPanel = getContentPane();
		mainPanel.setLayout(new GridBagLayout());

		int row = 0;

		GridBagUtil.add(mainPanel, d_textScrollPane, 0, row, 1, 1, 12, 12, 0, 12, 1, 1., 1., 10);

		guiPanel buttonPanel = new guiPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		buttonPanel.add(d_stopBtn);
		buttonPanel.add(d_saveLogBtn);
		GridBagUtil.add(mainPanel, buttonPanel, 0, ++row, 1, 1, 12, 0, 12, 12, 2, 1., 0., 10);

		setSize(400, 350);
		setResizable(true);
		// Shown before the monitors start, so output appears as it arrives.
		setVisible(true);

		// Make sure the TextPane is always scrolled down to the most recent line
		final Document doc = d_textPane.getStyledDocument();
		doc.addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
			}

			public void removeUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				// Moving the caret to the end after each insert keeps the pane scrolled to the
				// newest line.
				d_textPane.setCaretPosition(doc.getLength());
			}
		});

		d_isRunning = true;

		// Clean up inferno if VM exits prematurely
		final Thread destroyer = new Thread() {
			@Override
			public void run() {
				stopSimulation();
			}
		};
		// If the JVM exits while the process is still alive, this hook stops the monitors and
		// destroys it.
		Runtime.getRuntime().addShutdownHook(destroyer);

		// Monitor inferno process threads' output
		d_infernoProcess = infernoProcess;
		// Both monitors lock this object, so reading the document length and inserting happen as
		// one step relative to the other stream; otherwise a line could be inserted at an offset
		// that has gone stale.
		final Object lock = new Object();
		d_outMonitor = new TextMonitor(lock, doc, infernoProcess.getInputStream(), Color.BLUE);
		d_errMonitor = new TextMonitor(lock, doc, infernoProcess.getErrorStream(), Color.RED);
		// Low priority keeps output reading from competing with the user interface.
		d_outMonitor.setPriority(Thread.MIN_PRIORITY);
		d_errMonitor.setPriority(Thread.MIN_PRIORITY);
		d_outMonitor.startMonitoring();
		d_errMonitor.startMonitoring();

		// When the inferno process ends, disable stopping and remove the shutdown hook
		new Thread() {
			@Override
			public void run() {
				try {
					// Blocks until the process ends; on interruption it goes on as though the
					// process had ended.
					d_infernoProcess.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				d_stopBtn.setEnabled(false);
				d_isRunning = false;
				// Once the process has ended, the hook is no longer needed at JVM exit.
				Runtime.getRuntime().removeShutdownHook(destroyer);
			}
		}.start();
	}

	public boolean isRunning() {
		return d_isRunning;
	}

	@Override
	public boolean close() {
		if (isRunning()) {
			final String msg = Intl.intl("Are you sure you want to close and terminate the simulation?");
			final String title = Intl.intl("Simulation in Progress");
			final int options = JOptionPane.OK_CANCEL_OPTION;
			// OK_OPTION and YES_OPTION are both 0, so OK proceeds, while Cancel or dismissing the
			// prompt keeps the frame open.
			if (JOptionPane.showConfirmDialog(this, msg, title, options) != JOptionPane.YES_OPTION)
				return false;
		}
		// Also runs when the process has already ended, before the frame closes.
		stopSimulation();
		return super.close();
	}

	private void stopSimulation() {
		// Only clears the monitors' flags; each monitor checks its flag before reading the next
		// line.
		d_outMonitor.stopMonitoring();
		d_errMonitor.stopMonitoring();
		d_infernoProcess.destroy();
	}

	private void saveLog() {
		final guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
				false, false, true, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_LOG });
		final File f = chooser.showSaveDialog();

		if (f == null)
			return;

		try {
			final PrintWriter writer = new PrintWriter(new FileOutputStream(f));
			// Writes the pane's contents through its editor kit to the chosen file.
			d_textPane.write(writer);
			writer.close();
		} catch (final Exception e) {
			// Any failure while writing is reported in a dialog rather than thrown.
			JOptionPane.showMessageDialog(this, Intl.intl("An error occurred writing the log file."),
					Intl.intl("Error Writing File"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Monitors an input stream, printing all input to the document. */
	private static class TextMonitor extends Thread {
		/**
		 * Appended to each line read, since readLine strips the line terminator.
		 */
		private static final String nl = System.getProperty("line.separator");

		private final Document d_document;
		private final InputStream d_stream;
		private final AttributeSet d_textAttrs;

		/**
		 * Volatile because it is written by the frame's threads and read by this monitor thread.
		 */
		private volatile boolean d_running = true;
		/**
		 * Shared with the other monitor so their inserts do not interleave.
		 */
		private final Object d_lock;

		public TextMonitor(Object lock, Document doc, InputStream stream, Color textColor) {
			super();
			d_lock = lock;
			d_document = doc;
			d_stream = stream;

			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setForeground(attrs, textColor);
			d_textAttrs = attrs;
		}

		/**
		 * A Thread can be started only once, so this must be called a single time per monitor.
		 */
		public synchronized void startMonitoring() {
			d_running = true;
			start();
		}

		public synchronized void stopMonitoring() {
			d_running = false;
		}

		@Override
		public void run() {
			final BufferedReader read = new BufferedReader(new InputStreamReader(d_stream));
			String line = null;
			try {
				// Stops when the flag is cleared or the stream reaches end of input.
				while (d_running && (line = read.readLine()) != null) {
					println(line);
					// Gives the other monitor a turn between lines.
					Thread.yield(); // Allow other threads a chance to monitor
				}
				read.close();
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				// Cleared on every exit path, including an IOException.
				d_running = false;
			}
		}

		private void println(String text) {
			synchronized (d_lock) {
				try {
					final String textln = text + nl;
					d_document.insertString(d_document.getLength(), textln, d_textAttrs);
				} catch (final BadLocationException e) {
					// Inserting at the current length is expected never to fail, so this only
					// asserts.
					assert (false);
				}
			}
		}
	}

}
