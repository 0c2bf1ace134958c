package welmefen.parser.webtex;

/**
 * Shared by the WebTeX lexer, its tokens and the parser. Token types are single bits used as
 * plain numbers: 1 font, 2 symbol, 4 number, 8 operator, 16 space, 32 accent, 64 action,
 * 128 log-like function, 256 delimiter, 512 script, 1024 schema, 2048 array, 4096 blank,
 * 8192 begin group, 16384 end group. No file reads a named constant through this interface, so
 * it declares none.
 */
public interface TokenTypes {
}
