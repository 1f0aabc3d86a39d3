/**
 * PageLoader.cache; BrowserCanvas.releaseResources replaces it with an empty one unless it is
 * locked.
 */
public final class PageCache {
}
