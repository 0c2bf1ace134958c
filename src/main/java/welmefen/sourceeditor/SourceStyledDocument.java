package welmefen.sourceeditor;

import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import welmefen.app.Equation;
import welmefen.parser.mathml.MathMLDictionary;
import welmefen.parser.mathml.ParseException;
import welmefen.parser.mathml.mathml;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.sourceeditor.SourceStyler.StyledText;

/**
 * A StyledDocument class for the SourceEditor. The SourceStyledDocument
 * handles all the syntax highlighting, pretty printing(by request), and
 * error alerting for the SourceEditor. It determines which attribute
 * profiles to apply based on the results from the SourceStyler.
 * 
 */

public class SourceStyledDocument extends DefaultStyledDocument{

    private static final long serialVersionUID = 1L; //serialVersionUID
	
    private int ppIndent  = 4;          //indent size for pretty printing
    private boolean isStandAlone = false;
    
    private SourceStyler styler;                //SourceStyler class
    private SourceEditorTextPane textPane;      //the sourceEditorTextPane
    private SourceEditorUtil editorUtil;        //SourceEditorUtil
    private Vector<welmefen.sourceeditor.SourceStyler.StyledText> tokens;	//tokens from the styler
    private mathml parser;	//the mathml parser to check the text
    private Equation eq;	//equation for parsing

    /**
     * -1 means no parse error is pending. Any other value is the character offset reported by the
     * parser, which showParsingErrors() consumes and then clears.
     */
    private int errOffset;
    /**
     * Set when a stand-alone operation works on the selected text. selectionOffset then shifts
     * token indices into document positions. createPPString() resets all three fields to false and
     * 0.
     */
    private boolean selection;
    private int selectionOffset;
    private int selectionEnd;
    private int selectionLength;
	
    private UndoableEditSupport undoSupport;
    
    /**
     * Constructor 
     * @param pane
     */
    public SourceStyledDocument(SourceEditorTextPane pane){
        //save the TextPane
        textPane = pane;
        init(); //call the local init() method
    }

    
    //create the styler 
    private void init(){
       
            addDocumentListener(new SourceDocumentListener());
    	
        styler = new SourceStyler(); 	//create the styler
        parser = new mathml(); 		//create the mathml parser
       
        initEq(); 	//init the equation/parser
        errOffset = -1; //set the errOffset to -1
        
        selection = false;
        selectionOffset = 0;
        selectionLength = 0;
        
        undoSupport = new UndoableEditSupport(this);
    }

    //init the equation/parser
    private void initEq(){
        eq = new Equation();
        eq.setRoot(new Box(eq),new ContentBox(eq));
        eq.initBG();
        eq.initFG();
    }

	@Override
	protected void fireUndoableEditUpdate(UndoableEditEvent e) {
        // forward the edit to the undo support as well
		super.fireUndoableEditUpdate(e);
	    UndoableEdit edit = e.getEdit();
		// undoSupport is assigned only in init(), or through setUndoSupport(). An edit fired while
		// it is null still reaches ordinary listeners but is not posted here.
		if( undoSupport != null )
	        undoSupport.postEdit(edit);
	}


    /**
     * Call all the validation functions
     * @throws ParseException
     * @see    validateMathML()
     * @see    highlightSyntax()
     */
    public void validateHighlightText() throws ParseException{
    	validateMathML(); //validate the text is correct MathML
        highlightSyntax(); //highlight the Syntax of the text
    }

    /**
     * Validate the text by using the mathml parser. If parsing fails,
     * the area of the error is highlighted and the ParseException is
     * rethrown.
     * @throws ParseException
     * @see    ParseException
     */
    public void validateMathML() throws ParseException{
        String docContents;

        // Only ParseException leaves this method. Any other exception from the parse is discarded.
        try{

            // Each call parses into a fresh Equation, so the parse fills an empty markup root.
            initEq();
            docContents = getDocContents();
            parser.parse(docContents, eq.markupRoot);
            
        }catch(ParseException pe){
            //remember the offset where the error occurred
            undoSupport.beginUpdate();        	
            // Everything from beginUpdate() to endUpdate() forms one undo step. errOffset must be
            // set before showParsingErrors(), which reads it and resets it to -1.
            // highlightSyntax() runs first so the error style lands on top of the fresh syntax
            // colours instead of being overwritten by them.
            errOffset = pe.getErrorOffset() + getLength() - getDocContents().length();
            highlightSyntax();
            showParsingErrors();        	
            undoSupport.endUpdate();
            throw pe;
        }catch(Exception anyE){
            //do nothing but catch the exception
        }
    }

    /**
     * Call the SourceStyler to split the text into the styled attributes
     * and then apply those attributes to the text the user has entered in
     * the SourceEditor.
     * @see    setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace)
     */
    public void highlightSyntax(){
        StyledText styText;

        try {
        	
            if(isStandAlone ){
            	
            	// only the selected text is highlighted
            	
            	String text = textPane.getSelectedText();

            	if( text != null ){

                    selection = true;
                    selectionOffset = textPane.getSelectionStart();
                    selectionEnd = textPane.getSelectionEnd();
                    selectionLength = selectionEnd-selectionOffset;

                    tokens = styler.splitText(text);
            	}
            } else {
                tokens = styler.splitText(getText(0, getLength()));	//get the styledtext objs
            }
            
            // All the setCharacterAttributes calls below form one compound undo edit. When an
            // outer beginUpdate() is already open, as in validateMathML() or createPPString(),
            // they join that outer edit.
            undoSupport.beginUpdate();
            
            //for every StyledText obj given back from the styler
            for(Iterator<StyledText> it = tokens.iterator(); it.hasNext();){
                // Token indices count from the start of the split text, and selectionOffset shifts
                // them into the document. It is 0 after init() and after createPPString(), so
                // whole-document tokens are not shifted.
                styText = it.next(); //get the next StyledText obj

                //set the style of the word/tag based on the type
                int offs = styText.getIndex()+selectionOffset; // starting index
                int length = styText.getLength(); // length of text
                //get the style of the StyledText obj
                SimpleAttributeSet attr2 = styler.getAttr(styText.getAttr());

                //highlight the text in the TextPane using these new parameters
                setCharacterAttributes(offs, length, attr2, true);
            }
            
            // This loop runs after the token loop so the styler's attribute spans replace the
            // styling just applied to the same characters.
            for(Iterator<StyledText> it = styler.getAttArray().iterator(); it.hasNext();){
                styText = it.next(); //get the next StyledText obj

                //set the style of the word/tag based on the type
                int offs = styText.getIndex()+selectionOffset; // starting index
                int length = styText.getLength(); // length of text
                //get the style of the StyledText obj
                SimpleAttributeSet attr2 = styler.getAttr(styText.getAttr());

                //highlight the text in the TextPane using these new parameters
                setCharacterAttributes(offs, length, attr2, true);
            }
            
            undoSupport.endUpdate();
            
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Iterates through every token(tag) inside of the document and
     * indents that tag by a default amount of four spaces(" "). If
     * a tag is a self closing tag or is a begin and end tag(ie. --
     * no children), then nothing special will be done to it. The
     * following example MathML expression shows the final output
     * of the pretty printed MathML expression:
     * <br><br>
     * <code>
     * <math>                 <-- indent = 0<br>
     *      <apply>           <-- indent = 4<br>
     *          <sin/>        <-- indent = 8<br>
     *          <ci>x</ci>    <-- indent = 8<br>
     *      </apply>          <-- indent = 4<br>
     * </math>                <-- indent = 0<br>
     * </code>    
     */
    public void writePrettyPrintedString(){
        int index = -1; //position in the Vector
        int indent = 0; //number of spaces to indent

        StyledText nextText = null; //next StyledText obj in the Vector
        StyledText compareWith = null; //compare this with nextText
        StyledText styText; //styledText read from the Vector

        // Holds tokens whose end tag has not been matched yet. Every token is pushed, not only
        // tags.
        Stack<StyledText> compareStack = new Stack<StyledText>(); //stores the tokens to be compared
        String compSubStr = ""; //a substring of the compareTo String
        boolean foundMatch = false; //have we found a matching end tag?
       
        
        try {
			
        	if( isStandAlone ){
        		
        		// only the selected text is pretty printed
        		
        		String text = textPane.getSelectedText();
        		
        		if( text != null ){
        			
        			selection = true;
        			selectionOffset = textPane.getSelectionStart();
        			selectionEnd = textPane.getSelectionEnd();
        			selectionLength = selectionEnd-selectionOffset;

        			tokens = styler.splitText(text);
        		}
        	} else {
        		tokens = styler.splitText(getText(0, getLength()));
        	}
        	
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
        
        // getAttr() codes used here: 1 is a tag, 0 is data, 2 is a comment. The running indent is
        // the level of the innermost open tag.
        for(Iterator<StyledText> it = tokens.iterator(); it.hasNext();){
        	foundMatch = false; //reset foundMatch for every nextText
        	//get the next token
            styText = it.next(); 
            //push the token onto the compareStack
            compareStack.push(styText);

            //if the token is a TAG then we need to compare it with
            //the other tokens in the compareStack
            if(styText.getAttr()==1){ //tag
                // The first token on the stack starts the outermost level at indent 0.
                if(compareStack.size()==1){
                    indent=0;
                    styText.setIndent(indent);
                    continue;
                }else
                    index = compareStack.indexOf(styText);

                /*here we need to traverse from the index of the most
                  recently added token to the first token in the list.
                  If there is an endTag that does not have another token
                  that has a structure of begTag/endTag, then we will
                  need it's index and remove that token. This begTag and
                  endTag can have unlimited number of children inside of
                  them.  The second time it iterates through, it will
                  check to see if there is a endTag that is not the most
                  recently added token, and will then remove that token
                  until there's a begTag that has no more endTags inside
                  it. */	
                for(int n = index-1;n>=0;n--){
                	//get the next token to compare
                	nextText = compareStack.get(n);
                    //if there is a TAG...we are golden
                    if(nextText.getAttr()==1){
                    	
                        //make the substring of the token
                        //for the comparison iteration
                        if(nextText.getLength()>1){
                            // Drops the first and last characters, so "<mi mathvariant='bold'>"
                            // gives "mi mathvariant='bold'".
                            compSubStr =
                                nextText.getContent().substring(1, nextText.getLength()-1);
                        }

                        //set the text that we will compare to
                        compareWith = styText;
                        
                        // A '/' at index 1 marks an end tag such as "</mi>".
                        int end = compareWith.getContent().indexOf('/');
                        //this token is an end tag
                        if( end == 1 ){
                            /* 
                             Flag the endTag as such and compare it to
                             the previous token in the Stack
                             */
                            compareWith.setEndTag(true);

                            //test to see if the tag names match up
                            String compareWithSub =
                                compareWith.getContent().substring(
                                    2, compareWith.getLength()-1);
                            // The end tag's name ("</mi>" gives "mi") only has to occur inside the
                            // candidate's text for a match, not equal it.
                            int comp=compSubStr.indexOf(compareWithSub);

                            //if we found a match..just move on
                            if(comp!=-1){
                                /*
                                  This is the correct begTag/endTag
                                  combo so we need to remove everything
                                  in the Stack added AFTER this token,
                                  and set the indentation to be the
                                  same as the begTag was.
                                 */
                                compareWith.setIndent(nextText.getIndent());
                                // Stepping one level below the matched begin tag means the next
                                // opening tag, which adds ppIndent, lands on the begin tag's own
                                // level. Example: <apply> at 4 closes, indent becomes 0, and a
                                // following <ci> gets 4.
                                indent = nextText.getIndent()-ppIndent;
                                //we found a match, so remove everything
                                //up to the Token that was matched!
                                while(compareStack.size()>n){
                                    // Pops down to size n. This removes the matched begin tag and
                                    // everything pushed after it, including this end tag.
                                    compareStack.pop();
                                }
                                foundMatch = true; //we found a match!
                                // Ends the backward scan at the nearest match.
                                n=-1; //get out of the for loop
                            }
                        }
                    }
                }

                if(!foundMatch){
                	int end = styText.getContent().indexOf('/');
                	int qend = styText.getContent().indexOf("?>");
                    // An opening tag has no '/' just before its '>' and is not a processing
                    // instruction, so it opens a new level. Example: "<sin/>" has '/' at 4 =
                    // length 6 - 2, so it takes the else branch.
                    if(end!=styText.getLength()-2&&qend==-1){
                        indent+=ppIndent;
                        styText.setIndent(indent);
                    }else{
                        // Self-closing tags and processing instructions sit one level deeper than
                        // the running indent without changing it. They are popped because nothing
                        // will close them.
                        styText.setEndTag(true);
                        //remove this item
                        compareStack.pop();
                        indent+=ppIndent;
                        styText.setIndent(indent);
                        indent-=ppIndent;  
                    }
                }
            } else if( styText.getAttr()==0){ //data
                // Data sits one level inside its parent, and the running indent is restored
                // afterwards.
                indent+=ppIndent;
                styText.setIndent(indent);
                indent-=ppIndent;
            }
        }

        // The returned string is not needed here, because createPPString() writes it into the
        // document itself.
        createPPString();
    }
    
    //create the string of the properly indented text
    private String createPPString(){
        String newLine = "\n";
        String ppString = "";
        String spaces = "";
        StyledText styText;
        
        for(Iterator<StyledText> it = tokens.iterator(); it.hasNext();){
            styText = it.next();
            
            // spaces is rebuilt for each token from its own indent and cleared at the end of the
            // loop.
            for(int x = 0; x < styText.getIndent(); x++)
                spaces+=" ";
                
            // Each tag normally gets its own indented line. Data and comment tokens are appended
            // as they are, with no computed indent and no newline, so they join the line of the
            // surrounding tags. Tags containing "mglyph" or "sep" are also written inline.
            if(styText.getAttr()==1){ //tag
            	// For a special tag whose neighbour is text rather than a tag, the begin tag keeps
            	// its indent but drops its newline, and the end tag drops its indent. This keeps
            	// "<mi>x</mi>" on one line.
            	boolean special = checkSpecialTag(styText.getContent());
            	boolean spApply = doesSpecialApply(styText);
            	
            	// A processing instruction is written inline when it sits between a begin tag and
            	// an end tag, and otherwise on its own indented line.
            	if(styText.getContent().indexOf("<?")!=-1){
            		if(isInTag(styText))
            			ppString+=(styText.getContent());
            		else
            			ppString+=(spaces+styText.getContent()+newLine);
            	}else if(!styText.isEndTag() && special && spApply)
            		ppString+=(spaces+styText.getContent());
            	else if(styText.isEndTag() && special && spApply)
            		ppString+=(styText.getContent()+newLine);
            	else if(styText.getContent().indexOf("mglyph")!=-1 || styText.getContent().indexOf("sep")!=-1)
            		ppString+=(styText.getContent());
            	else
            		ppString+=(spaces+styText.getContent()+newLine);
            }else if(styText.getAttr()==2) //comment
            	ppString+=(styText.getContent());
            else
            	ppString+=(styText.getContent());
            
            spaces="";
        }
        try {
        	
            undoSupport.beginUpdate();
            
			if( selection ){
				// This must run before replace(). It moves selectionOffset back over spaces before
				// the selection and recomputes selectionLength, so those spaces are replaced too.
				String nl = checkForNewline();
				// Matches the string's leading and trailing newline to what already surrounds the
				// selection. A newline is added in front when none precedes, and the final
				// character is dropped when a newline already follows.
				if( nl.equalsIgnoreCase("none") ){
					ppString = newLine + ppString;
				} else if( nl.equalsIgnoreCase("before") ){
					//keep the string as it is
				} else if( nl.equalsIgnoreCase("after") ){
					ppString = newLine + ppString.substring(0,ppString.length()-1);
				} else if( nl.equalsIgnoreCase("both") ){
					ppString = ppString.substring(0,ppString.length()-1);
				}
				
				replace(selectionOffset, selectionLength, ppString, null);
			} else {
				replace(0,getLength(),ppString, null);
			}
			
			// Reset before highlightSyntax() so that whole-document token offsets are not shifted.
			selection = false;
			selectionOffset = 0;
			selectionLength = 0;
			
		} catch (BadLocationException e) {
		}
       
		highlightSyntax();
		
		// Closing the update after highlightSyntax() groups the replace and the restyling into one
		// undo step.
		undoSupport.endUpdate();
        return ppString;
    }

    /**
     * This method searches for and highlights the area in which the error
     * occurred during parsing.
     * @see    errOffset
     */
    public void showParsingErrors(){
        //we have an offset
        int offSet = 0; //location to highlight in the SourceEditor
        int errlength = 0; //length of the text to highlight
        String ch = ""; //characters before the error
        
        //if there is an error all we need to do is paint it,
        //if not touch it
        if(errOffset!=-1){
        	
            undoSupport.beginUpdate();
            
            try {
                // errOffset is the end of the token the parser stopped at. Searches back from the
                // character before it to the nearest '<' and forward to the next '>', and the
                // highlighted span includes both. Example: "</mi>" at 21 to 25 with errOffset 26
                // gives offSet 21 and errlength 4, so five characters are replaced by the same
                // text in the error style. The backward search never tests position 0, so offSet
                // then stays 0.
                if(errOffset!=0){
                    //do highlighting of the text
                    //search BACKWARDS to find the offset
                    for(int n=errOffset-1;n>0;n--){
                        ch=getText(n, 1);
                        if(ch.equals("<")){
                            offSet = n;
                            break;
                        }
                    }//search FORWARDS to find the length
                    for(int n=errOffset-1;n<getLength();n++){
                        ch=getText(n, 1);
                        if(ch.equals(">")){
                            errlength = n-offSet;
                            break;
                        }
                    }
                }
                
                //do the highlighting of the error
                replace(offSet, errlength+1, getText(offSet,errlength+1), 
                	styler.getAttr(3)); //error style
                
                textPane.setCaretPosition(offSet);
            } catch (BadLocationException e) {
                System.out.println("Can't find parsing error");
                e.printStackTrace();
            }
            // Cleared so a later call does nothing until another parse error sets it again.
            errOffset = -1;
            
            undoSupport.endUpdate();
        }
    }

    //check if the tag is supposed to be indented
    private boolean checkSpecialTag(String tag){
    	boolean special = false;
    	String newTag = "";
    	
    	// Finds where the name starts. That is after a colon at index 2, as in "<m:mi>", or, in an
    	// end tag, after its colon. Otherwise it is after a '/' at index 1, or after '<'.
    	int begin = tag.indexOf(":");
    	int temp = tag.indexOf("/");
    	if(begin ==2 || temp ==1);
    	else begin = -1;
    	
    	if(begin==-1){
    		begin = tag.indexOf("/");
    		if(begin==-1 || begin>1)
    			begin = tag.indexOf("<");
    	}
    	
        // The name ends at the first space, else at a '/' past index 1, else at '>'. Examples:
        // "<mi>" and "</m:mi>" give "mi", and "<sin/>" gives "sin".
        int end = tag.indexOf(" ");
    	if(end==-1){
    		end = tag.indexOf("/");
    		if(end==-1 || end==1)
    			end = tag.indexOf(">");
    	}
    	newTag = tag.substring(begin+1,end);
    	
    	short tagVal = MathMLDictionary.getAnyKeyword(newTag);
    	//MathMLDictionary keyword ids of the special tags
    	short specialTags[] = {2, 4, 3, 169, 170, 6, 250};
    	// A result of -1 means the dictionary does not know the name, and such a tag is never
    	// special.
    	if(tagVal!=-1){
			for(int x = 0; x < specialTags.length; x++)
				if(tagVal==specialTags[x])
					special = true;
    	}
    	return special;
    }
    
    //check to see if the special tag applies
    private boolean doesSpecialApply(StyledText st){
    	boolean apply = true;
    	int index = tokens.indexOf(st);
    	StyledText compareText = null;
     	
    	// A begin tag looks at the token after it, and an end tag at the token before it. The
    	// special layout applies only when that neighbour is not a tag.
    	if(!st.isEndTag()){
    		if(index+1 >= tokens.size())
    			return false;
    		compareText=tokens.get(index+1);
    	}else
    		compareText=tokens.get(index-1);
    	
    	if(compareText.getAttr()==1) //tag
    		apply= false;
    	
    	return apply;
    }
    
    //is the tag in another tag?
    private boolean isInTag(StyledText tag){
	
	    	boolean intag = false;
	    	StyledText compareText = null;
	    	
	    	int index = tokens.indexOf(tag);
	    	int noOfTags = tokens.size();
	    	boolean begTag = false;
	    	boolean endTag = false;
	    	
	    	// The first and last tokens are never inside a tag.
	    	if(index != noOfTags-1 && index != 0){
	    		// Walks back to the nearest token that is neither data nor a processing
	    		// instruction. An end tag there means the instruction is not enclosed. The scan
	    		// stops before token 0.
	    		for(int x = index-1; x > 0; x--){
	    			compareText=tokens.get(x);
	    			if(compareText.isEndTag()){
	    				if(compareText.getContent().indexOf("<?")==-1)
		    				return intag;
	    			}else{
	    				if(compareText.getContent().indexOf("<?")!=-1);
	    				else if(compareText.getAttr()!=0){ //not data
	    					begTag=true;
	    					x = 0; 
	    				}
	    			}
	    		}
	    		
	    		// Then a later end tag that is not self-closing is needed. The last token is not
	    		// examined.
	    		for(int y = index+1; y < noOfTags-1; y++){
	    			compareText=tokens.get(y);
	    			if(compareText.isEndTag() && compareText.getContent().indexOf("/>")==-1){
	    				if(compareText.getContent().indexOf("/>")==-1){
		    				endTag=true;
		    				y = noOfTags;
	    				}
	    			}
	    		}
	    		
	    		if(begTag && endTag)
	    			intag = true;
	    	}
		return intag;
    }
    
    //find out whether the selection has a newline before and/or after it
    private String checkForNewline(){
    	
    	// Returns "none", "before", "after" or "both". A selection starting at offset 0 counts as
    	// preceded by a newline.
    	String newline = "none", ch = "";
    	int newOffset = selectionOffset;
    	
    	try {
    		if( selectionOffset != 0 ){
    			if( getText(selectionOffset, 1).equalsIgnoreCase("\n") ){
    				newline = "before";
    			} else {
    				// Skips back over spaces to a newline. Each skipped space moves newOffset back
    				// by one, widening the range to be replaced. Position 0 is not tested.
    				for( int n = selectionOffset-1; n > 0; n-- ){
    					ch = getText(n, 1);

    					if(ch.equals("\n")){
    						newline = "before";
    						n = 0;
    					}else if(ch.equalsIgnoreCase(" ")){
    						newOffset--;
    					} else n = 0;
    				}
    			}
    		} else {
    			newline = "before";
    		}

    		if( getText(selectionEnd, 1).equalsIgnoreCase("\n") ){
    			if( newline.equalsIgnoreCase("before") ){
    				newline = "both";
    			} else {
    				newline = "after";
    			}
    		} else {
    			// Spaces after the selection are skipped too, but unlike those before it they do
    			// not widen the range.
    			for( int n = selectionEnd; n < getLength(); n++ ){
    				ch = getText(n, 1);

    				if(ch.equals("\n")){
    					if( newline.equalsIgnoreCase("before") ){
    						newline = "both";
    					} else {
    						newline = "after";
    					}
    					n = getLength();
    				}else if(ch.equals(" ")||ch.equalsIgnoreCase("\n")){;
    			
    				} else n = getLength();
    				
    			}
    		}
    	} catch (BadLocationException e) {
    	}
    	
    	selectionOffset = newOffset;
    	selectionLength = selectionEnd-selectionOffset;
    	
    	return newline;
    }
    
    /**
     * Gets the String contents of the sourceEditor without
     * leading whitespace.
     * @return the document text
     */
    public String getDocContents(){
    	
    	String docContents = "";
        	
        try {
                docContents = getText(0,getLength());
        } catch (BadLocationException e) {
        }
        
		// Leading whitespace is dropped so the parser sees the markup first.
		while (docContents.length() > 0 && Character.isWhitespace(docContents.charAt(0))) 
			docContents = docContents.substring(1);
        
		return docContents;
    }

    /**
     * Gets the String contents of the sourceEditor.These contents will
     * either be formatted with <?cursor?> inside of them, or <?hlstart?>
     * and <?hlend?> to specify where the cursor position was or the
     * highlighted text was located in the text.
     * @return the tagged document text
     */
    public String getTaggedDocContents(){
        String docContents = "";
        String beforeTag = "";
        String afterTag = "";

        boolean debug = false;
        boolean carSet = false;

        boolean sSet = false;
        boolean eSet = false;

        int selStart = textPane.getSelectionStart();
        int selEnd = textPane.getSelectionEnd();
        int caretPos = textPane.getCaret().getDot();

        StyledText current = null;
        StyledText previous = null;
        
        // An empty selection counts as a caret, and otherwise the caret is ignored. Only one of
        // the two marker kinds is inserted.
        if(selStart == selEnd){
        	selStart = -1;
            selEnd = -1;
        }else
            caretPos = -1;

        try {
            docContents = getText(0,getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

        tokens = styler.splitText(docContents);
        
        for(Iterator<StyledText> it = tokens.iterator(); it.hasNext();){
            current = it.next();
            if(selStart!=-1){
                if(selStart==0);
                else if(current.getIndex()>selStart && !sSet){
                    previous=tokens.get(tokens.indexOf(current)-1);
                    if(selStart<previous.getIndex()+previous.getLength() || 
                                    selStart>current.getIndex()){
                        selStart = previous.getIndex();
                        sSet = true;
                    }else if(selEnd<previous.getIndex()+previous.getLength() ||
                                    selEnd>current.getIndex()){
                        selStart = current.getIndex();
                        sSet = true;
                    }else{
                        //set cursor at some position that is ON the <
                        //current position
                        selEnd = -1;
                        selStart = -1;
                        caretPos = current.getIndex();
                        carSet = true;
                    }
                }else if(current.getIndex()==selStart && !sSet){
                    selStart = current.getIndex();
                    sSet = true;
                }
                
                int currTokenIndex=tokens.indexOf(current);
                int tokensSize=tokens.size();
            	//create endHL!
                if(selEnd!=-1){
                    if(selEnd!=getLength() && currTokenIndex!=tokensSize-1){
                            if(current.getIndex()>=selEnd && !eSet){
                                selEnd = current.getIndex();
                                // selEnd is measured in the text after <?hlstart?> has been
                                // inserted before it, hence the added length.
                                selEnd += "<?hlstart?>".length();
                                eSet = true;
                            }
                    }else if(selEnd==getLength() && !eSet){
                        selEnd += "<?hlstart?>".length();
                        eSet = true;
                    }else{
                        // Past the last token, the end marker goes at the end of the shifted text.
                        if(!eSet)
                            selEnd += "<?hlstart?>".length()+(getLength()-selEnd);
                    }
                }
            }else{ //no selection: place the cursor
                if(!carSet)
                        if(caretPos>current.getIndex() && 
                                caretPos<=current.getIndex()+current.getLength()){
                            if(debug){
                                if(current.getAttr()==0)
                                    System.out.println("this is data: "+current);
                                else if(current.getAttr()==4)
                                    System.out.println("this is whitespace: "+current);
                                else if(current.getAttr()==1)
                                    System.out.println("this is tag: "+current);
                            }
                            // A caret strictly inside a tag or other non-data token moves to that
                            // token's end.
                            if(current.getAttr()!=0) //not data
                                caretPos = current.getIndex()+current.getLength();
                            else{
                                String data = current.getContent();
                                String leftData = data.substring(0,caretPos-current.getIndex());
                                // A caret inside a character reference moves past its ';'.
                                // Example: data "a&lt;b" at index 10 with the caret at 12 gives
                                // leftData "a&" and ';' at 4, so the caret moves to 15.
                                int index = leftData.lastIndexOf("&");
                                if(index>-1){
                                    index = data.indexOf(";", index);
                                    if(current.getIndex()+index>=caretPos){
                                        caretPos=current.getIndex()+index+1;
                                    }
                                }
                            }
                            carSet = true;
                        }
            }
        }

        if(selStart!=-1){
            // <?hlstart?> is inserted first because selEnd already includes its length.
            beforeTag = docContents.substring(0,selStart);
            afterTag = docContents.substring(selStart, docContents.length());
            docContents = beforeTag+"<?hlstart?>"+afterTag;

            beforeTag = docContents.substring(0,selEnd);
            afterTag = docContents.substring(selEnd, docContents.length());
            docContents = beforeTag+"<?hlend?>"+afterTag;
        }else{
            beforeTag = docContents.substring(0,caretPos);
            afterTag = docContents.substring(caretPos, docContents.length());
            docContents = beforeTag+"<?cursor?>"+afterTag;
        }
        
		// This loop always ends, since the text now holds a marker. Leading whitespace is dropped
		// as in getDocContents().
		while (Character.isWhitespace(docContents.charAt(0))) 
			docContents = docContents.substring(1);
        
		return docContents;
    }
    
    /**
     * Replaces all the newline characters in the document
     * with the System's default newline String.
     */
    public void switchToSystemNewlines(){
        String docContents = "";
        String newLine = System.getProperty("line.separator");
        
        try {
            docContents=getText(0, getLength());
        	// replaceAll takes a regex, but a separator of "\n" or "\r\n" holds no special
        	// characters. Where the separator is "\n", this changes nothing.
        	docContents = docContents.replaceAll("\n", newLine);
            replace(0, getLength(), docContents, null);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * Replaces all the newline characters in the document
	 * with the default newline String, "\n".
	 */
	public void switchToDefaultNewline(){
		String docContents = "";
		String newLine = System.getProperty("line.separator");
		
		try {
			docContents=getText(0, getLength());
			// Same regex reasoning as switchToSystemNewlines(). With a "\n" separator this changes
			// nothing.
			docContents = docContents.replaceAll(newLine, "\n");
			replace(0, getLength(), docContents, null);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
    
    protected class SourceDocumentListener implements DocumentListener{
		public void insertUpdate(DocumentEvent e){
		}

		public void removeUpdate(DocumentEvent e){
		}

		public void changedUpdate(DocumentEvent e){
		}
    }

	/**
	 * @return the selection
	 */
	public boolean isSelection() {
		return selection;
	}

	/**
	 * @param selection the selection to set
	 */
	public void setSelection(boolean selection) {
		this.selection = selection;
	}

	/**
	 * @return the ppIndent
	 */
	public int getppIndent() {
		return ppIndent;
	}

	/**
	 * @param ppIndent the ppIndent to set
	 */
	public void setppIndent(int ppIndent) {
		this.ppIndent = ppIndent;
	}

	public UndoableEditSupport getUndoSupport() {
		return undoSupport;
	}

	public void setUndoSupport(UndoableEditSupport undoSupport) {
		this.undoSupport = undoSupport;
	}
	/**
	 * @return the editorUtil
	 */
	public SourceEditorUtil getEditorUtil() {
		return this.editorUtil;
	}

	/**
	 * @param editorUtil the editorUtil to set
	 */
	public void setEditorUtil(SourceEditorUtil editorUtil) {
		this.editorUtil = editorUtil;
	}

	/**
	 * @param isStandAlone the isStandAlone to set
	 */
	public void setStandAlone(boolean isStandAlone) {
		this.isStandAlone = isStandAlone;
	}
	
	public static void main( String[] args ){
	}

	
	/**
	 * Reverses getTaggedDocContents(): it removes the markers and restores the caret or selection
	 * at their positions. Only one kind is handled, and <?cursor?> wins.
	 */
	public void processCursorOrHighlightPI(){
		try {
			String rawText = getText(0, getLength());
			if( rawText.indexOf("<?cursor?>") > -1 ){
				int cursorPos = rawText.indexOf("<?cursor?>");
				remove(cursorPos,"<?cursor?>".length());
				textPane.setCaretPosition(cursorPos);
			} else if ( rawText.indexOf("<?hlstart?>") > -1 ){
				int startHL = rawText.indexOf("<?hlstart?>");
				remove(startHL,"<?hlstart?>".length());
				textPane.setSelectionStart(startHL);
				// The text is re-read because removing <?hlstart?> moved <?hlend?> back by its
				// length.
				rawText = getText(0, getLength());
				int endHL = rawText.indexOf("<?hlend?>");
				remove(endHL,"<?hlend?>".length());
				textPane.setSelectionEnd( endHL );
			}
			
			highlightSyntax();
		} catch (BadLocationException e) {
		}
	}
	
}
