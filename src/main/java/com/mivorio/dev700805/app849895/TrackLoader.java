package com.mivorio.dev700805.app849895;

/** Loads a track through the cache service: the screens keep a field of this type, always null. */
public class TrackLoader {
}
