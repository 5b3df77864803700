/*
 * Writes a block of text to a file named from the current date and time under a given directory,
 * logging the full path before the write.
 */
package com.bridato.snc.logview;

import com.bridato.file.FileStoreImpl;
import com.bridato.snc.a.date.DateFactory;
import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.log.Logger;

public final class LogFileSaver {
	
	private FileStoreImpl fileSink;
	private String directory;
	private String content;

	public LogFileSaver(FileStoreImpl fs, String dir, String content) {
		this.fileSink = fs;
		this.directory = dir;
		this.content = content;
	}
	
	public final void save() {
        StringBuffer fullPath = new StringBuffer();
        fullPath.append(this.directory).append("/");
        
        DateValue today = DateFactory.getToday();

        StringBuffer buffer = new StringBuffer();
        // Fields are joined by underscores in the order year, month name, day, hour, minute,
        // second, and the name ends in ".log".
        buffer.append("").append(today.getYear()).append("_");
        buffer.append(today.getMonthName()).append("_");
        buffer.append(today.getDay()).append("_");
        buffer.append(today.getHour()).append("_");
        buffer.append(today.getMinute()).append("_");
        buffer.append(today.getSecond()).append(".log");

        fullPath.append(buffer.toString());
        
        String path = fullPath.toString();
		Logger.log(new StringBuffer().append("Saving logs to ").append(path).toString());
		// String.getBytes() encodes with the platform's default character encoding.
		this.fileSink.write(path, this.content.getBytes());
	}
}
