package welmefen.parser.mathml;

/**
 * Shared by P2CConverter and the rule sets. The rules are plain numbers, the ones
 * getRuleMatch returns and applyRule takes in PrimaryRuleSet and FunctionRuleSet. No file reads a
 * named constant through this interface, so it declares none.
 */
public interface P2CRuleConstants {
}
