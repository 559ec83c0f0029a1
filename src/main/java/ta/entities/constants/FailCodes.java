/*
 * Defines integer result codes, where zero means success, one means nothing ran and negative
 * values name failure kinds, and maps a code back to its constant name for messages.
 */
package ta.entities.constants;

public class FailCodes {
	public static final int NO_EXECUTION = 1;
	public static final int NO_FAILURE = 0;
	public static final int WRONG_ARGUMENTS = -1;
	public static final int IO_FAILURE = -2;
	public static final int DRIVER_FAILURE = -6;
	public static final int CUCUMBER_CRASH_FAILURE = -7;

	/**
	 * Any value that matches none of the six constants, such as -3, gives UNKNOWN_FAILURE.
	 */
	public static String nameFromCode(int code) {
		switch (code) {
		case CUCUMBER_CRASH_FAILURE:
			return "CUCUMBER_CRASH_FAILURE";
		case DRIVER_FAILURE:
			return "DRIVER_FAILURE";
		case IO_FAILURE:
			return "IO_FAILURE";
		case WRONG_ARGUMENTS:
			return "WRONG_ARGUMENTS";
		case NO_FAILURE:
			return "NO_FAILURE";
		case NO_EXECUTION:
			return "NO_EXECUTION";
		default:
			return "UNKNOWN_FAILURE";
		}

	}
}
