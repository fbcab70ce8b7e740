/*
 * Persists string properties in a file, loading them when an instance is constructed and rewriting
 * the whole file on each set. The Properties map, file and streams are static. Every instance
 * therefore shares them, and constructing a new instance reloads from disk and replaces the map. A
 * static ReentrantLock guards construction and writes, while getProperty reads without taking it.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public final class ShareProperty {
	
	private static final String PROPERTY_FILE_NAME = "property";
	
	Context context;
	String filePath;
	private static File propertyFile;
	private static Properties properties;
	private static FileOutputStream outputStream;
	private static FileInputStream inputStream;
	public static ShareProperty instance;
	
	private static ReentrantLock lock = new ReentrantLock();
	
	public ShareProperty(Context context) {
		lock.lock();
		this.context = context;
		// No separator is added, so the path is the files directory with the name appended
		// directly, for example .../files plus property gives .../filesproperty.
		filePath = this.context.getFilesDir().getAbsolutePath() + PROPERTY_FILE_NAME;
		propertyFile = new File(filePath);
		
		properties = new Properties();
		
		// Creating an empty file first lets the load below read zero entries instead of reaching
		// FileNotFoundException.
		if (!propertyFile.exists()) {
			try {
				propertyFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			inputStream = new FileInputStream(propertyFile);
			properties.load(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		lock.unlock();
	}
	
	public static ShareProperty getInstance(Context context) {
		// The null check is made without the lock, so the first instance created is kept and later
		// contexts are ignored.
		if (instance == null) {
			instance = new ShareProperty(context);
		}
		return instance;
	}
	
	public void setProperty(String key, String value) {
		lock.lock();
		// The in-memory value is set before writing, so it stays set even if the file write fails.
		properties.setProperty(key, value);
		
		try {
			outputStream = new FileOutputStream(propertyFile);
			// store writes every property, not only the changed one, and the stream truncates the
			// previous contents.
			properties.store(outputStream, "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		lock.unlock();
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
