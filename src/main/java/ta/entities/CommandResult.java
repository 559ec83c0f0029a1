/*
 * Holds the raw standard output bytes, error output bytes and exit code of a shell command.
 * assertCode lets a caller turn a non-zero exit into an exception.
 */
package ta.entities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrap information returned to CMD: Shell Results
 *
 */
public class CommandResult {
  private static final Logger LOG = LoggerFactory.getLogger(CommandResult.class);
  private byte[] output;
  private byte[] errorOutput;
  private int code;

  public CommandResult(byte[] output, byte[] errorOutput, int code) {
    this.output = output;
    this.errorOutput = errorOutput;
    this.code = code;
  }

  public byte[] getOutput() {
    return output;
  }

  public byte[] getErrorOutput() {
    return errorOutput;
  }

  public int getCode() {
    return code;
  }
  /**
   * Passes silently on code 0. Otherwise it logs the trimmed error output, decoded with the
   * platform default charset, and throws, so errorOutput must be non-null whenever code is
   * non-zero.
   */
  public void assertCode() {
    if (code != 0) {
      LOG.error("ADB Error: {}", new String(errorOutput).trim());
      throw new RuntimeException("Expected code to be 0, found " + code);
    }
  }
}
