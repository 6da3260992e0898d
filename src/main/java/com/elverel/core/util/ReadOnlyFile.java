/*
 * A File built from another file's URI whose delete() always throws a RuntimeException instead of
 * removing anything.
 */
package com.elverel.core.util;

import java.io.File;

import org.apache.log4j.Logger;

public class ReadOnlyFile extends File
{
	public static Logger LOGGER = Logger.getLogger(ReadOnlyFile.class);

	public ReadOnlyFile(File file)
	{
		super(file.toURI());
	}
	
	@Override
	public boolean delete()
	{
		throw new RuntimeException("The file " + getName() + " cannot be deleted in this code path, failing delete()."); 
	}
}
