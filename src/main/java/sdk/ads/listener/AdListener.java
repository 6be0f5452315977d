package sdk.ads.listener;

/**
 * A listener an app hands to the image ad view's manager; the manager passes it through.
 */
public interface AdListener {
}
