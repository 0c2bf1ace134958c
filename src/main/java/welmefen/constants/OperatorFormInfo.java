package welmefen.constants;

/**
 * What the operator dictionary knows of an operator string regardless of its position: how many
 * forms it has, and for a single form that form and its entry.
 */
public class OperatorFormInfo
{
    /** Number of forms (prefix, infix, postfix) the operator has. */
    public int nforms;
    /** The entry; for several forms the infix one, else the first found. */
    public OperatorProperty op;
    /** The form of op: 1 infix, 2 prefix, 3 postfix, 0 not known. */
    public int form;

    public OperatorFormInfo(int nforms, OperatorProperty op)
    {
        this.nforms = nforms;
        this.op = op;
        this.form = op.form;
    }
}
