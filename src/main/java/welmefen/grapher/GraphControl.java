/*
 * Embeds a graphing canvas in an applet and drives it through string-valued setters, taking
 * settings from applet parameters in init and from the text fields of a separate control window.
 * init applies the parameters, loads up to ten MathML equations and then builds the UI. refresh
 * copies the field text into the canvas and repaints, and updateFields copies canvas values back
 * into the fields; both do so only while showcontrols is true. Nearly every public method first
 * clears errorMsg and records failures through handleError instead of throwing, so callers read
 * getError afterwards. setMathMLJ is the exception: it also rethrows.
 */
package welmefen.grapher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import welmefen.app.Equation;
import welmefen.app.Handler;
import welmefen.constants.ColorDictionary;
import welmefen.eval.Evaluator;
import welmefen.resources.Messages;
import welmefen.util.EquationUtilities;
import welmefen.util.VersionInfo;

/**
 * <p>Description:  Control for grapher</p>
 */
public class GraphControl extends JApplet {
	private static final long serialVersionUID = 1L;

	// Text field width
	private static final int TFWIDTH = 4;

	// Strings for showing/hiding
	private static final String SHOW = Messages.getString("Show controls");
	/**
	 * HIDE labels the toggle button while the control window is visible, and SHOW labels it while
	 * the window is hidden.
	 */
	private static final String HIDE = Messages.getString("Hide controls");

	/**
	 * Canvas
	 */
	GrapherCanvas grapherCanvas;

	/**
	 * Top level frame
	 */
	JFrame controlsF = new JFrame();

	/**
	 * Main panel
	 */
	JPanel controlsP = new JPanel();

	/**
	 * Layout of the main panel
	 */
	GridLayout gridLayout1 = new GridLayout(11, 4);

	/**
	 * For control headings
	 */
	JLabel plotL = new JLabel();

	/**
	 * Range fields
	 */
	JTextField nptsTF = new JTextField();
	/**
	 * Text for these range fields is passed to the canvas setters by refresh; a field's text is
	 * selected when its value is rejected.
	 */
	JTextField xminTF = new JTextField();
	JTextField xmaxTF = new JTextField();
	JTextField yminTF = new JTextField();
	JTextField ymaxTF = new JTextField();

	/**
	 * For control headings
	 */
	JLabel axesL = new JLabel();

	/**
	 * Axes fields
	 */
	JTextField axescolorTF = new JTextField();
	/**
	 * The x- and y-coordinate fields feed setXAxis and setYAxis, and the inset field feeds
	 * setInset.
	 */
	JTextField xaxisTF = new JTextField();
	JTextField yaxisTF = new JTextField();
	JTextField insetsTF = new JTextField();

	/**
	 * For control headings
	 */
	JLabel boxL = new JLabel();

	/**
	 * Other fields
	 */
	JTextField nxticsTF = new JTextField();
	/**
	 * bordercolorTF feeds the canvas's own background via setBorderColor, while backgroundcolorTF
	 * feeds the plot-area background.
	 */
	JTextField nyticsTF = new JTextField();
	JTextField labelcolorTF = new JTextField();
	JTextField bordercolorTF = new JTextField();
	JTextField backgroundcolorTF = new JTextField();

	// Buttons
	JPanel updateBsP = new JPanel();
	/**
	 * updateBsP holds the two update button panels and sits in the south of the control window;
	 * showControlsBP sits below the canvas in the applet.
	 */
	JPanel updateGraphBP = new JPanel();
	JPanel updateFieldsBP = new JPanel();
	JButton updateGraphB = new JButton();
	JButton updateFieldsB = new JButton();
	JPanel showControlsBP = new JPanel();
	JButton showControlsB = new JButton();

	/**
	 * When true, handleError also prints each recorded message to standard output; init resets it
	 * to false.
	 */
	boolean printErrors;
	/**
	 * Set only by showControls; it gates refresh, updateFields and the selecting of rejected field
	 * text.
	 */
	boolean showcontrols;

	/**
	 * Holds the message from the most recent call; most getters and setters reset it to the empty
	 * string on entry, so it describes only that call.
	 */
	private String errorMsg;

	/**
	 * Handed to each Evaluator built in setMathMLJ.
	 */
	private Handler handler;

	/**
	 * Constructor
	 *
	 */
	public GraphControl() {
		// The canvas exists from construction, so the setters called in init can work on it before
		// initUI builds any Swing layout.
		grapherCanvas = new GrapherCanvas();
		handler = new Handler();
		handler.setParameters(this);
	}

	/**
	 * Initializes the applet
	 */
	public void init() {
		// When the evaluation flag is set and the code base is neither a local file nor a
		// localhost address, a dialog is shown and init returns before any parameter is applied or
		// any UI is built.
		if (VersionInfo.getEvaluationFlag()) {
			if (getCodeBase() != null &&
					getCodeBase().toString() != null &&
					!getCodeBase().toString().startsWith("file") &&
					!getCodeBase().toString().startsWith("http://localhost")) {
				String message = Messages.getString("This evaluation version of the browser controls can only be run locally. The control will not work.");
				JOptionPane.showMessageDialog(this, message, Messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
				stop();
				return;
			}
		}
		// Runs only when the code-base check passes or is skipped.
		VersionInfo.setWebEQVersionInfo(0);

		// Starting with printErrors false keeps parameter failures during init silent; they are
		// stored in errorMsg only.
		errorMsg = "";
		printErrors = false;

		// A missing parameter arrives as null; the y-range and axis setters turn null into "auto",
		// while the others pass it straight to the canvas.
		setXMin(getParameter("xmin"));
		setXMax(getParameter("xmax"));
		setNPts(getParameter("npts"));
		setXAxis(getParameter("xaxis"));
		setYAxis(getParameter("yaxis"));
		setNXTics(getParameter("nxtics"));
		setNYTics(getParameter("nytics"));
		setAxesColor(getParameter("axescolor"));
		setLabelColor(getParameter("labelcolor"));
		setGraphBackground(getParameter("graphbackground"));
		setBorderColor(getParameter("bordercolor"));
		setInset(getParameter("inset"));
		// showControls runs before the equations load, so with "all" the fields already hold the
		// canvas values when setMathMLJ triggers refresh.
		showControls(getParameter("showcontrols"));
		// Equation parameters are read for indexes 0 to 9 only; each index is independent, so
		// "eq3" may be present when "eq0" is not.
		for (int i = 0; i < 10; i++) {
			String eq = getParameter("eq" + i);
			// The colour is applied after the equation is set, so it overrides the colour carried
			// over from any earlier object at that index.
			if (eq != null && !eq.equals("")) {
				setMathML(EquationUtilities.unescapeMathML(eq), i);
				setGraphColor(getParameter("eqcolor" + i), i);
			}
			// Hatching is checked even when no equation exists at that index; the canvas setter
			// decides whether that is valid.
			String angledhatch = getParameter("angledhatch" + i);
			if (angledhatch != null && !angledhatch.equals("")) {
				setAngledHatching(angledhatch, i);
			}
		}
		// ymin and ymax are applied after the equation loop, so they are the last values the
		// canvas receives rather than whatever refresh copied from the fields during setMathMLJ.
		setYMin(getParameter("ymin"));
		setYMax(getParameter("ymax"));

		// A failure while building the UI is printed and swallowed, leaving the applet with
		// whatever was added up to that point.
		try {
			initUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initializes the Swing UI
	 * @throws Exception
	 */
	private void initUI() throws Exception {
		setBackground(Color.white);
		// The grid fills row by row, four cells per row. Each row holds two label/field pairs,
		// blank JPanels stand in as spacers, and each heading takes the first cell of a new row.
		// For example, row one is PLOT, a blank, then the npts label and field.
		controlsP.setLayout(gridLayout1);
		controlsP.setFont(new java.awt.Font("Dialog", Font.PLAIN, 10));

		controlsP.add(plotL);
		controlsP.add(new JPanel());
		controlsP.add(new JLabel(Messages.getString("npts:")));
		controlsP.add(nptsTF);
		controlsP.add(new JLabel(Messages.getString("xmin:")));
		controlsP.add(xminTF);
		controlsP.add(new JLabel(Messages.getString("xmax:")));
		controlsP.add(xmaxTF);
		controlsP.add(new JLabel(Messages.getString("ymin:")));
		controlsP.add(yminTF);
		controlsP.add(new JLabel(Messages.getString("ymax:")));
		controlsP.add(ymaxTF);

		controlsP.add(new JPanel());
		controlsP.add(new JPanel());
		controlsP.add(new JPanel());
		controlsP.add(new JPanel());
		controlsP.add(axesL);
		controlsP.add(new JPanel());
		controlsP.add(new JLabel(Messages.getString("axes color:")));
		controlsP.add(axescolorTF);
		controlsP.add(new JLabel(Messages.getString("x-coord:")));
		controlsP.add(xaxisTF);
		controlsP.add(new JLabel(Messages.getString("y-coord:")));
		controlsP.add(yaxisTF);

		controlsP.add(new JPanel());
		controlsP.add(new JPanel());
		controlsP.add(new JPanel());
		controlsP.add(new JPanel());
		controlsP.add(boxL);
		controlsP.add(new JPanel());
		controlsP.add(new JLabel(Messages.getString("inset:")));
		controlsP.add(insetsTF);
		controlsP.add(new JLabel(Messages.getString("nxtics:")));
		controlsP.add(nxticsTF);

		controlsP.add(new JLabel(Messages.getString("nytics:")));
		controlsP.add(nyticsTF);
		controlsP.add(new JLabel(Messages.getString("labels color:")));
		controlsP.add(labelcolorTF);
		controlsP.add(new JLabel(Messages.getString("border color:")));
		controlsP.add(bordercolorTF);
		controlsP.add(new JLabel(Messages.getString("background:")));
		controlsP.add(backgroundcolorTF);
		// Both buttons are added to the grid here; adding each one to its own panel further down
		// moves it there, since a Swing component has only one parent.
		controlsP.add(updateGraphB);
		controlsP.add(updateFieldsB);

		ymaxTF.setColumns(TFWIDTH);
		xmaxTF.setColumns(TFWIDTH);
		axescolorTF.setColumns(TFWIDTH);
		yaxisTF.setColumns(TFWIDTH);
		insetsTF.setColumns(TFWIDTH);
		nyticsTF.setColumns(TFWIDTH);
		bordercolorTF.setColumns(TFWIDTH);
		xaxisTF.setColumns(TFWIDTH);
		yminTF.setColumns(TFWIDTH);
		xminTF.setColumns(TFWIDTH);
		nxticsTF.setColumns(TFWIDTH);
		labelcolorTF.setColumns(TFWIDTH);
		nptsTF.setColumns(TFWIDTH);
		backgroundcolorTF.setColumns(TFWIDTH);

		plotL.setText(Messages.getString("PLOT"));
		axesL.setText(Messages.getString("AXES"));
		boxL.setText(Messages.getString("BOX"));

			// Make the headers bold
		Font tmpfont = plotL.getFont();
		// Each heading keeps its font family but turns bold and one point larger than its current
		// size.
		plotL.setFont(new Font(tmpfont.getName(), Font.BOLD, tmpfont.getSize() + 1));
		tmpfont = axesL.getFont();
		axesL.setFont(new Font(tmpfont.getName(), Font.BOLD, tmpfont.getSize() + 1));
		tmpfont = boxL.getFont();
		boxL.setFont(new Font(tmpfont.getName(), Font.BOLD, tmpfont.getSize() + 1));

		updateGraphB.setText(Messages.getString("Update Graph"));
		// Clicking pushes every field into the canvas and repaints; values the canvas rejects are
		// recorded and their fields selected.
		updateGraphB.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				refresh();
			}
		});
		updateGraphBP.add(updateGraphB);
		updateFieldsB.setText(Messages.getString("Update Fields"));
		// Clicking discards any unapplied edits in the fields and shows the canvas's current
		// values instead.
		updateFieldsB.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				updateFields();
			}
		});
		updateFieldsBP.add(updateFieldsB);
		updateBsP.add(updateGraphBP);
		updateBsP.add(updateFieldsBP);

		showControlsB.setText(HIDE);
		showControlsB.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// The toggle tests isShowing rather than a stored flag, so it stays correct after
				// the window is closed from its title bar.
				if (!controlsF.isShowing()) {
					showControlsB.setText(HIDE);
					controlsF.setVisible(true);
				} else {
					showControlsB.setText(SHOW);
					controlsF.setVisible(false);
				}
			}
		});
		showControlsBP.add(showControlsB);

		Container contentpane = getContentPane();
		contentpane.setLayout(new BorderLayout());
			// Add the canvas
		contentpane.add(grapherCanvas, "Center");
			// Add the button to show/hide the graph controls
		contentpane.add(showControlsBP, "South");

		controlsF.setTitle(Messages.getString("Controls"));
		controlsF.getContentPane().setLayout(new BorderLayout());
		controlsF.getContentPane().add(controlsP, "Center");
		controlsF.getContentPane().add(updateBsP, "South");
		controlsF.pack();
			// Don't close unless specified to do so
		controlsF.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
			// Make sure the button shows "Show" on close
		controlsF.addWindowListener(new WindowAdapter() {
			// The close box only hides the window (closing is set to do nothing by default), and
			// the button label is switched to SHOW so the next click reopens it.
			public void windowClosing(WindowEvent e) {
				showControlsB.setText(SHOW);
				controlsF.setVisible(false);
			}
		});
		controlsF.setResizable(false);

			// Hide the controls if required
		if (!showcontrols) {
			// With controls off, both the toggle button and the window stay hidden;
			// showControls("all") can reveal them later.
			showControlsBP.setVisible(false);
			controlsF.setVisible(false);
		}

		// Fills the new fields with the canvas values set during init; this does nothing unless
		// showcontrols is true.
		updateFields();
	}

	/**
	 * Get the full MathML representation of the equation
	 * at this index
	 * @param i equation index (starting at 0)
	 * @return <code><math>...</math></code>
	 */
	public Equation getMathMLDocument(int i) {
		// When getEvaluator finds no usable object it returns null and leaves its reason in
		// errorMsg. The resulting NullPointerException is caught here, so a caller sees null and
		// can read getError.
		setError("");
		try {
			return getEvaluator(i).getMathMLDocument();
		}
		catch (NullPointerException npe) {
			return null;
		}
	}

	/**
	 * Sets this equation to this MathML;
	 * replacing any other equation at this index
	 * @param mml full MathML doc
	 * @param neq index (starting at 0)
	 */
	public void setMathML(String mml, int neq) {
		// Failures are swallowed here. setMathMLJ has already recorded a message through
		// handleError before rethrowing, so getError still explains it.
		setError("");
		try {
			setMathMLJ(mml, neq);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns null and records the index and cause if the canvas cannot produce MathML for neq.
	 */
	public String getMathML(int neq) {
		setError("");
		try {
			return grapherCanvas.getMathML(neq);
		} catch (Exception e) {
			handleError(Messages.getString("Error getting MathML {0}: {1}", new String[] {neq + "", e.getMessage()}));
			return null;
		}
	}

	/**
	 * Repaint the graph
	 */
	public void refresh() {
			// Only if UI; otherwise they should already be set
		if (showcontrols) {
			// The fields are sent in a fixed order, so npts and the x range reach the canvas
			// before the y range and axes.
			setNPts(nptsTF.getText());
			setXMin(xminTF.getText());
			setXMax(xmaxTF.getText());
			setYMin(yminTF.getText());
			setYMax(ymaxTF.getText());
			setXAxis(xaxisTF.getText());
			setYAxis(yaxisTF.getText());
			setNXTics(nxticsTF.getText());
			setNYTics(nyticsTF.getText());
			setAxesColor(axescolorTF.getText());
			setLabelColor(labelcolorTF.getText());
			setGraphBackground(backgroundcolorTF.getText());
			setBorderColor(bordercolorTF.getText());
			setInset(insetsTF.getText());
		}

		// The repaint happens whether or not any field was copied, so programmatic setters show
		// their effect once refresh is called.
		grapherCanvas.repaint();
	}

	/**
	 * Update the fields with the current values
	 */
	public void updateFields() {
		if (showcontrols) {
			// x bounds are formatted with makeLabel(..., true) and y bounds with false; tic counts
			// are shown truncated to int.
			nptsTF.setText(grapherCanvas.getNPts() + "");
			xminTF.setText(grapherCanvas.makeLabel(grapherCanvas.getXMin(), true));
			xmaxTF.setText(grapherCanvas.makeLabel(grapherCanvas.getXMax(), true));
			yminTF.setText(grapherCanvas.makeLabel(grapherCanvas.getYMin(),false));
			ymaxTF.setText(grapherCanvas.makeLabel(grapherCanvas.getYMax(), false));
			xaxisTF.setText(grapherCanvas.getAxesIntersectionX());
			yaxisTF.setText(grapherCanvas.getAxesIntersectionY());
			insetsTF.setText(grapherCanvas.getInset() + "");
			axescolorTF.setText(ColorDictionary.getKeyword(
				grapherCanvas.getAxesColor()));
			labelcolorTF.setText(ColorDictionary.getKeyword(
				grapherCanvas.getLabelColor()));
			// The border field reads the canvas's own background, matching setBorderColor, which
			// writes it.
			bordercolorTF.setText(ColorDictionary.getKeyword(grapherCanvas.getBackground()));
			backgroundcolorTF.setText(ColorDictionary.getKeyword(grapherCanvas.getGraphBackground()));
			nxticsTF.setText((int) grapherCanvas.getNXTics() + "");
			nyticsTF.setText((int) grapherCanvas.getNYTics() + "");
		}
	}

	/**
	 * Returns the number of equations in the canvas
	 * @return number of equations
	 */
	public int getNumEquations() {
		setError("");
		// Only the error is reset; the count comes from the canvas unchanged.
		return grapherCanvas.getNumEquations();
	}

	/**
	 * Empty after any successful call that resets the error.
	 */
	public String getError() {
		return errorMsg;
	}

	public void setError(String msg) {
		errorMsg = msg;
	}

	public void setPrintError(boolean doPrint) {
		printErrors = doPrint;
	}

	/**
	 * Set the leftmost value in the X domain
	 * @param xm min x value as a string
	 */
	public void setXMin(String xm) {
		setError("");
		try {
			// The canvas parser is tried first; only if it throws is the text matched against pi
			// and e. For example, "-PI" fails the first attempt and then gives -3.14159.... The
			// reported message comes from the first failure, not the second.
			grapherCanvas.setXMin(xm);
		} catch (Exception e) {
			try {
				grapherCanvas.setXMin(handleMathConstants(xm));
			} catch (Exception ex) {
				handleError(Messages.getString("Error setting XMin:") + e.getMessage());
				if (showcontrols) {
					xminTF.selectAll();
				}
			}
		}
	}

	/**
	 * Returns the leftmost value of the domain
	 * @return xmin
	 */
	public double getXMin() {
		setError("");
		// Returns the canvas value even if the last setXMin was rejected.
		return grapherCanvas.getXMin();
	}

	/**
	 * Set the rightmost value in the X domain
	 * @param xm max x value as a string
	 */
	public void setXMax(String xm) {
		setError("");
		try {
			// Follows the same two-step parse as setXMin: canvas parser first, then the pi/e
			// constants.
			grapherCanvas.setXMax(xm);
		} catch (Exception e) {
			try {
				grapherCanvas.setXMax(handleMathConstants(xm));
			} catch (Exception ex) {
				handleError(Messages.getString("Error setting XMax:") + e.getMessage());
				if (showcontrols) {
					xmaxTF.selectAll();
				}
			}
		}
	}

	/**
	 * Returns the rightmost value of the domain
	 * @return xmax
	 */
	public double getXMax() {
		setError("");
		return grapherCanvas.getXMax();
	}

	/**
	 * Set the lowest value in the Y range -- use "auto" to ignore
	 * @param ym min y value as a string
	 */
	public void setYMin(String ym) {
		setError("");
		if (ym == null) {
			// A missing ymin becomes "auto", which the javadoc describes as the way to ignore this
			// bound.
			ym = "auto";
		}
		try {
			// Canvas parsing is tried first, then the pi/e constants; the rejected text in yminTF
			// is selected only when controls are shown.
			grapherCanvas.setYMin(ym);
		} catch(Exception e) {
			try {
				grapherCanvas.setYMin(handleMathConstants(ym));
			} catch (Exception ex) {
				handleError(Messages.getString("Error setting YMin:") + e.getMessage());
				if (showcontrols) {
					yminTF.selectAll();
				}
			}
		}
	}

	/**
	 * Returns the lowest value of the Y range
	 * @return ymin
	 */
	public double getYMin() {
		setError("");
		return grapherCanvas.getYMin();
	}

	/**
	 * Set the highest value in the Y range -- use "auto" to ignore
	 * @param ym max y value as a string
	 */
	public void setYMax(String ym) {
		setError("");
		if (ym == null) {
			// A null ymax becomes "auto", just as in setYMin.
			ym = "auto";
		}
		try {
			// Same fallback order as setYMin: canvas parser, then named constants.
			grapherCanvas.setYMax(ym);
		} catch (Exception e) {
			try {
				grapherCanvas.setYMax(handleMathConstants(ym));
			} catch (Exception ex) {
				handleError(Messages.getString("Error setting YMax:") + e.getMessage());
				if (showcontrols) {
					ymaxTF.selectAll();
				}
			}
		}
	}

	/**
	 * Returns the highest value of the Y range
	 * @return ymax
	 */
	public double getYMax() {
		setError("");
		return grapherCanvas.getYMax();
	}

	/**
	 * Set the number of points to compute
	 * Modifies the resolution of the plot
	 * @param anpts
	 */
	public void setNPts(String anpts) {
		setError("");
		try {
			// Only a NumberFormatException is caught and recorded; any other exception from the
			// canvas reaches the caller.
			grapherCanvas.setNPts(anpts);
		}
		catch (NumberFormatException nfe) {
			handleError(Messages.getString("Error setting NPts:") + nfe.getMessage());
		}
	}

	/**
	 * Returns the number of points the plot computes
	 * @return npts
	 */
	public int getNPts() {
		setError("");
		return grapherCanvas.getNPts();
	}

	public Evaluator getEvaluator(int idx) {
		setError("");
		// An index holds either nothing, a GrapherMathMLObject with an evaluator, or another kind
		// of object. The last two failure cases return null with different messages left in
		// errorMsg.
		Object objidx = grapherCanvas.getObject(idx);
		if (objidx == null) {
			setError(Messages.getString("Error: no such object:") + idx);
			return null;
		}
		if (!(objidx instanceof GrapherMathMLObject)) {
			setError(Messages.getString("Error: object {0} does not have an Evaluator", idx + ""));
			return null;
		}
		return((GrapherMathMLObject) objidx).eval;
	}

	public void setNXTics(String axntics) {
		setError("");
		try {
			// Any exception from the canvas is recorded with its message; the previous tic count
			// is whatever the canvas keeps.
			grapherCanvas.setNXTics(axntics);
		}
		catch (Exception e) {
				handleError(Messages.getString("Error setting XNTics:") + e.getMessage());
		}
	}

	public double getNXTics() {
		setError("");
		// Returned as double; updateFields truncates it to int for display.
		return grapherCanvas.getNXTics();
	}

	public void setNYTics(String ayntics) {
		setError("");
		try {
			// Failures are recorded exactly as in setNXTics.
			grapherCanvas.setNYTics(ayntics);
		}
		catch (Exception e) {
				handleError(Messages.getString("Error setting YNTics:") + e.getMessage());
		}
	}

	public double getNYTics() {
		setError("");
		return grapherCanvas.getNYTics();
	}

	public void setLabelColor(String colorspec) {
		setError("");
			try {
				// The error names the rejected colour spec instead of the exception message.
				grapherCanvas.setLabelColor(colorspec);
			}
			catch (Exception nfe) {
				handleError(Messages.getString("Error setting LabelColor:") +
					colorspec);
			}
	}

	public String getLabelColor() {
		setError("");
		// The canvas colour is converted back to a keyword by ColorDictionary, so the returned
		// string can differ from the spec that was set.
		return ColorDictionary.getKeyword(
			grapherCanvas.getLabelColor());
	}

	public void setAxesIntersection(String x, String y) {
		setError("");
		try {
			// Sets both coordinates in one canvas call; a failure is recorded with the exception
			// message.
			grapherCanvas.setAxesIntersection(x, y);
		}
		catch (Exception e) {
			handleError(Messages.getString("Error setting AxesIntersection:") + e.getMessage());
		}
	}

	public void setXAxis(String x) {
		setError("");
		if (x == null) {
			// A null x becomes "auto", the value the parameter info lists beside a number.
			x = "auto";
		}
		try {
			grapherCanvas.setXAxis(x);
		}
		catch (Exception e) {
			handleError(Messages.getString("Error setting XAxis:") + e.getMessage());
		}
	}

	public String getAxesIntersectionX() {
		setError("");
		// Returned as the canvas's string, so it may read "auto" rather than a number.
		return grapherCanvas.getAxesIntersectionX();
	}

	public void setYAxis(String y) {
		setError("");
		if (y == null) {
			// A null y becomes "auto", as in setXAxis.
			y = "auto";
		}
		try {
			grapherCanvas.setYAxis(y);
		}
		catch (Exception e) {
			handleError(Messages.getString("Error setting YAxis:") + e.getMessage());
		}
	}

	public String getAxesIntersectionY() {
		setError("");
		return grapherCanvas.getAxesIntersectionY();
	}

	public void setAxesColor(String colorspec) {
		setError("");
			try {
				// Rejected specs are recorded by name, as in setLabelColor.
				grapherCanvas.setAxesColor(colorspec);
			}
			catch (Exception e) {
				handleError(Messages.getString("Error setting AxesColor:") +
					colorspec);
			}
	}

	public String getAxesColor() {
		setError("");
		// Converted to a ColorDictionary keyword, as getLabelColor does.
		return ColorDictionary.getKeyword(
			grapherCanvas.getAxesColor());
	}

	public void setGraphBackground(String colorspec) {
		setError("");
			try {
				// Sets the plot-area colour, which is separate from the border colour held as the
				// canvas background.
				grapherCanvas.setGraphBackground(colorspec);
			}
			catch (Exception e) {
				handleError(Messages.getString("Error setting GraphBackground:") +
					colorspec);
			}
	}

	public String getGraphBackground() {
		setError("");
		// Mirrors backgroundcolorTF in updateFields.
		return ColorDictionary.getKeyword(
			grapherCanvas.getGraphBackground());
	}

	public void setBorderColor(String colorspec) {
		setError("");
			try {
				// The border colour is the canvas's own background, not the plot-area background.
				grapherCanvas.setBackground(colorspec);
			}
			catch (Exception e) {
				handleError(Messages.getString("Error setting Border Color:") +
					colorspec);
			}
	}

	public String getBorderColor() {
		setError("");
		// Reads the value that setBorderColor writes.
		return ColorDictionary.getKeyword(
			grapherCanvas.getBackground());
	}

	public void setGraphColor(String colorspec, int n) {
		setError("");
		try {
			// Any failure, such as a bad spec or an index the canvas rejects, is recorded with
			// both the spec and the index.
			grapherCanvas.setGraphColor(colorspec, n);
		} catch (Exception e) {
			handleError(Messages.getString("Error setting color: {0} in object {1}", new String[] {colorspec, n + ""}));
		}
	}

	public String getGraphColor(int n) {
		setError("");
		// Starts as the empty string, so a failed lookup returns "" after the error is recorded.
		String out = "";
		try {
			out = ColorDictionary.getKeyword(
				grapherCanvas.getGraphColor(n));
		}
		catch (Exception e) {
			handleError(Messages.getString("Could not get the color of graph #") + n);
		}
		return out;
	}

	public void setAngledHatching(String doit, int n) {
		setError("");
		try {
			// The spec string is handed to the canvas unparsed; init calls this only for non-empty
			// parameters.
			grapherCanvas.setAngledHatching(doit, n);
		}
		catch (Exception e) {
			handleError(Messages.getString("Error requesting angled hatching for object {0}: {1}", new String[] { n + "", e.getMessage()}));
		}
	}

	public boolean getAngledHatching(int n) {
		setError("");
		// No catch here, so any exception the canvas throws for a bad index reaches the caller.
		return grapherCanvas.getAngledHatching(n);
	}

	public void setInset(String newvalue) {
		setError("");
		try {
			// Failures are recorded with the canvas exception message.
			grapherCanvas.setInset(newvalue);
		} catch(Exception e) {
			handleError(Messages.getString("Error setting Inset:") + e.getMessage());
		}
	}

	public int getInset() {
		setError("");
		// Shown in insetsTF as a plain integer.
		return grapherCanvas.getInset();
	}

	/**
	* Set this as either "all" or "none"
	*/
	public void showControls(String show) {
		// Matching is case-insensitive, so "ALL" works. A null argument changes nothing and
		// records no error, and any other word records an error but leaves the current state.
		setError("");
		if (show != null) {
			if (show.toLowerCase().equals("all")) {
				showcontrols = true;
				// Fields are refreshed right after showcontrols turns true, because updateFields
				// ignores them while it is false.
				updateFields();
				if (showControlsBP != null) {
					showControlsBP.setVisible(true);
					showControlsB.setText(HIDE);
				}
				if (controlsF != null) {
					controlsF.setVisible(true);
				}
			} else if (show.toLowerCase().equals("none")) {
				// Turning controls off also stops refresh from reading the fields, so only
				// programmatic setters affect the canvas.
				showcontrols = false;
				if (showControlsBP != null) {
					showControlsBP.setVisible(false);
				}
				if (controlsF != null) {
					controlsF.setVisible(false);
				}
			} else {
				handleError(Messages.getString("Error: invalid showControls value:") + show);
			}
		}
	}

	public boolean hasControls() {
		setError("");
		// Reflects the last valid showControls call, or false if none was made.
		return showcontrols;
	}

	public String getVersion() {
		// Does not touch errorMsg.
		return VersionInfo.getVersion();
	}

	public void setMathMLJ(String mml, int i) throws Exception {
		// The colour of any object already at index i is kept, so replacing an equation does not
		// reset its colour unless setGraphColor is called afterwards.
		GrapherMathMLObject obj = (GrapherMathMLObject) grapherCanvas.getObject(i);
		Color color = null;
		if (obj != null) {
			color = obj.getColor();
		}
		try {
			// A fresh Evaluator is parsed for each call; its inequality type decides whether a
			// function or an inequality object is drawn.
			Evaluator eval = new Evaluator(handler);
			eval.setMathMLJ(mml);
			int type = eval.getInequalityType();
			// 101: not an inequality, plot as a function
			if (type == 101) {
				obj = new GrapherFunction();
			} else {
				obj = new GrapherInequality();
				((GrapherInequality) obj).setType(type);
			}
			if (color != null) {
				obj.setColor(color);
			}
			// The object gets its evaluator and canvas before it is added and recomputed, so
			// recompute can use both.
			obj.setEval(eval);
			obj.setParentGrapherCanvas(grapherCanvas);
			// Adding at index i replaces whatever was stored there.
			grapherCanvas.addObject(obj, i);
			obj.recompute();
		} catch (Exception e) {
			// The error is recorded and printed, then rethrown. The refresh below is skipped on
			// failure, but any object already added stays at index i.
			handleError(Messages.getString("Error in equation {0}: {1}", new String [] { i + "", e.getMessage() }) );
			e.printStackTrace();
			throw e;
		}
		// On success this pushes the field values, when controls are shown, and repaints with the
		// new equation.
		refresh();
	}

	public String getMathMLJ(int i) throws Exception {
		// Unlike getMathML, failures are not caught or recorded here.
		return grapherCanvas.getMathML(i);
	}

	public boolean removeEquation(int i) {
		// Existence is checked first, so removing an empty index returns false with a message
		// instead of calling the canvas.
		Object obj = grapherCanvas.getObject(i);
		if (obj != null) {
			grapherCanvas.removeObject(i);
			// Repaints right away so the removed curve disappears.
			refresh();
			return true;
		} else {
			handleError(Messages.getString("Can't remove equation {0}: it does not exist", i + "") );
			return false;
		}
	}

	/**
	 * Returns information about the applet.
	 */
	public String getAppletInfo() {
		return "A MathML-savant multifunction grapher";
	}

	/**
	 * Returns parameter information
	 */
	public String[][] getParameterInfo() {
		// Each row is a name, a type and a localized description, following the Applet
		// getParameterInfo contract. The eq, eqcolor and angledhatch rows repeat for indexes 0 to
		// 9, matching the loop in init.
		String pinfo[][] = {
		 {
		   "showcontrols"
		 , "boolean"
		 , Messages.getString("Wether to show GUI or not")}
		, {
		   "xmin"
		 , "double"
		 , Messages.getString("Left endpoint of x-axis")}
		, {
		   "xmax"
		 , "double"
		 , Messages.getString("Right endpoint of x-axis")}
		, {
		   "npts"
		 , "int"
		 , Messages.getString("Number of points per curve")}
		, {
		   "xaxis"
		 , "double | auto"
		 , Messages.getString("x-coordinate of origin")}
		, {
		   "yaxis"
		 , "double | auto"
		 , Messages.getString("y-coordinate of origin")}
		, {
		   "nxtics"
		 , "int"
		 , Messages.getString("number of tics on x-axis")}
		, {
		   "nytics"
		 , "int"
		 , Messages.getString("number of tics on y-axis")}
		, {
		   "axescolor"
		 , "String"
		 , Messages.getString("hex value of color for axes")}
		, {
		   "labelcolor"
		 , "String"
		 , Messages.getString("hex value of color for labels")}
		, {
		   "graphbackground"
		 , "String"
		 , Messages.getString("hex value of color for plot area")}
		, {
		   "background"
		 , "String"
		 , Messages.getString("hex value of color for applet face")}
		, {
		   "inset"
		 , "int"
		 , Messages.getString("space sorrounding graph (in pixels)")}
		, {
		   "eqcolor0"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq0"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch0"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor1"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "angledhatch1"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eq1"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "eqcolor2"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq2"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch2"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor3"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq3"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch3"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor4"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq4"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch4"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor5"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq5"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch5"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor6"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq6"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch6"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor7"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq7"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch7"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor8"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq8"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch8"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		, {
		   "eqcolor9"
		 , "String"
		 , Messages.getString("hex value of color for curve")}
		, {
		   "eq9"
		 , "String"
		 , Messages.getString("MathML of function")}
		, {
		   "angledhatch9"
		 , "boolean"
		 , Messages.getString("do hatching in angle (for inequalities)")}
		};
		return pinfo;
	}

	void handleError(String msg) {
		// The message is always stored; printing is optional.
		setError(msg);
		if (printErrors) {
			System.out.println(errorMsg);
		}
	}

	private double handleMathConstants(String xm) {
		// Matching is case-insensitive and exact: only "pi", "-pi", "e" and "-e" are accepted, so
		// "2pi" throws. A null argument makes toLowerCase throw, which the calling setters catch
		// like any other failure.
		String xmlc = xm.toLowerCase();
		if (xmlc.equals("-pi")) {
			return -Math.PI;
		} else if (xmlc.equals("pi")) {
			return Math.PI;
		} else
		if (xmlc.equals("-e")) {
			return -Math.E;
		} else if (xmlc.equals("e")) {
			return Math.E;
		} else {
			// The NumberFormatException sends the caller to its error path, where the message from
			// the canvas's first attempt is the one reported.
			throw(new NumberFormatException(Messages.getString("Not a number")) );
		}
	}


}
