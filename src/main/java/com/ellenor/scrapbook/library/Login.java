package com.ellenor.scrapbook.library;

/**
 * One remembered login from the save_login table. toString gives the email, which the login
 * dropdown shows and puts into the email field.
 */
public class Login {
	private String email;
	private String password;

	public Login(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return email;
	}
}
