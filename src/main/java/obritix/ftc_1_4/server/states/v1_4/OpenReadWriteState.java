package obritix.ftc_1_4.server.states.v1_4;

/**
 * The implementation of the state that receives a open operation with request
 * to open a file in read-write mode.
 *
 */
public final class OpenReadWriteState extends OpenState {

    /**
     * Passes false so the data provider is asked for a read-write channel.
     */
    public OpenReadWriteState() {

        super(false);
    }
}
