package welmefen.constants;

/**
 * Shared by the classes that hold product and version information (DSIProductInfo, VersionInfo).
 * The product codes they use are plain numbers: 1 WebEQ Editor, 2 WebEQ Publisher, 3 Arbortext,
 * 4 XMetaL, 5 XPP, 6 SDK, and -1 for no product selected. No file reads a named constant through
 * this interface, so it declares none.
 */
public interface InfoConstants {
}
