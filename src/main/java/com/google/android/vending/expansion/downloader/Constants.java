package com.google.android.vending.expansion.downloader;

/** Constants of the expansion-file downloader. */
public class Constants {
	/** Folder of the expansion files under external storage, followed by the package name. */
	public static final String EXP_PATH = "/Android/obb/";
}
