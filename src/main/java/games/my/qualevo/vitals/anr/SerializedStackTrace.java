/*
 * A Throwable that reports a given stack trace and cause chain, rather than the place where it is
 * constructed.
 */
package games.my.qualevo.vitals.anr;

public class SerializedStackTrace extends Throwable
{
    private final static StackTraceElement[] _emptyStack = new StackTraceElement[0];
    private final StackTraceElement[] _stackTrace;

    public SerializedStackTrace(String message, StackTraceElement[] stackTrace, SerializedStackTrace cause)
    {
        super(message, cause);
        _stackTrace = stackTrace;
        fillInStackTrace();
    }

    @Override
    public Throwable fillInStackTrace()
    {
        // The Throwable constructor calls this before _stackTrace is assigned, so it is null then.
        // The explicit call in the constructor then installs the real trace.
        if (_stackTrace == null)
        {
            setStackTrace(_emptyStack);
            return this;
        }

        setStackTrace(_stackTrace);
        return this;
    }
}
