package com.bridato.snc.logview;

import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.threads.BackgroundTasks;
import com.bridato.file.FileStoreImpl;
import com.bridato.ui.command.Action;

final class SaveLogAction implements Action {

	private final LogWindow window;

	SaveLogAction(LogWindow window) {
		this.window = window;
	}

	public final void run() {
        
		StringBuffer result = new StringBuffer();
		
        for (int idx = 0; idx < LogWindow.getLines(this.window).size(); idx++) {
        	String line = (String) LogWindow.getLines(this.window).elementAt(idx);
            result.append(line).append("\r\n");
        }

        FileStoreImpl fs = new FileStoreImpl();
        
		// Only the first root returned is used; the file itself is written later by the background
		// task, not during this call.
		Object roots = FileStoreImpl.listRoots().elementAt(0);
		
		StringBuffer path = new StringBuffer();
		path.append("file:///").append(roots).append(AppProperties.getString("log.filename"));
		
		BackgroundTasks.submit(new LogFileSaver(fs, path.toString(), result.toString()));
	}
}
