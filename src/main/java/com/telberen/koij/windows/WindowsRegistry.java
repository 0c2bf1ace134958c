/*
 * Reads, writes and deletes Windows registry values by formatting a reg command line and running
 * it through ProcessRunner. For queries, it pulls the value out of the text output with a regular
 * expression. Key, name and data are placed inside double quotes in the templates by
 * String.format. Each failure, whether a non-zero exit status, an I/O error or an interrupt, is
 * logged and turned into null; the setters and deleters report this as false and the getters
 * return it as null.
 */
package com.telberen.koij.windows;

import com.telberen.koij.ProcessRunner;
import com.telberen.koij.SystemInfo;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides read/write access to the Windows registry via REG.EXE.
 */
public final class WindowsRegistry {

    /**
     * /ve selects the key's default value instead of a named one, and /f skips the confirmation
     * prompt.
     */
    private static final String DELETE_DEFAULT_VALUE_COMMAND = "reg delete \"%s\" /ve /f";
    private static final String DELETE_NAMED_VALUE_COMMAND = "reg delete \"%s\" /v \"%s\" /f";
    private static final String GET_DEFAULT_VALUE_COMMAND = "reg query \"%s\" /ve";
    private static final String GET_NAMED_VALUE_COMMAND = "reg query \"%s\" /v \"%s\"";
    private static final Logger logger = LoggerFactory.getLogger(WindowsRegistry.class);
    /**
     * Group 1 takes everything after the type token and the whitespace that follows it; for
     * example, the line "    Name    REG_SZ    hello" yields "hello".
     */
    private static final String QUERY_VALUE_REGEX = "^.*\\sREG_\\S+\\s+(.*)$";
    private static final String SET_DEFAULT_VALUE_COMMAND = "reg add \"%s\" /ve /d \"%s\" /f";
    private static final String SET_NAMED_VALUE_COMMAND = "reg add \"%s\" /v \"%s\" /d \"%s\" /f";
    private static final String VALUE_NOT_SET = "(value not set)";

    public static boolean deleteDefaultValue(String key) {

        // Assertions run only when enabled with -ea; without it these checks are skipped.
        assert SystemInfo.OS_NAME.startsWith("windows");
        assert key != null;

        return execute(DELETE_DEFAULT_VALUE_COMMAND, key) != null;
    }

    public static boolean deleteNamedValue(String key, String name) {

        assert SystemInfo.OS_NAME.startsWith("windows");
        assert key != null;
        assert name != null;

        return execute(DELETE_NAMED_VALUE_COMMAND, key, name) != null;
    }

    /**
     * @return the default value for the specified registry key, if any. Will return null if
     *         the value hasn't been set for the specified key.
     */
    public static String getDefaultValue(String key) {

        assert SystemInfo.OS_NAME.startsWith("windows");
        assert key != null;

        String value = executeAndParseValue(GET_DEFAULT_VALUE_COMMAND, key);

        // Parsed text equal to the VALUE_NOT_SET placeholder is mapped to null; getNamedValue
        // returns such text unchanged.
        if (VALUE_NOT_SET.equals(value)) {
            return null;
        }

        return value;
    }

    public static String getNamedValue(String key, String name) {

        assert SystemInfo.OS_NAME.startsWith("windows");
        assert key != null;
        assert name != null;

        return executeAndParseValue(GET_NAMED_VALUE_COMMAND, key, name);
    }

    public static boolean setDefaultValue(String key, Object data) {

        assert SystemInfo.OS_NAME.startsWith("windows");
        assert key != null;
        assert data != null;

        // True means only that reg exited with status 0; even empty output counts, because execute
        // returns a non-null string in that case.
        return execute(SET_DEFAULT_VALUE_COMMAND, key, data) != null;
    }

    public static boolean setNamedValue(String key, String name, Object data) {

        assert SystemInfo.OS_NAME.startsWith("windows");
        assert key != null;
        assert name != null;
        assert data != null;

        return execute(SET_NAMED_VALUE_COMMAND, key, name, data) != null;
    }

    private static String execute(String command, Object... parameters) {

        try {
            return ProcessRunner.execute(command, parameters);
        } catch (ProcessRunner.StatusException e) {
            logger.error("non-zero exit status executing '{}'", String.format(command, parameters), e);
        } catch (IOException e) {
            logger.error("error executing '{}'", String.format(command, parameters), e);
        } catch (InterruptedException e) {
            logger.error("interrupted while waiting for '{}' to terminate", String.format(command, parameters), e);
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // so callers further up can still see it.
            Thread.currentThread().interrupt();
        }

        return null;
    }

    private static String executeAndParseValue(String command, Object... parameters) {

        String response = execute(command, parameters);
        if (response == null) {
            return null;
        }

        try {
            // DOTALL lets the leading .* span the header lines, and matches() needs the whole
            // trimmed response to fit. The greedy .* settles on the last REG_ token, and group 1
            // runs to the end of the text.
            Pattern pattern = Pattern.compile(QUERY_VALUE_REGEX, Pattern.DOTALL | Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(response.trim());

            if (matcher.matches()) {
                return matcher.group(1).trim();
            }

            logger.error("'{}' doesn't match '{}'", response, QUERY_VALUE_REGEX);

        } catch (Exception e) {
            logger.error("Error parsing '{}' as a valid response from REG.EXE", response, e);
        }

        return null;
    }

    protected WindowsRegistry() {
        // Static utility class
    }
}
