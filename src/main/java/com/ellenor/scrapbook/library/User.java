package com.ellenor.scrapbook.library;

/**
 * A user suggestion: a name and an email. toString gives the email, which the dropdown shows
 * and fills in.
 */
public class User {
	private String name;
	private String email;

	public User(String name, String email) {
		this.name = name;
		this.email = email;
	}

	@Override
	public String toString() {
		return email;
	}
}
