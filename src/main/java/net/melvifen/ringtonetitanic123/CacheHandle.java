package net.melvifen.ringtonetitanic123;

/** Holds the screens' place for a pending cache job; none is made yet. */
public class CacheHandle {
}
