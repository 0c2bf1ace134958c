package com.telberen.mathflow.sdk.composer;

/**
 * Shared by the Equation Composer and the Document Composer. No file reads a named constant
 * through this interface, so it declares none.
 */
public interface ComposerConstants {
}
