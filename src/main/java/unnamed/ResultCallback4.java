package unnamed;

public interface ResultCallback4 {
    /**
     * Receives the EncoderContext as its only argument.
     */
    void onResult(EncoderContext _STATE);
}
