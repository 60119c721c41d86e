/*
 * Builds a table from process name to resident memory at construction and never refreshes it. Each
 * all-digit directory under /proc is one process. Its cmdline up to the first NUL gives the name,
 * and the VmRSS line of its status gives the memory, found through ResourceUseInfo.firstLine.
 * Under a repeated name, the first directory listFiles returns keeps the entry. Empty names and
 * processes without VmRSS are skipped.
 */
package zte.com.cn.taskmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The phone's process table as ps lists it, read from /proc once, at construction. bLoad is false
 * when the table could not be read.
 */
public class ProcessInfo {
	public boolean bLoad = false;
	private HashMap<String, PsRow> rows = new HashMap<String, PsRow>();

	/**
	 * One process: mem is its resident memory in bytes.
	 */
	public static class PsRow {
		public long mem;
	}

	public ProcessInfo() {
		File[] dirs = new File("/proc").listFiles();
		if (dirs == null) {
			return;
		}
		for (File dir : dirs) {
			if (!dir.getName().matches("\\d+")) {
				continue;
			}
			try {
				String name = readName(new File(dir, "cmdline"));
				long mem = readResidentBytes(new File(dir, "status"));
				if (name.length() > 0 && mem >= 0 && !rows.containsKey(name)) {
					PsRow row = new PsRow();
					row.mem = mem;
					rows.put(name, row);
				}
			} catch (IOException e) {
				// the process ended while it was read
			}
		}
		bLoad = true;
	}

	/**
	 * Returns the row of the process with this name, or null.
	 */
	public PsRow getPsRow(String name) {
		return rows.get(name);
	}

	/** The command line up to its first NUL. */
	private static String readName(File cmdline) throws IOException {
		StringBuilder name = new StringBuilder();
		InputStream in = new FileInputStream(cmdline);
		try {
			int c;
			// read() gives 0 at the NUL and -1 at the end, so both stop the name. Each byte
			// becomes one char.
			while ((c = in.read()) > 0) {
				name.append((char) c);
			}
		} finally {
			in.close();
		}
		return name.toString();
	}

	/** The VmRSS line in bytes, or -1 where the process has none (a kernel thread). */
	private static long readResidentBytes(File status) {
		// "VmRSS:     1234 kB"
		String line = ResourceUseInfo.firstLine(status, "VmRSS:");
		// substring(6) drops "VmRSS:". For example, "     1234 kB" trims and splits to "1234", and
		// 1234 * 1024 gives 1263616 bytes.
		return line == null ? -1 : Long.parseLong(line.substring(6).trim().split("\\s+")[0]) * 1024;
	}
}
