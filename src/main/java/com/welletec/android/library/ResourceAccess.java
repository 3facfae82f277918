/*
 * Gives read access to packaged assets through opaque Object handles: openForRead returns a handle
 * or null, and close, length and read take that handle back. A name ending in ".sio2" or ".zip"
 * falls back to the same name plus ".ogg" when the asset itself is not found. Reads are positional
 * and clamped to the asset's end.
 */
package com.welletec.android.library;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ResourceAccess
{
	protected AssetManager mAssets;
	
	ResourceAccess(AssetManager mgr)
	{
		mAssets = mgr;
	}
	
	void release()
	{
		
	}

	Object openForRead(String name) {
		String altname = null;
		if (name.endsWith(".sio2") || name.endsWith(".zip")) {
			altname = name + ".ogg";
		}
		
		ResourceAccess.File f;
		try {
			f = new File(mAssets, name, altname);
		} catch (IOException e) {
			Log.w("FatApps", "Failed to open file " + name + (altname == null ? "" : " | " + altname) + " for read");
			f = null;
		}
		
		return f;
	}

	/**
	 * Handles of any other type, including null, are ignored here; for them, length returns -1 and
	 * read returns 0.
	 */
	void close(Object fd) {
		if (fd instanceof File) {
			((File)fd).close();
		}
	}

	long length(Object fd) {
		long r = -1;
		if (fd instanceof File) {
			File f = ((File)fd);
			// The length is computed on first request and then cached; -1 means it is not yet
			// known or no asset is open.
			if (f.length < 0) {
				f.determineLength(mAssets);
			}
			r = f.length;
		}
		return r;
	}

	int read(Object fd, long offset, byte[] buffer) {
		int r = 0;
		if (fd instanceof File) {
			File f = ((File)fd);
			r = f.read(mAssets, offset, buffer);
		}
		return r;
	}

	private class File {
		File(AssetManager mgr, String name, String altname) throws IOException {
			mAsset = null;
			mFd = null;
			length = -1;

			mAsset = openAssetFile(mgr, name, altname);
			mFd = null;
		}

		/**
		 * Each field is nulled after closing, so a second close does nothing.
		 */
		void close() {
			if (mFd != null) {
				try {
					mFd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mFd = null;
			} else if (mAsset != null) {
				try {
					mAsset.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mAsset = null;
			}
		}

		void determineLength(AssetManager mgr) {
			if (mAsset != null) {
				length = mAsset.length();
			} else {
				length = -1;
			}
		}

		int read(AssetManager mgr, long offset, byte[] buffer) {
			int r = -1;

			try {
				mAsset.seek(offset);
				r = mAsset.read(buffer, 0, buffer.length);
			} catch (IOException e) {
				// A failed read returns -1 along with this warning.
				Log.w("FatApps", "Failed to read " + buffer.length + " bytes at " + offset);
			}

			return r;
		}


		private AssetFile mAsset;
		private AssetFileDescriptor mFd;
		long length;
	};

	private class AssetFile {
		AssetFile(AssetFileDescriptor d) {
			descriptor = d;
			pos = 0;
		}

		void close() throws IOException {
			descriptor.close();
		}

		long length() {
			return descriptor.getLength();
		}

		void seek(long i) {
			// The position is only stored; read does not advance it, so each read starts at the
			// last seek.
			pos = i;
		}

		int read(byte[] buffer, int offset, int count) throws IOException
		{
			FileInputStream stream = descriptor.createInputStream();
			FileChannel channel = stream.getChannel();
			// The descriptor can be a slice of a larger file, so its start offset is added to the
			// position.
			channel.position(descriptor.getStartOffset() + pos);

			// The channel runs on past the asset, so a read stops at the asset's end.
			ByteBuffer btbuffer = ByteBuffer.wrap(buffer, offset, (int)Math.min(count, Math.max(0, descriptor.getLength() - pos)));

			// Example of the clamp: length 100, pos 90 and count 64 give a 10-byte window; pos 100
			// or more gives a window of 0 bytes.
			return channel.read(btbuffer);
		}

		long pos;
		AssetFileDescriptor descriptor;
	};

	private AssetFile openAssetFile(AssetManager mgr, String base, String alternate) throws IOException {

		AssetFileDescriptor desc = null;

		try {
			// Only a not-found error tries the alternate name; other I/O errors propagate, and
			// openForRead then returns null.
			desc = mgr.openFd(base);
		} catch (FileNotFoundException e) {
			if (alternate != null) {
				desc = mgr.openFd(alternate);
			}
		}

		AssetFile r;
		if (desc != null) {
			r = new AssetFile(desc);
		} else {
			throw new FileNotFoundException(base + (alternate == null ? "" : " | " + alternate));
		}

		return r;
	}
}
