package net.melvifen.ringtonetitanic123;

/** How the player plays its tracks. */
public enum PlayerType { STREAM }
