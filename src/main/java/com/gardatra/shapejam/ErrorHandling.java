/*
 * Installs a process-wide uncaught-exception handler that writes a crash report file and then
 * passes the exception to the handler that was installed before it, so normal crash handling still
 * runs. The report path, tags and user info come from native methods. The file starts with the id,
 * type, value and message lines. Sections follow, each a name line, a JSON line and a "---"
 * separator. The last section is a JSON array of the exception and its causes.
 */
package com.gardatra.shapejam;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorHandling {

	private static class ShapeJamExceptionHandler implements Thread.UncaughtExceptionHandler {
	     private Thread.UncaughtExceptionHandler parent;

	     public ShapeJamExceptionHandler(Thread.UncaughtExceptionHandler parent) {
	         this.parent = parent;
	     }

	     /**
	      * Errors while saving are printed and caught, so a failed save does not keep the previous
	      * handler from running.
	      */
	     public void uncaughtException(Thread t, Throwable ex) {
	         try {
	             saveException(ex);
	         } catch(Exception e) {
	             e.printStackTrace();
	         }

	         if(this.parent != null) {
	        	 this.parent.uncaughtException(t, ex);
	         }
	     }
	 }
	
	public static void init() {
		// The current default is captured before being replaced, which is what lets the new
		// handler chain to it.
		ShapeJamExceptionHandler handler = new ShapeJamExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}
	
	private static void saveException(Throwable ex) throws Exception {
		BufferedWriter out = new BufferedWriter(new FileWriter(getCrashReportPath()));
		// A random UUID with its dashes removed gives a 32-character hex report id.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		String type = ex.getClass().getSimpleName();
		String value = ex.getMessage();
		value = value == null ? "(empty)" : value;
		String message = type + ": " + value;
		out.write(uuid + "\n");
		out.write(type + "\n");
		out.write(value + "\n");
		out.write(message + "\n");
		
		out.write("tags\n");
		out.write(getTagsJson() + "\n");
		out.write("---\n");
		
		out.write("user_info\n");
		out.write(getUserJson() + "\n");
		out.write("---\n");
		
		out.write("java_exception\n");

		JSONArray exceptions = new JSONArray();

		// Walks the cause chain from the thrown exception inward, so element 0 is the thrown
		// exception and the root cause is last.
		Throwable e = ex;
		int c = 0;
		while(e != null) {
			System.out.println("" + (c++) + " " + e);
			
			StackTraceElement[] stack = e.getStackTrace();
			
			JSONObject obj = new JSONObject();
			String entryValue = e.getMessage();
			obj.put("type", e.getClass().getSimpleName());
			obj.put("value", entryValue == null ? "(empty)" : entryValue);
			obj.put("module", e.getClass().getPackage().getName());

			JSONObject stacktrace = new JSONObject();
			JSONArray frames = new JSONArray();
			// Frames are written from the outermost call down to the point where the exception was
			// thrown, the reverse of getStackTrace's order.
			for(int i = stack.length -1; i >= 0; --i) {
				StackTraceElement s = stack[i];
				JSONObject frame = new JSONObject();
				frame.put("module", s.getClassName());
				// Frames from classes whose names start with com.gardatra are marked in_app.
				frame.put("in_app", s.getClassName().startsWith("com.gardatra"));
				frame.put("function", s.getMethodName());
				frame.put("lineno", s.getLineNumber());
				if(s.getFileName() != null) {
					frame.put("filename", s.getFileName());
				}
				frames.put(frame);
			}
			stacktrace.put("frames", frames);
			obj.put("stacktrace", stacktrace);
			
			exceptions.put(obj);
			e = e.getCause();
		}
		out.write(exceptions.toString() + "\n");
		out.write("---\n");

		out.flush();
		out.close();
		
		System.out.println("Wrote Java crash report: " + getCrashReportPath());
	}

	private static native String getCrashReportPath();
	private static native String getTagsJson();
	private static native String getUserJson();
	private static native String getJavaScriptStack();
}
