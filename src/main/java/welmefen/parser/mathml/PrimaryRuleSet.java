/*
 * Converts a presentation MathML box tree into content boxes, one subtree at a time. getRuleMatch
 * runs shape predicates in a fixed order, where the first match wins, and returns a rule id;
 * applyRule sends that id to a process method. Each process method builds ContentBox nodes under
 * the given parent, usually an apply box from makeApplyBox, then an operator box, then operands,
 * and passes every operand back to P2CConverter.processExpression. Where a presentation box and a
 * content box correspond, they are linked both ways through cpeer and ppeer. Ambiguous notations
 * are settled by P2CConverter.getContentHint, so a matcher and the builder it leads to must read
 * the same hint keys.
 */
package welmefen.parser.mathml;

import welmefen.resources.Messages;
import welmefen.schema.Box;
import welmefen.schema.ContentBox;
import welmefen.schema.MFrac;
import welmefen.schema.MI;
import welmefen.schema.MN;
import welmefen.schema.MO;
import welmefen.schema.MOver;
import welmefen.schema.MRoot;
import welmefen.schema.MRow;
import welmefen.schema.MSqrt;
import welmefen.schema.MSub;
import welmefen.schema.MSubsup;
import welmefen.schema.MSup;
import welmefen.schema.MTable;
import welmefen.schema.MText;
import welmefen.schema.MUnder;
import welmefen.schema.MUnderover;
import welmefen.schema.Normalizer;
import welmefen.util.EquationUtilities;

/**
 * This ruleset works as the primary ruleset and has rules to affect the complete layout.
 */
public class PrimaryRuleSet extends P2CRuleSet {


	/**
	 * Returns a rule match from this ruleset or -1 if no match is found
	 * @param p_subtree subtree to match
	 * @throws P2CConverterException if an error occurs during matching
	 */
	public static int getRuleMatch(Box p_subtree) throws P2CConverterException {
		// Stays -1 when no pattern matches; applyRule has no case for -1 and its default adds
		// nothing, so such a subtree gets no content from this class.
		int rule = -1;

   	// This compares the exact class name, unlike the instanceof tests below, so only a box whose
   	// runtime class is MRow itself takes this branch. Inside it the tests run top to bottom and
   	// the first hit wins. A fenced pair that could be an interval, list, vector or set is
   	// therefore claimed by whichever predicate comes first and agrees with its content hint.
   	if(p_subtree.getClass().getName().equals("welmefen.schema.MRow")){
     	// Paired fences around one middle box come first. A floor pair around a lone fraction
     	// becomes a quotient (34); any other bar, ceiling or floor pair becomes rule 1.
     	if(isAbslike(p_subtree)){
     		if(isQuotient(p_subtree)) rule = 34;
        else rule = 1;
      } else if(isInterval(p_subtree)){
        rule = 28;
      } else if(isPiecewise(p_subtree)){
        rule = 27;
      } else if(isLambdaConstruct(p_subtree)){
        rule = 29;
      } else if(isSumProduct(p_subtree)){
        rule = 12;
      } else if(isIntegral(p_subtree)){
        rule = 14;
      } else if(isDerivative(p_subtree)){
        rule = 19;
      } else if(isLimit(p_subtree)){
        rule = 13;
      } else if(isLogicConstruct(p_subtree)){
        rule = 21;
      } else if(isList(p_subtree)){
        rule = 22;
      } else if(isSet(p_subtree)){
        rule = 23;
      } else if(isMeanOrMoment(p_subtree)){
      	// An angle-bracketed comma list is either a mean or a moment. Only the hint value "mean"
      	// gives 24, so any other hint value gives the moment rule 30.
      	if(P2CConverter.getContentHint("mean-moment-rule", p_subtree).equals("mean")) rule = 24;
        else rule = 30;
      } else if(isVector(p_subtree)){
      	// Vector is tried before matrix because isVector also accepts fenced one-row and
      	// one-column tables, which isMatrix accepts as well; such tables therefore become vectors.
      	rule = 16;
      } else if(isMatrix(p_subtree)){
      	rule = 17;
      }  else if(isFactorOf(p_subtree)){
        rule = 31;
      } else if(isMixedNumberSymbol(p_subtree)) {
      	rule = 36;
      }  else if(isRepeatingDecimal(p_subtree)) {
      	rule = 37; 
      }  else if(isOperator(p_subtree)) {
      	// Only rows that pass isOperator reach these sub-tests, and if none matches, rule stays
      	// -1. The four tests that map to 8 all end in processFunction. The complex-number and
      	// trig-power shapes are tried before the generic prefix, infix and postfix tests.
      	if(isComplexPolar(p_subtree)) rule = 6;
				else if(isComplexCartesian(p_subtree)) rule = 35;
        else if(isTrigPower(p_subtree)) rule = 26;
        else if(isPreMinus(p_subtree)) rule = 8;
        else if(isPreTilde(p_subtree)) rule = 8;
        else if(isLog(p_subtree)) rule = 8;
        else if(isPrefixFunction(p_subtree)) rule = 8;
        else if(isRepeatingInfixOp(p_subtree)) rule = 10;
        else if(isBinaryOrMixedInfixOp(p_subtree)) rule = 9;
        else if(isUnaryPostfixOp(p_subtree)) rule = 11;
      }
		} else if(p_subtree instanceof MI) {
      // An MI that the dictionary knows as a function keyword is handled like a standalone
      // operator (25); any other MI becomes an identifier (2).
      if(MathMLDictionary.getFunctionKeyword(p_subtree.getAData()) != -1) rule = 25;
      else rule = 2;
		} else if(p_subtree instanceof MO) rule = 25;
		else if((p_subtree.getClass().getName().equals("welmefen.schema.MN"))) rule = 3;
		else if(p_subtree instanceof MFrac) {
			// A fraction whose numerator and denominator begin with matching differentials is a
			// derivative (19); every other fraction is a division (4).
			if(isDerivative(p_subtree)) rule = 19;
			else rule = 4;
		} else if((p_subtree instanceof MSqrt) || (p_subtree instanceof MRoot)) rule = 5;
		else if(isHatted(p_subtree)) {
      // Any MOver with two or more children lands here, ahead of the script tests. processHatted
      // then decides by the over symbol and falls back to an identifier for symbols it does not
      // list.
      rule = 20;
    } else if(((p_subtree instanceof MSup) && (isTrigPower(p_subtree)))){
      rule = 26;
    } else if(((p_subtree instanceof MSub) && (isMomentAbout(p_subtree)))){
      // A subscripted angle-bracket list is a moment about its subscript. This is the same rule 30
      // that an unscripted one reaches through the content hint.
      rule = 30;
    } else if(((p_subtree instanceof MSub) && isSelector(p_subtree))) {
      // A subscripted list, vector or matrix is an element selector. isSelector catches exceptions
      // from these tests and answers false instead.
      rule = 32;
    }	else if(isTranspose(p_subtree)) {
			// Transpose and exponential are narrower superscript shapes. They come before isPower,
			// which accepts any MSubsup box and must stay below them.
			rule = 18;
		} else if(isExponential(p_subtree)) {
			rule = 33;
		} else if(isPower(p_subtree)) {
			rule = 7;
    } else if(isVector(p_subtree)){
      rule = 16;
    } else if(isList(p_subtree)){
      rule = 22;
    } else if(isMatrix(p_subtree)){
      rule = 17;
		}

    return rule;
  }


	/**
	 * Applies a rule from this ruleset
	 * @param rule rule ID from getRuleMatch
	 * @param p_subtree subtree to apply on
	 * @param c_parent parent for the applied subtree
	 * @throws P2CConverterException if an error occurs during applying
	 */
  public static void applyRule(int rule, Box p_subtree, ContentBox c_parent) throws P2CConverterException {
		// Ids must match those returned by getRuleMatch. Id 15 has no case, and any id without a
		// case falls to the default, which adds nothing to c_parent.
		switch(rule){
		case 1:
			processAbslike(p_subtree, c_parent);
			break;
		case 2:
			processIdentifier(p_subtree, c_parent);
			break;
    case 3:
      processNumber(p_subtree, c_parent);
			break;
		case 4:
			processFraction(p_subtree, c_parent);
			break;
		case 5:
			processRoot(p_subtree, c_parent);
			break;
		case 6:
			processComplexPolar(p_subtree, c_parent);
			break;
		case 7:
			processPower(p_subtree, c_parent);
			break;
		case 8:
			processFunction(p_subtree, c_parent);
			break;
		case 9:
			processBinaryOrMixedInfixOp(p_subtree, c_parent);
			break;
		case 10:
			processRepeatingInfixOp(p_subtree, c_parent);
			break;
		case 11:
			processUnaryPostfixOp(p_subtree, c_parent);
			break;
    case 12:
      processSumProduct(p_subtree, c_parent);
      break;
    case 13:
      processLimit(p_subtree, c_parent);
      break;
    case 14:
      processIntegral(p_subtree, c_parent);
      break;
    case 16:
      processVector(p_subtree, c_parent);
      break;
    case 17:
      processMatrix(p_subtree, c_parent);
      break;
		case 18:
			processTranspose(p_subtree, c_parent);
			break;
		case 19:
			processDerivative(p_subtree, c_parent);
			break;
    case 20:
      processHatted(p_subtree, c_parent);
      break;
    case 21:
      processLogicConstruct(p_subtree, c_parent);
      break;
    case 22:
      processList(p_subtree, c_parent);
      break;
    case 23:
      processSet(p_subtree, c_parent);
      break;
    case 24:
      processMeanStruct(p_subtree, c_parent);
      break;
		case 25:
			processOperator(p_subtree, c_parent);
			break;
    case 26:
      processTrigPower(p_subtree, c_parent);
      break;
    case 27:
      processPiecewise(p_subtree, c_parent);
      break;
    case 28:
      processInterval(p_subtree, c_parent);
      break;
    case 29:
      processLambda(p_subtree, c_parent);
      break;
    case 30:
      processMomentAbout(p_subtree, c_parent);
      break;
    case 31:
      processFactorOf(p_subtree, c_parent);
      break;
		case 32:
			processSelector(p_subtree, c_parent);
			break;
		case 33:
			processExponential(p_subtree, c_parent);
			break;   
		case 34:
			processQuotient(p_subtree, c_parent);
			break;
		case 35:
			processComplexCartesian(p_subtree, c_parent);
			break;
		case 36:
			processMixedNumber(p_subtree, c_parent);
			break;
		case 37:
			processRepeatingDecimal(p_subtree, c_parent);
			break;
    default:
			break;
		}
	}


  /**
   * Only the first MO child matters. Children that are not MO (operator type -1) are skipped, and
   * the first MO found decides. The result is its dictionary value when it is binary/mixed (2) or
   * repeating (3) infix, and -1 for any other type, the unclassified type 0 included. Example: in
   * [a, P, b, Q, c] with P of type 1, the result is -1 even if Q is infix.
   */
  private static int getBinaryOrInfixOp(Box p_subtree){
    int op_value = -1;

    // A bare MO counts only when it is of type 2; rows must have at least two children to be
    // scanned at all.
    if((p_subtree instanceof MO) && (getOperatorType(p_subtree) == 2)){
      // p_subtree is a plain operator; return its actual value for the comparison convenience
      op_value = MathMLDictionary.getAnyKeyword(p_subtree.getUData());
    } else if(p_subtree.getNumChildren() > 1){
      for(int i = 0; i < p_subtree.getNumChildren(); i++){
        Box child = p_subtree.getChild(i);
        int childOpType = getOperatorType(child);
        if(childOpType != -1){
          if((childOpType == 2) || (childOpType == 3)){
            if(op_value == -1) op_value = MathMLDictionary.getAnyKeyword(child.getUData());
            // only the first operator found decides the result
            return op_value;
          } else return -1;
        }
      }
    }

    return op_value;
  }


  /**
   * Returns a value only when every MO child of the row is repeating infix (type 3) and all of
   * them share one dictionary value. Example: [a, Q, b, Q, c] gives Q's value. [a, Q, b, R, c]
   * with a different type-3 R stops at R and gives -1, and so does any MO of another type,
   * including unclassified 0.
   */
  private static int getRepeatingInfixOp(Box p_subtree){
    int op_value = -1;

    if((p_subtree instanceof MO) && (getOperatorType(p_subtree) == 3)){
      // p_subtree is a plain operator; return its actual value for the
      // comparison convenience
      op_value = MathMLDictionary.getAnyKeyword(p_subtree.getUData());
    } else {
      // With no MO child the loop leaves allMatch true but candidate still -1, so a row of
      // operands alone yields -1.
      int candidate = -1;
      int lastCandidate = -1;
      boolean allMatch = true;
      if(p_subtree.getNumChildren() > 1){
        for(int i = 0; i < p_subtree.getNumChildren(); i++){
          Box child = p_subtree.getChild(i);
          int childOpType = getOperatorType(child);
          if(childOpType != -1){
            if(childOpType == 3){
              lastCandidate = candidate;
              candidate = MathMLDictionary.getAnyKeyword( child.getUData() );
              // lastCandidate is -1 only at the first operator, so the first operator is never
              // compared with anything.
              if((candidate != lastCandidate) && (lastCandidate != -1)){
                allMatch = false;
                break;
              }
            } else {
              allMatch = false;
              break;
            }
          }
        }
      }
      if(allMatch) op_value =  candidate;
    }

    return op_value;
  }


  /**
   * Only MO and MI boxes can name a function. Value 182 is reported as -1 so callers treat that
   * keyword as no function, and a null UData also gives -1.
   */
  private static short getFunction(Box functionExpression){
  	if (!((functionExpression instanceof MO) || (functionExpression instanceof MI))) return -1;
    if(functionExpression.getUData() != null){
      short tmp = MathMLDictionary.getAnyKeyword(functionExpression.getUData());
      if (tmp == 182)
      	return -1;
      return tmp;
    }

    return -1;
  }


  /**
   * Classifies an operator box: -1 if it is not an <mo>, 0 if unclassified,
   * 1 for prefix, 2 for binary or mixed infix, 3 for repeating infix and 4 for unary postfix operators.
   */
  public static int getOperatorType(Box box){
    // The case lists are disjoint, so each dictionary value maps to exactly one type. An MO whose
    // value is in no list, including -1 for text the dictionary does not know, stays 0.
    int op_type = 0;

    if(box instanceof MO){
      int op_value = MathMLDictionary.getAnyKeyword(box.getUData());
      switch(op_value){
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 110:
        case 111:
        case 122:
        case 123:
        case 163:
        case 164:
        case 165:
        case 167:
        case 168:
        case 191:
        case 302:
        case 326:
        case 339:
          op_type = 3;
          break;
        case 106:
        case 107:
        case 108:
        case 109:
        case 112:
        case 118:
        case 119:
        case 121:
        case 162:
        case 166:
        case 198:
        case 199:
        case 266:
        case 267:
        case 277:
        case 278:
        case 279:
        case 301:
        case 303:
        case 304:
        case 305:
        case 306:
        case 307:
        case 308:
        case 309:
        case 310:
        case 311:
        case 312:
        case 313:
        case 314:
        case 320:
        case 321:
        case 322:
        case 323:
        case 324:
        case 325:
        case 327:
        case 328:
        case 330:
        case 331:
        case 332:
        case 349:
          op_type = 2;
          break;
        case 116:
        case 345:
          op_type = 4;
          break;
        case 124:
        case 125:
        case 126:
        case 128:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 161:
        case 273:
        case 275:
        case 276:
        case 290:
        case 291:
        case 292:
        case 293:
        case 294:
        case 295:
        case 296:
        case 297:
        case 298:
        case 346:
        case 347:
        case 348:
          op_type = 1;
          break;
        default:
          break;
      }
    } else {
      op_type = -1;
    }

    return op_type;
  }

	public static boolean isTrigPower(Box p_subtree){
    // For an MSup the box itself is the scripted function name; inside a row, child 0 is the
    // scripted name.
    Box firstChild = p_subtree.getChild(0);
    if(p_subtree instanceof MSup) firstChild = p_subtree;
    Box secondChild = p_subtree.getChild(1);

  	// A row whose second child is any MO is rejected, the apply-function character included. Only
  	// rows in which a non-operator box follows the scripted name qualify.
  	if(p_subtree instanceof MRow && secondChild instanceof MO){
      return false;
    }else if((firstChild instanceof MSubsup) && !(firstChild instanceof MSub)){
      Box lmt = findLeftMostTerminal(firstChild);
      if((lmt instanceof MI) || (lmt instanceof MO)){
        int function = MathMLDictionary.getAnyKeyword(lmt.getUData());
        if(
          (function == 137) ||
          (function == 138) ||
          (function == 139) ||
          (function == 140) ||
          (function == 141) ||
          (function == 142) ||
          (function == 143) ||
          (function == 144) ||
          (function == 145) ||
          (function == 146) ||
          (function == 147) ||
          (function == 148) ||
          (function == 149) ||
          (function == 150) ||
          (function == 151) ||
          (function == 290) ||
          (function == 291) ||
          (function == 292) ||
          (function == 293) ||
          (function == 294) ||
          (function == 295) ||
          (function == 296) ||
          (function == 297) ||
          (function == 298)
        ) return true;
      }
    }

    return false;
  }


  public static boolean isComplexCartesian(Box p_subtree) {
  	// case of the cartesian form : a <mo>+</mo> b <mo>&ImaginaryI;</mo>
  	if ((p_subtree instanceof MRow) && (p_subtree.getNumChildren() == 3)
    		&& (p_subtree.getChild(0) instanceof MN)
    		&& (p_subtree.getChild(1).getUData().equals("+"))
    		&& (p_subtree.getChild(2) instanceof MRow)) {
      Box temp = p_subtree.getChild(2);
      if (temp instanceof MRow && temp.getNumChildren() == 1) temp = temp.getChild(0);
      if (temp instanceof MRow && temp.getNumChildren() == 3) {
      	if (isInvisibleTimes(temp.getChild(1))) {
      		// b <mo>&InvisibleTimes;</mo> <mo>&ImaginaryI;</mo>
      		if ((temp.getChild(0) instanceof MN) && (isImaginaryI(temp.getChild(2)))) 
      			return true;
      		// <mo>&ImaginaryI;</mo> <mo>&InvisibleTimes;</mo> b
      		else if ((temp.getChild(2) instanceof MN) && (isImaginaryI(temp.getChild(0)))) 
      			return true;
      	}
      }
    } 
    return false;
  }

  public static boolean isComplexPolar(Box p_subtree){
    // p_subtree is expected to be the <mrow> containing the whole complex polar expression
    if((p_subtree instanceof MRow) && (p_subtree.getNumChildren() == 3)){
      Box real = p_subtree.getChild(0);
      Box times = p_subtree.getChild(1);
      Box sup = p_subtree.getChild(2);

      if((real instanceof MN) && isInvisibleTimes(times) && (sup instanceof MSup)){
        Box temp = sup.getChild(0);
        // if the base of the sup is an <mrow> with a single child, use that child
        if((temp instanceof MRow) && (temp.getNumChildren() == 1))
          temp = temp.getChild(0);

        // check for exponential 'e'
        if(isExponentialE(temp)){
          // now check the structure of, and number in, the exponent:
          temp = sup.getChild(2);
          // the exponent must be an <mrow> of 3 parts with the invisible times in the middle
          if((temp instanceof MRow) && (temp.getNumChildren() == 3) && isInvisibleTimes(temp.getChild(1))){
            // number before the imaginary i
            if((temp.getChild(0) instanceof MN) && isImaginaryI(temp.getChild(2)))
              return true;
            // number after the imaginary i
            else if((temp.getChild(2) instanceof MN) && isImaginaryI(temp.getChild(0)))
              return true;
          }
        }
      }
    }

    return false;
  }


  /**
   * Three children are needed: an opening and a closing MO that form a matching pair (bar with
   * bar, divides sign with divides sign, ceiling, floor) around any middle box.
   */
  public static boolean isAbslike(Box p_subtree){
    if((p_subtree instanceof MRow) && (p_subtree.getNumChildren() == 3)){
      Box core = p_subtree.getChild(1);
      if((core instanceof MRow) && (core.getNumChildren() == 1)) core = core.getChild(0);
      // A table between such fences is left for isMatrix, which turns a bar-fenced table into a
      // determinant. Without this exclusion the earlier abs-like test in getRuleMatch would take
      // the table.
      if(core instanceof MTable) return false;
      Box first = p_subtree.getChild(0);
      Box last  = p_subtree.getChild(2);

      if((first instanceof MO) && (last instanceof MO)){
        if((EquationUtilities.stringEqualsChar(first.getUData(), '|') &&
            EquationUtilities.stringEqualsChar(last.getUData(), '|')) ||
          (EquationUtilities.stringEqualsChar(first.getUData(), '\u2223') &&
            EquationUtilities.stringEqualsChar(last.getUData(), '\u2223')) ||
          (EquationUtilities.stringEqualsChar(first.getUData(), '\u2308') &&
            EquationUtilities.stringEqualsChar(last.getUData(), '\u2309')) ||
          (EquationUtilities.stringEqualsChar(first.getUData(), '\u230a') &&
          EquationUtilities.stringEqualsChar(last.getUData(), '\u230b'))
        ) return true;
      }
    }

    return false;
  }


  /**
   * Only the rightmost terminal of the whole subtree is examined. A row ending in a type-4
   * operator therefore matches whatever precedes it, and processUnaryPostfixOp later converts
   * child 0 as the operand.
   */
  private static short getUnaryPostfixOp(Box p_subtree){
  	short op_value = -1;

    // look for the operator at the rightmost terminal position  
    Box box = findRightMostTerminal(p_subtree);
    if(getOperatorType(box) == 4){
      // return its actual value for the comparison convenience
      op_value = MathMLDictionary.getAnyKeyword(box.getUData());
    }

		return op_value;
  }

  /**
   * Accepts the ASCII hyphen-minus or the Unicode minus sign as the first child of a row; such
   * rows go to processFunction (rule 8).
   */
  private static boolean isPreMinus(Box p_subtree){

    if(p_subtree instanceof MRow) {
      Box first = p_subtree.getChild(0);

      if((first != null) && (first instanceof MO)){
        if((first.getUData().equals("-")) ||
            EquationUtilities.stringEqualsChar(first.getUData(),'\u2212'))
          return true;
      }
    }

    return false;
  }

  /**
   * Same shape with an ASCII tilde or U+223C. processFunction sends a leading value 327 to
   * processPreTilde, and any other value takes the generic function path.
   */
  private static boolean isPreTilde(Box p_subtree){

    if(p_subtree instanceof MRow) {
      Box first = p_subtree.getChild(0);

      if((first != null) && (first instanceof MO)){
        if((first.getUData().equals("~")) ||
            EquationUtilities.stringEqualsChar(first.getUData(),'\u223c'))
          return true;
      }
    }

    return false;
  }

  /**
   * Returns true if the first operator found in the subtree is a binary/mixed
   * or a repeating infix operator.
   */
  private static boolean isBinaryOrMixedInfixOp(Box p_subtree){
  	int op_value = getBinaryOrInfixOp(p_subtree);
 
    return (op_value != -1);
  }


  /**
   * Checks whether the box is an <mover> with an over symbol; the symbol itself is not inspected here.
   */
  private static boolean isHatted(Box p_subtree){
    // The over symbol is not inspected, so every MOver with a script is claimed by rule 20 ahead
    // of the other script tests in getRuleMatch.
    boolean is_conjugate = false;

    if((p_subtree instanceof MOver) && (p_subtree.getNumChildren() > 1)){
      is_conjugate = true;
    }

    return is_conjugate;
  }

  /**
   * Checks whether the subtree starts with an <munder> whose operator is a limit.
   * @param p_subtree the subtree being checked
   * @return true if the subtree matches the rule
  */
  private static boolean isLimit(Box p_subtree){
  	// Only child 0 is examined: it must be an MUnder whose leftmost terminal has value 136.
  	// processLimit later reads child 1 of that MUnder as the limit script and the row's last child
  	// as the expression.
  	boolean is_limit = false;
    Box first = p_subtree.getChild(0);
    if((first != null) && (first instanceof MUnder)){
      Box op = findLeftMostTerminal(first);
      int op_value = MathMLDictionary.getAnyKeyword(op.getUData());
      if(op_value == 136) is_limit = true;
    }
    return is_limit;
  }

  /**
   * Track a logic operator type of p_subtree.
   * @param p_subtree the subtree being checked
   * @return true if the subtree matches the rule
   */
  public static boolean isLogicConstruct(Box p_subtree){
  	// The quantifier sits one level down. Child 0 must be a row whose own child 0 is an MO with
  	// value 196, 197 or 329, and processLogicConstruct reads that row's child 1 as the bound
  	// variables.
  	boolean is_lc = false;

    Box mrow1 = p_subtree.getChild(0);
    if((mrow1 != null) && (mrow1 instanceof MRow)){
    	Box op = mrow1.getChild(0);
      if(op instanceof MO){
      	int op_value = MathMLDictionary.getAnyKeyword(op.getUData());
        // quantifier operators only
        if((op_value == 197) ||
        		(op_value == 196) ||
          	(op_value == 329)) is_lc = true;
      }
    }
    return is_lc;
  }

  /**
   * Checks whether the first child of p_subtree is a log operator, possibly scripted.
   */
  public static boolean isLog(Box p_subtree){
    // A scripted log, for instance one with a subscripted base, is recognised through the leftmost
    // terminal of its MSubsup. processFunction then turns that subscript into the log base.
    Box op = p_subtree.getChild(0);
    int op_value = -1;

    if(op instanceof MO){
      op_value = MathMLDictionary.getAnyKeyword(op.getUData());
    } else if (op instanceof MSubsup) {
      op_value = MathMLDictionary.getAnyKeyword(findLeftMostTerminal(op).getUData());
    }

    if(op_value == 129) return true;
    return false;
  }


  /**
   * Check p_subtree's embellished operators against the dictionary; the last one found decides.
   */
  public static boolean isOperator(Box p_subtree){
    boolean is_operator = false;

    // Each embellished child is reduced to its leftmost terminal, and only MO terminals update the
    // flag. A later MO overwrites an earlier result, so a row whose last embellished MO is unknown
    // to the dictionary gives false. A row without embellished operators also gives false and
    // skips the whole operator family in getRuleMatch.
    for (Box child : p_subtree.children) {
    	if (child.isEmbellishedOp()) {
				child = findLeftMostTerminal(child);
				if (child instanceof MO) {
					is_operator = MathMLDictionary.getAnyKeyword(child.getUData()) != -1;
				}
			}
    }

    return is_operator;
  }

	/**
	 * Investigate if p_subtree is a transposed vector or matrix, i.e. an <msup> whose exponent is the transpose symbol
	 */
	public static boolean isTranspose(Box p_subtree) throws P2CConverterException {
		// The rightmost terminal found in the MSup must have value 160, and the base, child 0,
		// must itself pass isVector or isMatrix. A transpose sign on a plain identifier is
		// therefore not treated as a transpose here.
		boolean is_transp = false;

		if(p_subtree instanceof MSup) {
			Box last = findRightMostTerminal(p_subtree);
			String exp_data = last.getUData();

			if(MathMLDictionary.getAnyKeyword(exp_data) == 160) {
				Box first = p_subtree.getChild(0);
				boolean isvector = isVector(first);
				boolean ismatrix = isMatrix(first);
				if (isvector || ismatrix)
					is_transp = true;
			}
		}
		return is_transp;
	}


	/**
	 * Investigate if p_subtree is an 'e'^n type expression, referring to an exponential.
	 * The base must be < mi > e < mi >.
	 */
	public static boolean isExponential(Box p_subtree){
		if(!(p_subtree instanceof MSup)) {
			return false;
		}
		Box base = p_subtree.getChild(0);
		// bypass any trivial < mrow > at the base
		while((base != null) && (base instanceof MRow) && (base.getNumChildren() == 1)) {
			base = base.getChild(0);
		}
		if (base == null) {
			return false;
		}
		// Accepts an ASCII e as well as U+2147 in an MI. isExponentialE, which the polar test
		// uses, accepts only U+2147, but in an MI or an MO.
		if((base instanceof MI) && 
			(base.getUData().equals("e") || EquationUtilities.stringEqualsChar(base.getUData(), '\u2147'))) {
			return true;
		} else {
			return false;
		}
	}


  /**
   * Investigate if p_subtree is an operator:superscript or operator:subscript type.
   */
  public static boolean isPower(Box p_subtree){
    // Every MSubsup counts, which is why getRuleMatch asks this after the narrower script tests.
    // processPower then handles subscripts, superscripts and primes.
    boolean is_power = false;
    if(p_subtree instanceof MSubsup) {
      is_power = true;
    }

    return is_power;
  }


 /**
   * Checks whether a structure starts with an operator or with a function name
   * followed by the apply-function character.
   */
  public static boolean isPrefixFunction(Box p_subtree) {
    // An empty row is rejected before child 0 is read.
    int nchildren = p_subtree.getNumChildren();
  	if(nchildren == 0) return false;
    // check the first child of the <mrow>:
    Box testbox = p_subtree.getChild(0);

  	// leading operator
    if(testbox.isOperator()) return true;

   	// case of sin x
    Box sibling = testbox.getParent().getChild(testbox.getBoxID() + 1);
    if(EquationUtilities.stringEqualsChar(sibling.getUData(), '\u2061')) return true;

    return false;
  }


  /**
   * Checks whether a structure consists of repeated multiarity operators, e.g.
   *   <mrow> <mo>+</mo> ... <mo>+</mo> </mrow> and
   *   <mrow> <mo>and</mo> ... <mo>and</mo> </mrow>,
   * all of which map to the same dictionary value.
   */
  public static boolean isRepeatingInfixOp(Box p_subtree){
  	return (getRepeatingInfixOp(p_subtree) != -1);
  }


   /**
   * Checks whether the subtree is a sum or product operator
   */
  public static boolean isSumProduct(Box p_subtree){
    // The operator may be bare or carry its limits as scripts or under/over scripts, and values
    // 134 and 135 are accepted. processSumProduct reads the same leftmost terminal to build its
    // operator box.
    boolean is_sum_product = false;
    Box op = p_subtree.getChild(0);
    int op_value = -1;

    if(op instanceof MO){
      op_value = MathMLDictionary.getAnyKeyword(op.getUData());
    } else if ((op instanceof MSubsup) || (op instanceof MUnderover)){
      op_value = MathMLDictionary.getAnyKeyword(findLeftMostTerminal(op).getUData());
    }

    if((op_value == 134) || (op_value == 135)) {
      is_sum_product = true;
    }

    return is_sum_product;
  }


  /**
   * Checks whether the subtree is an integral operator.
   */
  public static boolean isIntegral(Box p_subtree){
    // Value 130 must be in child 0, bare or scripted. processIntegral then expects the integrand
    // at child 1 and the differential at child 2.
    boolean is_integral = false;
    Box first = p_subtree.getChild(0);
    int first_value = -1;

    if(first instanceof MO){
      // operator only
      first_value = MathMLDictionary.getAnyKeyword(first.getUData());
    } else if ((first instanceof MSubsup) || (first instanceof MUnderover)){
      // operator with limits
      first_value = MathMLDictionary.getAnyKeyword(findLeftMostTerminal(first).getUData());
    }

    // Integral occupies the first child position
    if(first_value == 130) {
      is_integral = true;
    }
    return is_integral;
  }


	/**
	 * Check p_subtree to see if it contains an derivative structure in MathML
	 */
	public static boolean isDerivative (Box p_subtree){
		// take care of cases in the Subscript representation

		if (p_subtree.getNumChildren() == 2 && p_subtree.getChild(0) instanceof MSub ) {
			// Subscript form: a two-child row whose child 0 is an MSub with U+2145 as its base,
			// followed by the operand. The subscript must be a row that alternates identifiers or
			// numbers at even positions with MO commas at odd positions, as in ⅅ sub (x , y)
			// applied to f.
			Box base = p_subtree.getChild(0).getChild(0);
			if(!EquationUtilities.stringEqualsChar(base.getUData(), '\u2145')) {
				return false;
			}
			// look for pattern: <mi>x</mi> <mo>,</mo> <mi>y</mi> ...
			Box list = p_subtree.getChild(0).getChild(1);
			if (!(list instanceof MRow))
				return false;
			for (int i = 0; i < list.getNumChildren(); i++) {
				Box temp = list.getChild(i);
				if (i%2 == 0) {
					if (!(temp instanceof MI) && !(temp instanceof MN)) {
						return false;
					}
				} else {
					if ( !(temp instanceof MO) || !temp.getUData().equals(","))
						return false;
				}
			}
			return true;
		}

		// regular cases

    if(!(p_subtree instanceof MFrac) && !(p_subtree.getChild(0) instanceof MFrac)) return false;
    // Only fractions, or rows whose child 0 is a fraction, get past the line above. The leftmost
    // terminal found here is the differential at the top of the numerator.
    Box first = findLeftMostTerminal(p_subtree);
    int firsttype = MathMLDictionary.getAnyKeyword(first.getUData());
    // a plain 'd' is treated as the differential d
    if(first.getUData().equals("d")) firsttype = 131;

    boolean is_derivative = false;

    // if the whole structure is in the form D/Dx stuff
    if((firsttype == 131) || (firsttype == 132)){
      // Now find the fraction whose denominator is in the form Dx
      boolean isDOverDx = false;
      // Walking up from that d tells three numerator shapes apart. If the parent is the fraction,
      // the d stands alone on top (d/dx). If the grandparent is the fraction and the numerator is
      // an MSup with the d as base, it is d²/dx². Otherwise frac ends at the grandparent or
      // great-grandparent, as for d f / dx, where the d shares a row with the function.
      Box frac = first.getParent();
      if(frac instanceof MFrac) isDOverDx = true; // <mfrac><mi>d</mi>...</mfrac> or <mfrac><mo>d</mo>...</mfrac>
      else if(frac != null) {
        // <mfrac><msup><mi>d</mi><mn>2</mn></msup>...</mfrac>
        frac = frac.getParent();
        if(frac instanceof MFrac) {
          if((frac.getChild(0) instanceof MSup) && (first == frac.getChild(0).getChild(0))) isDOverDx = true;
        } else if(frac != null ){ // get the real fraction who has the d/Dx structure
          frac = frac.getParent();
        }
      }

      // Whatever walk was taken, frac must end on an MFrac, and its denominator's leftmost
      // terminal must be of the same differential type as the numerator's. When the function sits
      // in the numerator, a fraction that is child 0 of a longer row is rejected, while a lone
      // fraction is accepted.
      if(frac instanceof MFrac){
        Box den = frac.getChild(1);
        // The denominator must begin with something related to D or d,
        Box denfirst   = findLeftMostTerminal(den);
        int denfirsttype = MathMLDictionary.getAnyKeyword(denfirst.getUData());
        if(denfirst.getUData().equals("d")) denfirsttype = 131;
        // ... and it should be of the same type as that in the numerator
        if(denfirsttype == firsttype){
          // For a bare d/dx fraction the operand must follow it
          if(isDOverDx){
            // For a bare operator such as d/dx the operand must follow it in the same row. An
            // embellished fraction needs child 1 of semantic type 5; otherwise child 1 must be
            // invisible times and child 2 of semantic type 5.
            if(frac == p_subtree.getChild(0) && p_subtree.getNumChildren() > 1) {
              if (frac.isEmbellishedOp()) {
                if(p_subtree.getChild(1).getSemanticType() == 5) is_derivative = true;
              } else {
                if(isInvisibleTimes(p_subtree.getChild(1)) && p_subtree.getChild(2).getSemanticType() == 5)
                  is_derivative = true;
                else is_derivative = false;
              }
            }
            else if (frac == p_subtree || p_subtree.getNumChildren() == 1) {
              // A bare d/dx standing alone, or as the only child of its row, has nothing to act on
              // and is not a derivative.
              is_derivative = false;
            }
            else is_derivative = true;
          } else if (frac == p_subtree.getChild(0) && p_subtree.getNumChildren() > 1) is_derivative = false;
          else is_derivative = true;
        }
      }
    }
    return is_derivative;
  }


  public static boolean isUnaryPostfixOp(Box p_subtree){
  	return (getUnaryPostfixOp(p_subtree) != -1);
  }

  /**
   * Checks if the structure represents a mathematical interval, such as (a,b], [a,b), or (a,b) etc.
   */
  public static boolean isInterval(Box p_subtree){
    int num = p_subtree.getNumChildren();
    // Exactly three children are needed: a left fence, a row holding a comma-separated pair, and a
    // right fence.
    if(num != 3) return false;
    Box left = p_subtree.getChild(0);
    if(!isLeftParen(left) && !isLeftBracket(left)) return false;
    Box right = p_subtree.getChild(num - 1);
    if(!isRightParen(right) && !isRightBracket (right)) return false;
    Box middle = p_subtree.getChild(1);
    if(!(middle instanceof MRow)) return false;
    // Matching parentheses could also be a two-element vector and matching brackets a two-element
    // list, so those two cases ask the content hint. Mixed fences such as (0,1] or [0,1) are
    // always intervals. isVector and isList read the same hint keys and accept on other values, so
    // at most one of them takes a given pair.
    if(middle.getNumChildren() == 3 && middle.getChild(1) instanceof MO && middle.getChild(1).getUData().equals(",")){
      if(isLeftParen(left) && isRightParen(right)){
        if(P2CConverter.getContentHint("vector-interval-rule", p_subtree).equals("interval"))
        return true;
        else return false;
      } else if (isLeftBracket(left) && isRightBracket(right)){
        if(P2CConverter.getContentHint("list-interval-rule", p_subtree).equals("interval"))
        return true;
        else return false;
      }

      return true;
    } else return false;
  }

  public static boolean isList(Box p_subtree){
    int num = p_subtree.getNumChildren();
    Box test_child = p_subtree.getChild(0);
    if(!isLeftBracket(test_child)) return false;
    test_child = p_subtree.getChild(num - 1);
    if(!isRightBracket(test_child)) return false;
    // Two children mean empty brackets, which form an empty list. With three children the middle
    // must be a row.
    if(num == 2) return true;
    if(num != 3) return false;
    test_child = p_subtree.getChild(1);
    if(!(test_child instanceof MRow)) return false;
    if(test_child.getNumChildren() == 1 && (test_child.getChild(0) instanceof MTable)) {
      // a bracketed table is a matrix or vector, not a list
      return false;
    }

    int nelem = test_child.getNumChildren();
    if(nelem == 0) return true; // no elements, i.e. []
    // After the odd-count check, a three-part row with a bar or U+2223 in the middle and a row
    // after it is set-builder form, accepted before the comma test. processList later turns it
    // into a bound variable and a condition.
    if((nelem % 2) != 1) return false; // even number of elements are invalid, ',' as separator.
    // The following case [E | -1 < x < 1]:
    if (nelem == 3 && (test_child.getChild(1) instanceof MO) && (EquationUtilities.stringEqualsChar(test_child.getChild(1).getUData(), '\u2223') ||
      (test_child.getChild(1).getUData().equals("|"))) && (test_child.getChild(2) instanceof MRow))
      return true;
    // Every odd index must hold a comma; the test reads UData and does not require an MO.
    for(int i = 1; i < nelem; i+= 2){
      if(!test_child.getChild(i).getUData().equals(",")) return false;
    }
    // Only the two-element case [a,b] is ambiguous with a closed interval. One element, or three
    // and more, always make a list.
    if(nelem == 3) { // could also be an interval
      if(P2CConverter.getContentHint("list-interval-rule", p_subtree).equals("list"))
      return true;
      else return false;
    }
    return true;
  }


  /**
   * Same shape as isList, but with braces. No content hint is consulted, so a two-element set is
   * always a set.
   */
  public static boolean isSet(Box p_subtree){
    int num = p_subtree.getNumChildren();
    Box test_child = p_subtree.getChild(0);
    if((test_child instanceof MO) && test_child.getUData().equals("{")){
      test_child = p_subtree.getChild(num - 1);
    } else return false;
    if((test_child instanceof MO) && test_child.getUData().equals("}")){
      if(num == 2) return true;
      if(num != 3) return false;
      test_child = p_subtree.getChild(1);
      if(!(test_child instanceof MRow)) return false;
      int nelem = test_child.getNumChildren();
      if(nelem == 0) return true; // no elements, i.e. {}
      if((nelem % 2) != 1) return false; // even number of elements are invalid, ',' as separator.
      // The following case {E | -1 < x < 1 }:
      if (nelem == 3 && (test_child.getChild(1) instanceof MO) && (EquationUtilities.stringEqualsChar(test_child.getChild(1).getUData(), '\u2223') ||
        (test_child.getChild(1).getUData().equals("|"))) && (test_child.getChild(2) instanceof MRow))
        return true;
      for(int i = 1; i < nelem; i+= 2){
        if(!test_child.getChild(i).getUData().equals(",")) return false;
      }
      return true;
    } else return false;
  }

  public static boolean isMeanOrMoment(Box p_subtree){
    if((p_subtree instanceof MRow) && (p_subtree.getNumChildren() == 3)){
      // the left and right sides must be angle brackets, to be distinguished from the list
      if(!isLAngleBracket(p_subtree.getChild(0))) return false;
      if(!isRAngleBracket(p_subtree.getChild(2))) return false;
      Box base = p_subtree.getChild(1);
      // The middle must be exactly of class MRow with an odd number of children and MO commas
      // between the elements. An empty row has an even count (zero) and fails.
      if(base.getClass().getName().equals("welmefen.schema.MRow"))
      {
        int nelem = base.getNumChildren();
        if((nelem % 2) != 1) return false; // even number of elements are invalid, ',' as separator.
        for(int i = 1; i < nelem; i+= 2){
          if(!(base.getChild(i) instanceof MO) || !base.getChild(i).getUData().equals(",")) return false;
        }

        return true;
      }
    }

    return false;
  }

  public static boolean isVector(Box p_subtree) throws P2CConverterException{

    // A fenced table counts as a vector when it is a single column (its first row has one cell) or
    // a single row. Example: a 3×1 or a 1×3 table is a vector; a 2×2 table is not.
    if(isMatrix(p_subtree)) {
      Box table = p_subtree.getChild(1).getChild(0);
      if(table.getChild(0).getNumChildren() == 1) {
        // single column
        return true;
      }
      else if (table.getNumChildren() == 1) {
        // single row
        return true;
      }
      else return false;
    }

    if(p_subtree.getBoxID() > 0) {
      Box pre = p_subtree.getParent().getChild(p_subtree.getBoxID() - 1);
      if(pre == null || isApplyFunction(pre)) return false;
    }

    if(p_subtree.getNumChildren() != 3) return false;
    Box left = p_subtree.getChild(0);
    if(!isLeftParen(left)) return false;
    Box right = p_subtree.getChild(2);
    if(!isRightParen(right)) return false;
    Box middle = p_subtree.getChild(1);
    if(!(middle instanceof MRow)) return false;
    int nelem = middle.getNumChildren();
    // The middle needs at least three children, so (a) is never a vector, and the count must be
    // odd with commas between the elements.
    if(nelem <= 1 || (nelem % 2) != 1) return false; // even number of elements are invalid, ',' as separator.
    for(int i = 1; i < nelem; i+= 2){
      if(!middle.getChild(i).getUData().equals(",")) return false;
    }
    // (a,b) also fits isInterval, which getRuleMatch tries first with the same hint key; here only
    // the hint value "vector" accepts it.
    if(nelem == 3) { // could also be an interval
      if(P2CConverter.getContentHint("vector-interval-rule", p_subtree).equals("vector"))
      return true;
      else return false;
    }
    return true;
  }

  public static boolean isMatrix(Box p_subtree) throws P2CConverterException{

    // a table fenced by ( ), [ ] or | |
    if(p_subtree.getNumChildren() != 3) return false;
    Box test_child = p_subtree.getChild(0);
    // The left and right fences are tested separately, each against its three allowed characters.
    // The middle must be a row holding exactly one MTable.
    if((test_child instanceof MO) && (test_child.getUData().equals("(") ||
      (test_child.getUData().equals("[")) || test_child.getUData().equals("|"))){
      test_child = p_subtree.getChild(2);
    } else return false;
    if((test_child instanceof MO) && (test_child.getUData().equals(")") ||
      (test_child.getUData().equals("]")) || test_child.getUData().equals("|"))){
      test_child = p_subtree.getChild(1);
    } else return false;
    if((test_child instanceof MRow) && (test_child.getNumChildren() == 1)){
      test_child = test_child.getChild(0);
    } else return false;
    if((test_child instanceof MTable) && (test_child.getNumChildren() != 0)){
      Box test_row = test_child.getChild(0);
      // The first row fixes the width, and every later row with a different cell count is reported
      // through convertError. Example: rows of 2, 2 and 3 cells report the third row. A table
      // whose first row is empty is not a matrix.
      int rowlen = test_row.getNumChildren();
      // an empty first row is not a matrix
      if(rowlen == 0) return false;
      for(int i = 0; i < test_child.getNumChildren(); i++){
        test_row = test_child.getChild(i);
        if(test_row.getNumChildren() != rowlen)
          convertError(Messages.getString("Matrix with different sized rows"), test_child);
      }

      return true;
    } else return false;
  }


  public static boolean isPiecewise(Box p_subtree) {
    if(p_subtree instanceof MRow && p_subtree.getNumChildren() == 2) {
      Box first  = p_subtree.getChild(0);
      Box second = p_subtree.getChild(1);

      // An opening brace followed by exactly one box, with no closing brace;
      // Normalizer.isPiecewiseLike decides whether that second child qualifies.
      if((first instanceof MO) && (first.getUData().equals("{"))) {
        return Normalizer.isPiecewiseLike(second);
      }
    }

    return false;
  }

  public static boolean isLambdaConstruct(Box p_subtree) {
    // Three children are needed: the bound variables, the U+21A6 arrow and the body. The body is
    // not checked.
    if(p_subtree.getNumChildren() != 3) return false;
    Box test_child = p_subtree.getChild(0);
   	if (!((test_child instanceof MRow) || (test_child instanceof MI))) return false;

    // A bare MI has no children here and passes the loop unchecked. A row must have an odd count
    // that alternates MI variables with commas. Example: (x , y) ↦ body passes; (x y) ↦ body fails
    // on its even count.
    int nelem = test_child.getNumChildren();
    // bound variables separated by commas
    if((nelem == 0) || ((nelem % 2) == 1)){
      for(int i = 0; i < nelem; i++){
        if((i % 2) == 0) {
          if(!(test_child.getChild(i) instanceof MI)) return false; // arguments are bound variables
        }
        else if (!test_child.getChild(i).getUData().equals(",")) return false;
      }
    } else return false;
    test_child = p_subtree.getChild(1);
    if(!(test_child instanceof MO) || !EquationUtilities.stringEqualsChar(test_child.getUData(), '\u21a6')) {
      // the mapping arrow must follow the bound variables
      return false;
    }
    return true;
  }


  public static boolean isMomentAbout(Box p_subtree) {

    // Called on MSub boxes from getRuleMatch. The base must be an angle-bracketed row with the
    // same comma layout that isMeanOrMoment requires, and the subscript is not checked;
    // processMomentAbout turns it into the point the moment is taken about.
    Box base = p_subtree.getChild(0);
    if((base instanceof MRow) && (base.getNumChildren() == 3)){
      if(!isLAngleBracket(base.getChild(0))) return false;
      if(!isRAngleBracket(base.getChild(2))) return false;
      base   = p_subtree.getChild(0).getChild(1);
      if(!base.getClass().getName().equals("welmefen.schema.MRow")) return false;

      int nelem = base.getNumChildren();
      if((nelem % 2) != 1) return false; // even number of elements are invalid, ',' as separator.
      for(int i = 1; i < nelem; i+= 2){
        if(!(base.getChild(i) instanceof MO) || !base.getChild(i).getUData().equals(",")) return false;
      }

      return true;
    }

    return false;
  }

  public static boolean isSelector(Box p_subtree){
    Box temp = p_subtree.getChild(0);

    // Any exception thrown while the base is tested, including the error for a matrix with unequal
    // rows, makes this method answer false.
    try {
      if (!isList(temp) && !isVector(temp) && !isMatrix(temp))
        return false;
    } catch (Exception e) {
      return false;
    }

    temp = p_subtree.getChild(1);
    // The index row may be wrapped once, and indices must be separated by MO commas at odd
    // positions. A subscript with fewer than two children passes trivially, so A sub i is
    // accepted.
    if((temp instanceof MRow) && (temp.getNumChildren() == 1)) temp = temp.getChild(0);
    for(int i = 1; i < temp.getNumChildren(); i += 2){
      if(!(temp.getChild(i) instanceof MO) || !temp.getChild(i).getUData().equals(",")) return false;
    }

    return true;
  }

  public static boolean isFactorOf(Box p_subtree) {
    // Any three-child box whose middle is an MO U+2223 is accepted. getRuleMatch asks only after
    // the fenced shapes have been ruled out, because abs-like fences and set-builder lists and
    // sets use the same character.
    if(p_subtree.getNumChildren() == 3 &&
      p_subtree.getChild(1) instanceof MO &&
      EquationUtilities.stringEqualsChar(p_subtree.getChild(1).getUData(), '\u2223')) return true;
    return false;
  }

  public static boolean isQuotient (Box p_subtree){

	if(p_subtree.getNumChildren() != 3) return false;
    Box first = p_subtree.getChild(0);
    if(!(first instanceof MO) || !EquationUtilities.stringEqualsChar(first.getUData(), '\u230a')) return false;

    Box last = p_subtree.getChild(2);
    if(!(last instanceof MO) || !EquationUtilities.stringEqualsChar(last.getUData(), '\u230b')) return false;
 
	Box middle = p_subtree.getChild(1);
	if (!(middle instanceof MRow)) {
		return false;
	}
	// The middle row must hold exactly one fraction, whose numerator and denominator
	// processQuotient uses as the two arguments. Example: ⌊7/2⌋ matches; ⌊x⌋ does not and is left
	// to the plain floor rule.
	if (middle.getNumChildren() == 1) {
		//check for fraction:
		if (middle.getChild(0) instanceof MFrac) {
		return true;
		}
		else {
		return false;
		}
	}
	return false;
	
  }
  
  private static boolean isMixedNumberSymbol(Box b) {
  	// Both this test and isRepeatingDecimal decide only on two-child MRow boxes and leave the
  	// shape check to Normalizer. processMixedNumber and processRepeatingDecimal read the children
  	// of these shapes without checking them again.
  	if (b instanceof MRow && b.getNumChildren() == 2)
  		return Normalizer.isMixedNumberSymbol(b.getChild(0), b.getChild(1));
  	else
  		return false;
  }

  private static boolean isRepeatingDecimal(Box b) {
  	if (b instanceof MRow && b.getNumChildren() == 2)
  		return Normalizer.isRepeatingDecimal(b.getChild(0), b.getChild(1));
  	else
  		return false;
  }

  private static void processComplexCartesian(Box p_subtree, ContentBox c_parent){
    Box n1 = p_subtree.getChild(0);

    // the imaginary coefficient is either before or after the imaginary i
    Box n2 = null;
    // Child 2 is read directly as the three-part row. The imaginary coefficient is its child 0
    // when that is an MN, and otherwise its child 2.
    Box mrow = p_subtree.getChild(2);
    if (mrow.getChild(0) instanceof MN)
    	n2 = mrow.getChild(0);
    else
    	n2 = mrow.getChild(2);
    ContentBox number = new ContentBox(c_parent, (short) 170, 0);
    p_subtree.cpeer = number;
    number.ppeer = p_subtree;
    number.empty = false;
    // real and imaginary parts are joined by the separator
    number.addData(n1.getAData() + "<sep/>" + n2.getAData());
    number.setAttributeByKey((short) 50,  "complex-cartesian");
    c_parent.addChild(number);
  }

  private static void processComplexPolar(Box p_subtree, ContentBox c_parent){
    // child 0 is the modulus, child 2 the <msup> whose exponent holds the argument
    // next to the imaginary i; both are joined by the separator
    Box real = p_subtree.getChild(0);
  	Box img = null;
  	Box mrow =p_subtree.getChild(2).getChild(2);
    if (mrow.getChild(0) instanceof MN)
    	img = mrow.getChild(0);
    else
    	img = mrow.getChild(2);
  	ContentBox number = new ContentBox(c_parent, (short) 170, 0);
    p_subtree.cpeer = number;
    number.ppeer = p_subtree;
    number.empty = false;
    number.addData(real.getAData() + "<sep/>" + img.getAData());
    number.setAttributeByKey((short) 50, "complex-polar");
    c_parent.addChild(number);
	}
	
  private static void processAbslike(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    Box leftbar = findLeftMostTerminal(p_subtree);
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox opbox = null;
    // The opening fence picks the operator: a bar or divides sign gives 192, a left ceiling gives
    // 299 and a left floor gives 300. The closing fence is not looked at, because isAbslike
    // already checked that the fences pair up.
    switch(leftbar.getUData().charAt(0)){
    case '|':
    case '\u2223':
      opbox = new ContentBox(applybox, (short) 192, -1); break;
    case '\u2308':
      opbox = new ContentBox(applybox, (short) 299, -1); break;
    case '\u230a':
      opbox = new ContentBox(applybox, (short) 300, -1); break;
    default:
    	convertError(Messages.getString("Fences in abslike expression are not | nor ceil nor floor"), p_subtree);
	}
    leftbar.cpeer = opbox;
    opbox.ppeer = leftbar;
    applybox.addChild(opbox);
    // Every non-MO child is converted as an argument, which skips both fences; for the three-child
    // shape this leaves only the middle.
    for(int i = 0; i < p_subtree.getNumChildren(); i++){
    	Box child = p_subtree.getChild(i);
    	if (!(child instanceof MO)) P2CConverter.processExpression(child, applybox);
    }
  }
	
	private static void processQuotient(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // Operator 190 takes the numerator and then the denominator of the fraction inside the floor
    // fences. Example: ⌊7/2⌋ becomes apply(190, 7, 2).
    ContentBox opbox = new ContentBox(applybox, (short) 190, -1); 
	opbox.empty = true;
    applybox.addChild(opbox);
    Box frac = p_subtree.getChild(1).getChild(0);
    P2CConverter.processExpression(frac.getChild(0), applybox);
    P2CConverter.processExpression(frac.getChild(1), applybox);
  }


  private static void processBinaryOrMixedInfixOp(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // The recursion starts with the whole row. addMixedTerms fills applybox and nests a further
    // apply for the terms on the left.
    addMixedTerms(p_subtree, p_subtree.getNumChildren() - 1, applybox);
  }

  /**
   * Splits children 0..rightMostTerm at the rightmost operator, or at the left end of a trailing
   * run of one repeating operator, and nests the left part. Example with type-3 Q and type-2 P,
   * [a, P, b, Q, c, Q, d]: the scan meets 5 (Q, starts a run), 3 (Q, run continues) and 1 (P,
   * stop), so the split is at 3 and the apply gets Q, c, d. A nested apply for children 0..2 is
   * inserted at position 1; it splits at P into apply(P, a, b). The result is apply(Q, apply(P, a,
   * b), c, d).
   */
  private static void addMixedTerms(Box p_subtree, int rightMostTerm, ContentBox c_applybox) throws P2CConverterException {
    int currentOpIndex = -1;
    boolean inRun = false;
    boolean repeatingPossible = true;
    int repeatingOpValue = -1;

    // iterate from right to left to find the operator that splits the terms,
    // keeping runs of the same repeating operator together:
    for(int i = rightMostTerm - 1; i > 0; i--) {
      Box child = p_subtree.getChild(i);
      int childOpType = getOperatorType(child);
      // Operands are skipped; only MO children take part in the scan.
      if (childOpType == -1) continue;
      if(inRun) {
        // stop the run at an operator with a different dictionary value
        int childOpValue = MathMLDictionary.getAnyKeyword(child.getUData());
        // Operands between members of the run are skipped by the line above, so the run can span Q
        // x Q y Q z. currentOpIndex moves to the leftmost member found.
        if(childOpValue == repeatingOpValue) currentOpIndex = i;
        else {
          inRun = false;
          repeatingPossible = false;
          i = 0; // break loop
        }
      } else if(repeatingPossible) {
        // check if the current child is a repeatable operator
        if(childOpType == 3) {
          inRun = true;
          currentOpIndex = i;
          repeatingOpValue = MathMLDictionary.getAnyKeyword(child.getUData());
        } else {
          // not a repeating operator: split here
          repeatingPossible = false;
          // The first operator met from the right is not repeating, so it alone is the split point
          // and the loop ends.
          currentOpIndex = i;
          i = 0;
        }
      }
    }

		// No MO in positions 1 to rightMostTerm-1 means there is nothing to split on.
		if (currentOpIndex < 0) {
		  convertError(Messages.getString("Infix operator missing"), p_subtree);
			} else if (currentOpIndex >= rightMostTerm) {
	  		convertError(Messages.getString("Infix operator appears to be missing an operand on the right"), p_subtree);
    }

    ContentBox opbox = makeOpBox(p_subtree.getChild(currentOpIndex), c_applybox);
    c_applybox.addChild(opbox);

    // Only operands at or to the right of the split go into this apply. The operand just left of
    // the split belongs to the nested left part.
    for(int i = currentOpIndex; i <= rightMostTerm; i++) {
		Box child = p_subtree.getChild(i);
      if(getOperatorType(child) == -1) {
        P2CConverter.processExpression(child, c_applybox);
      } else continue;
    }
    rightMostTerm = currentOpIndex - 1; // the remaining terms lie left of the current operator
    // More than one child remains on the left. They become a nested apply placed right after the
    // operator box, which keeps the arguments in left-to-right order.
    if(rightMostTerm > 0) {
      ContentBox newApplyBox = new ContentBox(c_applybox, (short) 171, 0);
      newApplyBox.empty = false;
      c_applybox.insertChildAt(newApplyBox, 1);
      addMixedTerms(p_subtree, rightMostTerm, newApplyBox);
    } else if(rightMostTerm < 0) {
    	convertError(Messages.getString("Infix operator appears to be missing an operand on the right"), p_subtree);
    } else {
      // A single operand remains. It is converted, and the box returned by removeChild is
      // reinserted at position 1, just after the operator, so the leftmost operand comes first.
      P2CConverter.processExpression(p_subtree.getChild(0), c_applybox);
      c_applybox.insertChildAt(c_applybox.removeChild(), 1);
    }
  }


  private static ContentBox makeOpBox(Box p_op, ContentBox c_parent){

    // Builds the operator box but does not attach it; callers add it to their apply. The
    // presentation operator and the new box are linked both ways.
    short opValue = MathMLDictionary.getAnyKeyword(p_op.getUData());
    ContentBox opbox = new ContentBox(c_parent, opValue, 0);
    p_op.cpeer = opbox;
    opbox.ppeer = p_op;

    // Listed values keep the dictionary box as it is. Value 112 also gets attribute 50 from its
    // arrow character: down or down-right arrows give "above", up or up-right arrows give "below",
    // and any other character gives no attribute.
    switch (opValue){
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 118:
      case 119:
      case 121:
      case 122:
      case 123:
      case 162:
      case 163:
      case 164:
      case 165:
      case 166:
      case 167:
      case 168:
      case 191:
      case 198:
      case 266:
      case 267:
      case 277:
      case 278:
      case 279:
      case 339:
        break;
      case 112:
      {
        char arr = (p_op.getUData()).charAt(0);  // arrow direction of the limit
        if(arr == '\u2198' || arr == '\u2193') opbox.setAttributeByKey((short) 50, "above");
        else if (arr == '\u2197' || arr == '\u2191') opbox.setAttributeByKey((short) 50, "below");
      }
      break;
      default:
      {
        // Every other value, including -1 for text the dictionary does not know, is replaced by a
        // csymbol wrapping a copy of the operator. The first box is discarded, and the peer links
        // are set again on the wrapper.
        opbox = wrapInCsymbol(p_op.getCopy(), c_parent); // expected as csymbol
        p_op.cpeer = opbox;
        opbox.ppeer = p_op;
      }
    }

    return opbox;
  }


  private static void processBVar(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    // The wrapper is attached before its content is converted, so processExpression puts the
    // variable inside it; the presentation box's peer is set to the wrapper.
    ContentBox bvarbox = new ContentBox(c_parent, (short) 185, -1);
    bvarbox.empty = false;
    bvarbox.ppeer = p_subtree;
    p_subtree.cpeer = bvarbox;
    c_parent.addChild(bvarbox);
    P2CConverter.processExpression(p_subtree, bvarbox);
  }


  private static void processCondition(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    // Same pattern as processBVar with node type 180, used for the script under a limit, a
    // set-builder condition and similar parts.
    ContentBox conditionbox = new ContentBox(c_parent, (short) 180, -1);
    conditionbox.empty = false;
    conditionbox.ppeer = p_subtree;
    p_subtree.cpeer = conditionbox;
    c_parent.addChild(conditionbox);
    P2CConverter.processExpression(p_subtree, conditionbox);
  }


  private static void processHatted(Box p_subtree, ContentBox c_parent) throws P2CConverterException {

    // The over symbol is the rightmost terminal of the MOver, and child 0 is the base in every
    // branch below.
    String oversymbol = findRightMostTerminal(p_subtree).getUData();
    // '^' marks an estimate; an overbar is a mean or a conjugate
    if(EquationUtilities.stringEqualsChar(oversymbol, '^')) {
      processEstimate(p_subtree, c_parent);
    } else if(EquationUtilities.stringEqualsChar(oversymbol, '\u00af')) {
      // the content hint decides between mean and conjugate
      if(P2CConverter.getContentHint("conjugate-mean-rule", p_subtree).equals("mean"))
        processOverbarAverage(p_subtree, c_parent);
      else
        processConjugate(p_subtree, c_parent);
    } else if(EquationUtilities.stringEqualsChar(oversymbol, '\u22c5') ||
      EquationUtilities.stringEqualsChar(oversymbol, '\u00b7')) {
      // Either dot character leads to processPrimeDotDiff, the same path processPower takes for a
      // prime exponent.
      processPrimeDotDiff(p_subtree, c_parent);
    } else if(EquationUtilities.stringEqualsChar(oversymbol, '\ue1c0') ||
      EquationUtilities.stringEqualsChar(oversymbol, '\u2192') ||
      EquationUtilities.stringEqualsChar(oversymbol, '\u27f6') ||
      EquationUtilities.stringEqualsChar(oversymbol, '\u21c0')) {
      // Any of the four listed over symbols makes the base a vector-typed identifier.
      processVectorHat(p_subtree, c_parent);
    } else{
      // any other over symbol: keep the whole construct as a <ci>
      ContentBox identifier = new ContentBox(c_parent, (short) 169, 0);
      p_subtree.cpeer = identifier;
      identifier.ppeer = p_subtree;
      identifier.empty = false;
      // Only a copy of the base goes into the identifier, so the over symbol does not reach the
      // output.
      identifier.addChild(p_subtree.getChild(0).getCopy());
      c_parent.addChild(identifier);
    }
  }

  /**
   * Change the conjugate symbol from an operator to a function name and build an apply structure
   */
  private static void processConjugate(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // Operator 193 is applied to the converted base; the overbar itself produces no box.
    ContentBox opbox = new ContentBox(applybox, (short) 193, -1);
    applybox.addChild(opbox);
    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
  }///////processConjugate().


  /**
   * Generate a vector-typed identifier for an arrow-hatted symbol
   */
  private static void processVectorHat(Box p_subtree, ContentBox c_parent){

    ContentBox identifier = new ContentBox(c_parent, (short) 169, 0);
    identifier.empty = false;
    p_subtree.cpeer = identifier;
    identifier.ppeer = p_subtree;
    // Attribute 50 carries the type "vector". The base is copied into the identifier as
    // presentation markup rather than converted.
    identifier.setAttributeByKey((short) 50, "vector");
    identifier.addChild(p_subtree.getChild(0).getCopy());

    c_parent.addChild(identifier);
  }///////processVectorHat().


  /**
   * Translate a prime or dot derivative into a diff apply
   */
  private static void processPrimeDotDiff(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // Operator 131 with second argument 206 is the same pair processDerivative uses for d/dx. Only
    // child 0, the base, is converted, and the prime or dot script adds no box.
    ContentBox opbox = new ContentBox(applybox, (short) 131, 206);
    applybox.addChild(opbox);
    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
  }////processPrimeDotDiff().

  private static void processFraction(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    if(p_subtree.getNumChildren() != 2) convertError(Messages.getString("Fraction needs two operands"), p_subtree);

    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox opbox = new ContentBox(applybox, (short) 118, -1);
    applybox.addChild(opbox);

    // Numerator first, then denominator, so the argument order follows the division.
    P2CConverter.processExpression(p_subtree.children.firstElement(), applybox);
    P2CConverter.processExpression(p_subtree.children.lastElement(), applybox);
  }

  private static void processTrigPower(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // core is the scripted function name: child 0 of the row, or the MSup itself when the rule
    // matched a bare power of a function name.
    Box core = p_subtree.getChild(0);
    if(p_subtree instanceof MSup) core = p_subtree;
    int pow = 0;
    boolean haveNumericPower = true;
    // FunctionRuleSet.getPower signals a non-numeric exponent with NumberFormatException. A
    // symbolic exponent is then converted from child 2 of core further down.
    try{
    	pow = FunctionRuleSet.getPower(core);
    } catch (NumberFormatException infe){
    	// the power is not a plain number
      haveNumericPower = false;
    }
    short function = getFunction(findLeftMostTerminal(core));

		// A negative power is read as the inverse function. Each value from 137 to 148 swaps with
		// its partner among 149-151 and 290-298, and those partners swap back. Example: power -1
		// on value 137 gives 149, and the sign itself is dropped later.
		if(haveNumericPower && (pow < 0)){
    	// sin^{-1} case: swap with the inverse function
      switch(function) {
      	case 137: function = 149; break;
    	  case 138: function = 150; break;
      	case 139: function = 151; break;
    	  case 140: function = 290; break;
	      case 141: function = 291; break;
    	  case 142: function = 292; break;
	      case 143: function = 293; break;
    	  case 144: function = 294; break;
      	case 145: function = 295; break;
    	  case 146: function = 296; break;
      	case 147: function = 297; break;
    	  case 148: function = 298; break;
        // other way round
      	case 149: function = 137; break;
    	  case 150: function = 138; break;
      	case 151: function = 139; break;
    	  case 290: function = 140; break;
	      case 291: function = 141; break;
    	  case 292: function = 142; break;
	      case 293: function = 143; break;
    	  case 294: function = 144; break;
      	case 295: function = 145; break;
    	  case 296: function = 146; break;
      	case 297: function = 147; break;
    	  case 298: function = 148; break;
      	default: break;
      }

		} else if(haveNumericPower && (pow == 0)) {
      // sin^{0} case
			if(p_subtree instanceof MSup) {
      	// A zero power on a bare name overwrites applybox's slot in c_parent with a type-195 box,
      	// the type processIdentifier gives to id. In a row, the same type is applied to the
      	// arguments instead.
      	c_parent.setChild(new ContentBox(c_parent, (short) 195, 0),
      		applybox.getBoxID());
			} else {
	      ContentBox op = new ContentBox(applybox, (short) 195, 0);
      	applybox.addChild(op);
      	processFunctionParameters(p_subtree, applybox);
			}
      return;
		}

    if (p_subtree instanceof MSup) { // the function name alone is raised to the power
			if(haveNumericPower) {
				// With power 1 or -1 the bare name needs no power wrapper, so the (possibly
				// swapped) function box replaces the apply. Otherwise apply(120, function, |pow|)
				// is built, 120 being the operator processPower uses.
				if((pow == 1) || (pow == -1))
					c_parent.setChild(new ContentBox(c_parent, function, 0), applybox.getBoxID());
				else {
					if(pow < 0) pow = -pow;
					ContentBox power = new ContentBox(applybox, (short) 120, 0);
					power.empty = true;
					applybox.addChild(power);
					ContentBox op = new ContentBox(applybox, function, 0);
					applybox.addChild(op);
					ContentBox exponent = new ContentBox(applybox, (short) 170, 0);
					exponent.empty = false;
					exponent.addData("" + pow);
					applybox.addChild(exponent);
				}
			} else {
				// With a symbolic exponent the result is apply(120, function, exponent), the
				// exponent being child 2 of core.
				ContentBox power = new ContentBox(applybox, (short) 120, 0);
				power.empty = true;
				applybox.addChild(power);
				applybox.addChild(new ContentBox(applybox, function, 0));
				P2CConverter.processExpression(core.getChild(2), applybox);
			}
    } else {
      // the function is applied to arguments, e.g. sin^2 x
      ContentBox trigapply = new ContentBox(applybox, (short) 171, 0);
      // trigapply, the function applied to the row's arguments, is built first; whether it is
      // wrapped in a power is decided below.
      trigapply.empty = false;
      ContentBox op = new ContentBox(trigapply, function, 0);
      trigapply.addChild(op);
      processFunctionParameters(p_subtree, trigapply);
      // wrap in a power unless the power is 1 or -1
      if(!haveNumericPower || ((pow != 1) && (pow != -1))) {
        // Example: a name of value 137 squared and applied to x gives apply(120, apply(137, x),
        // 2). The same name with power -1 gives apply(149, x) through the branch below.
        ContentBox powtag = new ContentBox(applybox, (short) 120, 0);
        applybox.addChild(powtag);
        applybox.addChild(trigapply);
        if(haveNumericPower) {
        	if(pow < 0) pow = -pow;
	        ContentBox exponent = new ContentBox(applybox, (short) 170, 0);
        	exponent.empty = false;
	        exponent.addData("" + pow);
          applybox.addChild(exponent);
        }	else {
          Box script = core.getChild(2);
          P2CConverter.processExpression(script, applybox);
        }
      }	else {
        // For power 1 or -1 the function and its arguments are moved from the front of trigapply
        // into applybox one by one, so applybox itself becomes the function application.
        int nchildren = trigapply.getNumChildren();
        for(int i = 0; i < nchildren; i++) {
          applybox.addChild(trigapply.removeChildAt(0));
        }
      }
    }
  }/////////processTrigPower().

  private static void processFunction(Box p_subtree, ContentBox c_parent) throws P2CConverterException {

  	// A one-child row is just that child.
  	if (p_subtree.getNumChildren() == 1) {
  		P2CConverter.processExpression(p_subtree.getChild(0), c_parent);
  		return;
  	}
    Box op = p_subtree.getChild(0);
    //find function and process it:
    short function = getFunction(op);
    // A leading operator of value 122, the value processMixedNumber gives its plus box, is
    // dropped. Each following child is converted straight into c_parent, with no apply around it.
    if(function == 122) {
      // leading operator is dropped, the operands are processed directly
      for(int i = 1; i < p_subtree.getNumChildren(); i++) {
        P2CConverter.processExpression(p_subtree.getChild(i), c_parent);
      }
      return;
    } else if (function == 327) {
    	processPreTilde(p_subtree, c_parent);
    	return;
    }

    ContentBox fnbox = null;
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);

    // getFunction gives -1 for any child 0 that is not an MO or MI. Scripted names such as log sub
    // b, or a squared name, therefore take the else branch.
    if(function != -1) { // if the symbol itself is a function
      fnbox = new ContentBox(applybox, function, 0);
      // Listed functions become the operator box, and their arguments follow through
      // processFunctionParameters. Values 124 and 125 go to processMaxMin and return. Values 346
      // to 348 are emitted as a csymbol holding a copy of the operator.
      switch(function){
        case 115:
        case 119:
        case 126:
        case 128:
        case 129:
        case 131:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 154:
        case 156:
        case 157:
        case 159:
        case 160:
        case 161:
        case 192:
        case 268:
        case 269:
        case 270:
        case 273:
        case 274:
        case 275:
        case 276:
        case 290:
        case 291:
        case 292:
        case 293:
        case 294:
        case 295:
        case 296:
        case 297:
        case 298:
        case 333:
        case 334:
        case 335:
      	{
          applybox.addChild(fnbox);
      	} break;
        case 124:
        case 125:
        {
          applybox.addChild(fnbox);
          processMaxMin(p_subtree, applybox);
          return;
        }
        case 346:
        case 347:
        case 348:
        {
          ContentBox csymbol = new ContentBox(applybox, (short) 250, 0);
          csymbol.addChild(op.getCopy());
          applybox.addChild(csymbol);
        } break;
        default: convertError(Messages.getString("Unknown prefix operator"), p_subtree);
      }
    }	else {
			if (p_subtree.getNumChildren() < 2)
	    		convertError(Messages.getString("Function needs at least a function name and argument list"), p_subtree);
      // search for standard structures first:
      Box fn = p_subtree.getChild(0);
      Box core = findLeftMostTerminal(fn);
      // A name of value 269 or 154 squared with the MN 2 maps to the single function 271 or 155.
      // Any other powered name is converted with processExpression's extra argument 1.
      if(fn instanceof MSup) { // if the function name is a power structure ...
        function = getFunction(core);
        Box exp = fn.getChild(2);
        if(function == 269 && exp instanceof MN && exp.getUData().equals("2")) {
          fnbox = new ContentBox(applybox, (short) 271, 0);
          applybox.addChild(fnbox);
        }	else if(function == 154 && exp instanceof MN && exp.getUData().equals("2")) {
          fnbox = new ContentBox(applybox, (short) 155, 0);
          applybox.addChild(fnbox);
        }	else {
            P2CConverter.processExpression(p_subtree.getChild(0), applybox, 1);
        }
      }	else if (fn instanceof MSub) {
        function = getFunction(core);
        // logarithm with a subscripted base:
        //      <mrow><msub><mi>log</mi> <mi>y</mi></msub><mo>&ApplyFunction;</mo><mfenced><mi>x</mi></mfenced></mrow>
        if(function == 129) {
          // log with a subscript: operator 129, then the subscript as its base through
          // processLogBase, and the arguments after that.
          fnbox = new ContentBox(applybox, function, 0);
          applybox.addChild(fnbox);
          processLogBase(p_subtree.getChild(0), applybox);
        } else if (function == 124 || function == 125) {
        	// For max or min with a subscript, the subscript must be an MI, which processMaxMin
        	// turns into the bound variable.
        	if (!(fn.getChild(1) instanceof MI))
      			convertError(Messages.getString("Wrong format for MAX|MIN prefix operator"), fn);
          fnbox = new ContentBox(applybox, function, 0);
          applybox.addChild(fnbox);
          processMaxMin(p_subtree, applybox);
          return;
        } else {
          P2CConverter.processExpression(p_subtree.getChild(0), applybox, 1);
        }
      }	else {
        P2CConverter.processExpression(p_subtree.getChild(0), applybox);
      }
    }
    // Every path that does not return ends here, after the operator box is in place, so the
    // arguments always follow it.
    processFunctionParameters(p_subtree, applybox);
  }

  private static void processFunctionParameters(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    int nchildren = p_subtree.getNumChildren();
    for(int i = 1; i < nchildren; i++) {
    	Box child = p_subtree.getChild(i);
    	if (child instanceof MRow) {
	    	// strip surrounding parentheses from the argument
	      if ((nchildren > 2) && child.getChild(0).isLFence() && ("(".equals(child.getChild(0).getUData())) &&
  	    child.getChild(2).isRFence() && (")".equals(child.getChild(2).getUData())))
  	      P2CConverter.processExpression(child.getChild(1), c_parent);
  	    else P2CConverter.processExpression(child, c_parent);
  		} else {
  			// skip the apply-function character
  			if (!isApplyFunction(child)) {
  				P2CConverter.processExpression(child, c_parent);
 				}
  		}
    }
  }

  /**
   * The operand is child 1, or child 2 after an apply-function character, and must be exactly of
   * class MRow with the form { inner }. When inner is [expr, bar, cond], the output is the bound
   * variable (from the MSub subscript, if any), then the condition, then expr. Otherwise inner is
   * converted whole, so max{a, b} keeps its row.
   */
  private static void processMaxMin(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
  	Box opbox = p_subtree.getChild(0);
    Box operand = p_subtree.getChild(1);
    if (isApplyFunction(operand))
    	operand = p_subtree.getChild(2);	// max&af; <mrow>
    if (operand == null || !operand.getClass().getName().equals("welmefen.schema.MRow")) {
    	convertError(Messages.getString("Missing operand for the prefix operator"), p_subtree);
    }
    if(operand.getNumChildren() == 3 && operand.getChild(0) instanceof MO && operand.getChild(0).getUData().equals("{") &&
    operand.getChild(2) instanceof MO && operand.getChild(2).getUData().equals("}") &&
    operand.getChild(1).getClass().getName().equals("welmefen.schema.MRow")) {
    	operand = operand.getChild(1);
      if(operand.getNumChildren() == 3 && operand.getChild(1) instanceof MO &&
			(operand.getChild(1).getUData().equals("|") || operand.getChild(1).getUData().equals("\u2223"))) {
          if (opbox instanceof MSub)
          		// the subscript of max/min is the bound variable
							processBVar(opbox.getChild(1), c_parent);
          processCondition(operand.getChild(2), c_parent);
          P2CConverter.processExpression(operand.getChild(0), c_parent);
      } else P2CConverter.processExpression(operand, c_parent);
		} else convertError(Messages.getString("MAX|MIN prefix operator should use {} around the operand"), p_subtree);
  }

  private static void processIdentifier(Box p_subtree, ContentBox c_parent){

  	// Listed characters and the words NaN, true, false and id map to their own node types and
  	// produce empty boxes; everything else becomes a type-169 box carrying the original data. The
  	// character tests compare UData, while the word tests compare AData.
  	short type = -1;
    // map special symbols to their content elements
    if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2124')) type = 251;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u211d')) type = 252;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u211a')) type = 253;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2115')) type = 254;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2102')) type = 255;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2119')) type = 256;
    else if(p_subtree.getAData().equals("NaN")) type = 259;
    else if(p_subtree.getAData().equals("true")) type = 260;
    else if(p_subtree.getAData().equals("false")) type = 261;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2205')) type = 264;
    // for Greek PI only:
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u03c0')) type = 263;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2147') ||
    	p_subtree.getUData().equals("e")) type = 257;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u2148')) type = 258;
    else if(EquationUtilities.stringEqualsChar(p_subtree.getUData(), '\u221e')) type = 265;
    else if(p_subtree.getAData().equals("id")) type = 195;
    else type = 169;

    ContentBox identifier = new ContentBox(c_parent, type, 0);
    p_subtree.cpeer = identifier;
    identifier.ppeer = p_subtree;
    if(type != 169) {
      identifier.empty = true;
    } else {
      identifier.setAData(p_subtree.getAData());
      identifier.setUData(p_subtree.getUData());
      identifier.empty = false;
    }
    // A non-empty token type is copied into attribute 50 for every identifier, special or not.
    String tokenType = p_subtree.getTokenType();
    if (tokenType != null && !tokenType.equals(""))
      identifier.setAttributeByKey((short) 50, tokenType);
    c_parent.addChild(identifier);
  }


  private static void processOperator(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    // Only function-valued operators standing alone produce output. Listed values are added as a
    // bare operator box, other function values are reported as out of context, and -1 adds
    // nothing.
    short function = getFunction(p_subtree);

    if(function != -1) {
      ContentBox fnbox = new ContentBox(c_parent, function, 0);
      switch(function) {
        case 115:
        case 124:
        case 125:
        case 126:
        case 128:
        case 129:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 154:
        case 156:
        case 157:
        case 159:
        case 273:
        case 275:
        case 276:
        case 290:
        case 291:
        case 292:
        case 293:
        case 294:
        case 295:
        case 296:
        case 297:
        case 298:
          c_parent.addChild(fnbox);
          break;
        default: convertError(Messages.getString("Operator appears to be out of context"), p_subtree);
      }
    }
  }


  private static void processLimit(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    if(p_subtree.getNumChildren() < 2) convertError(Messages.getString("Limit needs a low limit and an expression"), p_subtree);

    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox limitbox = new ContentBox(applybox, (short) 136, 0);
    applybox.addChild(limitbox);

    // first child is the <munder> holding lim:
    Box embellished_op = p_subtree.getChild(0);
    // Child 1 of the MUnder is the limit script. The form x → a gives bound variable x and low
    // limit a; any other script becomes a condition.
    Box lowlimit_tree = embellished_op.getChild(1);

    if(lowlimit_tree != null){
      if(lowlimit_tree.getNumChildren() == 3 && lowlimit_tree.getChild(1) instanceof MO &&
        EquationUtilities.stringEqualsChar(lowlimit_tree.getChild(1).getUData(), '\u2192')) {
        processBVar(lowlimit_tree.getChild(0), applybox);
        processLowLimit(lowlimit_tree.getChild(2), applybox);
      }	else processCondition(lowlimit_tree, applybox);
    }

    // the last child is the expression whose limit is taken
    P2CConverter.processExpression(p_subtree.getChild(p_subtree.getNumChildren() - 1), applybox);
  }

	// the subscript of the log <msub> is the log base
	private static void processLogBase(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
		ContentBox logbase = null;

		// Only an MSub with a subscript contributes. The base box is filled before it is attached
		// to c_parent.
		if((p_subtree instanceof MSub) && (p_subtree.getNumChildren() > 1)) {
			logbase = new ContentBox(c_parent, (short) 194, 0);
			logbase.empty = false;
			P2CConverter.processExpression(p_subtree.getChild(1), logbase);
			c_parent.addChild(logbase);
		}
	}


  private static void processLowLimit(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    // Wraps the low limit in node type 183; processUpLimit does the same with 184. Both wrappers
    // are attached before their content is converted.
    ContentBox limitbox = new ContentBox(c_parent, (short) 183, -1);
    limitbox.empty = false;
    c_parent.addChild(limitbox);
    P2CConverter.processExpression(p_subtree, limitbox);
  }


  /**
   * c_parent is typed Box here, so the parent need not be a ContentBox. Both data fields and the
   * token type are copied from the presentation box.
   */
  private static void processNumber(Box p_subtree, Box c_parent){

    ContentBox number = new ContentBox(c_parent, (short) 170, 0);
    number.empty = false;
    p_subtree.cpeer = number;
    number.ppeer = p_subtree;
    number.setAData(p_subtree.getAData());
    number.setUData(p_subtree.getUData());
    String tokenType = p_subtree.getTokenType();
    if (tokenType != null && !tokenType.equals(""))
      number.setAttributeByKey((short) 50, tokenType);
    c_parent.addChild(number);
  }///////processNumber().

  private static void processExponential(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
  	
  	ContentBox applybox = makeApplyBox(c_parent, p_subtree);
  	ContentBox opbox = new ContentBox(applybox, (short) 115, -1);
  	applybox.addChild(opbox);
  	// Only the exponent, the last child, is converted. isExponential checked that the base is e,
  	// and operator 115 stands for it. Example: e^x becomes apply(115, x).
  	P2CConverter.processExpression(p_subtree.children.lastElement(), applybox);
  }
  
  
  private static void processPower(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    if(p_subtree.getNumChildren() < 2) convertError(Messages.getString("Power expression needs a root and a power"), p_subtree);
  	// Child 2 is the superscript, and nested rows are unwrapped down to its first token so that a
  	// prime can be detected.
  	Box exponent = p_subtree.getChild(2);
    // unwrap nested <mrow>s to reach the first token of the exponent
    while(exponent.getClass().getName().equals("welmefen.schema.MRow")) {
    	exponent = exponent.getChild(0);
  	}
    if((exponent instanceof MO) && EquationUtilities.stringEqualsChar(exponent.getUData(), '\u2032'))  {
      // a prime exponent denotes a derivative
      processPrimeDotDiff(p_subtree, c_parent);
      return;
    }
    ContentBox applybox;
    // A subscript alone builds no power apply; its output goes straight into c_parent.
    if (!(p_subtree instanceof MSub)) {
	    applybox = makeApplyBox(c_parent, p_subtree);
	    ContentBox opbox = new ContentBox(applybox, (short) 120, -1);
	    applybox.addChild(opbox);
    } else {
    	applybox = c_parent;
    }
    if (!(p_subtree instanceof MSup)) {
  		// For subscripted forms, the base and the subscript are unwrapped from single-child rows.
  		Box base = p_subtree.getChild(0);
  		if ((base instanceof MRow) && (base.getNumChildren() == 1)) base = p_subtree.getChild(0).getChild(0);
      Box sub = p_subtree.getChild(1);
  		if ((sub instanceof MRow) && (sub.getNumChildren() == 1)) sub = p_subtree.getChild(1).getChild(0);
  		if ((base instanceof MN) && (sub instanceof MN)) {
  			int n = 0;
  				try {
  					n = Integer.parseInt(sub.getAData());
  				} catch	(Exception e) {
  				}
  				// A number with an integer subscript from 2 to 36 is a number in that base, and
  				// attribute 51 holds the subscript. Example: 1011 sub 2 gives the number 1011 with
  				// attribute 51 set to 2. A subscript that does not parse leaves n at 0 and takes
  				// the identifier path.
  				if ((n >= 2) && (n <= 36)) {
    		// a number with a numeric subscript is a number in that base
    		ContentBox number = new ContentBox(c_parent, (short) 170, 0);
	    	p_subtree.cpeer = number;
	    	number.ppeer = p_subtree;
    		number.empty = false;
    		number.setAData(base.getAData());
    		number.setUData(base.getUData());
    		number.setAttributeByKey((short) 51, sub.getAData());
    		String tokenType = base.getTokenType();
    		if (tokenType != null && !tokenType.equals(""))
      		number.setAttributeByKey((short) 50, tokenType);
    		applybox.addChild(number);
    		// Returns before the exponent step, so for a box with both scripts the superscript is
    		// not converted on this path.
    		return;
  				}
  			}
  	
  		// Any other subscripted base becomes one identifier holding a new MSub of copies, so x sub
  		// i is a single name rather than an operation.
  		ContentBox identifier = new ContentBox(c_parent, (short) 169, 0);
  		p_subtree.cpeer = identifier;
  		identifier.ppeer = p_subtree;
  		identifier.empty = false;
  		MSub nmsub = new MSub(p_subtree.getParent());
  		nmsub.addChild(base.getCopy());
			nmsub.addChild(sub.getCopy());
  		identifier.addChild(nmsub);
  		applybox.addChild(identifier);
		} else {
		    P2CConverter.processExpression(p_subtree.children.firstElement(), applybox);
    }

	// The exponent, the last child, follows the base for every box except an MSub. Example: x_i^2
	// gives apply(120, identifier x_i, 2).
	if (!(p_subtree instanceof MSub))
      P2CConverter.processExpression(p_subtree.children.lastElement(), applybox);
  }

  private static void processTranspose(Box p_subtree, ContentBox c_parent) throws P2CConverterException {

   	ContentBox applybox = makeApplyBox(c_parent, p_subtree);
  	// Operator 160 is applied to the base only; the transpose superscript produces no box.
  	ContentBox opbox = new ContentBox(applybox, (short) 160, -1);
  	applybox.addChild(opbox);
  	P2CConverter.processExpression(p_subtree.children.firstElement(), applybox);
  }

  
  /**
   * Groups the row from left to right. Each group is one apply with an operator and all
   * consecutive operands joined by operators of the same value, and each new group takes the
   * previous group's apply as its first operand. Example: [a, Q, b, Q, c, R, d] gives apply(R,
   * apply(Q, a, b, c), d).
   */
  private static void processRepeatingInfixOp(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = null;
    ContentBox child_apply = null;

    int child_count = p_subtree.getNumChildren();
    int i = 0;
    // i always indexes the left operand of the current group.
    while(i < child_count - 1) {
      // find the next operator:
      int op_i = i + 1;
      // The next operator is the first child after i whose isOperator() is true; the search stops
      // at the last child.
      while((op_i < (child_count-1)) && !p_subtree.getChild(op_i).isOperator()) {
        op_i++;
      }
      Box child = p_subtree.getChild(op_i);
      short op_type = MathMLDictionary.getAnyKeyword(child.getUData());

      applybox = makeApplyBox(c_parent, p_subtree);
      ContentBox op = makeOpBox(child, applybox);
      applybox.addChild(op);

      // a product of vectors becomes a vector product:
      switch(op_type) {
        // For value 123, when every operand joined by this operator from i onward passes isVector,
        // the operator becomes vectorproduct with type 277.
        case 123:
        {
          int j = i;
          boolean allvectors = true;
          do{
            allvectors = isVector(p_subtree.getChild(j));
            j += 2;
          } while (allvectors && (j < child_count) && (MathMLDictionary.getAnyKeyword( p_subtree.getChild(j - 1).getUData() ) == op_type));
          if (allvectors) {
						op.name = "vectorproduct";
						op.type = 277;
          }
        } break;
        default: break;
			}
      // The first group converts its left operand from the row. Later groups reuse the previous
      // apply as their left operand, after reparenting it.
      if(child_apply != null)	{
        child_apply.setParent(applybox);
        applybox.addChild(child_apply);
      } else {
        P2CConverter.processExpression(p_subtree.getChild(i), applybox);
      }

      // Each pass moves to the next operand and converts it. The group continues while the next
      // child has the same value, except for value 119, whose groups always hold exactly two
      // operands and so nest to the left.
      do{
        i++;
        while(i < child_count - 1 && !p_subtree.getChild(i).isOperand()) i++;
        P2CConverter.processExpression(p_subtree.getChild(i), applybox);
      } while((op_type != 119) &&
        (i < child_count - 1) && (MathMLDictionary.getAnyKeyword(p_subtree.getChild(i + 1).getUData()) == op_type));
      if(i < child_count) child_apply = applybox;
    } // outer while
  }/////////processRepeatingInfixOp().


  private static void processRoot(Box p_subtree, ContentBox c_parent) throws P2CConverterException {
    // An MSqrt may have one or two children; any other root needs exactly two.
    if((p_subtree.getNumChildren() > 2) ||
      (!(p_subtree instanceof MSqrt) && (p_subtree.getNumChildren() < 2))) {
      convertError(Messages.getString("Root needs a degree and an expression (and nothing else)"), p_subtree);
    }
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox opbox = new ContentBox(applybox, (short) 127, -1);
    applybox.addChild(opbox);
		// For a square root, every child is part of the radicand. For other roots the degree from
		// child 1 is added first, in a degree wrapper, and the base from child 0 after it, so the
		// output order differs from the presentation order.
		if (p_subtree instanceof MSqrt) {
       for(int i = 0; i < p_subtree.getNumChildren(); i++) {
        Box child = p_subtree.getChild(i);
        P2CConverter.processExpression(child, applybox);
      }
    } else {
	    processRootDegree(p_subtree.getChild(1), applybox);
	    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
    }
  }


  private static void processRootDegree(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    // Node type 186 wraps a degree. It is also used for derivative orders and for the degrees of
    // bound variables.
    ContentBox degreebox = new ContentBox(c_parent, (short) 186, -1);
    degreebox.empty = false;
    c_parent.addChild(degreebox);
    P2CConverter.processExpression(p_subtree, degreebox);
  }


  private static void processSumProduct(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
  	// The operator value comes from the leftmost terminal of the whole subtree, 134 or 135 as
  	// isSumProduct checked.
  	short op_value = MathMLDictionary.getAnyKeyword(findLeftMostTerminal(p_subtree).getUData());
  	ContentBox applybox = makeApplyBox(c_parent, p_subtree);
  	ContentBox opbox = new ContentBox(applybox, op_value, -1);
  	applybox.addChild(opbox);

		// descend to the row whose first child is the sum/product operator
		Box sum_product_tree = p_subtree;
		// Follows child 0 downward to the first box whose own first child is an MUnderover or an
		// MO. That first child is the embellished operator, and its sibling, child 1, is the
		// summand.
		while ((sum_product_tree.getNumChildren() > 0) && !(sum_product_tree.getChild(0) instanceof MUnderover) &&
		!(sum_product_tree.getChild(0) instanceof MO))  sum_product_tree = sum_product_tree.getChild(0);
  	Box embellished_op = sum_product_tree.getChild(0);
		// lower limit
		Box lowlimit_tree = embellished_op.getChild(1);
		if(lowlimit_tree != null){
			// Example: the script i = 1 gives bound variable i and low limit 1. A lone MI gives
			// only a bound variable, and any other script becomes a condition.
			if(lowlimit_tree.getNumChildren() == 3 && lowlimit_tree.getChild(0) instanceof MI &&
			lowlimit_tree.getChild(1) instanceof MO && lowlimit_tree.getChild(1).getUData().equals("=")) {
				processBVar(lowlimit_tree.getChild(0), applybox);
				processLowLimit(lowlimit_tree.getChild(2), applybox);
			} else if (lowlimit_tree instanceof MI ) { 
				processBVar(lowlimit_tree, applybox);   // case: sum_{i} a_i
			}
			else processCondition(lowlimit_tree, applybox);
		}
		// upper limit, unless the operator only has an under script
		if (!(embellished_op instanceof MUnder) && embellished_op.getChild(2) != null) {
			// An upper limit is read only from child 2 of an embellished operator that is not an
			// MUnder.
			Box uplimit_tree = embellished_op.getChild(2);
			processUpLimit(uplimit_tree, applybox);
		}
		// the summand
		if (sum_product_tree.getChild(1) != null)
			P2CConverter.processExpression(sum_product_tree.getChild(1), applybox);
  }///////processSumProduct().


	private static void processDerivative(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

		// Subscript form from isDerivative: operator 132, a list of the subscript's variables
		// taken from its even positions, then the operand. Example: ⅅ sub (x , y) applied to f
		// gives apply(132, list(x, y), f).
		if (p_subtree.getChild(0) instanceof MSub) {
			ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    		ContentBox opbox = new ContentBox(applybox, (short) 132, 0);
    		applybox.addChild(opbox);
    		ContentBox list = new ContentBox(applybox, (short) 175, 0);
    		list.empty = false;
    		Box list_row = p_subtree.getChild(0).getChild(1);
    		for (int i = 0; i < list_row.getNumChildren(); i += 2) {
    			P2CConverter.processExpression(list_row.getChild(i), list);
    		}
    		applybox.addChild(list);
    		P2CConverter.processExpression(p_subtree.getChild(1), applybox);
    		return;
    } 
    Box frac = p_subtree;
    if(!(frac instanceof MFrac)) frac = p_subtree.getChild(0);
    if(!(frac instanceof MFrac)) {
    	convertError(Messages.getString("Derivative operator is missing"), p_subtree);
  	}
    Box num = frac.getChild(0);  // the numerator
    Box den = frac.getChild(1);  // the denominator
    // The differential type is taken from the denominator, where a plain d also counts as 131.
    Box dif = findLeftMostTerminal(den);
    int diftype = MathMLDictionary.getAnyKeyword(dif.getUData());
    if(dif.getUData().equals("d")) diftype = 131;

    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox opbox;

    if(diftype == 131) {
      opbox = new ContentBox(applybox, (short) 131, 206);
    } else if (diftype == 132) {
      opbox = new ContentBox(applybox, (short) 132, 206);
    } else {
      convertError(Messages.getString("Denominator does not start with diff or partialdiff"), p_subtree);
			return;
    }
    applybox.addChild(opbox);
    // makeDifBvar adds one bound variable for each differential in the denominator, before any
    // degree.
    makeDifBvar(dif, applybox, diftype);

    // An order such as the 2 in d²f/dx² comes from the superscript of the numerator, or of the
    // numerator's first child, and is wrapped as a degree.
    if(num instanceof MSup) {
      processRootDegree(num.getChild(2), applybox);
	  } else if (num.getChild(0) instanceof MSup) {
	  	processRootDegree(num.getChild(0).getChild(2), applybox);
 		} 

		// When the numerator is not a power and has several children (d f / dx), the operand
		// starts at its first child after the d that is not invisible times or apply-function, and
		// runs to the numerator's end. Otherwise (d/dx f, d²/dx² f) it starts after the fraction
		// in the fraction's parent, skipping the same characters, and runs to the end of that row.
		Box func = null;
		MRow mrow = null;
		// the differentiated expression follows the d in the numerator, or otherwise the fraction itself
		if(!(num instanceof MSup) && (num.getNumChildren() > 1)){
			func = num.getChild(1);
			while(isInvisibleTimes(func) || isApplyFunction(func)){
				func = num.getChild(func.getBoxID() + 1);
			}
			mrow = new MRow(num);
		}	else {
			Box fracpar = frac.getParent();
      func = fracpar.getChild(frac.getBoxID() + 1);
      while(isInvisibleTimes(func) || isApplyFunction(func)){
      	func = fracpar.getChild(func.getBoxID() + 1);
			}
	  	mrow = new MRow(fracpar);
		}
		if(func != null) {
			for (int i = func.getBoxID(); i < mrow.getParent().getNumChildren(); i++)
				mrow.addChild(mrow.getParent().getChild(i));
			P2CConverter.processExpression(mrow, applybox);
		}	else {
      convertError(Messages.getString("Missing operand for derivative"), p_subtree);
    }
  }

  private static void processIntegral(Box p_subtree, ContentBox c_parent) throws P2CConverterException{ 
  	// The flattened tree from removeNestedMRows is used only to locate the integral sign; all
  	// other reads use the original subtree.
  	Box p_stree = removeNestedMRows(p_subtree);
    if(p_subtree.getNumChildren() < 2) convertError(Messages.getString("Wrong number of children in integral"), p_subtree);
    Box bvar = null;
		// Child 2 is the differential. A bare d there means the bound variable follows at child 3,
		// past any invisible times or apply-function. Otherwise child 2 must be a two-child row
		// whose first child has value 131 and whose second is the variable. Example: [∫, f, d, x]
		// gives bound variable x and integrand f.
		Box dxrow = p_subtree.getChild(2);
		if (dxrow != null) {
      int type = MathMLDictionary.getAnyKeyword(dxrow.getUData());
      if(dxrow.getUData().equals("d")) type = 131;
      if(type == 131) {
        // the bound variable follows the differential d
        bvar = p_subtree.getChild(3);
        while(isInvisibleTimes(bvar) || isApplyFunction(bvar)){
          bvar = p_subtree.getChild(bvar.getBoxID() + 1);
        }
      }
      // otherwise the differential is a row of d and the bound variable
      else {
        if(dxrow.getNumChildren() != 2) convertError(Messages.getString("Wrong number of children in dx"), p_subtree);
        Box dd = dxrow.getChild(0);
        int dd_value = MathMLDictionary.getAnyKeyword(dd.getUData());
        if(dd_value != 131)
         	convertError(Messages.getString("Could not find <mo>&DifferentialD;</mo>"), p_subtree);

        bvar = dxrow.getChild(1);
      }	
		}
    if(bvar == null) convertError(Messages.getString("No bound variable after differential d"), p_subtree);
    
    Box integrand = p_subtree.getChild(1);
    Box intsign = findLeftMostTerminal(p_stree);
    Box intsignpar = intsign.getParent();
    // Limits are present when the sign's parent is a scripted box; a bare MO sign means an
    // indefinite integral.
    if((intsignpar instanceof MSubsup) || (intsignpar instanceof MUnderover)){
      // integral sign with limits
      processDefiniteIntegral(p_subtree, c_parent, bvar, integrand);
    } else if(intsign instanceof MO) {
      processIndefiniteIntegral(p_subtree, c_parent, bvar, integrand);
    } else {
      convertError(Messages.getString("Integral missed the integral operator"), p_subtree);
    }
  }////processIntegral().


  private static void processIndefiniteIntegral(Box p_subtree, ContentBox c_parent,
    Box bvar, Box integrand) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // Operator 130 with second argument 207, then the bound variable, then the integrand.
    // processIntegral reports a missing variable before calling, and this method also throws if
    // one arrives null.
    ContentBox opbox = new ContentBox(applybox, (short) 130, 207);
    applybox.addChild(opbox);
    // <bvar/>
    ContentBox cbvar = new ContentBox(applybox, (short) 185, 0);
    cbvar.empty = false;
    if(bvar != null){
      P2CConverter.processExpression(bvar, cbvar);
    } else {
      throw new P2CConverterException(Messages.getString("couldn't determine bound variable -- missing differential d?"));
			}

    applybox.addChild(cbvar);
    // integrand
    P2CConverter.processExpression(integrand, applybox);
  }////processIndefiniteIntegral().


  private static void processDefiniteIntegral(Box p_subtree, ContentBox c_parent,
    Box p_bvar, Box integrand) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox opbox = new ContentBox(applybox, (short) 130, 207);
    applybox.addChild(opbox);

    // <bvar/>
    if(p_bvar != null) {
      ContentBox c_bvar = new ContentBox(applybox, (short) 185, 0);
      c_bvar.empty = false;
      P2CConverter.processExpression(p_bvar, c_bvar);
      applybox.addChild(c_bvar);
    }
    // Scripts are read from child 0 of the original row. The output order is operator, bound
    // variable, limits (or condition or domain), integrand.
    Box intsymbol = p_subtree.getChild(0);

    if(intsymbol.getNumChildren() > 1) {
      // A superscript or overscript alone gives only an upper limit.
      if((intsymbol instanceof MSup) || (intsymbol instanceof MOver)){
        processUpLimit(intsymbol.getChild(2),  applybox);
      } else if((intsymbol instanceof MSub) || (intsymbol instanceof MUnder)){
        // A lone lower script is a condition when it is a non-empty row and a low limit when it is
        // a number; otherwise it is a domain. In that case an MI becomes an identifier through
        // processIdentifier, and anything else becomes a type-169 identifier wrapping a copy.
        Box lowlimit = intsymbol.getChild(1);
        // a row under the integral sign is a condition
        if((lowlimit instanceof MRow) && (lowlimit.getNumChildren() > 0)){
          processCondition(lowlimit, applybox);
        }
        else if(lowlimit instanceof MN)
        {
          processLowLimit(lowlimit, applybox);
        }
        else {
          // <domain/> case
          ContentBox domain = new ContentBox(applybox, (short) 336, -1);
          domain.empty = false;
					if (lowlimit instanceof MI) {
						processIdentifier(lowlimit, domain);
						} else {
          ContentBox identifier = new ContentBox(domain, (short) 169, 0);
          lowlimit.cpeer = identifier;
          identifier.ppeer = lowlimit;
          identifier.empty = false;
          identifier.addChild(lowlimit.getCopy());
          domain.addChild(identifier);
          }
          applybox.addChild(domain);
        }
      } else {
        // both limits
        processLowLimit(intsymbol.getChild(1), applybox);
        processUpLimit(intsymbol.getChild(2), applybox);
      }
    }

    // integrand
    P2CConverter.processExpression(integrand, applybox);
  }////processDefiniteIntegral().

	private static void processUnaryPostfixOp(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    Box op = findRightMostTerminal(p_subtree);
    // An operator the dictionary has an element name for becomes an ordinary operator box; one
    // without a name becomes a csymbol holding a copy. Only child 0 is converted as the operand.
    short op_value = MathMLDictionary.getAnyKeyword(op.getUData());
    String op_name = MathMLDictionary.getElementName(op_value);

    if(op_name != null){
      ContentBox opbox = new ContentBox(applybox, op_value, -1);
      op.cpeer = opbox;
      opbox.ppeer = op;
      applybox.addChild(opbox);
    }	else {
      // unknown operators become a csymbol
      ContentBox csymbol = new ContentBox(applybox, (short) 250, -1);
      op.cpeer = csymbol;
      csymbol.ppeer = op;
      csymbol.addChild(op.getCopy());
      applybox.addChild(csymbol);
    }
    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
  }///////processUnaryPostfixOp().

  private static void processLogicConstruct(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    // The quantifier is the leftmost terminal of the whole subtree, the same MO that
    // isLogicConstruct found.
    Box logicOP = findLeftMostTerminal(p_subtree);
    short op_value = getFunction(logicOP);
    ContentBox applybox;
    // "does not exist" is written as not(exists ...)
    if(op_value == 329){
      ContentBox applybox0 = makeApplyBox(c_parent, p_subtree);
      ContentBox no = new ContentBox(applybox0, (short) 161, -1);
      applybox0.addChild(no);
      applybox = makeApplyBox(applybox0, p_subtree);
    }
    else applybox = makeApplyBox(c_parent, p_subtree);

    ContentBox opbox = new ContentBox(applybox, op_value, -1);
    logicOP.cpeer = opbox;
    opbox.ppeer = logicOP;

    // Inside the negation the operator is renamed, so the inner apply reads as the 197 quantifier.
    if(op_value == 329){
      opbox.name = "exists";
      opbox.type = 197;
    }
    applybox.addChild(opbox);

    Box bvarmrow = p_subtree.getChild(0).getChild(1);
    Box conditionmrow = null;

    // The bound variables may be followed in the same row by a U+2223 bar and a condition; the
    // part before the bar is the variable list.
    if((bvarmrow.getNumChildren() == 3) && (bvarmrow.getChild(1) instanceof MO) &&
      EquationUtilities.stringEqualsChar(bvarmrow.getChild(1).getUData(), '\u2223')){
      conditionmrow = bvarmrow.getChild(2);
      bvarmrow = bvarmrow.getChild(0);
    }

    if(bvarmrow instanceof MI){
      processBVar(bvarmrow, applybox);
    }	else {
      // A row of variables is read at even positions, which skips the commas.
      for(int i = 0; i < bvarmrow.getNumChildren(); i += 2){
        processBVar(bvarmrow.getChild(i), applybox);
      }
    }

    if(conditionmrow != null){
      processCondition(conditionmrow, applybox);
    }

    // The body is the last child of the subtree.
    P2CConverter.processExpression(p_subtree.children.lastElement(), applybox);
  }///////processLogicConstruct().



  private static void makeDifBvar(Box dif, Box applybox, int diftype)
    throws P2CConverterException{
    Box difpar = dif.getParent();
    // The variable is the sibling after the differential in its parent, past any invisible times
    // or apply-function characters; a missing sibling is reported.
    Box bvar = difpar.getChild(dif.getBoxID() + 1);
    while(isInvisibleTimes(bvar) || isApplyFunction(bvar)) {
      bvar = difpar.getChild(bvar.getBoxID() + 1);
    }
    if (bvar == null) {
    	convertError(Messages.getString("Nothing next to the Diff symbol"), dif);
      return;
    } 
    ContentBox cbvar = new ContentBox(applybox, (short) 185, 0);
    // a powered bound variable carries its degree
    if(isPower(bvar)) {
      // A powered variable, as in dx², contributes its base as the variable and child 2 as its
      // degree, both inside the same bound-variable box.
      P2CConverter.processExpression(bvar.getChild(0), cbvar);
      processRootDegree(bvar.getChild(2), cbvar);
    }
    else
      P2CConverter.processExpression(bvar, cbvar);

    applybox.addChild(cbvar);

    // For partial derivatives, another partial sign is looked for exactly two positions after this
    // one, as in ∂x ∂y laid out without separators. If the box there has another value, no more
    // variables are added. Example: [∂, x, ∂, y] yields bound variables x and y.
    if(diftype == 132) {
      if(difpar.getNumChildren() > (dif.getBoxID() + 3)) {

        // further partial differentials in the denominator add more bound variables
        dif = difpar.getChild(dif.getBoxID() + 2);
        diftype = MathMLDictionary.getAnyKeyword(dif.getUData());
        if(diftype == 132)
          makeDifBvar(dif, applybox, diftype);
      }
    }
  }/////////makeDifBvar().

  private static void processUpLimit(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox limitbox = new ContentBox(c_parent, (short) 184, -1);
    limitbox.empty = false;
    c_parent.addChild(limitbox);
    P2CConverter.processExpression(p_subtree, limitbox);
  }///////processUpLimit().



  public static void processInterval(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    Box lfence = p_subtree.getChild(0);
    Box mrow   = p_subtree.getChild(1);
    Box rfence = p_subtree.getChild(2);

    // The interval box is attached first; its lower and upper ends then come from positions 0 and
    // 2 of the middle row.
    ContentBox interval = new ContentBox(c_parent, (short) 174, -1);
    interval.empty = false;
    c_parent.addChild(interval);

    // lower limit
    P2CConverter.processExpression(mrow.getChild(0), interval);
    // upper limit
    P2CConverter.processExpression(mrow.getChild(2), interval);

    // The fence pair sets attribute 47: ( ) gives open, ( ] gives open-closed and [ ) gives
    // closed-open, while [ ] sets no attribute.
    if(isLeftParen(lfence) && isRightParen(rfence)){
      interval.setAttributeByKey((short) 47, "open");
    } else if (isLeftParen(lfence) && isRightBracket(rfence)){
      interval.setAttributeByKey((short) 47, "open-closed");
    } else if (isLeftBracket( lfence) && isRightParen(rfence)){
      interval.setAttributeByKey((short) 47, "closed-open");
    }
  }/////////processInterval().


  public static void processList(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    ContentBox list = new ContentBox(c_parent, (short) 175, -1);
    list.empty = false;
    c_parent.addChild(list);
    // Three children without a comma in the middle are set-builder form. An MI before the bar
    // becomes the bound variable, child 2 becomes the condition, and child 0 is converted again as
    // the expression, so it appears twice. Otherwise the elements sit at even positions.
    Box p_mrow = p_subtree.getChild(1);
    // check for set-builder notation, also for list to skip comma case
    if ((p_mrow.getNumChildren() == 3) && !(p_mrow.getChild(1).getUData().equals(","))) {
      if (p_mrow.getChild(0) instanceof MI) {
        processBVar(p_mrow.getChild(0), list);
      }
      processCondition(p_mrow.getChild(2), list);
      P2CConverter.processExpression(p_mrow.getChild(0), list);
    } else {
      for(int i = 0; i < p_mrow.getNumChildren(); i += 2){
        Box p_elem = p_mrow.getChild(i);
        P2CConverter.processExpression(p_elem, list);
      }
    }
  }/////////processList().

  public static void processSet(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    // same as list
    ContentBox set = new ContentBox(c_parent, (short) 178, -1);
    set.empty = false;
    c_parent.addChild(set);
    // Same handling as processList, with node type 178.
    Box p_mrow = p_subtree.getChild(1);
    // check for set-builder notation, also for set to skip comma case
    if ((p_mrow.getNumChildren() == 3) && !(p_mrow.getChild(1).getUData().equals(","))) {
      if (p_mrow.getChild(0) instanceof MI) {
        processBVar(p_mrow.getChild(0), set);
      }
      processCondition(p_mrow.getChild(2), set);
      P2CConverter.processExpression(p_mrow.getChild(0), set);
    } else {
      for(int i = 0; i < p_mrow.getNumChildren(); i += 2){
        Box p_elem = p_mrow.getChild(i);
        P2CConverter.processExpression(p_elem, set);
      }
    }
  }/////////processSet().

  public static void processMeanStruct(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    // Operator 153, which processOverbarAverage also uses, is applied to each comma-separated
    // element.
    ContentBox op = new ContentBox(applybox, (short) 153, -1);
    op.empty = true;
    applybox.addChild(op);

    Box p_mrow = p_subtree.getChild(1);
    for(int i = 0; i < p_mrow.getNumChildren(); i += 2){
      Box p_elem = p_mrow.getChild(i);
      P2CConverter.processExpression(p_elem, applybox);
    }
  }


  private static void processVector(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    ContentBox vector = new ContentBox(c_parent, (short) 179, -1);
    vector.empty = false;
    c_parent.addChild(vector);
    // For a table, each table row is converted as one element. A single-column table gives one
    // element per row, and a single-row table gives one element built from that row.
    Box p_mrow = p_subtree.getChild(1);

    // a table vector: each table row is processed as an element
    if(p_mrow.getNumChildren() == 1 && (p_mrow.getChild(0) instanceof MTable)) {
      Box table = p_mrow.getChild(0);

      for(int i = 0; i < table.getNumChildren(); i++) {
        P2CConverter.processExpression(table.getChild(i), vector);
      }
    }	else {
      for(int i = 0; i < p_mrow.getNumChildren(); i += 2){
        Box p_elem = p_mrow.getChild(i);
        P2CConverter.processExpression(p_elem, vector);
      }
    }
  }/////////processVector().

  private static void processMatrix(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    Box first = p_subtree.getChild(0);
    Box last  = p_subtree.getChild(2);
    // The table is child 0 of the middle row, as isMatrix checked.
    Box p_matrix = p_subtree.getChild(1).getChild(0);

    // a table between vertical bars is a determinant
    if(EquationUtilities.stringEqualsChar(first.getUData(), '|') &&
      EquationUtilities.stringEqualsChar(last.getUData(), '|')){
      // The determinant apply is built directly and attached to c_parent only after the matrix is
      // filled. Other fences give a plain matrix that is attached first.
      ContentBox applybox = new ContentBox(c_parent, (short) 171, 0);
      ContentBox det = new ContentBox(applybox, (short) 159, 0);
      det.empty = true;
      applybox.addChild(det);
      ContentBox matrix = new ContentBox(applybox, (short) 176, -1);
      matrix.empty = false;
      applybox.addChild(matrix);
      for(int i = 0; i < p_matrix.getNumChildren(); i++){
        Box p_row = p_matrix.getChild(i);
        processRow(p_row, matrix);
      }
      c_parent.addChild(applybox);
    }	else {
      ContentBox matrix = new ContentBox(c_parent, (short) 176, -1);
      matrix.empty = false;
      c_parent.addChild(matrix);
      for(int i = 0; i < p_matrix.getNumChildren(); i++){
        Box p_row = p_matrix.getChild(i);
        processRow(p_row, matrix);
      }
    }
  }/////////processMatrix().

  private static void processRow(Box p_row, ContentBox c_matrix) throws P2CConverterException{
    ContentBox row = new ContentBox(c_matrix, (short) 177, -1);
    row.empty = false;
    c_matrix.addChild(row);

    for(int i = 0; i < p_row.getNumChildren(); i++){
      Box p_elem = p_row.getChild(i).getChild(0);  // content of the table cell
      P2CConverter.processExpression(p_elem, row);
    }
  }/////////processRow().

  private static void processPiecewise(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox piecewise = new ContentBox(c_parent, (short) 340, -1);
    piecewise.empty = false;
    c_parent.addChild(piecewise);

    // Child 1 is read as the table; each of its rows holds the value in cell 0 and the condition
    // in cell 1.
    Box table = p_subtree.getChild(1);
    ContentBox piece = null;
    ContentBox otherwise = null;

    for(int i = 0; i < table.getNumChildren(); i++){
      Box value = table.getChild(i).getChild(0);
      Box condition = table.getChild(i).getChild(1);
      if((condition.getNumChildren() == 1) && (condition instanceof MRow)) // bypass a wrapper
        condition = condition.getChild(0);

      // A condition made of one MText child starting with "otherwise" becomes the default piece.
      // It is held back and attached after all other pieces, and a later such row replaces an
      // earlier one.
      if(condition.getNumChildren() == 1 && condition.getChild(0) instanceof MText &&
        condition.getChild(0).getAData().startsWith("otherwise")){
        otherwise = new ContentBox(piecewise, (short) 342, -1);
        otherwise.empty = false;
        P2CConverter.processExpression(value, otherwise);
      } else {
        piece = new ContentBox(piecewise, (short) 341, -1);
        piece.empty = false;

        // Value first, then condition, inside each piece.
        P2CConverter.processExpression(value, piece);
        P2CConverter.processExpression(condition, piece);

        piecewise.addChild(piece);
      }
    }

    if(otherwise != null) piecewise.addChild(otherwise);
  }/////////processPiecewise().


  private static void processLambda(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox lambda = new ContentBox(c_parent, (short) 173, 0);
    lambda.empty = false;
    c_parent.addChild(lambda);
    // a single <mi> or a comma separated row of bound variables
    Box bvarrow = p_subtree.getChild(0);
    if(bvarrow instanceof MI){
      processBVar(bvarrow, lambda);
    }	else {
      for(int i = 0; i < bvarrow.getNumChildren(); i += 2){
        processBVar(bvarrow.getChild(i), lambda);
      }
    }
    // The body after the arrow is child 2, and it follows all the bound variables.
    P2CConverter.processExpression(p_subtree.getChild(2), lambda);
  }/////////processLambda().

  private static void processMomentAbout(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
  	Box about = null;
		Box base;
		// a subscript gives the point the moment is taken about
    if(p_subtree instanceof MSub) {
      base  = p_subtree.getChild(0);
      about = p_subtree.getChild(1);
    }	else {
      base = p_subtree;
    }
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox moment = new ContentBox(applybox, (short) 152, 0);
    moment.empty = true;
    applybox.addChild(moment);
		// The elements lie between the angle brackets, at child 1 of the base.
		Box baserow = base.getChild(1); // contents between the angle brackets
  	// If the first element is a power, its exponent becomes the degree, which comes before the
  	// momentabout box and the elements. Example: ⟨x³⟩ sub c gives apply(152, degree 3, momentabout
  	// c, x).
  	if (baserow.getChild(0) instanceof MSup) {
			ContentBox degree = new ContentBox(applybox, (short) 186, 0);
    		degree.empty = false;
    		applybox.addChild(degree);
    		P2CConverter.processExpression(baserow.getChild(0).getChild(2), degree);
		}
		if(about != null){
      ContentBox momentabout = new ContentBox(applybox, (short) 337, 0);
      momentabout.empty = false;
      applybox.addChild(momentabout);
      P2CConverter.processExpression(about, momentabout);
    }
		// skip the comma separators; powered elements contribute their base only
    for(int i = 0; i < baserow.getNumChildren(); i += 2){
      Box temp = baserow.getChild(i);
  		if (temp instanceof MSup) {
    		P2CConverter.processExpression(temp.getChild(0), applybox);
  		}	else {
	      P2CConverter.processExpression(temp, applybox);
	    }
		}
  }

  private static void processSelector(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox selector = new ContentBox(applybox, (short) 158, 0);
    selector.empty = true;
    applybox.addChild(selector);
    Box expr = p_subtree.getChild(0);

    // The base is converted with the same list, vector, matrix precedence that isSelector used, so
    // it fits one of the three.
    if (isList(expr)) processList(expr, applybox);
    else if (isVector(expr)) processVector(expr, applybox);
    else processMatrix(expr, applybox);

    Box indexrow = p_subtree.getChild(1);
    if((indexrow instanceof MRow) && (indexrow.getNumChildren() == 1)) indexrow = indexrow.getChild(0);
    // A single index token has no children and is converted directly; otherwise the indices sit at
    // even positions. Example: A sub (i , j) gives apply(158, converted matrix, i, j).
    if (indexrow.getNumChildren() == 0) P2CConverter.processExpression(indexrow, applybox);
    else {
      for(int i = 0; i < indexrow.getNumChildren(); i += 2){
        P2CConverter.processExpression(indexrow.getChild(i), applybox);
      }
    }
  }

  private static void processFactorOf(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox factorof = new ContentBox(applybox, (short) 338, 0);
    factorof.empty = true;
    applybox.addChild(factorof);
    // Operator 338 takes the operand on the left of the U+2223 sign and then the one on its right.
    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
    P2CConverter.processExpression(p_subtree.getChild(2), applybox);
  }
	
	// A mixed number such as <mn>1</mn><mfrac><mn>3</mn><mn>4</mn></mfrac> becomes
	// the sum of an integer and a rational, annotated with the presentation markup
	private static void processMixedNumber(Box p_subtree, ContentBox c_parent) {
  	ContentBox semantics = new ContentBox(c_parent, (short) 187, 0);
  	semantics.empty = false;
  	c_parent.addChild(semantics);
  	semantics.ppeer = p_subtree;
  	p_subtree.cpeer = semantics;
  	ContentBox applybox = new ContentBox(semantics, (short) 171, 0);
  	semantics.addChild(applybox);
  	
  	ContentBox plus = new ContentBox(applybox, (short) 122, 0);
  	plus.empty = true;
  	applybox.addChild(plus);
  	
  	Box number1 = p_subtree.getChild(0);
  	Box frac = p_subtree.getChild(1);
  	Box number2 = frac.getChild(0);
  	Box number3 = frac.getChild(1);
  	
  	ContentBox cn1 = new ContentBox(applybox, (short) 170, 0);
  	cn1.empty = false;
  	number1.cpeer = cn1;
  	cn1.ppeer = number1;
  	cn1.addData(number1.getAData());
  	applybox.addChild(cn1);
  	
  	ContentBox cn2 = new ContentBox(applybox, (short) 170, 0);
  	cn2.empty = false;
  	frac.cpeer = cn2;
  	cn2.ppeer = frac;
  	cn2.setAttributeByKey((short) 50, "rational");
  	// Example: 1 followed by 3/4 gives the numbers 1 and 3<sep/>4 (attribute rational) under
  	// operator 122. The annotation keeps a copy of the whole presentation row.
  	cn2.addData(number2.getAData() + "<sep/>" + number3.getAData());
  	applybox.addChild(cn2);
  	
  	ContentBox annotation = new ContentBox(semantics, (short) 189, 0);
  	annotation.setAttributeByKey((short) 55, "MathML-Presentation");
  	annotation.addChild(p_subtree.getCopy());
  	semantics.addChild(annotation);
  }
	
	private static void processRepeatingDecimal(Box p_subtree, ContentBox c_parent) {
  	ContentBox semantics = new ContentBox(c_parent, (short) 187, 0);
  	semantics.empty = false;
  	c_parent.addChild(semantics);
  	semantics.ppeer = p_subtree;
  	p_subtree.cpeer = semantics;
  	ContentBox cn = new ContentBox(semantics, (short) 170, 0);
  	cn.empty = false;
  	cn.setAttributeByKey((short) 50, "rational");
  	semantics.addChild(cn);
  	Box number1 = p_subtree.getChild(0);
  	// The repeating digits are child 0 of the second child. Both strings go to the fraction
  	// helper, and the result is emitted as a rational number with a presentation annotation.
  	Box number2 = p_subtree.getChild(1).getChild(0);
  	int[] frac = covertRepeatingDecimalToFraction(number1.getUData(), number2.getUData());
  	cn.addData(frac[0]+ "<sep/>" + frac[1]);
  	ContentBox annotation = new ContentBox(semantics, (short) 189, 0);
  	annotation.setAttributeByKey((short) 55, "MathML-Presentation");
  	annotation.addChild(p_subtree.getCopy());
  	semantics.addChild(annotation);
  }

  private static void processEstimate(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    ContentBox applybox = makeApplyBox(c_parent, p_subtree);
    ContentBox csymbol = new ContentBox(applybox, (short) 250, 0);
    MO hat = new MO(csymbol);
    hat.addData("&Hat;");
    csymbol.addChild(hat);
    applybox.addChild(csymbol);

    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
  }///////processEstimate().


  /**
   * produce a <semantics> with a mean apply, annotated with the presentation markup
   */
  private static void processOverbarAverage(Box p_subtree, ContentBox c_parent) throws P2CConverterException{

    ContentBox semantics = new ContentBox(c_parent, (short) 187, 0);
    semantics.empty = false;
    c_parent.addChild(semantics);
    semantics.ppeer = p_subtree;
    p_subtree.cpeer = semantics;
    ContentBox applybox = new ContentBox(semantics, (short) 171, 0);
    semantics.addChild(applybox);
    ContentBox mean = new ContentBox(applybox, (short) 153, 0);
    mean.empty = true;
    applybox.addChild(mean);
    P2CConverter.processExpression(p_subtree.getChild(0), applybox);
    ContentBox annotation = new ContentBox(semantics, (short) 189, 0);
    annotation.setAttributeByKey((short) 55, "MathML-Presentation");
    annotation.addChild(p_subtree.getCopy());
    semantics.addChild(annotation);
  }///////processOverbarAverage().

  private static void processPreTilde(Box p_subtree, ContentBox c_parent) throws P2CConverterException{
    ContentBox semantics = new ContentBox(c_parent, (short) 187, 0);
    semantics.empty = false;
    c_parent.addChild(semantics);
    semantics.ppeer = p_subtree;
    p_subtree.cpeer = semantics;
    ContentBox applybox = new ContentBox(semantics, (short) 171, 0);
    semantics.addChild(applybox);
    ContentBox not = new ContentBox(applybox, (short) 161, 0);
    not.empty = true;
    applybox.addChild(not);
    P2CConverter.processExpression(p_subtree.getChild(1), applybox);
    ContentBox annotation = new ContentBox(semantics, (short) 189, 0);
    annotation.setAttributeByKey((short) 55, "MathML-Presentation");
    annotation.addChild(p_subtree.getCopy());
    semantics.addChild(annotation);
  }

  private static ContentBox wrapInCsymbol(Box p_subtree, Box applybox){
    // Creates the csymbol under applybox without attaching it; makeOpBox returns it for the caller
    // to add.
    ContentBox csymbolbox = new ContentBox(applybox, (short) 250, 0);
    csymbolbox.empty = false;
    csymbolbox.addChild(p_subtree);
    return csymbolbox;
  }

	/**
	 * Each fence test requires an MO and compares UData exactly, so a fence held in another box
	 * type does not match.
	 */
	private static boolean isLeftParen(Box b){
    if (b instanceof MO && b.getUData().equals("(")) return true;
    return false;
  }

  private static boolean isRightParen(Box b){
    if (b instanceof MO && b.getUData().equals(")")) return true;
    return false;
  }

  private static boolean isLeftBracket(Box b){
    if (b instanceof MO && b.getUData().equals("[")) return true;
    return false;
  }

  private static boolean isRightBracket(Box b){
    if (b instanceof MO && b.getUData().equals("]")) return true;
    return false;
  }

  private static boolean isLAngleBracket(Box b){
    if (b instanceof MO && EquationUtilities.stringEqualsChar(b.getUData(), '\u2329')) return true;
    return false;
  }

  private static boolean isRAngleBracket(Box b){
    if (b instanceof MO && EquationUtilities.stringEqualsChar(b.getUData(), '\u232a')) return true;
    return false;
  }

  /**
   * Invisible times (U+2062) and apply-function (U+2061) are skipped wherever operands and bound
   * variables are located.
   */
  private static boolean isInvisibleTimes(Box b){
    if (b instanceof MO && EquationUtilities.stringEqualsChar(b.getUData(), '\u2062')) return true;
    return false;
  }

  private static boolean isApplyFunction(Box b){
    if (b instanceof MO && EquationUtilities.stringEqualsChar(b.getUData(), '\u2061')) return true;
    return false;
  }

  /**
   * Return true if b is the exponential e in an <mi> or <mo>
   */
  private static boolean isExponentialE(Box b){
    if (((b instanceof MO) || (b instanceof MI)) && EquationUtilities.stringEqualsChar(b.getUData(), '\u2147')) return true;
    return false;
  }

	 /**
   * Return true if b is the imaginary i in an <mi> or <mo>
   */
  private static boolean isImaginaryI(Box b){
    if (((b instanceof MO) || (b instanceof MI)) && EquationUtilities.stringEqualsChar(b.getUData(), '\u2148')) return true;
    return false;
  }

  /**
   * Example: 0.1 with repeating 6. numDigits is 1 and numRepDigits is 1, so n1 = 9, n2 = 10 and
   * denom = 90. Then num = 0.1·10·9 + 6 = 15, and dividing both by the gcd 15 gives 1/6.
   */
  private static int[] covertRepeatingDecimalToFraction(String number1, String number2) {
  	int[] result = new int[2];
  	// Digits after the point. A string without a point gives indexOf -1, so its whole length
  	// counts.
  	int numDigits = number1.length() - number1.indexOf('.') - 1;
  	int numRepDigits = number2.length();
  	int n1 = (int)Math.pow(10, numRepDigits) - 1;
  	int n2 = (int)Math.pow(10, numDigits);
  	int denom = n1 * n2;
		if (number1.startsWith("."))
  		number1 = "0" + number1;
  	float x1 =Float.parseFloat(number1);
  	int  x2 = Integer.parseInt(number2);
  	// The value is fixed + rep / (10^d · (10^r − 1)), so over the common denominator the numerator
  	// is fixed·10^d·(10^r − 1) + rep.
  	int num = ((int)(x1 * n2 * n1)) + x2;
  	int gcd = getCommonDivisor(num, denom);
  	result[0] = num/gcd;
  	result[1] = denom/gcd;
  	return result;
  }
  
  /**
	 * Helper function for getting the GCD of a fraction.
	 */
	private static int getCommonDivisor(int u, int v) {
		// A zero argument makes the other one's absolute value the result, and two zeros give 0.
		if (u * v == 0) {
			return Math.abs(u) + Math.abs(v);
		}
		// Both values are made negative because every int has a negative counterpart, while -2^31
		// has no positive one.
		if (u > 0) {
			u = -u;
		}
		if (v > 0) {
			v = -v;
		}
		int k = 0;
		// Common factors of two are removed and counted in k. Only when both values are -2^31 can
		// k reach 31, and that case is reported as overflow.
		while ((u & 1) == 0 && (v & 1) == 0 && k < 31) {
			u /= 2;
			v /= 2;
			k++;
		}
		if (k == 31) {
			throw new ArithmeticException(Messages.getString("overflow: gcd is 2^31"));
		}
		// From here at least one value is odd. Example, gcd(15, 90): u = -15, v = -90, k = 0. u is
		// odd, so t = -90, which is halved to -45 and stored in v. Then t = (-45 + 15) / 2 = -15
		// is stored in v, t becomes 0, and the result is 15.
		int t = (u & 1) == 1 ? v : -(u / 2);
		do {
			while ((t & 1) == 0) {
				t /= 2;
			}
			if (t > 0) {
				u = -t;
			} else {
				v = t;
			}
			t = (v - u) / 2;
		} while (t != 0);
		// u now holds the negated odd part of the gcd, and shifting by k restores the factors of
		// two removed earlier.
		return -u * (1 << k);
	}
  
}
