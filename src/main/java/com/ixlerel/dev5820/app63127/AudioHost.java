package com.ixlerel.dev5820.app63127;

/**
 * Marks a service that holds the audio cache (AudioCacheService); the activity keeps it under this
 * type.
 */
public interface AudioHost {
}
