/*
 * Plain holder of one score: a full name, a photo Media and an integer score. It does not extend
 * Model, so it has no id and no clone.
 */
package com.bi.giantlm.content.model;

public class GameScore {
	private String fullName;
	private Media photo;
	private int score;
	
	public String getFullName() {
		return fullName;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public Media getPhoto() {
		return photo;
	}
	
	public void setPhoto(Media photo) {
		this.photo = photo;
	}
	
	public int getScore() {
		return score;
	}
	
	public void setScore(int score) {
		this.score = score;
	}
}
