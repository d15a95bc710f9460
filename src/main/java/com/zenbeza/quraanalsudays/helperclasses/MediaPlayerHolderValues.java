package com.zenbeza.quraanalsudays.helperclasses;

/**
 * What the player keeps across its instances to offer resuming the last sura.
 */
public class MediaPlayerHolderValues {
	public static int trackID = 0;
	public static boolean needresumeing = false;
	public static int lastSeekPosition = 0;
}
