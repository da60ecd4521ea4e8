/*
 * Collects the values and exceptions produced by a task in two separate lists, both empty at
 * construction; the getters return those lists themselves.
 */
package com.prilatia.tasks;

import java.util.ArrayList;

public class TaskResult<T> {
	private ArrayList<T> results;
	private ArrayList<Exception> errors;
	
	public TaskResult() {
		results = new ArrayList<T>();
		errors = new ArrayList<Exception>();
	}
	
	public ArrayList<T> getResultList() {
		return results;
	}
	
	public ArrayList<Exception> getErrors() {
		return errors;
	}
	
	public void addResult(T result) {
		results.add(result);
	}
	
	public void addError(Exception error) {
		errors.add(error);
	}
}
