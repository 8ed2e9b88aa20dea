package obritix.ftc_1_4.server.states.v1_4;

/**
 * Trata o recebimento de operação de abertura de arquivo somente para leitura.
 *
 */
public final class OpenReadOnlyState extends OpenState {

    /**
     * Passes true so the data provider is asked for a read-only channel.
     */
    public OpenReadOnlyState() {

        super(true);
    }
}
