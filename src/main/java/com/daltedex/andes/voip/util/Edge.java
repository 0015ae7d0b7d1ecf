/*
 * Records timed probe tasks for one server address and summarises them. beginTask stamps a task
 * with the current millisecond time and returns that time as its id. endTask looks the id up and
 * stores the task's duration. calcResult then turns the task list into the failure count, mean and
 * variance that the getters return, so it must run after the tasks end.
 */
package com.daltedex.andes.voip.util;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

class Edge {
	public Edge(InetSocketAddress addr, int group_id) {
		addr_ = new InetSocketAddress(addr.getAddress(), addr.getPort());
		group_id_ = group_id;
	}
	public InetSocketAddress getAddr() {
		return addr_;
	}
	public long beginTask() {
		Task t = new Task();
		tasks_.add(t);
		return t.start;
	}
	/**
	 * The id is the task's start time, so only the first task begun in a given millisecond can be
	 * matched. Returns false when no task has that start time.
	 */
	public boolean endTask(long trans_id, long end) {
		for (Task t : tasks_) {
			if (t.start == trans_id) {
				t.end = end; 
				t.completed = true;
				t.duration = t.end - t.start;
				return true;
			}
		}
		return false;
	}
	public void calcResult() {
		long sum = 0;
		failed_ = 0;
		for (Task t : tasks_) {
			if (!t.completed) {
				failed_++;
			} else {
				sum += t.duration;
			}
		}

		// With no completed tasks, including an empty list (0 failed of 0), the mean is set to
		// 100000. Example: durations 100 and 300 plus one failed task give a mean of 200 and a
		// variance of (100² + 100²) / 2 = 10000.
		if (failed_ == tasks_.size()) {
			average_ = 100000;
		} else {
			average_ = (long) (sum / (double)(tasks_.size() - failed_));
			long square_sum = 0;
			for (Task t : tasks_) {
				if (t.completed) {
					square_sum += (t.duration - average_) * (t.duration - average_);
				}
			}
			variance_ = (long) (square_sum / (double)(tasks_.size() - failed_));
		}
	}
	public void log() {
		Log.d("VOIPENGINE", "edge test detail:" + addr_.getAddress());

		for (Task task : tasks_) {
			Log.d("VOIPENGINE", "edge test duration:" + task.duration + ",start:" + task.start + ", end:" + task.end);
		}
	}
	public long getAverage() { return average_; }
	public int getFailed() { return failed_; }
	public double getVariance() { return variance_; }
	public int getGroupId() { return group_id_; }

	class Task {
		public long start = System.currentTimeMillis();
		public long end = 0;
		public long duration = 0;
		public boolean completed = false;
	}
	private long average_ = 0;
	private int failed_ = 0;
	private double variance_ = 0;
	private InetSocketAddress addr_;
	private int group_id_ = 0;
	private List<Task> tasks_ = new Vector<Task>();
}
