/*
 * Checks whether a path is an existing directory, and creates it with any missing parents via
 * File.mkdirs, which returns false if nothing was created.
 */
package com.galrinia.mobile.util.file;

import java.io.File;
import java.io.Serializable;

public class FileFolder implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public boolean isCreated(String pathFolder){
		File fileFolder = new File(pathFolder);
		return fileFolder.isDirectory();
	}
	
	public boolean createrFolderSaveFile(String pathFolder){
		File fileFolder = new File(pathFolder);
		return fileFolder.mkdirs();
	}

}
