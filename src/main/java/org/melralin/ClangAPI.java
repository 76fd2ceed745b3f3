/*
 * Declares native methods backed by the clang and index libraries; every one is static
 * synchronized, so calls from different threads run one at a time under the class lock.
 */
package org.melralin;

public class ClangAPI
{
	public static synchronized native void putenv(String pairs);
	public static synchronized native void updateFileCode(String fileName, String code, boolean isFirst);
	public static synchronized native void updateOption(String[] options);
	public static synchronized native String getString(int index);
	public static synchronized native String updatePosition(int line, int column, int kind);
	public static synchronized native int setFilterString(String filter, boolean isChanged);
	static 
	{
		// The libraries load when the class is first initialized, clang before index.
		System.loadLibrary("clang");
		System.loadLibrary("index");
	}
}
