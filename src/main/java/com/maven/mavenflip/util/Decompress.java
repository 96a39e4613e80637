/*
 * Extracts each entry of a zip archive beneath the target folder, keeping the entry's path. unzip
 * streams entries one by one through a 64 KiB buffer; the zip stream and each output file are
 * closed in finally blocks even when a read or write fails.
 */
package com.maven.mavenflip.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder (created with its subfolders as needed).
 */
public class Decompress {
	private String zipFile;
	private String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			byte[] buffer = new byte[64 * 1024];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(location, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry can come without a folder entry before it, so its parent folders
				// are made here.
				file.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
				try {
					int count;
					while ((count = zin.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
