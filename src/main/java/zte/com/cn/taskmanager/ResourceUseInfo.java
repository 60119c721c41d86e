/*
 * Fills four string fields for the resource figures. exeFree copies total and available memory
 * from ActivityManager, divided down to KiB. exeTop takes two /proc/stat readings SAMPLE_MS apart,
 * turns the change in busy and idle jiffies into a percentage, and then reads the CPU clock.
 * exeTop blocks its caller for about a second. firstLine is the shared line finder, also used by
 * ProcessInfo, and turns a missing or unreadable file into null.
 */
package zte.com.cn.taskmanager;

import android.app.ActivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The phone's memory and CPU figures as free and top show them. total and free are KiB, cpuUsed a
 * whole percent and cpuTotal the CPU clock in kHz, all as decimal strings.
 */
public class ResourceUseInfo {
	/** How long exeTop samples the CPU; it paces the polling loop. */
	private static final long SAMPLE_MS = 1000;

	public String total;
	public String free;
	public String cpuUsed;
	public String cpuTotal;

	/**
	 * Reads total and free memory. Returns false when the phone gives no figures.
	 */
	public boolean exeFree(ActivityManager am) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		if (info.totalMem <= 0) {
			return false;
		}
		total = String.valueOf(info.totalMem / 1024);
		free = String.valueOf(info.availMem / 1024);
		return true;
	}

	/**
	 * Measures CPU use between two readings of /proc/stat, SAMPLE_MS apart, and reads the CPU
	 * clock. Returns false when /proc/stat can't be read.
	 */
	public boolean exeTop() {
		long[] first = readCpuTimes();
		try {
			Thread.sleep(SAMPLE_MS);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set. The second reading then comes early, so the percentage
			// covers a shorter span.
			Thread.currentThread().interrupt();
		}
		long[] second = readCpuTimes();
		if (first == null || second == null) {
			return false;
		}
		long busy = second[0] - first[0];
		long all = busy + second[1] - first[1];
		// For example, busy rising by 30 and idle by 70 gives all = 100 and cpuUsed "30". With no
		// ticks between the readings, all is 0, and the result is "0" rather than a division by
		// zero.
		cpuUsed = String.valueOf(all > 0 ? Math.round(busy * 100.0 / all) : 0);
		cpuTotal = readClock();
		return true;
	}

	/**
	 * The busy and idle (idle and iowait) jiffies of the "cpu" line, or null.
	 */
	private static long[] readCpuTimes() {
		String line = firstLine(new File("/proc/stat"), "cpu ");
		if (line == null) {
			return null;
		}
		String[] fields = line.trim().split("\\s+");
		long busy = 0;
		long idle = 0;
		// user nice system idle iowait irq softirq steal; guest time is counted in user already
		for (int i = 1; i < fields.length && i <= 8; i++) {
			long value = Long.parseLong(fields[i]);
			if (i == 4 || i == 5) {
				idle += value;
			} else {
				busy += value;
			}
		}
		return new long[] { busy, idle };
	}

	/**
	 * cpu0's highest clock in kHz, else the "cpu MHz" line of /proc/cpuinfo in kHz, else "0".
	 */
	private static String readClock() {
		String max = firstLine(new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"), "");
		// The empty prefix matches the file's first line. A missing file or text that is not
		// digits falls through to /proc/cpuinfo.
		if (max != null && max.trim().matches("\\d+")) {
			return max.trim();
		}
		String mhz = firstLine(new File("/proc/cpuinfo"), "cpu MHz");
		if (mhz != null) {
			try {
				// For example, "cpu MHz : 1996.800" takes the text after the colon and gives
				// 1996800 kHz.
				return String.valueOf(Math.round(Double.parseDouble(mhz.substring(mhz.indexOf(':') + 1).trim()) * 1000));
			} catch (NumberFormatException e) {
				// no number on the line
			}
		}
		return "0";
	}

	/**
	 * The first line of the file that starts with the prefix, or null.
	 */
	static String firstLine(File file, String prefix) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(prefix)) {
						return line;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// the phone has no such file
		}
		return null;
	}
}
