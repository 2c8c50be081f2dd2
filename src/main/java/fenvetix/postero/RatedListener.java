package fenvetix.postero;

// Callback for reacting to a rating; subclasses override onRated
public class RatedListener {
    //argument is the rating
    public void onRated(int rating) {
    }
}
