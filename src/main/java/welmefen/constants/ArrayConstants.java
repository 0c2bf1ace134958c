package welmefen.constants;

/**
 * Shared by the table classes MTable, MTr, MTd and CellInfo. Their layout codes are plain numbers
 * in those files and in ArrayDims: alignments 1 left, 2 center, 3 right and 4 decimal, label sides
 * 1 left, 3 right, 15 leftoverlap and 16 rightoverlap, and 0 for an alignment that is not set. No
 * file reads a named constant through this interface, so it declares none.
 */
public interface ArrayConstants {
}
