/*
 * Reads macro definitions written as a backslash, the word define, a braced macro name, an
 * optional bracketed argument count and a braced body. Each Macro is stored by name, and input
 * strings are rewritten by substituting those macros. The constructor runs parseMacroDefs, which
 * walks the definition stream with the field tokenizer st: parseDefine calls parseLHS for the name
 * and count, then parseRHS for the brace-balanced body, and records the Macro in macrotable.
 * expandString repeats whole-string substitution passes, each with its own tokenizer, until a pass
 * changes nothing, and throws when too many passes still change the text. Both public methods are
 * synchronized, as they share the macro table and the object's fields.
 */
package welmefen.parser.webtex;

import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;

import welmefen.resources.Messages;

public class WebtexMacroParser 
{
    /**
     * Cap on expansion passes: the 101st pass that still changes the text throws, which stops a
     * macro whose body contains its own name from expanding forever.
     */
    static final int MAX_RECURSE = 100;
    /**
     * Result of the last successful expandString call, which also returns it.
     */
    public String expanded;
    /**
     * Maps a macro name, stored with its leading backslash, to its Macro; a later definition with
     * the same name replaces the earlier one.
     */
    private Hashtable macrotable = new Hashtable ();
    /**
     * Brace nesting inside the body that parseRHS is reading; a balanced body brings it back to 0
     * before the next definition.
     */
    private int recursedepth = 0;
    /**
     * Tokenizer over the definition stream; parseDefine, parseLHS and parseRHS each advance it and
     * expect it where the previous step left it.
     */
    MacroTokenizer st;
    private static PrintStream out = System.out;
    /**
     * A parse failure is printed, not thrown: macros defined before the bad definition stay in the
     * table, and the rest of the stream is not read.
     */
    public WebtexMacroParser(Reader macrodefstream)
    {
        try{
            parseMacroDefs(macrodefstream);
        } catch (Exception e) 
        {
            System.out.println(
            "**********  Error Parsing Macros ***********");
            out.println(e.getMessage());
            System.out.println(
                "********************************************\n");
        }
    }
    /**
     * Each pass tokenizes current and rebuilds it in newcurrent with a state machine. State 0
     * copies tokens, state 1 follows a backslash and decides whether the next word is a known
     * macro, and state 2 reads the braced arguments of a macro that takes some. Macros that appear
     * inside a substituted body are expanded on the next pass. The method uses a local tokenizer
     * that shadows the field st, so it leaves definition parsing state alone.
     */
    public synchronized String expandString(String toexpand)
        throws Exception
        {
            int state=0;
            int passes=0;
            MacroTokenizer st;
            Macro currentmacro = null;
            String newcurrent = "";
            // Works on a copy of the input, so the pass loop can replace current freely.
            String current = new String(toexpand.toCharArray());
            for(;;) {
                StringReader sr=new StringReader(current);
                try{
                    st = new MacroTokenizer(sr);
                    state=0;
                    st.nextToken();
                    while (st.ttype != st.TT_EOF)
                    {
                        switch(state)
                        {
                        case 0:
                            if (st.ttype == '\\')
                                state=1;
                            else if (st.ttype == st.TT_WORD)
                                newcurrent = newcurrent+st.sval;
                            else
                                newcurrent = newcurrent+(char)st.ttype;
                            break;
                        case 1:
                            // Words that are not defined macros are copied back with their
                            // backslash.
                            if (st.ttype == st.TT_WORD && 
                                ! macrotable.containsKey("\\"+st.sval))
                            {
                                newcurrent = newcurrent+"\\"+st.sval;
                                state = 0;
                            }
                            else if (st.ttype != st.TT_WORD)
                            {
                                //punctuation escaped out
                                newcurrent = newcurrent+"\\"+(char)st.ttype;
                                state = 0;
                            }
                            else
                            {
                                // The word is known to be in the table here, so the lookup finds a
                                // Macro.
                                currentmacro = (Macro) macrotable.get("\\"+st.sval);
                                // For a macro with arguments, the nextToken at the loop bottom
                                // moves to the token after the name, which state 2 requires to be
                                // an opening brace.
                                if (currentmacro.numargs > 0)
                                    state = 2;
                                else
                                {
                                    newcurrent = newcurrent+currentmacro.replacement;
                                    state = 0;
                                }
                            }
                            break;
                        case 2:
                            /* very similar to the parseRHS function */
                            int depth=0;
                            String[] args = new String[currentmacro.numargs];
                            for (int j=0;j<currentmacro.numargs;j++)
                                args[j] = new String("");
                            int i=0;
                            while (i<currentmacro.numargs) 
                            {
                                // Each argument must begin directly with an opening brace; any
                                // other token throws.
                                if (st.ttype == '{')
                                {
                                    st.nextToken();
                                    while (true) {
                                        if (st.ttype == st.TT_WORD)
                                            args[i]=args[i]+st.sval;
                                        else if (st.ttype == '}')
                                        {
                                            if (depth == 0)
                                            {
                                                // The argument's closing brace is consumed, so after
                                                // the last argument st already sits one token past
                                                // it.
                                                st.nextToken();
                                                break;
                                            }
                                            else
                                            {
                                                args[i]=args[i]+(char)st.ttype;
                                                depth--;
                                            }
                                        }
                                        else if (st.ttype == (int)'{')
                                        {
                                            args[i]=args[i]+(char)st.ttype;
                                            depth++;
                                        }
                                        else if (st.ttype == st.TT_EOF)
                                            throw new 
                                                Exception(Messages.getString("unexpected EOF in rhs of macro '{0}'",                                                              currentmacro.name));
                                        else
                                            args[i]=args[i]+(char)st.ttype;
                                        st.nextToken();
                                    }
                                    i++;
                                }
                                else
                                    throw new 
                                        Exception(Messages.getString("no beginning '{' while expanding macro '{0}'",
                                                          currentmacro.name));
                            }
                            // Pushing that token back makes the nextToken at the loop bottom
                            // return it again, so state 0 handles it instead of dropping it.
                            st.pushBack();
                            String r = currentmacro.replacement;
                            int idx=0;
                            for (i=0;i<currentmacro.numargs;i++)
                            {
                                // Each #k placeholder becomes argument k. The search resumes after
                                // the inserted text, so a # sequence inside an argument is not
                                // substituted again. For body #1+#1 and argument a, the result is
                                // a+a.
                                for (idx=r.indexOf("#"+(i+1));idx>=0;idx=r.indexOf("#"+(i+1), idx+args[i].length()))
                                {
                                    String before = r.substring(0,idx);
                                    String after = r.substring(idx+2);
                                    r = before+args[i]+after; 
                                }
                            }
                            newcurrent = newcurrent+r;
                            state = 0;
                            break;
                        }
                        st.nextToken();
                    }
                    // Input that ends right after a backslash keeps the backslash; input that ends
                    // right after the name of a macro taking arguments keeps that name unexpanded.
                    if (state == 1)
                        newcurrent = newcurrent+"\\";
                    else if (state == 2)
                        newcurrent = newcurrent+currentmacro.name;
                }
                finally
                {
                    sr.close();
                }
                // A pass that leaves the text unchanged means no macro remains to expand.
                if (newcurrent.equals(current))
                {
                    /* Macros finished; we're done */
                    expanded = current;
                    break;
                }
                else
                {
                    // passes counts only passes that changed the text.
                    if (++passes>MAX_RECURSE)
                        throw new Exception(Messages.getString("recursion limit reached in macro expansion"));
                    current = newcurrent;
                    newcurrent = "";
                }
            }
            return expanded;
        }
    
    /**
     * Only a backslash can start a definition. Tokens whose type value is at most the space
     * character are skipped between definitions, and any other token throws.
     */
    public synchronized void parseMacroDefs(Reader in) throws Exception
        {
            st = new MacroTokenizer(in); 
            st.nextToken(); 
            
            while(st.ttype!=st.TT_EOF)
            {
                switch(st.ttype) {
                case '\\':
                    parseDefine();
                    break;
                default:
                    if (st.ttype > ' ')
                        throw new 
                            Exception(Messages.getString("macro definition must start with a '\\'"));
                }
                st.nextToken();
            }
        }

    /**
     * Expects st on the backslash; checks for the define word and an opening brace, then leaves st
     * on that brace for parseLHS.
     */
    private void parseDefine() throws Exception
        {
            st.nextToken();
            if(st.ttype==st.TT_EOF)
                throw new Exception(Messages.getString("unexpected EOF after '\\'"));
            if (st.ttype != st.TT_WORD || !st.sval.equals("define"))
                throw new Exception(Messages.getString("no {0} keyword after '\\'",                                                                               "define"));
            st.nextToken();
            if(st.ttype==st.TT_EOF)
                throw new Exception(Messages.getString("unexpected EOF after {0} keyword",                                                                "define"));
            else if(st.ttype!='{')
                throw new Exception(Messages.getString("no '{' after {0} keyword",                                                                "define"));
            Macro m = new Macro();
            parseLHS(m);
            parseRHS(m);
            // The macro is stored only after both sides parse, so a failing definition adds
            // nothing to the table.
            macrotable.put(m.name,m);
        }

    /**
     * Reads the braced macro name and an optional bracketed argument count. When no count follows,
     * the token just read is pushed back so parseRHS reads it again as the body's opening brace.
     */
    private void parseLHS(Macro m) throws Exception
        {
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                throw new Exception(Messages.getString("unexpected EOF after '{'"));
            else if (st.ttype != '\\')
                throw new Exception(Messages.getString("macro name must start with a '\\'"));
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                throw new Exception(Messages.getString("unexpected EOF after ''"));
            else if (st.ttype != st.TT_WORD)
                throw new Exception(Messages.getString("invalid macro name"));
            else
                m.name = "\\"+st.sval;
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                throw new 
                    Exception(Messages.getString("unexpected EOF after arg count in macro name '{0}'", m.name));
            else if (st.ttype != '}')
                throw new 
                        Exception(Messages.getString("no closing '}' macro name '{0}'",
                        m.name));
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                throw new Exception(Messages.getString("unexpected EOF after macro name '{0}'",                                                                  m.name));
            else if (st.ttype != '[')
                st.pushBack();
            else if (st.ttype == '[')
            {
                st.nextToken();
                if (st.ttype == st.TT_EOF)
                    throw new 
                        Exception(Messages.getString("unexpected EOF after arg count in macro name '{0}'",
                                          m.name));
                // Collects non-word tokens up to the closing bracket; a word token stops the loop
                // and leads to the missing-bracket error. If the digits arrive as single-character
                // tokens, [2] gives num_st 2 and numargs 2; an empty [] fails parseInt and is
                // reported as an invalid count.
                String num_st="";
                while (st.ttype != ']' && st.ttype != st.TT_WORD && st.ttype!=st.TT_EOF)
                {
                    num_st = num_st+(char)st.ttype;
                    st.nextToken();
                }
                if (st.ttype == st.TT_EOF)
                    throw new 
                        Exception(Messages.getString("unexpected EOF after arg count in macro name '{0}'",
                                          m.name));
                else if (st.ttype != ']')
                {
                    throw new 
                        Exception(Messages.getString("no closing ']' after arg count in macro name '{0}'",
                                          m.name));
                }
                try {
                    m.numargs = Integer.parseInt(num_st);
                }
                catch(NumberFormatException e)
                {
                    throw new 
                        Exception(Messages.getString("invalid arg count given in macro name '{0}'",
                                          m.name));
                }
            }
        }
    
    /**
     * Appends the braced body to the macro's replacement one token at a time; inner brace pairs
     * are kept, and the outer closing brace ends the body without being copied.
     */
    private void parseRHS(Macro m) throws Exception
        {
            st.nextToken();
            if (st.ttype == st.TT_EOF)
                throw new Exception(Messages.getString("unexpected EOF after macro name '{0}'",                                                                  m.name));
            else if (st.ttype != '{')
                throw new Exception(Messages.getString("no beginning '{' in rhs of macro name '{0}'",
                                          m.name)); 
            st.nextToken();
            while (true)
            {
                if (st.ttype == st.TT_WORD)
		{
		    m.replacement=m.replacement+st.sval;
		}
                else if (st.ttype == '}')
                {
                    // Only the brace matching the body's opening brace ends it; for the body
                    // {a{b}} the text kept is a{b}.
                    if (recursedepth == 0)
                        break;
                    else
                    {
                        m.replacement = m.replacement + (char)st.ttype;
                        recursedepth--;
                    }
                }
                else if (st.ttype == (int)'{')
                {
                    m.replacement = m.replacement + (char)st.ttype;
                    recursedepth++;
                }
                else if (st.ttype == st.TT_EOF)
                    throw new 
                        Exception(Messages.getString("unexpected EOF in rhs of macro '{0}'",
                                          m.name));
                else
                    m.replacement=m.replacement + (char)st.ttype;
                st.nextToken();
            }
        }
}
