package com.miritix.donwilliams;

/**
 * Watches the audio cache for a screen. The screen drops its observer when the cache service
 * disconnects.
 */
interface CacheObserver {
}
