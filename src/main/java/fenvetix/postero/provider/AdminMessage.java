/*
 * Plain holder pairing a message text with an image URL and a link URL.
 */
package fenvetix.postero.provider;

public class AdminMessage {
    public String message;
    public String imageUrl;
    public String url;

}
