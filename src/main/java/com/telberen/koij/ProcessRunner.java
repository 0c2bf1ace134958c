package com.telberen.koij;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Static helper that runs an external command and collects its standard output.
 */
public final class ProcessRunner {

    public static final class StatusException extends Exception {

        private static final long serialVersionUID = 1L;

        private String output;
        private int status;

        public StatusException(int status, String output) {
            super(String.format("Process terminated with exit status %d", status));
            this.status = status;
            this.output = output;
        }

        public String getOutput() {
            return output;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Executes the specified command after substituting any formatting characters in
     * the command with the specified arguments and returns any output as a string.
     * 
     * @param command The command to execute, possibly containing formatting
     *                characters.
     * @param arguments Optional arguments for the command's formatting characters.
     * 
     * @return Output from the command, if any.
     * 
     * @throws IOException if an I/O error occurs when starting or reading from the specified command.
     * @throws InterruptedException if the thread is interrupted while waiting for or reading from the specified process.
     * @throws StatusException if the process wait command returns a non-zero exit status. 
     */
    public static String execute(String command, Object... arguments) throws IOException, InterruptedException,
            ProcessRunner.StatusException {

        assert command != null;

        // command is a String.format pattern, so a literal percent sign must be written %%.
        // Runtime.exec(String) splits the formatted result into arguments at whitespace.
        Process process = Runtime.getRuntime().exec(String.format(command, arguments));
        return readOutput(process);
    }

    private static String readOutput(Process process) throws IOException, InterruptedException, StatusException {

        InputStream inputStream = process.getInputStream();
        Charset charset = Charset.defaultCharset();

        InputStream errorStream = process.getErrorStream();
        // Standard error is drained and discarded on its own thread while standard output is read
        // below, so a process that fills its error pipe is not left blocked either.
        new Thread(() -> {
            byte[] discard = new byte[1024];
            try {
                while (errorStream.read(discard) != -1) {
                    // discarded
                }
            } catch (IOException e) {
                // nothing more to drain
            }
        }).start();

        StringBuilder outputBuilder = new StringBuilder();
        byte[] buffer = new byte[1024];

        int actual;
        // Drains standard output to end of stream before waitFor, so a process that fills its
        // output pipe is not left blocked. Each chunk is decoded with the platform default
        // charset.
        while ((actual = inputStream.read(buffer, 0, buffer.length)) > 0) {
            outputBuilder.append(new String(buffer, 0, actual, charset));
        }

        String output = outputBuilder.toString();

        int status = process.waitFor();
        if (status != 0) {
            // The collected output travels with the exception, so callers can inspect what the
            // failed command printed.
            throw new StatusException(status, output);
        }

        return output;
    }

    protected ProcessRunner() {
        // Static utility class
    }
}
