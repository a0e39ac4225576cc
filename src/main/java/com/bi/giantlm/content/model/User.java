/*
 * Stored user profile: id, username, email, full name, gender code, phone, city and photo. The
 * setters check nothing, so a gender that is never set stays 0, outside the documented 1 and 2. A
 * clone shares the same strings and Media.
 */
package com.bi.giantlm.content.model;

public class User extends Model {
	private String id;
	private String username;
	/**
	 * Plain string with no format check here.
	 */
	private String email;
	private String fullName;
	/**
	 * 1 is male, 2 is female.
	 */
	private int gender;
	private String phone;
	private String city;
	private Media photo;
	
	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public int getGender() {
		return gender;
	}
	
	public void setGender(int gender) {
		this.gender = gender;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public Media getPhoto() {
		return photo;
	}
	
	public void setPhoto(Media photo) {
		this.photo = photo;
	}
}
