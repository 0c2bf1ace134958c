package welmefen.priv;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Adler32;

import welmefen.app.Handler;
import welmefen.app.PEquation;
import welmefen.fonts.FontBroker;
import welmefen.parser.Parser;
import welmefen.parser.mathml.P2CConverter;
import welmefen.parser.mathml.P2CConverterException;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MScripts;
import welmefen.schema.Normalizer;
import welmefen.util.ErrorHandler;
import welmefen.util.OutputHandler;
import welmefen.util.VersionInfo;

// the file format accepted is shown in sample.txt.
// each example consists of a description and the mathml for the test.
// optionally, normalization, content, and a checksum can be given.
// these can also be listed as 'skip' or 'test'

public final class TestDrive extends Frame {
	
	private static final long serialVersionUID = 1L;

	static int FRAME_MIN_WIDTH = 700;
    static int FRAME_MIN_HEIGHT = 400;

    protected static String BUTTON_PREV = "prev";
    protected static String BUTTON_NEXT = "next";
    protected static String BUTTON_CHECK_ALL = "check all";
    protected static String BUTTON_BITS_OK = "accept bits";

    // comments at beginning of tests file
    private String initialComments = "";

    // first line of tests file, typically the 'verify(...)' line
    private String initialLine = "";

    // tests, read from a file or built in

    protected  Vector<FileInput> inputVector = new Vector<FileInput>();
    protected  int idx = 0;

    protected  Parser parser;
    protected  int fontSize = 36;
    protected  PEquation eq;
    protected  Handler handler;
    protected  ErrorHandler err;

    protected  TextField numInput;
    protected  Checkbox bitsOKStatus;
    protected  Checkbox bitsCheckBox;
    protected  Checkbox normalizationCheckBox;
    protected  Checkbox contentCheckBox;
    protected  ScrollPane scrollPane;
    protected  TextArea descriptionArea;
    
    // raw_frame and friends

    protected  Frame rawframe = new Frame("Raw MathML Source");
    protected  Frame presentationframe = new Frame("Presentation Source");
    protected  Frame normalizedframe = new Frame("Normalized Presentation Source");
    protected  Frame contentframe = new Frame("Converted Content Source");
    protected  OutputHandler oh_raw = new OutputHandler(rawframe);
    protected  OutputHandler oh_presentation = new OutputHandler(presentationframe);
    protected  OutputHandler oh_normalizedComputed = new OutputHandler(new StringBuffer());
    protected  OutputHandler oh_normalizedAnswer = new OutputHandler(new StringBuffer());
    protected  OutputHandler oh_contentComputed = new OutputHandler(new StringBuffer());
    protected  OutputHandler oh_contentAnswer = new OutputHandler(new StringBuffer());
    protected  DualOutputHandler doh_normalized;
    protected  DualOutputHandler doh_content;
    protected  OutputHandler oh_content = new OutputHandler(contentframe);

    protected  Box rawRoot;
    protected  Box unmarkedupRawRoot;
    protected  Box normalizedRoot;
    protected  Box contentRoot;
    protected  Box answerNormalizedRoot;
    protected  Box answerContentRoot;

    // set this to print timing and memory information
    protected  boolean report = false;
    protected  boolean testConversion = false;

    // start time and runtime, used for debugging output
    static long time = 0;
    protected  Runtime rt = Runtime.getRuntime();
    protected  boolean checkBits = true;
    protected  boolean checkNormalization = true;
    protected  boolean checkContent = true;

    public static void main(String[] argv) {
        time = System.currentTimeMillis();
        TestDrive me = new TestDrive();
        me.start(argv);
    }

    /** Return a string from the input which is generally
     *  comments before or after MathML inputs.
     *
     *  Here we accept lines that are blank or begin with '#'.
     *  We accumulate them and leave the reader at the first other line.
     *  Returns null at end of file; a single blank line is returned
     *  as an empty string.
     */
    protected static String readBlankLines(BufferedReader testFile) throws IOException {
        String linesRead = "";
        for (;;) {
            testFile.mark(3000);
            String line = testFile.readLine();
            if (line == null) {
                return null;
            }
            String trimmedLine = line.trim();
            if (trimmedLine.equals("") || (trimmedLine.charAt(0) == '#')) {
                linesRead += line + "\n";
            } else {
                testFile.reset();
                return (linesRead.equals("\n") ? "" : linesRead);
            }
        }
    }

    /** Try to read an initialization line beginning with 'verify'.
     *  The argument indicates what to verify.
     */
    private void readInitLine(BufferedReader testFile) throws IOException {
        initialComments = readBlankLines(testFile);

        testFile.mark(3000);
        String line = testFile.readLine();
        initialLine = line + "\n";
        if (line != null) {
            line = line.trim().toLowerCase();
        }

        if (line != null && line.startsWith("verify")) {
            StringTokenizer tokenizer =
                new StringTokenizer(line.substring(6), ",; \t\n\r\f()");
            while (tokenizer.hasMoreElements()) {
                String tok = tokenizer.nextToken();
                if (tok.equals("bits") || tok.equals("presentation")) {
                    bitsCheckBox.setState(true);
                } else if (tok.equals("nobits") || tok.equals("nopresentation")) {
                    bitsCheckBox.setState(false);
                } else if (tok.startsWith("normal")) {
                    normalizationCheckBox.setState(true);
                } else if (tok.startsWith("nonormal")) {
                    normalizationCheckBox.setState(false);
                } else if (tok.equals("content")) {
                    contentCheckBox.setState(true);
                } else if (tok.equals("nocontent")) {
                    contentCheckBox.setState(false);
                }
            }

        } else {
            initialLine = "";
            testFile.reset();
        }
    }

    /** The format of a file is:
     *      * rows of comments (e. g. copyright info)
     *      * row indicating what is verified (format 'verify(...)')
     *      then repeat
     *      * row of text describing an input
     *      * rows with MathML representing the input
     *      * (optional) rows with MathML representing normalization
     *      * (optional) rows with MathML representing content
     *      * (optional) row(s) indicating checksum values
     */
    static class FileInput {
        protected static String TEST_SKIP = "skip";
        protected static String TEST_COMPUTE = "test";
        protected static int CHECKSUM_SKIP = 0;
        protected static int CHECKSUM_COMPUTE = 1;

        String comments = null;
        String description = null;
        String mathML = null;
        long checkSum = CHECKSUM_COMPUTE;
        boolean bitsOK = false;
        String normalized = TEST_COMPUTE;
        String content = TEST_COMPUTE;

        FileInput(BufferedReader testFile) throws IOException {
            comments = TestDrive.readBlankLines(testFile);
            if (comments == null) {
                return;
            }

            description = readDescription(testFile);
            mathML = readMathML(testFile, true);
            normalized = readMathML(testFile, false);
            content = readMathML(testFile, false);
            readAndSetParams(testFile);
        }

        FileInput(String description, String mathML) {
            this.description = description + "\n";
            this.mathML = mathML + "\n";
        }

        public boolean isEmpty() {
            return (mathML == null);
        }

        /** Return true if string begins with one of the tags
         *  that start MathML.
         */
        private boolean hasMathStartTags(String str) {
            str = str.trim();
            return (str.startsWith("<math") || str.startsWith("<m:math"));
        }

        /** Keep reading description
         *  until we find a line that (after whitespace trimming)
         *  starts with a MathML tag.
         *  We must read the whole line but we can also reset
         *  the reader to the start of the tag - less hassle.
         */
        public String readDescription(BufferedReader testFile) throws IOException {
            String description = testFile.readLine();
            for (;;) {
                testFile.mark(3000);
                String line = testFile.readLine();

                if (line == null || hasMathStartTags(line)) {
                    break;
                }
                description += ("\n" + line);
            }
            testFile.reset();
            return description + "\n";
        }

        public void setDescriptionSize(TextArea descriptionArea) {
            String dstring = description;
            int rows = 1;
            int cols = 0;
            for (int ii = 0; ii < dstring.length(); ii++) {
                if (dstring.charAt(ii) == '\n') {
                    rows++;
                    cols = 0;
                } else {
                    cols++;
                }
            }
            if (cols < 80) {
                cols = 80;
            }
            if (rows > 10) {
                rows = 10;
            }
            descriptionArea.setRows(rows);
            descriptionArea.setText(dstring);
            descriptionArea.setSize(descriptionArea.getMinimumSize(rows, cols));
        }

        /** Read an xml structure, without worrying about the contents
         *  except that it must end in '</math>' or '</m:math>'
         *
         *  If required is true then the xml must be there.
         *  This would be true of, say, the mathml itself or if some
         *  previous structure is present.
         */
        private String readMathML(BufferedReader testFile, boolean required)
                throws IOException {
            // if it is not required, it may be 'test' or 'skip' instead of MathML
            if (!required) {
                testFile.mark(3000);
                // a null line means we hit EOF
                String line = testFile.readLine();
                if (line == null) {
                    return TEST_COMPUTE;
                }
                line = line.trim();
                if (line.equalsIgnoreCase(TEST_COMPUTE)) {
                    return TEST_COMPUTE;
                }
                if (line.equalsIgnoreCase(TEST_SKIP)) {
                    return TEST_SKIP;
                }
                testFile.reset();

                if (!hasMathStartTags(line)) {
                    return TEST_COMPUTE;
                }
            }

            String mathml = "";
            int endTagIndex = -1;
            do {
                // a null line means we hit EOF
                String line = testFile.readLine();
                if (line == null) {
                    return TEST_COMPUTE;
                }
                mathml += line + '\n';
                endTagIndex = line.indexOf("</math>");
                if (endTagIndex == -1) {
                    endTagIndex = line.indexOf("</m:math>");
                }
            } while (endTagIndex == -1);

            return mathml.trim() + "\n";
        }

        /** Read a line containing 'checksum(...)', return its value,
         *  or -1 if there is none.
         */
        private long readCheckSum(String line) {
            int startWord = line.indexOf("checksum(");
            if (startWord == -1) {
                return -1;
            }
            startWord += 9;

            StringTokenizer tokenizer = new StringTokenizer(
                    line.substring(startWord), " \t\n\r\f)");
            if (tokenizer.countTokens() == 0) {
                return CHECKSUM_COMPUTE;
            }
            try {
                String tok = tokenizer.nextToken();
                if (tok.equals(TEST_COMPUTE)) {
                    return CHECKSUM_COMPUTE;
                }
                if (tok.equals(TEST_SKIP)) {
                    return CHECKSUM_SKIP;
                }
                return Long.parseLong(tok);

            } catch (NumberFormatException e) {
                return CHECKSUM_COMPUTE;
            }
        }

        /** Read a line containing 'checksum(...)'
         *  and set parameters.
         *  If the line is not of this form, leave the stream
         *  unchanged.
         */
        private void readAndSetParams(BufferedReader testFile) throws IOException {
            testFile.mark(3000);
            boolean foundAParam = false;

            String line = testFile.readLine();
            if (line == null) {
                testFile.reset();
                return;
            }
            line = line.trim();

            checkSum = readCheckSum(line);
            if (checkSum == -1) {
                checkSum = CHECKSUM_COMPUTE;
            } else {
                foundAParam = true;
            }

            // if a checksum has been provided, assume that the bits are ok
            bitsOK = (checkSum != CHECKSUM_COMPUTE);

            if (!foundAParam) {
                testFile.reset();
            }
        }

        /** Write the FileInput so that arguments are passed on any
         *  subsequent loading of the file.
         *  If the strings are still TEST_COMPUTE, they need not be stored.
         */
        public void write(PrintStream output) {
            if (comments != null && !comments.equals("")) {
                output.print(comments);
            } else {
                output.print("\n");
            }
            output.print(description);
            output.print(mathML);
            if (normalized != TEST_COMPUTE || content != TEST_COMPUTE) {
                if (normalized == TEST_COMPUTE) {
                    output.println(TEST_COMPUTE);
                } else if (normalized == TEST_SKIP) {
                    output.println(TEST_SKIP);
                } else {
                    output.print(normalized);
                }
                if (content == TEST_COMPUTE) {
                    output.println(TEST_COMPUTE);
                } else if (content == TEST_SKIP) {
                    output.println(TEST_SKIP);
                } else {
                    output.print(content);
                }
            }
            if (bitsOK) {
                String checkSumToWrite = Long.toString(checkSum);
                if (checkSum == CHECKSUM_SKIP) {
                    checkSumToWrite = TEST_SKIP;
                } else if (checkSum == CHECKSUM_COMPUTE) {
                    checkSumToWrite = TEST_COMPUTE;
                }
                output.print("checksum(" + checkSumToWrite + ")\n");
            }
        }
    }

    // read the tests from the file; if the first line is a 'verify' line,
    // set the check boxes based on its contents
    //  
    protected  void initFromFile(String fileName) {
        BufferedReader testFile = null;
        try {          
            try {
				testFile = new BufferedReader( new InputStreamReader(
						new FileInputStream(fileName), "UTF-8"));
			} catch (UnsupportedEncodingException uee) {
				testFile = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
			}

            inputVector = new Vector<FileInput>();
            idx = 0;
            this.setTitle(fileName);

            readInitLine(testFile);

            FileInput input;
            while (!(input = new FileInput(testFile)).isEmpty()) {
                inputVector.addElement(input);
            }
        } catch (FileNotFoundException e) {
            System.out.println("Can't open file " + fileName);
        } catch (IOException e) {
            System.out.println("Problems reading options from file: " + fileName);
            System.out.println("Going on anyway...");
        } finally {
            if (testFile != null) {
                try {
                    testFile.close();
                } catch (IOException e) {
                }
            }
        }

        setEquation(idx, true, true);
    }

    //================================================================
    // here begins TestDrive's printing-related functions
    //================================================================

    /**
     * evaluate the equation and display it in the equation box
     */
    @Override
	public void paint(Graphics g) {
        long time1 = System.currentTimeMillis();
        eq.redraw();
        eq.repaint();
        if (rawRoot == null) {
            return;
        }

        oh_raw.reset();
        rawRoot.print(oh_raw);
        
        Box presentationRoot = eq.root.getCopy();
        oh_presentation.reset();
        presentationRoot.print(oh_presentation);

        oh_normalizedComputed.reset();
        oh_normalizedAnswer.reset();
        if (normalizedRoot != null) {
        	normalizedRoot.print(oh_normalizedComputed);
            if (answerNormalizedRoot != null) {
                answerNormalizedRoot.print(oh_normalizedAnswer);
            }
            doh_normalized.reset(oh_normalizedComputed, oh_normalizedAnswer);
        }
        oh_contentComputed.reset();
        oh_contentAnswer.reset();
        if (contentRoot != null) {
            contentRoot.print(oh_contentComputed);
            if (answerContentRoot != null) {
                answerContentRoot.print(oh_contentAnswer);
            }
            doh_content.reset(oh_contentComputed, oh_contentAnswer);
        }

        if (report) {
           System.out.println("   redraw/repaint: " +
               (System.currentTimeMillis() - time1));
           rt.gc();
           System.out.println("      free memory: " + rt.freeMemory() +
               " out of " + rt.totalMemory());
        }
    }

    //================================================================
    // here begins TestDrive's checking-related functions
    //================================================================

    /**
     * compute a checksum for the current equation.
     * Use the Adler-32 algorithm on the bits in the pixel array.
     */
    protected long computeCheckSum(Box root) {
        String neweq = inputVector.elementAt(idx).mathML;
        eq.setRoot(new Box(eq), new ContentBox(eq));
        eq.initBG(Color.white);

        try {
            parser.parse(neweq, "", eq.markupRoot, err);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            return FileInput.CHECKSUM_COMPUTE;
        }

        Image image = eq.getEquationImage(12, 96, "black", "white", 0, false,
                "left", "baseline", 0, 0, 0, 0);
        if (image == null) {
            return FileInput.CHECKSUM_COMPUTE;
        }

        int w = image.getWidth(handler.getImageObserver());
        int h = image.getHeight(handler.getImageObserver());
        int imageLength = w * h;
        int[] pixels = new int[imageLength];

        PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);

        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            return 0;
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            return 0;
        }

        Adler32 sum = new Adler32();
        for (int i = 0; i < imageLength; i++) {
            sum.update(pixels[i]);
        }

        return sum.getValue();
    }

    // Return true if the (enabled) 'bits ok' checkbox is checked.
    // Otherwise, return false.  Disabled means to skip.
    //
    private boolean setBitsOkCheckboxStatus() {
        FileInput input = inputVector.elementAt(idx);
        bitsOKStatus.setState((input.checkSum != FileInput.CHECKSUM_COMPUTE) &&
                (input.checkSum == computeCheckSum(rawRoot)));
        bitsOKStatus.setEnabled(! (input.checkSum == FileInput.CHECKSUM_SKIP));
        return (bitsOKStatus.isEnabled() && bitsOKStatus.getState());
    }

    /** Return null if everything matches what is stored as a correct answer
     *  (or the stored answer is to skip computing).
     *  Otherwise return an error string.
     */
    public String check(FileInput input, boolean checksum, boolean normalized, boolean content) {
        String error = "";

        if (checksum) {
            long oldValue = input.checkSum;
            if (oldValue == FileInput.CHECKSUM_COMPUTE) {
                error += "No checksum for test #" + idx + " -- needs verification\n";
            } else if (oldValue != FileInput.CHECKSUM_SKIP) {
                if (oldValue != computeCheckSum(rawRoot)) {
                    error += "Checksum differs for test #" + idx + "\n";
                }
            }
        }

        if (normalized) {
            String oldValue = input.normalized;
            if (oldValue != FileInput.TEST_SKIP) {
                if (oldValue.equals(FileInput.TEST_COMPUTE)) {
                error += "No normalization stored for test #" + idx + " -- needs verification\n";
                } else if (normalizedRoot == null) {
                    error += "No normalization computed for test #" + idx + "\n";
                } else {
                    try {
                        normalizedTreeEqualityCheck(normalizedRoot, answerNormalizedRoot);
                    } catch (EqualityException e) {
                        error += "Normalization differs for test #" + idx + ": " +
                            input.description.substring(0,
                                    Math.min(input.description.length(), 20)
                                    ) + "  " + e.message + "\n";
                    }
                }
            }
        }

        if (content) {
            String oldValue = input.content;
            if (oldValue != FileInput.TEST_SKIP) {
                if (oldValue.equals(FileInput.TEST_COMPUTE)) {
                error += "No content stored for test #" + idx + " -- needs verification\n";
                } else if (contentRoot == null) {
                    error += "No content computed for test #" + idx + "\n";
                } else {
                    try {
                        treeEqualityCheck((ContentBox) contentRoot, (ContentBox) answerContentRoot);
                    } catch (EqualityException e) {
                        error += "Presentation-to-content differs for test #" + idx + ": " +
                            input.description.substring(0,
                                    Math.min(input.description.length(), 20)
                                    ) + "  " + e.message + "\n";
                    }
                }
            }
        }

        return ((error.length() == 0) ?  null : error);
    }

    /** Unless the argument is empty/skipped/to-compute,
     *  parse the mathml and set the correct answer box
     *  so we can compare against it.
     */
    private boolean setEqFromMathMLString(String str) {
        if (str == null ||
                str.equals(FileInput.TEST_SKIP) || str.equals(FileInput.TEST_COMPUTE)) {
            return false;
        }

        eq.setRoot(new Box(eq), new ContentBox(eq));
        eq.initBG(Color.white);

        try {
            parser.parse(str, "", eq.markupRoot, err);
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected  void setNormalizedRoot() {
        if (unmarkedupRawRoot == null) {
            normalizedRoot = null;
            return;
        }
        try {
            normalizedRoot = unmarkedupRawRoot.getCopy();
            Normalizer.normalize(normalizedRoot);
            normalizedRoot.layout();
        } catch (Exception ne) {
            ne.printStackTrace();
            System.out.println("Normalization failed: " + ne);
        }
    }

    protected  void setContentRoot() {
        if (normalizedRoot == null) {
            contentRoot = null;
            return;
        }
        try {
        	P2CConverter.convert(normalizedRoot.getCopy(),eq.markupRoot);
            contentRoot = eq.markupRoot.getCopy();
        } catch (P2CConverterException pce) {
            contentRoot = null;
            System.out.println("P2C conversion failed: " + pce);
        }
    }

    /**
     * load the test at the given index, optionally check it and display it
     */
    public void setEquation(int index, boolean checkCorrectness, boolean display) {
        if (inputVector.isEmpty()) {
            return;
        }
        idx = index;
        FileInput input = inputVector.elementAt(index);
        numInput.setText(Integer.toString(index));

        if (display) {
            input.setDescriptionSize(descriptionArea);
        }

        long time1 = System.currentTimeMillis();
        answerNormalizedRoot = (setEqFromMathMLString(input.normalized) ?
                eq.root.getCopy() : null);
        if (answerNormalizedRoot != null) {
            answerNormalizedRoot.layout();
        }

        answerContentRoot = (setEqFromMathMLString(input.content) ?
                eq.markupRoot.getCopy() : null);
        if (answerContentRoot != null) {
            answerContentRoot.layout();
        }

        // the test's own mathml is parsed last so eq holds it afterwards
        rawRoot = (setEqFromMathMLString(input.mathML) ?
                    eq.markupRoot.getCopy() : null);

        // when setting normalization and content,
        // set the layout appropriately
        if (rawRoot != null) {
            eq.root.layout();

            this.unmarkedupRawRoot = eq.root.getCopy();
        } else {
            this.unmarkedupRawRoot = null;
        }

        if (normalizationCheckBox.getState() || contentCheckBox.getState()) {
            setNormalizedRoot();
        }
        if (contentCheckBox.getState()) {
            setContentRoot();
        }

        if (report) {
           System.out.println("   parsing took: " + (System.currentTimeMillis() - time1));
        }

        if (checkCorrectness) {
            String error = check(input, bitsCheckBox.getState(),
                    normalizationCheckBox.getState(), contentCheckBox.getState());
            if (error != null) {
                System.out.println(error);
            }
        }

        if (display) {
            setBitsOkCheckboxStatus();
            scrollPane.doLayout();
            validate();
        }
    }

    /**
     * set Next equation
     */
    public void setNextEquation() {
        idx++;
        if (idx == inputVector.size()) {
            idx = 0;
        }
        setEquation(idx, true, true);
        repaint();
    }

    /**
     * set Previous equation
     */
    public void setPreviousEquation() {
        idx--;
        if (idx < 0) {
            idx = inputVector.size() - 1;
        }
        setEquation(idx, true, true);
        repaint();
    }

    private void initTests(String[] argv) {
        if (argv.length == 0) {
            inputVector = new Vector<FileInput>();
            inputVector.addElement(
                new FileInput("x + y z",
                    "<math><mi>x</mi><mo>+</mo><mi>y</mi><mi>z</mi></math>"));
            inputVector.addElement(
                new FileInput("x + 2",
                    "<math><mrow><mi>x</mi><mo>+</mo><mn>2</mn></mrow></math>"));
            inputVector.addElement(
                new FileInput("2 ^ 2",
                    "<math><mrow><msup><mn>2</mn><mn>2</mn></msup></mrow></math>"));
            inputVector.addElement(
                new FileInput("a + b - c",
                    "<apply><plus/><ci>a</ci><apply><minus/><ci>b</ci><ci>c</ci></apply></apply>"));
            inputVector.addElement(
                new FileInput("sin(a + b)",
                    "<apply><sin/><apply><plus/><ci>a</ci><ci>b</ci></apply></apply>"));
            inputVector.addElement(
                new FileInput("(x + y) ^ (n - 3)",
                    "<apply><power/><apply><plus/><ci> x </ci><ci> y </ci></apply><apply><minus/><cn> n </cn><cn> 3 </cn></apply></apply>"));

        } else {
            initFromFile(argv[0]);
        }
    }

    private void printHelp() {
        System.out.println();
        System.out.println("TestDrive Help:");
        System.out.println("The file format accepted is shown in sample.txt.");
        System.out.println("  Each example consists of a description and the mathml for the test.");
        System.out.println("  Optionally, normalization, content, and a checksum can be given.");
        System.out.println("  These can also be listed as 'skip' or 'test'");
        System.out.println("");
        System.out.println("TestDrive currently checks validity of three things:");
        System.out.println("1.  the presentation display by comparing against a checksum");
        System.out.println("2.  the normalized form of the presentation");
        System.out.println("3.  the presentation to content transformation");
        System.out.println();
        System.out.println("TestDrive tests only those things which are 'checked' in the panel");
        System.out.println("near the top of the window. If an example specifies 'skip', then it");
        System.out.println("is not tested regardless of the check marks.  Results of the test are");
        System.out.println("written to the console.");
        System.out.println();
        System.out.println("You can specify the Font Model that will be used by making a selection");
        System.out.println("from the parameters menu. If you need to override the font mappings file,");
        System.out.println("you should make sure that it resides in the users folder. For windows");
        System.out.println("this should be C:\\Documents and Settings\\<your user name>\\preferences\\<your user name>.");
        System.out.println();
        System.out.println("'check all' will check all examples.");
        System.out.println();
        System.out.println("'accept bits' indicates if the presentation is correct");
        System.out.println("  click to accept or reject.");
        System.out.println();
        System.out.println("'View:Normalized Source' and 'View:Content Source' pop up windows with");
        System.out.println("  the computed and expected results.");
        System.out.println("  In the pop up window, you can accept either,");
        System.out.println("    enter an alternative in the expected results pane,");
        System.out.println("    or specify that the test should be skipped or tested.");
        System.out.println();
        System.out.println("  'Close' does not alter the current state");
        System.out.println();
        System.out.println("Keyboard shortcuts:");
        System.out.println("Main window:");
        System.out.println("  there are menu key (control) shortcuts indicated in the menu items");
        System.out.println("  n/p -- next/previous test");
        System.out.println("  a/o -- accept (ok) presentation.");
        System.out.println("  A/O -- move to the next test after accepting");
        System.out.println();
        System.out.println("Normalized/Content source window:");
        System.out.println("  cntl-l/r -- accept left/right pane");
        System.out.println("  cntl-c/q -- close/quit without doing anything");
        System.out.println("  cntl-s -- don't test for this");
        System.out.println("  cntl-t -- indicate that this must be tested/verified");
        System.out.println();
        System.out.println("After running through some or all tests, the changed input");
        System.out.println("(acceptance, skip, etc) can be saved in a file using 'Save as'.");
        System.out.println("The original file may be overwritten.");
        System.out.println();
    }

    private Menu createParamsMenu() {
        Menu paramsMenu = new Menu("Parameters");
        CheckboxMenuItem cbmi = new CheckboxMenuItem("Linebreaks");
        cbmi.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
               eq.autoLinebreakEnabled = (event.getStateChange() == ItemEvent.SELECTED);
               repaint();
           }
        });
        paramsMenu.add(cbmi);

        cbmi = new CheckboxMenuItem("Allow Cut");
        cbmi.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
               eq.allow_cut = (event.getStateChange() == ItemEvent.SELECTED);
               repaint();
           }
        });
        paramsMenu.add(cbmi);

        paramsMenu.add(new TDFontModelMenu());
        paramsMenu.add(new TDFontSizeMenu());

        return paramsMenu;
    }

    private Panel createPanel() {
        Panel panel = new Panel();
        FlowLayout flowlayout = new FlowLayout(FlowLayout.LEFT);
        panel.setLayout(flowlayout);
        panel.setBackground(new Color(220, 220, 220));

        Button prev, next, checkAll;
        Font font = new Font("TimesRoman", Font.PLAIN, 14);

        class PanelButton extends Button {
			private static final long serialVersionUID = 1L;
			
			public PanelButton(String name, Font font) {
	            super(name);
	            setFont(font);
	            this.addMouseListener(new PanelButtonAdapter(name));
	        }
            class PanelButtonAdapter extends MouseAdapter {
                private String name;
                public PanelButtonAdapter(String thisname) {
                    name = thisname;
                }
                public void mouseClicked(MouseEvent e) {
                    if (name.equals(BUTTON_NEXT)) {
                        setNextEquation();
                    } else if (name.equals(BUTTON_PREV)) {
                        setPreviousEquation();
                    } else if (name.equals(BUTTON_CHECK_ALL)) {
                        checkAllEquations();
                        setEquation(idx, true, true);
                        PanelButton.this.repaint();
                    }
                    PanelButton.this.repaint();
                }

                private void checkAllEquations() {
                	// test all the equations
                	// print output messages in groups ok:  #0.. #1.. #2.. #3.. #4.. \n ok:  #5..
                	int originalIndex = idx;

                	int testsOK = 0;
                    System.out.println("\nChecking equations..");
                	for (int i = 0; i < inputVector.size(); i++) {
                		setEquation(i, false, false);
                		String message = check(inputVector.elementAt(i),
                				bitsCheckBox.getState(),
                				normalizationCheckBox.getState(), contentCheckBox.getState()
                		);
                		if (message == null) {
                			testsOK++;
                			System.out.print("#" + i + ".. ");
                		} else {
                			if (testsOK > 0) {
                				System.out.println();
                			}
                			System.out.print(message);
                			testsOK = 0;
                		}
                		if (testsOK == 10) {
                			System.out.println();
                			testsOK = 0;
                		}
                	}
                    System.out.println("\nChecked " + inputVector.size() + " equations.");
                	idx = originalIndex;
                }
            }
        }

        // prev, next
        prev = new PanelButton(BUTTON_PREV, font);
        next = new PanelButton(BUTTON_NEXT, font);
        panel.add(prev);
        panel.add(next);
        
        // number
        Label l = new Label("Test #");
        l.setAlignment(Label.RIGHT);
        panel.add(l);
        numInput = new TextField(3);
        numInput.setFont(font);
        numInput.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int newIdx;
                try {
                    newIdx = Integer.parseInt(e.getActionCommand());
                } catch (NumberFormatException nfe) {
                    numInput.setText(Integer.toString(idx));
                    return;
                }
                if (newIdx < 0 || newIdx >= inputVector.size()) {
                    numInput.setText(Integer.toString(idx));
                    return;
                }
                idx = newIdx;
                setEquation(idx, true, true);
                repaint();
            }
        });
        panel.add(numInput);

        // checkall
        checkAll = new PanelButton(BUTTON_CHECK_ALL, font);
        panel.add(checkAll);

        // accept status
        bitsOKStatus = new Checkbox(BUTTON_BITS_OK, true);
        bitsOKStatus.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                inputVector.elementAt(idx).bitsOK =
                    (event.getStateChange() == ItemEvent.SELECTED);
                inputVector.elementAt(idx).checkSum = (event.getStateChange() == ItemEvent.SELECTED) ?
                    computeCheckSum(rawRoot) : FileInput.CHECKSUM_COMPUTE;
            }
        });
        bitsOKStatus.setFont(font);
        panel.add(bitsOKStatus);

        // check for -- bits, normalization, content
        l = new Label("Check for:");
        l.setFont(font);
        l.setAlignment(Label.RIGHT);
        panel.add(l);

        bitsCheckBox = new Checkbox("bits", true);
        bitsCheckBox.setFont(font);
        panel.add(bitsCheckBox);
        normalizationCheckBox = new Checkbox("normalization", true);
        normalizationCheckBox.setFont(font);
        panel.add(normalizationCheckBox);
        contentCheckBox = new Checkbox("content", true);
        contentCheckBox.setFont(font);
        panel.add(contentCheckBox);
        
        return panel;
    }

    void start(String[] argv) {
        TDKeyHandler keyHandler = new TDKeyHandler();
        this.addWindowListener(new TDWindowAdapter());

        // TestDrive uses a BorderLayout panel
        this.setLayout(new BorderLayout(5, 5));
        this.setSize(FRAME_MIN_WIDTH, FRAME_MIN_HEIGHT);
        this.setBackground(Color.white);
        this.setTitle("example tests");
        this.addKeyListener(keyHandler);

        // menus
        MenuBar menuBar = new MenuBar();
        menuBar.add(new TDFileMenu());
        menuBar.add(createParamsMenu());
        menuBar.add(new TDViewMenu());
        this.setMenuBar(menuBar);

        // initialize output handlers
        Color oh_color = new Color(255, 255, 255);
        oh_raw.setBackground(oh_color);
        oh_raw.setColor(oh_color);
        oh_raw.setTitle("Raw MathML Source");
        oh_raw.setSize(400, 500);
        oh_presentation.useUnixNewline(true);
        oh_content.useUnixNewline(true);
        oh_contentAnswer.useUnixNewline(true);
        oh_contentComputed.useUnixNewline(true);
        oh_normalizedAnswer.useUnixNewline(true);
        oh_normalizedComputed.useUnixNewline(true);
        oh_presentation.setBackground(oh_color);
        oh_presentation.setColor(oh_color);
        oh_presentation.setTitle("Presentation Source");
        oh_presentation.setSize(400, 500);
        doh_normalized = new DualOutputHandler("Normalized Source",
                oh_color, true);
        doh_normalized.setSize(800, 500);
        doh_content = new DualOutputHandler("Presentation to content Source",
                oh_color, false);
        doh_content.setSize(800, 500);

        Panel panel = createPanel();
        panel.addKeyListener(keyHandler);
        add(panel, BorderLayout.NORTH);
        
        descriptionArea = new TextArea(1, 80);
        descriptionArea.setEditable(false);
        descriptionArea.addKeyListener(keyHandler);
        add(descriptionArea, BorderLayout.SOUTH);

        // add a PEquation as the main panel
        handler = new Handler();
        handler.setParameters(this, argv);
        err = new ErrorHandler();
        eq = new PEquation(handler);
        eq.addKeyListener(keyHandler);
        eq.setAutoLinebreakEnabled(false);
        eq.setControls(true);
        eq.setPadding(5);
        eq.setAllowCut(false);
        eq.registerControls();
        eq.setPointSize(fontSize);
        eq.setVAlign("top");
        eq.setBackground(Color.white);
        FontBroker.initialize(true);

        // provide scrollbar
        scrollPane = new ScrollPane();
        scrollPane.add(eq);
        add(scrollPane, BorderLayout.CENTER);

        try {
            parser = (Parser) Class.forName("welmefen.parser.mathml.mathml").newInstance();
            parser.init(handler);
        } catch (InstantiationException instex) {
            System.out.println(instex);
        } catch (IllegalAccessException illaccex) {
            System.out.println(illaccex);
        } catch (ClassNotFoundException classnotfound) {
            System.out.println(classnotfound);
        }

        printHelp();
        initTests(argv);
        setEquation(idx, true, true);
        setVisible(true);
        repaint();
        requestFocus();
    }

    class TDKeyHandler extends KeyAdapter {
        @Override
		public void keyTyped(KeyEvent e) {
            switch (e.getKeyChar()) {
            case 'p':
                setPreviousEquation();
                break;
            case 'n':
                setNextEquation();
                break;
            case 'a':
            case 'o':
            case 'A':
            case 'O':
                if (bitsOKStatus.isEnabled()) {
                    boolean currentState = !bitsOKStatus.getState();
                    bitsOKStatus.setState(currentState);
                    FileInput input = inputVector.elementAt(idx);
                    input.bitsOK = currentState;
                    if (currentState) {
                        input.checkSum = computeCheckSum(rawRoot);
                    }
                }
                if ((e.getKeyChar() == 'A') || (e.getKeyChar() == 'O')) {
                    setNextEquation();
                }
                break;
            }
        }
    }

    class DualOutputHandler
        extends Frame {
		private static final long serialVersionUID = 1L;

		protected  boolean normalized;

        private  Panel textPanel;

        protected  TextArea leftText;
        protected  TextArea rightText;
        
        private  GridLayout dualTextAreaLayout;

        class KeyHandler
           extends KeyAdapter {
            // control characters: ctrl-c, ctrl-q, ctrl-l, ctrl-r, ctrl-s, ctrl-t
            @Override
			public void keyTyped(KeyEvent e) {
                switch (e.getKeyChar()) {
                case '\u0003':
                case '\u0011':
                    new ButtonHandler("close").actionPerformed(null);
                    break;
                case '\f':
                    new ButtonHandler("accept left").actionPerformed(null);
                    break;
                case '\u0012':
                    new ButtonHandler("accept right").actionPerformed(null);
                    break;
                case '\u0013':
                    new ButtonHandler("skip").actionPerformed(null);
                    break;
                case '\u0014':
                    new ButtonHandler("test").actionPerformed(null);
                    break;
                }
            }
        }

        class ButtonHandler
           implements ActionListener {
            private String buttonName;
            public ButtonHandler(String name) {
                buttonName = name;
            }
            public void actionPerformed(ActionEvent e) {
                String newValue = null;

                if (buttonName.equals("close")) {
                    newValue = null;
                } else if (buttonName.equals("accept left")) {
                    newValue = leftText.getText();
                } else if (buttonName.equals("accept right")) {
                    newValue = rightText.getText();
                } else if (buttonName.equals("skip")) {
                    newValue = FileInput.TEST_SKIP;
                } else if (buttonName.equals("test")) {
                    newValue = FileInput.TEST_COMPUTE;
                }
                if (newValue != null) {
                    FileInput input = inputVector.elementAt(idx);
                    if (normalized) {
                        input.normalized = newValue;
                    } else {
                        input.content = newValue;
                    }
                    setEquation(idx, false, true);
                }
                dispose();
            }
        }

        class DualButton
           extends Button {
			private static final long serialVersionUID = 1L;

			public DualButton(String name) {
                super(name);
                addActionListener(new ButtonHandler(name.toLowerCase()));
                addKeyListener(new KeyHandler());
            }
        }

        public DualOutputHandler(String title, Color bg, boolean normalized) {
            setResizable(true);
            setFont(new Font("Courier", Font.PLAIN, 12));
            setBackground(bg);
            setTitle(title);

            this.normalized = normalized;
            Panel leftTextArea = new Panel(new BorderLayout());
            leftText = new TextArea("", 20, 50, TextArea.SCROLLBARS_BOTH);
            leftText.setEditable(false);
            leftText.setBackground(bg);
            leftText.addKeyListener(new KeyHandler());
            leftTextArea.add(new Label("computed"), BorderLayout.NORTH);
            leftTextArea.add(leftText, BorderLayout.CENTER);
            leftTextArea.add(new DualButton("Accept Left"), BorderLayout.SOUTH);

            Panel rightTextArea = new Panel(new BorderLayout());
            rightText = new TextArea("", 20, 50, TextArea.SCROLLBARS_BOTH);
            rightText.setEditable(true);
            rightText.setBackground(bg);
            rightText.addKeyListener(new KeyHandler());
            rightTextArea.add(new Label("input (editable)"), BorderLayout.NORTH);
            rightTextArea.add(rightText, BorderLayout.CENTER);
            rightTextArea.add(new DualButton("Accept Right"), BorderLayout.SOUTH);

            dualTextAreaLayout = new GridLayout(1, 2);
            textPanel = new Panel(dualTextAreaLayout);
            textPanel.add(leftTextArea);
            textPanel.add(rightTextArea);

            Panel closePanel = new Panel();
            closePanel.add(new DualButton("Close"));
            closePanel.add(new DualButton("Skip"));
            closePanel.add(new DualButton("Test"));

            add(textPanel, BorderLayout.CENTER);
            add(closePanel, BorderLayout.SOUTH);
            pack();

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
        }

        public void reset(OutputHandler left, OutputHandler right) {
            leftText.setText(left.getString());
            rightText.setText(right.getString());
        }

        @Override
		public void setSize(int width, int height) {
            textPanel.setSize(width, height);
            dualTextAreaLayout.layoutContainer(textPanel);
            super.setSize(width, height);
        }

        @Override
		public void setVisible(boolean b) {
            if (b) {
                super.setVisible(true);
                rightText.requestFocusInWindow();
            } else {
                super.setVisible(false);
            }
        }
    }

    class TDFontSizeMenu extends Menu
                        implements ItemListener {
		private static final long serialVersionUID = 1L;

		Vector<TDFontSizeCheckboxMenuItem> items = new Vector<TDFontSizeCheckboxMenuItem>(12);

        TDFontSizeMenu() {
            super("Font Size");
            add(new TDFontSizeCheckboxMenuItem("9", this));
            add(new TDFontSizeCheckboxMenuItem("10", this));
            add(new TDFontSizeCheckboxMenuItem("12", this));
            add(new TDFontSizeCheckboxMenuItem("14", this));
            add(new TDFontSizeCheckboxMenuItem("16", this));
            add(new TDFontSizeCheckboxMenuItem("18", this));
            add(new TDFontSizeCheckboxMenuItem("24", this));
            add(new TDFontSizeCheckboxMenuItem("36", this));
            add(new TDFontSizeCheckboxMenuItem("72", this));
        }

        public void itemStateChanged(ItemEvent event) {
            CheckboxMenuItem item = (CheckboxMenuItem) event.getSource();
            String label = item.getLabel();
            try {
                int fontSize = Integer.parseInt(label);
                for (int i = 0; i < items.size(); i++) {
                    CheckboxMenuItem menuItem = items.elementAt(i);
                    menuItem.setState(Integer.parseInt(menuItem.getLabel()) == fontSize);
                }
                eq.setPointSize(fontSize);
                eq.redraw();
                eq.repaint();
                scrollPane.doLayout();
            } catch (NumberFormatException e) {
            }
        }

        class TDFontSizeCheckboxMenuItem extends CheckboxMenuItem {
			private static final long serialVersionUID = 1L;

			TDFontSizeCheckboxMenuItem(String name,
                                     TDFontSizeMenu listener) {
                super(name);
                listener.items.add(this);
                addItemListener(listener);
            }
        }
    }

    class TDFontModelMenu extends Menu
                         implements ItemListener {
		private static final long serialVersionUID = 1L;
		Vector<TDFontModelCheckboxMenuItem> items = new Vector<TDFontModelCheckboxMenuItem>(3);

        TDFontModelMenu() {
            super("Font Model");
            add(new TDFontModelCheckboxMenuItem("Prefer Internal Fonts", this));
            add(new TDFontModelCheckboxMenuItem("Prefer System Fonts", this));
            add(new TDFontModelCheckboxMenuItem("System Fonts Only", this));
        }

        public void itemStateChanged(ItemEvent event) {
            CheckboxMenuItem item = (CheckboxMenuItem) event.getSource();
            String label = item.getLabel();
            try {
            	if (label.equals("Prefer Internal Fonts")) {
            		FontBroker.setFontModel(FontBroker.PREFER_INTERNAL_FONTS);
            	} else if (label.equals("Prefer System Fonts")) {
            		FontBroker.setFontModel(FontBroker.PREFER_SYSTEM_FONTS);
            	} else if (label.equals("System Fonts Only")) {
            		FontBroker.setFontModel(FontBroker.SYSTEM_FONTS_ONLY);
            	}

            	for (int i = 0; i < items.size(); i++) {
            		CheckboxMenuItem menuItem = items.elementAt(i);
            		menuItem.setState(menuItem.getLabel().equals(label));
            	}            	
            	eq.redraw();
            	eq.repaint();
            	scrollPane.doLayout();
            	
                // reload the current test by going from next to previous
                setNextEquation();
                setPreviousEquation();

            } catch (NumberFormatException e) {
            }
        }

        class TDFontModelCheckboxMenuItem extends CheckboxMenuItem {
			private static final long serialVersionUID = 1L;

			TDFontModelCheckboxMenuItem(String name,
                                     TDFontModelMenu listener) {
                super(name);
                listener.items.add(this);
                addItemListener(listener);
            }
        }
    }

    class TDWindowAdapter extends WindowAdapter {
        public void windowClosing(WindowEvent e) {
            System.exit(0);
        }
    }

    class TDFileMenu extends Menu implements ActionListener {
		private static final long serialVersionUID = 1L;

		TDFileMenu() {
            super("File");
            add(new MenuItem("Open...", new MenuShortcut('O')));
            add(new MenuItem("Save as...", new MenuShortcut('S')));
            add(new MenuItem("-"));
            add(new MenuItem("Exit", new MenuShortcut('Q')));
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            if (action.equals("Open...")) {
                String fileName = getFileName("Open", FileDialog.LOAD);
                if (fileName != null) {
                    System.out.println("\nLoading from file: " + fileName);
                    initFromFile(fileName);
                    System.out.println(inputVector.size() + " tests in file.");
                    repaint();
                }
            } else if (action.equals("Save as...")) {
                String fileName = getFileName("Save", FileDialog.SAVE);
                if (fileName != null) {
                    System.out.println("\nSaving answers to : " + fileName);
                    writeAnswers(fileName);
                }
            } else if (action.equals("Exit")) {
                System.exit(0);
            }
        }
    }

    class TDViewMenu extends Menu implements ActionListener {
		private static final long serialVersionUID = 1L;

		TDViewMenu() {
            super("View");
            add(new MenuItem("Raw MathML Source", new MenuShortcut('R')));
            add(new MenuItem("Presentation Source", new MenuShortcut('P')));
            add(new MenuItem("Normalized Source", new MenuShortcut('N')));
            add(new MenuItem("Content Source", new MenuShortcut('C')));
            addActionListener(this);
        }

        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            if (action.equals("Raw MathML Source")) {
                oh_raw.setVisible(true);
            } else if (action.equals("Presentation Source")) {
                oh_presentation.setVisible(true);
            } else if (action.equals("Normalized Source")) {
                if (normalizedRoot == null) {
                    TestDrive.this.setNormalizedRoot();
                }
                doh_normalized.setVisible(true);
            } else if (action.equals("Content Source")) {
                if (contentRoot == null) {
                    TestDrive.this.setContentRoot();
                }
                doh_content.setVisible(true);
            }
        }
    }

    /**
     * prompt the user for a filename
     * We need a FileDialog since we can do the necessary parsing of
     * <code>fd.getFile()</code>.
     * return a fully qualified path
     */
    protected String getFileName(String dialogName, int openMode) {
        FileDialog fd = new FileDialog(TestDrive.this, VersionInfo.getProduct() + ": " + dialogName, openMode);
        fd.setVisible(true);
        if (fd.getDirectory() != null && fd.getFile() != null) {
            String fileName = fd.getFile();
            // strip a trailing ".*.*" from the chosen name
            if (fileName.endsWith(".*.*")) {
                fileName = fileName.substring(0, fileName.length() - 4);
                fd.setFile(fileName);
            }
            return fd.getDirectory() + fileName;
        }
        return null;
    }

    /**
     * collect the users answers and save them to a file.
     * It is assumed that there are enough user answers to the test
     * cases so that it is meaningful to write them.
     */
    protected void writeAnswers(String file) {
        PrintStream ansout = null;

        try {
            ansout = new PrintStream(new FileOutputStream(file));
        } catch (IOException ee) {
            System.out.println("problems opening answer file...");
            return;
        }
        if (!initialComments.equals("")) {
            ansout.print(initialComments);
        }
        if (!initialLine.equals("")) {
            ansout.print(initialLine);
        }
        for (int i = 0; i < inputVector.size(); i++) {
            FileInput input = inputVector.elementAt(i);
            input.write(ansout);
        }
        ansout.close();
    }

    //================================================================
    // content exception classes
    //================================================================
    public static class EqualityException extends Exception {
        private static final long serialVersionUID = 1L;

		EqualityException(String message) {
            this.message = message;
        }
        public String message;
    }

    private String equalityErrorMessage(String prefix, String a, String message,
        String b, String postfix) {
        return prefix + " " + a + " " + message + " " + b;
    }

    /** Return true if the subtrees (roots included) are equal,
     *  otherwise throw an EqualityException with the reason.
     *  For leaf nodes, compare the node data.
     */
    public boolean treeEqualityCheck(ContentBox a, ContentBox b)
            throws EqualityException {
        boolean areSame = true;

        // root names must match
        if ((a.name != null) && (b.name != null)) {
            areSame &= a.name.equals(b.name);
            if (!areSame) {
                throw new EqualityException(equalityErrorMessage(
                    "Node", a.name, "differs from", b.name, ""));
            }
        } else if (a.name != null || b.name != null) {
            throw new EqualityException(equalityErrorMessage(
                "Node", a.name, "differs from", b.name, ""));
        }

        // must have the same number of children
        areSame &= (a.getNumChildren() == b.getNumChildren());
        if (!areSame) {
            throw new EqualityException(equalityErrorMessage(
               "Node", a.name, "differs in number of children from", b.name, ""));
        }

        // if they have no children, check the node data
        if (a.getNumChildren() == 0) {
            if ((a.getUData() != null) && (b.getUData() != null)) {
                areSame &= a.getUData().equals(b.getUData());
                if (!areSame) {
                    throw new EqualityException(equalityErrorMessage(
                        "node data '", a.getAData(), "' differs from '", b.getAData(), "'"));
                }
            } else if (a.getUData() != null || b.getUData() != null) {
                throw new EqualityException(equalityErrorMessage(
                    "node data '", a.getAData(), "' differs from '", b.getAData(), "'"));
            }        
        }

        for (int i = 0; i < a.getNumChildren(); i++) {
            try {
                areSame &= treeEqualityCheck((ContentBox) a.getChild(i),
                                            (ContentBox) b.getChild(i));
            } catch (ClassCastException e) {
                // some children may be plain Box instances; skip them
            }
        }

        return areSame;
    }

    private String nodeName(Box a) {
        String name = a.getClass().getName();
        return name.substring(name.lastIndexOf(".") + 1);
    }

    /** Throw an EqualityException with the reason if the subtrees
     * (roots included) are not equal.
     * For leaf nodes, compare the node data.
     */
    public boolean normalizedTreeEqualityCheck(Box a, Box b)
            throws EqualityException {
        boolean areSame = true;

        areSame &= a.getClass().getName().equals(b.getClass().getName());
        if (!areSame) {
            throw new EqualityException(equalityErrorMessage("node", nodeName(a), "differs from", nodeName(b), ""));
        }

        // must have the same number of children unless they are MSCripts
        // (which can vary by +1 or -1)
        areSame &= (a.getNumChildren() == b.getNumChildren());
        if (!areSame) {
        if (!(a instanceof MScripts) ||
                (Math.abs(a.getNumChildren() - b.getNumChildren()) != 1)) {
            throw new EqualityException(equalityErrorMessage("node", nodeName(a), "differs in the number of children from", nodeName(b), ""));
        }
        }

        areSame = true;
        // if they have no children, check the node data
        if (a.getNumChildren() == 0) {
            if ((a.getUData() != null) && (b.getUData() != null)) {
                areSame &= a.getUData().equals(b.getUData());
                if (!areSame) {
                    throw new EqualityException(equalityErrorMessage(
                        "node data '", a.getAData(), "' differs from '", b.getAData(), "'"));
                }
            } else if (a.getUData() != null || b.getUData() != null) {
                throw new EqualityException(equalityErrorMessage(
                    "node data '", a.getAData(), "' differs from '", b.getAData(), "'"));
            }
        }

        // assume space boxes are for spaces (ie not the proper child) and skip them
        int bi = 0;
        for (int ai = 0; ai < a.getNumChildren(); ai++) {
            Box achild, bchild;
            achild = a.getChild(ai);
            bchild = b.getChild(bi);
            if (achild.getClass().getName().equals("welmefen.schema.Box")) {
                ai++;
                achild = a.getChild(ai);
            }
            if (bchild != null && bchild.getClass().getName().equals("welmefen.schema.Box")) {
                bi++;
                bchild = b.getChild(bi);
            }
            if (achild != null) {
                if (bchild != null) {
                    areSame &= normalizedTreeEqualityCheck(achild, bchild);
                } else {
                    areSame = false;
                }
            } else if (bchild != null) {
                areSame = false;
            }
            bi++;
        }

        return areSame;
    }
}
