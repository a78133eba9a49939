package games.my.qualevo.vitals.anr;

/**
 * The caller's part in an ANR: a warning while the main thread is stalled, then the ANR itself.
 */
public interface IANRHandler
{
    /**
     * @return true when the handler took care of the ANR, so nothing else is done.
     */
    boolean OnANR(long duration);

    void OnWarnANR();
}
