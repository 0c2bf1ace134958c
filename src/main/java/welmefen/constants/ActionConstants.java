package welmefen.constants;

/**
 * Shared by MAction, ActionHandler and the Normalizer. The action types are plain numbers in
 * MAction.type: 0 link, 1 statusline, 2 toggle, 4 fghilight, 5 bghilight, 6 highlight or
 * mouseover, and -1 before the actiontype attribute is read. No file reads a named constant
 * through this interface, so it declares none.
 */
public interface ActionConstants {
}
