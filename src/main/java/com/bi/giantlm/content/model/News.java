/*
 * Stored news entry with id, title, summary, HTML content, URL and creation time. The accessors
 * keep whatever they are given, and a clone shares the same strings.
 */
package com.bi.giantlm.content.model;

public class News extends Model {
	private String id;
	private String title;
	private String summary;
	/**
	 * HTML.
	 */
	private String content;
	private String url;
	/**
	 * In milliseconds since the epoch.
	 */
	private long timeCreated;
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public long getTimeCreated() {
		return timeCreated;
	}
	
	public void setTimeCreated(long timeCreated) {
		this.timeCreated = timeCreated;
	}
}
