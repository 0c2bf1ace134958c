/*
 * Turns a numeric editor command ID into an edit of the equation at the cursor. Most IDs build a
 * template box through a Template factory, always parented on the cursor's current parent, and
 * pass it to the frame's insertBoxFromToolbar. Combining-mark IDs go to insertCombining instead,
 * and one ID hands raw MathML text to insertMathMLAtCursor. The accelerator description is
 * filtered once at the start, and only the IDs that read free text use it. No state is kept
 * between calls, and every handled branch reads the equation's cursor, so the cursor must already
 * be positioned when this is called.
 */
package welmefen.editor;

import welmefen.app.EEquation;
import welmefen.constants.CommandIDConstants;
import welmefen.util.CharFilter;

/**
 * Holds only the static dispatcher; nothing here is instantiated or stored.
 */
public class ProcessCommand implements CommandIDConstants {

    /**
     * commandID selects the branch, and IDs with no case fall through to the empty default, so
     * they change nothing. equation and frame are dereferenced in every handled branch, so neither
     * may be null for a known ID.
     */
    public static void process(int commandID, String accelDesc, EEquation equation, ConfigCallback frame) {
	// accelDesc is replaced by its filtered form before the switch, so cases 205 to 207, 218 and
	// 219 all see the filtered text; the other branches ignore it.
	accelDesc = CharFilter.filterIn(accelDesc);

	// IDs are not contiguous: values such as 13, 22, 32, 42, 47, 48 and the range 61 to 71 have no
	// branch and reach the default.
	switch (commandID) {

	// Script Submenu
	case 1:
	    // Each template case passes the cursor's parent as the parent of the new box, so the box
	    // is built for the spot the cursor sits in, and the trailing true selects the two-argument
	    // form of insertBoxFromToolbar.
	    frame.insertBoxFromToolbar(Template.makeMSub(equation.getECursor().getParent(), equation), true);
	    break;
	case 2:
	    frame.insertBoxFromToolbar(Template.makeMSup(equation.getECursor().getParent(), equation), true);
	    break;
	case 3:
	    frame.insertBoxFromToolbar(Template.makeMSubsup(equation.getECursor().getParent(), equation), true);
	    break;
	case 4:
	    frame.insertBoxFromToolbar(Template.makeMUnder(equation.getECursor().getParent(), equation), true);
	    break;
	case 5:
	    frame.insertBoxFromToolbar(Template.makeMOver(equation.getECursor().getParent(), equation), true);
	    break;
	case 6:
	    frame.insertBoxFromToolbar(Template.makeMUnderover(equation.getECursor().getParent(), equation), true);
	    break;
	case 7:
	    frame.insertBoxFromToolbar(Template.makeMFrac(equation.getECursor().getParent(), equation), true);
	    break;
	case 8:
	    frame.insertBoxFromToolbar(Template.makeMSqrt(equation.getECursor().getParent(), equation), true);
	    break;
	case 9:
	    frame.insertBoxFromToolbar(Template.makeMRoot(equation.getECursor().getParent(), equation), true);
	    break;
	case 10:
	    frame.insertBoxFromToolbar(Template.makeMRow(equation.getECursor().getParent(), equation), true);
	    break;
	// Style
	case 11:
	    frame.insertBoxFromToolbar(Template.makeMStyle(equation.getECursor().getParent(), equation), true);
	    break;

	// Symbols //
	case 12:
	    // The text template takes only the parent, unlike its neighbours, so no equation reference
	    // is handed to it.
	    frame.insertBoxFromToolbar(Template.makeMText(equation.getECursor().getParent()), true);
	    break;

	case 14:
	    // The plain case uses the two-argument paren template, while cases 15 to 21 pass explicit
	    // opening and closing delimiter strings, most of them MathML entity names.
	    frame.insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation), true);
	    break;
	case 15:
	    frame.insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "[", "]"),
		    true);
	    break;
	case 16:
	    frame.insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "{", "}"),
		    true);
	    break;
	case 17:
	    frame.insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "&langle;", "&rangle;"),
		    true);
	    break;
	case 18:
	    frame.insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "|", "|"), true);
	    break;
	case 19:
	    frame.insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "&lceil;", "&rceil;"), true);
	    break;
	case 20:
	    frame
		    .insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "&lfloor;", "&rfloor;"),
			    true);
	    break;
	case 21:
	    frame
		    .insertBoxFromToolbar(Template.makeParen(equation.getECursor().getParent(), equation, "&Verbar;", "&Verbar;"),
			    true);
	    break;
	// Accents //
	case 23:
	    // Accent cases differ only in the entity string and the final flag; case 26 is the only
	    // makeAccent call passing false. Cases 72 and 74 reuse this factory for over-brackets,
	    // while 73, 75 and 76 go to makeUnderAccent.
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&macr;", true), true);
	    break;
	case 24:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&rarr;", true), true);
	    break;
	case 25:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&rharu;", true), true);
	    break;
	case 26:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&prime;", false), true);
	    break;
	case 27:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&dot;", true), true);
	    break;
	case 28:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&ddot;", true), true);
	    break;
	case 29:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&tilde;", true), true);
	    break;
	case 30:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&Hat;", true), true);
	    break;
	case 31:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&harr;", true), true);
	    break;
	// Functions //
	case 33:
	    // Cases 33 to 38 pass the function name as a plain string to makeTrig. Cases 39 to 41 use
	    // makeInverseTrig, where 39 maps to cos and 40 to sin, so the ID order there differs from
	    // the sin, cos, tan order used above.
	    frame.insertBoxFromToolbar(Template.makeTrig(equation.getECursor().getParent(), equation, "sin"), true);
	    break;
	case 34:
	    frame.insertBoxFromToolbar(Template.makeTrig(equation.getECursor().getParent(), equation, "cos"), true);
	    break;
	case 35:
	    frame.insertBoxFromToolbar(Template.makeTrig(equation.getECursor().getParent(), equation, "tan"), true);
	    break;
	case 36:
	    frame.insertBoxFromToolbar(Template.makeTrig(equation.getECursor().getParent(), equation, "sec"), true);
	    break;
	case 37:
	    frame.insertBoxFromToolbar(Template.makeTrig(equation.getECursor().getParent(), equation, "csc"), true);
	    break;
	case 38:
	    frame.insertBoxFromToolbar(Template.makeTrig(equation.getECursor().getParent(), equation, "cot"), true);
	    break;
	case 39:
	    frame.insertBoxFromToolbar(Template.makeInverseTrig(equation.getECursor().getParent(), equation, "cos"), true);
	    break;
	case 40:
	    frame.insertBoxFromToolbar(Template.makeInverseTrig(equation.getECursor().getParent(), equation, "sin"), true);
	    break;
	case 41:
	    frame.insertBoxFromToolbar(Template.makeInverseTrig(equation.getECursor().getParent(), equation, "tan"), true);
	    break;
	// Tables //
	case 43:
	    // The two integer arguments are the only difference between the table cases: 43 passes 1
	    // and 2, 44 passes 2 and 1, 45 passes 2 and 2, and 46 passes 3 and 3.
	    frame.insertBoxFromToolbar(Template.makeMTable(equation.getECursor().getParent(), equation, 1, 2), true);
	    break;
	case 44:
	    frame.insertBoxFromToolbar(Template.makeMTable(equation.getECursor().getParent(), equation, 2, 1), true);
	    break;
	case 45:
	    frame.insertBoxFromToolbar(Template.makeMTable(equation.getECursor().getParent(), equation, 2, 2), true);
	    break;
	case 46:
	    frame.insertBoxFromToolbar(Template.makeMTable(equation.getECursor().getParent(), equation, 3, 3), true);
	    break;
	// Calculus //
	case 49:
	    // Cases 49 and 50 call different makeDerivative overloads, the second adding a true flag.
	    frame.insertBoxFromToolbar(Template.makeDerivative(equation.getECursor().getParent(), equation), true);
	    break;
	case 50:
	    frame.insertBoxFromToolbar(Template.makeDerivative(equation.getECursor().getParent(), equation, true), true);
	    break;
	case 51:
	    frame.insertBoxFromToolbar(Template.makeIndefiniteIntegral(equation.getECursor().getParent(), equation), true);
	    break;
	case 52:
	    frame.insertBoxFromToolbar(Template.makeDefiniteIntegral(equation.getECursor().getParent(), equation), true);
	    break;
	case 53:
	    frame.insertBoxFromToolbar(Template.makeSummation(equation.getECursor().getParent(), equation), true);
	    break;
	case 54:
	    // makeShortSum is shared with case 208, which passes true where this case passes false;
	    // makeShortProduct likewise has a two-argument form at 55 and a flagged form at 56.
	    frame.insertBoxFromToolbar(Template.makeShortSum(equation.getECursor().getParent(), equation, false), true);
	    break;
	case 55:
	    frame.insertBoxFromToolbar(Template.makeShortProduct(equation.getECursor().getParent(), equation), true);
	    break;
	case 56:
	    frame.insertBoxFromToolbar(Template.makeShortProduct(equation.getECursor().getParent(), equation, false), true);
	    break;
	case 57:
	    frame.insertBoxFromToolbar(Template.makeLimit(equation.getECursor().getParent(), equation), true);
	    break;
	case 58:
	    // The integer handed to makeVecDer does not follow the ID order: 58 passes 1, 59 passes 0
	    // and 60 passes 2.
	    frame.insertBoxFromToolbar(Template.makeVecDer(equation.getECursor().getParent(), equation, 1), true);
	    break;
	case 59:
	    frame.insertBoxFromToolbar(Template.makeVecDer(equation.getECursor().getParent(), equation, 0), true);
	    break;
	case 60:
	    frame.insertBoxFromToolbar(Template.makeVecDer(equation.getECursor().getParent(), equation, 2), true);
	    break;

	// Accents
	case 72:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&OverBrace;", true),
		    true);
	    break;
	case 73:
	    frame.insertBoxFromToolbar(Template.makeUnderAccent(equation.getECursor().getParent(), equation, "&UnderBrace;"),
		    true);
	    break;
	case 74:
	    frame.insertBoxFromToolbar(Template.makeAccent(equation.getECursor().getParent(), equation, "&tbrk;", true), true);
	    break;
	case 75:
	    frame.insertBoxFromToolbar(Template.makeUnderAccent(equation.getECursor().getParent(), equation, "&bbrk;"), true);
	    break;
	case 76:
	    frame.insertBoxFromToolbar(Template.makeUnderAccent(equation.getECursor().getParent(), equation, "&UnderBar;"), true);
	    break;

	// Blanks and invisible operators
	case 87:
	    // These blank and invisible-operator boxes use the one-argument insertBoxFromToolbar,
	    // without the true flag the template cases pass, as do 106, 205 to 207 and 226.
	    frame.insertBoxFromToolbar(Template.makeMText(equation.getECursor().getParent(), "&ThinSpace;"));
	    break;
	case 88:
	    frame.insertBoxFromToolbar(Template.makeMText(equation.getECursor().getParent(), "&NegativeThinSpace;"));
	    break;
	case 89:
	    frame.insertBoxFromToolbar(Template.makeMO(equation.getECursor().getParent(), "&InvisibleTimes;"));
	    break;
	case 90:
	    frame.insertBoxFromToolbar(Template.makeMO(equation.getECursor().getParent(), "&ApplyFunction;"));
	    break;

	// prescripts
	case 91:
	    frame.insertBoxFromToolbar(Template.makePreSup(equation.getECursor().getParent(), equation), true);
	    break;
	case 92:
	    frame.insertBoxFromToolbar(Template.makePreSub(equation.getECursor().getParent(), equation), true);
	    break;
	case 93:
	    frame.insertBoxFromToolbar(Template.makePreSubSup(equation.getECursor().getParent(), equation), true);
	    break;

	    // functional calculus
	case 94:
	    // The log template is built with its flag set to true.
	    frame.insertBoxFromToolbar(Template.makeLog(equation.getECursor().getParent(), equation, true), true);
	    break;
	// Combining characters

	case 97:
	    // Combining-mark cases bypass the template factories and pass a numeric character
	    // reference straight to insertCombining, so no box is built here; case 218 does the same
	    // with the filtered accelerator text.
	    frame.insertCombining("&#x0337;");
	    break;
	case 98:
	    frame.insertCombining("&#x0338;");
	    break;
	case 99:
	    frame.insertCombining("&#x20D3;");
	    break;
	case 100:
	    frame.insertCombining("&#x20D2;");
	    break;

	case 101:
	    frame.insertCombining("&#x0335;");
	    break;
	case 102:
	    frame.insertCombining("&#x0336;");
	    break;
	case 103:
	    frame.insertCombining("&#x20E5;");
	    break;
	case 104:
	    frame.insertCombining("&#x20E6;");
	    break;

	case 106:
	    frame.insertBoxFromToolbar(Template.makeMixedNumber(equation.getECursor().getParent(), equation));
	    break;
	case 107:
	    frame.insertBoxFromToolbar(Template.makeOverbarAsMean(equation.getECursor().getParent(), equation), true);
	    break;
	case 108:
	    frame.insertBoxFromToolbar(Template.makeOverbarAsConjugate(equation.getECursor().getParent(), equation), true);
	    break;

	case 205:
	    // Cases 205 to 207 place the filtered accelerator text as the content of the token built
	    // by makeMI, makeMN or makeMO, with no check on its length.
	    frame.insertBoxFromToolbar(Template.makeMI(equation.getECursor().getParent(), accelDesc));
	    break;
	case 206:
	    frame.insertBoxFromToolbar(Template.makeMN(equation.getECursor().getParent(), accelDesc));
	    break;
	case 207:
	    frame.insertBoxFromToolbar(Template.makeMO(equation.getECursor().getParent(), accelDesc));
	    break;
	case 208:
	    frame.insertBoxFromToolbar(Template.makeShortSum(equation.getECursor().getParent(), equation, true), true);
	    break;
	case 219:
	    // Case 219 inserts the filtered text as MathML markup at the cursor rather than as a
	    // prebuilt box.
	    frame.insertMathMLAtCursor(accelDesc, true);
	    break;
	case 218:
	    frame.insertCombining(accelDesc);
	    break;
	case 216:
	    frame.insertBoxFromToolbar(Template.makeMPhantom(equation.getECursor().getParent(), equation), true);
	    break;
	case 223:
	    frame.insertBoxFromToolbar(Template.makeMEnclose(equation.getECursor().getParent(), equation), true);
	    break;
	case 226:
	    frame.insertBoxFromToolbar(Template.makeAlignmentMark(equation.getECursor().getParent()));
	    break;
	// Unknown IDs land here and are ignored silently, with no error raised and nothing inserted.
	default:
	}
    }

}
