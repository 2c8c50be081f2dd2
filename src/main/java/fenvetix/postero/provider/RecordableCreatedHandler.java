package fenvetix.postero.provider;

// handler of recordable object created event
public class RecordableCreatedHandler {
    /**
     * On recordable object created
     * @param item Recordable object
     */
    public void onCreated(IRecordable item) {}
}
