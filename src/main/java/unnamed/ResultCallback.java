package unnamed;

/**
 * <b>Result Callback</b>
 * Interface for async reverse geo code callback
 */
public interface ResultCallback {

    /**
     * <b>On Result</b>
     *
     * @param responseCode the id of the request
     * @param result       the resolved address
     */
    void onResult(int responseCode, String result);
}
