package renbedor.LiCore;

/**
 * Notifies when a piece of work has finished.
 */
public interface IFinishedTherad {

    /**
     * Called when the work has finished; takes no result and returns nothing.
     */
    void doWhenFinished();
}
