/*
 * Empty class with no fields or methods; it holds no camera state.
 */
package fenvetix.postero.provider;

public class BackgroundCamera {
}
