/*
 * URL stream handler that keeps a shared static AssetManager field; its openConnection throws
 * AbstractMethodError for every URL instead of returning a connection.
 */
package com.lanrara.vsight.fileviewerapp.asset;

import android.content.res.AssetManager;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class AssetStreamHandler
		extends URLStreamHandler {

	public static AssetManager assetManager;

	@Override
	protected URLConnection openConnection(
			final URL url) {
		throw new AbstractMethodError();
	}

}
