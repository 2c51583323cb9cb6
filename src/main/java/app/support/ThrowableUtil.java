/*
 * Builds one-line text descriptions of a throwable and its cause chain, walking getCause() until
 * it reaches null. describeChain joins each throwable's toString with "; caused by: ", and
 * describeStackTrace also appends each throwable's stack frames. A throwable's frames stop at the
 * first frame whose class name equals the given class, where "...omitted..." is written instead.
 */
package app.support;

/**
 * Utility class for work with Throwable objects.
 */
public class ThrowableUtil {
    /**
     * Print detailed information on throwables of the chain
     */
    public static String describeChain(Throwable t) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            sb.append(t);
            // The cause is checked before the separator is added, so a throwable without a cause
            // yields only its own toString, with no trailing "; caused by: ".
            if (t.getCause() == null) {
                break;
            }
            t = t.getCause();
            sb.append("; caused by: ");
        }
        return sb.toString();
    }
    /**
     * Print stack trace
     */
    public static String describeStackTrace(Throwable t, Class breakOnAppExceptions) {
        StringBuilder out = new StringBuilder();
        boolean firstCause = true;
        while (t != null) {
            if (!firstCause) {
                out.append("; caused by: ");
            }

            out.append(t).append(" at ");

            for (StackTraceElement ste : t.getStackTrace()) {
                if (ste.getClassName().equals(breakOnAppExceptions.getName())) {
                    out.append("...omitted...");
                    break;
                }
                out.append(ste).append("; ");
            }
            t = t.getCause();
            firstCause = false;
        }
        return out.toString();
    }
}
